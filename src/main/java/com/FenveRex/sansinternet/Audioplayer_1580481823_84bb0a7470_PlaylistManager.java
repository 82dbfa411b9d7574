/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus in
 * both a volatile field and private SharedPreferences, so the static readStatus, isLoading,
 * isExpanding and isSaving helpers can check progress from any context. The current playlist lives
 * in a static field that every action shares: EXPAND and SAVE read it, so a successful LOAD or a
 * setLoadedPlaylist call must come first. Cancellation arrives through onStartCommand, which flags
 * the running loader and expander before the cancel intent is queued behind the current work.
 */
package com.FenveRex.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Operations on playlists are handled in this IntentService
 */
public class Audioplayer_1580481823_84bb0a7470_PlaylistManager extends IntentService {
    
    /**
     * Returns the same text as PREFERENCES_NAME with a trailing dot.
     */
    public static String getPreferenceNamePrefix() {
        return "com.example.sansinternet.Audioplayer_1580481823_84bb0a7470.PlaylistManager.";
    }

    // Current Status of operations
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Flag to mark whether an operation has been cancelled.
    private volatile boolean cancelled;

    // Holds the last loaded playlist
    private static Playlist loadedPlaylist;
    
    // Playlist loader
    private volatile Playlist.PlaylistLoader loader; 
    
    // Playlist expander
    private volatile Playlist.PlaylistExpander expander; 

    

    /**
     * Static, so the playlist outlives each service instance and is shared by every action and by
     * other classes in the package.
     */
    static Playlist getLoadedPlaylist()
    {
    	return ( loadedPlaylist );
    }
    
    /**
     * onHandleIntent calls this after a successful load or expansion, so later EXPAND and SAVE
     * requests act on the newest playlist.
     */
    static void setLoadedPlaylist( Playlist playlist )
    {
        loadedPlaylist = playlist; 
    }
    
    static Intent createLoadIntent( Context context, String filename )
    {    
    	// The action and component select this service and the LOAD branch of onHandleIntent.
    	Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1580481823_84bb0a7470_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 turns off the staleness check in loadPlaylist. Because maxAge > 0 is
		// false, the negated test is true and the playlist is returned as FRESH whatever its
		// timestamp. A LOAD intent without this extra defaults to one day.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

		return ( intent );
    }
    
    static PlaylistStatus readStatus( ContextWrapper context )
    {
    	// Stays UNKNOWN when the preferences or the key are absent.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
    	if ( ( prefs != null ) && ( prefs.contains( "STATUS" ) ) )
    	{
            // Only setStatus writes this key, and it always stores an enum name(), so valueOf can
            // map it back.
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
    	}

    	return ( status );
    }

    static boolean isExpanding( ContextWrapper context )
    {
    	boolean isExpanding = false;
        
        PlaylistStatus status = readStatus( context ); 
    	// Only EXPANDING counts here. LOADING or SAVING alone returns false.
    	if ( status == PlaylistStatus.EXPANDING )
    	{
    		isExpanding = true;
    	}
    	
    	return ( isExpanding );
    }
    
