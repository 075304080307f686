package com.obbevik.daddyyankee;

final class AudioplayerActivityTrackInfoListener implements TrackInfoListener {
	final AudioplayerActivity outer;
	final AudioItem item;
	
	AudioplayerActivityTrackInfoListener(AudioplayerActivity activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The same field updates as AudioplayerActivityNotDownloadedInfo, but with artist, album
		// and year taken from the result when there is one.
		outer.removeDialog(3);
		AudioplayerActivity.clearFetcher(outer);
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.path;
		AudioplayerActivity.buildInfoText(outer);
		// Set before showDialog(2) is called.
		outer.hasTrackInfo = true;
		AudioplayerActivity.removeInfoDialog(outer);
		outer.showDialog(2);
	}
}
