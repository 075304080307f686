package com.obbevik.daddyyankee;

/**
 * Holds the playlist that the app plays from. It is not an Android service.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
