/*
 * Runs a screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService, downloads through a bound AudioCacheService, and playlist loading, expanding and
 * saving through the Audio551910_PlaylistManager service. onCreate either builds the playlist from
 * resource arrays or asks the manager to load it. PlaylistManagerReceiver later swaps in the
 * loaded or expanded playlist and syncs it with the player. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it in reverse, so every
 * listener is live only between those two calls. AudioServiceReceiver turns player broadcasts into
 * seek bar, button and title updates, and CacheSyncTask reconciles cache entries with files on
 * disk and with the player. Setting a ringtone passes through a write-settings check, then a
 * storage-permission check, before SetRingtoneService is started.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the transport and mode buttons, and it receives row
 * clicks and context-menu requests from PlaylistAdapter. Each control therefore lands in onClick,
 * onItemClick or onCreateItemContextMenu here.
 */
public class Audio551910 extends MivorioActivity
            implements View.OnClickListener,
                       PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    //Constants
    static private final String FILENAME_PLAYLIST = "Audio551910_playlist.json";

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * passes it the "material" key.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    //Member variables
    private boolean resumedFlag;
    /**
     * -1 means the app's label id has not been resolved yet. onCreate fills it in only while it
     * is still -1.
     */
    int appLabelId = -1;
    /**
     * True while the track-info dialog (id 2) should be on screen. showTrackInfo sets it, and the
     * dialog's OK button or cancel clears it. It is kept in the saved bundle, and onCreate uses it
     * to force an immediate playlist reload.
     */
    boolean showingTrackInfo;
    /**
     * The text most recently passed to setTrackTitle. updateSeekBar and the receivers compare it
     * with the no_track string to decide whether the title still needs replacing. It is saved and
     * restored across recreation.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * The reconcile task started each time the cache service connects. onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * The activity's playlist, null until it is built from resources or delivered by the manager.
     * onServiceConnected can replace it with the service's own object when the two match, after
     * which both sides share one instance.
     */
    private Playlist playlist;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists, whose
     * contents come from the manager.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * replays the expansion once refreshMenuItem is available.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Asks for track 0 to start once both the playlist and the player service are available. It is
     * cleared after the request is handled, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the "AutoPlayTrack" launch extra, or -1 for none. It is used at most
     * once, by refreshPlaylistView or onServiceConnected, whichever finds both playlist and
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resource arrays describe a playlist the manager must expand. It decides
     * whether onStop saves the playlist and whether onRestart resumes ads.
     */
    private boolean playlistExpandable;
    private int toolbarColor;

    /**
     * Each receiver is null while unregistered. onStart creates and registers it only when null,
     * and onStop unregisters and nulls it, so none is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Pending ringtone request: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The same
     * number is passed to requestPermissions as the request code, so onRequestPermissionsResult
     * can map the answer back to a ringtone type.
     */
    private int permissionRequestCode = -1;
    /**
     * This field holds the playlist position of the chosen track.
     * onContextItemSelected passes the menu item id, and setRingtone takes it as its position
     * argument. -1 means no request is pending.
     */
    private int pendingRingtonePosition = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new status message replaces the text of the visible one instead of
     * queueing behind it.
     */
    private Toast statusToast = null;
    /**
     * The starting values of both colours are replaced by applyThemeColors, which onCreate calls
     * last.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding turns true as soon as bindService is requested, and serviceBound turns true
     * on connection. onStart skips binding while either is true, and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * updateSeekBar looks this up again on every call, and onStop nulls it. Handlers that use it
     * must allow for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Set from the LocalBinder's reference in onServiceConnected, and null before the first
     * connection and after onDestroy. Almost every playback path checks it before use.
     */
    private AudioService audioService;
    private ActiveLoader cacheSyncTaskRef;
    /**
     * Holds the return value of bindService, so it is false when the bind request was refused.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private boolean blinkVisible = false;
    /**
     * Built with no Looper argument, so it posts to the thread that created the activity.
     * Track-info results use it to reach the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Each tick flips the current-time label between visible and invisible, so the time blinks
     * while playback is paused. It starts on the Paused state and is stopped by resetBlinkingText.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is found lazily by setCurrentTimeText, so it may not exist yet when a tick
            // fires.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the player once a second while it plays. The runnable reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop without an explicit cancel.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the player has none to report, so the label shows 0:00
                // instead of a formatted time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };


    //Trivial state variables
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track-info dialog. They are written by
     * setTrackInfo, read by onPrepareDialog, and kept in the saved bundle so the dialog comes back
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is loading while progress dialog 3 is up. It goes into the bundle under
     * "GettingTrackInfo", and onCreate treats its presence as an interrupted load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    InfoTask pendingLoadTask;
    /**
     * An address compared against a live stream's URI before fetching. On a match, onPrepareDialog
     * posts basic info instead of fetching. It is volatile, so a write on one thread is seen by
     * the others.
     */
    volatile String lastBadHtml;


    //Private member functions
    private String getRingtoneTypeLabel(int ringtoneType) {
        // Maps a RingtoneManager type to its display label. Callers here pass only the three types
        // listed, and any other value throws.
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * This builds the share text for an item. Example: title "Song", artist "Ann" and album "Live"
     * give "Song (Ann, Live)". When hasShareableUri is true, a space and the URI are added. An
     * empty title falls back to the URI alone. A result is wrapped in the listening_to string;
     * with neither title nor URI it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis holds whichever of artist, album and year are present, comma
                // separated. For example, no artist, album "Live" and year "1999" give "Song
                // (Live, 1999)". With none of the three, the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artistName;
                        if (hasAlbum) {
                            title += ", " + albumName;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }  else if (hasAlbum) {
                        title += albumName;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is added only when the item reports a shareable URI. Otherwise the
                // decorated title alone is used.
                s = item.hasShareableUri() ?
                        ((title.length() > 0) ? title + " " : title) + item.uri :
                        title;
            } else {
                // With no title, the URI on its own becomes the shared text. A null or empty URI
                // leaves s empty, so the method returns "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // Empty input yields "" rather than a bare listening_to string, so callers can test the
        // length and fall back to the app label.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by identity, so only that shared instance means "no
        // stream data". Any other instance adds the stats block.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // The stream's current song goes under the item title after a blank line, for example
            // "Song", separator, separator, "Now On Air". An empty current song leaves the title
            // alone.
            trackInfoTitle = info.getCurrentSong().length() > 0
                    ? item.title + separator + separator + info.getCurrentSong() : item.title;
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, max listeners and bitrate. They are joined with the platform line
            // separator.
            shoutcastText = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // rows for every track shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Pending state is cleared at once, on the caller's thread, so cancelling the progress
        // dialog after this point no longer cancels a finished task.
        pendingLoadTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than just hiding it. The
                    // next showDialog(3) therefore builds a new one, and onPrepareDialog starts a
                    // fresh load.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // A new result always opens at the top. Only a restored dialog uses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private boolean isDifferentFromLastHtml(String address) {
        // A null address returns false, so an item without a URI takes the basic-info path instead
        // of a fetch.
        return address != null && !address.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs the cache service bound, since the directory comes from it. A null or empty file
        // name gives false without touching the disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(), fileName).exists();
    }

    private void handleRingtonePermission(int permissionRequestCode, int pendingRingtonePosition) {
        // The request is stored before any dialog opens. The rationale dialog, the permission
        // callback and onActivityResult all read these fields, not the parameters.
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtonePosition = pendingRingtonePosition;

        // If permission has not been granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // If the permission request has been denied before, show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button requests the permission. The negative
                                // button falls through to default, which drops the pending request
                                // just as a cancel does.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio551910.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio551910.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //Dismissing the dialog is considered the same as a cancel
                                    default:
                                        Audio551910.this.permissionRequestCode = -1;
                                        Audio551910.this.pendingRingtonePosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio551910.this.permissionRequestCode = -1;
                                Audio551910.this.pendingRingtonePosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Permission has already been granted
            switch (permissionRequestCode) {
                // With the permission already granted, the ringtone is set right away, with codes
                // 1 to 3 mapped to the three types. Any other code does nothing, and the pending
                // state is cleared either way.
                case 1:
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.pendingRingtonePosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * through back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so the check
        // passes without asking.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Opens the system screen for the write-settings permission with request code 50.
     * onActivityResult picks the request up from the stored fields and moves on to the
     * storage-permission stage.
     */
    private void handleWriteSettingsPermission(final int permissionRequestCode, final int pendingRingtonePosition) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtonePosition = pendingRingtonePosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI names the app whose write-settings switch the
                                // system screen shows.
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app994095"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //Dismissing the dialog is considered the same as a cancel
                            default:
                                Audio551910.this.permissionRequestCode = -1;
                                Audio551910.this.pendingRingtonePosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio551910.this.permissionRequestCode = -1;
                        Audio551910.this.pendingRingtonePosition = -1;
                    }
                });
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts. A read-only mount or absent storage makes setRingtone show
        // its storage error.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and its playlist matches this activity's. The seek
        // bar, the prev and next buttons and every player broadcast are gated on it.
        return audioService != null && playlist != null && playlist.matchesPlaylist(audioService.getPlaylist());
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // The expanded action view serves as the busy indicator while the manager expands the
            // playlist. Without the menu item, the request is remembered in refreshPending.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void savePlaylist() {
        // The playlist is handed to the manager class before the service starts, because the
        // intent carries only the file name.
        Intent i = new Intent("com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.action.SAVE", null,
                this, Audio551910_PlaylistManager.class);
        i.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Audio551910_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void openPlaylistManager() {
        //Ask the playlist manager to expand the playlist
        Intent intent = new Intent("com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio551910_PlaylistManager.class);
        // The manager gets an empty playlist carrying the current shuffle and repeat modes, plus
        // the resource-array ids to expand it from. The result comes back as PLAYLIST_EXPANDED,
        // and SAVE_AFTER_EXPANDING asks the manager to save it as well.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio551910/playlist_5";
        builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio551910_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio551910_track_files);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio551910_track_titles);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio551910_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio551910_track_types);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        if (trackRecycler == null) return;

        // The adapter is created once. Later calls swap the playlist into it, so scroll and view
        // state survive a reload.
        if (trackRecycler.getAdapter() == null) {
            //Set up the recycler view adapter
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio551910);
            trackRecycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        //Restore saved position
        restoreListPosition();

        //If a track was requested and the service is available, start playing it
        if (playlist != null && audioService != null) {
            // An explicit track starts only when the player is stopped, or is paused on a
            // different playlist. For example, with autoPlayTrack 3 and the player paused on this
            // playlist, nothing starts and the request is still cleared to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matchesPlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matchesPlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // With no request, return here so the clearing below is skipped. With no service
                // yet, the whole block is skipped and the request waits for onServiceConnected.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void playTrackAt(int pos) {
        if (playlist != null) {
            // The selection is set first so the adapter highlights the row even if the service is
            // not bound yet. trackRecycler must already be set up, since its adapter is used
            // without a null check.
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            //Start playing the item
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPendingStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null,
                    Audio551910.this, audioService.getClass());
            i.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", pos);
            startService(i);

            // Nulling the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                //Bind to service
                serviceBinding = true;
                // A fresh bind uses the same intent. onServiceConnected then calls updateSeekBar,
                // so the else branch only covers the case where the service is already bound.
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;

        //Set marquee title
        if (trackTitleView == null) {
            // The view is looked up lazily and cached. Its absence is tolerated, but statusText is
            // still updated so the saved state keeps the title.
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetBlinkingText() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updateSeekBar() {
        // Looked up on every call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is active only for this activity's playlist. Otherwise the else branch below
            // shows the idle state.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title is shown yet or it is
                    // the no_track placeholder, so an error message set by a broadcast stays put.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second polling. progressRunnable keeps it going while
                    // playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                //Set handler
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkingText();
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only when the player is playing
        // this activity's playlist.
        boolean showPausing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPausing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPausing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // One named preferences file holds the shuffle and repeat modes. The list position is
        // stored separately through getPreferences, which is scoped to this activity.
        return getSharedPreferences("com.mivorio.dev842139.app994095.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key yields SEQUENTIAL. A stored name must match a constant, because valueOf
        // throws on any other string.
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(
            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. The playlist, the service and SEQUENTIAL are tried in that
        // order only when loading returns null, which happens only when getPrefs returns null.
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Choosing SHUFFLE reshuffles both copies, not just sets the flag. Choosing SEQUENTIAL
        // only sets the flag on each copy.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !svcPlaylist.sharesOrderWith(playlist) : true)) {
                 svcPlaylist.shuffle();
            }
        }

        //If we have a shuffle indicator in the UI, update it appropriately
        updateShuffleIcon(mode);

        //Save shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        //Confirm the mode
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service gets the mode through its setter and the playlist through its field. The
        // menu handlers call this only when a playlist exists, but onClick may call it without
        // one.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        //If we have a repeat indicator in the UI, update it appropriately
        updateRepeatIcon(mode);

        //Save repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        //Confirm the mode
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps whatever drawable is shown and only switches to the accent tint.
                // The other cases reset both drawable and tint.
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        //If we have a repeat indicator in the UI, update it appropriately
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // OFF uses the plain icon tinted with iconColor, ONE_TRACK the repeat-one icon in the
            // accent colour, and ALL_TRACKS the plain icon in the accent colour.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void saveListPosition() {
        // Save the current list position
        if (trackLayoutManager != null) {
            // The first fully visible row is stored. When no row is fully visible, the method
            // returns -1 and 0 is saved instead.
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    //Save current player state
                    if (playlist != null) {
                        // The playback state and current index are saved next to the list
                        // position. restoreListPosition reads back only listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        //Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the list scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(index);
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE disables
        // ringtone support.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int position, int type) {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, then phone service for the ringtone type only. Each failure shows its own toast
        // and starts nothing.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The actual work happens in SetRingtoneService, which gets the item,
                            // the playlist folder and the ringtone type.
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            i.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int resId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            } else {
                int resId = R.string.error_no_playlist;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored. The one toast is created on first use and retargeted
        // afterwards.
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the player while keeping the playing track. When the
        // service's playlist equals the old one, only the playback state is copied. When it
        // matches the new one, the current track is located in it. When it matches neither, the
        // method returns and the service keeps its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureLoaded();
                if (!svcPlaylist.equalsPlaylist(playlist)) {
                    if (!svcPlaylist.matchesPlaylist(newPlaylist)) {
                        return;
                    }
                    //Find the track that is playing in the new playlist
                    int position = svcPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(svcPlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An item that is not found leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                //Always swap in the playlist state
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist also ends up here and gets the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            //Get handle to instance of the service
            audioService = (AudioService) ((LocalBinder)service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            //Blink the time if paused
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused player of this playlist makes the time blink right away, without
                // waiting for the next state broadcast.
                if (blinkTimer != null) blinkTimer.start();
            }

            //Get the currently playing playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it takes this one. If it holds a
                // matching one, the activity adopts the service's object so both edit the same
                // instance. Any other playlist in the service is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    //Set the playlist on the service if it doesn't already have one set
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPendingStart(false);
                } else if (playlist.matchesPlaylist(servicePlaylist)) {
                    //Replace the playlist with the one from the service
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setPendingStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // The autoplay request is handled here for the case where it was set before the
                // service connected. refreshPlaylistView could not act on it then because
                // audioService was still null. Its rule holds here too.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matchesPlaylist(servicePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            //Get handle to instance of the service
            LocalBinder localBinder = (LocalBinder) service;
            // selectFile runs first so that the old file is merged into the current one before the
            // sync task reads cache entries.
            audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheBound = true;

            //Set the current file
            audioCacheService.selectFile("audio_cache.dat");

            //Merge with the old file
            audioCacheService.mergeAndDelete("Audio551910_cache.dat");
            // A new task runs on each connection. AsyncTask instances can execute only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio551910.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSyncTaskRef = null;
        }
    };


    //Main interface member functions
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        //Show context menu contents based on current playlist and audio item
        if (playlist != null && playlist.isValidIndex(position)) {
            // The group id encodes the action and the item id carries the row position, so
            // onContextItemSelected can act without tracking the selected row. Group 6, track
            // info, is offered only when the row has an item.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs phone service, matching the check setRingtone makes later.
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) return;

        playTrackAt(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. If the permission is now granted and a request is
        // still stored, the flow goes on to the storage-permission stage. If not, the stored
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtonePosition != -1) {
                    handleRingtonePermission(permissionRequestCode, pendingRingtonePosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio551910_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // The activity's playlist is given to the service first, so Play always plays
                    // this list from its current index, or index 0 when there is no playlist, even
                    // if the service was playing another list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent i = new Intent(audioService.getPlayAction(), null,
                            Audio551910.this, audioService.getClass());
                        i.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        i.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
                        startService(i);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getPauseAction(), null,
                            Audio551910.this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getStopAction(), null,
                            Audio551910.this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.prev:
                    // When the player holds this playlist, prev goes to the service. Otherwise
                    // only the local selection moves and the rows are redrawn, and nothing plays.
                    if (isPlayingPlaylist()) {
                        Intent i = new Intent(audioService.getPreviousAction(), null,
                            Audio551910.this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent i = new Intent(audioService.getNextAction(), null,
                            Audio551910.this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Each press toggles between the two shuffle modes and shows a confirmation
                    // toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                    // with a toast for each.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            //Send the user feedback
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onCreateItemContextMenu, and the group id selects
        // the action. An id of -1 is left to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:  //Ringtone
                {
                    if (showRingtoneOption) {
                        // The write-settings permission comes first. Only when it is held does the
                        // storage-permission stage run, and that stage ends in setRingtone.
                        if (canWriteSettings()) {
                            handleRingtonePermission(1, position);
                        } else {
                            handleWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;
                case 2:  //Notification sound
                {
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(2, position);
                        } else {
                            handleWriteSettingsPermission(2, position);
                        }
                    }
                }
                break;
                case 3:  //Alarm sound
                {
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(3, position);
                        } else {
                            handleWriteSettingsPermission(3, position);
                        }
                    }
                }
                break;
                case 4: //Share
                {
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selItem = playlist.getItem(position);
                            if (selItem != null) {
                                String s = buildNowPlayingText(selItem);
                                // An item with neither title nor URI is shared as a listening_to
                                // line built from the app label.
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to,
                                            AppInfo.getLabel(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                }
                break;
                case 6:  //Track info
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // the progress dialog reads it to start the load.
                            pendingTrackItem = selItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:  //Download and play
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            // Only cacheable items that are not live streams can be downloaded.
                            // Others are ignored silently.
                            if (selItem.isCacheable() && !selItem.trackType.isLiveStream()) {
                                //Start playback of the item once it's downloaded
                                int autoplayReqCode = NotificationIds.nextId();
                                Playlist plist = playlist;
                                String title = selItem.title;
                                Intent intent = new Intent("com.mivorio.dev842139.app994095.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", position);
                                intent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
                                if (plist != null) {
                                    intent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_ID", plist.id);
                                }
                                intent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio551910_PlaylistManager.getActionPrefix());

                                // Add a name if there is one
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev842139.app994095.extra.TITLE", title);
                                }

                                //Add a playlist load intent so the playlist is reloaded
                                Intent runAfter = Audio551910_PlaylistManager.createLoadIntent(this,
                                        FILENAME_PLAYLIST);
                                // The load intent is wrapped so it can run after the download
                                // finishes, which reloads the saved playlist. It gets its own
                                // NotificationIds.nextId() code so that it does not collide with the
                                // autoplay PendingIntent.
                                intent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, NotificationIds.nextId(), runAfter, 0));

                                //Create an intent to run when the download completes
                                PendingIntent autoplayIntent = PendingIntent.getService(this,
                                        autoplayReqCode, intent, 0);

                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent carries the URI and the autoplay
                                    // PendingIntent to a newly started service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(selItem.uri,
                                                false,
                                                true,
                                                autoplayIntent);
                                    } else {
                                        Intent i = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", selItem.uri);
                                        i.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY", true);
                                        i.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(i);
                                    }
                                } else {
                                    int resId = R.string.error_unable_to_start_audio_service;
                                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:  //Download
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            if (selItem.isCacheable() && !selItem.trackType.isLiveStream()) {
                                // A plain download follows the same route as download-and-play,
                                // but with AUTOPLAY set to false and no PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selItem.uri);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", selItem.uri);
                                    i.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                    }
                    break;
                case 13:  //Cancel
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            audioCacheService.cancelDownload(selItem.uri);
                        }
                    }
                    break;
                case 14:  //Play from file
                case 15:  //Play from web
                    // Both playback sources go through playTrackAt. Which source is used is not
                    // decided here.
                    playTrackAt(position);
                    break;
                case 16:  //Pause
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the player holds. Other rows are ignored.
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (playlist.matchesPlaylist(svcPlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setPendingStart(false);
                            Intent i = new Intent(audioService.getPauseAction(), null,
                                    Audio551910.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17:  //Stop
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (playlist.matchesPlaylist(svcPlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setPendingStart(false);
                            Intent i = new Intent(audioService.getStopAction(), null,
                                    Audio551910.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 18:  //Reset playback position
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        Playlist svcPlaylist = audioService.getPlaylist();
                        // For the track the player is on, the player seeks to 0 and the stored
                        // cache progress is cleared. For any other track, only the cache progress
                        // is cleared, which needs the cache service. Rows are redrawn only if
                        // something was reset.
                        if (playlist.matchesPlaylist(svcPlaylist) && playlist.isCurrentIndex(position)) {
                            //Reset position mid-track
                            audioService.errorCount = 0;
                            audioService.setPendingStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            //Playlist is not currently playing -- reset at the cache level
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: //Remove from cache
                {
                    // A bound cache service deletes the file directly. Otherwise a DELETE intent
                    // starts the service to do it.
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selItem.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", selItem.uri);
                                startService(i);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every handled group reports the event as consumed, even when the action did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        //Set activity title
        setToolbarTitle(R.string.Audio551910_activity_title);

        //Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) lets the inflated controls keep the id given in their own
        // layout, which onToolbarSwatchReady later looks up as R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        //Set play button click handler
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        //Set pause button click handler
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        //Set prev button click handler
        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        //Set next button click handler
        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        //Handle shuffle
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        //Handle repeat
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        //Set up the recycler view with a linear layout manager
        trackRecycler = findViewById(R.id.recycler);
        // The layout is expected to contain R.id.recycler, since it is used without a null check.
        trackRecycler.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);

        boolean stateTransitioned = false;
        // The label id is resolved once per instance. The share actions use it for their fallback
        // text.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        //Retrieve any saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrackItem means a track-info load was interrupted by recreation. It
            // sets stateTransitioned, which later forces an immediate playlist reload.
            if (pendingTrackItem != null) {
                stateTransitioned = true;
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
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            //A track number can be passed in to start playing it automatically
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        //Start preparing to show the correct data
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested with a LOAD intent, and a
        // fixed playlist is built from the resource arrays and shown at once. When the manager is
        // busy, the playlist arrives later through PlaylistManagerReceiver.
        if (!Audio551910_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio551910_track_types,
                        R.array.Audio551910_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // When a track-info dialog was open or loading, maxAge is 0, so the saved playlist
                // counts as stale and is reloaded at once. Otherwise maxAge is one day, so a saved
                // copy younger than a day is used as it is.
                boolean pendingParams = showingTrackInfo || stateTransitioned;

                //Don't refresh the data unless it's more than a day old
                long maxAge = pendingParams ? 0L : DateUtils.DAY_IN_MILLIS;

                //Load the playlist so we can save and expand it
                Intent loadIntent = new Intent(
                        "com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.action.LOAD",
                        null, this, Audio551910_PlaylistManager.class);
                loadIntent.putExtra(
                        "com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME",
                        FILENAME_PLAYLIST);
                loadIntent.putExtra(
                        "com.mivorio.dev842139.app994095.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio551910/playlist_5";
                Playlist.PlaylistBuilder loadedBuilder =
                        builder.fromResources(this,
                                R.array.Audio551910_track_files,
                                R.array.Audio551910_track_titles,
                                R.array.Audio551910_track_descriptions,
                                R.array.Audio551910_track_types);
                loadedBuilder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                //On initial launch, the playlist won't be loaded, so we want to show the refresh indicator
                needRefreshAction =
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio551910_track_types,
                                R.array.Audio551910_track_files);
            }
            // The busy indicator is shown only while the manager is expanding, not while it loads
            // a saved file.
            if (Audio551910_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        //Have the hardware volume keys adjust the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Set up the ad
        AdHelper.load();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent from the toolbar theme, since no palette
        // swatch exists yet.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info
        // loads. Both are filled in by onPrepareDialog, not here.
        switch (id) {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader and removes the dialog, so the next
                        // showDialog(3) builds a new one and starts a new load.
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar when enabled and removed when not.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item exists only for expandable playlists. A refresh requested earlier,
        // before the menu existed, is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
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
        // The loader is cancelled so that no late result tries to show a dialog on a destroyed
        // activity. Dropping audioService stops later callbacks from using the service.
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The list position is saved before expanding so that refreshPlaylistView restores it
            // once the new playlist arrives.
            case R.id.refresh:
                //Save the current list position
                saveListPosition();

                //Expand the playlist again
                openPlaylistManager();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                        Audio551910.this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio551910.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items apply the mode and then report unhandled, so the superclass
                // also sees them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items apply only when a playlist exists. Otherwise they pass to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
            {
                //What to send?
                String s = "";
                // Share text comes from the first available source: the player's now-playing text
                // plus its current URI, then the local current item, then a line built from the
                // app label.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (s.length() > 0) {
                            s += " " + currentItem.uri;
                        } else {
                            s = currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    s = buildNowPlayingText(currentItem);
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to,
                            AppInfo.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
            } break;
            default:
                handled = false;
        }
        // Unhandled items, and the shuffle items, fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        //Save the current list position
        saveListPosition();

        resumedFlag = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Dialog 2 is filled only while showingTrackInfo is set. Each section's heading,
                // divider and text are shown when the text is non-empty and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    //Title
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String s = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title string instead.
                        if (s == null || s.length() <= 0) {
                            s = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(s);
                    }

                    //Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    //Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    //Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    //Shoutcast stats
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    //Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            //Scroll back to the old location
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after layout, when the
                                // restored description has its full height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            case 3: //Loading track information
            {
                // Dialog 3 starts the load that matches the item. Live streams fetch stream info
                // unless the URI equals lastBadHtml. Assets are read through an
                // AssetFileDescriptor, and all other items go through CacheTask. Without a pending
                // item an error is posted.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.trackType.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            //We'll be showing track info for later
                            pendingTrackItem = item;

                            //Get the info we want
                            InfoFetcher.TrackLoadListener infoTaskObserver = new Audio551910StreamInfoListener(this, item);
                            InfoFetcher infoTask = new InfoFetcher(infoTaskObserver);
                            pendingLoadTask = infoTask;
                            // The task is stored before execute so that cancelling the progress
                            // dialog can stop it.
                            infoTask.execute(new String[] { item.uri });
                        } else {
                            uiHandler.post(new Audio551910BasicInfoRunnable(this, item));
                        }
                    } else {
                        //We'll be showing track info for later
                        pendingTrackItem = item;

                        //Get the info we want
                        final InfoCallback infoTaskObserver = new Audio551910InfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoTaskObserver);
                            pendingLoadTask = assetTask;

                            String filename;
                            try {
                                filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset path is resolved relative to the playlist folder. For
                                // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                                // Without the playlist, still loading after a rotation, the URI
                                // is opened alone.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[] {
                                        getAssets().openFd(filename) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingLoadTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio551910InfoErrorRunnable(this));
                                }
                            }
                        } else {
                            CacheTask initialTask = new CacheTask(infoTaskObserver);
                            pendingLoadTask = initialTask;
                            initialTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Audio551910InfoErrorRunnable(this));
                    }
                }
            } break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks the radio item that matches the current shuffle mode, where anything
                // other than SEQUENTIAL counts as on.
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId =
                        mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default, so any mode that is not handled checks the off item.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: //Set ringtone
            {
                // Only the first grant result is checked, since exactly one permission was
                // requested. pendingRingtonePosition still holds the row stored when the request
                // was made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: //Set notification ringtone
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: //Set alarm tone
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, so a later grant
        // cannot reuse a stale row.
        permissionRequestCode = -1;
        pendingRingtonePosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume only for expandable playlists.
        if (playlistExpandable) {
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
        // This hook runs only on a configuration change, so resumedFlag marks recreation rather
        // than a normal stop.
        resumedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys here mirror the reads in onCreate. pendingTrackItem is stored only while a load
        // is in progress.
        if (null != pendingTrackItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is left out and onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed here because preferences may change while the activity is
        // stopped.
        streamType = PodcastPreferences.getPlayerType(this);

        //Bind to the service
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so that a second onStart before connection does
            // not bind twice.
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev842139.app994095.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache bind uses its own connection, and cacheBound records whether the system
            // accepted the request.
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        //Via local broadcast, register for player broadcasts
        if (audioServiceReceiver == null) {
            //Create the filter to receive broadcasts from service
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994095.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994095.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994095.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994095.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994095.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            //Register this Activity for the broadcasts
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            //Create the filter to receive broadcasts from service
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app994095.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            //Register this Activity for the broadcasts
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                // SetRingtoneReceiver is registered for the result broadcasts, but its onReceive
                // does nothing with them.
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            //Create the filter to receive broadcasts from service
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            //Register this Activity for the broadcasts
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        //Update the seekbar
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        //Save the current playlist if it is expandable
        if (playlistExpandable &&
                !Audio551910_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        //Cancel any pending cache sync task
        if (cacheTask != null) {
            // The sync task is cancelled before the cache service is unbound, since it reads from
            // that service.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        //Disconnect from the service
        if (serviceBound || serviceBinding) {
            // A bind that has not completed yet is undone too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        //Unregister our broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are cleared so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // The label is left visible; the blink starts again when the service reconnects while paused.
        resetBlinkingText();
        blinkTimer.stop();

        // Collapsing the refresh item also clears refreshPending, so the indicator is not replayed
        // after a restart.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary colour of -1 means the swatch has none, so the control bar keeps its
        // background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlView = findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    private void applyThemeColors(int accentColor) {
        // -1 means no accent was supplied, so the primary colour of the toolbar theme is used. If
        // that theme cannot be resolved, the previous accent stays.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedAttributes(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }
        // The icon colour falls back to the accent. It is then replaced by the theme's secondary
        // text colour, with the accent passed as the second argument, whenever the toolbar theme
        // resolves.
        this.iconColor = this.accentColor;

        //Derive the icon color from the toolbar theme
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedAttributes(this, toolbarTheme), this.accentColor);
        }

        //Color the music controls
        ImageView btn = findViewById(R.id.play);
        if (btn != null) btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.pause);
        if (btn != null) btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView marqueeView = findViewById(R.id.track_title);
        if (marqueeView != null) marqueeView.setTextColor(this.accentColor);
        TextView seekTimeText = findViewById(R.id.time_current);
        if (seekTimeText != null) seekTimeText.setTextColor(this.accentColor);
        btn = findViewById(R.id.prev);
        if (btn != null) btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.next);
        if (btn != null) btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView seekDuration = findViewById(R.id.time_total);
        if (seekDuration != null) seekDuration.setTextColor(this.accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //Only hand the playlist to the service if it has none or the same one
                boolean replaceService =
                        audioService != null &&
                            (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matchesPlaylist(playlist));

                //Keep the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                //Replace the existing playlist with the new one
                Playlist newPlaylist = Audio551910_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list is synced with the service before the view refreshes, so the
                    // adapter sees the current index and playback state.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A newly loaded playlist is saved again at once. The expanded case below
                    // relies on the manager's SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    //Update the seekbar
                    updateSeekBar();

                    //Blink the time if paused
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                //No saved playlist, so expand a new one
                openPlaylistManager();
            } else if ("com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                //Only hand the playlist to the service if it has none or the same one
                boolean replaceService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matchesPlaylist(playlist));

                //Keep the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                //Replace the existing playlist with the new one
                Playlist newPlaylist = Audio551910_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The busy indicator is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                //Nothing to do
            } else if ("com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must name a PlaylistStatus constant, or valueOf throws. Only
                    // ERROR_EXPANDING has a reaction, which is to hide the busy indicator.
                    PlaylistStatus pmStatus = PlaylistStatus.valueOf(status);
                    switch (pmStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            // Every broadcast is ignored unless the player is on this activity's playlist, so
            // another screen's playback never changes these controls.
            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev842139.app994095.broadcast.STATE_CHANGED".equals(action)) {
                //Update the play/pause buttons
                String stateString = i.getStringExtra("com.mivorio.dev842139.app994095.extra.STATE");
                i.getIntExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing resets the bar and time to zero and shows the pause button ahead
                    // of time. Playing restarts the seek bar polling through updateSeekBar.
                    case Preparing:
                        //Update the marquee view
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        //Update the play and pause buttons
                        updatePlayPauseButtons(true);

                        //Stop blinking
                        resetBlinkingText();

                        //Reset seek bar and timestamp display
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();

                        //Update the play and pause buttons
                        updatePlayPauseButtons(true);

                        //Stop blinking
                        resetBlinkingText();
                        break;
                    case Paused:
                        //Update the play and pause buttons
                        updatePlayPauseButtons(false);

                        //Blink the current time text
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    // Stopped resets the bar, time and buttons. The seek bar may have been cleared
                    // by onStop, so it is looked up again.
                    case Stopped:
                        //Reset the seekbar
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        //Update the play and pause buttons
                        updatePlayPauseButtons(false);

                        //Stop blinking
                        resetBlinkingText();

                        //Clear the track title unless it shows "no track"
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after any state change so that the playing marker follows the
                // player.
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app994095.broadcast.POSITION_CHANGED".equals(action)) {
                //Move the seekbar to the new position
                if (seekBar != null) {
                    int seekPos = i.getIntExtra("com.mivorio.dev842139.app994095.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev842139.app994095.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //Update human-readable playing text
                String nowPlaying = i.getStringExtra("com.mivorio.dev842139.app994095.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While the player is stopped, any
                // other text is replaced by a blank title unless the placeholder is already shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    //Show the track is stopped
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev842139.app994095.broadcast.TRACK_CHANGED".equals(action)) {
                //Nothing to do
            } else if ("com.mivorio.dev842139.app994095.broadcast.ERROR".equals(action)) {
                //Display the message if there is one
                String errorText = i.getStringExtra("com.mivorio.dev842139.app994095.extra.ERROR_MESSAGE");
                // The error text replaces the title. A missing message leaves the title unchanged.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each cache entry of the playlist with the files on disk and with the player, off
     * the main thread. It reports whether any entry changed, so that onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio551910 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateTrackList = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                //Check which URIs may be used given the current network and user preferences
                final boolean allowStream = ConnectionState.isWifiConnected();
                final boolean allowDownload = ConnectionState.isConnected();

                if (activity.audioService != null) {
                    //Prepare to check whether the currently playing track can be cleared
                    boolean samePlaylist = activity.playlist.matchesPlaylist(activity.audioService.getPlaylist());
                    // When the player holds another playlist, the empty item stands in for the
                    // current track, so no row is treated as playing.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    //Check the status of each item and look for discrepancies
                    final int count = activity.playlist.size();
                    updateTrackList = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            //Check for a match to the current player state
                            boolean matchesCurrentState = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A playable entry whose file is unusable is marked not playable.
                                // A downloaded but not playable entry becomes playable again when
                                // its file is usable, and otherwise drops to NONE.
                                if (cacheItem.playable) {
                                    //Mark it not playable if the cached file is gone
                                    if (!(allowStream && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPlayable(uri, false);
                                        updateTrackList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //Mark it playable again if the cached file is available
                                    if (allowStream && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPlayable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateTrackList = true;
                                }

                                //If the file is queued for download and downloads are allowed,
                                //make sure that the download is in effect
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED entry is handed to downloadFile while a network is up.
                                // An entry still marked PLAYING or STREAMING that the player is
                                // not on is set back to STOPPED.
                                if (allowDownload && status == CacheItem.CacheState.QUEUED) {
                                    //Skip items that can't be downloaded and live streams
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !matchesCurrentState)) {
                                    //The cache thinks this track is playing but the player doesn't
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateTrackList = true;
                                }
                            }
                            // The row the player is on gets STREAMING or PLAYING while it plays,
                            // and PAUSED while paused. Any other player state leaves the entry as
                            // it is.
                            if (samePlaylist && matchesCurrentState) {
                                //Tell the cache what the player is doing
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateTrackList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateTrackList = true;
                                }
                            }
                        }
                    }
                } else {
                    //Without the player, only check the cached files
                    final int count = activity.playlist.size();
                    updateTrackList = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.playable) {
                                    if (allowStream && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPlayable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowStream && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPlayable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateTrackList = true;
                            }
                        }
                    }
                }
            }
            // The flag is autoboxed to a Boolean, which onPostExecute unboxes.
            return updateTrackList;
        }

        @Override
        protected void onPostExecute(Object r) {
            boolean updateTrackList = (Boolean)r;
            // Runs on the main thread. A cancelled task or a pass with no changes leaves the list
            // as it is.
            if (!isCancelled() && updateTrackList) {
                if (activity.trackRecycler != null) {
                    RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
