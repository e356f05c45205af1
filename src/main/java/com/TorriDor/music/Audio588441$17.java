package com.TorriDor.music;

/**
 * Fills the track-info fields for the item, then shows dialog 2 after removing dialog 3.
 */
final class Audio588441$17
  implements TrackInfoListener
{
  final Audio588441 activity;
  final AudioItem item;
  
  Audio588441$17(Audio588441 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year blank. Title and
    // description always come from the item.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.gettingTrackInfoItem = null;
    activity.showDialog(2);
  }
}
