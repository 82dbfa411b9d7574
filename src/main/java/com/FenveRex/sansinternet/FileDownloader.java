/*
 * An IntentService that handles start intents one at a time on its worker thread. Each request
 * names FROM_URI and TO_PATH, plus optional ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES extras. The
 * service fetches the URI with HttpURLConnection and writes the body to the path. It sends
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR local broadcasts, each carrying all
 * the request extras. Cancels skip the queue: onStartCommand marks the URI in a concurrent set on
 * the main thread, the copy loop checks that set after every read, and the cancel intent, when its
 * own turn comes, clears the mark.
 */
package com.FenveRex.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time over HTTP and reports how it goes
 * as local broadcasts that echo the extras of the request.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.sansinternet.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.sansinternet.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.sansinternet.extra.";

    // the URIs whose downloads are cancelled, queued or running.
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a
     * cancel reaches a download that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // Marked before super queues the intent, so a download that is already running
                // sees the cancel at its next read.
                cancelledUris.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // the download it names has ended or never came.
            cancelledUris.remove(fromUri);
            return;
        }
        // A cancel that came before this download began is consumed here, and nothing is fetched
        // or written.
        if (cancelledUris.remove(fromUri)) {
            send(intent, "CANCELLED", null);
            return;
        }
        send(intent, "DOWNLOADING", null);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                // getResponseCode sends the request; anything but 200, other 2xx codes included,
                // ends as ERROR with the code and reason phrase.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    send(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                String mimeType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (mimeType != null && unacceptable != null
                        && unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    send(intent, "ERROR", "Unacceptable content type " + mimeType);
                    return;
                }
                // getContentLengthLong gives -1 when the server sends no length, and that -1 then
                // goes out as TOTAL_BYTES.
                if (!copy(connection.getInputStream(), file, intent, connection.getContentLengthLong())) {
                    // The partial file is removed, so a cancelled download leaves no file at
                    // TO_PATH.
                    file.delete();
                    send(intent, "CANCELLED", null);
                    return;
                }
            }
            finally {
                // Runs on every path, including the early returns, before DOWNLOADED is sent.
                connection.disconnect();
            }
            send(intent, "DOWNLOADED", null);
        }
        catch (IOException e) {
            // Any I/O failure, including one part-way through the copy, removes whatever was
            // written.
            file.delete();
            send(intent, "ERROR", e.toString());
        }
    }

    /**
     * Writes the stream to the file and reports the progress.
     * @return false if the download was cancelled.
     */
    private boolean copy(InputStream in, File file, Intent intent, long totalBytes) throws IOException {
        long progressBytes = 0;
        long lastProgressTime = 0;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Data is copied 8192 bytes at a time, and progress grows by the count each read returns.
        byte[] buffer = new byte[8192];
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            for (int count; (count = input.read(buffer)) >= 0; ) {
                // The check runs only after a read returns, so a read stalled on a slow server
                // holds up the cancel until more data or the end arrives.
                if (cancelledUris.remove(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                // Progress goes out at most once per 250 ms; lastProgressTime starts at 0, so the
                // first chunk always reports.
                if (System.currentTimeMillis() - lastProgressTime >= 250) {
                    lastProgressTime = System.currentTimeMillis();
                    sendProgress(intent, progressBytes, totalBytes);
                }
            }
        }
        // A last report after the streams close gives the exact total; for example 20000 bytes
        // even if the last throttled report showed 15000.
        sendProgress(intent, progressBytes, totalBytes);
        return true;
    }

    private void sendProgress(Intent intent, long progressBytes, long totalBytes) {
        Intent broadcastIntent = new Intent(BROADCAST + "PROGRESS");
        broadcastIntent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        send(broadcastIntent, intent);
    }

    private void send(Intent intent, String action, String errorMessage) {
        Intent broadcastIntent = new Intent(BROADCAST + action);
        if (errorMessage != null) {
            broadcastIntent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        send(broadcastIntent, intent);
    }

    private void send(Intent broadcastIntent, Intent intent) {
        // Every category on the intent must be in a filter for it to match, so receivers must list
        // CATEGORY_DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
