/*
 * Runnable that shows the info dialog for an item using only its path and display name: it closes
 * dialog 3, clears the fetcher and old info dialog, blanks artist, album, title and genre,
 * rebuilds the info text and shows dialog 2.
 */
package com.obbevik.daddyyankee;

/**
 * Shows the info dialog for a track without fetched track details.
 */
final class AudioplayerNotDownloadedInfo implements Runnable {

    AudioplayerNotDownloadedInfo(Audioplayer audioplayer, AudioItem audioItem)
    {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer.clearFetcher(outer);
        Audioplayer.removeInfoDialog(outer);
        outer.path = item.path;
        outer.artist = "";
        outer.album = "";
        outer.title = "";
        outer.genre = "";
        outer.displayName = item.displayName;
        Audioplayer.buildInfoText(outer);
        outer.infoVisible = true;
        outer.showDialog(2);
    }

    private final Audioplayer outer;
    private final AudioItem item;
}
