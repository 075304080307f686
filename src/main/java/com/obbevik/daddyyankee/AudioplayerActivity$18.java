package com.obbevik.daddyyankee;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity this$0;
	final AudioItem val$item;
	
	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}
	
	@Override
	public final void run() {
		// Fallback that shows dialog 2 with only the item's title and path, clearing any fields
		// left from an earlier item.
		this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this$0);
		AudioplayerActivity.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		AudioplayerActivity.access$5100(this$0);
		this$0.hasTrackInfo = true;
		this$0.showDialog(2);
	}
}
