package com.obbevik.daddyyankee;

final class AudioplayerActivity$16 implements TrackInfoFetcher.TrackInfoListener {
	final AudioplayerActivity this$0;
	final AudioItem val$item;
	
	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfoData trackinfodata) {
		AudioplayerActivity.access$3300(this$0, val$item, trackinfodata);
	}
	
	@Override
	public final void onMessage(String s, int i) {
		// Only message codes -1 and -3 are stored in trackInfoMessage; all other codes are
		// ignored.
		if (i == -1 || i == -3)
			this$0.trackInfoMessage = s;
	}
}
