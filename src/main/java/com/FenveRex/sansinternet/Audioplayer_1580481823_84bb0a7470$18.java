package com.FenveRex.sansinternet;

/**
 * Makes the same field updates as the track-info listener with null trackInfo: title and
 * description come from the item and the other fields are blank.
 */
final class Audioplayer_1580481823_84bb0a7470$18 implements Runnable {
  final Audioplayer_1580481823_84bb0a7470 this$0;
  final AudioItem audioItem;
  
  Audioplayer_1580481823_84bb0a7470$18(Audioplayer_1580481823_84bb0a7470 activity, AudioItem audioItem) {
    this$0 = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(0x3);
    Audioplayer_1580481823_84bb0a7470.access$5300(this$0);
    Audioplayer_1580481823_84bb0a7470.access$5500(this$0);
    this$0.trackTitle = audioItem.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackDescription = audioItem.description;
    Audioplayer_1580481823_84bb0a7470.access$5100(this$0);
    this$0.trackInfoAvailable = true;
    // Shown only after all fields and infoLoaded are set.
    this$0.showDialog(0x2);
  }
}
