/*
 * Binds a Playlist to RecyclerView rows and forwards row taps and long presses to two listeners
 * the caller passes in. Each holder gets its two view listeners once, when it is made. Every bind
 * restyles the row from the playlist's current index. setPlaylist swaps the data and redraws all
 * rows, and a null playlist gives zero rows.
 */
package com.lordezo.almoulik;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: title and description of each track, the current track in bold on a
 * tinted background. A tap plays the track; a long press opens the activity's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Resolved once from the context at construction, so a different colour takes a new adapter.
     */
    private final int currentBackground;
    /**
     * May be null: getItem and getItemCount then report nothing. onBindViewHolder reads it without
     * a check, which holds because no rows exist to bind then.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.currentBackground = ContextCompat.getColor(context, R.color.current_track_background);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in length and in which index is
        // current.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the holder is made,
                // because the same holder is reused for other positions as the list scrolls.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same rule as the click: the position the holder shows at long-press time is what
                // the context menu listener receives.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getTrack(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Both branches set the typeface, because a recycled view keeps the bold of the row it
        // showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description hides its view, so the title stands alone in the row.
        holder.description.setVisibility(item.description == null || item.description.isEmpty()
                ? View.GONE : View.VISIBLE);
        // Background 0 is fully transparent; it is set for non-current rows too, so a recycled row
        // loses an earlier highlight.
        holder.itemView.setBackgroundColor(current ? currentBackground : 0);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
        }
    }
}
