package com.mivorio.dev798675.app1001144;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev798675.app1001144.Playlist.PlaylistExpander;
import com.mivorio.dev798675.app1001144.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE one intent at a time on its worker thread. Each
 * status change is also stored in SharedPreferences, so readStatus and the is* helpers can report
 * progress without binding to the service. CANCEL is handled in onStartCommand because that runs
 * on the main thread and can reach the job currently inside onHandleIntent.
 */
public class Audio558689_PlaylistManager extends IntentService {
   // Playlist to/from the file
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
    * the main thread to cancel.
    */
   private volatile PlaylistLoader playlistFile;
   private volatile PlaylistExpander expander;

   /**
    * Set only by CANCEL and never cleared in this class, so every later LOAD and EXPAND handled by
    * the same instance is reported as cancelled.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcaster;
   private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

   public Audio558689_PlaylistManager() {
      super("Audio558689_PlaylistManager");
   }
   
   /**
    * Creates an Intent to load a Playlist from a file.
    *
    * @param context any Context
    * @param filename the Filename containing the Playlist to open
    * @return an Intent that can launch this service to load the Playlist.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager.action.LOAD", null, context,
                                 Audio558689_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here always
      // load. Without this extra, onHandleIntent falls back to 86400000 ms, which is one day.
      intent.putExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }
   
   /**
    * Returns the loaded Playlist, or null when the file is stale, cancelled, failed, missing or
    * unreadable. The status field records which case happened. Does file I/O, so call it only from
    * the worker thread.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      // Value to calculate and return
      Playlist playlist = null;
      
      // Get at least an empty PlaylistFile object to work with
      playlistFile = new PlaylistLoader();
      if (playlistFile != null) {
         try {
            // Get the system time at the start
            final long now = System.currentTimeMillis();

            // Check the Playlist file
            playlistFile.load(this, filename);
            // A failed load sets ERROR_LOADING. The caller then reports either CANCELLED_LOADING
            // or PLAYLIST_NOT_LOADED.
            if (playlistFile.isCancelled() || playlistFile.hasError()) {
               // If it has been cancelled or has failed, return no Playlist
               if (playlistFile.hasError()) {
                  setStatus(PlaylistManagerStatus.ERROR_LOADING);
               }
               return playlist;
            }
            
            // Check how long ago it was fetched
            final long elapsedTime = now - playlistFile.lastModified;
            // Staleness applies only when maxAge is positive. A negative elapsed time, meaning a
            // timestamp in the future, also counts as stale. Example: with maxAge 86400000 and a
            // file stamped 90000000 ms ago, the file is stale; with maxAge 0 it never is.
            final boolean stale = (maxAge > 0) && ((elapsedTime < 0)
                                                   || (elapsedTime > maxAge));
  
            // If stale, set the status accordingly and don't bother loading
            if (stale) {
               // The playlist stays null, so the caller sends PLAYLIST_NOT_LOADED with status
               // STALE.
               setStatus(PlaylistManagerStatus.STALE);
            }
            else {
               // Load up the Playlist and set the status to ready
               playlist = playlistFile.createPlaylist(this);
               setStatus(PlaylistManagerStatus.FRESH);

               // Add the Playlist to the AudioService
               AudioService.playlistLoaded(playlist);
            }
         }
         catch (FileNotFoundException e) {
            // File is not found, so set error status and keep null Playlist
            setStatus(PlaylistManagerStatus.NOT_FOUND);
         }
         catch (IOException e) {
            // Something went wrong trying to load the file, so set error status
            // and keep null Playlist
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
         }
      }
      
      return playlist;
   }
   
   /**
    * Reads the status persisted by setStatus and returns UNKNOWN if none was ever written.
    * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
    */
   static PlaylistManagerStatus readStatus(ContextWrapper context) {
      PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
      final SharedPreferences p = context.getSharedPreferences(
         "com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager", Context.MODE_PRIVATE);
      if ((p != null) && p.contains("STATUS")) {
         // Convert the status from string to enumeration value
         final String s = p.getString("STATUS",
                                      PlaylistManagerStatus.UNKNOWN.name());
         result = PlaylistManagerStatus.valueOf(s);
      }
      return result;
   }

   public static String getActionPrefix() {
      return "com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager.";
   }

