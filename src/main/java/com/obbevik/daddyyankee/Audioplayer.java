package com.obbevik.daddyyankee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * The track screen: one track's name, and its track info read from the tag of its file in the
 * audio cache. Dialog 2 shows the track info, dialog 3 shows that it is being read.
 */
public class Audioplayer extends AppCompatActivity {
    private static final String EXTRA_URI = "com.obbevik.daddyyankee.extra.TRACK_URI";
    private static final String EXTRA_TITLE = "com.obbevik.daddyyankee.extra.TRACK_TITLE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obbevik.daddyyankee.extra.AUDIO_CACHE_FILENAME";

    String errorMessage;
    String path;
    String artist;
    String album;
    String title;
    String genre;
    String displayName;
    boolean infoVisible;

    private AudioItem item;
    private String audioCacheFile;
    private Fetcher fetcher;
    private String infoText;

    /**
     * Opens the track screen for item, whose file is looked up in the cache audioCacheFile.
     */
    static Intent createIntent(Context context, AudioItem item, String audioCacheFile) {
        return new Intent(context, Audioplayer.class)
                .putExtra(EXTRA_URI, item.path)
                .putExtra(EXTRA_TITLE, item.title)
                .putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        item = new AudioItem(intent.getStringExtra(EXTRA_URI), intent.getStringExtra(EXTRA_TITLE), null, null);
        audioCacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        TextView name = new TextView(this);
        name.setText(item.displayName);
        setContentView(name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.track_info, Menu.NONE, R.string.track_info);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.track_info) {
            showTrackInfo();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void showTrackInfo() {
        showDialog(3);
        AudioCacheMap cache = AudioCacheService.getCache(audioCacheFile);
        if (cache != null && cache.isDownloaded(item.path)) {
            fetcher = new Fetcher(cache.getPath(item.path), new AudioplayerFetchListener(this, item));
            fetcher.start();
        } else {
            runOnUiThread(new AudioplayerNotDownloadedInfo(this, item));
        }
    }

    /**
     * Handles a fetch result on the fetcher's thread.
     */
    static void handleFetchResult(final Audioplayer activity, AudioItem item, TrackResult result) {
        if (result == null) {
            activity.runOnUiThread(new AudioplayerTrackInfoError(activity));
        } else {
            final TrackInfo trackInfo = TrackInfo.fromTag(result);
            final TrackInfoListener listener = new AudioplayerTrackInfoListener(activity, item);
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
    static void buildInfoText(Audioplayer activity) {
        activity.infoText = activity.getString(R.string.track_details, activity.displayName, activity.title,
                activity.artist, activity.album, activity.genre, activity.path);
    }

    /**
     * Ends the pending request.
     */
    static void clearFetcher(Audioplayer activity) {
        activity.fetcher = null;
    }

    /**
     * Drops the old dialog 2, so that it is built anew with the new text.
     */
    static void removeInfoDialog(Audioplayer activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return createDialog(this, id, infoText);
    }

    /**
     * Dialog 2, the track info with this text, or dialog 3, which shows that it is being read.
     */
    static Dialog createDialog(Activity activity, int id, String infoText) {
        if (id == 2) {
            return new AlertDialog.Builder(activity)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.reading_track_info));
            return dialog;
        }
        return null;
    }
}
