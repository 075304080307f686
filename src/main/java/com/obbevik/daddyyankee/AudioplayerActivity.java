/*
 * Shows the current playlist's tracks in a two-column grid, each cell with the track's name and
 * cache status, and lets the user download, open, cancel, delete or inspect a track. At start it
 * asks AudioplayerPlaylistManager to load the saved playlist, starts and binds AudioCacheService,
 * and listens for playlist and cache broadcasts. The playlist and the service binding can arrive
 * in either order, and setCacheFile waits for both before naming the playlist's cache file to the
 * service. Status changes are posted to the UI thread to redraw the grid, and track info comes
 * from a Fetcher whose result handleFetchResult passes to the UI thread.
 */
package com.obbevik.daddyyankee;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the tracks of the current playlist in a grid. A tap downloads a track into the
 * audio cache, or opens the track screen for a downloaded one; a long press gives its track info,
 * or cancels or deletes its download. Dialog 2 shows the track info, dialog 3 shows that it is
 * being read.
 */
public class AudioplayerActivity extends AppCompatActivity {
    /**
     * The playlist file loaded at start, and the file the expanded catalogue is saved to.
     */
    static final String PLAYLIST_FILENAME = "catalogue.playlist";
    private static final String PLAYLIST_EXTRA_PREFIX = "com.obbevik.daddyyankee.PlaylistManager.extra.";
    /**
     * Playlist broadcasts are the manager's action prefix, then broadcast., then an outcome such
     * as PLAYLIST_LOADED.
     */
    private static final String PLAYLIST_BROADCAST_PREFIX = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
    private static final String CACHE_BROADCAST_PREFIX = "com.obbevik.daddyyankee.AudioCache.broadcast.";

