/*
 * Turns a TrackInfoTask result for one item into the track dialog. The activity's track fields are
 * filled from the item and, when present, the tags. The fallback and the task are cancelled
 * through the activity's static helpers, and dialog 2 opens. Every track field is rewritten on
 * each call, so nothing from an earlier track survives.
 */
package com.FenveRex.sansinternet;

final class Audioplayer_1580483048_05769210df_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1580483048_05769210df activity;
    final AudioItem item;

    Audioplayer_1580483048_05769210df_TrackInfoListener( Audioplayer_1580483048_05769210df activity, AudioItem audioItem )
    {
        this.activity=activity;
        this.item=audioItem;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo )
    {
        // Dialog 3 is closed before dialog 2 is shown, so the two are never up together.
        this.activity.removeDialog( 3 );
        
        Audioplayer_1580483048_05769210df.cancelFallback( this.activity ); 
        
        // The title always comes from the item, even when track info is present.
        this.activity.trackTitle = this.item.title;
        if ( trackInfo != null ) 
		{
	    	// TrackInfoTask swaps missing tags for empty strings, so a TrackInfo from it never
	    	// puts null here; for example, only an artist tag gives album "" and genre "".
	    	this.activity.trackArtist = trackInfo.artist;
    	    this.activity.trackAlbum = trackInfo.album;
    	    this.activity.trackGenre = trackInfo.genre;
        }  
        else
        {
	    	// With no track info the fields are blanked, so values from an earlier track do not
	    	// carry over.
	    	this.activity.trackArtist = "";
    	    this.activity.trackAlbum = "";
    	    this.activity.trackGenre = "";
		}  
		                
	    // The comment is always cleared. No source for it is used.
	    this.activity.trackComment = "";

		// The description is taken from the item on both branches, like the title.
		this.activity.trackDescription = this.item.description;    
                
		Audioplayer_1580483048_05769210df.removeTrackInfoDialog( this.activity );
        this.activity.trackInfoAvailable = true;
        	
		// Here the task is cancelled after the fields are set, while the fallback cancels it
		// first; either way it happens before dialog 2 opens.
		Audioplayer_1580483048_05769210df.cancelTrackInfoTask( this.activity );
        this.activity.showDialog( 2 );            
    }                          
}
