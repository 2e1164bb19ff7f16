/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome to the app through LocalBroadcastManager. Each step is recorded
 * with setStatus, which writes the status name to shared preferences so other components can poll
 * it through readStatus, isLoading, isExpanding and isSaving. The last loaded or expanded playlist
 * is kept in a static field that expand and save both work on, so a load or setCurrentPlaylist
 * must come first. Cancel is handled on the main thread in onStartCommand, which flags the running
 * loader or expander while the worker is busy.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio558599_PlaylistManager extends IntentService {

    // actions
    private static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";
            
    // broadcasts
    private static final String MESSAGE_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String MESSAGE_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String MESSAGE_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String MESSAGE_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for failures and cancellations of all three jobs, except a load that ends without a
     * playlist, which sends PLAYLIST_NOT_LOADED instead.
     */
    private static final String MESSAGE_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    /**
     * Extras use this prefix, while actions and broadcasts use getActionPrefix, so the two
     * families of strings do not share a namespace.
     */
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev798675.app1001144.PlaylistManager.";

    // intent extras
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER + "extra.FILENAME";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist; when the extra is absent,
     * the load branch uses a one-day limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistManagerStatus name on error and not-loaded broadcasts; receivers can turn
     * it back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS = PLAYLIST_MANAGER + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER + "extra.PLAYLIST_ID";

    /**
     * Status lives under this preferences file and key, so readStatus in any component of the app
     * sees what setStatus last committed.
     */
    private static final String STATUS_PREFS_NAME = "com.mivorio.dev798675.app1001144.Audio558599.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";

    /**
     * Static, so it outlives single intents and service instances within the process; written on
     * the worker thread after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand and tested by the load and expand branches.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcast helpers
     * can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    // builds the intent that loads the given playlist file regardless of its age
    static Intent createLoadIntent(final Context context, final String playlistFile) {
        Intent intent = new Intent(Audio558599_PlaylistManager.ACTION_LOAD, null, context, Audio558599_PlaylistManager.class);
        intent.putExtra(Audio558599_PlaylistManager.EXTRA_FILENAME, playlistFile);
        // A zero maximum age makes loadPlaylist skip the staleness test, so this intent accepts a
        // file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null on cancel, parse error, stale, missing or unreadable file. Cancel leaves the
     * status as the caller set it, which is LOADING; a parse error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {

        // load file in current thread

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        Playlist playlist = null;
        try {
            // Time is read before parsing, so the file's age is measured from when the load
            // started.
            long now = System.currentTimeMillis();
            // load it, this will throw an exception if the file wasn't found or if an error
            //  occurred
            loader.load(this, filename);
            // check load status
            if (loader.isCancelled() || loader.hasError()) {
                // canceled or had an error parsing the file
                if (loader.hasError()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } else {
                // age of the playlist file
                long itemDate = now - loader.lastModified;
                // Example with the one-day default of 86,400,000 ms: a file modified 90,000,000 ms
                // before now gives itemDate 90,000,000, over the limit, so STALE is stored and
                // null returned; a negative itemDate, from a modification time later than now, is
                // treated as stale too.
                if (maxAgeMs > 0) {
                    if (itemDate < 0 || itemDate > maxAgeMs) {
                        // too old
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    }
                }
                // get the playlist
                playlist = loader.createPlaylist(this);
                // FRESH is committed before AudioService is told, so readStatus already returns
                // FRESH during that call.
                setStatus(PlaylistManagerStatus.FRESH);
                AudioService.playlistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // A missing file sets NOT_FOUND without logging, unlike other I/O failures.
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }

        // Still null on cancel or parse error; the caller tells these apart by asking the loader
        // and the stored status.
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing was ever stored. valueOf throws if the stored name is not an
     * PlaylistManagerStatus constant.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences readPrefs =
                context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        // contains is checked first, so an absent key keeps UNKNOWN and the getString default only
        // serves as a fallback.
        if (readPrefs != null)
            if (readPrefs.contains(STATUS_PREFS_KEY))
                status =
                    PlaylistManagerStatus.valueOf(readPrefs.getString(STATUS_PREFS_KEY,
                        PlaylistManagerStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Called from the static initializers above, so it must not rely on any static field of this
     * class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev798675.app1001144.Audio558599.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio558599_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING and an error broadcast carrying the filename.
        if (playlist != null && filename != null &&  !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(MESSAGE_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the error status below; only a failed precondition or an
                // IOException reaches it.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together; broadcastError reads the field, so callers
     * set the failure status before broadcasting.
     */
    private void setStatus(final PlaylistManagerStatus status) {
        this.status = status;
        final SharedPreferences readPrefs =
                getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (readPrefs != null) {
            final SharedPreferences.Editor prefsEditor = readPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREFS_KEY, status.name());
                // commit blocks until the value is written, so readStatus from another component
                // sees it as soon as this returns; every caller runs on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(MESSAGE_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    public Audio558599_PlaylistManager() {
        // IntentService needs a name for its worker thread, passed here.
        super("Audio558599_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper service) {
        if (readStatus(service) == PlaylistManagerStatus.EXPANDING)
            return true;
        else
            return false;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper service) {
        final PlaylistManagerStatus intentStatus =
                Audio558599_PlaylistManager.readStatus(service);
        if (intentStatus == PlaylistManagerStatus.LOADING
                || intentStatus == PlaylistManagerStatus.EXPANDING)
            return true;
        else
            return false;
    }

    /**
     * Also true while EXPANDING, since an expand job can go on to save in the same intent.
     */
    static boolean isSaving(ContextWrapper service) {
        final PlaylistManagerStatus intentStatus =
                Audio558599_PlaylistManager.readStatus(service);
        if (intentStatus == PlaylistManagerStatus.SAVING
                || intentStatus == PlaylistManagerStatus.EXPANDING)
            return true;
        else
            return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Skipped while SAVING, so a save under way is not marked cancelled; otherwise a pending
        // or running load is flagged CANCELLED, which the loader reports through isCancelled.
        if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A pending or running expansion is cancelled, which the expand branch then sees through
        // isCancelled.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    // does all playlist management tasks using separate intents
    // actions performed are load, expand, save, cancel
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so a single load, expand or save is
        // active per service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoading reports true from the
                // start; each outcome below replaces it.
                setStatus(PlaylistManagerStatus.LOADING);

                // get the user-specified parameters
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the sender gave no age.
                final long maxAgeMs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // intent passed in the filename to load from
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // Checked before the result, so a cancellation wins over any other outcome, even a
                // playlist that finished loading.
                if (cancelled
                        || (loader != null && (loader.isCancelled())) ||
                        (expander != null && expander.isCancelled())) {
                    // user cancelled before completion
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A success: playlist != null
                if (playlist != null) {
                    // let the user know we have a new playlist
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(MESSAGE_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(MESSAGE_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand works on currentPlaylist, so a load or setCurrentPlaylist must have
                // stored one; without it the job ends as ERROR_EXPANDING.
                setStatus(PlaylistManagerStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                if (oldPlaylist != null)
                    playlistId = oldPlaylist.id;
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // get the user-specified parameters
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String toFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: toFilename "" gives false; null gives the extra's value, and a later
                // save of null then ends in ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(toFilename) ?
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                                : false;

                Playlist playlist = null;
                if (cancelled) {
                    // return playlist == null
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (oldPlaylist != null) {
                    // get the resources to use to index the item's info
                    Resources resources = getResources();
                    if (resources != null) {

                        // expand the playlist
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);

                            // Shuffle, repeat, track and position are copied so the expanded
                            // playlist resumes where the old one was.
                            expander.shuffle = oldPlaylist.shuffle;
                            expander.repeat = oldPlaylist.repeat;
                            expander.currentTrack = oldPlaylist.currentTrack;
                            expander.currentPosition = oldPlaylist.currentPosition;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // An expander cancelled mid-run wins over its result, as in the load branch.
                if ((expander != null) && (expander.isCancelled())) {
                    // user cancelled before completion
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);

                    // AudioService hears of the new playlist before the broadcast goes out and
                    // before currentPlaylist is replaced.
                    AudioService.playlistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(MESSAGE_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs after EXPANDED is broadcast, so the stored status moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, toFilename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; the save uses currentPlaylist,
                // so something must have stored a playlist first.
                setStatus(PlaylistManagerStatus.SAVING);
                // get the user-specified parameters
                final String toFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio558599_PlaylistManager.currentPlaylist, toFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread while the worker may be inside a load or expand, so a cancel
        // acts on the current job instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // stop load thread
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop, which leads to onDestroy cancelling whatever is still
                // pending or running.
                stopSelf();
            }
        }
        // The base class queues every intent for onHandleIntent, the cancel intent included, where
        // it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
