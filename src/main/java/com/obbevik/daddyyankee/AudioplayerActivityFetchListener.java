package com.obbevik.daddyyankee;

final class AudioplayerActivityFetchListener implements TrackInfoFetcher.TrackInfoListener {
	final AudioplayerActivity outer;
	final AudioItem item;
	
	AudioplayerActivityFetchListener(AudioplayerActivity activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfoData trackInfoData) {
		AudioplayerActivity.handleFetchResult(outer, item, trackInfoData);
	}
	
	@Override
	public final void onMessage(String message, int code) {
		// Only message codes -1 and -3 are stored in trackInfoMessage; all other codes are
		// ignored.
		if (code == -1 || code == -3)
			outer.trackInfoMessage = message;
	}
}
