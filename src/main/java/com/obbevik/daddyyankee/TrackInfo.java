package com.obbevik.daddyyankee;

import java.nio.charset.Charset;

/**
 * A track's title, artist, album and year from its ID3v1 tag: "TAG", title 30 bytes, artist 30,
 * album 30, year 4, comment 30, genre 1.
 */
class TrackInfo {
    static final int TAG_SIZE = 128;

    final String title;
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The details of the tag that the result holds, or null when it holds no tag.
     */
    static TrackInfo fromTag(TrackResult result) {
        byte[] tag = result.tail;
        if (tag.length < TAG_SIZE || tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            return null;
        }
        return new TrackInfo(field(tag, 3, 30), field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
    }

    /**
     * A field ends at its first NUL byte.
     */
    private static String field(byte[] tag, int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, Charset.forName("ISO-8859-1")).trim();
    }
}
