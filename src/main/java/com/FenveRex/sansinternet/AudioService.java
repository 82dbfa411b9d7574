/*
 * Both callbacks overwrite the same volatile field, so the player sees whichever playlist was
 * handed on last, from any thread.
 */
package com.FenveRex.sansinternet;

/**
 * Keeps the playlist that the playlist managers hand on, for the player.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
