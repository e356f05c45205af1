package com.TorriDor.music;

import android.widget.Toast;

final class Audio588441$19
  implements Runnable
{
  final Audio588441 activity;
  
  Audio588441$19(Audio588441 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dismisses dialog 3 before reporting the failure; 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
