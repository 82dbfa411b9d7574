/*
 * Gets TrackInfoTask's result on the main thread when reading did not throw.
 */
package com.FenveRex.sansinternet;

interface TrackInfoListener {

    /**
     * @param trackInfo The tags, or null when the file has none.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
