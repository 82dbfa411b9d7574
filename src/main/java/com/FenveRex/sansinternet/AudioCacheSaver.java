/*
 * Runs as a foreground IntentService. Each start posts the shared notification first; then the
 * worker thread looks up the cache registered under FILENAME in AudioCacheService and writes its
 * JSON to the app-private file of that name. The outcome is broadcast locally with the file name,
 * as an action ending in SAVED or ERROR. AudioCacheUpdater also uses save and showNotification.
 */
package com.FenveRex.sansinternet;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache registered under FILENAME to the app's
 * private file of that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the
     * foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.sansinternet.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Starts as ERROR, so an unregistered file name reports ERROR without any exception or
        // write.
        String result = "ERROR";
        if (cache != null) {
            try {
                save(this, fileName, cache);
                result = "SAVED";
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.example.sansinternet.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.sansinternet.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    static void save(Context context, String fileName, AudioCacheMap cache) throws IOException, JSONException {
        // MODE_PRIVATE without MODE_APPEND replaces the file's earlier content, so entries from an
        // older save are not kept alongside the new JSON.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Puts a service that writes a cache in the foreground, on the
     * channel that AudioCacheService creates.
     */
    static void showNotification(Service service) {
        // Every service that calls this uses the same notification id, so they share one
        // notification instead of stacking several.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }
}
