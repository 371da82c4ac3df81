/*
 * When run, removes dialog 3 from the given Audio551903 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev842139.app994095;

import android.widget.Toast;

final class Audio551903ToastRunnable implements Runnable {
	final Audio551903 audio;
	
	Audio551903ToastRunnable(Audio551903 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
