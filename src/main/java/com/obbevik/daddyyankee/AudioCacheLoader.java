/*
 * Loads a saved audio cache file on a background thread and reports the outcome as a local
 * broadcast. The intent names the file in FILENAME, and the map read from it is handed to
 * AudioCacheService under that same name. The broadcast action ends in LOADED, FILE_NOT_FOUND or
 * ERROR and carries FILENAME and MERGE_AND_DELETE on to the receiver.
 */
package com.obbevik.daddyyankee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache file FILENAME from the app's files into a new map and registers it under
 * that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.obbevik.daddyyankee.extra.FILENAME";
    /**
     * Passed from the request to the broadcast unchanged, as false when absent; nothing here acts
     * on it.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.obbevik.daddyyankee.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(filename)) {
            // With no delete listener, an entry dropped past the default size while reading has
            // its file deleted and nobody is told.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.read(in);
            // Registered only after read returns, so a file that fails partway leaves nothing
            // registered.
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.obbevik.daddyyankee.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
