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
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
