package com.obbevik.daddyyankee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and tells how it goes through
 * local broadcasts that carry the extras it was given. The action CANCEL stops the running
 * download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.obbevik.daddyyankee.extra.";
    private static final String BROADCAST_PREFIX = "com.obbevik.daddyyankee.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.obbevik.daddyyankee.FileDownloader.action.CANCEL";

    /**
     * Volatile because CANCEL arrives in onStartCommand on the main thread while onHandleIntent
     * downloads on the worker thread.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null && uri.equals(downloadingUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        cancelled = false;
        downloadingUri = uri;
        broadcast(intent, new Intent(BROADCAST_PREFIX + "DOWNLOADING"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(uri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                List<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptableTypes != null
                        && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException(uri + ": unacceptable type " + type);
                }
                long total = connection.getContentLength();
                long progress = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                        progress += count;
                        broadcast(intent, new Intent(BROADCAST_PREFIX + "PROGRESS")
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (cancelled) {
                file.delete();
                broadcast(intent, new Intent(BROADCAST_PREFIX + "CANCELLED"));
            } else {
                broadcast(intent, new Intent(BROADCAST_PREFIX + "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            broadcast(intent, new Intent(BROADCAST_PREFIX + "ERROR")
                    .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            downloadingUri = null;
        }
    }

    /**
     * Sends the broadcast with the extras of the request: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
     * AUTOPLAY and AUTOPLAY_INTENT among them.
     */
    private void broadcast(Intent request, Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
