package com.obbevik.daddyyankee;

final class AudioplayerActivityNotDownloadedInfo implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;
	
	AudioplayerActivityNotDownloadedInfo(AudioplayerActivity activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		// Fallback that shows dialog 2 with only the item's title and path, clearing any fields
		// left from an earlier item.
		outer.removeDialog(3);
		AudioplayerActivity.clearFetcher(outer);
		AudioplayerActivity.removeInfoDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		AudioplayerActivity.buildInfoText(outer);
		outer.hasTrackInfo = true;
		outer.showDialog(2);
	}
}
