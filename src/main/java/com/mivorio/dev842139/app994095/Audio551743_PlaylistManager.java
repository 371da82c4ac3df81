/*
 * Runs playlist loading, expanding and saving as an IntentService: requests arrive as intents
 * handled one at a time on its worker thread, and results go out as local broadcasts carrying a
 * filename, playlist id or status name. The playlist last loaded or expanded sits in a static
 * field that expansion builds on and saving writes out. Every status change is also committed to
 * private SharedPreferences, so static helpers such as isLoading can read progress from any
 * context without a service instance. A CANCEL request acts in onStartCommand on the main thread
 * by flagging the loader and builder the worker is using, and the worker checks those flags after
 * each step.
 */
package com.mivorio.dev842139.app994095;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551743_PlaylistManager extends IntentService {
   /**
    * Builds a LOAD request with a max age of 0, which turns off the staleness check in
    * loadPlaylist, so the file is read however old it is.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio551743_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   private static final String ACTION_PREFIX = "com.mivorio.dev842139.app994095.Audio551743.PlaylistManager.";
   // Extras use a shorter prefix than actions and broadcasts
   private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app994095.PlaylistManager.";
   /**
    * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist; a
    * successful LOAD or EXPAND replaces it and SAVE writes it out.
    */
   private static Playlist currentPlaylist;
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   private static final String SAVED_STATUS_PREFS_KEY = "STATUS";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   /**
    * Preferences file where setStatus persists the status under SAVED_STATUS_PREFS_KEY and where
    * getStatus reads it back.
    */
   private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev842139.app994095.Audio551743.PlaylistManager";
   private LocalBroadcastManager broadcastManager;
   private volatile PlaylistStatus status;
   /**
    * loader and builder are created on the worker thread but cancelled from onStartCommand or
    * onDestroy on the main thread; volatile makes the latest object visible there.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder builder;
   /**
    * Set by a CANCEL request and never reset in this class, so any LOAD or EXPAND this instance
    * handles afterwards is reported as cancelled.
    */
   private volatile boolean cancelled;

   public Audio551743_PlaylistManager() {
      super("Audio551743_PlaylistManager");
      // status starts as UNKNOWN here but is not written to preferences until the first setStatus,
      // so getStatus may still return a value stored earlier.
      status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Returns the playlist, or null with status set to the reason (ERROR_LOADING, STALE or
    * NOT_FOUND); after a cancelled header read status is left as the caller set it. The loader is
    * kept in the field so a cancel can reach it mid-read.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      loader = new Playlist.PlaylistLoader();
      if (loader == null) {
         return null;
      }
      Playlist playlist;
      try {
         long now = System.currentTimeMillis();
         loader.open(this, filename);
         // A cancelled header read returns null without changing status, so it stays as set by the
         // caller; a failed one is a load error.
         if (loader.isCancelled() || loader.hasFailed()) {
            playlist = null;
            if (loader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } else {
            long age = now - loader.timestamp;
            // A maxAge of 0 or less skips the check. With maxAge one day (86,400,000 ms) and a
            // timestamp two days old, age is 172,800,000, so status becomes STALE and the tracks
            // are not read; a timestamp in the future (age < 0) also counts as stale.
            if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
               playlist = null;
               setStatus(PlaylistStatus.STALE);
            } else {
               // FRESH is set and AudioService is told before onHandleIntent checks for
               // cancellation, which can still replace this with CANCELLED_LOADING.
               playlist = loader.read(this);
               setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            }
         }
      } catch (FileNotFoundException e) {
         playlist = null;
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         playlist = null;
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
   }

   /**
    * Sets SAVED and sends the saved broadcast on success; a null playlist, a null or empty
    * filename, or a write that throws gives ERROR_SAVING and an error broadcast instead.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if ((playlist == null) || (filename == null) || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      // The loader field now wraps this playlist, so the cancel paths in onStartCommand and
      // onDestroy see the save's loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
         return;
      }
      try {
         loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastSaved(filename);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) {
         return;
      }
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // A missing max-age extra means one day; createLoadIntent always sends 0 instead.
         long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
         // Status is set before broadcastError because the error broadcast carries the status
         // name.
         if ((filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }

         Playlist loadResult = loadPlaylist(filename, maxAge);
         // Checked after the load returns, so a playlist already read is discarded and
         // CANCELLED_LOADING overwrites whatever status the load set.
         if (cancelled || (((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled())))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }
         if (loadResult != null) {
            if (loadResult != null) {
               Intent reply = new Intent();
               reply.setAction(BROADCAST_PLAYLIST_LOADED);
               reply.addCategory(Intent.CATEGORY_DEFAULT);
               // The playlist becomes the shared current one before receivers hear of it, so they
               // can fetch it with getCurrentPlaylist.
               currentPlaylist = loadResult;
               reply.putExtra(EXTRA_FILENAME, filename);
               reply.putExtra(EXTRA_PLAYLIST_ID, loadResult.id);
               broadcastManager.sendBroadcast(reply);
            }
            return;
         }
         Intent reply = new Intent();
         reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
         reply.addCategory(Intent.CATEGORY_DEFAULT);
         // The status tells receivers why there is no playlist: STALE, NOT_FOUND or ERROR_LOADING.
         reply.putExtra(EXTRA_STATUS, status.name());
         reply.putExtra(EXTRA_FILENAME, filename);
         broadcastManager.sendBroadcast(reply);
         return;
      }
      if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);
         // Expansion works on the current playlist, so a successful LOAD or a setCurrentPlaylist
         // call must come first.
         Playlist originalPlaylist = currentPlaylist;
         if (originalPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         String playlist_id = originalPlaylist.id;
         // Each of the four array ids must be supplied: a missing extra gives 0, which is never a
         // valid resource id, and getStringArray throws Resources.NotFoundException for it.
         int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // A null filename passes this test, since only the empty string is excluded; savePlaylist
         // then rejects it with ERROR_SAVING.
         boolean save_after_expanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
         Playlist playlist;
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
         } else if (originalPlaylist != null) {
            Resources res = getResources();
            if (res == null) {
               playlist = null;
            } else {
               // Kept in the field so CANCEL or onDestroy can stop it; it starts from the
               // original's id and title, copies the remaining metadata and adds the tracks from
               // the four arrays.
               builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
               if (builder == null) {
                  playlist = null;
               }
               else {
                  String[] files = res.getStringArray(files_res_id);
                  String[] titles = res.getStringArray(titles_res_id);
                  String[] descriptions = res.getStringArray(descriptions_res_id);
                  String[] track_types = res.getStringArray(track_types_res_id);
                  //noinspection ConstantConditions
                  builder.description = originalPlaylist.description;
                  builder.author = originalPlaylist.author;
                  builder.category = originalPlaylist.category;
                  builder.imageName = originalPlaylist.imageName;
                  playlist = builder.addTracks(files, titles, descriptions, track_types).build();
               }
            }
         } else {
            playlist = null;
         }
         // Checked after build returns, so a cancel during addTracks or build discards any result.
         if ((builder != null) && (builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist_id);
            return;
         }
         if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(originalPlaylist);
            if (playlist != null) {
               Intent reply = new Intent();
               reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
               reply.addCategory(Intent.CATEGORY_DEFAULT);
               // A following SAVE therefore writes the expanded playlist, not the original.
               currentPlaylist = playlist;
               reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               broadcastManager.sendBroadcast(reply);
            }
            // Runs in the same worker call after the EXPANDED broadcast, so receivers hear
            // EXPANDED before SAVED or the error.
            if (save_after_expanding) {
               savePlaylist(playlist, filename);
            }
         } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist_id);
         }
         return;
      }
      if (ACTION_SAVE.equals(action)) {
         // Writes whatever current playlist LOAD or EXPAND left; with none, savePlaylist reports
         // ERROR_SAVING.
         setStatus(PlaylistStatus.SAVING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(currentPlaylist, filename);
         return;
      } else {
         // CANCEL already took effect in onStartCommand, so on the worker it does nothing.
         if (ACTION_CANCEL.equals(action)) {
            return;
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if ((intent != null) && "com.mivorio.dev842139.app994095.Audio551743.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         cancelled = true;
         if (loader != null) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
         }
         if (builder != null) {
            builder.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Every change is committed to preferences as well, so the static getters see it from other
    * components.
    */
   private void setStatus(PlaylistStatus new_status) {
      status = new_status;
      saveStatus(SAVED_STATUS_PREFS_KEY, new_status);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While status is SAVING the loader is left alone, so a save under way is not switched to
      // cancelled; a builder is cancelled whenever it is pending or running.
      if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
         loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }
      if ((builder != null) && ((builder.isPending()) || (builder.isRunning()))) {
         builder.cancel();
      }
      super.onDestroy();
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
      if (prefs == null) {
         return;
      }
      SharedPreferences.Editor editor = prefs.edit();
      if (editor == null) {
         return;
      }
      editor.putString(key, status.name());
      // commit writes synchronously on the calling thread, so the stored status is in place before
      // the broadcast that follows it.
      editor.commit();
   }

   private void broadcastSaved(String filename) {
      Intent reply = new Intent();
      reply.setAction(BROADCAST_PLAYLIST_SAVED);
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      reply.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(reply);
   }

   /**
    * Filename and playlist id are added only when non-null; receivers learn the cause from the
    * status name, which callers set just before calling.
    */
   private void broadcastError(String filename, String playlist_id) {
      Intent reply = new Intent();
      reply.setAction(BROADCAST_ERROR);
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      reply.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         reply.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlist_id != null) {
         reply.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
      }
      broadcastManager.sendBroadcast(reply);
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * EXPANDING counts here and also in isSaving.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
    * makes Enum.valueOf throw IllegalArgumentException.
    */
   private static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
      if ((prefs != null) && (prefs.contains(SAVED_STATUS_PREFS_KEY))) {
         status = Enum.valueOf(PlaylistStatus.class, prefs.getString(SAVED_STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * Actions and broadcast names share this prefix; extras use EXTRA_PREFIX instead.
    */
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }
}
