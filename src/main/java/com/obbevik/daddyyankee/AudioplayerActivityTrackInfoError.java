package com.obbevik.daddyyankee;

import android.widget.Toast;

final class AudioplayerActivityTrackInfoError implements Runnable {
	final AudioplayerActivity outer;
	
	AudioplayerActivityTrackInfoError(AudioplayerActivity activity) {
		outer = activity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
