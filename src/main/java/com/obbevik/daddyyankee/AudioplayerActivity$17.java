package com.obbevik.daddyyankee;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioplayerActivity this$0;
	final AudioItem val$item;
	
	AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// The same field updates as AudioplayerActivity$18, but with artist, album and year taken
		// from the result when there is one.
		this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		AudioplayerActivity.access$5100(this$0);
		// Set before showDialog(2) is called.
		this$0.hasTrackInfo = true;
		AudioplayerActivity.access$5500(this$0);
		this$0.showDialog(2);
	}
}
