/*
 * Marks one finished download as DOWNLOADED in a named cache file and writes that file back, then
 * reports by local broadcast. Only the SET_DOWNLOADED action is handled. The map registered under
 * the file's name is updated when there is one; otherwise the file is first read into a fresh map.
 * Either way the whole map is written back. A SAVED broadcast carries the key, path and autoplay
 * extras on to the receiver, while an ERROR broadcast carries only the key.
 */
package com.obbevik.daddyyankee;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in the audio cache file it belongs to when that file is not the
 * current one. It runs as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.obbevik.daddyyankee.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns before startForeground, so no notification is shown and nothing
        // is broadcast.
        if (!"com.obbevik.daddyyankee.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        // Built as SAVED up front with the key; on failure only its action is changed to ERROR, so
        // the key reaches the receiver either way.
        Intent broadcast = new Intent("com.obbevik.daddyyankee.AudioCacheUpdater.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_PREFIX + "KEY", key);
        try {
            // The map of a cache file that the app has switched away from stays registered.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map read here serves this one update and is not registered.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file throws FileNotFoundException, an IOException, so it ends in ERROR
                // rather than in a new file.
                try (InputStream in = openFileInput(filename)) {
                    cache.read(in);
                }
            }
            // Only the name part of path is stored, and getPath later joins it to the map's
            // folder; for a path ending in audio/x.mp3 the entry stores x.mp3.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            // Set last, so any status listener on the map sees the file name and downloaded flag
            // already in place.
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
            }
            // Added only after the write succeeds; the autoplay flag is false when the request had
            // none.
            broadcast.putExtra(EXTRA_PREFIX + "PATH", path)
                    .putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false))
                    .putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.obbevik.daddyyankee.AudioCacheUpdater.broadcast.ERROR");
        }
        // Foreground ends before the broadcast in both the success and the error case.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
