package com.mivorio.dev756127.app887496;

import android.widget.Toast;

final class Audio460223$19 implements Runnable {
	final Audio460223 audio;

	Audio460223$19(Audio460223 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
