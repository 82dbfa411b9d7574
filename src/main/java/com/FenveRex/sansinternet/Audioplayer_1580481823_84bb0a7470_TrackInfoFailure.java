/*
 * Posted through the screen's main-thread handler once the tag reader reports failure and the
 * timeout fallback has been canceled.
 */
package com.FenveRex.sansinternet;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast in place of the info dialog.
 */
final class Audioplayer_1580481823_84bb0a7470_TrackInfoFailure implements Runnable {
  final Audioplayer_1580481823_84bb0a7470 activity;
  
  Audioplayer_1580481823_84bb0a7470_TrackInfoFailure(Audioplayer_1580481823_84bb0a7470 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    // Removing the dialog rather than dismissing it means the next tap builds a fresh progress
    // dialog.
    activity.removeDialog(0x3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
