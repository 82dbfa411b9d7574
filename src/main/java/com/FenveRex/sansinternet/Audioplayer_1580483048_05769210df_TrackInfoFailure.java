/*
 * Main-thread work for when a track's file cannot be read: the progress dialog 3 is dropped and a
 * long toast reports the failure.
 */
package com.FenveRex.sansinternet;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a message. The track fields are left unchanged.
 */
final class Audioplayer_1580483048_05769210df_TrackInfoFailure implements Runnable {

    final Audioplayer_1580483048_05769210df activity;

    Audioplayer_1580483048_05769210df_TrackInfoFailure(Audioplayer_1580483048_05769210df activity)
    {
        super();

        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // removeDialog also forgets the managed dialog, so a later showDialog(3) creates it anew.
        this.activity.removeDialog( 3 );
        
        // Uses the activity as context, so the message belongs to that screen.
        Toast.makeText( this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}        
}
