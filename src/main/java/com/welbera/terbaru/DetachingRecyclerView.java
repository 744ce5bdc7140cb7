package com.welbera.terbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    /**
     * Standard RecyclerView constructor
     */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    /**
     * Standard RecyclerView constructor
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Standard RecyclerView constructor
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called when a view is removed from a window, in this case we tell {@link RecyclerView} to
     * swap out its {@link RecyclerView.Adapter}.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true drops the adapter and recycles the views it bound, so neither
        // stays referenced after this view leaves its window.
        swapAdapter(null, true);
    }
}
