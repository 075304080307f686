package com.obbevik.daddyyankee;

/**
 * TrackInfoListener that fills in the track details and shows the info dialog.
 */
final class Audioplayer$17 implements TrackInfoListener {

    Audioplayer$17(Audioplayer audioplayer, AudioItem audioItem)
    {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audioplayer.access$5300(outer);
        outer.path = item.path;
        if (trackInfo != null)
        {
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.title = trackInfo.title;
        } else
        {
            // The fields are emptied when no details arrived, so dialog 2 shows nothing from an
            // earlier track.
            outer.artist = "";
            outer.album = "";
            outer.title = "";
        }
        // Genre is always cleared because TrackInfo supplies none here.
        outer.genre = "";
        outer.displayName = item.displayName;
        Audioplayer.access$5100(outer);
        outer.infoVisible = true;
        Audioplayer.access$5500(outer);
        outer.showDialog(2);
    }

    private final Audioplayer outer;
    private final AudioItem item;
}
