package com.mivorio.dev842139.app994095;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one page, with a cursor on the current one and the page's shuffle and repeat
 * modes. Playlists come from a {@link PlaylistBuilder} or from a file read by a
 * {@link PlaylistLoader}; the tracks of a playlist never change.
 */
public class Playlist {

    /** The names are stored in preferences, so they must not change. */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** The names are stored in preferences, so they must not change. */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Why the cursor moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** How a playlist is filled: AUTOMATIC, from the page's resource arrays. */
    public enum PlaylistFillMode {
        AUTOMATIC
    }

    /** For example "Audio551743/playlist_0". */
    public String id;
    public String title;
    /** The asset folder that asset uris are relative to. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String imageName;
    public PlaylistFillMode fillMode;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state when a page last handed the playlist over. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The play order under SHUFFLE, as indexes into items. */
    private final int[] order;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * A playlist with a track on the web is expandable: the playlist manager fills it in the
     * background and saves it, and the refresh action fills it again. One of assets alone is built
     * at once from the arrays.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the pages before they compare their playlist with the service's. A playlist is
     * whole once built or read, so there is nothing left to load.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** null for an index out of the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    /** The uri of the track at index, which is also its key in the audio cache. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The index of a track the same as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: both have the same id, whatever their tracks and cursors. */
    public boolean matchesPlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same object. A list that only matches has its cursor carried over by the pages. */
    public boolean equalsPlaylist(Object other) {
        return other == this;
    }

