/*
 * Binds each playlist item to a row inflated from the layout resource passed to the constructor.
 * getItemCount and getItem tolerate a null playlist, so an adapter built before loading shows no
 * rows. setPlaylist swaps the list and redraws every row. Each RowHolder looks up its views once
 * and reports taps and long presses to the two listeners by adapter position. The playing marker
 * comes from the playlist's current index and player state, so a change to either needs a notify
 * call to show.
 */
package com.ixlevan.makasarradios;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items in the station's row layout: title (R.id.row_title), description
 * (R.id.row_description) and the marker of the playing row (R.id.row_playing). A tap on a row calls
 * onItemClick, a long press opens its context menu through onCreateItemContextMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * May be null until a playlist is loaded; the count is then 0, so onBindViewHolder never reads
     * it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist may differ in every row.
        notifyDataSetChanged();
    }

    /** The item at the position, or null when the position is outside the playlist. */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only for layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Description and marker views are optional, since findViewById returns null when the row
        // layout lacks them.
        if (holder.description != null) {
            holder.description.setText(item.description);
            // GONE removes the empty description from the layout, so a title-only row stays
            // compact; isEmpty also covers null.
            holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        }
        // INVISIBLE keeps the marker's space, so rows do not shift when playback starts or stops.
        if (holder.playingMarker != null)
            holder.playingMarker.setVisibility(isPlaying(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /** The playing row: the playlist's current index while it plays or prepares to. */
    private boolean isPlaying(int position) {
        // Example: current index 2 in state Paused shows no marker on row 2.
        return position == playlist.getCurrentIndex()
                && (playlist.playerState == AudioService.PlaybackState.Playing
                || playlist.playerState == AudioService.PlaybackState.Preparing);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View playingMarker;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            playingMarker = row.findViewById(R.id.row_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs while an adapter update is still pending layout; such taps are
            // dropped instead of reaching a wrong item.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null)
                clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Same guard as onClick; without a valid position no menu items are added.
            if (position != RecyclerView.NO_POSITION && contextListener != null)
                contextListener.onCreateItemContextMenu(menu, position);
        }
    }
}
