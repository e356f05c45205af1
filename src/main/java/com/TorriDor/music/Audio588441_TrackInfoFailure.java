/*
 * Runnable that removes the progress dialog and shows a long toast saying the track info could not
 * be got. It leaves the track-info fields as they were.
 */
package com.TorriDor.music;

import android.widget.Toast;

final class Audio588441_TrackInfoFailure
  implements Runnable
{
  final Audio588441 activity;
  
  Audio588441_TrackInfoFailure(Audio588441 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio588441.DialogId.GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
