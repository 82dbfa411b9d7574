/*
 * Posted to the screen's main-thread handler after the tag reader fails and the timeout fallback
 * is canceled; it closes the progress dialog and reports the failure with a toast instead of
 * dialog 2.
 */
package com.FenveRex.sansinternet;

import android.widget.Toast;

final class Audioplayer_1580480357_71dabdeec3_TrackInfoFailure
    implements Runnable
{
    final Audioplayer_1580480357_71dabdeec3 activity;

    Audioplayer_1580480357_71dabdeec3_TrackInfoFailure(Audioplayer_1580480357_71dabdeec3 audioplayer)
    {
        activity = audioplayer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first, then a long toast is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
