package com.mivorio.dev842139.app994095;

import android.widget.Toast;

final class Audio551910$19
  implements Runnable
{
  final Audio551910 this$0;

  Audio551910$19(Audio551910 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG, shown after dialog 3 is removed.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
