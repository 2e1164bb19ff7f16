package com.mivorio.dev798675.app1001144;

import android.widget.Toast;

final class Audio559135$19 implements Runnable {
	final Audio559135 audio;

	Audio559135$19(Audio559135 paramAudio559135) {
		this.audio = paramAudio559135;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Closes dialog 3 first; a duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
