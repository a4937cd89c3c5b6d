package com.quavafen.zainuddin.mz;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.TextView;

/**
 * The rows of a podcast's episodes: a PlaylistAdapter whose rows also show the episode's cache
 * state (R.id.row_status) and, while it downloads, a progress bar (R.id.row_progress), as the
 * cache listener tells them.
 */
public class EpisodeListAdapter extends PlaylistAdapter {

    private CacheListener cacheListener;

    public EpisodeListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, CacheListener cacheListener, @LayoutRes int rowLayout) {
        super(context, clickListener, menuListener, playlist, rowLayout);
        this.cacheListener = cacheListener;
    }

    /** A null listener shows no cache state. */
    public void setCacheListener(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        AudioItem item = (AudioItem) getItem(position);
        CacheItem.CacheState state = cacheListener != null && item != null
                ? cacheListener.getStatus(item.url) : CacheItem.CacheState.NONE;
        TextView status = (TextView) holder.itemView.findViewById(R.id.row_status);
        status.setText(state.getLabel(holder.itemView.getContext()));
        status.setVisibility(state == CacheItem.CacheState.NONE ? View.GONE : View.VISIBLE);
        boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        holder.itemView.findViewById(R.id.row_progress).setVisibility(downloading ? View.VISIBLE : View.GONE);
    }
}
