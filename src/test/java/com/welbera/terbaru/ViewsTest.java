/*
 * Robolectric tests for two custom views, each built in a fresh activity. DetachingRecyclerView is
 * checked to keep its adapter while attached and to lose it once removed from its parent.
 * AspectRatioImageView is measured over a 100x50 bitmap with exact size specs, first for each
 * aspectMode flag through the shared measure helper, then with a limiting ancestor id that names
 * no ancestor in the hierarchy.
 */
package com.welbera.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner supplies the Android framework on the JVM, so activities and views can be
 * built without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenRemoved() {
        // setup() takes the activity through its lifecycle to resumed, so views set as its content
        // are attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Three blank items are enough, since the test only checks whether an adapter is set.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 3; }
        });
        root.addView(recycler);
        // Attaching alone must not clear the adapter; without this check the last assertion could
        // pass for the wrong reason.
        assertNotNull(recycler.getAdapter());

        // Removing the view detaches it from the window, which is when the adapter is expected to
        // be dropped.
        root.removeView(recycler);

        assertNull(recycler.getAdapter());
    }

    /**
     * Sizes are passed as EXACTLY specs, so any difference between the returned size and the given
     * one comes from the view's own measuring; the 100x50 bitmap fixes a 2:1 ratio.
     */
    private static int[] measure(String mode, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawableInEachMode() {
        // height from width: 200 wide keeps the 2:1 ratio
        int[] size = measure("heightFromWidth", 200, 999);
        assertEquals(200, size[0]);
        // 200 wide times 50/100 gives 100; the height of 999 is ignored.
        assertEquals(100, size[1]);
        // width from height
        size = measure("widthFromHeight", 999, 40);
        // 40 high times 100/50 gives 80.
        assertEquals(80, size[0]);
        assertEquals(40, size[1]);
        // both flags: fit inside the box
        size = measure("heightFromWidth|widthFromHeight", 300, 300);
        // Limiting by width gives 300x150, which fits the 300x300 box; limiting by height would
        // need 600 wide, which does not.
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
    }

    @Test
    public void aspectRatioImageViewWithoutItsLimitingAncestorIsNotLimited() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "heightFromWidth")
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // The view becomes the content itself, so no ancestor has the id given in parentViewId.
        activity.setContentView(view);

        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(999, MeasureSpec.EXACTLY));

        // The result matches plain heightFromWidth, so widthRatio 0.5 is expected to have no
        // effect here.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
