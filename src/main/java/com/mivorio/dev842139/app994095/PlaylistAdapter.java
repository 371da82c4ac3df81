package com.mivorio.dev842139.app994095;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

/**
 * The rows of an audio page's track list. A row shows the track's title and description, the
 * current track in bold. A click plays the track; a long press opens the row's context menu: the
 * page's own entries, then the offline and playback entries that apply to the track (groups
 * 11-19, handled in the page's onContextItemSelected; the item id is the position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final int GROUP_PLAY_CACHED = 11;
    static final int GROUP_SAVE_OFFLINE = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY_NOW_FILE = 14;
    static final int GROUP_PLAY_NOW_WEB = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DELETE_OFFLINE = 19;

    private static final String CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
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
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item.description);
        holder.descriptionView.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the offline and playback entries that apply to the track at position. Offline state
     * comes from the cache map that AudioCacheService has loaded (with the position stored for
     * the track), playback state from the playlist's record of the service.
     */
    void addTrackMenuItems(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        boolean fromFile = item.isAsset();
        int storedProgress = 0;
        if (item.isCacheable()) {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
            CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
            // A deleted, failed or cancelled download keeps its file name, so the file is looked for.
            boolean hasFile = cache != null && cache.hasCachedFile(item.uri) && new File(cache.getFilePath(item.uri)).exists();
            storedProgress = cached.progress;
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (!hasFile) {
                menu.add(GROUP_SAVE_OFFLINE, position, 0, R.string.audio_context_menu_save_offline);
                // Saves the track, then plays the saved file.
                menu.add(GROUP_PLAY_CACHED, position, 0, R.string.audio_context_menu_play_cached);
            } else {
                // Play now plays the saved file while it is playable.
                fromFile = cached.playable;
                menu.add(GROUP_DELETE_OFFLINE, position, 0, R.string.audio_context_menu_delete_offline);
            }
        }
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : null;
        boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
        if (playing) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(fromFile ? GROUP_PLAY_NOW_FILE : GROUP_PLAY_NOW_WEB, position, 0, R.string.audio_context_menu_play_now);
        }
        boolean active = state != null && state != AudioService.PlaybackState.Stopped;
        if (active) {
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart rewinds the playing track, or clears the position stored for another one.
        if ((playing && item.trackType != AudioItem.TrackType.LIVE_STREAM) || storedProgress > 0) {
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position < 0) {
                return;
            }
            menuListener.onCreateItemContextMenu(menu, position);
            addTrackMenuItems(menu, position);
        }
    }
}
