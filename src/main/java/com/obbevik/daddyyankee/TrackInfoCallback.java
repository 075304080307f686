package com.obbevik.daddyyankee;

/**
 * A TrackInfoListener under the main screen's name.
 */
interface TrackInfoCallback extends TrackInfoListener {
}
