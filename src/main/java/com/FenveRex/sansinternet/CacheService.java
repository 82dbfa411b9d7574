/*
 * The calls a bound client makes on the cache, keyed by the source URI string.
 */
package com.FenveRex.sansinternet;

/**
 * What a bound client can ask of the audio cache.
 */
public interface CacheService {

    CacheItem getItem(String key);

    boolean hasCachedFile(String key);

    String getCacheDirectory();

    boolean queueDownload(String fromUri);
}
