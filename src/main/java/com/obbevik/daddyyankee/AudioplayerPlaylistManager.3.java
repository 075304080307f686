package com.obbevik.daddyyankee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread and
 * reports the results through local broadcasts.
 */
public class AudioplayerPlaylistManager extends IntentService {

    /**
     * The playlist that was loaded or created most recently.
     */
    private static Playlist currentPlaylist;
    /**
     * The current status of the Playlist Manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The PlaylistFileStore is used to load or save a playlist from or to a file.  It holds the
     * store that was created for the most recent load or save operation.
     */
    private volatile Playlist.PlaylistFileStore playlistStore;

    /**
     * The expander created for the most recent expand request. It is kept so that a cancel request
     * or onDestroy can stop it while it runs.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * true once a cancel request has been received; false otherwise.
     */
    private volatile boolean cancelled;

    /**
     * Used for broadcasting status messages back to the UI.
     */
    private android.support.v4.content.c localBroadcaster;




    /**
     * Constructs an intent to start the PlaylistManager to load the given file name.
     *
     * @param context  the context in which to invoke {@link Context#startService(Intent)}
     * @param filename the name of the file to load.
     * @return Intent the intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action is the shared prefix followed by "action.LOAD". onHandleIntent must compare
        // against exactly this string.
        Intent result = new Intent(String.format("%1$saction.LOAD", getActionPrefix()),
                null, context, AudioplayerPlaylistManager.class);
        result.putExtra("com.obbevik.daddyyankee.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 accepts the file whatever its age. Without this extra, onHandleIntent
        // uses 86400000 ms, which is 24 hours.
        result.putExtra("com.obbevik.daddyyankee.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }




    /**
     * Creates the service with the name of its worker thread.
     */
    public AudioplayerPlaylistManager() {
        // Names the worker thread. IntentService handles the queued intents on it one at a time.
        super("Audioplayer_1578157198_1e668d11a3_c728148ea9_PlaylistManager");
    }




    /**
     * Loads a Playlist from the local storage file with the given filename if that file exists and
     * (optionally) is still fresh enough.
     *
     * @param filename the filename of the Playlist to load.
     * @param maxAgeMillisecs the max age for the playlist file that is still considered 'fresh'.
     *                Specify zero or less to accept the file regardless of its age.
     * @return Playlist the playlist read from the file, or null if the file could not be read,
     *                  was not fresh enough or the load was stopped.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // A new store replaces the reference for each load, so onDestroy and a cancel request act
        // on this load's store.
        playlistStore = new Playlist.PlaylistFileStore();

        if (playlistStore != null) {
            try {
                // The time is taken before the file is opened, so the time spent opening is not
                // counted in the age.
                long currentTimeMillis = System.currentTimeMillis();

                playlistStore.open(this, filename);

                if (playlistStore.isCancelled()) {
                    // do nothing.  wait for caller.
                } else if (playlistStore.isClosed()) {
                    // nothing to read.
                } else {
                    // The age is negative when the file's timestamp is later than now. Such a file
                    // is read only when maxAgeMillisecs is zero or less. For example, with a max
                    // age of 86400000, a file modified 90000000 ms ago is stale.
                    long ageMillisecs = currentTimeMillis - playlistStore.lastModified;
                    // if the file is fresh or if it doesn't expire, read
                    // it.  otherwise, report it as stale.
                    if ((maxAgeMillisecs <= 0) ||
                            ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        result = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before onHandleIntent checks
                        // for cancellation and broadcasts.
                        AudioService.setPlaylist(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fileNotFound) { // no error if file not found
                // A missing file gives NOT_FOUND rather than ERROR_LOADING. The null result makes
                // onHandleIntent broadcast PLAYLIST_NOT_LOADED with this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }




    /**
     * Reads the current status of the Playlist Manager from shared preferences and returns it.
     *
     * @param contextWrapper the context in which to use getSharedPreferences.
     * @return PlaylistStatus the current status if it is successfully read; an indication of
     *                        UNKNOWN otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This preferences name must match the one in storeStatus, because the static checks read
        // the status the service writes there.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.obbevik.daddyyankee.Audioplayer_1578157198_1e668d11a3_c728148ea9.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) &&
                (sharedPreferences.contains("STATUS"))) {
            // The stored string must be a PlaylistStatus name, as storeStatus writes. Otherwise
            // Enum.valueOf throws IllegalArgumentException.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }




    /**
     * The prefix ends with '.', so callers append "action.LOAD", "broadcast.ERROR" and similar
     * without a separator.
     */
    public static String getActionPrefix() {
        return "com.obbevik.daddyyankee.Audioplayer_1578157198_1e668d11a3_c728148ea9.PlaylistManager.";
    }