    String trackInfoMessage;
    /**
     * buildInfoText reads these six fields, in this order, into the track_info_details text.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean hasTrackInfo;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the binding connects and again after it drops; each use checks it first or is
     * reached only past such a check.
     */
    private AudioCacheListener cacheService;
    /**
     * The playlist id plus .cache; while it is null, setCacheFile does nothing.
     */
    private String audioCacheFile;
    /**
     * The track of the cell whose context menu was opened last.
     */
    private AudioItem contextItem;
    private Fetcher fetcher;
    private String infoText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // The first start: the catalogue becomes the playlist, saved for later starts.
                AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("catalogue", getString(R.string.app_name)));
                // The manager's PLAYLIST_EXPANDED broadcast, like PLAYLIST_LOADED, lands in the
                // else branch below.
                startService(new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null,
                        AudioplayerActivity.this, AudioplayerPlaylistManager.class)
                        .putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files)
                        .putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
                        .putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else {
                // Both LOADED and EXPANDED reread the current playlist from the manager and
                // replace the grid's list as a whole.
                Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
                tracks.clear();
                tracks.addAll(playlist.tracks);
                adapter.notifyDataSetChanged();
                // A playlist with id catalogue, for example, uses the cache file catalogue.cache.
                audioCacheFile = playlist.id + ".cache";
                setCacheFile();
            }
        }
    };

    /**
     * A loaded cache file changes no status, so LOADED redraws the grid; an ERROR with a message
     * shows it.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read before the action is checked; a LOADED broadcast ignores it, and an ERROR
            // without a message shows nothing.
            String errorMessage = intent.getStringExtra("com.obbevik.daddyyankee.extra.ERROR_MESSAGE");
            if ((CACHE_BROADCAST_PREFIX + "LOADED").equals(intent.getAction())) {
                adapter.notifyDataSetChanged();
            } else if (errorMessage != null) {
                Toast.makeText(AudioplayerActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    private final AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Called on the thread that changed the status, so the redraw is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((CacheBinder<AudioCacheListener>) binder).getService();
            // The listener is set before the cache file is named; setCacheFile here covers a
            // playlist that arrived before the binding.
            cacheService.setStatusListener(statusListener);
            setCacheFile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, taps are ignored and cells show empty cache items until the service
            // connects again.
            cacheService = null;
        }
    };

    /**
     * A cell a track: its name and cache status.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            // Registered for a context menu, so a long press calls onCreateContextMenu with this
            // cell.
            cell.setPadding(24, 24, 24, 24);
            cell.setOnClickListener(this);
            registerForContextMenu(cell);
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            // With no service bound yet, each cell shows the status of an empty item.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.path) : CacheItem.empty();
            // The tag lets onClick and onCreateContextMenu find the track of a recycled cell; a
            // downloaded entry always reads DOWNLOADED, whatever its status field holds.
            holder.itemView.setTag(item);
            ((TextView) holder.itemView).setText(item.displayName + "\n"
                    + (cacheItem.downloaded ? CacheItem.CacheStatus.DOWNLOADED : cacheItem.status));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public void onClick(View cell) {
            AudioItem item = (AudioItem) cell.getTag();
            // Taps before the binding connects do nothing.
            if (cacheService == null) {
                return;
            }
            // The same intent opens the track screen now, or later through the autoplay
            // PendingIntent.
            Intent intent = Audioplayer.createIntent(AudioplayerActivity.this, item, audioCacheFile);
            if (cacheService.isDownloaded(item.path)) {
                startActivity(intent);
            } else {
                // Autoplay is on when the setting was never saved.
                boolean autoplay = PreferenceManager.getDefaultSharedPreferences(AudioplayerActivity.this).getBoolean("autoplay", true);
                // The track's position is the request code, so each position gets its own
                // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of one already made
                // for that position.
                cacheService.download(item.path, false, autoplay, PendingIntent.getActivity(AudioplayerActivity.this,
                        tracks.indexOf(item), intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        setContentView(grid);

        IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addAction(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below is sent, so the manager's reply has a receiver
        // waiting.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        IntentFilter cacheFilter = new IntentFilter(CACHE_BROADCAST_PREFIX + "LOADED");
        cacheFilter.addAction(CACHE_BROADCAST_PREFIX + "ERROR");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheReceiver, cacheFilter);

        Intent cacheIntent = new Intent(this, AudioCacheService.class);
        // Started as well as bound; a started service keeps running after unbindService in
        // onDestroy until it is stopped.
        startService(new Intent(cacheIntent).setAction("com.obbevik.daddyyankee.AudioCache.action.START"));
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        // The anonymous listener holds this activity, so it is cleared on the service before
        // unbinding.
        if (cacheService != null) {
            cacheService.setStatusListener(null);
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Once both the playlist and the audio cache service are there, the playlist's cache file
     * becomes the current one.
     */
    private void setCacheFile() {
        // Called from both the playlist receiver and onServiceConnected; whichever comes second
        // does the work, and each later playlist broadcast runs it again.
        if (cacheService != null && audioCacheFile != null) {
            cacheService.setCacheFile(audioCacheFile);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View cell, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, cell, menuInfo);
        // Kept for onContextItemSelected, which gets only the menu item.
        contextItem = (AudioItem) cell.getTag();
        menu.add(Menu.NONE, R.id.track_info, Menu.NONE, R.string.track_info);
        menu.add(Menu.NONE, R.id.cancel_download, Menu.NONE, R.string.cancel_download);
        menu.add(Menu.NONE, R.id.delete, Menu.NONE, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Without a service or a tracked cell, the choice falls through to the default handling.
        if (cacheService == null || contextItem == null) {
            return super.onContextItemSelected(menuItem);
        }
        int id = menuItem.getItemId();
        if (id == R.id.track_info) {
            // Reached only past the check above, so showTrackInfo can use cacheService without
            // testing it.
            showTrackInfo(contextItem);
        } else if (id == R.id.cancel_download) {
            cacheService.cancelDownload(contextItem.path);
        } else if (id == R.id.delete) {
            cacheService.delete(contextItem.path);
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    private void showTrackInfo(AudioItem item) {
        // Dialog 3 goes up before the lookup, in either branch.
        showDialog(3);
        if (cacheService.isDownloaded(item.path)) {
            // fetcher holds the running request until clearFetcher drops it; a new request
            // replaces it.
            fetcher = new Fetcher(cacheService.getPath(item.path), new AudioplayerActivityFetchListener(this, item));
            fetcher.start();
        } else {
            // Already on the UI thread here, so runOnUiThread runs the not-downloaded info at
            // once.
            runOnUiThread(new AudioplayerActivityNotDownloadedInfo(this, item));
        }
    }

    /**
     * Handles a fetch result on the fetcher's thread.
     */
    static void handleFetchResult(final AudioplayerActivity activity, AudioItem item, TrackResult result) {
        // A null result means the tag could not be read, so only the error runnable is posted.
        if (result == null) {
            activity.runOnUiThread(new AudioplayerActivityTrackInfoError(activity));
        } else {
            // The tag is turned into TrackInfo on the fetcher's thread; only the listener call
            // runs on the UI thread.
            final TrackInfo trackInfo = TrackInfo.fromTag(result);
            final TrackInfoListener listener = new AudioplayerActivityTrackInfoListener(activity, item);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onTrackInfo(trackInfo);
                }
            });
        }
    }

    /**
     * Builds dialog 2's text from the fields.
     */
    static void buildInfoText(AudioplayerActivity activity) {
        // The six fields fill the format arguments of track_info_details in this order.
        activity.infoText = activity.getString(R.string.track_info_details, activity.infoTitle, activity.infoArtist,
                activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoPath);
    }

    /**
     * Ends the pending request.
     */
    static void clearFetcher(AudioplayerActivity activity) {
        activity.fetcher = null;
    }

    /**
     * Drops the old dialog 2, so that it is built anew with the new text.
     */
    static void removeInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds through Audioplayer's shared builder; ids other than 2 and 3 give null.
        return Audioplayer.createDialog(this, id, infoText);
    }
}
