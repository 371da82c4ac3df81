/*
 * Shows one fixed audio playlist with player controls, and steers playback through a bound
 * AudioService and offline copies through a bound AudioCacheService. The playlist field is the
 * state both sides share: onCreate either builds it from resource arrays or asks
 * Audio551900_PlaylistManager to load it and waits for a PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast. The list reaches the service in onServiceConnected, in syncPlaylist or with a play
 * action. onStart binds both services and registers local broadcast receivers, and onStop saves
 * the list, unbinds and unregisters them. Context-menu actions run track info lookups in
 * background tasks, and set ringtones only after the settings and storage permission steps.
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
 * List rows report taps and context-menu requests back here through the two PlaylistAdapter
 * listener interfaces, which setupList passes as this.
 */
public class Audio551900 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;

    /**
     * The group tells onContextItemSelected which action a context item stands for, while the item
     * id carries the playlist position. onCreateItemContextMenu here adds the track info,
     * ringtone, notification, alarm and share groups; the handler also serves the play, pause,
     * stop, restart and offline groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CONTEXT_PLAY_CACHED = 11;
    private static final int MENU_GROUP_CONTEXT_SAVE_OFFLINE = 12;
    private static final int MENU_GROUP_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_NOW = 14;
    private static final int MENU_GROUP_CONTEXT_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_OFFLINE = 19;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * A sound request kept across the settings screen and the permission dialogs: type 1 is
     * ringtone, 2 notification and 3 alarm, as setSoundWithPermission maps them, and pendingIndex
     * is the playlist position. Both are -1 when nothing is pending, and each refusal or cancel
     * path in this class resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is kept and only its text replaced, so quick mode changes update a single toast
     * instead of creating one per tap.
     */
    private Toast toast = null;

    /**
     * Inflated by onCreateDialog for DIALOG_HTML_INFO and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the scroll offset.
     */
    private View trackInfoView;

    /**
     * Colour of the play, pause, skip and time controls and of active mode indicators.
     * applyThemeColors replaces it from the toolbar theme or the swatch; indicatorTintColor holds
     * the theme's secondary text colour used for inactive shuffle and repeat icons.
     */
    private int tintColor = -536870913;
    private int indicatorTintColor = -536870913;

    /**
     * serviceBinding is set before bindService, so a later onStart does not bind a second time
     * while the connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * the ringtone entry also needs telephony.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * When true, the share item is always shown as an action with the share icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while null, then unregistered and set back to null in onStop, so a start registers one of
     * each.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Which visibility the next blink tick applies; the flip after every tick makes ticks
     * alternate between visible and invisible.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // currentTimeView stays null until setCurrentTime first looks it up, so ticks before
            // that do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Found again by each refreshPlayerUi and set to null in onStop, so most updates after a stop
     * leave the bar alone until the next refresh.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cached title view, cleared in playTrackAt and onStop so the next setTrackTitle looks it up
     * again.
     */
    private TextView titleView;
    /**
     * Last title text set, kept even when no view exists; it is saved with the instance state and
     * compared against no_track to decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * The refresh menu item, or null when refreshNeeded is false and the item was removed;
     * showRefreshAction expands its action view while a playlist expansion runs.
     */
    private MenuItem refreshItem;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * Whether Playlist.isExpandable says the list comes through Audio551900_PlaylistManager; when
     * true, onStop saves the list and onRestart resumes ads. It is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch, or -1 for none; it is played and
     * reset once both the list and the service are ready, in onServiceConnected or in setupList.
     */
    private int autoPlayTrack = -1;

    /**
     * progressWhenReady is true when showRefreshAction ran before the menu existed, so
     * onCreateOptionsMenu expands the refresh item later; refreshNeeded decides whether the menu
     * keeps that item at all. Both survive recreation through the saved state.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    /**
     * Static, so every instance of this activity uses the same checker.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post dialog
     * changes through it so they run after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Resource id of the app label, looked up once in onCreate; share text names the app with it
     * when there is no track label.
     */
    int appLabelId = -1;

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private Audio551900.CacheSyncTask cacheSyncTask;

    private ActiveLoader cacheInfo;

    private LocalBroadcastManager broadcastManager;

    /**
     * Swatch colour applied as the background of the controls bar.
     */
    private int toolbarColor;

    /**
     * Texts for the track info dialog, set by showTrackInfo and kept in the saved state;
     * trackInfoScrollY is the description scroll offset restored when the dialog is shown again.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoTrackTitle;
    String trackInfoShoutcast;
    String infoDescription;
    int trackInfoScrollY;

    /**
     * Runs on each connect: refresh the controls, resume the blink if this list is paused, hand
     * the playlist over, then start any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the list hand-over below, so the controls first reflect whatever list
            // the service already holds.
            refreshPlayerUi();
            // The paused state may predate this connection, so the blink is started here as well
            // as in the Paused broadcast case.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Hand-over rules: a service with no list, or an empty one, takes this activity's
            // list; a service holding a list that matchesPlaylist accepts keeps its own, and the
            // activity adopts that instance so the rows show the service's current index; a
            // service on some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                if (newList == null || newList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPendingStart(false);
                } else {
                    if (playlist.matchesPlaylist(newList)) {
                        playlist = newList;
                        audioService.errorCount = 0;
                        audioService.setPendingStart(false);
                        // The adapter is switched as well, or the rows would keep drawing the
                        // replaced instance.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                    }
                }

                // An explicit track from the launch intent wins over pendingAutoPlay, which starts
                // at index 0. Both are cleared so a later reconnect does not play again. Example:
                // AutoPlayTrack 3 plays row 3 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons refresh after connecting because getShuffleMode and getRepeatMode can fall
            // back to the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * selectFile and mergeAndDelete run before the sync task starts, so the task reads the cache
     * only after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio551900_cache.dat");
            // A new task is made per connection; its activity field is set before execute because
            // doInBackground reads the activity's playlist and both services.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio551900.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound is cleared so the next onStart binds again.
            cacheBound = false;
            cacheInfo = null;
        }
    };
    private boolean cacheBound;
    private boolean pendingAutoPlay;

    /**
     * Moves the seek bar and the time label once a second while the service plays. It re-posts
     * itself only while isPlaying is true, so a pause or stop ends the loop; refreshPlayerUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar is given -1 and the time shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551900_activity_title);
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
     * startSetRingtone refuses to set a sound unless this reports external storage as mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettingsAccess.
     * The permission itself is checked again rather than resultCode: if it is now granted and a
     * sound request is pending, the request goes on to the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        // Every request code, 50 included, is also passed to the parent.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player controls. Each service action is sent with startService on an intent aimed at the
     * service's own class, not through the binder.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service takes this list before PLAY, so the play button always plays
                    // this activity's list at its current index, or at index 0 when there is no
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this list it moves the track itself; otherwise only the
                // local current index moves and the rows redraw, without starting playback.
                // isCurrentPlaylistPlaying returning true also guarantees audioService is set.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: any mode other than SEQUENTIAL turns shuffle off.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode mode = getRepeatMode();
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all. The header is the track title, or a generic title
        // when the slot holds no item; track info is offered only for a real item, while the sound
        // and share entries still appear for the position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs a phone, so the entry is hidden on devices without telephony.
            if (canSetRingtone && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items of this menu carry the playlist position as their id; -1 marks items that belong
        // to the parent.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each sound type goes straight to the storage step when system settings are writable;
            // otherwise the settings grant is asked for first, with the same type and position
            // kept pending.
            case MENU_GROUP_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsAccess(1, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsAccess(2, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsAccess(3, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // An item with neither title nor uri yields an empty label, and the
                            // share text then names the app instead.
                            String info = buildTrackLabel(selectedItem);
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The item is stored before the dialog is shown because onPrepareDialog
                        // reads gettingTrackItem to start the lookup.
                        gettingTrackItem = selectedItem;
                        showDialog(DIALOG_LOADING_INFO);
                    }
                }
                break;
            case MENU_GROUP_PLAY_NOW:
            case MENU_GROUP_CONTEXT_PLAY_NOW:
                playTrackAt(position);
                break;
            case MENU_GROUP_CONTEXT_PLAY_CACHED:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Only cacheable, non-live items can be downloaded.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                        // The play PendingIntent and the load PendingIntent each get a fresh
                        // request code, so PendingIntent.getService builds new ones instead of
                        // returning an earlier match that carries other extras.
                        int requestCode = NotificationIds.nextId();
                        Playlist list = playlist;
                        String title = selectedItem.title;

                        // The play intent names the track index, player type, playlist id, manager
                        // action prefix and, when known, the title, and it carries a second
                        // PendingIntent that starts the manager's load of the saved playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev842139.app994095.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_MANAGER_PREFIX", Audio551900_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app994095.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio551900_PlaylistManager.createLoadIntent(this, "Audio551900_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carries the uri, the autoplay flag and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, intent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_PAUSE:
                if (audioService != null) {
                    // Pause and stop act only when this list is the service's and the row is its
                    // current track; on any other row the choice does nothing.
                    boolean isCurrent = playlist != null && playlist.matchesPlaylist(audioService.getPlaylist());
                    boolean canPause = isCurrent && playlist.isCurrentIndex(position);
                    if (canPause) {
                        audioService.errorCount = 0;
                        audioService.setPendingStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null) {
                    boolean isCurrent = playlist != null && playlist.matchesPlaylist(audioService.getPlaylist());
                    boolean canStop = isCurrent && playlist.isCurrentIndex(position);
                    if (canStop) {
                        audioService.errorCount = 0;
                        audioService.setPendingStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case MENU_GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    // Worked cases: on the current row of the service's list, playback seeks to 0
                    // and the saved progress resets; on any other row, only the saved progress
                    // resets, and only with the cache service bound. Either way the rows then
                    // redraw; when neither applies, nothing changes.
                    boolean canRestart = playlist.matchesPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canRestart) {
                        audioService.errorCount = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        canRestart = true;
                    }
                    if (canRestart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_CONTEXT_SAVE_OFFLINE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Saving offline uses the same rule as play cached, but its DOWNLOAD intent
                    // sets autoplay false and carries no play intent.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_CONTEXT_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; while unbound, the choice is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case MENU_GROUP_DELETE_OFFLINE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Deleting works bound or not: while unbound, a DELETE intent carrying the
                        // uri is sent to the cache service.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups report true even when a condition above skipped the action.
        return true;
    }

    /**
     * Order matters: views and controls first, then the saved state, then the playlist source,
     * because setupList needs recyclerView and layoutManager to exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio551900_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the ID from the inflated root's own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden.
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not cached yet, and all controls route their clicks to
        // onClick.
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

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The view's own size does not depend on the adapter's contents, so item changes need no
        // relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // Set when a track info request was pending at save time; together with
        // infoDialogRequested it makes the load request pass a max age of 0 instead of one day.
        boolean showingCacheMenu = false;

        if (savedInstanceState != null) {
            // Restoring mirrors onSaveInstanceState key for key; infoTrackTitle comes back under
            // the same year key it was saved with.
            infoDialogRequested = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            gettingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackItem != null) {
                showingCacheMenu = true;
            }
            infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            infoTrackTitle = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A saved title is shown again at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Read only on a fresh launch, so recreation after a rotation does not auto-play a second
        // time.
        if ((intent = getIntent()) != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // Three routes: an expandable list asks the manager to LOAD the saved file and waits for
        // its broadcast; a plain list is built here from resource arrays and shown at once; while
        // the manager is still loading, only the flags are set and, during an expansion, the
        // refresh progress is shown.
        if (!Audio551900_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551900_track_types, R.array.Audio551900_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: with no dialog open or pending, maxAge is DateUtils.DAY_IN_MILLIS, that
                // is 86,400,000 ms; with either one, it is 0.
                long maxAge = infoDialogRequested || showingCacheMenu ? 0 : DateUtils.DAY_IN_MILLIS;
                intent = new Intent("com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.action.LOAD", null, this, Audio551900_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", "Audio551900_playlist.json");
                intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Same name and modes that expandPlaylist uses; ownerClassName records this
                // activity's class.
                String idString = "Audio551900/playlist_2";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = idString;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio551900_track_files, R.array.Audio551900_track_titles,
                        R.array.Audio551900_track_descriptions, R.array.Audio551900_track_types);
                resourceBuilder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh launch; after recreation the restored flags stand.
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Audio551900_track_types, R.array.Audio551900_track_files);
            }
            if (Audio551900_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load();

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialog ids for showDialog: onCreateDialog builds each dialog once and
     * onPrepareDialog refills it every time it is shown.
     */
    static final int DIALOG_HTML_INFO = 2;
    static final int DIALOG_LOADING_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_HTML_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, for use as the dialog's content view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // This page's fourth field is the track's title tag (infoTrackTitle), not a year.
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.audio_track_info_title);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear infoDialogRequested, so a recreated
                                // activity does not reopen the dialog.
                                infoDialogRequested = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                infoDialogRequested = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_LOADING_INFO:
                // An indeterminate spinner; cancelling it stops the running lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancel stops the task, forgets the item and removes the dialog, so
                        // onCreateDialog builds a fresh one next time.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_LOADING_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If showRefreshAction ran before this menu existed, its deferred request is carried out
        // now that refreshItem is known.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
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
        // The running lookup is cancelled and the pending item dropped together with the service
        // reference.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                break;
            case R.id.share:
                String info = "";
                // Share text: with a prepared service, its now-playing text (unless empty or
                // no_track) wrapped in listening_to, then a space and the current uri if it is
                // shareable; otherwise the label of the local current item. Example: text Song
                // with a shareable uri gives the listening_to text for Song, a space and the uri.
                // An empty result names the app instead.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        info = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                break;
            // Shuffle items leave handled false, so the parent also sees them after the mode is
            // applied.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Always answers that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                // Repeat items are only handled with a list; without one they go to the parent.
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
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        // The parent only sees items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, play state and current index are stored on every pause.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called each time a managed dialog is shown; the info dialog is refilled only while
        // infoDialogRequested is true.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_HTML_INFO:
                if (infoDialogRequested) {
                    if (trackInfoView != null) {
                        TextView textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // A missing title shows track_has_no_title. Each optional section
                            // below shows its heading, line and text only when its text is
                            // non-empty, and hides all three otherwise.
                            if (infoTitle != null && infoTitle.length() > 0) {
                                textView.setText(infoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if (infoTrackTitle != null && infoTrackTitle.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoTrackTitle);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the newly set text has
                                // been laid out.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_LOADING_INFO:
                // The item is copied to a local first, because the error path below and the
                // callbacks reset gettingTrackItem.
                final AudioItem htmlItem = gettingTrackItem;
                if (htmlItem != null) {
                    // Live streams fetch their info from the stream uri, unless that same uri is
                    // the last one that failed; then AudioInfoRunnable is posted instead of
                    // fetching again.
                    if (htmlItem.trackType.isLiveStream()) {
                        String html = htmlItem.uri;
                        if (isNewHtml(html)) {
                            gettingTrackItem = htmlItem;
                            InfoFetcher loader = new InfoFetcher(new AudioTrackListener(this, htmlItem));
                            trackInfoLoader = loader;
                            loader.execute(new String[]{html});
                        }
                        else {
                            handler.post(new AudioInfoRunnable(this, htmlItem));
                        }
                    }
                    else {
                        // A non-live item reads its info from an asset, or otherwise through
                        // CacheTask by URI. Without tags, the dialog shows the title and
                        // description alone. An asset that cannot be opened clears the loader and
                        // the pending item, and removes the loading dialog.
                        gettingTrackItem = htmlItem;
                        if (htmlItem.isAsset()) {
                            // AudioInfoListener carries the item, so the result is shown for the
                            // same track the lookup was started for.
                            AssetInfoTask loader = new AssetInfoTask(new AudioInfoListener(this, htmlItem));
                            trackInfoLoader = loader;
                            try {
                                String assetPath = htmlItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "music" and uri "a.mp3" give "music/a.mp3". A null or
                                // empty folder, or no playlist yet after a rotation, leaves the
                                // uri unchanged.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new AudioInfoErrorRunnable(this));
                                }
                            }
                        }
                        else {
                            CacheTask loader = new CacheTask(new AudioInfoListener(this, htmlItem));
                            trackInfoLoader = loader;
                            loader.execute(new String[]{htmlItem.uri});
                        }
                    }
                }
                else {
                    // Posted so the toast and the removal happen after the dialog being prepared
                    // has been shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio551900.this, R.string.error_no_item_to_show_info, Toast.LENGTH_LONG).show();
                                removeDialog(DIALOG_LOADING_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True while the info dialog should show its texts; both ways of closing it clear the flag,
     * and it is kept in the saved state.
     */
    boolean infoDialogRequested;
    /**
     * Written by AudioTrackListener when a stream lookup fails, and read by isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup, or null; kept so the loading dialog's cancel and onDestroy can stop it.
     */
    InfoTask trackInfoLoader;
    /**
     * Item whose info is being fetched; saved as a Parcelable and restored in onCreate, so the
     * loading dialog can start its lookup again.
     */
    AudioItem gettingTrackItem;
    /**
     * Bundle keys: each is written in onSaveInstanceState and read in onCreate, so both sides must
     * use the same constant.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entry of the current mode as checked; any mode other than SEQUENTIAL
        // checks shuffle_mode_on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            int id = -1;
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                id = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            int id = -1;
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF is the default entry, used for any repeat mode not listed below.
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types setSoundWithPermission passed as codes, and
        // pendingIndex still holds the position. Example: type 2 at position 4 asks with code 2,
        // and a grant calls startSetRingtone(4, TYPE_NOTIFICATION). A denial or an empty result
        // does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including codes passed to the
        // parent.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume on restart only for expandable lists.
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
        // Marks that the activity is being rebuilt for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a lookup is pending, so its absence on restore means none
        // was.
        if (gettingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, infoDialogRequested);
        // The scroll offset is read from the live dialog view only while the dialog is requested;
        // otherwise no offset is saved and onCreate restores 0.
        if (infoDialogRequested && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoTrackTitle);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound with a START intent and BIND_AUTO_CREATE, which creates it
        // if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app994095.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return, so a failed bind stays false and is tried
            // again on the next start.
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994095.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994095.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994095.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994095.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994095.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Result and error broadcasts of the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app994095.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts finish the asynchronous load, expansion, save and error
        // cases started in onCreate or expandPlaylist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet, this shows the idle state until onServiceConnected
        // refreshes again.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio551900_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared even if only the binding was in progress.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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

        // Dropping these view caches makes the next refresh look them up again.
        titleView = null;
        seekBar = null;
        // The label is left visible; the blink starts again when the service reconnects while paused.
        stopTitleBlink();
        progressBlinker.stop();

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no swatch colour, and the controls bar keeps its background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // A textColor of -1 makes applyThemeColors fall back to the theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, but only while the service holds this
     * activity's list; broadcasts arriving for another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev842139.app994095.broadcast.STATE_CHANGED".equals(action)) {
                String sValue = intent.getStringExtra("com.mivorio.dev842139.app994095.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sValue);
                // Preparing resets the bar and time and shows the service's text; Playing
                // refreshes everything; Paused starts the blink; Stopped resets the bar and clears
                // the title unless it already reads no_track.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app994095.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app994095.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app994095.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app994095.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track; non-empty text while the service is stopped
                // and the title is not no_track becomes blank, matching the Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev842139.app994095.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app994095.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves it.
                String error = intent.getStringExtra("com.mivorio.dev842139.app994095.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS is a special grant from API 23 (M) on; earlier versions need no runtime
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Keeps the request pending and explains why settings access is needed. OK opens the system
     * screen for this package with request code 50, answered in onActivityResult; cancel, back or
     * any other button drops the request.
     */
    private void requestWriteSettingsAccess(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app994095"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(message, buttonListener, cancelListener);
    }

    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        // Storage permission is the second step. When a rationale is due, a dialog explains first
        // and OK asks with pendingType as the request code; otherwise it asks directly with type.
        // Both routes end in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio551900.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: the type picks the RingtoneManager kind, and the pending request is
            // cleared at once.
            switch (type) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void startSetRingtone(int position, int type) {
        // Checks in order: storage mounted, a list, a valid index with an item, not a live stream,
        // and telephony for ringtones. Only then does SetRingtoneService get the item, the
        // playlist folder and the type; each failed check shows a toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundType = getSoundTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeLabel(int type) {
        // Only the three RingtoneManager types have labels and any other value throws; callers in
        // this class pass only those three.
        int stringId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Creates the adapter once, with this activity as click and context-menu listener; later calls
     * only give it the new list. The saved scroll position is applied afterwards.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio551900);
            recyclerView.setAdapter(adapter);

        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play needs both a list and the service, so whichever of setupList and
            // onServiceConnected runs second starts it.
            if (autoPlayTrack >= 0) {
                Playlist activeList = audioService.getPlaylist();
                boolean playingSelectedList = playlist.matchesPlaylist(activeList);
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playingSelectedList). In words: the service is stopped, or it is paused on a
                // different list. Keep that grouping if this is edited.
                boolean trackIsPlaying = audioService.isStopped() || audioService.isPaused() && !playingSelectedList;
                // Example: a service paused on this same list gives false, so the paused track is
                // kept and autoPlayTrack is still cleared; a stopped service gives true and the
                // row plays.
                if (trackIsPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                Playlist activeList = audioService.getPlaylist();
                boolean playingSelectedList = playlist.matchesPlaylist(activeList);
                boolean trackIsPlaying = audioService.isStopped() || audioService.isPaused() && !playingSelectedList;
                if (trackIsPlaying) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private void playTrackAt(int position) {
        // The local index moves first, so the row selection changes even without a service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at the same position; a null item or no service means
        // nothing is sent.
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPendingStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", position);
            // The index travels in the intent; unlike onClick, no player type extra is added.
            startService(intent);
            titleView = null;
            // Not yet bound: binds with the same intent; already bound: refreshes the controls
            // now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void applyThemeColors(int textColor) {
        // -1 takes the primary colour of the toolbar theme when that theme resolves; with no
        // theme, tintColor keeps its previous value. Any other value is used directly.
        if (textColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedAttributes(this, resId));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        indicatorTintColor = tintColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            // Inactive indicators use the theme's secondary text colour derived from tintColor, or
            // tintColor itself when the theme does not resolve.
            indicatorTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedAttributes(this, resId), tintColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * True whenever the service's list is one that matchesPlaylist accepts, whether playing,
     * paused or stopped; false without a service or a list.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (playlist.matchesPlaylist(activePlaylist)) {
                result = true;
            }
        }
        return result;
    }

    private void refreshPlayerUi() {
        // Looked up each time, since onStop dropped the cached bar; without a bar nothing here is
        // updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Idle state: disabled bar, zero times, no_track title, play button shown, rows redrawn.
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The bar's maximum is the duration, so progress values are the service's
                // positions directly.
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when no title view is cached, no
                // title is set or it reads no_track, so an error shown earlier stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                // -1 means an unknown duration and shows 0:00.
                String time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener on each refresh. Only user drags seek, and only while this list is
            // the service's; with the service bound the time label follows the drag in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void stopTitleBlink() {
        // Stops only when the time view is known, and leaves the time visible.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when no view is found, so it is still saved and restored.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private boolean isNewHtml(String html) {
        // Null counts as not new. Example: a lastBadHtml equal to the uri gives false, so no new
        // fetch starts; any other uri, or no failure yet, gives true.
        boolean result = false;
        if (html != null) {
            String oldHtml = lastBadHtml;
            result = !html.equals(oldHtml);
        }
        return result;
    }

    private boolean hasCachedFile(String filename) {
        // True only with a bound cache service, a non-empty name and the file present in its cache
        // directory; CacheSyncTask calls this from its background thread.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(), filename).exists();
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The request is cleared on the caller's thread; the dialog work is posted to the main
        // thread.
        clearTrackInfoRequest();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_INFO);
                    // No info: the title is the item title and the status section is empty, so
                    // onPrepareDialog hides it.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        infoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String br = System.getProperty("line.separator");
                        // Example: item title A and current song B give A, two line separators,
                        // then B.
                        infoTitle = info.getCurrentSong().length() > 0 ? item.title + br + br + info.getCurrentSong() : item.title;
                        // Status lines: online when serverStatus is non-zero, then current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + br +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Tag fields are cleared, and the description comes from the item.
                    infoArtist = "";
                    infoAlbum = "";
                    infoTrackTitle = "";
                    infoDescription = item.description;
                    resetTrackInfoScroll();
                    infoDialogRequested = true;
                    // infoDialogRequested is set before showDialog so onPrepareDialog fills the
                    // views.
                    showDialog(DIALOG_HTML_INFO);
                }
            });
        }
    }

    /**
     * The request has been answered: the running lookup and its item are forgotten.
     */
    void clearTrackInfoRequest() {
        trackInfoLoader = null;
        gettingTrackItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing this activity's list.
        boolean canPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when no row is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the pause
                    // completes.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Only the scroll row is read back here; the stored state and track are not used.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private SharedPreferences getModePreferences() {
        // A named file, unlike getPreferences, so the modes are shared by any code that opens the
        // same name.
        return getSharedPreferences("com.mivorio.dev842139.app994095.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            // With no stored value the default is SEQUENTIAL, so the result is null only without
            // preferences; an unknown stored name makes valueOf throw.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            // Same rule as the shuffle mode, with OFF as the default.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();

        // Fallbacks apply only when no preferences exist: the list's mode, then the service's,
        // then SEQUENTIAL.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Applies the mode to the local list and to the service's list, then persists it. Switching to
     * SHUFFLE reshuffles. The service's list is skipped when sharesOrderWith reports it equal to the
     * local one, so the same list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioList = null;
        if (audioService != null) {
            audioList = audioService.getPlaylist();
        }
        if (audioList != null) {
            audioList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mustShuffle = true;
                if (playlist != null) {
                    mustShuffle = !audioList.sharesOrderWith(playlist);
                }
                if (mustShuffle) {
                    audioList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Persisted after applying, so the next launch starts in the same mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SHUFFLE keeps the current drawable and uses the active colour; SEQUENTIAL restores
            // the shuffle icon in the inactive colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorTintColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter and the local list through its field; the
        // icon and the preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            // ONE_TRACK swaps to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
            // icon, OFF in the inactive colour and ALL_TRACKS in the active one.
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorTintColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551900_PlaylistManager.class);
        // The list handed to the manager is a new named list with the current modes; the intent
        // carries the four resource array ids, the file name and SAVE_AFTER_EXPANDING. A
        // PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides the progress again.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        String idString = "Audio551900/playlist_2";
        builder.name = idString;
        builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist list = builder.build();
        Audio551900_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551900_track_files);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551900_track_titles);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551900_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551900_track_types);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", "Audio551900_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having telephony.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.action.SAVE", null, this, Audio551900_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", "Audio551900_playlist.json");
        // The list is handed over through a static before the SAVE intent, which carries only the
        // file name.
        Audio551900_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Example: title "Song", artist "Band", year "1999" and uri "song.mp3" give "Song (Band, 1999)
     * song.mp3", then wrapped in listening_to. Without a title, only the uri is used. With neither,
     * or a null item, it is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                label = title;

                // Present parts are joined with commas inside the parentheses. Example: no artist,
                // album Best and year 1999 give Song (Best, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }

                if (item.hasShareableUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        // A non-empty label is wrapped in listening_to; an empty one stays empty so callers can
        // substitute the app name.
        label = label.length() > 0 ? getString(R.string.listening_to, label) : "";
        return label;
    }

    /**
     * Finishes the manager's asynchronous work: a loaded or expanded list replaces the local one,
     * is synced with the service and shown; a missing saved list starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // mustReplayTrack is cleared when there is no service or when the service holds a
            // different list; the service is then left alone, which also keeps the later
            // audioService calls from running without a service.
            boolean mustReplayTrack = true;
            if ("com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matchesPlaylist(playlist)) {
                    mustReplayTrack = false;
                }
                // Saved modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio551900_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before setupList, so the list already has the service's
                    // current index when the rows are drawn.
                    syncPlaylist(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (mustReplayTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list is available, so one is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matchesPlaylist(playlist)) {
                    mustReplayTrack = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio551900_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (mustReplayTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The progress hides whether or not a list came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.STATUS");
                if (sState != null) {
                    // valueOf throws for unknown names; only ERROR_EXPANDING hides the progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(sState);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service's position onto the new list before handing it over. When the service's
     * list is not equalsPlaylist to the field but matchesPlaylist accepts the new list, the index
     * comes from the service's list if it still points at the service's current item, otherwise
     * from the new list by item, then by uri. A matching list no longer holding the item keeps its
     * own index. A non-matching list returns with no hand-over.
     */
    private void syncPlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.ensureLoaded();
                if (!activePlaylist.equalsPlaylist((Object) playlist)) {
                    if (!activePlaylist.matchesPlaylist(list)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = list.indexOf(audioItem);
                            if (index == -1) {
                                index = list.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The play state is copied whenever the service has a list.
                list.playbackState = audioService.getState();
            }
            // Also reached when the service had no list yet. errorCount is reset with every
            // hand-over.
            audioService.setPlaylist(list);
            audioService.errorCount = 0;
        }
    }

    private void showRefreshAction() {
        // With the menu item known it expands now; otherwise progressWhenReady defers it to
        // onCreateOptionsMenu.
        boolean waitingForItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waitingForItem = false;
        } else {
            waitingForItem = true;
        }
        progressWhenReady = waitingForItem;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts; its body takes
     * no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the connection, the
     * files on disk and the service's current track. It reads the activity's fields from the
     * background thread and returns true when it changed any entry.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio551900 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Rows redraw only after a finished, uncancelled run that changed something.
            boolean modified = (Boolean)result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... arg0) {
            Playlist list = activity.playlist;
            boolean modified = false;
            if (list != null && activity.audioCacheService != null) {
                // Wi-Fi decides whether cached files count as playable; any connection lets queued
                // downloads start.
                boolean isWifi = ConnectionState.isWifiConnected();
                boolean isConnected = ConnectionState.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.matchesPlaylist(activity.audioService.getPlaylist());
                    // On another list, currentItem is the empty item, so no row counts as the
                    // current track.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            // Rules for cached entries: a playable entry stays playable only on
                            // Wi-Fi with its file present; a downloaded but unplayable entry
                            // becomes playable under that condition, else its state resets to
                            // NONE. Example: on mobile data, a playable entry is marked
                            // unplayable.
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.playable) {
                                    if (!(isWifi && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setPlayable(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setPlayable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when connected and the item can
                                // be cached; PLAYING or STREAMING marks left on any row other than
                                // the service's current track become STOPPED.
                                if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its entry unchanged.
                            if (isCurrent && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the playable and downloaded rules run; no
                    // downloads start and no play states change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.playable) {
                                    if (isWifi && activity.hasCachedFile(cacheItem.fileName)) {
                                        // continue skips the modified flag, since nothing changed.
                                        continue;
                                    }
                                    activity.audioCacheService.setPlayable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setPlayable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }
    }

}
