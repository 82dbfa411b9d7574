/*
 * Runs on the IntentService worker thread for each start: it reads a saved cache file, parses it
 * into an AudioCacheMap with the default cache size, and registers it with AudioCacheService under
 * the same file name. The outcome is broadcast locally as an action ending in LOADED,
 * FILE_NOT_FOUND or ERROR. That broadcast carries the file name and passes the caller's
 * MERGE_AND_DELETE flag back to the receiver.
 */
package com.FenveRex.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new cache and
 * registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.sansinternet.extra.FILENAME");
        String result;
        try {
            // registerCache is reached only after the whole file has been read and parsed, so a
            // failed load never registers a partial cache.
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            // This clause must come before the IOException clause because FileNotFoundException is
            // a subclass of IOException; a missing file is reported on its own and prints no
            // trace.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.example.sansinternet.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.sansinternet.extra.FILENAME", fileName);
        // If the start intent lacks the flag, false is sent.
        broadcastIntent.putExtra("com.example.sansinternet.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.sansinternet.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * @throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) >= 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        // The bytes are decoded once, over the full array, so a multi-byte UTF-8 character split
        // across two 8192-byte reads still decodes correctly.
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"), AudioCacheService.defaultCacheSize());
    }
}
