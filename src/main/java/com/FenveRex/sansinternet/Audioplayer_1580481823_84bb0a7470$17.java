package com.FenveRex.sansinternet;

/**
 * Fills the activity's item fields from the track info for one audio item, then shows dialog 2.
 */
final class Audioplayer_1580481823_84bb0a7470$17 implements TrackInfoListener {
  final Audioplayer_1580481823_84bb0a7470 this$0;
  final AudioItem audioItem;
  
  Audioplayer_1580481823_84bb0a7470$17(Audioplayer_1580481823_84bb0a7470 activity, AudioItem audioItem) {
    this$0 = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(0x3);
    Audioplayer_1580481823_84bb0a7470.access$5300(this$0);
    this$0.trackTitle = audioItem.title;
    if (trackInfo != null) {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackGenre = trackInfo.genre;
    } else {
      // These are blanked rather than left unchanged, so values from an earlier item do not carry
      // over.
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    } 
    this$0.trackComment = "";
    this$0.trackDescription = audioItem.description;
    Audioplayer_1580481823_84bb0a7470.access$5100(this$0);
    this$0.trackInfoAvailable = true;
    Audioplayer_1580481823_84bb0a7470.access$5500(this$0);
    // Dialog 2 is shown last, after dialog 3 is removed and every field and infoLoaded are set.
    this$0.showDialog(0x2);
  }
}
