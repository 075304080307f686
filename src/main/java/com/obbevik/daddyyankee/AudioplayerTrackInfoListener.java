/*
 * Receives track info for an item, closes dialog 3, clears the player's fetcher, copies the item
 * path and display name plus artist, album and title onto the player, builds the info text and
 * shows dialog 2.
 */
package com.obbevik.daddyyankee;

/**
 * TrackInfoListener that fills in the track details and shows the info dialog.
 */
final class AudioplayerTrackInfoListener implements TrackInfoListener {

    AudioplayerTrackInfoListener(Audioplayer audioplayer, AudioItem audioItem)
    {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audioplayer.clearFetcher(outer);
        outer.path = item.path;
        // A null trackInfo leaves artist, album and title empty; genre is cleared in both cases.
        if (trackInfo != null)
        {
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.title = trackInfo.title;
        } else
        {
            outer.artist = "";
            outer.album = "";
            outer.title = "";
        }
        outer.genre = "";
        outer.displayName = item.displayName;
        Audioplayer.buildInfoText(outer);
        outer.infoVisible = true;
        Audioplayer.removeInfoDialog(outer);
        outer.showDialog(2);
    }

    private final Audioplayer outer;
    private final AudioItem item;
}
