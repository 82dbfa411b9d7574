/*
 * Fills in the base screen's factory methods. The playlist fetcher is tied to
 * Audioplayer_1580480357_71dabdeec3_PlaylistManager's name prefix, load-intent factory, and
 * current-playlist getter and setter, with its own extras prefix. The track-info listener, timeout
 * fallback and failure runnable are this screen's own classes, each holding this activity so it
 * can set the fields that dialog 2 reads.
 */
package com.FenveRex.sansinternet;

/**
 * A player screen run by {@link Audioplayer_1580480357_71dabdeec3_PlaylistManager}.
 */
public class Audioplayer_1580480357_71dabdeec3 extends Audioplayer {

    @Override
    PlaylistFetcher newPlaylistFetcher(AudioItem item) {
        return new PlaylistFetcher(this, Audioplayer_1580480357_71dabdeec3_PlaylistManager.getNamePrefix(),
                "com.samplevendor.sansinternet.PlaylistManager.extra.",
                Audioplayer_1580480357_71dabdeec3_PlaylistManager::createLoadIntent,
                Audioplayer_1580480357_71dabdeec3_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1580480357_71dabdeec3_PlaylistManager::setCurrentPlaylist,
                new Audioplayer_1580480357_71dabdeec3_PlaylistListener(this, item));
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1580480357_71dabdeec3_TrackInfoListener(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new Audioplayer_1580480357_71dabdeec3_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audioplayer_1580480357_71dabdeec3_TrackInfoFailure(this);
    }
}
