package com.mivorio.dev842139.app994095;

import android.widget.Toast;

final class Audio551907$19 implements Runnable
{
	final /* synthetic */ Audio551907 this$0;

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast appears.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio551907$19(Audio551907 audio551907) {
		this.this$0 = audio551907;
	}
}
