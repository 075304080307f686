/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A static current playlist links the steps: a
 * successful load or expansion replaces it, an expansion builds on it, and a save writes it out.
 * Each status change goes both to a volatile field and to shared preferences, so other components
 * can poll progress with readStatus() and the is* helpers. Cancellation arrives through
 * onStartCommand() on the main thread, which flags the loader and expander that the worker is
 * using.
 */
package com.obbevik.daddyyankee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.obbevik.daddyyankee.Audioplayer_1578109727_238795fbcb_145c1a51e7.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.obbevik.daddyyankee.Audioplayer_1578109727_238795fbcb_145c1a51e7.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.obbevik.daddyyankee.Audioplayer_1578109727_238795fbcb_145c1a51e7.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.obbevik.daddyyankee.Audioplayer_1578109727_238795fbcb_145c1a51e7.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.obbevik.daddyyankee.Audioplayer_1578109727_238795fbcb_145c1a51e7.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obbevik.daddyyankee.Audioplayer_1578109727_238795fbcb_145c1a51e7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.obbevik.daddyyankee.Audioplayer_1578109727_238795fbcb_145c1a51e7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.obbevik.daddyyankee.Audioplayer_1578109727_238795fbcb_145c1a51e7.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.obbevik.daddyyankee.Audioplayer_1578109727_238795fbcb_145c1a51e7.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.obbevik.daddyyankee.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE = "com.obbevik.daddyyankee.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.obbevik.daddyyankee.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.obbevik.daddyyankee.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.obbevik.daddyyankee.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.obbevik.daddyyankee.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCS_RES_ID = "com.obbevik.daddyyankee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.obbevik.daddyyankee.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obbevik.daddyyankee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PREFS_NAME = "com.obbevik.daddyyankee.Audioplayer_1578109727_238795fbcb_145c1a51e7.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";
	/**
	 * Used as the maximum playlist age for ACTION_LOAD when EXTRA_MAX_AGE is absent: 86400000 ms,
	 * which is one day.
	 */
	static final long PREF_DEFAULT_UPDATE_INTERVAL = 86400000L;

	/**
	 * Static, so it is kept across service instances; the worker thread reads and writes it, and
	 * so do callers through setCurrentPlaylist() and getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last status written to shared preferences; onDestroy() reads it on the main
	 * thread to decide whether to cancel the loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand() and never cleared, so once a cancel arrives, every later load
	 * or expansion handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the store of the latest load or save, so a cancel can mark whichever of them is in
	 * progress.
	 */
	private volatile Playlist.PlaylistFileStore loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1578109727_238795fbcb_145c1a51e7_PlaylistManager");
	} 

	/**
	 * Returns the common prefix of the action and broadcast names above; the extra keys do not
	 * share it.
	 */
	public static String getPrefix() {
		return "com.obbevik.daddyyankee.Audioplayer_1578109727_238795fbcb_145c1a51e7.PlaylistManager.";
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService's worker thread; fields shared with
		// onStartCommand() are volatile for that reason.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives one day; a value of 0 or less turns off the staleness
				// check in loadPlaylist().
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, PREF_DEFAULT_UPDATE_INTERVAL);
				if (filename != null && !"".equals(filename)) { 
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of three signals counts as cancellation, even when a playlist was
					// returned; the shared playlist is then left unchanged.
					if (cancelled ||
							(loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// load failed
						Intent i = new Intent();
						// status still holds what loadPlaylist() set, such as STALE or NOT_FOUND,
						// so receivers can tell why the load failed; if the loader failed without
						// throwing, status is still LOADING.
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					} else {
						// load succeeded
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) { 
				boolean save = false;
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a concurrent setCurrentPlaylist() does not change which
				// playlist this expansion works on.
				Playlist current = currentPlaylist;
				Playlist expanded = null;
				String ID = null;
				if (current != null) {
					ID = current.id;
					// Missing ids default to 0, so callers are expected to pass all four
					// string-array resources.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Save after expansion? Not with an empty filename.
					if (! "".equals(filename)) {			
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Catches a cancel that arrived before the expansion started; a cancel during
					// the expansion is caught through expander.isCancelled() below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ID);
						return;
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding, so onStartCommand() and
							// onDestroy() can cancel it mid-run.
							expander = new Playlist.PlaylistExpander(current.id, current.owner);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] types = res.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's title,
								// description, files and track types; expand() then takes the
								// resource arrays as files, titles, descriptions and track types.
								expander.title = current.title;
								expander.description = current.description;
								expander.files = current.files;
								expander.trackTypes = current.trackTypes;
								expanded = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						// expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ID);
						
					} else if (expanded != null) {
						// Notify the audio service of the current playlist.
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before the broadcast goes out and before the
						// optional save.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(i);
						}
						// Persist the expansion if a save was requested.
						if (save) {
							// Saves the expanded playlist directly; if the save fails,
							// ERROR_SAVING is broadcast after the EXPANDED broadcast has already
							// been sent.
							savePlaylist(expanded, filename);
						}
					} else {
						// expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, ID);
					}
				} else {
					// Reached when there is no current playlist, for example before any successful
					// load, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { 
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is shared at this moment; if nothing was loaded, savePlaylist()
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel request reaches running operations
		// before it is queued for onHandleIntent().
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { 
			// Marks the loader state directly and asks the expander to stop, so the worker's
			// checks see the cancel, then asks for the service to stop.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent() does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it and
		// stays inside the app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// A running save is left alone; other loader and expander work is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// Only a loader that is still running or pending is marked; a finished one keeps
				// its state.
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
    }

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Replaces the shared loader field, so a cancel targets this load.
		loader = new Playlist.PlaylistFileStore();
		if (loader != null) {
			try {
				// Taken before load(), so the age counts from when loading began.
				long T = System.currentTimeMillis();
				// Loads playlist;
				// may throw an IOException.
				loader.load(this, filename);
				if (! loader.isCancelled()) { 
					if (! loader.hasFailed()) {
						// age of the stored playlist relative to the start of loading
						long ticks = T - loader.timestamp;
						// Example: T = 10000 and timestamp = 4000 give ticks = 6000, so with a max
						// age of 5000 the playlist is STALE and null is returned, while a max age
						// of 0 skips the test. A negative ticks, meaning a timestamp later than T,
						// is also treated as stale.
						if (  maxAgeMillisecs > 0 
								&& (ticks < 0 || ticks > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Tells the audio service before onHandleIntent() checks the cancel flags.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A missing playlist or a null or empty filename skips the write and falls through to the
		// ERROR_SAVING broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a cancel during the save marks this store.
			loader = new Playlist.PlaylistFileStore(playlist);
			saved = loader != null;
			if (saved) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		 // Mode 0 is MODE_PRIVATE; commit() writes synchronously, so another component reads the
		 // new status once this returns.
		 final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		 if (prefs != null) {
			 final SharedPreferences.Editor editor = prefs.edit();
			 if (editor != null) { 
				editor.putString(key, status.name());
				editor.commit();
			 }
		 }
	}
	
	/**
	 * Every state change goes through here, so the field and the stored copy match.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, 0);
		// With no stored status, for example before the service has ever run, UNKNOWN is returned.
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			s = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which step failed from the status name; the filename and id extras are
		// added only when known.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a stored playlist loads whatever its
		// age.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the stored status, so it works from an activity that holds no reference to the service
	 * instance.
	 */
	static boolean isLoading(ContextWrapper activity) {
		PlaylistStatus s = readStatus(activity);
		return s == PlaylistStatus.LOADING 
		|| s == PlaylistStatus.EXPANDING // expanding includes loading
		;
	}
	
	static boolean isExpanding(ContextWrapper activity) {
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper activity) {
		PlaylistStatus s = readStatus(activity);
		return s == PlaylistStatus.SAVING 
		|| s == PlaylistStatus.EXPANDING // expanding includes saving
		;
	}
}
