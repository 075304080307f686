package com.obbevik.daddyyankee;

/**
 * A Fetcher that tells a TrackInfoListener, the main screen's name for a FetchListener.
 */
class TrackInfoFetcher extends Fetcher {
    interface TrackInfoListener {
        void onTrackInfoLoaded(TrackInfoData trackInfoData);

        void onMessage(String message, int code);
    }

    TrackInfoFetcher(String path, final TrackInfoListener listener) {
        super(path, new FetchListener() {
            @Override
            public void onResult(TrackResult result) {
                listener.onTrackInfoLoaded(result == null ? null : new TrackInfoData(result));
            }

            @Override
            public void onError(String message, int code) {
                listener.onMessage(message, code);
            }
        });
    }
}
