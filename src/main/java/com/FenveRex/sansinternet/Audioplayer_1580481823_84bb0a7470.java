/*
 * Wires the base player to Audioplayer_1580481823_84bb0a7470_PlaylistManager: its preference name
 * prefix, load-intent factory, and loaded-playlist getter and setter drive the PlaylistFetcher.
 * The listener, fallback and failure are this screen's own classes, each holding this activity so
 * it can fill the track fields that dialog 2 reads and remove dialogs 2 and 3.
 */
package com.FenveRex.sansinternet;

/**
 * A player screen run by {@link Audioplayer_1580481823_84bb0a7470_PlaylistManager}.
 */
public class Audioplayer_1580481823_84bb0a7470 extends Audioplayer {

    @Override
    PlaylistFetcher newPlaylistFetcher(AudioItem item) {
        return new PlaylistFetcher(this, Audioplayer_1580481823_84bb0a7470_PlaylistManager.getPreferenceNamePrefix(),
                "com.example.sansinternet.PlaylistManager.extra.",
                Audioplayer_1580481823_84bb0a7470_PlaylistManager::createLoadIntent,
                Audioplayer_1580481823_84bb0a7470_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1580481823_84bb0a7470_PlaylistManager::setLoadedPlaylist,
                new Audioplayer_1580481823_84bb0a7470_PlaylistListener(this, item));
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1580481823_84bb0a7470_TrackInfoListener(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new Audioplayer_1580481823_84bb0a7470_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audioplayer_1580481823_84bb0a7470_TrackInfoFailure(this);
    }
}
