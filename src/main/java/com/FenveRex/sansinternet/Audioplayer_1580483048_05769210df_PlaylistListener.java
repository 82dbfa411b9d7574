/*
 * Forwards the outcome of a PlaylistFetcher run to the activity. A result goes to the activity's
 * static showPlaylist method together with the item captured at construction. An error can set the
 * activity's errorMessage field.
 */
package com.FenveRex.sansinternet;

/**
 * Callback for a playlist task started for one audio item. It hands results back to the activity.
 */
final class Audioplayer_1580483048_05769210df_PlaylistListener implements PlaylistFetcher.PlaylistListener {
    final Audioplayer_1580483048_05769210df activity;
    final AudioItem item;

    Audioplayer_1580483048_05769210df_PlaylistListener( Audioplayer_1580483048_05769210df activity, AudioItem audioItem )
    {
        this.activity=activity;
        this.item=audioItem;
    }

    @Override
    public final void onResult( PlaylistResult playlistResult )
    {
        // The item captured at creation goes along with the result.
        Audioplayer_1580483048_05769210df.showPlaylist( this.activity, this.item, playlistResult ); 
    }

    @Override
    public final void onError( String message, int cause )
    {
        // Only causes -3 and -1 record the message on the activity. Every other cause is ignored.
        if ( ( cause == -3 ) || ( cause == -1 ) )
        {
            this.activity.errorMessage = message; 
        }
    }        
}
