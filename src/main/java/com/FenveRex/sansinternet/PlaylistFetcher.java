/*
 * Gets a playlist through a manager service by local broadcasts. fetch registers this receiver for
 * the manager's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts and starts the LOAD intent. If
 * the file is not found, the receiver seeds the current playlist with an empty one and asks the
 * same service to expand the four resource arrays and save the result under the same filename. Any
 * other broadcast ends the fetch: the receiver unregisters and either passes the playlist held by
 * the supplier to onResult or maps the status to an error code.
 */
package com.FenveRex.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Gets a screen's playlist through its playlist manager: it loads the
 * saved playlist, or else expands the compact one from the resource
 * arrays and saves it.
 */
final class PlaylistFetcher extends BroadcastReceiver {

    /**
     * Called on the main thread from onReceive, after the receiver has unregistered.
     */
    interface PlaylistListener {

        void onResult(PlaylistResult result);

        /**
         * @param code -1 the playlist could not be loaded or built,
         *             -2 cancelled, -3 expanding failed.
         */
        void onError(String message, int code);
    }

    private final Context context;
    private final String actionPrefix;
    private final String extraPrefix;
    private final BiFunction<Context, String, Intent> loadIntent;
    /**
     * The playlist itself reaches onResult only through this getter; broadcasts carry statuses,
     * not playlists.
     */
    private final Supplier<Playlist> currentPlaylist;
    private final Consumer<Playlist> setCurrentPlaylist;
    private final PlaylistListener listener;

    /**
     * Kept by fetch for the NOT_LOADED branch, which needs them after the load has answered.
     */
    private String filename;
    private String playlistId;
    private String playlistTitle;

    /**
     * @param actionPrefix The prefix of the manager's actions and broadcasts.
     * @param extraPrefix The prefix of the manager's extras.
     * @param loadIntent Makes the manager's LOAD intent for a file.
     */
    PlaylistFetcher(Context context, String actionPrefix, String extraPrefix,
                    BiFunction<Context, String, Intent> loadIntent,
                    Supplier<Playlist> currentPlaylist, Consumer<Playlist> setCurrentPlaylist,
                    PlaylistListener listener) {
        this.context = context;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        this.loadIntent = loadIntent;
        this.currentPlaylist = currentPlaylist;
        this.setCurrentPlaylist = setCurrentPlaylist;
        this.listener = listener;
    }

    void fetch(String filename, String playlistId, String playlistTitle) {
        this.filename = filename;
        this.playlistId = playlistId;
        this.playlistTitle = playlistTitle;
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(actionPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service starts, so no broadcast from the load can go unseen.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        context.startService(loadIntent.apply(context, filename));
    }

    /**
     * onReceive calls this on the final broadcast; a caller that abandons a fetch before then must
     * call it too.
     */
    void stop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions are told apart by suffix only; the filter has already limited them to this
        // manager's prefix.
        if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
            // expand the compact playlist and save the result.
            setCurrentPlaylist.accept(new Playlist(playlistId, playlistTitle));
            Intent expandIntent = new Intent(actionPrefix + "action.EXPAND");
            // Sent to the same service component as the LOAD intent for this filename.
            expandIntent.setComponent(loadIntent.apply(context, filename).getComponent());
            expandIntent.putExtra(extraPrefix + "FILES_RES_ID", R.array.files);
            expandIntent.putExtra(extraPrefix + "TITLES_RES_ID", R.array.titles);
            expandIntent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.descriptions);
            expandIntent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.track_types);
            expandIntent.putExtra(extraPrefix + "FILENAME", filename);
            // Asks for a save after expanding, so that a later fetch can load the file instead of
            // expanding again.
            expandIntent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
            context.startService(expandIntent);
        }
        else if (action.endsWith(".ERROR")) {
            stop();
            String status = intent.getStringExtra(extraPrefix + "STATUS");
            // Any other status, a missing STATUS extra included, gives -1.
            int code = -1;
            if (PlaylistStatus.CANCELLED_LOADING.name().equals(status)
                    || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status)) {
                code = -2;
            }
            else if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                code = -3;
            }
            // status is null when the extra is absent, and it is passed on as the message as it
            // is.
            listener.onError(status, code);
        }
        else {
            stop();
            // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED end here, reading the playlist from the
            // supplier rather than from the broadcast.
            listener.onResult(new PlaylistResult(currentPlaylist.get()));
        }
    }
}