    /**
     * Sets the current playlist to the given playlist.
     *
     * @param playlist the playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given filename.  This method can be used to save either the
     * {@link #currentPlaylist} or the results of a playlist expander.
     *
     * @param playlist the playlist to save
     * @param filename the name of the file to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
        // whose filename may be null.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFileStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    // Returning here keeps a failed write from being reported as SAVED.
                    return;
                }
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(String.format("%1$sbroadcast.PLAYLIST_SAVED", getActionPrefix()));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obbevik.daddyyankee.PlaylistManager.extra.FILENAME", filename);
        localBroadcaster.a(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(String.format("%1$sbroadcast.ERROR", getActionPrefix()));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries the current status, so callers set the failure status before
        // broadcasting.
        broadcastIntent.putExtra("com.obbevik.daddyyankee.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.obbevik.daddyyankee.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.obbevik.daddyyankee.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcaster.a(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted as well as held in the field, so readStatus can see it from
        // other components.
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.obbevik.daddyyankee.Audioplayer_1578157198_1e668d11a3_c728148ea9.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    /* The following methods are convenience methods for checking the status of loading, expanding,
       and saving.  Each method checks not just for the singular operation (e.g. loading) but
       also for expanding.
     */

    /**
     * Returns true if the Playlist Manager is currently loading or expanding a playlist;
     * returns false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if the Playlist Manager is currently expanding a playlist; returns false
     * otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the Playlist Manager is currently saving or expanding a playlist;
     * returns false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }



    /**
     * Returns the playlist that was loaded or created most recently.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }




    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent runs, because every result is reported
        // through it.
        localBroadcaster = android.support.v4.content.c.a(this);
    }




    @Override
    public void onDestroy() {
        // don't stop the playlist store if a playlist is being saved.
        if (status != PlaylistStatus.SAVING) {
            // The store is marked cancelled only while it is running or pending, and never while
            // status is SAVING, so an ongoing write can finish.
            if (playlistStore != null) {
                if (playlistStore.isRunning() ||
                        playlistStore.isPending()) {
                    playlistStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
                }
            }
        }

        if ((playlistExpander != null) &&
                (playlistExpander.isRunning() ||
                        playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }




    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (String.format("%1$saction.LOAD", getActionPrefix()).equals(action)) {
                // LOADING is set before the filename is checked. An empty filename therefore moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.obbevik.daddyyankee.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.obbevik.daddyyankee.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading. A cancelled load is reported as
                    // CANCELLED_LOADING even if a playlist was read, and currentPlaylist stays
                    // unchanged.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(String.format("%1$sbroadcast.PLAYLIST_LOADED", getActionPrefix()));
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a successful load that was not
                            // cancelled.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.obbevik.daddyyankee.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.obbevik.daddyyankee.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcaster.a(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(String.format("%1$sbroadcast.PLAYLIST_NOT_LOADED", getActionPrefix()));
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It stays
                        // LOADING when the store was closed and had nothing to read.
                        broadcastIntent.putExtra("com.obbevik.daddyyankee.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.obbevik.daddyyankee.PlaylistManager.extra.FILENAME", filename);
                        localBroadcaster.a(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (String.format("%1$saction.EXPAND", getActionPrefix()).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from currentPlaylist. Without one, ERROR_EXPANDING is
                // broadcast with no filename or id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = sourcePlaylist.id;

                // All four array ids are needed. The default 0 is never a valid resource id, so
                // getStringArray would throw Resources.NotFoundException.
                int resIdFiles = intent.getIntExtra("com.obbevik.daddyyankee.PlaylistManager.extra.FILES_RES_ID", 0);
                int resIdTitles = intent.getIntExtra("com.obbevik.daddyyankee.PlaylistManager.extra.TITLES_RES_ID", 0);
                int resIdDescriptions = intent.getIntExtra("com.obbevik.daddyyankee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int resIdTrackTypes = intent.getIntExtra("com.obbevik.daddyyankee.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);


                String filename = intent.getStringExtra("com.obbevik.daddyyankee.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a non-empty filename. A null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = (!"".equals(filename) &&
                        intent.getBooleanExtra("com.obbevik.daddyyankee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist result;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    result = null;
                    return;
                } else if (sourcePlaylist == null) {
                    result = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        result = null;
                    } else {
                        // The expanded playlist keeps the source's id and title, and below its
                        // description, artist, genre and artwork.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(resIdFiles);
                            String[] titles = resources.getStringArray(resIdTitles);
                            String[] descriptions = resources.getStringArray(resIdDescriptions);
                            String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.artist = sourcePlaylist.artist;
                            playlistExpander.genre = sourcePlaylist.genre;
                            playlistExpander.artwork = sourcePlaylist.artwork;
                            result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            result = null;
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expansion is never
                // published even if build returned a playlist.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.updatePlaylist(result);
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(String.format("%1$sbroadcast.PLAYLIST_EXPANDED", getActionPrefix()));
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist means a later SAVE action writes the expanded
                        // playlist.
                        currentPlaylist = result;
                        broadcastIntent.putExtra("com.obbevik.daddyyankee.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        localBroadcaster.a(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(result, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (String.format("%1$saction.SAVE", getActionPrefix()).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.obbevik.daddyyankee.PlaylistManager.extra.FILENAME"));
            } else if (String.format("%1$saction.CANCEL", getActionPrefix()).equals(action)) {
                    // cancellation is handled in onStartCommand.
                    }
        }
    }




    /**
     * onStartCommand runs on the main thread before the intent is queued. A cancel therefore
     * reaches a load or expansion still running on the worker thread. The cancel intent is still
     * queued by super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request sets cancelled so that onHandleIntent can stop early, stops any
        // running load or expansion and stops the service.  the intent may be null.

        if ((intent != null) &&
                String.format("%1$saction.CANCEL", getActionPrefix()).equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