   /**
    * Setter for the current Playlist.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
   
   /**
    * Every failure path here ends in an ERROR broadcast that carries the filename. On success it
    * sends PLAYLIST_SAVED and returns early, which skips the error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      // An invalid Playlist or filename is an error
      if ((playlist == null) || (filename == null) || "".equals(filename)) {
         setStatus(PlaylistManagerStatus.ERROR_SAVING);
      }
      else {
         setStatus(PlaylistManagerStatus.SAVING);

         // Create a PlaylistFile for the Playlist to work with
         playlistFile = new PlaylistLoader(playlist);
         if (playlistFile == null) {
            return;
         }
         
         try {
            // Save the file
            playlistFile.save(this, filename);
            setStatus(PlaylistManagerStatus.SAVED);

            // Send out a "saved" broadcast. This tells other things that the
            // current Playlist has been saved.
            final Intent savedIntent = new Intent();
            savedIntent
               .setAction("com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(savedIntent);
            return;
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
         }
      }

      // If not saved, broadcast the error
      broadcastError(filename, null);
   }
   
   /**
    * commit() writes synchronously, so readStatus called from any component sees the new value as
    * soon as this returns.
    */
   private void setStatus(PlaylistManagerStatus newStatus) {
      // Store the new status into the status field
      status = newStatus;
      
      // Save it to the shared preferences
      final SharedPreferences p = getSharedPreferences(
         "com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager", Context.MODE_PRIVATE);
      if (p != null) {
         final SharedPreferences.Editor e = p.edit();
         if (e != null) {
            e.putString("STATUS", newStatus.name());
            e.commit();
         }
      }
   }
   
