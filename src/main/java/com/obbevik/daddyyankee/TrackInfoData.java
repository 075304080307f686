package com.obbevik.daddyyankee;

/**
 * A TrackResult under the main screen's name.
 */
class TrackInfoData extends TrackResult {
    TrackInfoData(TrackResult result) {
        super(result.tail);
    }
}
