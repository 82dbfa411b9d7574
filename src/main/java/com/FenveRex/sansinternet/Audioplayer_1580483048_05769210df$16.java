package com.FenveRex.sansinternet;

/**
 * Callback for a playlist task started for one audio item. It hands results back to the activity.
 */
final class Audioplayer_1580483048_05769210df$16 implements PlaylistFetcher.PlaylistListener {
    final /* synthetic */ Audioplayer_1580483048_05769210df activity;
    final /* synthetic */ AudioItem item;

    Audioplayer_1580483048_05769210df$16( Audioplayer_1580483048_05769210df audioplayer_1580483048_05769210df, AudioItem audioItem )
    {
        this.activity=audioplayer_1580483048_05769210df;
        this.item=audioItem;
    }

    @Override
    public final void onResult( PlaylistResult playlistResult )
    {
        // The item captured at creation goes along with the result.
        Audioplayer_1580483048_05769210df.access$3300( this.activity, this.item, playlistResult ); 
    }

    @Override
    public final void onError( String filename, int cause )
    {
        // Only causes -3 and -1 record the filename on the activity. Every other cause is ignored.
        if ( ( cause == -3 ) || ( cause == -1 ) )
        {
            this.activity.errorMessage = filename; 
        }
    }        
}