   /**
    * The STATUS extra comes from the status field, so call setStatus before calling this.
    */
   private void broadcastError(String filename, String playlistId) {
      // Send out an "error" broadcast
      final Intent errorIntent = new Intent();
      errorIntent.setAction("com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         errorIntent.putExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         errorIntent.putExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcaster.sendBroadcast(errorIntent);
   }

   /**
    * Getter for the current Playlist.
    * 
    * @return current Playlist
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
   }

   /**
    * EXPANDING also counts as loading here.
    */
   static boolean isLoading(ContextWrapper context) {
      final PlaylistManagerStatus s = readStatus(context);
      return (s == PlaylistManagerStatus.LOADING)
         || (s == PlaylistManagerStatus.EXPANDING);
   }

   /**
    * EXPANDING also counts as saving here.
    */
   static boolean isSaving(ContextWrapper context) {
      final PlaylistManagerStatus s = readStatus(context);
      return (s == PlaylistManagerStatus.SAVING)
         || (s == PlaylistManagerStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Marks an unfinished load or save as cancelled when the service is torn down. While the
      // status is SAVING, the loader is left untouched.
      if ((status != PlaylistManagerStatus.SAVING)
            && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
         playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
      }
      if ((expander != null) && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.FILENAME");
            // Defaults to one day (86400000 ms) when the extra is absent; a value of 0 or less
            // disables the staleness check.
            final long maxAge = intent.getLongExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
            Playlist playlist = null;
               
            if ((filename == null) || "".equals(filename)) {
               // If filename is empty, this is an error
               setStatus(PlaylistManagerStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else {
               // Load the Playlist unless the file is stale
               playlist = loadPlaylist(filename, maxAge);

               // Unless cancelled, send out a broadcast based on result status
               if (cancelled
                     || ((playlistFile != null) && playlistFile.isCancelled())
                     || (expander != null) && expander.isCancelled()) {
                  setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null) {
                  if (playlist != null) {
                     // Send out a "loaded" broadcast
                     final Intent loadedIntent = new Intent();
                     loadedIntent
                        .setAction("com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      
                     // Update current Playlist
                     currentPlaylist = playlist;
                     
                     // Send ID so recipient knows the Playlist loaded is current
                     loadedIntent.putExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.FILENAME", filename);
                     loadedIntent.putExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcaster.sendBroadcast(loadedIntent);
                  }
               }
               else {
                  // Send out a "not loaded" broadcast
                  final Intent didNotLoadIntent = new Intent();
                  didNotLoadIntent
                     .setAction("com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  didNotLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // STATUS tells receivers why nothing loaded: for example STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  didNotLoadIntent.putExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.STATUS", status.name());
                  didNotLoadIntent.putExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.FILENAME", filename);
                  broadcaster.sendBroadcast(didNotLoadIntent);
               }
            }
         }
         else if ("com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
            // playlist in the middle of an expand.
            final Playlist playlist = currentPlaylist;
            String playlistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int typesResId = 0;
            String filename = null;
            boolean savePlaylist = false;
            if (playlist != null) {
               playlistId = playlist.id;
               // A missing extra leaves 0, which is not a valid resource ID, so getStringArray
               // below throws Resources.NotFoundException.
               filesResId = intent.getIntExtra(
                  "com.mivorio.dev798675.app1001144.PlaylistManager.extra.FILES_RES_ID", 0);
               titlesResId = intent.getIntExtra(
                  "com.mivorio.dev798675.app1001144.PlaylistManager.extra.TITLES_RES_ID", 0);
               descriptionsResId = intent.getIntExtra(
                  "com.mivorio.dev798675.app1001144.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               typesResId = intent.getIntExtra(
                  "com.mivorio.dev798675.app1001144.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               filename = intent.getStringExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.FILENAME");
               // A null filename passes this check; savePlaylist then rejects it with
               // ERROR_SAVING.
               savePlaylist = !"".equals(filename) && intent.getBooleanExtra(
                  "com.mivorio.dev798675.app1001144.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false);

               Playlist expanded = null;
               if (cancelled) {
                  // If cancelled, send the status and the playlist id
                  setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
               }
               else if (playlist != null) {
                  final Resources r = getResources();
                  if (r != null) {
                     // Get at least an empty PlaylistExpander object to work with
                     expander = new PlaylistExpander(playlist.id, playlist.title);
                     if (expander != null) {
                        // Extract the parts from the resource ID arguments
                        final String[] files = r.getStringArray(filesResId);
                        final String[] titles = r.getStringArray(titlesResId);
                        final String[] descriptions = r.getStringArray(descriptionsResId);
                        final String[] types = r.getStringArray(typesResId);

                        // Prepare the expander by giving it the details from the
                        // playlist we're editing
                        expander.description = playlist.description;
                        expander.info = playlist.info;
                        expander.creator = playlist.creator;
                        expander.annotation = playlist.annotation;
                        
                        // Expand the file list with the details and take the
                        // resulting Playlist from the expander
                        expanded = expander.expand(files, titles, descriptions, types).getPlaylist();
                     }
                  }
               }

               // expander.cancel() from the main thread can end expand early, so the cancel is
               // checked before the result is trusted.
               if (expander != null && expander.isCancelled()) {
                  // If cancelled, send out a broadcast
                  setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expanded != null) {
                  setStatus(PlaylistManagerStatus.EXPANDED);
                  
                  // Notify the AudioService
                  AudioService.playlistExpanded(expanded);
                  
                  // Send out an "expanded" broadcast
                  if (expanded != null) {
                     final Intent expandedIntent = new Intent();
                     expandedIntent
                        .setAction("com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      
                     // Now place the result on the "EXPANDED" broadcast
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     broadcaster.sendBroadcast(expandedIntent);
                  }
                  
                  // If requested, save it
                  if (savePlaylist) {
                     // Runs after the EXPANDED broadcast, so the status moves on to SAVING and
                     // then to SAVED or ERROR_SAVING.
                     savePlaylist(expanded, filename);
                  }
               }
               else if (!cancelled) {
                  // If not expanded, broadcast an error
                  setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else {
               // Without a current Playlist there is nothing to expand
               setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Saves whatever is current at this moment; if that is null, savePlaylist reports
            // ERROR_SAVING.
            final Playlist editedPlaylist = currentPlaylist;
            final String filename = intent.getStringExtra("com.mivorio.dev798675.app1001144.PlaylistManager.extra.FILENAME");
            savePlaylist(editedPlaylist, filename);
         }
         else if ("com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager.action.CANCEL".equals(action)) {
            // Ignore this. Cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if ((intent != null)
            && "com.mivorio.dev798675.app1001144.Audio558689.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         // Read by onHandleIntent on the worker thread.
         cancelled = true;
         if (playlistFile != null) {
            playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         // onDestroy repeats the loader and expander cancellation. The CANCEL intent is still
         // queued by super, and onHandleIntent ignores it.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
