/*
 * Writes one registered audio cache map back to its file and reports the outcome as a local
 * broadcast. FILENAME in the intent is both the name under which AudioCacheService holds the map
 * and the name of the private app file written. The service is in the foreground only while it
 * looks up and writes the map, and the broadcast action ends in SAVED or ERROR, with FILENAME
 * attached.
 */
package com.obbevik.daddyyankee;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map registered under FILENAME to that file in the app's files. It runs
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.obbevik.daddyyankee.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a foreground service that writes a cache file.
     */
    static Notification notification(Context context) {
        // Built on the audio_cache channel; AudioCacheUpdater shows this same notification while
        // it writes.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground starts before the lookup and is stopped before the broadcast, whatever the
        // result.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays when no map is registered under filename or when opening or writing the file
        // throws.
        String result = "ERROR";
        if (cache != null) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                // write flushes its own buffered stream, so all bytes reach out before
                // try-with-resources closes it.
                cache.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.obbevik.daddyyankee.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename));
    }
}
