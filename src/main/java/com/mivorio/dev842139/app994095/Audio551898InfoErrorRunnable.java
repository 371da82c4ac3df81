/*
 * Ends a failed track-info lookup for Audio551898: managed dialog 3 is removed and a long toast
 * reports the failure.
 */
package com.mivorio.dev842139.app994095;

import android.widget.Toast;

final class Audio551898InfoErrorRunnable
  implements Runnable
{
  final Audio551898 owner;

  Audio551898InfoErrorRunnable(Audio551898 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
