/*
 * Shows a playlist's items as rows, with the row of the current index marked as activated. Click
 * and context-menu listeners are attached once per view holder and read the holder's adapter
 * position at event time, so a recycled row reports the index it shows now. A null playlist shows
 * no rows.
 */
package com.mivorio.dev756127.app887496;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout (views title and description), with the
 * current track marked as activated. Taps and context menus go to the screen by row index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Rebinds every row; passing null empties the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at index, or null if there is none.
     */
    public AudioItem getItem(int index) {
        return (playlist != null ? playlist.getItem(index) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder's position is read when the event happens, not when the holder is made,
        // because the holder is reused for other positions; getAdapterPosition can be
        // RecyclerView.NO_POSITION (-1) while the layout is changing.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount(), so the playlist is non-null and
        // the item exists.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Changing the playlist's current index does not rebind rows by itself; the marked row
        // changes only after the adapter is notified.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }
}
