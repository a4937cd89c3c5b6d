/*
 * Binds one playlist row to an AudioItem and passes the row's tap and context-menu request on to
 * the adapter's listeners, using the holder's current adapter position rather than one kept from
 * bind time.
 */
package com.quavafen.zainuddin.mz;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * A row of a PlaylistAdapter: its title and description views (R.id.row_title,
 * R.id.row_description), its tap and its context menu.
 */
public class AudioViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    private final TextView title;
    private final TextView description;
    private final PlaylistAdapter.TrackClickListener clickListener;
    private final PlaylistAdapter.TrackMenuListener menuListener;

    public AudioViewHolder(View row, PlaylistAdapter.TrackClickListener clickListener,
            PlaylistAdapter.TrackMenuListener menuListener) {
        super(row);
        this.title = (TextView) row.findViewById(R.id.row_title);
        // A row layout without R.id.row_description leaves this null, and bind then sets only the
        // title.
        this.description = (TextView) row.findViewById(R.id.row_description);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        row.setOnClickListener(this);
        row.setOnCreateContextMenuListener(this);
    }

    void bind(AudioItem item, boolean current) {
        title.setText(item.title);
        if (description != null) {
            description.setText(item.description);
            // A null or empty description sets the view to GONE.
            description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // This is set on every bind because recycled holders would otherwise stay activated from
        // an earlier track.
        itemView.setActivated(current);
    }

    @Override
    public void onClick(View view) {
        // Either listener may be null; the tap or menu then does nothing.
        if (clickListener != null) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and that value is passed on unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuListener != null) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
