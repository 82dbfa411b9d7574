package com.FenveRex.sansinternet;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast in place of the info dialog.
 */
final class Audioplayer_1580481823_84bb0a7470$19 implements Runnable {
  final Audioplayer_1580481823_84bb0a7470 this$0;
  
  Audioplayer_1580481823_84bb0a7470$19(Audioplayer_1580481823_84bb0a7470 activity) {
    this$0 = activity;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(0x3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
