/*
 * Run when the tags cannot be read. It swaps the progress dialog for the track-info dialog and
 * fills the activity's shared track-info fields the dialog reads.
 */
package com.TorriDor.music;

/**
 * Shows the track-info dialog with only the item's title and description. Every other field is
 * cleared.
 */
final class Audio588441_ItemInfoFallback
  implements Runnable
{
  final Audio588441 activity;
  final AudioItem item;
  
  Audio588441_ItemInfoFallback(Audio588441 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio588441.DialogId.GETTING_TRACK_INFO);
    // Clearing the task and the pending item marks that no track-info request is running any more.
    activity.trackInfoTask = null;
    activity.gettingTrackInfoItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The dialog opens scrolled to the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio588441.DialogId.TRACK_INFO);
  }
}
