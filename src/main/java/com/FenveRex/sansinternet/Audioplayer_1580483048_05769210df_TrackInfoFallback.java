/*
 * Shows the track dialog without any tags. It closes dialog 3, cancels the pending fallback and
 * the track info task through the activity's static helpers, and fills the activity's track fields
 * from the item alone. It then marks track info as available and opens dialog 2. It follows the
 * same steps as TrackInfoListener's null path, except that the task is cancelled before the fields
 * are set.
 */
package com.FenveRex.sansinternet;

/**
 * Fallback path: shows the track dialog using only the item's title and description.
 */
final class Audioplayer_1580483048_05769210df_TrackInfoFallback implements Runnable {

    final Audioplayer_1580483048_05769210df activity;

    final AudioItem item;

    Audioplayer_1580483048_05769210df_TrackInfoFallback(Audioplayer_1580483048_05769210df activity, AudioItem audioItem)
    {
        super();

        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 before dialog 2 opens.
        this.activity.removeDialog( 3 );
        
        Audioplayer_1580483048_05769210df.cancelFallback( this.activity ); 
		
        Audioplayer_1580483048_05769210df.cancelTrackInfoTask( this.activity );
        
		// The title comes from the item, as it does on the listener path.
		this.activity.trackTitle = this.item.title;
        	
        // Blank values, the same as the listener uses when no track info arrives.
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";

		this.activity.trackDescription = this.item.description;    
        
		Audioplayer_1580483048_05769210df.removeTrackInfoDialog( this.activity );
        // Set before showDialog(2), the same order the listener uses.
        this.activity.trackInfoAvailable = true;
        	
        this.activity.showDialog( 2 );
    }           
}
