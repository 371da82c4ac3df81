/*
 * Ends a failed track-info lookup: the loading dialog closes and a long toast reports the failure.
 */
package com.mivorio.dev842139.app994095;

import android.widget.Toast;

final class Audio551743InfoErrorRunnable implements Runnable {
    final Audio551743 activity;

    Audio551743InfoErrorRunnable(Audio551743 audio551743) {
        this.activity = audio551743;
    }

    @Override
    public final void run() {
        // Removed rather than dismissed, so the dialog is rebuilt the next time it is shown.
        this.activity.removeDialog(Audio551743.DIALOG_LOADING_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
