/*
 * Created by Audioplayer_1580481823_84bb0a7470 for its PlaylistFetcher. A result replaces the
 * screen's list through the base class's showPlaylist, and a kept message overwrites errorMessage
 * without being shown by this class.
 */
package com.FenveRex.sansinternet;

/**
 * Forwards playlist results for one audio item to the activity.
 */
final class Audioplayer_1580481823_84bb0a7470_PlaylistListener implements PlaylistFetcher.PlaylistListener {
  final Audioplayer_1580481823_84bb0a7470 activity;
  final AudioItem audioItem;
  
  Audioplayer_1580481823_84bb0a7470_PlaylistListener(Audioplayer_1580481823_84bb0a7470 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onResult(PlaylistResult result) {
    // The item is passed along, but showPlaylist lists only the result's items.
    Audioplayer_1580481823_84bb0a7470.showPlaylist(activity, audioItem, result);
  }
  
  @Override
  public final void onError(String message, int errorCode) {
    // Only error codes -3 and -1 keep their message, and all other codes are ignored.
    if (errorCode == -3 || errorCode == -1)
      activity.errorMessage = message; 
  }
}
