/*
 * Drives a playlist screen whose tracks play through a bound AudioService, while a bound
 * AudioCacheService keeps per-track download state. onCreate either builds the playlist from
 * resource arrays or asks Audio551907_PlaylistManager to load it from a JSON file;
 * PlaylistManagerReceiver later installs the loaded playlist and hands it to the service. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes all of
 * them, so the bindings and registrations last from start to stop. Row taps, transport buttons and
 * the context and options menus become intents to the audio service, and its broadcasts drive the
 * seek bar, time labels, title and play/pause buttons. Shuffle and repeat modes live in a private
 * preferences file, and the track-info dialog's state is carried across recreation in the
 * saved-instance bundle.
 */
package com.mivorio.dev842139.app994095;

import android.Manifest;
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
 * Implements the adapter's click and context-menu callbacks, so PlaylistAdapter reports row taps
 * and row context menus back to this activity by row index; that index is also the playlist index
 * used by playTrack and the menu handlers.
 */
public class Audio551907 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text fields of the track-info dialog (dialog 2): fillTrackInfo writes them, onCreate
     * restores them from the bundle, and onPrepareDialog hides any section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (dialog 3) is open; it is saved
     * under "GettingTrackInfo" so a recreated activity restarts the fetch, and it is cleared when
     * the info is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    InfoTask infoTask;
    /**
     * Volatile because it is read and written from more than one thread; isNewHtml compares a
     * stream uri to it, and a match makes the stream fetch be skipped.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it; onCreate also
     * uses it to choose a playlist max age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate looks up the label id; the share paths pass it to AppInfo.getLabel
     * for the fallback text.
     */
    int appLabelId = -1;
    /**
     * Pending sound request: code 1 is ringtone, 2 notification and 3 alarm, matching the
     * context-menu groups; together with pendingTrackIndex it survives the permission dialogs, and
     * both are reset to -1 after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Initial tint values used by the indicators until applyToolbarColors replaces both from the
     * theme or the toolbar swatch.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * Last text put in the title line, kept even while the view is missing; it is saved and
     * restored, and compared with the no_track string to decide when the title may be replaced.
     */
    private String statusText;
    /**
     * Whether the playlist is built by the playlist manager rather than straight from resources;
     * it decides whether onStop saves the playlist and onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available;
     * setupPlaylistList and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * Refresh action item from the options menu, or null when the menu has none or has not been
     * created; the spinner helpers check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the menu exists, so onCreateOptionsMenu can start
     * it later; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list; it may be the same object the service holds after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected; serviceBinding marks a bind call already made, so
     * onStart and playTrack do not bind twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects; nothing else here assigns it.
     */
    private ActiveLoader cacheBinding;
    /**
     * Set from bindService's return value in onStart, so it is true as soon as binding starts,
     * before the connection callback runs.
     */
    private boolean cacheBound;
    /**
     * Switches for the context-menu entries and the share action; onCreateItemContextMenu and
     * onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread even
     * when showTrackInfo is called from a background result.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastDisplayRotation = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Row to start playing once the list and the service are ready; read from the "AutoPlayTrack"
     * intent extra on a fresh launch, -1 when there is none.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; on connect it takes the service reference, reconciles playlists
     * in both directions and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is a LocalBinder whose serviceReference yields the service; the result is
            // checked for null below before any playlist exchange.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // Redraws the controls straight away so the seek bar and title reflect whatever the
            // service is already doing.
            refreshPlaybackUi();
            // A service paused on this playlist restarts the blinking time label, matching what
            // the Paused broadcast does.
            if (((audioService != null)) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist p = audioService.getPlaylist();
                // An empty service takes our playlist; a service holding a matching playlist is
                // adopted instead, so the activity and service share one object and its current
                // index; a different playlist is left alone.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPendingStart(false);
                } else if (playlist.matchesPlaylist(p)) {
                    playlist = p;
                    audioService.errorCount = 0;
                    audioService.setPendingStart(false);
                    final PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Auto-play deferred from setupPlaylistList runs here when the service connects
                // after the list is ready: a requested row wins over the generic start at row 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn because getShuffleMode and getRepeatMode may now fall back to
            // the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once connected it selects the cache file and starts a
     * CacheSyncTask to reconcile cached tracks with the list.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first and then mergeAndDelete is given this
            // activity's own cache file name.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio551907_cache.dat");
            // The sync task starts here rather than in onStart because doInBackground needs
            // audioCacheService to be set; its activity field must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio551907.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Flipped on every blink tick; the tick shows the label when it is true and hides it when
     * false.
     */
    private boolean blinkState = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Self-rescheduling seek bar updater: it posts itself every 1000 ms on the seek bar while the
     * service reports playing, and the chain ends on the first run after playback stops or after
     * onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        final SeekBar seeker = seekBar;
                        if (seeker != null) {
                            seeker.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", then a space and the uri when hasShareableUri is true. With no title
     * the uri stands alone, and with neither the result is empty so callers can choose a fallback.
     */
    private String buildNowPlayingText(final AudioItem item) {
        final StringBuilder text = new StringBuilder();
        if (item != null) {
            if ((item.title != null)
                    && (item.title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part lists only the non-empty fields, comma separated; when
                // all three are empty the title is used without brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    text.append(item.title).append(" (");
                    if (hasArtist) {
                        text.append(artist);
                        if (hasAlbum)
                            text.append(", ").append(album);
                        if (hasYear)
                            text.append(", ").append(year);
                    } else if (hasAlbum) {
                        text.append(album);
                        if (hasYear)
                            text.append(", ").append(year);
                    } else if (hasYear)
                        text.append(year);
                    text.append(")");
                } else {
                    text.append(item.title);
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0)
                        text.append(' ');
                    text.append(item.uri);
                }
            } else if ((item.uri != null)
                    && (item.uri.length() > 0)) {
                text.append(item.uri);
            }
        }
        // A text is wrapped in the listening_to string. An item of null gives an empty text.
        return text.length() > 0 ? getString(R.string.listening_to, text.toString()) : "";
    }

    /**
     * Second step of setting a sound: stores the request so the permission callback can finish it,
     * then either asks for storage write permission (after a rationale dialog when the platform
     * asks for one) or, if already granted, calls setAsSound at once.
     */
    private void requestStoragePermissionAndSet(final int permissionRequestCode, final int index) {
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = index;
        final String writeExternalStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The permission answer comes back in onRequestPermissionsResult under the same request
        // code, which maps 1, 2 and 3 to ringtone, notification and alarm.
        if (ContextCompat.checkSelfPermission(this, writeExternalStorage) != PackageManager.PERMISSION_GRANTED) {
            final boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStorage);
            if (rationale) {
                final String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Only OK goes on to the system request; Cancel, any other button
                                // and dismissing the dialog all drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio551907.this, new String[]{writeExternalStorage}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{writeExternalStorage}, permissionRequestCode);
            }
        } else {
            // Permission is already held, so the sound is set now and the pending fields are
            // cleared; an unknown code does nothing.
            switch (permissionRequestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Fills the info fields for one item. When stream metadata is present the current song is
     * appended to the title after a blank line, for example "Radio X" plus song "Tune" gives
     * "Radio X", two separators, "Tune", and the shoutcast text gets five lines: status, current
     * and unique listeners, peak, maximum and bitrate. Artist, album and year are set empty so
     * those sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        final String shoutcastText;
        // ShoutcastInfo.empty() is compared by reference, so only that exact instance, or null,
        // counts as no metadata.
        if (info != null && info != ShoutcastInfo.empty()) {
            final String sep = System.getProperty("line.separator");
            trackInfoTitle = info.getCurrentSong().length() > 0 ? item.title + sep + sep + info.getCurrentSong() : item.title;
            final StringBuilder fullShoutcast = new StringBuilder();
            fullShoutcast.append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep);
            fullShoutcast.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(sep);
            fullShoutcast.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep);
            fullShoutcast.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep);
            fullShoutcast.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcastText = fullShoutcast.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch: the pending item and task are dropped at once, and the UI work is posted to
     * the handler so it runs on the main thread; there the progress dialog is removed, the fields
     * filled, the scroll reset to the top and the info dialog shown, whose onPrepareDialog reads
     * the fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTrackItem = null;
        infoTask = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the primary tint; SEQUENTIAL and any other mode
     * reset the shuffle icon and take the secondary tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the mode and optionally toasts. Switching to SHUFFLE reshuffles our
     * playlist; the service's copy is reshuffled only when sharesOrderWith does not report it
     * shares order with ours.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String title) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.sharesOrderWith(playlist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored under "PLAYLIST_MODE" as the enum name, which getSavedShuffleMode reads back with
        // valueOf; commit writes synchronously.
        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            final SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        // Menu callers pass null, so changing the mode from the options menu shows no toast.
        if (title != null && (title.length() > 0)) {
            showToast(title);
        }
    }

    /**
     * OFF and the default branch return early with the secondary tint; ALL_TRACKS and ONE_TRACK
     * break out of the switch and receive the primary tint at the end.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to our playlist, so the service uses it
     * even when the activity holds no playlist; the mode is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String title) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            final SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (title != null && (title.length() > 0)) {
            showToast(title);
        }
    }

    /**
     * Both buttons share one click listener, so the listener tells OK from Cancel by the which
     * argument; back-button dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause when both views exist: pause only when the caller says
     * playing and the service holds this playlist, otherwise play. Views are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(final boolean preferPlaying) {
        final boolean serviceIsPlaying = preferPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file under the service's cache path. CacheSyncTask calls this from its background thread.
     */
    private boolean isCacheFilePresent(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(), fileName).exists();
    }

    /**
     * A null uri counts as not new, so such an item goes straight to the info dialog without a
     * stream fetch.
     */
    private boolean isNewHtml(final String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * First step when settings cannot be written: after confirmation the system write-settings
     * screen opens for this package, and its result returns to onActivityResult under request code
     * 50, which continues to the storage step.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int index) {
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = index;
        final String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app994095"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track when possible
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping its current track. If the
        // service holds our previous playlist object, only its playback state is copied. Otherwise
        // a service playlist that does not match the new one is left untouched and the method
        // returns. For a matching one the current index is used when it still points at the item
        // being played; if not, the new list is searched by item and then by uri, for example a
        // track at index 3 before and index 5 now becomes current index 5.
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                if (!current.equalsPlaylist((Object) playlist)) {
                    if (!current.matchesPlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = current.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(current.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so views built from the new playlist show
                // the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist skips all the matching above and simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * One Toast object is reused, so quick repeated messages replace its text instead of queueing
     * new toasts; empty or null text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Recomputes both tints and applies them to the control bar. An argument of -1 means take the
     * primary color from the toolbar theme, leaving the old tint when the theme is missing; any
     * other value is used directly. The secondary tint starts equal to the primary and is derived
     * from the theme when one exists.
     */
    private void applyToolbarColors(final int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedAttributes(this, toolbarTheme));
            }
        } else {
            primaryTint = primaryColor;
        }
        secondaryTint = primaryTint;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedAttributes(this, toolbarTheme), primaryTint);
        }
        // Play, pause, title, both time labels and the skip buttons take the primary tint; the
        // shuffle and repeat indicators take the secondary tint until their update methods choose
        // per mode.
        final ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryTint);
        }
        final TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryTint);
        }
        final ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryTint);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, track not a live
     * stream, and for ringtones a telephony radio. When all pass, SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type; each failed check shows its own long
     * toast instead.
     */
    private void setAsSound(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // getSoundTypeName throws for a type other than ringtone, notification or
                        // alarm, so callers must pass one of those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the row current, then, if the adapter has an item there and the service reference
     * exists, hands our playlist to the service and starts its play action with TRACK_INDEX.
     * Without a service reference nothing is sent; recyclerView must already exist.
     */
    private void playTrack(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setPendingStart(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, Audio551907.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes refreshPlaybackUi look it up again and take
                // the service's now-playing text.
                trackTitleView = null;
                // An unbound service is bound with the same intent, and onServiceConnected then
                // refreshes the UI; a bound one is refreshed here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes, such as a tap with no adapter position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Builds the row menu: each item's id is the row index and its group picks the action, 6 track
     * info (only when the row has an item), 1 ringtone (only on devices with telephony), 2
     * notification, 3 alarm and 4 share, each gated by its switch. An invalid index or no playlist
     * adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                final AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551907_activity_title);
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
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
        final int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    /**
     * statusText is stored before the view is touched, so the text survives when the view is not
     * yet inflated and can be saved with the instance state.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A fresh playlist
     * with the same name and the current modes is set as the manager's current playlist first,
     * then the EXPAND intent names the arrays and the JSON file and asks for a save afterwards.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551907_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio551907/playlist_4";
        builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio551907_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551907_track_files);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551907_track_titles);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551907_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551907_track_types);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", "Audio551907_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, and restores the saved
     * scroll position. Auto-play then runs only when the service is stopped, or paused on another
     * playlist, so a track already playing here is not restarted. Example: autoPlayTrack 2 with
     * the service paused on another list plays row 2 and clears the request; with no service yet,
     * the request stays for onServiceConnected.
     */
    private void setupPlaylistList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551907);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A requested row is cleared even when playback is not started, so it does not fire
            // later.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.matchesPlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = playlist.matchesPlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Return from the write-settings screen (request 50): if permission is now granted the pending
     * sound request continues to the storage step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control-bar clicks. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop send those actions. Previous and next go to
     * the service when it is playing this playlist, otherwise they move the playlist's own cursor
     * and redraw the list so the highlighted row changes. Shuffle toggles; repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio551907.this, audioService.getClass());
                    // PLAYER_TYPE 0 is sent with play requests here and in onStart's bind intent.
                    intent.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio551907.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio551907.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio551907.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter rva = recyclerView.getAdapter();
                    if (rva != null) {
                        rva.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio551907.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter rva = recyclerView.getAdapter();
                    if (rva != null) {
                        rva.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles row menu choices: the item id is the row index and the group id the action. An id of
     * -1, or an unknown group, goes to the superclass; every known group reports handled even when
     * its action does nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        final int groupId = item.getGroupId();
        final int menuId = item.getItemId();
        if (menuId == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            Intent intent;
            switch (groupId) {
                // Setting a sound needs write-settings permission first and storage permission
                // second; both steps carry the group code and row through pendingRequestCode and
                // pendingTrackIndex.
                case 1: // Audio as Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, menuId);
                        } else {
                            requestWriteSettingsPermission(1, menuId);
                        }
                    }
                    handled = true;
                    break;
                case 2: // Audio as Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, menuId);
                        } else {
                            requestWriteSettingsPermission(2, menuId);
                        }
                    }
                    handled = true;
                    break;
                case 3: // Audio as Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, menuId);
                        } else {
                            requestWriteSettingsPermission(3, menuId);
                        }
                    }
                    handled = true;
                    break;
                // Shares the row's text via ACTION_SEND; when the item yields no text, the app
                // label wrapped in listening_to is shared instead.
                case 4: // Share Audio
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(menuId);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Stores the row item and opens the progress dialog; onPrepareDialog for dialog 3
                // starts the actual fetch for that item.
                case 6: // Track info
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuId);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Download then play: only for cacheable, non-live items. A PendingIntent that
                // plays this row on AudioService, with the playlist id, manager prefix, title and
                // a nested PendingIntent that reloads the playlist file, is given to the cache
                // service, directly when bound or through a DOWNLOAD intent with AUTOPLAY set.
                case 11: // download and play
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuId);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // NotificationIds.nextId(). PendingIntents with the same code and an
                                // equal intent would otherwise be shared.
                                final int requestCode = NotificationIds.nextId();
                                final Playlist cp = playlist;
                                final String trackTitle = selectedItem.title;
                                final Intent playIntent = new Intent("com.mivorio.dev842139.app994095.audio.action.PLAY", null, Audio551907.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", menuId);
                                playIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
                                if (cp != null) {
                                    playIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_ID", cp.id);
                                }
                                playIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_MANAGER_PREFIX", Audio551907_PlaylistManager.getActionPrefix());
                                if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                    playIntent.putExtra("com.mivorio.dev842139.app994095.extra.TITLE", trackTitle);
                                }
                                final Intent loadIntent = Audio551907_PlaylistManager.createLoadIntent(this, "Audio551907_playlist.json");
                                // The nested load intent also takes its own request code from
                                // NotificationIds.nextId().
                                playIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                                final PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // A null PendingIntent ends the action with an error toast.
                                if (pi != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(selectedItem.uri, false, true, pi);
                                    } else {
                                        intent = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY_INTENT", pi);
                                        startService(intent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Plain download with no auto-play; without a bound cache service the request goes
                // by intent with AUTOPLAY false.
                case 12: // download audio
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuId);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(selectedItem.uri);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; with none, nothing is sent.
                case 13: // cancel audio download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem selectedItem = playlist.getItem(menuId);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Both group 14 and group 15 play the row.
                case 14:
                case 15:
                    playTrack(menuId);
                    handled = true;
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so another list's playback is left alone.
                case 16: // pause audio item
                    if (audioService != null && playlist != null) {
                        if (playlist.matchesPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                            audioService.errorCount = 0;
                            audioService.setPendingStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, Audio551907.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17: // stop audio item
                    if (audioService != null && playlist != null) {
                        if (playlist.matchesPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                            audioService.errorCount = 0;
                            audioService.setPendingStart(false);
                            intent = new Intent(audioService.getStopAction(), null, Audio551907.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Rewind: the current track on the service is sought to 0 and its saved progress
                // reset; any other row only has its saved progress reset in the cache service. The
                // list is redrawn when either happened.
                case 18: // rewind audio item
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matchesPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                            audioService.errorCount = 0;
                            audioService.setPendingStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter rva = recyclerView.getAdapter();
                            if (rva != null) {
                                rva.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Removes the row's cached file, directly when the cache service is bound or
                // through a DELETE intent.
                case 19: // delete
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuId);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * Sets up the screen: inflates the control bar stub, wires the buttons to onClick, creates the
     * list, restores saved state, then gets a playlist either from resources at once or from the
     * playlist manager later by broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio551907_activity_title);
        final ViewStub musicControlsView = findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(ViewStub.NO_ID);
            // If inflation returns no view the stub is hidden.
            if (musicControlsView.inflate() == null) {
                musicControlsView.setVisibility(View.GONE);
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
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and in later methods, so the layout must
        // contain the recycler view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }
        boolean infoPending = false;
        // Restores the track-info and menu state saved by onSaveInstanceState; the keys, including
        // "LastBad7Html", must match that method. A saved pending item means the fetch is
        // restarted when dialog 3 is prepared again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoPending = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                infoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is not busy, an expandable playlist is loaded from the JSON file with a
        // max age of 86,400,000 ms (24 × 60 × 60 × 1000) or 0 when track info is shown or pending;
        // otherwise the playlist is built from the resource arrays with the saved modes and shown
        // at once.
        if (!Audio551907_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551907_track_types, R.array.Audio551907_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long maxAgeMillisecs = (!showingTrackInfo && !infoPending) ? 24 * 60 * 60 * 1000 : 0;
                final Intent loadIntent = new Intent("com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.action.LOAD", null, this, Audio551907_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", "Audio551907_playlist.json");
                loadIntent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(loadIntent);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio551907/playlist_4";
                final Playlist.PlaylistBuilder builder1 = builder.fromResources(this, R.array.Audio551907_track_files, R.array.Audio551907_track_titles,
                        R.array.Audio551907_track_descriptions, R.array.Audio551907_track_types);
                builder1.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                builder1.shuffleMode = getShuffleMode();
                builder1.repeatMode = getRepeatMode();
                builder1.ownerClassName = getClass().getName();
                playlist = builder1.build();
                setupPlaylistList();
            }
        } else {
            // The manager is already working, so its broadcast will deliver the playlist; on a
            // fresh launch the menu flags are computed, and a running expansion restarts the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio551907_track_types, R.array.Audio551907_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio551907_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load();
        // Records the display rotation at creation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's color until onToolbarSwatchReady supplies a swatch tint.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and OK or cancel clears
     * showingTrackInfo. Dialog 3 is the indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog working = new ProgressDialog(this);
                working.setMessage(getString(R.string.getting_track_info));
                working.setIndeterminate(true);
                working.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling cancels the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch;
                        // with no task running, cancelling only closes the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = working;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar with its icon when enabled and removed otherwise;
     * refresh stays only when needRefreshAction is set, and a spinner requested before the menu
     * existed starts now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu handling. Refresh saves the list position and rebuilds the playlist. The
     * shuffle items leave handled false, so the superclass also receives them. Repeat items act
     * only with a playlist. Share prefers the service's now-playing text and shareable uri when it
     * is prepared, then the playlist's current item, then the app label.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio551907.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    // Now-playing text equal to no_track counts as nothing to share.
                    if (title != null && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position each time the activity pauses, so setupPlaylistList can scroll back
     * to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again while the
        // activity is being recreated.
        retainingInstance = false;
    }

    /**
     * Dialog 2: fills the title, falling back to track_has_no_title, and for artist, album, year,
     * shoutcast and description shows heading, divider and text together only when the text is
     * non-empty. Dialog 3: starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ((id == 2) && (showingTrackInfo)) {
            if (trackInfoView != null) {
                final TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistLabelView != null) {
                        artistLabelView.setVisibility(View.VISIBLE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabelView != null) {
                        artistLabelView.setVisibility(View.GONE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                final View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                final View albumDividerView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumLabelView != null) {
                        albumLabelView.setVisibility(View.VISIBLE);
                    }
                    if (albumDividerView != null) {
                        albumDividerView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabelView != null) {
                        albumLabelView.setVisibility(View.GONE);
                    }
                    if (albumDividerView != null) {
                        albumDividerView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                final View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                final View yearDividerView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearLabelView != null) {
                        yearLabelView.setVisibility(View.VISIBLE);
                    }
                    if (yearDividerView != null) {
                        yearDividerView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabelView != null) {
                        yearLabelView.setVisibility(View.GONE);
                    }
                    if (yearDividerView != null) {
                        yearDividerView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastLabelView != null) {
                        shoutcastLabelView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDividerView != null) {
                        shoutcastDividerView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabelView != null) {
                        shoutcastLabelView.setVisibility(View.GONE);
                    }
                    if (shoutcastDividerView != null) {
                        shoutcastDividerView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                final View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionLabelView != null) {
                        descriptionLabelView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDividerView != null) {
                        descriptionDividerView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabelView != null) {
                        descriptionLabelView.setVisibility(View.GONE);
                    }
                    if (descriptionDividerView != null) {
                        descriptionDividerView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no pending item, for example once the fetch has finished, the progress dialog
            // is closed with a toast that no track info could be got.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream metadata through InfoFetcher, unless the uri equals
                // lastBadHtml, in which case the dialog opens at once with empty ShoutcastInfo.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        // The listener receives this activity and the item, so the finished fetch
                        // can show the info for that item.
                        final InfoFetcher.TrackLoadListener listener = new Audio551907StreamInfoListener(this, item);
                        final InfoFetcher fetcher = new InfoFetcher(listener);
                        this.infoTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final InfoCallback listener = new Audio551907InfoListener(this, item);
                    // Packaged assets are read through an AssetFileDescriptor; other items go to
                    // CacheTask with their uri.
                    if (item.isAsset()) {
                        final AssetInfoTask iTask = new AssetInfoTask(listener);
                        infoTask = iTask;
                        try {
                            final String url = item.uri;
                            // Without the playlist, still loading after a rotation, the uri is
                            // opened alone.
                            final String assetFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            final String fullName = (assetFolder != null) && (!"".equals(assetFolder)) ? assetFolder + "/" + url : url;
                            iTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                        } catch (final IOException e) {
                            // Without file metadata, the dialog still opens with the track's
                            // title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio551907BasicInfoRunnable(this, item));
                            }
                        }
                    } else {
                        final CacheTask iTask = new CacheTask(listener);
                        this.infoTask = iTask;
                        iTask.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Audio551907InfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes, defaulting to
     * the off entry for an unknown repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a sound request after the storage permission dialog: a grant for code 1, 2 or 3
     * sets the sound for pendingTrackIndex, while a denial or an empty result does nothing. Other
     * codes go to the superclass, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept through a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fields, the pending fetch item and the menu flags under the keys
     * onCreate reads. While the info dialog is open its current scroll offset is read from the
     * live view, so a rotation returns to the same place.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already bound or in progress,
     * binds the cache service, registers the three receivers with LocalBroadcastManager so only
     * in-app broadcasts arrive, then redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                final Intent intent = new Intent("com.mivorio.dev842139.app994095.audio.action.START", null, Audio551907.this, AudioService.class);
                intent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // bindService's return value marks the binding started, which onStop uses to decide
            // whether to unbind.
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994095.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994095.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994095.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994095.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994095.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app994095.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds both services and unregisters the receivers. Dropping the cached
     * views makes them be looked up again, and nulling seekBar ends the progressUpdater chain on
     * its next run.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && (!Audio551907_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // The label is left visible; the blink starts again when the service reconnects while paused.
        showCurrentTimeAndStopBlink();
        blinker.stop();
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 means none, leaving the control bar background unchanged; the tint is applied
     * in any case, and -1 there makes applyToolbarColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, final int primaryTintColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            final LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryTintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Private preference file holding the shuffle and repeat modes written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app994095.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when the service is bound and its playlist matches ours; receivers and controls
     * use this to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.matchesPlaylist(audioService.getPlaylist()));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    /**
     * Saved preference first, then our playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A missing TelephonyManager counts as telephony present; a device reporting PHONE_TYPE_NONE
     * cannot have a ringtone set and loses the ringtone menu entry.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The stored string must be a ShuffleMode constant name, since valueOf throws
     * IllegalArgumentException for any other value; missing keys default to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Same rule for RepeatMode, with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(
                    sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, 0 when absent, and scrolls the list
     * there.
     */
    private void restoreListPosition() {
        final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int position = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                final SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static current playlist rather than in the
     * intent, so it is set before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.action.SAVE", null, Audio551907.this, Audio551907_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", "Audio551907_playlist.json");
        Audio551907_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED, which setAsSound requires.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, progressWhenReady records a pending start for
     * onCreateOptionsMenu. The flag is cleared once the item is available.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also drops any pending start, so a spinner requested before the menu existed does not appear
     * later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the playback controls. When the service holds this playlist the seek bar is enabled
     * and, once prepared, takes the duration as its maximum, the current position and both time
     * labels, and the updater starts if playing; otherwise everything resets to 0:00, no_track and
     * a stopped blink, and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was not cached, no status exists,
                    // or it shows no_track, so an error message already in the title is kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    position = audioService.getDuration();
                    final String totalTimeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; the label
                        // follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Play/pause follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeAndStopBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The blink is stopped and the label made visible only when the label has been looked up.
     */
    private void showCurrentTimeAndStopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reconciles cache entries with connectivity and files on disk off the main thread. A playable
     * entry stays playable only when connected and its file exists; a downloaded, not yet playable
     * one becomes playable under the same test or is reset to NONE. With the service bound, queued
     * items download on Wi-Fi, stale PLAYING or STREAMING marks become STOPPED, and the current
     * track mirrors the service state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio551907 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] parms) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean networked = ConnectionState.isConnected();
                boolean wifi = ConnectionState.isWifiConnected();
                if (activity.audioService != null) {
                    final boolean playingThis = activity.playlist.matchesPlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another list, so no row
                    // is treated as the current track.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked on every item so a cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(fromUri)) {
                                final CacheItem ci = activity.audioCacheService.getCacheItem(fromUri);
                                if (ci.playable) {
                                    if (!(networked && activity.isCacheFilePresent(ci.fileName))) {
                                        activity.audioCacheService.setPlayable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networked && activity.isCacheFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setPlayable(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cs = ci.state;
                                if (wifi && (cs == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.trackType.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING) || (cs == CacheItem.CacheState.STREAMING)) {
                                    if ((!playingThis) || (!currentTrack)) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status is set from the live service even when it
                            // has no cache entry: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if (playingThis && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(fromUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the playable and downloaded checks run; queue and
                    // playing states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            if (activity.audioCacheService.isAvailable(fromUri)) {
                                final CacheItem ci = activity.audioCacheService.getCacheItem(fromUri);
                                if (ci.playable) {
                                    if (!(networked && activity.isCacheFilePresent(ci.fileName))) {
                                        activity.audioCacheService.setPlayable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networked && activity.isCacheFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setPlayable(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {
            final Boolean changed = (Boolean) o;
            // The list is redrawn only when something changed and the task was not cancelled.
            if ((!isCancelled()) && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives playlist manager broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with the saved modes, sync it to the service and redraw; LOADED also saves it,
     * refreshes playback and restarts the blink when paused. NOT_LOADED starts an expansion, and
     * ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service exists and either
                // has no playlist or its playlist matches the old one, in which case the service
                // is handed the new playlist below.
                boolean mustReplayTrack = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matchesPlaylist(playlist))) {
                    mustReplayTrack = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Audio551907_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (mustReplayTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from resources; the result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mustReplayTrack = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matchesPlaylist(playlist))) {
                    mustReplayTrack = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Audio551907_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (mustReplayTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, since valueOf throws for any
                // other non-null value.
                final String status = intent.getStringExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both ringtone results are received but change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app994095.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playback broadcasts from the service and ignores all of them unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app994095.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev842139.app994095.extra.STATE");
                // The STATE extra must name an AudioService.PlaybackState; valueOf throws for null
                // or unknown names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, a pause button and a zeroed, steady time
                    // label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeAndStopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title to empty unless it already shows no_track, so the
                    // no-track text is not overwritten.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeAndStopBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeAndStopBlink();
                        break;
                    // Paused swaps to the play button and makes the time label blink until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row state marks follow the
                // service.
                final RecyclerView.Adapter rva = recyclerView.getAdapter();
                if (rva != null) {
                    rva.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app994095.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int trackTime = intent.getIntExtra("com.mivorio.dev842139.app994095.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackTime);
                    setCurrentTimeText(TimeFormatter.format(trackTime));
                }
            } else if ("com.mivorio.dev842139.app994095.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app994095.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text is blanked when the service is
                // stopped and a track title is already shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev842139.app994095.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev842139.app994095.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line until the next title update.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app994095.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
}
