/*
 * Bridges a fetch for one audio item back to the player: a result goes to
 * Audioplayer.handleFetchResult with the stored player and item, while only error codes -3 and -1
 * set the player's errorMessage and other codes are ignored.
 */
package com.obbevik.daddyyankee;

/**
 * FetchListener that hands a fetched track result to the player.
 */
final class AudioplayerFetchListener implements Fetcher.FetchListener{

    AudioplayerFetchListener(Audioplayer audioplayer, AudioItem audioItem)
    {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        Audioplayer.handleFetchResult(outer, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        switch (code)
        {
        case -3:
        case -1:
            outer.errorMessage = message;
            break;
        }
    }

    private final Audioplayer outer;
    private final AudioItem item;
}
