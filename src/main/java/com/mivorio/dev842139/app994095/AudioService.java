package com.mivorio.dev842139.app994095;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a page hands over, one track at a time, through a MediaPlayer. The pages bind
 * to it for its state and start it with the actions below, so playback goes on after they unbind.
 * It moves the cursor of the very Playlist instance it was given, and reports through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Sent as name() in EXTRA_STATE, so the names must not change. */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public static final String ACTION_PLAY = "com.mivorio.dev842139.app994095.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev842139.app994095.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev842139.app994095.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev842139.app994095.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.mivorio.dev842139.app994095.audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev842139.app994095.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994095.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev842139.app994095.extra.PLAYLIST_LOAD_INTENT";
    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev842139.app994095.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev842139.app994095.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev842139.app994095.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev842139.app994095.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app994095.broadcast.ERROR";
    public static final String EXTRA_STATE = "com.mivorio.dev842139.app994095.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev842139.app994095.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev842139.app994095.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app994095.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the static calls of the playlist managers. Main thread only. */
    private static AudioService instance;

    /**
     * Tracks that failed one after another. A failed track is skipped until every track of the
     * playlist has failed; the pages reset it with every hand-over.
     */
    public int errorCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /** The manager replaced the playlist by an expanded one that has not been handed over yet. */
    private boolean playlistExpanded;
    /** A PLAY waits for its playlist to be loaded by the manager. */
    private boolean pendingStart;
    private String pendingPlaylistId;
    private int pendingIndex;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** The pages bind with START or PLAY; both get the binder. */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY from a PendingIntent names its playlist, which the page that sent it may no
            // longer have handed over: the manager loads it and hands it to onPlaylistLoaded.
            if (playlistId != null && (playlist == null || playlistExpanded || !playlistId.equals(playlist.id))) {
                pendingStart = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    pendingStart = false;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called on a manager's worker thread after a fresh load. A PLAY waiting for this playlist
     * plays it now.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.pendingStart && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingStart = false;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called on a manager's worker thread with the original playlist, before the manager replaces
     * it by the expanded one with the same id. Until a page hands the expanded one over, a PLAY
     * naming that id has its playlist loaded again, since its track index counts in the expanded
     * one.
     */
    public static void onPlaylistExpanded(final Playlist original) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playlist != null && service.playlist.matchesPlaylist(original)) {
                    service.playlistExpanded = true;
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        playlistExpanded = false;
    }

    /** false drops a PLAY that waits for its playlist to be loaded. */
    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The track is played from the web rather than from an asset or a saved file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The track in the player, or null once stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or its uri without one; empty with no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** In milliseconds; -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Plays the track at index; -1 is the playlist's current track, or its first. The paused
     * track is resumed when index names it, rather than started again.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            prepare(playlist.getItem(index));
        }
    }

    /**
     * An asset is read from the playlist's folder, a web file from the audio cache when it is saved
     * there and playable, and anything else is streamed.
     */
    private void prepare(AudioItem item) {
        releasePlayer();
        currentItem = item;
        if (item == null) {
            stopPlayback();
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                String path = cache != null && cache.getItem(item.uri).playable ? cache.getFilePath(item.uri) : "";
                streaming = path.length() == 0 || !new File(path).exists();
                mediaPlayer.setDataSource(streaming ? item.uri : path);
            }
        } catch (IOException e) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        setState(PlaybackState.Preparing);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        errorCount = 0;
        player.start();
        setState(PlaybackState.Playing);
    }

    /** The playlist goes on under its repeat mode, or playback stops after its last track. */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        errorCount++;
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, getNowPlayingText()));
        broadcastManager.sendBroadcast(intent);
        if (playlist != null && errorCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            prepare(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
        return true;
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        broadcastNowPlayingText();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
    }

    /**
     * Broadcasts the new state, with the service in the foreground while it plays or prepares. The
     * playlist keeps it too, for the rows' menus.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            stopForeground(state == PlaybackState.Stopped);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Its content intent opens the page that owns the playlist. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
