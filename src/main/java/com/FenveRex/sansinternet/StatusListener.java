/*
 * Callback naming the cache item's key and the state it has just moved to.
 */
package com.FenveRex.sansinternet;

/**
 * Told whenever the state of a cached item changes.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheState state);
}
