package com.mivorio.dev842139.app994095;

import android.widget.Toast;

final class Audio551898$19
  implements Runnable
{
  final Audio551898 owner;

  Audio551898$19(Audio551898 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
