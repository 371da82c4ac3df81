package com.mivorio.dev842139.app994095;

import android.widget.Toast;

final class Audio551915InfoErrorRunnable implements Runnable {
    final Audio551915 activity;

    Audio551915InfoErrorRunnable(Audio551915 audio551915) {
        super ();
        activity = audio551915;
    }

    @Override
    public final void run() {
        // Closes DIALOG_LOADING_INFO, then shows a long toast saying the track info could not be fetched.
        activity.removeDialog(Audio551915.DIALOG_LOADING_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