    /** The same tracks in the same play order, as the same object always has. */
    public boolean sharesOrderWith(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            if (!items.get(order[i]).isSameAs(other.items.get(other.order[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order, with the current track first so that all the others follow it.
     * It is used only under SHUFFLE: SEQUENTIAL plays in list order whatever was drawn.
     */
    public void shuffle() {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            swap(i, random.nextInt(i + 1));
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                swap(0, i);
            }
        }
    }

    private void swap(int i, int j) {
        int index = order[i];
        order[i] = order[j];
        order[j] = index;
    }

    /**
     * Moves the cursor to the next track in play order; with none current, to the first. A track
     * that ended is played again under ONE_TRACK, while a MANUAL move always goes on. After the
     * last track the cursor goes round to the first under ALL_TRACKS; otherwise it stays and false
     * is returned.
     */
    public boolean advance(AdvanceReason reason) {
        int position = positionOf(currentIndex);
        if (position != -1 && reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position + 1 < items.size()) {
            position++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            position = 0;
        } else {
            return false;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order; with none current, to the first. From
     * the first track it goes round to the last under ALL_TRACKS, and stays otherwise.
     */
    public void previous() {
        int position = positionOf(currentIndex);
        if (position > 0) {
            position--;
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            position = items.size() - 1;
        } else {
            position = 0;
        }
        if (isValidIndex(position)) {
            currentIndex = indexAt(position);
        }
    }

    /** The place of a track in play order, or -1. */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private JSONObject toJson(long saved) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("saved", saved);
        json.put("id", id);
        json.put("title", title);
        json.put("folder", folder);
        json.put("description", description);
        json.put("author", author);
        json.put("category", category);
        json.put("imageName", imageName);
        json.put("fillMode", fillMode == null ? null : fillMode.name());
        json.put("ownerClassName", ownerClassName);
        json.put("shuffleMode", shuffleMode == null ? null : shuffleMode.name());
        json.put("repeatMode", repeatMode == null ? null : repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        JSONArray playOrder = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            AudioItem item = items.get(i);
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("trackType", item.trackType == null ? null : item.trackType.name());
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            tracks.put(track);
            playOrder.put(order[i]);
        }
        json.put("items", tracks);
        json.put("order", playOrder);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            String type = string(track, "trackType");
            AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                    string(track, "description"), type == null ? null : AudioItem.TrackType.valueOf(type));
            item.artist = string(track, "artist");
            item.album = string(track, "album");
            item.year = string(track, "year");
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        JSONArray playOrder = json.getJSONArray("order");
        for (int i = 0; i < playOrder.length(); i++) {
            playlist.order[i] = playOrder.getInt(i);
        }
        playlist.id = string(json, "id");
        playlist.title = string(json, "title");
        playlist.folder = string(json, "folder");
        playlist.description = string(json, "description");
        playlist.author = string(json, "author");
        playlist.category = string(json, "category");
        playlist.imageName = string(json, "imageName");
        String mode = string(json, "fillMode");
        playlist.fillMode = mode == null ? null : PlaylistFillMode.valueOf(mode);
        playlist.ownerClassName = string(json, "ownerClassName");
        mode = string(json, "shuffleMode");
        playlist.shuffleMode = mode == null ? null : ShuffleMode.valueOf(mode);
        mode = string(json, "repeatMode");
        playlist.repeatMode = mode == null ? null : RepeatMode.valueOf(mode);
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    /** A missing or null value is null. */
    private static String string(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    /**
     * Builds a playlist: a page's seed with its id and modes, a fixed one from the resource
     * arrays, or the playlist manager's expansion of a seed. A cancelled builder builds nothing.
     */
    public static class PlaylistBuilder {
        /** The id of the playlist, for example "Audio551743/playlist_0". */
        public String name;
        public String title;
        /** Without one, the part of the id before its slash, for example "Audio551743". */
        public String folder;
        public String description;
        public String author;
        public String category;
        public String imageName;
        public PlaylistFillMode fillMode;
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /** Written by cancel from the main thread while the worker thread builds. */
        private volatile PlaylistLoader.LoadMode mode = PlaylistLoader.LoadMode.PENDING;

        /** A page's playlist takes the page's title. */
        public PlaylistBuilder(Context context) {
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistBuilder(String id, String title) {
            name = id;
            this.title = title;
        }

        /** Adds the tracks that the four string arrays list. */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * Adds one track for each file, with the title, description and type at the same place
         * of the other arrays. A type is the lower-case name of an {@link AudioItem.TrackType}.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setMode(PlaylistLoader.LoadMode.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /** null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = name;
            playlist.title = title;
            int slash = name == null ? -1 : name.indexOf('/');
            playlist.folder = folder != null || slash < 0 ? folder : name.substring(0, slash);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageName = imageName;
            playlist.fillMode = fillMode;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            setMode(PlaylistLoader.LoadMode.DONE);
            return playlist;
        }

        public void cancel() {
            mode = PlaylistLoader.LoadMode.CANCELLED;
        }

        public boolean isCancelled() {
            return mode == PlaylistLoader.LoadMode.CANCELLED;
        }

        /** Made, with no track added yet. */
        public boolean isPending() {
            return mode == PlaylistLoader.LoadMode.PENDING;
        }

        public boolean isRunning() {
            return mode == PlaylistLoader.LoadMode.RUNNING;
        }

        private void setMode(PlaylistLoader.LoadMode newMode) {
            if (!isCancelled()) {
                mode = newMode;
            }
        }
    }

    /**
     * Reads a playlist file in two steps, open and read, so that the file's age can be checked in
     * between; or saves a playlist. The file is a JSON object in the app's private files, holding
     * the whole playlist and the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadMode {
            /** Not started, or opened with the playlist still to be read. */
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /** Set to CANCELLED from the main thread while the worker thread uses the loader. */
        public volatile LoadMode mode = LoadMode.PENDING;
        /** The time the opened file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private boolean failed;

        /** A loader that opens and reads a file. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time into timestamp. A missing file throws
         * FileNotFoundException; a file that holds no playlist makes hasFailed true.
         */
        public void open(Context context, String filename) throws IOException {
            setMode(LoadMode.RUNNING);
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("saved");
            } catch (JSONException e) {
                failed = true;
            }
            setMode(failed ? LoadMode.DONE : LoadMode.PENDING);
        }

        /** The playlist of the opened file. */
        public Playlist read(Context context) throws IOException {
            setMode(LoadMode.RUNNING);
            try {
                Playlist result = fromJson(json);
                setMode(LoadMode.DONE);
                return result;
            } catch (JSONException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the whole playlist, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            setMode(LoadMode.RUNNING);
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(playlist.toJson(System.currentTimeMillis()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Playlist not written", e);
            } finally {
                out.close();
            }
            setMode(LoadMode.DONE);
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        /** The opened file holds no playlist. */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return mode == LoadMode.PENDING;
        }

        public boolean isRunning() {
            return mode == LoadMode.RUNNING;
        }

        private void setMode(LoadMode newMode) {
            if (!isCancelled()) {
                mode = newMode;
            }
        }
    }
}
