package com.quavafen.zainuddin.mz;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * The rows of a playlist: one row per track, showing its title and description, the current
 * track selected. A tap and the context menu of a row go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<AudioViewHolder> {

    /** A row was tapped; position is the track index, negative when there is none. */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /** The context menu of a row is being built. */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /** Marks a screen that shows the download progress of its rows. */
    public interface ProgressListener {
    }

    /** Marks a screen that shows ads beside its rows. */
    public interface AdLoadListener {
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AudioViewHolder(inflater.inflate(rowLayout, parent, false), clickListener, menuListener);
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
        holder.bind(playlist.getItem(position), playlist.isCurrentIndex(position));
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