    static boolean isLoading(  ContextWrapper context )
    {
    	boolean isLoading = false;
    
    	PlaylistStatus status = readStatus( context ); 
    	// EXPANDING also counts, so during an expansion isExpanding, isLoading and isSaving all
    	// return true.
    	if ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) ) {

    		isLoading = true;
    	}
    	
    	return ( isLoading );
    }

    static boolean isSaving(  ContextWrapper context )
    {
    	boolean isSaving = false;
    
    	PlaylistStatus status = readStatus( context ); 
    	// Same rule as isLoading: an expansion in progress also reports as saving.
    	if ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) ) {

    		isSaving = true;
    	}
    	
    	return ( isSaving );
    }

    @Override
    public void onCreate()
    {
    	// onCreate runs before any onHandleIntent call, so every broadcast helper can rely on
    	// broadcastManager being set.
    	super.onCreate();

    	// Get the local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance( this );
    }    

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) { 
    
    	// Runs on the main thread for each start, before the intent is queued. That is why a
    	// cancel can reach an operation that is still blocking the worker thread inside
    	// onHandleIntent.
    	if ( intent != null )
        {
            String action = intent.getAction(); 
            if ( ACTION_CANCEL.equals( action ) )
            {
            	// Mark operation as cancelled
            	cancelled = true;
                
                if ( loader != null )
                {
                	// Sets the loader state directly. loadPlaylist checks isCancelled after load
                	// returns, and onHandleIntent checks it again.
                	loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                
                if ( expander != null )
                {
                	expander.cancel();
                }
                
                // Stop service		
                stopSelf();            
            }
        }    
    	
    	// The cancel intent is still queued here and later reaches onHandleIntent, where its
    	// branch does nothing.
    	return ( super.onStartCommand( intent, flags, startId ) );
	}    
    
    @Override
    public void onDestroy()
    {
    	// Cancel any operation
    	if ( ( status != PlaylistStatus.SAVING ) && ( loader != null ) && ( loader.isPending() || loader.isRunning() ) )
        {
			// The loader is skipped while SAVING because savePlaylist reuses the loader field for
			// writing. The expander is cancelled whenever it is pending or running.
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        
    	if ( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) )
        {
			expander.cancel();
        }
        
        super.onDestroy();
    }

    // Broadcast operation status
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Constructor
     */    
    public Audioplayer_1580481823_84bb0a7470_PlaylistManager()
    {
        // The name is passed to IntentService for its worker thread.
        super( "Audioplayer_1580481823_84bb0a7470_PlaylistManager" );
    }
    
    private void setStatus( PlaylistStatus status )
    {
    	this.status = status;
    	// The field feeds broadcastError and onDestroy in this instance. The preference feeds the
    	// static status helpers in other components.
    	writeStatusPreference( "STATUS", status );
    }
    
    private void writeStatusPreference( String key, PlaylistStatus status )
    {
    	SharedPreferences prefs = this.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( key, status.name() );
				// commit writes synchronously, so the stored status is in place before the next
				// step or broadcast.
				editor.commit();
			}
		}
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) )
            {
            	setStatus( PlaylistStatus.LOADING );

            	String filename = intent.getStringExtra( EXTRA_FILENAME ); 
            	// Defaults to one day
            	long maxAgeTimeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
            	
            	Playlist playlist = null; 
            	// A null or empty filename goes straight to ERROR_LOADING. With null, the error
            	// broadcast has no filename extra.
            	if ( ( filename != null ) && !"".equals( filename ) )
            	{
            		playlist = loadPlaylist( filename, maxAgeTimeMillisecs ); 
            	}
				else
            	{
            		setStatus( PlaylistStatus.ERROR_LOADING );            		
                    broadcastError( filename, null );
                    return;
            	}

            	// Cancellation is checked only after loading returns. The expander field can
            	// survive from an earlier EXPAND handled by this instance, so its cancelled state
            	// also turns this load into CANCELLED_LOADING.
            	if ( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) && expander.isCancelled() ) )
                {
                	setStatus( PlaylistStatus.CANCELLED_LOADING );
                	broadcastError( filename, null );

                    return;
                }
            	else if ( playlist == null )
            	{
            		// Do nothing - status will have been set by call to loadPlaylist
                    
                    // Notify Activity/Fragment that playlist could not be loaded.
                    Intent playlistNotLoadedIntent = new Intent();
    				// Clients can tell why the load produced nothing from the status extra,
    				// without querying preferences.
    				playlistNotLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    playlistNotLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // Holds whatever loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
                    playlistNotLoadedIntent.putExtra( EXTRA_FILENAME, filename );
			        
    				broadcastManager.sendBroadcast( playlistNotLoadedIntent );
                    
            		return;
            	}
            	
            	// Always true at this point, because the null and cancelled cases have already
            	// returned.
            	if ( playlist != null )
            	{
    				// Notify Activity/Fragment that playlist has been loaded.
    				Audioplayer_1580481823_84bb0a7470_PlaylistManager.setLoadedPlaylist( playlist );						

                    Intent playlistLoadedIntent = new Intent();
    				playlistLoadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                    playlistLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    playlistLoadedIntent.putExtra( EXTRA_FILENAME, filename );
                    playlistLoadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			        
    				broadcastManager.sendBroadcast( playlistLoadedIntent );
            	}
            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
            	// EXPAND rebuilds the shared playlist from string-array resources named by id
            	// extras, keeping the loaded playlist's id and metadata.
            	setStatus( PlaylistStatus.EXPANDING );

            	Playlist playlist = null;
            	Playlist loadedPlaylist = Audioplayer_1580481823_84bb0a7470_PlaylistManager.getLoadedPlaylist();
                if ( loadedPlaylist == null )
                {
                	setStatus( PlaylistStatus.ERROR_EXPANDING );
                	broadcastError( null, null );
                    return;
                }             

            	String playlistId = loadedPlaylist.id;
                int filesResourceId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                int titlesResourceId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                int descriptionsResourceId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                int trackTypesResourceId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Saving needs a non-empty filename and the flag. A null filename passes this
                // test, but savePlaylist then rejects it and reports ERROR_SAVING.
                boolean save = ( ( !"".equals( filename ) ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
                
                Resources resources = null;

                // This checks for a cancel that arrived before expansion started. A cancel during
                // expansion is caught by the check after expand.
                if ( cancelled )
                {
                	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                	broadcastError ( null, loadedPlaylist.id );

                	return;
                }
    			else if ( ( loadedPlaylist != null ) )
    			{
    				resources = this.getResources();
    				
    				if ( resources != null )
    				{
    					// A new expander is built for each request and kept in the field, so
    					// onStartCommand and onDestroy can cancel it while expand runs.
    					this.expander = new Playlist.PlaylistExpander( loadedPlaylist.id, loadedPlaylist.title );
    					if ( this.expander != null )
    					{
    						// Load relevant resources
    						String[] files = resources.getStringArray( filesResourceId );
    						String[] titles = resources.getStringArray( titlesResourceId );
    						String[] descriptions = resources.getStringArray( descriptionsResourceId );
    						String[] trackTypes = resources.getStringArray( trackTypesResourceId );
    				
    						// Set current playlist options on expander
    						this.expander.description = loadedPlaylist.description;
                            this.expander.artwork = loadedPlaylist.artwork;
                            this.expander.author = loadedPlaylist.author;
                            this.expander.category = loadedPlaylist.category;
                            
    						// Expand from resources
    						playlist = expander.expand( files, titles, descriptions, trackTypes ).build(); 
    					}
    				}
    			}
                
            	// This check catches a cancel that arrived while expand was running. The status
            	// then becomes CANCELLED_EXPANDING even if a playlist was built.
            	if ( ( this.expander != null ) && this.expander.isCancelled() )
            	{
            		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            		broadcastError( null, playlistId );
            		
            		return;
            	}
            	else if ( playlist != null ) 
            	{
                    setStatus( PlaylistStatus.EXPANDED );

    				// AudioService is given the expanded playlist before the shared field is
    				// replaced and listeners are notified.
    				AudioService.onPlaylistExpanded( playlist );
            		
    				// Notify Activity/Fragment that playlist has been expanded
    				if ( playlist != null )
                    {
                    	Audioplayer_1580481823_84bb0a7470_PlaylistManager.setLoadedPlaylist( playlist );
                    	
                        Intent playlistExpandedIntent = new Intent();
    					playlistExpandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        playlistExpandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
			        	playlistExpandedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			        
    					broadcastManager.sendBroadcast( playlistExpandedIntent );			        
                    }
    				
                    // Saving runs after the expanded broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if ( save )
                    {
                    	savePlaylist( playlist, filename );					
                    }    				
            	}
            	else
            	{
            		// Reached when resources were null or expansion produced no playlist.
            		setStatus( PlaylistStatus.ERROR_EXPANDING );
            		broadcastError( null, playlistId );
            	}
            }
            else if ( ACTION_SAVE.equals( action ) )
            {
            	setStatus( PlaylistStatus.SAVING );

                String filename = intent.getStringExtra( EXTRA_FILENAME );         
                Playlist loadedPlaylist = Audioplayer_1580481823_84bb0a7470_PlaylistManager.getLoadedPlaylist();
                
            	// A missing shared playlist or filename is reported by savePlaylist as
            	// ERROR_SAVING.
            	savePlaylist( loadedPlaylist, filename );
            }
            else if ( ACTION_CANCEL.equals( action ) )
            {                
            	// Cancellation is handled in onStartCommand
		    }            
        }
    }

    /**
     * Returns a playlist only when it is FRESH. Otherwise it returns null with the status set to
     * STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets nothing and leaves LOADING until
     * the caller sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist( String filename, long maxAgeTimeMillisecs )
    {
    	Playlist playlist = null;
    	
    	// Stored in the field so a cancel from onStartCommand can reach this loader while load
    	// blocks.
    	this.loader = new Playlist.PlaylistLoader();	
    	if ( this.loader != null )
        {
    		try
    		{
    			// now is taken before the load, so the time spent reading does not add to the
    			// computed age.
    			long now = System.currentTimeMillis();
				this.loader.load( this, filename ); 
				
				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
				if ( ( !this.loader.isCancelled() ) && ( !this.loader.isFailed() ) )
				{
					// For example, with a max age of 86400000 and a timestamp two days old, the
					// age is 172800000 and the playlist is STALE. A timestamp in the future gives
					// a negative age, which also counts as STALE when the max age is positive.
					long ageMillisecs = now - this.loader.timestamp;
					if ( !( ( maxAgeTimeMillisecs > 0 ) && ( ( ageMillisecs < 0 ) || ( ageMillisecs > maxAgeTimeMillisecs ) ) ) )
					{
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					
						// Save this new playlist for later use
						AudioService.onPlaylistLoaded( playlist );
					}
					else
					{
						playlist = null;
						setStatus( PlaylistStatus.STALE );
					}
				}
				else if ( this.loader.isFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
    		}
    		catch ( FileNotFoundException e )
    		{
    			playlist = null;
    			setStatus( PlaylistStatus.NOT_FOUND );
    		}
    		catch ( IOException e )
    		{
    			e.printStackTrace();
    			playlist = null;
    			setStatus( PlaylistStatus.ERROR_LOADING );
    		}
    	}
    	else
    	{
    		playlist = null;
    	}
		
		return ( playlist );
    }

	private void savePlaylist( Playlist playlist, String filename )
    {
    	boolean saved = false; 
    	
    	if ( ( playlist != null ) && ( filename != null ) && ( !"".equals( filename ) ) )
    	{
    		setStatus( PlaylistStatus.SAVING );
    		
    		// Replacing the loader field puts it under the SAVING status, so onDestroy leaves it
    		// alone.
    		this.loader = new Playlist.PlaylistLoader( playlist );
    		
    		if ( this.loader == null )
            {
            	return;
            }
    		
            try
            {
            	this.loader.save( this, filename );
                // saved becomes true only if save returns without throwing.
                saved = true;

                setStatus( PlaylistStatus.SAVED );
                broadcastPlaylistSaved( filename ); 
            }
            catch ( IOException e )
            {
            	e.printStackTrace();
            }
    	}
    	
    	// Covers both rejected inputs (null playlist, null or empty filename) and an IOException
    	// during the write.
    	if ( !saved )
    	{
    		setStatus( PlaylistStatus.ERROR_SAVING );
    		broadcastError( filename, null ); 
    	}    			
    }
    
    // Broadcast that the playlist has been saved
    private void broadcastPlaylistSaved( String filename )
    {				
        Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        playlistSavedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        playlistSavedIntent.putExtra( EXTRA_FILENAME, filename );
        
		// Clients identify the saved playlist by filename. No playlist id is attached.
		broadcastManager.sendBroadcast( playlistSavedIntent );
    }

    // Broadcast that error has occurred (load, expansion, etc.)
    private void broadcastError( String filename, String playlistId )
    {
        Intent errorIntent = new Intent();
    	errorIntent.setAction( BROADCAST_ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status is read from the field, so every caller runs setStatus first to put the
        // reason here.
        errorIntent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
        {
        	errorIntent.putExtra( EXTRA_FILENAME, filename );
        }
        
        if ( playlistId != null )
        {
        	errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        
    	broadcastManager.sendBroadcast( errorIntent );
    }    

    // Name of the preferences holding the status
    private static final String PREFERENCES_NAME = "com.example.sansinternet.Audioplayer_1580481823_84bb0a7470.PlaylistManager";

    // Playlist manager actions
    private static final String ACTION_LOAD = "com.example.sansinternet.Audioplayer_1580481823_84bb0a7470.PlaylistManager.action.LOAD";
    /**
     * Handled by the EXPAND branch together with the four resource-id extras and
     * SAVE_AFTER_EXPANDING.
     */
    private static final String ACTION_EXPAND = "com.example.sansinternet.Audioplayer_1580481823_84bb0a7470.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.sansinternet.Audioplayer_1580481823_84bb0a7470.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.sansinternet.Audioplayer_1580481823_84bb0a7470.PlaylistManager.action.CANCEL";

    // Playlist manager broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.sansinternet.Audioplayer_1580481823_84bb0a7470.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status extra and the filename, unlike BROADCAST_ERROR, which omits a null
     * filename.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.sansinternet.Audioplayer_1580481823_84bb0a7470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.sansinternet.Audioplayer_1580481823_84bb0a7470.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.sansinternet.Audioplayer_1580481823_84bb0a7470.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.sansinternet.Audioplayer_1580481823_84bb0a7470.PlaylistManager.broadcast.ERROR";
    
    // Playlist manager extras
    private static final String EXTRA_FILENAME = "com.example.sansinternet.PlaylistManager.extra.FILENAME";    
    /**
     * These resource ids are read with a default of 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  "com.example.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  "com.example.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The flag is honoured only when the filename extra is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =  "com.example.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name(), matching the form stored in preferences.
     */
    private static final String EXTRA_STATUS = "com.example.sansinternet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * In milliseconds. An absent extra defaults to one day, and 0 disables the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
