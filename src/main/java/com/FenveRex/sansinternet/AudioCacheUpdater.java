/*
 * Handles one finished download by finding the cache named by AUDIO_CACHE_FILENAME. It uses the
 * registered cache if there is one, else reads one from its file, else makes a new empty one, and
 * registers the latter two so later lookups share them. The entry for KEY is then marked as a
 * downloaded file at PATH and the whole cache is saved. The start intent's extras are rebroadcast
 * with SAVED or ERROR.
 */
package com.FenveRex.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache it was queued
 * under, when that is not the current cache, and saves it.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.sansinternet.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.sansinternet.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, fileName);
                }
                catch (FileNotFoundException e) {
                    // A missing file starts a new cache with the default size, so the first
                    // download for a file name is still recorded.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                AudioCacheService.registerCache(fileName, cache);
            }
            cache.setPath(key, intent.getStringExtra("com.example.sansinternet.extra.PATH"));
            cache.setFlag(key, true);
            // Path and flag are set before the state, so when setState tells the status listener,
            // the entry is already complete.
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, cache);
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.example.sansinternet.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
