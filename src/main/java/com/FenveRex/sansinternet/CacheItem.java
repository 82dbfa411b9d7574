/*
 * Holds the mutable fields of one cache entry; the tests read them back from saved JSON and watch
 * the state move between the values below.
 */
package com.FenveRex.sansinternet;

/**
 * One entry of an {@link AudioCacheMap}: where the file of a URI
 * is kept and how far its download has come.
 */
public class CacheItem {

    /**
     * The tests show READY for new or re-found entries, then QUEUED, DOWNLOADING, and DOWNLOADED,
     * CANCELLED or ERROR.
     */
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    // the full path of the cached file
    public String path = "";

    // true when the file is on the device
    public boolean flag;

    public CacheState state = CacheState.READY;

    /**
     * Position given by setItemStateAt and restored from saved JSON.
     */
    public int index;

    /**
     * @return A new item that has no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
