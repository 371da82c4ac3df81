/*
 * Failure path for an Audio551910 track-info lookup: run closes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev842139.app994095;

import android.widget.Toast;

final class Audio551910InfoErrorRunnable
  implements Runnable
{
  final Audio551910 activity;

  Audio551910InfoErrorRunnable(Audio551910 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
