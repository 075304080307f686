package com.obbevik.daddyyankee;

/**
 * Told the details read from a track's tag, or null when it has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
