package com.mivorio.dev842139.app994095;

import android.widget.Toast;

final class Audio551743$19 implements Runnable {
    final /* synthetic */ Audio551743 activity;

    Audio551743$19(Audio551743 audio551743) {
        this.activity = audio551743;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG, shown after dialog 3 is removed.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
