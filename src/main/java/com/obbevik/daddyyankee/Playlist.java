package com.obbevik.daddyyankee;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, title, author, description and artwork, and its tracks.
 */
class Playlist {
    final String id;
    final String name;
    String title;
    String author;
    String description;
    String artwork;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist file in the app's files: the time it was saved, the playlist's
     * fields and its tracks, as a DataOutputStream writes them.
     */
    static class PlaylistStore {
        enum CancelMode { NONE, ABORT }

        /**
         * Set from another thread to stop a read or a write between tracks.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;
        private Playlist playlist;
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean cancelled;
        private volatile boolean interrupted;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String filename) throws IOException {
            reading = true;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.title = in.readUTF();
                read.author = in.readUTF();
                read.description = in.readUTF();
                read.artwork = in.readUTF();
                for (int count = in.readInt(); count > 0; count--) {
                    if (isStopped()) {
                        return;
                    }
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = read;
            } finally {
                reading = false;
            }
        }

        Playlist createPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            writing = true;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                writeStrings(out, playlist.id, playlist.name, playlist.title, playlist.author, playlist.description, playlist.artwork);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    if (isStopped()) {
                        throw new InterruptedIOException("Saving " + filename + " was cancelled");
                    }
                    writeStrings(out, track.path, track.title, track.description, track.type);
                }
            } finally {
                writing = false;
            }
        }

        private boolean isStopped() {
            interrupted = Thread.currentThread().isInterrupted();
            cancelled = cancelMode == CancelMode.ABORT;
            return interrupted || cancelled;
        }

        private static void writeStrings(DataOutputStream out, String... strings) throws IOException {
            for (String string : strings) {
                out.writeUTF(string == null ? "" : string);
            }
        }

        boolean isReading() {
            return reading;
        }

        boolean isWriting() {
            return writing;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isInterrupted() {
            return interrupted;
        }
    }

    /**
     * Builds a playlist from the parallel arrays of a catalogue: a track for each file.
     */
    static class PlaylistExpander {
        private final String id;
        private final String name;
        String title;
        String author;
        String description;
        String artwork;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        Playlist toPlaylist() {
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /**
         * Stops expand between tracks; called from another thread.
         */
        void cancel() {
            cancelled = true;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
