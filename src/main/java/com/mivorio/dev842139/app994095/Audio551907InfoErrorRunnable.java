/*
 * Reports a failed track-info lookup on an Audio551907 activity: run removes managed dialog 3 and
 * shows unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev842139.app994095;

import android.widget.Toast;

final class Audio551907InfoErrorRunnable implements Runnable
{
	final Audio551907 activity;

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast appears.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio551907InfoErrorRunnable(Audio551907 audio551907) {
		this.activity = audio551907;
	}
}
