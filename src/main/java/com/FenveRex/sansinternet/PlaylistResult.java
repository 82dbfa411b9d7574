/*
 * Carries the playlist a fetch ended with, as the supplier held it, from PlaylistFetcher to its
 * listener.
 */
package com.FenveRex.sansinternet;

/**
 * The playlist that a {@link PlaylistFetcher} got.
 */
final class PlaylistResult {

    final Playlist playlist;

    PlaylistResult(Playlist playlist) {
        this.playlist = playlist;
    }
}
