package com.mivorio.dev842139.app994095;

import android.widget.Toast;

// Reports that the track info could not be retrieved.
final class AudioInfoErrorRunnable implements Runnable {
	final Audio551900 audio;

	AudioInfoErrorRunnable(Audio551900 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// DIALOG_LOADING_INFO is removed before the toast so it does not stay on screen after the
		// failure.
		audio.removeDialog(Audio551900.DIALOG_LOADING_INFO);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
