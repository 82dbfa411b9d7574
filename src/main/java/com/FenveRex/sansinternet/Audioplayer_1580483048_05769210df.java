/*
 * Wires the base player to Audioplayer_1580483048_05769210df_PlaylistManager: its prefix,
 * load-intent factory, and current-playlist getter and setter drive the PlaylistFetcher. The
 * track-info listener, fallback and failure are built from this screen's own classes. Each is
 * given this activity and, except for the failure, the tapped item.
 */
package com.FenveRex.sansinternet;

/**
 * A player screen run by {@link Audioplayer_1580483048_05769210df_PlaylistManager}.
 */
public class Audioplayer_1580483048_05769210df extends Audioplayer {

    @Override
    PlaylistFetcher newPlaylistFetcher(AudioItem item) {
        return new PlaylistFetcher(this, Audioplayer_1580483048_05769210df_PlaylistManager.getPrefix(),
                "com.example.sansinternet.PlaylistManager.extra.",
                Audioplayer_1580483048_05769210df_PlaylistManager::createLoadIntent,
                Audioplayer_1580483048_05769210df_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1580483048_05769210df_PlaylistManager::setCurrentPlaylist,
                new Audioplayer_1580483048_05769210df_PlaylistListener(this, item));
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1580483048_05769210df_TrackInfoListener(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new Audioplayer_1580483048_05769210df_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audioplayer_1580483048_05769210df_TrackInfoFailure(this);
    }
}
