/*
 * Binds a Playlist to RecyclerView rows and turns each row's tap and long press into calls on two
 * listener interfaces, passing the row's adapter position. The playlist field is shared state:
 * setPlaylist swaps it and redraws every row, and a null playlist shows an empty list.
 */
package com.calsatia.songs.lasthits;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, the current track in bold. A tap selects
 * the track; a long press opens the activity's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives whatever getAdapterPosition returns at tap time, which RecyclerView gives as
     * NO_POSITION (-1) while the row's place is unknown.
     */
    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Public and read or written directly elsewhere; assigning it without setPlaylist leaves the
     * shown rows stale.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // false: RecyclerView attaches the row to the parent itself.
        return new TrackViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Text and typeface are both set on every bind because holders are reused, so a row once
        // bold or titled would otherwise stay that way.
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not bind time, so a row that moved since binding
            // reports its new place.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
