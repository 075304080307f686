package com.obbevik.daddyyankee;

/**
 * What a Fetcher read: the last 128 bytes of a track's file, where an ID3v1 tag stands.
 */
class TrackResult {
    final byte[] tail;

    TrackResult(byte[] tail) {
        this.tail = tail;
    }
}
