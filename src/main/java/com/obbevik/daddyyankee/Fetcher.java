package com.obbevik.daddyyankee;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the last 128 bytes of a track's file, where its ID3v1 tag stands, on a worker thread.
 */
class Fetcher extends Thread {
    /**
     * Told on the worker thread: first of an error, then of the result, null after an error.
     */
    interface FetchListener {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }

    private final String path;
    private final FetchListener listener;

    Fetcher(String path, FetchListener listener) {
        super("Fetcher");
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void run() {
        TrackResult result = null;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (file.length() < TrackInfo.TAG_SIZE) {
                listener.onError(path + " is shorter than a tag", -3);
            } else {
                byte[] tail = new byte[TrackInfo.TAG_SIZE];
                file.seek(file.length() - TrackInfo.TAG_SIZE);
                file.readFully(tail);
                result = new TrackResult(tail);
            }
        } catch (IOException e) {
            listener.onError(String.valueOf(e.getMessage()), -1);
        }
        listener.onResult(result);
    }
}
