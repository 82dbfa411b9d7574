/*
 * Runs playlist work on a background worker as a queued service: loading a saved playlist file,
 * expanding the current playlist from string-array resources, and saving it back to a file. Each
 * step records its progress in the status field and in private shared preferences through
 * setStatus, so other components can poll it with readStatus, isLoading, isSaving and isExpanding.
 * Results go out as local broadcasts carrying the file name, playlist id or status name. The
 * loaded or expanded playlist is kept in a static field that expand and save later read, so a load
 * must happen before either of them. A cancel request sets volatile flags that the worker checks
 * between steps.
 */
package com.FenveRex.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580478933_95f02391de_PlaylistManager extends IntentService
        {
	private static final String ACTION_PREFIX = "com.ExampleArtist.sansinternet.Audioplayer_1580478933_95f02391de.PlaylistManager.";
	private static final String PREFS_NAME = "com.ExampleArtist.sansinternet.Audioplayer_1580478933_95f02391de.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.ExampleArtist.sansinternet.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ExampleArtist.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ExampleArtist.sansinternet.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ExampleArtist.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ExampleArtist.sansinternet.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ExampleArtist.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ExampleArtist.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ExampleArtist.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ExampleArtist.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000); used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_EXPIRE_FILE_MILLISECS = 86400000L;

	/**
	 * Written by the worker through setStatus and read by onDestroy on another thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request and checked by the load and expand branches after their long steps.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives this service instance and is shared by every later intent
	 * in the process.
	 */
	private static Playlist currentPlaylist;




	public Audioplayer_1580478933_95f02391de_PlaylistManager()
	{
		super("Audioplayer_1580478933_95f02391de_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580478933_95f02391de_PlaylistManager.class);
	
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) 
		{
			String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

			// valueOf throws if the stored text names no PlaylistStatus constant.
			result = PlaylistStatus.valueOf(value);

		}

		return result;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		// EXPANDING counts as both loading and saving, because an expand intent may end with a
		// save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);

	}
	
	public static String getActionPrefix() 
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		Audioplayer_1580478933_95f02391de_PlaylistManager.currentPlaylist = playlist;
	}

	@Override 
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
		{
		// a pending or running load is cancelled unless a save is in progress
		if (status != PlaylistStatus.SAVING) {

			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}

		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();

		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) 
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day only when the extra is absent; intents from createLoadIntent
			// always carry 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRE_FILE_MILLISECS);

			if (filename == null || "".equals(filename)) 
			{
				setStatus(PlaylistStatus.ERROR_LOADING);

				sendErrorBroadcast(filename, null);
				return;
			}

			Playlist result = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loading returns, so a cancel that arrived mid-load wins over any
			// result, including a null one whose status loadPlaylist never set.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				sendErrorBroadcast(filename, null);
				return;
			}

			// Here status holds the reason set by loadPlaylist, for example STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (result == null) 
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);

			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Stored before broadcasting, so a receiver that reacts by calling
				// getCurrentPlaylist already sees the new playlist.
				setCurrentPlaylist(result);

				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

				broadcastManager.sendBroadcast(broadcastIntent);

			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist compact = getCurrentPlaylist();

			if (compact == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				sendErrorBroadcast(null, null);
				return;
			}

			String playlistId;
			int fileNamesId;
			int fileTitlesId;
			int fileDescriptionsId;
			int trackTypesId;
			Playlist expanded = null;

			playlistId = compact.id;

			// Each resource id defaults to 0 when absent, so the intent must supply all four
			// arrays for getStringArray to resolve them.
			fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			fileTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			fileDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null filename still passes this test, for example with the save flag set and no
			// filename extra, and savePlaylist then reports ERROR_SAVING.
			boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) 
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				sendErrorBroadcast(null, compact.id);
				return;

			} else {
				Resources resources = getResources();

				if (resources != null) 
				{
					expander = new Playlist.PlaylistExpander(compact.id, compact.title);

					if (expander != null) 
					{
						String[] fileNames = resources.getStringArray(fileNamesId);
						String[] titles = resources.getStringArray(fileTitlesId);
						String[] descriptions = resources.getStringArray(fileDescriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);

						// The expander is seeded only with id and title, so the remaining metadata
						// is copied from the compact playlist to carry it into the built result.
						expander.author = compact.author;
						expander.category = compact.category;
						expander.description = compact.description;
						expander.artwork = compact.artwork;

						expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();

					}

				}

			}

			if (expander != null && expander.isCancelled()) 
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				sendErrorBroadcast(null, playlistId);
				return;
			}

			if (expanded != null) 
			{
				// Order matters: status, then the audio service, then the shared playlist and
				// broadcast, and only then the optional save, which moves status on to SAVING and
				// SAVED.
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(expanded);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				setCurrentPlaylist(expanded);

				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

				broadcastManager.sendBroadcast(broadcastIntent);

				if (save)
					savePlaylist(expanded, filename);

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				sendErrorBroadcast(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Called on the main thread before the intent joins the worker's queue, so a cancel can
		// reach a load or expand that is already running instead of waiting behind it.
		if (intent != null) 
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;

				if (loader != null) 
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (expander != null) 
				{
					expander.cancel();
				}

				// The cancel intent is still passed to the base class and queued, where
				// onHandleIntent does nothing with it.
				stopSelf();
			}

		}

		return super.onStartCommand(intent, flags, startId);

	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		PlaylistStatus error = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try 
			{
				// The clock is read before loading starts, so the time spent loading never counts
				// toward the file's age.
				long cur = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled loader leaves error null and status at LOADING, leaving
				// onHandleIntent to report the cancel.
				if (!loader.isCancelled() && !loader.isFailed()) 
				{
					long ageMillisecs = cur - loader.timestamp;

					// Example: with maxAge 86400000 and a timestamp 90000000 ms before cur, age
					// exceeds the limit and the result is STALE; a timestamp later than cur gives
					// a negative age and is also STALE unless maxAge is 0 or less.
					if (maxAgeMillisecs <= 0
							|| (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) 
					{
						result = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);

					} else {
						error = PlaylistStatus.STALE;

					}

				} else if (loader.isFailed()) {
					error = PlaylistStatus.ERROR_LOADING;

				}

			} catch (FileNotFoundException e) {
				error = PlaylistStatus.NOT_FOUND;

			} catch (IOException e) {
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;

			}

			if (error != null) {
				setStatus(error);

			}

		}

		return result;

	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		PlaylistStatus error = null;

		if (playlist == null || filename == null || "".equals(filename)) {
			error = PlaylistStatus.ERROR_SAVING;

		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field means a later cancel or onDestroy sees this saving
			// loader, not the one used to load.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) 
			{
				return;

			} else {
				try 
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					sendPlaylistSavedBroadcast(filename);

				} catch (IOException e) {
					e.printStackTrace();
					error = PlaylistStatus.ERROR_SAVING;

				}

			}
		}


		if (error != null) {
			setStatus(error);

			// Sent only on failure; success sends its own saved broadcast above.
			sendErrorBroadcast(filename, null);

		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field serves this instance, the preference serves readStatus callers in other
		// components.
		this.status = status;

		saveStatus(PREF_STATUS, status);

	}

	private void saveStatus(String key, PlaylistStatus status) 
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is on disk before the worker
				// moves to its next step or broadcast.
				editor.commit();
			}
		}
	}

	private void sendPlaylistSavedBroadcast(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);

	}

	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends whatever status is current, so every caller sets its error status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);

	}
	

	}
