/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * file through a PlaylistStore and checks its age, EXPAND builds a full playlist from the shared
 * currentPlaylist plus string-array resources and may save it, and SAVE writes currentPlaylist.
 * Each step records a LoadStatus in a volatile field and in SharedPreferences, so the static
 * is-helpers can query progress from any context. Results go out as local broadcasts. CANCEL is
 * caught in onStartCommand on the main thread so it reaches a store or expander the worker is
 * still running.
 */
package com.obbevik.daddyyankee;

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

/**
 * IntentService to load, expand and save playlists off the UI thread. A running load or expansion
 * can be stopped with the CANCEL action.
 */
public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Also used as the SharedPreferences file name, so the stored status is shared by every
     * instance of this service and by the static helpers.
     */
    private static final String THIS_CLASS_NAME = "com.obbevik.daddyyankee.Audioplayer_1578109118_a11208595e_57b624339f.PlaylistManager";
    private static final String ACTION_PREFIX = THIS_CLASS_NAME + ".";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.obbevik.daddyyankee.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String STORAGE_KEY_STATUS = "STATUS";

    /**
     * Carries LoadStatus.name() in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistStore store;  // Loads and saves playlist files
    private volatile Playlist.PlaylistExpander expander;  // Expansion of incomplete playlist
    /**
     * Set by CANCEL and, being private and never reset here, stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the persisted one.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a service instance: EXPAND reads it as input, SAVE writes it, and a
     * successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist = null;



    public AudioplayerPlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1578109118_a11208595e_57b624339f_PlaylistManager");
    }

    /**
     * Creates an Intent that runs a PlaylistManager to load a playlist, whatever its age.
     * @see #loadPlaylist(String, long)
     * @see AudioplayerPlaylistManager#onStartCommand(Intent, int, int)
     * @param filename Name of playlist file to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD,
                null, context,
                AudioplayerPlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Zero is passed explicitly because onHandleIntent defaults a missing extra to one day.
        long maxAgeMillis = 0; // 0 means no age limit
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

        return result;
    }

    /**
     * Loads a playlist file. Returns null if it is cancelled, missing, unreadable or older than
     * maxAgeMillis (when maxAgeMillis is positive).
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist result = null;

        // A new store per load, held in the field, lets onStartCommand and onDestroy abort this
        // particular read.
        store = new Playlist.PlaylistStore();
        try {
            // Taken before reading, so the age is measured from when the load began.
            long currentTimeMillis = System.currentTimeMillis();
            store.load(this, playlistFilename);
            // When the store was cancelled or interrupted, no status is set here and null is
            // returned, leaving the LOADING status from onHandleIntent.
            boolean cancelled = store.isCancelled()
                    || store.isInterrupted();
            if (! cancelled) {
                long age = currentTimeMillis - store.timestamp;
                // With maxAgeMillis of 86,400,000 and a file stamped two hours ago, age is
                // 7,200,000 and the playlist is accepted as FRESH; a timestamp in the future gives
                // a negative age and STALE, unless maxAgeMillis is zero or negative, which accepts
                // any age.
                if (maxAgeMillis <= 0L
                    || (age >= 0L && age <= maxAgeMillis)) {
                    result = store.createPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts the load.
                    AudioService.playlistLoaded(result);
                } else {
                    setStatus(LoadStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        }
        catch (IOException e) {
            setStatus(LoadStatus.ERROR_LOADING);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, even one no
     * longer running; UNKNOWN when nothing was stored. A stored name must match a LoadStatus
     * constant, since valueOf throws otherwise.
     */
    static LoadStatus getStoredStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(THIS_CLASS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STORAGE_KEY_STATUS)) {
                String enumName = prefs.getString(STORAGE_KEY_STATUS, LoadStatus.UNKNOWN.name());
                result = LoadStatus.valueOf(enumName);
            }
        }


        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String playlistFilename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
        // with no save attempted.
        if ((playlistToSave == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // Held in the field so onDestroy sees this store, though it skips aborting while the
            // status is SAVING.
            store = new Playlist.PlaylistStore(playlistToSave);
            try {
                store.save(this, playlistFilename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
            }
            catch (IOException e) {
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
                e.printStackTrace();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the preferences copy stay equal.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        storeStatus(STORAGE_KEY_STATUS, newStatus);
    }

    private void storeStatus(String key, LoadStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(THIS_CLASS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a static helper called right after sees the new
                // status.
                editor.commit();
            }
        }
    }


    /**
     * The status name tells receivers which step failed, for example ERROR_SAVING or
     * CANCELLED_LOADING; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a read or write in any other state is aborted, and
        // a started or running expansion is cancelled.
        if (status != LoadStatus.SAVING) {
            if ((store != null) && (store.isReading() || store.isWriting())) {
                store.cancelMode = Playlist.PlaylistStore.CancelMode.ABORT;
            }
        }
        if ((this.expander != null) && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day; createLoadIntent sets zero for no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                boolean cancelled = this.cancelled;

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Re-checked after loading since CANCEL may arrive on the main thread while
                    // loadPlaylist runs.
                    cancelled = this.cancelled
                            ||  (store != null && store.isCancelled())
                            ||  (expander != null && expander.isCancelled());

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, tells why nothing loaded.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                String expandedPlaylistId = null;
                // Expansion starts from whatever currentPlaylist holds after an earlier load,
                // expand or setCurrentPlaylist; null gives ERROR_EXPANDING.
                Playlist incompletePlaylist = currentPlaylist;
                if (incompletePlaylist != null) {
                    expandedPlaylistId = incompletePlaylist.id;
                    // Each id must name a string-array resource since getStringArray is called on
                    // all four; zero is the default when an extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    boolean saveAfterExpanding = (! "".equals(expandedPlaylistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Uses only the instance flag, so a CANCEL received earlier in this instance's
                    // life stops the expansion before it starts.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        // Assigned to the field before expanding so CANCEL or onDestroy can reach
                        // it.
                        expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.title = incompletePlaylist.title;
                        expander.author = incompletePlaylist.author;
                        expander.description = incompletePlaylist.description;
                        expander.artwork = incompletePlaylist.artwork;
                        // expand runs on this worker thread, and onStartCommand may cancel it
                        // meanwhile through the expander field.
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                    }
                    // Checked before the result is used, so a cancelled run reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Status becomes EXPANDED, AudioService is told, currentPlaylist is
                            // replaced, then the broadcast goes out; a following save moves status
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(LoadStatus.EXPANDED);
                            AudioService.playlistExpanded(expandedPlaylist);

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedPlaylistId);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared currentPlaylist; a null playlist or filename yields
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent would only see it after the
            // running intent finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.cancelMode = Playlist.PlaylistStore.CancelMode.ABORT;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again aborts a live store unless saving and
                // cancels the expander.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed to IntentService to be queued.
        return super.onStartCommand(intent, flags, startId);

    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = getStoredStatus(context);
        return (status == LoadStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading too; like its neighbours it reads the persisted status, not the
     * field.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = getStoredStatus(context);
        return (status == LoadStatus.LOADING)
                || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStoredStatus(context);
        return (status == LoadStatus.SAVING)
                || (status == LoadStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

}
