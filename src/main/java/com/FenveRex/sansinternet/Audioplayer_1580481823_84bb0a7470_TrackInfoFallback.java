/*
 * Posted by showTrackInfo 15 seconds after a tap and canceled by the track-info listener if tags
 * arrive first, so this is the timeout path.
 */
package com.FenveRex.sansinternet;

/**
 * Makes the same field updates as the track-info listener with null trackInfo: title and
 * description come from the item and the other fields are blank.
 */
final class Audioplayer_1580481823_84bb0a7470_TrackInfoFallback implements Runnable {
  final Audioplayer_1580481823_84bb0a7470 activity;
  final AudioItem audioItem;
  
  Audioplayer_1580481823_84bb0a7470_TrackInfoFallback(Audioplayer_1580481823_84bb0a7470 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(0x3);
    Audioplayer_1580481823_84bb0a7470.cancelFallback(activity);
    // The reader is stopped because its result is no longer awaited.
    Audioplayer_1580481823_84bb0a7470.cancelTrackInfoTask(activity);
    activity.trackTitle = audioItem.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackDescription = audioItem.description;
    // Removing dialog 2 first makes Activity rebuild it, so it shows this item's title rather than
    // one from an earlier tap.
    Audioplayer_1580481823_84bb0a7470.removeTrackInfoDialog(activity);
    activity.trackInfoAvailable = true;
    // Shown only after all fields and trackInfoAvailable are set.
    activity.showDialog(0x2);
  }
}
