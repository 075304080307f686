package com.obbevik.daddyyankee;

import android.widget.Toast;

/**
 * Runnable that reports a failed track info request.
 */
final class AudioplayerTrackInfoError implements Runnable {

    AudioplayerTrackInfoError(Audioplayer audioplayer)
    {
        outer = audioplayer;
    }

    /**
     * Closes dialog 3 and shows a toast that the track info could not be got.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audioplayer outer;

}
