/*
 * Runs playlist work for the player on the IntentService worker thread: LOAD reads a playlist
 * file, EXPAND builds a full playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Intents are handled one at a time in onHandleIntent, while CANCEL is
 * acted on at once in onStartCommand on the main thread through volatile fields. Each step records
 * a PlaylistStatus both in memory and in SharedPreferences, so the static isXxx helpers can query
 * progress from other components. Results go out as local broadcasts, and the static
 * currentPlaylist carries a loaded or expanded playlist over to later EXPAND and SAVE intents.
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

public class Audioplayer_1580483048_05769210df_PlaylistManager extends IntentService {

	/**
	 * Actions, broadcasts and the preferences file name all use PRE, while extras use the shorter
	 * EXTRA_PRE, so receivers must match these exact strings.
	 */
	private static final String PRE = "com.example.sansinternet.Audioplayer_1580483048_05769210df.";
	private static final String EXTRA_PRE = "com.example.sansinternet.";

	private static final String ACTION_LOAD = PRE + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PRE + "PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = PRE + "PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = PRE + "PlaylistManager.action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = PRE + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_LOAD_FAILED = PRE + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PRE + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PRE + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = PRE + "PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PRE + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PRE + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PRE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PRE + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PRE + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PRE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PRE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PRE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_MANAGER_STATE = EXTRA_PRE + "PlaylistManager.extra.STATUS";

    private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance between intents and is shared by every instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the status; readStatus and the static helpers see only the copy persisted
     * by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

	public Audioplayer_1580483048_05769210df_PlaylistManager() {
		super(Audioplayer_1580483048_05769210df_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Passing 0 as max age turns off the staleness check in loadPlaylist, which only applies when
	 * maxAge > 0; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580483048_05769210df_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the stored
	 * timestamp is fresh; every other path returns null with the status already set. For example,
	 * with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge, so the status
	 * becomes STALE and null is returned; a timestamp in the future gives a negative age and is
	 * also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistStorage = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistStorage != null) {
			try {
				// Taken before load so the time spent reading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();

				playlistStorage.load(this, filename);

				// A cancelled or interrupted load returns null; a failed one sets ERROR_LOADING.
				if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
					// interrupted
					if (playlistStorage.isFailed()) {
						// A load that was cancelled but did not fail leaves the status at LOADING;
						// onHandleIntent then sets CANCELLED_LOADING.
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

                } else {
					long age = now - playlistStorage.timestamp;

					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException catch, since FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none is stored; valueOf
     * throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		// This file name has to match the one used in savePlaylistManagerStatus.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PRE + "PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREF_STATUS)) {
			playlistStatus  = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

        return playlistStatus;
    }

    public static String getPrefix() {
        return PRE + "PlaylistManager.";
    }

	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
	 * broadcast. On success the status is SAVED, a saved broadcast is sent, and the return skips
	 * the error path; an IOException falls through to that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStorage = new Playlist.PlaylistLoader(playlist);

			if (playlistStorage != null) {				
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					sendSavedBroadcast(filename);
					
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
					// return below
				}
			} else {
				return;
			}
		}
			
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);		
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		savePlaylistManagerStatus(PREF_STATUS, status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void savePlaylistManagerStatus(String pref, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PRE + "PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at send time, so receivers can tell a cancellation from a loading,
        // expanding or saving error.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATE, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers go only through the persisted status, so any ContextWrapper can call them
	 * without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Every send method uses broadcastManager, so none of them can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// may already be done but if not mark as cancelled
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null) {
				if (playlistStorage.isPending() || playlistStorage.isRunning()) {
					playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect even
		// while onHandleIntent is still busy with an earlier intent. super still queues it, and
		// onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// Any of the three cancel signals reports CANCELLED_LOADING, even if a
					// playlist was loaded. playlistExpander may be left over from an earlier
					// EXPAND handled by this instance.
					if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {

						if (playlist != null) {
							sendPlaylistLoadedBroadcast(filename, playlist);

						} else {
                            // Covers stale, not-found and failed loads; the status extra tells
                            // them apart.
                            sendPlaylistNotLoadedBroadcast(filename);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);

					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);

				}
								
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				// Expansion works on the shared static playlist; when it is null the result is
				// ERROR_EXPANDING with a null id.
				Playlist unexpandedPlaylist = currentPlaylist;
                String currentPlaylistId = null;

                if (unexpandedPlaylist != null) {
                    currentPlaylistId = unexpandedPlaylist.id;

                    // Missing extras default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A missing filename (null) passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started ends the intent here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, unexpandedPlaylist.id);
                        return;

                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes the id, title and metadata from the unexpanded
                            // playlist; the four arrays are passed to expand side by side.
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.artwork = unexpandedPlaylist.artwork;
                                playlistExpander.author = unexpandedPlaylist.author;
                                playlistExpander.category = unexpandedPlaylist.category;

                                expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion is reported as such
                    // even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified first, then the broadcast, which also replaces
                        // currentPlaylist, and only then is the expanded playlist saved if
                        // requested.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendPlaylistExpandedBroadcast(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                }

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself when its arguments are usable.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOAD_FAILED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Unlike the loaded broadcast, this one carries the status and no playlist id.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATE, status.name());

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replacing the static playlist here lets later EXPAND and SAVE intents work on what
            // was just loaded.
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
	}

	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces the unexpanded one, so a later SAVE writes the
            // expanded version.
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
	}
}
