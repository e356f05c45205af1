/*
 * Carries the activity and the item that was requested, so the tag lookup's callback can update
 * that activity's track-info state.
 */
package com.TorriDor.music;

/**
 * Fills the track-info fields for the item, then shows the track-info dialog after removing the
 * progress dialog.
 */
final class Audio588441_TrackTagsListener
  implements TrackInfoListener
{
  final Audio588441 activity;
  final AudioItem item;
  
  Audio588441_TrackTagsListener(Audio588441 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Removing the progress dialog and clearing trackInfoTask and gettingTrackInfoItem mark that
    // no lookup is pending.
    activity.removeDialog(Audio588441.DialogId.GETTING_TRACK_INFO);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // If no tags come back, artist, album and year are set to empty strings rather than keeping
      // values from an earlier item.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    // The state fields, including the scroll reset to 0, are filled before showDialog so the
    // dialog can read them.
    activity.showingTrackInfo = true;
    activity.gettingTrackInfoItem = null;
    activity.showDialog(Audio588441.DialogId.TRACK_INFO);
  }
}
