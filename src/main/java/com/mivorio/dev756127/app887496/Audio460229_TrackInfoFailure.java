package com.mivorio.dev756127.app887496;

import android.widget.Toast;

final class Audio460229_TrackInfoFailure implements Runnable {
	
	final Audio460229 outer;

	Audio460229_TrackInfoFailure(final Audio460229 audio460229) {
		this.outer = audio460229;
	}
	
	/**
	 * Takes down the progress dialog and tells the user the track info could not be loaded.
	 */
	public final void run() {
		// removeDialog, not dismissDialog, so a later showDialog rebuilds the progress dialog from
		// scratch.
		outer.removeDialog(Audio460229.GETTING_AUDIO_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
