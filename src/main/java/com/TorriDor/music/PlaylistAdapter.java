/*
 * Binds a Playlist to RecyclerView rows. Each bind reads the title, URI, description, current
 * index and player state from the shared playlist field, so later changes to that object show only
 * once rows are rebound. Each row's ViewHolder passes taps and context-menu creation back to the
 * two listeners, using the row's adapter position, which is the playlist index. setPlaylist swaps
 * the data and forces a full rebind.
 */
package com.TorriDor.music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist: title (or URI) and description. The current track's row is
 * bold and shows a play or pause marker. A tap plays the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Public and mutable; assigning it directly, unlike setPlaylist, does not notify the
     * RecyclerView.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is needed because the new playlist may differ in size and in every row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives an empty list instead of failing in getItemCount or
        // onBindViewHolder.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // applies the row layout's layout params.
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Title fallback: an empty or null title with uri "a.mp3" shows "a.mp3"; with neither, or
        // with no item, the text is "".
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        String title = (item != null) ? item.title : null;
        if (title == null || title.length() == 0)
            title = (item != null && item.uri != null) ? item.uri : "";
        holder.trackName.setText(title);

        String description = (item != null) ? item.description : null;
        // Both branches set text and visibility because holders are recycled, and a reused row
        // would otherwise keep the previous track's description.
        if (description != null && description.length() > 0) {
            holder.trackDescription.setText(description);
            holder.trackDescription.setVisibility(View.VISIBLE);
        } else {
            holder.trackDescription.setText("");
            holder.trackDescription.setVisibility(View.GONE);
        }

        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // Non-current rows are reset to NORMAL so that a recycled row that was once current loses
        // its bold.
        holder.trackName.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current) {
            AudioService.State state = playlist.playerState;
            // Preparing counts as playing, so the play marker shows while the track loads; Paused
            // or any other state shows the pause marker.
            boolean playing = state == AudioService.State.Playing || state == AudioService.State.Preparing;
            holder.playingIndicator.setImageResource(playing
                    ? android.R.drawable.ic_media_play
                    : android.R.drawable.ic_media_pause);
            holder.playingIndicator.setVisibility(View.VISIBLE);
        } else {
            // The drawable is cleared as well as hidden so that a recycled row carries no stale
            // marker.
            holder.playingIndicator.setImageDrawable(null);
            holder.playingIndicator.setVisibility(View.GONE);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView playingIndicator;
        final TextView trackName;
        final TextView trackDescription;

        ViewHolder(View itemView) {
            super(itemView);
            playingIndicator = (ImageView) itemView.findViewById(R.id.playing_indicator);
            trackName = (TextView) itemView.findViewById(R.id.track_name);
            trackDescription = (TextView) itemView.findViewById(R.id.track_description);
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable: a long press shows the context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the holder has no valid position, for example after
            // notifyDataSetChanged until the next layout; such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null)
                clickListener.onTrackClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // With no valid position the menu is left without track entries, and no index is
            // passed on.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null)
                contextMenuListener.onCreateTrackContextMenu(menu, position);
        }
    }
}
