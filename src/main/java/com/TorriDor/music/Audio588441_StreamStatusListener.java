/*
 * Forwards stream-status callbacks for one item to the activity: status updates show that item's
 * track info, and the raw response text is kept only for the response codes -3 and -1.
 */
package com.TorriDor.music;

final class Audio588441_StreamStatusListener
  implements StreamInfoTask.Listener
{
  final Audio588441 activity;
  final AudioItem item;
  
  Audio588441_StreamStatusListener(Audio588441 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onStatus(ShoutcastStatus status)
  {
    activity.showTrackInfo(item, status);
  }
  
  @Override
  public final void onResponse(String response, int code)
  {
    if ((code == -3) || (code == -1)) {
      activity.lastHtml = response;
    }
  }
}
