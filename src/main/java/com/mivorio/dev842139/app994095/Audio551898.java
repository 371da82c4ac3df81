/*
 * Runs a playlist screen for one built-in set of tracks: it lists them in a RecyclerView, drives
 * playback through a bound AudioService and keeps cache entries in step through a bound
 * AudioCacheService. The playlist is either built straight from resource arrays or requested from
 * the Audio551898_PlaylistManager service, which answers load, expand and save requests with local
 * broadcasts that PlaylistManagerReceiver turns into a new currentPlaylist. onStart binds both
 * services and registers three receivers on the LocalBroadcastManager; onStop undoes those steps,
 * so connection flags and looked-up views are reset between the two. Playback state reaches the
 * screen through AudioServiceReceiver broadcasts and a once-a-second position poll. The row
 * context menu routes per-track actions: set as a sound, share, track info dialogs and cache
 * downloads.
 */
package com.mivorio.dev842139.app994095;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so buttons and rows all reach the handlers below through this one
 * instance.
 */
public class Audio551898 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
    /**
     * -1 marks appLabelId as not yet fetched; onCreate fills it only in that case.
     */
    int appLabelId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the label view is missing.
     * updatePlaybackUi and the receiver compare it with the no_track string to decide whether the
     * title may be overwritten, and it survives recreation through the "StatusText" key.
     */
    private String statusText;
    /**
     * Filled when the player connection comes up and cleared in onDestroy; uses check it for null,
     * directly or through isCurrentPlaylistPlaying, because controls can be touched before the
     * bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; while it is null, several cache actions fall back to starting
     * AudioCacheService with an intent, and isCachedFile returns false.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
     * them, so broadcasts only arrive while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * trackInfoScrollY and the text fields below hold the content of the track info dialog. They
     * are saved and restored across recreation so the dialog can be rebuilt with the same text and
     * scroll offset; a null or empty field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. onPrepareDialog starts the
     * fetch when it is non-null, showTrackInfo clears it when the result arrives, and
     * onSaveInstanceState keeps it so a recreated activity knows a fetch was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    InfoTask infoTask;
    /**
     * Compared by isDifferentHtml against a stream uri before a live-stream lookup. volatile makes
     * a write from another thread visible to the UI thread without locking.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. When true the
     * playlist goes through the playlist manager service, loaded on create and saved on stop, and
     * the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback from track 0 once a playlist and a service are both present; cleared
     * together with autoPlayTrack by whichever path uses the request.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item whose action view is expanded while the playlist is being expanded;
     * null when the menu is not built yet or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a startRefreshing call made before the menu existed, so onCreateOptionsMenu can
     * replay it; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; OK or cancel clears it, and
     * onSaveInstanceState only captures the scroll offset while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. It is built from resources in onCreate or taken from the
     * playlist manager's broadcast, and onServiceConnected swaps in the service's own instance
     * when the two match, so both then share one object.
     */
    private Playlist currentPlaylist;
    private ActiveLoader activeLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingType and pendingTrack carry a set-as-sound request across permission prompts; -1
     * means none. pendingType, 1 to 3, doubles as the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive control icons; applyToolbarColor overwrites both from the
     * theme or the toolbar swatch, and onCreate calls it before the screen is shown.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested marks a bind issued but maybe not yet connected, so onStart does not bind
     * twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and their handlers, and whether the toolbar share
     * item stays; nothing in this class changes them from true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink: true means the next tick shows the label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables run
     * on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none;
     * onServiceConnected or refreshList consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Player service connection. On connect it adopts or seeds the service's playlist, consumes
     * any autoplay request and syncs the shuffle and repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to LocalBinder, so binding this connection to any other kind of
            // binder would throw a ClassCastException.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            Audio551898.this.serviceBound = true;
            // The UI is refreshed before the playlist handoff below, so it first reflects whatever
            // the service already has.
            Audio551898.this.updatePlaybackUi();
            // onStop stopped the blink, so a service still paused on this playlist restarts it
            // here.
            if (audioService != null && isCurrentPlaylistPlaying() && Audio551898.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (currentPlaylist != null && Audio551898.this.audioService != null) {
                Playlist current = Audio551898.this.audioService.getPlaylist();
                // An idle service with no or an empty playlist is given this one, with its error
                // count and pending start reset; a service holding a different playlist is left
                // alone.
                if (current == null || current.size() == 0) {
                    Audio551898.this.audioService.setPlaylist(currentPlaylist);
                    Audio551898.this.audioService.errorCount = 0;
                    Audio551898.this.audioService.setPendingStart(false);
                } else {
                    // When the service's playlist matches, its instance replaces ours, so the
                    // adapter and the service then share the current index and state.
                    if (currentPlaylist.matchesPlaylist(current)) {
                        currentPlaylist = current;
                        Audio551898.this.audioService.errorCount = 0;
                        Audio551898.this.audioService.setPendingStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                // Autoplay here runs whatever the service is doing. refreshList applies the same
                // request only when the service is stopped, or paused on another playlist.
                // Whichever path first has both a playlist and a service consumes the request, and
                // pendingAutoPlay is dropped with it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The effective modes may now come from the service or the adopted playlist, so the
            // icons are redrawn last.
            Audio551898.this.updateShuffleIcon(getEffectiveShuffleMode());
            Audio551898.this.updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio551898.this.serviceBound = false;
        }
    };
    /**
     * Cache service connection: keeps the service, prepares its data file and starts a
     * CacheSyncTask to reconcile the list with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            Audio551898.this.cacheBound = true;
            // Both cache file calls finish before the sync task is created, so the task reads the
            // cache as they leave it.
            Audio551898.this.audioCacheService.selectFile("audio_cache.dat");
            Audio551898.this.audioCacheService.mergeAndDelete("Audio551898_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute because doInBackground reads everything through
            // it.
            cacheSyncTask.activity = Audio551898.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio551898.this.cacheBound = false;
            activeLoader = null;
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTime, so ticks before that do nothing.
            if (currentTimeView != null) {
                // Each tick flips the time label, and stopBlinking forces it back to visible.
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Position poll: while the service plays, it updates the seek bar and time label and reposts
     * itself one second later; once playback stops it stops reposting. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = Audio551898.this.audioService.getPosition();
                    String time;
                    // -1 means the service has no position, so the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        time = "0:00";
                    }
                    Audio551898.this.setCurrentTime(time);
                    // Posting on the seek bar ties the loop to that view; onStop nulls the field,
                    // which ends the loop at the next tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                        return;
                    }
                    return;
                }
            }
        }
    };
    private boolean cacheBound;

    /**
     * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". A
     * title with none of the three stays bare. A remote item then gets a space and its uri
     * appended. Without a title, the uri alone is used. The result goes through listening_to; a
     * null item, or one with neither title nor uri, yields an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    // Album comes first, then artist and year after commas, so album and year
                    // without artist give "Song (Disc, 1999)", and artist alone gives "Song
                    // (Band)".
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                // Without a title the uri is used alone; an empty uri leaves the result empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Second step of setting a sound, after the write-settings check: ensures storage permission,
     * then calls setTrackAs. The pending fields are set first so the permission callbacks can
     * finish the request.
     */
    private void setAsSoundWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        // Without the grant this takes the permission path. With it, it goes straight to
        // setTrackAs below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation dialog below is shown first;
            // otherwise the system prompt is requested directly and onRequestPermissionsResult
            // resumes.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                return;
            }
            // OK re-requests the permission with pendingType as the request code; Cancel, any
            // other button or dismissing the dialog drops the request.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingTrack = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio551898.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                            break;
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            });
            return;
        }
        // Maps the menu's 1, 2 and 3 to RingtoneManager types; any other value does nothing but
        // still clears the pending request.
        switch (type) {
            case 1:
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Delivers fetched track info. The pending item and task are cleared at once, then the dialog
     * work is posted to the main handler: the progress dialog is removed and dialog 2 is shown,
     * filled by onPrepareDialog from the fields set here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTrackItem = null;
        infoTask = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // info is compared by reference with ShoutcastInfo.empty(), so only that
                    // instance or null counts as no stream data.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        // The current song follows after a blank line: title "Radio" with song
                        // "Tune" becomes "Radio", two line separators, then "Tune".
                        String crlf = System.getProperty("line.separator");
                        if (info.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero serverStatus counts as online; the five stats lines are
                        // joined with the platform line separator.
                        String status = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = status + crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied so values from an earlier track hide
                    // their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens scrolled to the top.
                    trackInfoScrollY = 0;
                    Audio551898.this.showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: active colour for SHUFFLE, keeping its current drawable, and
     * inactive with the plain shuffle drawable otherwise.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
            case SHUFFLE:
                color = activeColor;
                break;
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the shown playlist and the service's playlist, redraws the
     * icon, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needToShuffle;
                // When sharesOrderWith reports that the service playlist shares its order with
                // currentPlaylist, the shuffle just done above is not repeated on it.
                if (currentPlaylist != null) {
                    needToShuffle = !playlist.sharesOrderWith(currentPlaylist);
                } else {
                    needToShuffle = true;
                }
                if (needToShuffle) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored as the enum name under "PLAYLIST_MODE"; getSavedShuffleMode reads it back with
        // valueOf, so renaming a constant makes valueOf throw for values saved under the old name.
        // commit writes synchronously.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu items pass null and get no toast; the toggle button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat drawable for the mode, repeat-one for ONE_TRACK, and tints it active for
     * ALL_TRACKS and ONE_TRACK, inactive for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same flow as setShuffleMode for repeat: the service gets it through setRepeatMode, the shown
     * playlist through its field, and the mode is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, so callers switch on which; back or an outside touch
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playing is true and the service is on this playlist; otherwise play.
     * When both views exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlaying;
        if (playing && Audio551898.this.isCurrentPlaylistPlaying()) {
            showPlaying = true;
        } else {
            showPlaying = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and the named file exists in its cache folder; a
     * null or empty name gives false.
     */
    private boolean isCachedFile(String fileName) {
        boolean result = false;
        if (audioCacheService != null && fileName != null && fileName.length() > 0) {
            result = new File(audioCacheService.getCachePath(), fileName).exists();
        }
        return result;
    }

    /**
     * A null uri is never different; with lastBadHtml null, any non-null uri is.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound where write-settings needs a grant: explains the need, then
     * opens the system write-settings screen for this package with request code 50.
     * onActivityResult picks the request up from the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingTrack = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent myIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    myIntent.setData(Uri.parse("package:com.mivorio.dev842139.app994095"));
                    startActivityForResult(myIntent, 50);
                    break;
                default:
                    pendingType = -1;
                    pendingTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    // Hands the playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing is handed over when either the service or the playlist is missing.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds the shown playlist by equalsPlaylist, the index
                // is left as is. Otherwise a service holding an unrelated list keeps it and this
                // returns.
                if (!servicePlaylist.equalsPlaylist(currentPlaylist)) {
                    if (!servicePlaylist.matchesPlaylist(playlist)) {
                        return;
                    }
                    // The service's index is reused if it still points at the service's current
                    // item; otherwise the item is found in the new playlist, first by indexOf and
                    // then by uri. Example: the service plays item B, now at index 4 of the
                    // reloaded list, so index 4 is selected.
                    int activeTrack = servicePlaylist.getCurrentIndex();
                    if (activeTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(activeTrack), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            activeTrack = playlist.indexOf(activeItem);
                            if (activeTrack == -1) {
                                activeTrack = playlist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            activeTrack = -1;
                        }
                    }
                    // An index not found stays -1 and isValidIndex rejects it, leaving the new
                    // playlist's own index.
                    if (playlist.isValidIndex(activeTrack)) {
                        playlist.setCurrentIndex(activeTrack);
                    }
                }
                // The service's playback state is copied so the rows can show it.
                playlist.playbackState = audioService.getState();
            }
            // Reached both after the checks above and when the service has no playlist yet.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * fontColor -1 asks for the theme's toolbar text colour; when the theme has no toolbar_theme,
     * activeColor keeps its previous value. The inactive colour is derived by
     * ThemeUtils.getSecondaryTextColor from the theme and activeColor, or equals activeColor when
     * there is no toolbar theme.
     */
    private void applyToolbarColor(int fontColor) {
        int toolbarTextTheme;
        if (fontColor == -1) {
            toolbarTextTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTextTheme != 0) {
                fontColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedAttributes(this, toolbarTextTheme));
                activeColor = fontColor;
            }
        } else {
            activeColor = fontColor;
        }
        inactiveColor = activeColor;
        toolbarTextTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTextTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedAttributes(this, toolbarTextTheme), activeColor);
        }
        // Transport buttons and time labels take the active colour; the shuffle and repeat
        // indicators take the inactive one until their update methods recolour them by mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * type is 1 ringtone, 2 notification or 4 alarm, as getTypeLabel expects. Checks run in this
     * order: storage mounted, playlist present, index valid, not a live stream, and a
     * telephony-capable device for ringtones. Each failure ends with a toast. SetRingtoneService
     * does the work, given the item, the playlist folder and the type.
     */
    private void setTrackAs(int trackIndex, int type) {
        // Only missing external storage reaches the toast at the end; every other outcome returns
        // inside this block.
        if (hasExternalStorage()) {
            AudioItem audioItem = null;
            if (currentPlaylist != null) {
                // An invalid index leaves audioItem null and leads to the could-not-get-item
                // toast.
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // getTypeLabel throws IllegalArgumentException for a type other than ringtone,
                    // notification or alarm.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type as extras.
                        Intent myIntent = new Intent(this, SetRingtoneService.class);
                        myIntent.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.AUDIO_ITEM", audioItem);
                        myIntent.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        myIntent.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(myIntent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a row: marks it current locally first so the list can highlight it even before the
     * service exists, then hands the playlist to the service and sends a play intent with the
     * index.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter, no such row or no service yet, only
        // the local index changes.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            audioService.setPendingStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the label field makes updatePlaybackUi look it up again and replace the
            // title with the service's now-playing text.
            trackTitleView = null;
            if (serviceBound) {
                updatePlaybackUi();
                return;
            }
            bindRequested = true;
            // When not yet bound, binds with the same intent and lets onServiceConnected refresh
            // the UI. bindRequested stops onStart from binding a second time while this bind is
            // pending.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; anything else throws.
     */
    private String getTypeLabel(int type) {
        int resId;
        String res;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        res = getString(resId);
        return res;
    }

    /**
     * statusText is stored even when the view is missing, so a later lookup or instance save still
     * has it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The manager is
     * given its starting playlist through the static setCurrentPlaylist, which is called before
     * startService; the reply is a PLAYLIST_EXPANDED or ERROR broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551898_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio551898/playlist_1";
        playlistBuilder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio551898_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551898_track_files);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551898_track_titles);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551898_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551898_track_types);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", "Audio551898_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress shows until stopRefreshing, called from the EXPANDED and
        // ERROR_EXPANDING replies or from onStop.
        startRefreshing();
    }

    /**
     * Shows currentPlaylist, creating the adapter on the first call and swapping its playlist
     * later, restores the saved scroll position, then applies any autoplay request once a service
     * is present.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio551898));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }
            restoreListPosition();
            if (this.currentPlaylist != null && audioService != null) {
                boolean playingSelectedList;
                // An autoplay request is dropped even when it is not played, such as when the
                // service is already playing this playlist, so it runs at most once.
                if (autoPlayTrack >= 0) {
                    playingSelectedList = currentPlaylist.matchesPlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingSelectedList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    playingSelectedList = currentPlaylist.matchesPlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingSelectedList)) {
                        playTrack(0);
                    }
                } else {
                    // With no request, pendingAutoPlay is already false.
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Mode preferences live in a file named after AudioActivity rather than this class; any code
     * opening that name reads and writes the same shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev842139.app994095.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: saved preference, then the shown playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name; with
     * nothing stored, the default OFF is used.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * getPreferences uses a file private to this activity class, separate from the mode
     * preferences; with nothing saved, the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. Stores the first fully visible row and, when a
     * playlist exists, its playback state name and current index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, which includes an empty list; position 0
            // is stored instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching the shown one, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null && currentPlaylist.matchesPlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so this is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneCapable() {
        boolean phoneCapable;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as phone-capable.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            phoneCapable = true;
        } else {
            phoneCapable = false;
        }
        return phoneCapable;
    }

    /**
     * Only the "mounted" state counts, so read-only storage ("mounted_ro") is treated as absent.
     */
    private static boolean hasExternalStorage() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator; when the menu is not built
     * yet, refreshPending records the request for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        boolean waitingForItem;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitingForItem = false;
        } else {
            waitingForItem = true;
        }
        this.refreshPending = waitingForItem;
    }

    /**
     * Collapses the indicator if shown and drops any pending request.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up on every call
     * because onStop clears it.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or the service on another playlist, everything is reset to the idle
            // state and the rows are redrawn.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            // Duration and position are read only once the service is prepared; before that the
            // bar sits at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the label was never looked up, nothing is shown,
                // or it shows no_track, so error text set by the receiver stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String time;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                position = audioService.getDuration();
                if (position != -1) {
                    time = TimeFormatter.format(position);
                } else {
                    time = "0:00";
                }
                setTotalTime(time);
                // Starts the one-second poll only while playing; each call can post another round.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the previous one on each call. User drags seek the service
            // only when it is on this playlist; the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio551898.this.audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            Audio551898.this.audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Same static handoff as expandPlaylist: the playlist is set on the manager before the SAVE
     * intent is sent.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.action.SAVE", null, this, Audio551898_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", "Audio551898_playlist.json");
        Audio551898_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Blinking may have left the time label hidden, so it is forced visible.
     * Nothing happens until the label has been looked up once.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            playTrack(itemIndex);
        }
    }

    /**
     * The group id carries the action and the item id the row index; onContextItemSelected reads
     * both back. When the row has no item, the header falls back to a generic title and the info
     * entry is left out.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setTrackAs.
            if (showRingtoneOption && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551898_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. With the grant, the pending
     * request continues to the storage permission step; without it, the request is dropped. The
     * superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both pending values must still be set; dismissing the explanation dialog
                    // clears them.
                    if (pendingType != -1 && pendingTrack != -1) {
                        setAsSoundWithPermission(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                    break;
                }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            Intent intent;
            // Play resumes the shown playlist's current index, or 0 with no playlist, after
            // handing the playlist to the service.
            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewID == R.id.prev) {
                // When the service is on this playlist it changes track; otherwise only the shown
                // playlist's index moves and the rows are redrawn.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.indicator_shuffle) {
                // The toggle flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewID == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (getEffectiveRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Handles the row context menu: the group id picks the action and the item id is the row
     * index. Handled groups return true; unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean canRestart = false;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent svc;
        AudioItem playlistItem;
        Intent intent = null;
        Intent intent2;
        switch (item.getGroupId()) {
            // Setting a sound needs two grants: write settings first, through
            // requestWriteSettingsPermission when missing, then storage inside
            // setAsSoundWithPermission.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, index);
                        break;
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, index);
                        break;
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, index);
                        break;
                    }
                }
                break;
            // Sharing falls back to a "listening to" text with the app label when the item yields
            // no text.
            case 4:
                if (showShareOption) {
                    String text = "";
                    AudioItem audioItem;
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            // Info is fetched when the progress dialog is prepared: the pending item is set first,
            // and onPrepareDialog for dialog 3 starts the matching task.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem infoItem = currentPlaylist.getItem(index);
                    if (infoItem != null) {
                        pendingTrackItem = infoItem;
                        showDialog(3);
                        break;
                    }
                }
                break;
            // Download then play: a PendingIntent wrapping a PLAY intent for this row is handed to
            // the cache service as its autoplay intent. Each PendingIntent gets its own request
            // code from NotificationIds.nextId, so Android does not hand back an earlier one with
            // an equal intent and code.
            case 11:
                if (currentPlaylist != null) {
                    playlistItem = currentPlaylist.getItem(index);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
                        int autoPlayRequestCode = NotificationIds.nextId();
                        Intent autoPlayIntent = new Intent("com.mivorio.dev842139.app994095.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_MANAGER_PREFIX", Audio551898_PlaylistManager.getActionPrefix());
                        String title = playlistItem.title;
                        if (!(title == null || title.isEmpty())) {
                            autoPlayIntent.putExtra("com.mivorio.dev842139.app994095.extra.TITLE", title);
                        }
                        // The PLAY intent also carries a PendingIntent that starts a playlist
                        // manager load of the saved playlist file.
                        Intent reloadPlaylistServiceIntent = Audio551898_PlaylistManager.createLoadIntent(this, "Audio551898_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), reloadPlaylistServiceIntent, 0));
                        PendingIntent autoPlayPending = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
                        if (autoPlayPending != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(playlistItem.uri, false, true, autoPlayPending);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", playlistItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY_INTENT", autoPlayPending);
                                startService(cacheServiceIntent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
            // Plain download without autoplay; live streams and items that are not cacheable are
            // skipped.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem cacheItem = currentPlaylist.getItem(index);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(cacheItem.uri);
                        } else {
                            intent2 = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", cacheItem.uri);
                            intent2.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY", false);
                            startService(intent2);
                            break;
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        break;
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(index);
                break;
            case 16:
                // Pause, and stop below, apply only to the row that is the service's current track
                // on this playlist; other rows are ignored.
                if (audioService != null && currentPlaylist != null && currentPlaylist.matchesPlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setPendingStart(false);
                    svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null && currentPlaylist.matchesPlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setPendingStart(false);
                    svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            case 18:
                // canRestart here only records whether a position was reset and the rows need
                // redrawing. For the service's current track the service also seeks to 0. The
                // stored position is cleared whenever the cache service is bound.
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.matchesPlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                        canRestart = true;
                    }
                    if (canRestart) {
                        audioService.errorCount = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                        }
                        canRestart = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                        canRestart = true;
                    }
                    if (canRestart) {
                        RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            // Removes the cached file, directly when bound and through a DELETE intent otherwise.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem clearItem = currentPlaylist.getItem(index);
                    if (clearItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(clearItem.uri);
                            break;
                        }
                        intent2 = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", clearItem.uri);
                        startService(intent2);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen in this order: inflate the controls, wire the buttons and list, restore
     * saved state, then choose the playlist source.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio551898_activity_title);
        // The controls are inflated into the stub before the buttons are looked up, since those
        // views only exist afterwards.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppInfo.getLabelId(this);
        }
        boolean infoPending = false;
        // Restores the track info dialog content and the refresh flags; a saved pending item means
        // a fetch was interrupted.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                infoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The extra is read only when there is no saved state, so a recreated activity does not
        // replay autoplay.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.pendingAutoPlay = false;
        // When the manager is not already loading or expanding, an expandable playlist is
        // requested from it and arrives by broadcast; a fixed one is built from the resource
        // arrays and shown at once.
        if (!Audio551898_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551898_track_types, R.array.Audio551898_track_files);
            if (this.playlistExpandable) {
                long maxAge;
                this.needRefreshAction = true;
                // An open or pending track info dialog passes a max age of 0. Otherwise one day is
                // passed as MAX_AGE_MILLISECS.
                if (this.showingTrackInfo || infoPending) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                Intent loadIntent = new Intent("com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.action.LOAD", null, this, Audio551898_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", "Audio551898_playlist.json");
                loadIntent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio551898/playlist_1";
                Playlist.PlaylistBuilder builder = playlistBuilder.fromResources(this, R.array.Audio551898_track_files, R.array.Audio551898_track_titles, R.array.Audio551898_track_descriptions, R.array.Audio551898_track_types);
                builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.currentPlaylist = builder.build();
                refreshList();
            }
        } else {
            // When the manager is busy, its reply will deliver the playlist; a fresh launch only
            // recomputes the flags, and an expansion in progress shows the refresh indicator.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551898_track_types, R.array.Audio551898_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio551898_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // The volume keys adjust media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load();
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies others.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog for a fetch. Android
     * keeps each created dialog for reuse and calls onPrepareDialog before each show;
     * removeDialog(3) discards the progress dialog so the next fetch builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int item) {
                        Audio551898.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio551898.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels a running fetch, forgets its item
                        // and discards the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                return dialog;
            default:
                dialog = super.onCreateDialog(id);
                return dialog;
        }
    }

    /**
     * Keeps the share item as an always-shown action when showShareAction is set, and the refresh
     * item only when needRefreshAction is; a refresh started before this point is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                startRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load();
    }

    /**
     * Cancels an info fetch so its AsyncTask result is not delivered to onPostExecute, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
        // This item only shows a no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            handled = true;
            break;
        // Share prefers the service's now-playing text and shareable uri when it is prepared, even
        // if it plays another playlist; otherwise it uses the shown playlist's current item, and
        // finally the app label.
        case R.id.share:
            String text = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
                String title = this.audioService.getNowPlayingText();
                if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(this.currentPlaylist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getLabel(this, this.appLabelId));
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;
        case R.id.stop:
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
        // Repeat items count as handled only with a playlist; the shuffle items below stay
        // unhandled, so the superclass also receives them.
        case R.id.repeat_mode_all:
            if (this.currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            break;
        case R.id.repeat_mode_off:
            if (this.currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll row and playlist state whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog before each show. For 2, each of five sections, artist, album, year,
     * stream stats and description, has a heading, a divider and a text that are hidden together
     * when the text is empty. For 3, it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        TextView textView;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows track_has_no_title instead of being hidden.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View line;
                TextView sectionText;
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                sectionText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                sectionText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                sectionText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                sectionText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                sectionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (sectionText != null) {
                    sectionText.setText(this.trackInfoDescription);
                    sectionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied only when the description is shown, and
                    // is posted so it runs after layout.
                    final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
            }
        } else if (id == 3) {
            // Without an item there is nothing to fetch, so the progress dialog is removed in a
            // posted runnable, after showDialog has returned.
            if (this.pendingTrackItem == null) {
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else if (this.pendingTrackItem.trackType.isLiveStream()) {
                // Live streams are looked up with InfoFetcher unless the uri equals lastBadHtml;
                // then only the basic item info is shown.
                if (isDifferentHtml(this.pendingTrackItem.uri)) {
                    final AudioItem pendingItem = this.pendingTrackItem;
                    this.pendingTrackItem = pendingItem;
                    // A failed lookup records the uri in lastBadHtml, so the next request for that
                    // stream skips the lookup.
                    InfoFetcher fetcher = new InfoFetcher(new Audio551898StreamInfoListener(this, pendingItem));
                    this.infoTask = fetcher;
                    fetcher.execute(new String[]{pendingItem.uri});
                    return;
                }
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Audio551898BasicInfoRunnable(this, this.pendingTrackItem));
                }
            } else {
                final AudioItem fetchingItem = this.pendingTrackItem;
                this.pendingTrackItem = fetchingItem;
                InfoCallback listener = new Audio551898InfoListener(this, fetchingItem);
                // Asset items are opened from the app's assets, under the playlist folder when one
                // is set. For example, folder "music" and uri "a.mp3" open "music/a.mp3". Without
                // the playlist, still loading after a rotation, the uri is opened alone.
                if (fetchingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;
                    try {
                        String assetFileName = fetchingItem.uri;
                        String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                        if (!(assetFolder == null || "".equals(assetFolder))) {
                            assetFileName = assetFolder + "/" + assetFileName;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened clears the fetch state and posts the
                        // error runnable.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Audio551898InfoErrorRunnable(this));
                            return;
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets go through CacheTask with their
                // uri.
                CacheTask cacheTask = new CacheTask(listener);
                this.infoTask = cacheTask;
                cacheTask.execute(new String[]{fetchingItem.uri});
            }
        }
    }

    /**
     * Checks the submenu items matching the effective shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int repeatID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatID);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pendingType values from setAsSoundWithPermission. A grant sets
     * the pending track as the matching sound; a denial does nothing. The pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The scroll offset is written only while the info dialog is up
     * and its view exists; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the receivers, each step guarded so a repeated onStart
     * without onStop adds nothing. Finally the controls are refreshed; with the bind usually not
     * connected yet, they show the idle state until onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev842139.app994095.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result at once, so a failed bind is retried on the
            // next start; the connection callback sets it again on connect.
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Receivers are created only when the field is null; onStop unregisters and nulls each so
        // the next start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app994095.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994095.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994095.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994095.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994095.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app994095.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist through the manager unless it is already saving or
        // expanding, then tears down what onStart set up.
        super.onStop();
        if (this.playlistExpandable && !Audio551898_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A completed or pending bind is undone here, and bindRequested is cleared with it so
        // onStart can bind again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views cleared here are looked up again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        // The label is left visible; the blink starts again when the service reconnects while paused.
        stopBlinking();
        // Stopped directly as well, since stopBlinking does nothing until the time label has been
        // found.
        this.blinkTimer.stop();
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
        LinearLayout controlsLayout;
        // swatchRgb -1 leaves the controls background as it is. textColor goes to
        // applyToolbarColor, where -1 again means theme colours.
        if (swatchRgb != -1) {
            // The swatch is kept in toolbarColor and painted behind the controls.
            this.toolbarColor = swatchRgb;
            controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int toolbarColor;

    /**
     * Reconciles each playlist item's cache entry with the files on disk and, when the player
     * service is bound, with its playback. It runs in the background, reads the activity's fields
     * through activity, stops early when cancelled and returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio551898 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            String uri;
            boolean stateChanged = false;
            if (activity.currentPlaylist == null || activity.audioCacheService == null) {
                if (activity.currentPlaylist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            } else {
                // Files count as present only while a connection is reported: with none, playable
                // entries are marked unplayable and downloaded ones reset to NONE.
                boolean connectionAvail = ConnectionState.isConnected();
                boolean connectionFast = ConnectionState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.currentPlaylist.matchesPlaylist(activity.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() is used as the current track, and the
                    // isCurrentPlaylist checks below keep its items from being treated as current.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.currentPlaylist.size();
                    for (int index = 0; index < numTracks && !isCancelled(); index++) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A playable entry whose file is gone is made unplayable; a
                                // DOWNLOADED entry that is not yet playable becomes playable if
                                // its file exists, or drops to NONE otherwise.
                                if (cacheItem.playable) {
                                    boolean haveCachedFile = false;
                                    if (connectionAvail && activity.isCachedFile(cacheItem.fileName)) {
                                        haveCachedFile = true;
                                    }
                                    if (!haveCachedFile) {
                                        activity.audioCacheService.setPlayable(uri, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveCachedFile = false;
                                    if (connectionAvail && activity.isCachedFile(cacheItem.fileName)) {
                                        haveCachedFile = true;
                                    }
                                    if (haveCachedFile) {
                                        activity.audioCacheService.setPlayable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only on Wi-Fi. PLAYING or STREAMING
                                // entries that are not the service's current track on this
                                // playlist are marked STOPPED.
                                if (connectionFast && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it
                            // untouched.
                            if (isCurrentPlaylist && isCurrent) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, state);
                                stateChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; entries whose state does not
                    // change are skipped so they do not set stateChanged.
                    int numTracks = activity.currentPlaylist.size();
                    for (int index = 0; index < numTracks && !isCancelled(); index++) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean isCached;
                                if (cacheItem.playable) {
                                    isCached = false;
                                    if (connectionAvail && activity.isCachedFile(cacheItem.fileName)) {
                                        isCached = true;
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setPlayable(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isCached = false;
                                    if (connectionAvail && activity.isCachedFile(cacheItem.fileName)) {
                                        isCached = true;
                                    }
                                    if (isCached) {
                                        activity.audioCacheService.setPlayable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                stateChanged = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(stateChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = ((Boolean) result).booleanValue();
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service's playlist
     * matches the shown one; others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateDescription;
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev842139.app994095.broadcast.STATE_CHANGED".equals(action)) {
                    stateDescription = intent.getStringExtra("com.mivorio.dev842139.app994095.extra.STATE");
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateDescription)) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // zeroes the position.
                        case Preparing:
                            if (Audio551898.this.audioService != null) {
                                setTrackTitle(Audio551898.this.audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the position, shows play and blanks the title unless it
                        // already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (Audio551898.this.statusText != null && !Audio551898.this.statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing does a full refresh, which also restarts the position poll.
                        case Playing:
                            Audio551898.this.updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and blinks the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so they show the new state.
                    RecyclerView.Adapter updateAdapter = Audio551898.this.recyclerView.getAdapter();
                    if (updateAdapter != null) {
                        updateAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev842139.app994095.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio551898.this.seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int pos = intent.getIntExtra("com.mivorio.dev842139.app994095.extra.SEEK_POSITION", 0);
                        Audio551898.this.seekBar.setProgress(pos);
                        Audio551898.this.setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev842139.app994095.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    stateDescription = intent.getStringExtra("com.mivorio.dev842139.app994095.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; while the service is stopped, a label showing
                    // something else is blanked instead, matching the Stopped case.
                    if (stateDescription == null || stateDescription.length() == 0) {
                        stateDescription = Audio551898.this.getString(R.string.no_track);
                    } else if ((Audio551898.this.audioService != null && Audio551898.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio551898.this.statusText != null && !Audio551898.this.statusText.equals(getString(R.string.no_track)))) {
                        stateDescription = "";
                    }
                    setTrackTitle(stateDescription);
                } else if (!"com.mivorio.dev842139.app994095.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev842139.app994095.broadcast.ERROR".equals(action)) {
                        stateDescription = intent.getStringExtra("com.mivorio.dev842139.app994095.extra.ERROR_MESSAGE");
                        if (stateDescription != null) {
                            setTrackTitle(stateDescription);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist with
     * the effective modes, sync it to the service and redraw; NOT_LOADED triggers an expansion;
     * ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentSource;
                // isCurrentSource is decided against the old currentPlaylist before it is
                // replaced: true when the service has no playlist or its playlist matches the old
                // one, so the service keeps following this screen.
                if (Audio551898.this.audioService == null || (Audio551898.this.audioService.getPlaylist() != null && !Audio551898.this.audioService.getPlaylist().matchesPlaylist(Audio551898.this.currentPlaylist))) {
                    isCurrentSource = false;
                } else {
                    isCurrentSource = true;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio551898_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    Audio551898.this.syncServicePlaylist(Audio551898.this.currentPlaylist);
                    Audio551898.this.refreshList();
                    Audio551898.this.updateShuffleIcon(getEffectiveShuffleMode());
                    Audio551898.this.updateRepeatIcon(getEffectiveRepeatMode());
                    // A loaded playlist is saved back right away; the expanded path below does
                    // not, since expandPlaylist already passed SAVE_AFTER_EXPANDING.
                    Audio551898.this.requestPlaylistSave();
                    if (isCurrentSource) {
                        Audio551898.this.audioService.setPlaylist(currentPlaylist);
                        Audio551898.this.audioService.errorCount = 0;
                    }
                    Audio551898.this.updatePlaybackUi();
                    // As in onServiceConnected, a service paused on this playlist gets the blink
                    // back.
                    if (Audio551898.this.audioService != null && isCurrentPlaylistPlaying() && Audio551898.this.audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                        return;
                    }
                    return;
                }
            } else if ("com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A not-loaded reply falls back to expanding the playlist from the resource
                // arrays.
                Audio551898.this.expandPlaylist();
            } else if ("com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentSource;
                if (Audio551898.this.audioService == null || (Audio551898.this.audioService.getPlaylist() != null && !Audio551898.this.audioService.getPlaylist().matchesPlaylist(Audio551898.this.currentPlaylist))) {
                    isCurrentSource = false;
                } else {
                    isCurrentSource = true;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio551898_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    Audio551898.this.syncServicePlaylist(Audio551898.this.currentPlaylist);
                    Audio551898.this.refreshList();
                    Audio551898.this.updateShuffleIcon(getEffectiveShuffleMode());
                    Audio551898.this.updateRepeatIcon(getEffectiveRepeatMode());
                    if (isCurrentSource) {
                        Audio551898.this.audioService.setPlaylist(currentPlaylist);
                        Audio551898.this.audioService.errorCount = 0;
                    }
                }
                // The refresh indicator stops whether or not the manager supplied a playlist.
                stopRefreshing();
            } else if ("com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws if the status string is not a PlaylistStatus name; only
                        // ERROR_EXPANDING needs a reaction.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                stopRefreshing();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
