/*
 * Runs MediaMetadataRetriever on one path or URL off the main thread. It delivers exactly one
 * outcome on the main thread: the failure runnable when the retriever threw, otherwise the
 * listener with a TrackInfo, or with null when none of the three tags exists. Both of those cases
 * return null from doInBackground, so the failed flag tells them apart.
 */
package com.FenveRex.sansinternet;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and genre of a track's file in the background.
 */
class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {

    private final TrackInfoListener listener;
    private final Runnable onFailure;
    /**
     * Volatile because it is written on the worker thread and read in onPostExecute on the main
     * thread.
     */
    private volatile boolean failed;

    /**
     * @param onFailure Run on the main thread when the file cannot be read.
     */
    TrackInfoTask(TrackInfoListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(String... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // this form takes a local path or a URL.
            retriever.setDataSource(files[0], new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // All three missing means no tags; if even one exists, the others become empty
            // strings.
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(artist != null ? artist : "", album != null ? album : "", genre != null ? genre : "");
        }
        catch (RuntimeException e) {
            failed = true;
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                // nothing more to free.
            }
        }
    }

    /**
     * AsyncTask skips this when the task is cancelled, so then neither the listener nor onFailure
     * runs.
     */
    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (failed) {
            onFailure.run();
        }
        else {
            listener.onTrackInfo(trackInfo);
        }
    }
}
