/*
 * Adapts a Playlist to a RecyclerView: the item count and every row come from the playlist, and a
 * null playlist shows as an empty list. Rows are inflated from the layout resource given to the
 * constructor, and that layout must hold the views R.id.row_title and R.id.row_description. The
 * click and context-menu listeners are attached once, when a holder is created. They read the
 * holder's adapter position when the event fires, so a recycled row always reports the track it
 * shows now. setPlaylist swaps the data and redraws every row.
 */
package com.welbera.terbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title and description. A tap and a long-press
 * context menu are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist replaces it, and it may be null, which reads as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new playlist can differ from the old one in both size and
        // contents.
        notifyDataSetChanged();
    }

    /** Null without a playlist or for an invalid position. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder =
                new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) { };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not at bind time. It is
                // RecyclerView.NO_POSITION (-1) when the row has left the adapter, and that value
                // is passed on as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // The screen fills the menu itself. This adapter only supplies the row's current
                // position.
                contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.row_title);
        TextView description = (TextView) holder.itemView.findViewById(R.id.row_description);
        // A null title falls back to the item's uri. An empty title is shown as it is.
        title.setText(item.title != null ? item.title : item.uri);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        description.setText(hasDescription ? item.description : "");
        // GONE also frees the row's space, so a row without a description keeps just its title
        // line.
        description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    }
}
