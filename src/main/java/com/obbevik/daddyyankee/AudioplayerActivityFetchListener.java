package com.obbevik.daddyyankee;

final class AudioplayerActivityFetchListener implements Fetcher.FetchListener {
	final AudioplayerActivity outer;
	final AudioItem item;
	
	AudioplayerActivityFetchListener(AudioplayerActivity activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		AudioplayerActivity.handleFetchResult(outer, item, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only message codes -1 and -3 are stored in trackInfoMessage; all other codes are
		// ignored.
		if (code == -1 || code == -3)
			outer.trackInfoMessage = message;
	}
}
