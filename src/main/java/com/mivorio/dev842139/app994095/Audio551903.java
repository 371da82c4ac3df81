/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, driven by a bound AudioService for playback and a bound
 * AudioCacheService for downloaded copies. The playlist is either built directly from resource
 * arrays or loaded, expanded and saved through the Audio551903_PlaylistManager service, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. The shared playlist field and
 * the audioService reference tie these paths together: when the local playlist matches the
 * service's, the local one is handed to the service or replaced by the service's copy. Player
 * state changes reach the controls through AudioServiceReceiver. Bindings and receivers are
 * created in onStart and released in onStop. Setting a track as ringtone, notification or alarm
 * sound first asks for write-settings and storage permission, keeping the pending request type and
 * track index in fields across the system callbacks.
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
 * The activity listens to clicks on the control buttons and to taps and context menus on playlist
 * rows; refreshList passes it three times to the PlaylistAdapter constructor for these roles.
 */
public class Audio551903 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentReachabilityChecker reachabilityChecker = new MivorioActivity.ParentReachabilityChecker();

	/**
	 * The list shown on screen. It is replaced by the service's copy when the service connects
	 * with a matching playlist, and by the manager's result when a load or expand broadcast
	 * arrives.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder's weak-style serviceReference on connect and cleared in onDestroy; most
	 * callers check it for null because it stays null until the binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set both from the return value of bindService in onStart and again in onServiceConnected, so
	 * it reads true as soon as a cache binding has been requested.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A new task is started on every cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private ActiveLoader activeLoader;
	/**
	 * -1 means no pending request. The values 1, 2 and 3 stand for ringtone, notification and
	 * alarm, and are also the request codes passed to requestPermissions so
	 * onRequestPermissionsResult can map them back.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist position that the pending ringtone request applies to; -1 when nothing is pending.
	 * It is cleared together with pendingRingtoneType.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * -1 until onCreate resolves it through AppInfo; the share actions use it for their fallback
	 * text.
	 */
	int appLabelId = -1;

	private int toolbarColor;
	/**
	 * Tint for the control buttons and active indicators; applyToolbarTheme overwrites it with a
	 * theme or toolbar swatch color, and secondaryColor is derived from it there.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private boolean serviceBound = false;
	/**
	 * Marks that bindService was called but onServiceConnected has not run yet; onStart and
	 * playTrack check it to avoid binding twice, and onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;

	/**
	 * Feature switches for the row context menu: each one decides whether its entry is added in
	 * onCreateItemContextMenu and whether its group is acted on in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share menu item is shown as an action with an icon; when false it is removed
	 * from the options menu.
	 */
	private boolean shareAsAction = true;

	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info dialog, saved in onSaveInstanceState and applied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings are filled by populateTrackInfo, survive restarts through the saved
	 * instance state, and are read by onPrepareDialog for dialog 2, where an empty or null value
	 * hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info lookup is pending while progress dialog 3 is up; it is saved as
	 * "GettingTrackInfo" so a restart can resume the lookup.
	 */
	AudioItem trackInfoItem;
	InfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in isNewHtml and kept across restarts under
	 * "LastBad7Html"; volatile makes writes from one thread visible to readers on another.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the playlist and the service are ready; onCreate
	 * clears it.
	 */
	private boolean pendingAutoScroll;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, or null when the menu has not been built yet or the refresh item
	 * was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh was asked for before the menu item existed; onCreateOptionsMenu starts
	 * the refresh animation once the item is found.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; set in onCreate when the playlist can be
	 * expanded.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button and its
	 * cancel listener.
	 */
	boolean showingTrackInfo;

	/**
	 * Last text given to setTrackTitle. Several checks compare it with the no_track placeholder to
	 * decide whether the title may be replaced or cleared.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private SeekBar seekBar;
	private TextView trackTitleView;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it; used to
	 * change dialogs outside the prepare call that triggered them.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra on a fresh start; -1 means none. Whichever
	 * of onServiceConnected or refreshList first sees both a playlist and the service consumes it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it reconciles the local playlist with the service's,
	 * then starts any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
			serviceBound = true;

			// Runs before the playlist is reconciled below, so it compares the service's list with
			// the playlist this activity had before connecting.
			updateSeekBar();
			// A service already paused on this playlist makes the current time label blink
			// straight away.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// A matching service list replaces the local one so the screen shows the same
					// object, index and state that the service is playing; pending start and the
					// error count are reset on it.
					if (playlist.matchesPlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.errorCount = 0;

						// Clear any pending request to start playing
						audioService.setPendingStart(false);

						// Synchronize the list view
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist or an empty one, so it gets this activity's
					// list; nothing starts playing from this step alone.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setPendingStart(false);
				}

				// An explicit track from the launching intent wins over pendingAutoScroll; both
				// are cleared so the request runs once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoScroll = false;
				}
				else if (pendingAutoScroll)
				{
					playTrack(0);
					pendingAutoScroll = false;
				}
			}

			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. Once bound, it selects the shared cache file, merges the
	 * activity-specific one into it, and starts a CacheSyncTask that reads the cache through this
	 * activity.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
			cacheBound = true;

			// selectFile is called before mergeAndDelete, and both before the sync task starts, so
			// the task reads the cache state after both calls.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio551903_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reaches playlist, services and views through this field instead of
			// capturing the outer instance.
			cacheSyncTask.activity = Audio551903.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			activeLoader = null;
		}
	};

	private boolean blinkVisible = false;
	/**
	 * Each tick toggles the current time label between visible and invisible; startBlink and
	 * stopBlink drive it, and stopBlink leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time from the service, then posts itself again 1000 ms
	 * later while the service is playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// The service reports -1 when it has no position; the label then shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the text to share for one item. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)". A shareable uri is appended after a space. With no title, the
	 * uri alone is used. With neither, the text is empty.
	 */
	private String getListeningText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String detail = title + " (";

					if (hasArtist)
					{
						detail += artist;
						if (hasAlbum)
						{
							detail += ", " + album;
						}
						if (hasYear)
						{
							detail += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						detail += album;
						if (hasYear)
						{
							detail += ", " + year;
						}
					}
					else if (hasYear)
					{
						detail += year;
					}

					title = detail + ")";
				}

				// The uri is appended only when hasShareableUri is true, while the no-title branch
				// below uses any non-empty uri.
				if (item.hasShareableUri())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				text = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		// An empty result is returned as "" rather than a formatted string, which is how callers
		// know to fall back to the app label text.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Entry point for setting a sound once write-settings access is known to be granted. It
	 * records the request first so the permission callbacks can resume it, then either asks for
	 * storage permission or calls setRingtone at once and clears the request.
	 */
	private void requestRingtone(int type, int position)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission not yet granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Get permission to save a file
							ActivityCompat.requestPermissions(Audio551903.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, ask directly
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Request types 1, 2 and 3 map to ringtone, notification and alarm sounds
			switch (type)
			{
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;

			// Other type values set nothing, but the pending request is still cleared below.
			default:
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Fills the track info fields for dialog 2. With stream info, the title gets the current song
	 * after a blank line, for example title "Radio" and song "Tune" give "Radio", an empty line,
	 * then "Tune", and the stream text holds five lines: status, current and unique listeners,
	 * peak, maximum and bitrate.
	 */
	private void populateTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		// The comparison with ShoutcastInfo.empty() is by reference, so only that returned object
		// counts as no info here.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getCurrentSong().length() > 0 ?
				item.title + lineSeparator + lineSeparator + info.getCurrentSong() :
				item.title;
			shoutcastText = new StringBuilder()
				.append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are set to "", so onPrepareDialog hides those three sections for
		// any result filled here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes a track info lookup. The pending task and item are cleared at once, so
	 * onSaveInstanceState no longer saves a pending lookup; the dialog swap runs later on the
	 * handler's thread, removing progress dialog 3 before showing dialog 2 scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					populateTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * The pause button shows only when useService is true and the service is on this playlist;
	 * otherwise the play button shows. Each button is looked up once and cached.
	 */
	private void updatePlayButtons(boolean useService)
	{
		boolean showPause = useService && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists under
	 * the cache path. CacheSyncTask calls this from its background thread.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(), fileName).exists();
	}

	/**
	 * A null lastBadHtml makes every non-null value count as new; a null argument is never new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Asks the user to open the system write-settings screen. OK starts it with request code 50,
	 * which onActivityResult uses to resume the ringtone request; Cancel, back or any other button
	 * clears the pending request.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Get permission to write settings
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The data uri picks which app's setting the screen shows; it is a literal
					// here, so it has to stay equal to this app's package name.
					intent.setData(Uri.parse("package:com.mivorio.dev842139.app994095"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded playlist to the service without losing the track it is on. If the
	 * service's list differs from the local one and does not match the loaded one, the method
	 * returns without touching the service.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.ensureLoaded();

				// In PlaylistManagerReceiver, playlist already refers to the loaded list when this
				// runs, so this compares the service's list with the loaded one.
				if (!oldPlaylist.equalsPlaylist(playlist))
				{
					if (!oldPlaylist.matchesPlaylist(loadedPlaylist))
					{
						return;
					}

					// The old index is reused when it still holds the service's current item;
					// otherwise the item is searched in the loaded list, first as an item and then
					// by uri. Example: the service plays item X, the old index 4 holds another
					// item, and X sits at 6 in the loaded list, so the loaded list's index becomes
					// 6.
					int oldIndex = oldPlaylist.getCurrentIndex();
					if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							oldIndex = loadedPlaylist.indexOf(item);
							if (oldIndex == -1)
								oldIndex = loadedPlaylist.indexOfUri(item.uri);
						}
						else
						{
							oldIndex = -1;
						}
					}
					// An index of -1 or one outside the loaded list leaves its current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(oldIndex))
					{
						loadedPlaylist.setCurrentIndex(oldIndex);
					}
				}

				// Keep the playback state while replacing the playlist
				loadedPlaylist.playbackState = audioService.getState();
			}

			// Set playlist in audio service
			audioService.setPlaylist(loadedPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * One Toast object is created lazily and reused, so each new message replaces the text of the
	 * same toast; null or empty text shows nothing.
	 */
	private void showToast(String status)
	{
		if (status != null && status.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(status);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 asks for the toolbar theme's primary color; if that theme attribute does not
	 * resolve, primaryColor keeps its previous value. The secondary color starts equal to the
	 * primary and is then taken from the theme's secondary text color for it.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1)
		{
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedAttributes(this, toolbarThemeRes));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		secondaryColor = primaryColor;

		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedAttributes(this, toolbarThemeRes), primaryColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators get the secondary color here; updateShuffleIcon and
		// updateRepeatIcon switch them to the primary color when a mode is on.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the controls from player broadcasts. Every broadcast is ignored while the service
	 * holds a playlist that does not match this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev842139.app994095.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.mivorio.dev842139.app994095.extra.STATE");

				// Enum.valueOf throws for a missing or unknown state name, so the broadcast has to
				// carry one of the PlaybackState names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state)
				{
				case Preparing:
					// Preparing resets the seek bar and time to zero, shows the service's
					// now-playing text and the pause button.
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlink();
					// A stopped player clears the title, but the no_track placeholder is left in
					// place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
				{
					updateSeekBar();
					updatePlayButtons(true);
					stopBlink();
					break;
				}

				case Paused:
					updatePlayButtons(false);
					startBlink();
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so they can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev842139.app994095.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev842139.app994095.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev842139.app994095.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app994095.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; a stopped service with a real title
				// on screen blanks the title instead of showing the new text.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev842139.app994095.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev842139.app994095.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev842139.app994095.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev842139.app994095.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies playlist manager results. Loaded and expanded lists become the local playlist, keep
	 * the current shuffle and repeat modes, and are synced to the service; a load failure starts
	 * an expand from the resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it checks the service's list against
				// the previous local playlist.
				boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matchesPlaylist(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio551903_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();

					updateIndicators();

					// Save the list
					savePlaylistToFile();

					if (setPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, minus the save (expandPlaylist asks the manager to save
				// after expanding) and the seek bar update; the refresh indicator is stopped at
				// the end.
				boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matchesPlaylist(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio551903_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();

					updateIndicators();

					if (setPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				stopRefresh();
			}
			else if ("com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String filePlaylistStatus = intent.getStringExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.STATUS");
				if (filePlaylistStatus != null)
				{
					// Enum.valueOf needs a valid PlaylistStatus name; only ERROR_EXPANDING has an
					// effect here, stopping the refresh indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(filePlaylistStatus);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefresh();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache entry of each playlist item with file presence, connectivity and the
	 * player's state, on an AsyncTask background thread, reading the activity's fields directly.
	 * It returns whether any entry changed so onPostExecute can redraw the list on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio551903 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean modified = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// Connectivity is read once per run and used for every item.
				boolean isWifiAvailable = ConnectionState.isWifiConnected();
				boolean isInternetAvailable = ConnectionState.isConnected();
				if (activity.audioService != null)
				{
					boolean playing = activity.playlist.matchesPlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the current item is AudioItem.empty(), so
					// isCurrent compares each item with that empty item.
					AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (activity.audioCacheService.isAvailable(uri))
							{
								// The uri exists in the cache
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.playable)
								{
									// Synchronize saved files
									if (!(isWifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setPlayable(uri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isWifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setPlayable(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume only with a connection and only for
								// cacheable items that are not live streams.
								if (isInternetAvailable && state == CacheItem.CacheState.QUEUED)
								{
									// Resume a queued file
									if (item.isCacheable() && !item.trackType.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The current item's entry follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playing && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file and Wi-Fi checks run; the continue
					// statements skip unchanged entries, so modified is set only after a change.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isAvailable(uri))
							{
								// The uri exists in the cache
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.playable)
								{
									// Synchronize saved files
									if (isWifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setPlayable(uri, false);
								}
								else
								{
									// Synchronize unsaved files
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (isWifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setPlayable(uri, true);
									}
									else
									{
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

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The list is redrawn only if the task was not cancelled, something changed and the
			// view exists.
			Boolean modified = (Boolean) result;
			if (!isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid position, a track that is
	 * not a live stream, and telephony for the ringtone type, showing a long toast at the first
	 * failure. Notification and alarm sounds skip the telephony check. The work itself is started
	 * in SetRingtoneService.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ?
					playlist.getItem(position) :
					null;
				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						// getRingtoneTypeName throws for types other than the three
						// RingtoneManager ones, which are the only values passed here.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the local index, reads the item from the adapter at that position, then hands the
	 * playlist to the service and sends a play intent with TRACK_INDEX. Nothing is started when
	 * the adapter, the item or the service is missing.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setPendingStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", position);
				startService(intent);

				// Dropping the cached view makes updateSeekBar treat the title as missing and set
				// it again from the service.
				trackTitleView = null;

				// An unbound activity binds with the same play intent; once connected,
				// onServiceConnected updates the seek bar.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException with the number in the message.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int id;
		switch (ringtoneType)
		{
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
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return getString(id);
	}

	private void setTrackTitle(String status)
	{
		// The text is kept even when the view cannot be found, so saved state and the placeholder
		// checks still see it.
		statusText = status;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(status);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the track resource arrays. An empty
	 * playlist shell with the current modes is published through setCurrentPlaylist before the
	 * service is started, the manager saves the result, and the answer arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551903_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same name is used for the playlist built directly from resources in onCreate.
		builder.name = "Audio551903/playlist_3";
		builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio551903_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551903_track_files);
		intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551903_track_titles);
		intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551903_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551903_track_types);
		intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", "Audio551903_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefresh();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll position. An auto-play request starts only when the service is stopped, or paused on a
	 * different playlist. Either way the request is consumed.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551903));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The saved scroll position is applied on every refresh, whether the adapter was new or
		// reused.
		restoreListPosition();

		// Without a playlist or a connected service, the auto-play request is kept for
		// onServiceConnected to start.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean matches = playlist.matchesPlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoScroll = false;
			}
			else if (pendingAutoScroll)
			{
				boolean matches = playlist.matchesPlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
				{
					playTrack(0);
				}
				pendingAutoScroll = false;
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// One preferences file holds the shuffle and repeat modes under PLAYLIST_MODE and
		// REPEAT_MODE.
		return getSharedPreferences("com.mivorio.dev842139.app994095.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Use the saved mode, else the playlist's or the service's
		Playlist.ShuffleMode shuffle = getSavedShuffleMode();
		// getSavedShuffleMode defaults to SEQUENTIAL, so it returns null only when getPrefs
		// returns null, and only then are the playlist or service modes used.
		if (shuffle == null)
		{
			shuffle = playlist != null ?
				playlist.shuffleMode :
				audioService != null ?
					audioService.getShuffleMode() :
					Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Use the saved mode, else the playlist's or the service's
		Playlist.RepeatMode repeat = getSavedRepeatMode();
		if (repeat == null)
		{
			repeat = playlist != null ?
				playlist.repeatMode :
				audioService != null ?
					audioService.getRepeatMode() :
					Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// A missing key gives OFF; a stored string that is not a RepeatMode name makes valueOf
		// throw.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition()
	{
		// Uses the activity's own preferences file, not the one from getPrefs; with no saved value
		// the list scrolls to position 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listPosition = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; -1, meaning no row is fully visible, is stored
			// as 0. The playback state and current index are written alongside it, and commit
			// writes synchronously.
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == -1)
			{
				listPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listPosition);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The common test for whether the service is working on this screen's list; receivers and
	 * controls act on the service only when it holds.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matchesPlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) no runtime write-settings grant exists, so this returns
		// true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// without.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void savePlaylistToFile()
	{
		// The playlist is published to the manager before the SAVE request starts, and is written
		// to the same file that onCreate loads.
		Intent intent = new Intent("com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.action.SAVE", null, this, Audio551903_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", "Audio551903_playlist.json");

		Audio551903_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void updateIndicators()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void stopBlink()
	{
		// Does nothing until the time label has been looked up; afterwards it leaves the label
		// visible, so a stop mid-blink never leaves it hidden.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
	 * Previous and next go to the service only when it is on this playlist; otherwise they move
	 * the local index and redraw the rows without playing. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio551903.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio551903.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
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
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
	}

	/**
	 * Each entry stores the row position as its item id and the action as its group id, which
	 * onContextItemSelected reads back. The ringtone entry is added only on devices with
	 * telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			// Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the row position from the item id and the action from the group id; unknown groups and
	 * id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
			case 1:
				if (ringtoneEnabled)
				{
					// Without write-settings access the user is sent to the settings screen first;
					// requestRingtone then handles the storage permission.
					if (canWriteSettings())
					{
						requestRingtone(1, position);
					}
					else
					{
						requestWriteSettings(1, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtone(2, position);
					}
					else
					{
						requestWriteSettings(2, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtone(3, position);
					}
					else
					{
						requestWriteSettings(3, position);
					}
				}
				break;

			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							String text = getListeningText(selectedItem);
							if (text.length() == 0)
							{
								// Falls back to a text from AppInfo when there is nothing to
								// share.
								text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				// Track info
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						trackInfoItem = selectedItem;
						// Only the item is stored here; preparing dialog 3 in onPrepareDialog
						// starts the lookup.
						showDialog(3);
					}
				}
				break;

			// Download then play: a PendingIntent for an AudioService PLAY with this track is
			// handed to the cache service to fire when the download ends, with a nested
			// PendingIntent that loads the saved playlist first. Each PendingIntent gets its own
			// id from NotificationIds.nextId, so the two are kept apart by request code.
			case 11:
				// Download and play when done
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())
					{
						int requestCode = NotificationIds.nextId();
						Playlist currentPlaylist = playlist;

						String trackName = selectedItem.title;

						Intent playIntent = new Intent("com.mivorio.dev842139.app994095.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev842139.app994095.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_MANAGER_PREFIX", Audio551903_PlaylistManager.getActionPrefix());
						if (trackName != null && !trackName.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev842139.app994095.extra.TITLE", trackName);
						}

						// Intent to load the playlist before playing
						Intent loadIntent = Audio551903_PlaylistManager.createLoadIntent(this, "Audio551903_playlist.json");
						playIntent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with the autoplay flag and intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent cacheIntent = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.mivorio.dev842139.app994095.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else
						{
							audioCacheService.downloadFile(selectedItem.uri);
						}
					}
				}
				break;

			case 13:
				// Remove
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				// Play track
				playTrack(position);
				break;

			case 16:
				// Pause track
				if (audioService != null && playlist != null && playlist.matchesPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.errorCount = 0;
					audioService.setPendingStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// Stop track
				if (audioService != null && playlist != null && playlist.matchesPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.errorCount = 0;
					audioService.setPendingStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				// Rewind track
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the playing track, rewind seeks the player to 0 and resets its saved
					// progress; for other tracks only the saved progress in the cache is reset,
					// which needs the cache service.
					if (playlist.matchesPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.errorCount = 0;
						audioService.setPendingStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete the downloaded file
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						if (audioCacheService == null)
						{
							Intent cacheIntent = new Intent("com.mivorio.dev842139.app994095.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev842139.app994095.extra.FROM_URI", selectedItem.uri);
							startService(cacheIntent);
						}
						else
						{
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Collapses the refresh action view, if there is one, and clears the deferred start.
	 */
	private void stopRefresh()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

	private void startRefresh()
	{
		// With no menu item yet, the refresh is only flagged, and onCreateOptionsMenu starts it
		// once the item exists; with an item, the action view expands and the flag is cleared.
		boolean start = refreshMenuItem == null;
		if (!start)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		refreshInProgress = start;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio551903_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the playlist can be expanded; a refresh flagged
		// before the menu existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				startRefresh();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		Playlist.RepeatMode repeat;
		Playlist.ShuffleMode shuffle;
		if (itemId == R.id.refresh)
		{
			// The scroll position is saved first because refreshList restores it when the expanded
			// list arrives.
			saveListPosition();
			expandPlaylist();

			handled = true;
		}
		else if (itemId == R.id.share)
		{
			// Uses the service's title unless it is the no-track placeholder, then appends the
			// current item's shareable uri. Otherwise it uses the playlist's current item, and
			// last of all the AppInfo text.
			String text = "";

			// Uses the service only once it is prepared; otherwise the playlist's current item
			// goes through getListeningText.
			if (audioService != null && audioService.isPrepared())
			{
				AudioItem current = null;
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0)
				{
					if (!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
				}
				current = audioService.getCurrentItem();
				if (current != null && current.hasShareableUri())
				{
					if (text.length() > 0)
						text += " ";
					text += current.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = getListeningText(playlist.getCurrentItem());
			}
			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(shareIntent);

			handled = true;
		}
		else if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			// handled stays false for the shuffle items, so the result comes from the superclass.
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;

			setShuffleMode(shuffle, null);
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			shuffle = Playlist.ShuffleMode.SHUFFLE;

			setShuffleMode(shuffle, null);
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			repeat = Playlist.RepeatMode.OFF;

			// The repeat items count as handled only when a playlist exists; otherwise the
			// superclass decides.
			if (playlist != null)
			{
				handled = true;

				setRepeatMode(repeat, null);
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			repeat = Playlist.RepeatMode.ONE_TRACK;

			if (playlist != null)
			{
				handled = true;

				setRepeatMode(repeat, null);
			}
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			repeat = Playlist.RepeatMode.ALL_TRACKS;

			if (playlist != null)
			{
				handled = true;

				setRepeatMode(repeat, null);
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Reshuffles the local list. The service's list is reshuffled only when sharesOrderWith reports
	 * it differs from the local one. The mode is saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String modeMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Every choice of SHUFFLE reshuffles the local list, even when it was already
			// shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Without a local playlist, same is false and the service's list is shuffled by
				// itself.
				boolean same = playlist != null ? servicePlaylist.sharesOrderWith(playlist) : false;
				if (!same)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the next getShuffleMode call sees the new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (modeMessage != null && modeMessage.length() > 0)
		{
			showToast(modeMessage);
		}
	}

	/**
	 * SEQUENTIAL sets the plain icon with the secondary tint; SHUFFLE keeps the current drawable
	 * and only switches to the primary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton btn = findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the shuffle and repeat radio items that match the current modes; a repeat mode
		// other than ONE_TRACK or ALL_TRACKS checks the off item.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.ShuffleMode shuffle = getShuffleMode();
				MenuItem shuffleItem = sub.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeat)
				{
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem repeatItem = sub.findItem(repeatItemId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Updates the service first, then the local playlist field, the icon and the saved REPEAT_MODE
	 * value; the toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String modeMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (modeMessage != null && modeMessage.length() > 0)
		{
			showToast(modeMessage);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ by
	 * the secondary or primary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			switch (mode)
			{
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button id; back or a tap
	 * outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes from requestWriteSettings. The grant is read again with
		// canWriteSettings rather than from resultCode, and a granted request resumes through
		// requestRingtone, which may then ask for storage permission.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					requestRingtone(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults)
	{
		// Request codes 1 to 3 are the ringtone types from requestRingtone; a grant sets the sound
		// for the pending track. The pending request is cleared afterwards in every case,
		// including denial and unknown codes.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 2:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create()
				;
			break;
		}

		case 3:
		{
			// Indeterminate progress dialog for a running lookup. Cancelling it cancels the task
			// and removes the dialog, so the next showDialog(3) creates it again.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancel the track info task and clean up
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2:
			// Each section shows its heading, divider line and text only when its value is
			// non-empty; otherwise all three are hidden.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle :
						getString(R.string.track_has_no_title)
						);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// text; before that, scrollTo has no content height to move in.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			// Starts the lookup for the stored item: InfoFetcher for a live stream whose uri
			// differs from lastBadHtml, AssetInfoTask for a bundled asset, and CacheTask for
			// anything else. A live stream whose uri equals lastBadHtml gets
			// Audio551903ResetRunnable posted instead.
			if (trackInfoItem != null)
			{
				final AudioItem item = trackInfoItem;
				if (item.trackType.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						InfoFetcher.TrackLoadListener listener = new Audio551903PlaylistListener(this, item);
						InfoFetcher task = new InfoFetcher(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						handler.post(new Audio551903ResetRunnable(this, item));
					}
				}
				else
				{
					trackInfoItem = item;
					InfoCallback listener = new Audio551903InfoListener(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try
						{
							String trackUri = item.uri;
							String assetFolderName = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
							// or empty folder, or no playlist yet after a rotation, uses the uri
							// alone.
							String path = assetFolderName != null && !"".equals(assetFolderName) ?
								assetFolderName + "/" + trackUri :
								trackUri;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which the catch below handles.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								// If the asset cannot be opened, the lookup is dropped. In a later
								// message, after this prepare call returns, the dialog is removed
								// and a toast tells of the failure.
								handler.post(new Audio551903ToastRunnable(this));
							}
						}
					}
					else
					{
						CacheTask task = new CacheTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no item to look up, the progress dialog is removed in a later message,
				// after this prepare call has returned.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending lookup is saved only while one is running, so onCreate can show the progress
		// dialog again.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the view only while the dialog is showing; otherwise
		// the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Saved under this key because the flag means start the refresh animation once the menu
		// item exists.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Sets up views and listeners, restores saved state, then gets the playlist: a load request to
	 * the manager if it can be expanded, a list built from resources otherwise, or nothing new
	 * while the manager is already loading or expanding. Services and receivers are connected
	 * later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio551903_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from the root of its layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager= new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
		{
			appLabelId = AppInfo.getLabelId(this);
		}

		boolean showingInfo = false;
		if (savedInstanceState != null)
		{
			showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup still pending at save time counts as showing info for the age choice below.
			showingInfo = showingInfo || trackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity does not
		// replay the request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingAutoScroll = false;

		if (!Audio551903_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio551903_track_types,
				R.array.Audio551903_track_files);

			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;

				// Get maximum age in milliseconds of saved playlist
				long maxAgeMillis = !showingTrackInfo && !showingInfo ? 86400000L : 0L;

				// Load the saved playlist
				Intent playlistIntent = new Intent("com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.action.LOAD", null, this, Audio551903_PlaylistManager.class);
				playlistIntent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME", "Audio551903_playlist.json");
				playlistIntent.putExtra("com.mivorio.dev842139.app994095.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(playlistIntent);
			}
			else
			{
				// A non-expandable playlist is built directly from the resource arrays, with no
				// manager round trip. Like expandPlaylist, it uses the class name as ownerClassName.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio551903/playlist_3";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
					this,
					R.array.Audio551903_track_files,
					R.array.Audio551903_track_titles,
					R.array.Audio551903_track_descriptions,
					R.array.Audio551903_track_types
				);
				resourceBuilder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				this.playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio551903_track_types,
					R.array.Audio551903_track_files);
				this.needRefreshAction = playlistExpandable;
			}

			// The manager is already busy, so this only restores the refresh indicator; the result
			// arrives through PlaylistManagerReceiver.
			if (Audio551903_PlaylistManager.isExpanding(this))
			{
				startRefresh();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.load();

		// The current display rotation is stored in lastRotation.
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
			lastRotation = d.getRotation();

		// -1 makes applyToolbarTheme take its colors from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.load();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
	{
		// A swatch of -1 leaves the controls background unchanged; the foreground color is still
		// applied, where -1 again means the theme's color.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(foregroundColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Looks up the seek bar again on every call. When the service is on this playlist it sets
	 * range, position, duration and title and starts progressUpdater while playing; otherwise it
	 * disables the bar, zeroes both times, shows the no_track title and stops the blink.
	 */
	private void updateSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when its view is not cached, no text is stored,
					// or the placeholder is showing, so an error message set earlier can stay.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String position = "0:00";
					int audioPosition = audioService.getPosition();
					if (audioPosition != -1)
					{
						seekBar.setProgress(audioPosition);
						position = TimeFormatter.format(audioPosition);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(position);

					String duration = "0:00";
					int audioDuration = audioService.getDuration();
					if (audioDuration != -1)
					{
						duration = TimeFormatter.format(audioDuration);
					}
					setTotalTimeText(duration);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek the player, and only while the service is still on
						// this playlist; programmatic setProgress calls arrive with fromUser
						// false.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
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

				// The pause button shows only while the service is actually playing.
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The scroll position is written on every pause so refreshList can restore it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Write the current list position
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.resume();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds AudioService with a START intent unless a binding exists or is pending, binds the
	 * cache service, and registers the three receivers with LocalBroadcastManager. Each receiver
	 * field doubles as its registered flag, so repeated starts do not register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get the current playback preference
		playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev842139.app994095.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app994095.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			// bindService returns true when the binding was accepted, so cacheBound is true before
			// onServiceConnected runs.
			cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Register the AudioServiceReceiver to listen for player broadcasts
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994095.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994095.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994095.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994095.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994095.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Register the SetRingtoneReceiver for feedback from the SetRingtoneService
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app994095.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Register the PlaylistManagerReceiver to listen for playlist manager broadcasts
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, then cancels the sync
	 * task, unbinds both services and unregisters all three receivers. The cached seek bar and
	 * title views are dropped so the next start looks them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio551903_PlaylistManager.isSavingOrExpanding(this))
		{
			// Save the current playlist
			savePlaylistToFile();
		}

		// Cancel the cache sync task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || bindRequested)
		{
			// A binding that is only requested is unbound too, since bindService already
			// registered the connection.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister the AudioServiceReceiver
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the SetRingtoneReceiver
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the PlaylistManagerReceiver
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		// The label is left visible; the blink starts again when the service reconnects while paused.
		stopBlink();
		blinkTimer.stop();

		stopRefresh();
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled before the service reference is dropped and the activity
		// is destroyed.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
