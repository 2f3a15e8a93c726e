/*
 * Adapts a Playlist to a RecyclerView, one row per episode. The adapter builds each row once with
 * its click and context-menu listeners, which read the row's position only when they fire. Binding
 * reads the current index from the playlist and the status from the cache service. Both sources
 * can be swapped at any time through the setters, which redraw every row. Without a playlist the
 * list is empty, and without a cache service the rows show no status.
 */
package com.syratix.khalildidi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the episode list: each shows the title, in bold for the playlist's current episode,
 * and the cache status. A tap goes to the TrackListener, and a long press opens a context menu
 * that the ListHost fills.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface TrackListener {
        void onTrackClicked(int position);
    }

    /**
     * Fills the long-press menu for the row at the given adapter position.
     */
    public interface ListHost {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the row's two text views so that binding does not search the layout again.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            status = itemView.findViewById(R.id.item_status);
        }
    }

    private final Context context;
    private final TrackListener trackListener;
    private final ListHost listHost;
    /**
     * Not final: setPlaylist replaces it, and null means an empty list.
     */
    private Playlist playlist;
    private AudioCacheApi cacheService;

    public TrackAdapter(Context context, TrackListener trackListener, ListHost listHost,
                        Playlist playlist, AudioCacheApi cacheService) {
        this.context = context;
        this.trackListener = trackListener;
        this.listHost = listHost;
        this.playlist = playlist;
        this.cacheService = cacheService;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since the new playlist may differ in length and in current
        // episode.
        notifyDataSetChanged();
    }

    /** null while no cache service is bound; the rows then show no status. */
    public void setCacheService(AudioCacheApi cacheService) {
        this.cacheService = cacheService;
        // Redraws all rows so each status line appears, or clears, at once.
        notifyDataSetChanged();
    }

    /** The item at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder is never called while playlist is
        // null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View row = LayoutInflater.from(context).inflate(R.layout.audio_track_item, parent, false);
        // The holder is final so both listeners can capture it; they are set once per holder, not
        // on every bind.
        final TrackHolder holder = new TrackHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, so it follows moved rows; it is
                // RecyclerView.NO_POSITION (-1) while the row is being removed or the data is
                // changing, and the listener receives it as it is.
                trackListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // The host builds the menu for the position the row has at the moment of the long
                // press.
                listHost.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist is not null here, since rows exist only while getItemCount returns more than 0.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The selected state lets the row's background mark the current episode along with the
        // bold title.
        holder.itemView.setSelected(current);
        if (item != null && cacheService != null) {
            // The status is read from the cache service at bind time; a later change shows only
            // after the row is bound again.
            holder.status.setText(cacheService.getStatus(item.uri).getLabel(context));
        } else {
            holder.status.setText("");
        }
    }
}
