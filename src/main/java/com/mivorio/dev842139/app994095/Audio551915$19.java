package com.mivorio.dev842139.app994095;

import android.widget.Toast;

final class Audio551915$19 implements Runnable {
    final Audio551915 this$0;

    Audio551915$19(Audio551915 audio551915) {
        super ();
        this$0 = audio551915;
    }

    @Override
    public final void run() {
        // Closes dialog 3, then shows a long toast saying the track info could not be fetched.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
