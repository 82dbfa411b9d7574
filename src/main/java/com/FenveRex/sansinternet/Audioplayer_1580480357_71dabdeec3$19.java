package com.FenveRex.sansinternet;

import android.widget.Toast;

final class Audioplayer_1580480357_71dabdeec3$19
    implements Runnable
{
    final Audioplayer_1580480357_71dabdeec3 this$0;

    Audioplayer_1580480357_71dabdeec3$19(Audioplayer_1580480357_71dabdeec3 audioplayer)
    {
        this$0 = audioplayer;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first, then a long toast is shown, since duration 1 is
        // Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
