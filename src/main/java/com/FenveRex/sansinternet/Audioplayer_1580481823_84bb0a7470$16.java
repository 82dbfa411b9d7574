package com.FenveRex.sansinternet;

/**
 * Forwards playlist results for one audio item to the activity.
 */
final class Audioplayer_1580481823_84bb0a7470$16 implements PlaylistFetcher.PlaylistListener {
  final Audioplayer_1580481823_84bb0a7470 this$0;
  final AudioItem audioItem;
  
  Audioplayer_1580481823_84bb0a7470$16(Audioplayer_1580481823_84bb0a7470 activity, AudioItem audioItem) {
    this$0 = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onResult(PlaylistResult result) {
    Audioplayer_1580481823_84bb0a7470.access$3300(this$0, audioItem, result);
  }
  
  @Override
  public final void onError(String message, int errorCode) {
    // Only error codes -3 and -1 keep their message, and all other codes are ignored.
    if (errorCode == -3 || errorCode == -1)
      this$0.errorMessage = message; 
  }
}
