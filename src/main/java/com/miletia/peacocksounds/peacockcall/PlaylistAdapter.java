/*
 * Binds a Playlist to RecyclerView rows. The adapter reads the row count and the items straight
 * from the playlist it holds, inflates one row layout per holder, fills in the title, and shades
 * the row at the playlist's current index. Clicks and long-press menus go to the two listeners
 * with the holder's adapter position, so callers can look the item up in the same playlist.
 * setPlaylist swaps the source and redraws every row.
 */
package com.miletia.peacocksounds.peacockcall;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One row per playlist item, showing its title; the current track's row is marked. */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    interface OnContextMenuListener
    {
        /** Fills the context menu of the row at index, opened by a long press. */
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;
    private final int currentColor;
    /**
     * May be null; getItemCount then reports 0 rows and getItem returns null.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.currentColor = ContextCompat.getColor(context, R.color.row_current);
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * With no playlist this is null; otherwise whatever the playlist holds at that index.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the holder is created,
                // because a recycled holder shows other positions; it can be
                // RecyclerView.NO_POSITION (-1) while the row is detached.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");

        // The current track is marked: shaded, and bold while it plays or is paused.
        boolean current = playlist != null && position == playlist.getCurrentIndex();
        // Example: current index 2 and state Paused gives a shaded, bold row 2; with state
        // Stopped, row 2 is shaded but not bold.
        boolean active = current && playlist.playerState != AudioService.PlaybackState.Stopped;
        // Lets state-list drawables in the row layout react to the current track.
        holder.itemView.setSelected(current);
        // The colour 0 is fully transparent, and the typeface is reset too; this clears marks left
        // when a recycled holder last showed the current track.
        holder.itemView.setBackgroundColor(current ? currentColor : 0);
        holder.title.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }
}
