/*
 * Runs playlist work on the IntentService worker thread: load intents read a playlist file through
 * PlaylistLoader, expand intents build a fuller playlist from four string-array resources through
 * PlaylistExpander, and save intents write the current playlist to a file. Each step records a
 * PlaylistManagerStatus both in a field and in private SharedPreferences, so static helpers can
 * check progress from any ContextWrapper. Results go out as local broadcasts with filename,
 * playlist id or status extras. The static currentPlaylist links the steps: load and expand
 * replace it, while expand and save read it, so an expand needs an earlier load or
 * setCurrentPlaylist call. Cancel intents are handled in onStartCommand on the main thread, which
 * sets flags the worker checks once each step finishes.
 */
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

public class Audio559135_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast read
     * it, so it must be set before either is sent. It is volatile because onDestroy reads it on
     * the main thread while the worker writes it.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save. onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread while the worker uses it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand. The load and expand branches test it after
     * their work, so they report a cancellation instead of a result.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist stays readable between intents and through the static accessors
     * while no instance is handling work.
     */
    private static Playlist currentPlaylist;

    public Audio559135_PlaylistManager() {
        super("Audio559135_" + "PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev798675.app1001144.Audio559135" + ".PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev798675.app1001144.Audio559135.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.mivorio.dev798675.app1001144.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev798675.app1001144.Audio559135" + ".PlaylistManager.broadcast.";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Used only when a load intent has no max-age extra. createLoadIntent always supplies 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY; // 1 day in milliseconds

    /**
     * Creates an intent for use when loading a Playlist using this IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio559135_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip its staleness test, so a load started from this
        // intent uses the file whatever its age.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    /**
     * Attempts to load and return a Playlist from the specified file
     *
     * @param filename     The file containing the playlist definition
     * @param maxAgeMilliSecs The maximum age, in milliseconds, of the file if the playlist is to be used - otherwise null is returned
     * @return The newly loaded playlist, or <code>null</code> if there was an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        PlaylistManagerStatus finalStatus = PlaylistManagerStatus.ERROR_LOADING;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(Audio559135_PlaylistManager.this, filename);
                // For example, a file last modified 25 hours before now gives an age of 90,000,000
                // ms.
                long age = now - loader.lastModified;
                // A failed load sets ERROR_LOADING, and the caller decides between
                // CANCELLED_LOADING and a PLAYLIST_NOT_LOADED broadcast that carries the status.
                if (loader.isCancelled() || loader.hasError()) {
                    // the load was cancelled or interrupted, nothing to return
                    if (loader.hasError()) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // With the one-day default of 86,400,000 ms, that 90,000,000 ms age is stale and
                // returns null. A negative age means the modification time is later than now, and
                // that is also treated as stale.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    // The file is too old to use
                    setStatus(PlaylistManagerStatus.STALE);
                    return null;
                }
                // AudioService is told about the new playlist here, before onHandleIntent checks
                // for cancellation. A load cancelled at this point has therefore still been passed
                // on, even though the broadcast reports CANCELLED_LOADING.
                result = loader.createPlaylist(Audio559135_PlaylistManager.this);
                setStatus(PlaylistManagerStatus.FRESH);
                AudioService.playlistLoaded(result);
                return result;
            } catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND. Any other IOException keeps the
                // ERROR_LOADING default set at the start.
                finalStatus = PlaylistManagerStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(finalStatus);
        }
        return result;
    }

    /**
     * Retrieves the current status of the PlaylistManager
     * @param context A calling context
     * @return A PlaylistManagerStatus
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Only setStatus writes this key, and it always stores name(), so valueOf turns the
            // text back into the same constant.
            result = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the specified file. If the save is successful a
     * PLAYLIST_SAVED broadcast intent is generated. Otherwise an ERROR broadcast intent
     * is generated.
     *
     * @param playlist The playlist to save.
     * @param fileName The name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name fails at once with ERROR_SAVING and an
        // error broadcast. The loader is not touched in that case.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVING);
        // This replaces the loader field with one that wraps the playlist. That is why onDestroy
        // leaves the loader alone while the status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(Audio559135_PlaylistManager.this, fileName);
            // SAVED is stored before the broadcast, so a receiver that calls getStatus already
            // sees it.
            setStatus(PlaylistManagerStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }

    }

    /**
     * Updates memory and persists the status of the PlaylistManager
     *
     * @param status The new status
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is persisted before any broadcast
                // that follows. Static getStatus callers then never read an older value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller sets the failure status first and only
        // then calls this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context A calling context
     * @return <code>true</code> if the PlaylistManager is currently expanding, <code>false</code> otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so this works from any
        // component without a reference to the service.
        if (getStatus(context) == PlaylistManagerStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param context A calling context
     * @return <code>true</code> if the PlaylistManager is currently loading or expanding a playlist, <code>false</code> otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        if (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param context A calling context
     * @return <code>true</code> if the PlaylistManager is currently expanding or saving a playlist, <code>false</code> otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        if (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so only a pending or running
        // load is marked CANCELLED. Any pending or running expansion is cancelled in every case.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Processes an intent in the IntentService worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, the age limit defaults to one day. A value of 0 turns the
            // age check off.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            Playlist result = null;
            // An empty or missing file name fails before the loader is created, with ERROR_LOADING
            // and no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            result = loadPlaylist(filename, maxAgeMilliSecs);
            // Cancellation wins over a result. A playlist that finished loading is still reported
            // as CANCELLED_LOADING and does not become currentPlaylist if a cancel arrived.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                if (result != null) {
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, as set in loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            Playlist result = null;
            // Takes a local copy of the static playlist, so a later call to setCurrentPlaylist
            // cannot change which playlist this expansion uses.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // A cancel that arrives before this intent is handled skips the expansion but still
            // reports CANCELLED_EXPANDING with the playlist id.
            if (cancelled) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                result = null;
            } else {
                if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            // Callers must supply all four array resource ids. Any missing one is
                            // read as 0 and passed to getStringArray.
                            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied from the loaded playlist because the expander is
                            // built only from id and title.
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.readTime = playlist.readTime;

                            result = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }
            }
            // An expander cancelled during expand wins over any result it returned, so nothing
            // replaces currentPlaylist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                if (result != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    AudioService.playlistExpanded(result);
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs only when the flag is true. An empty name is skipped, but a
                    // missing (null) name still reaches savePlaylist, which reports ERROR_SAVING.
                    String saveToFileName = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(saveToFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        savePlaylist(result, saveToFileName);
                    }
                    return;
                } else if (!cancelled) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again or replaces it with ERROR_SAVING when the playlist or
            // file name is missing.
            setStatus(PlaylistManagerStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        }
        else if (ACTION_CANCEL.equals(action)) {
            // All cancel work was already done in onStartCommand. This queued copy only needs to
            // reach the worker and be ignored.
            return;
        }
    }

    /**
     * Override to handle special intents sent to the currently running Service
     * @param intent The intent being sent
     * @param flags Intent flags
     * @param startId An id for referencing the intent
     * @return An int representing how to handle the Service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Shut down expansion - must execute on current thread
                // otherwise it won't be cancelled until onHandleIntent()
                // gets processed on the worker thread
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // expander again and, unless the status is SAVING, marks a pending or running
                // loader CANCELLED.
                stopSelf();
            }
        }
        // Passing every intent on, cancels included, lets IntentService queue it for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
