/*
 * Called with the tags read for one tapped item. When it arrives before the 15-second fallback, it
 * takes over: it closes progress dialog 3 and cancels the fallback before filling the fields.
 */
package com.FenveRex.sansinternet;

/**
 * Fills the activity's item fields from the track info for one audio item, then shows dialog 2.
 */
final class Audioplayer_1580481823_84bb0a7470_TrackInfoListener implements TrackInfoListener {
  final Audioplayer_1580481823_84bb0a7470 activity;
  final AudioItem audioItem;
  
  Audioplayer_1580481823_84bb0a7470_TrackInfoListener(Audioplayer_1580481823_84bb0a7470 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(0x3);
    // Canceled before the fields are filled, so the fallback cannot later replace them with the
    // item's plain title and description.
    Audioplayer_1580481823_84bb0a7470.cancelFallback(activity);
    activity.trackTitle = audioItem.title;
    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackGenre = trackInfo.genre;
    } else {
      // These are blanked rather than left unchanged, so values from an earlier item do not carry
      // over.
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    } 
    // The comment field is blank on this path whether or not tags were read.
    activity.trackComment = "";
    activity.trackDescription = audioItem.description;
    Audioplayer_1580481823_84bb0a7470.removeTrackInfoDialog(activity);
    activity.trackInfoAvailable = true;
    Audioplayer_1580481823_84bb0a7470.cancelTrackInfoTask(activity);
    // Dialog 2 is shown last, after dialog 3 is removed and every field and trackInfoAvailable are set.
    activity.showDialog(0x2);
  }
}
