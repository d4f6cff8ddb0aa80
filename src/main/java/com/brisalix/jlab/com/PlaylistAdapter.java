/*
 * Shows a Playlist in a RecyclerView, one row per list position, using the row layout passed in.
 * Each row holder gets its click and context menu listeners once when it is created; they read the
 * holder's position when the event happens and hand it to the callbacks the screen supplied.
 * Binding sets every view of the row from the item at that position and marks the current one from
 * the playlist's playback state. setPlaylist() swaps the whole list and redraws every row.
 */
package com.brisalix.jlab.com;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist in its order, one row each, and marks the current track with
 * its playback state. A tap plays the row's track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * May be null; the adapter then has no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, so a reused holder reports its
                // current row. While a row is being removed or rebound it can be
                // RecyclerView.NO_POSITION (-1), which is passed on as it is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuCreator.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // The playlist is not checked for null here, because getItemCount() gives no rows while it
        // is null.
        boolean current = playlist.isCurrentIndex(position);
        String mark = "";
        if (current) {
            // Only a current row gets a mark, and only for Playing, Paused or Preparing; Stopped
            // and any other state show the plain title.
            switch (playlist.playbackState) {
                case Playing:
                    mark = "\u25B6 ";
                    break;
                case Paused:
                    mark = "\u2016 ";
                    break;
                case Preparing:
                    mark = "\u2026 ";
                    break;
                default:
                    break;
            }
        }
        // Every property is set on every bind, current or not, because holders are reused and
        // would otherwise keep an earlier row's mark, bold type or activated state.
        holder.title.setText(mark + (item != null ? item.title : ""));
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
        holder.itemView.setActivated(current);
    }
}
