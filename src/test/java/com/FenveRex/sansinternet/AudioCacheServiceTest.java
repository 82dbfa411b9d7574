/*
 * Tests AudioCacheService end to end under Robolectric against a local JDK HttpServer. setUp
 * serves fixed bodies at several paths, including one that stalls after 1000 bytes until a latch
 * opens. It records the service's broadcasts through the Host helper and starts the service. Tests
 * drive the service by start intents or through the object from its LocalBinder, then wait with
 * host.await for broadcasts or item states. They check downloads, errors, cancels, deletes, saved
 * cache JSON, merges and trimming by size.
 */
package com.FenveRex.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.example.sansinternet.AudioCache.action.";
    private static final String BROADCAST = "com.example.sansinternet.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.sansinternet.extra.";

    /**
     * 20000 bytes, all 7; downloaded files are compared with it byte for byte.
     */
    private final byte[] song = new byte[20000];
    /**
     * Holds /slow.mp3 after its first 1000 bytes; tearDown opens it so the handler never waits out
     * the 10 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final Host host = new Host();
    /**
     * The same list object as host.broadcasts; tests loop over it and clear it.
     */
    private final List<Intent> broadcasts = host.broadcasts;
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(song, (byte) 7);
        // Port 0 lets the system pick a free port, read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, 200, "audio/mpeg", song));
        server.createContext("/other.mp3", exchange -> respond(exchange, 200, "audio/mpeg", song));
        // The same file name as /song.mp3 in another folder, with a 5000-byte body so the two
        // cached files can be told apart.
        server.createContext("/dir/song.mp3", exchange -> respond(exchange, 200, "audio/mpeg", Arrays.copyOf(song, 5000)));
        // Served as HTML despite the .mp3 name, with a charset parameter; the download must end in
        // ERROR.
        server.createContext("/page.mp3", exchange -> respond(exchange, 200, "text/html; charset=utf-8", song));
        // A 404 that still sends a body, which must not end up as a cached file.
        server.createContext("/missing.mp3", exchange -> respond(exchange, 404, "text/plain", song));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces all 20000 bytes, so the client keeps waiting for the rest while the
            // handler stalls.
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song, 0, 1000);
                out.flush();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(song, 1000, song.length - 1000);
            }
            catch (InterruptedException | IOException e) {
                // the client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Listening starts before the service, so no early broadcast is lost.
        host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "STATUS_CHANGE");
        service = host.start(new Intent(ACTION + "START", null, host.app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // Frees the stalled handler before the server stops.
        slowRelease.countDown();
        server.stop(0);
        host.tearDown();
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // Calls onBind directly rather than bindService and unwraps the binder to the service
        // instance.
        return ((LocalBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    private Intent broadcast(String action) {
        return host.broadcast(BROADCAST + action);
    }

    private void download(String uri) {
        host.start(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        // Returns only once the item's state is DOWNLOADED, so callers can use its file at once.
        host.await(() -> bind().getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void downloadIntentCachesTheFileAndFiresAutoplay() throws IOException {
        String uri = base + "/song.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The download runs with a foreground notification, and foreground is stopped once it
        // ends.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        host.await(() -> broadcast("DOWNLOADED") != null);

        AudioCacheService binder = bind();
        assertTrue(binder.hasCachedFile(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, binder.getItem(uri).state);
        assertEquals("song.mp3", binder.getItemName(uri));
        assertTrue(Arrays.equals(song, Files.readAllBytes(new File(binder.getFilePath(uri)).toPath())));
        assertNotNull(broadcast("DOWNLOADING"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent sent its "play" broadcast through the app once the download
        // ended.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // a file that is cached already is not downloaded again.
        assertTrue(binder.queueDownload(uri));
        host.await(() -> broadcast("ALREADY_IN_CACHE") != null);
        // After ALREADY_IN_CACHE the state reads READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, binder.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void twoDownloadsWithOneFileNameGetTwoFiles() throws IOException {
        String first = base + "/song.mp3";
        String second = base + "/dir/song.mp3";
        AudioCacheService binder = bind();
        // Both are queued before either ends; they share the name song.mp3.
        binder.queueDownload(first);
        binder.queueDownload(second);
        host.await(() -> binder.getItem(first).state == CacheItem.CacheState.DOWNLOADED
                && binder.getItem(second).state == CacheItem.CacheState.DOWNLOADED);
        assertTrue(Arrays.equals(song, Files.readAllBytes(new File(binder.getFilePath(first)).toPath())));
        // Each path holds its own body, so the same name did not make one file overwrite the
        // other.
        assertTrue(Arrays.equals(Arrays.copyOf(song, 5000), Files.readAllBytes(new File(binder.getFilePath(second)).toPath())));
    }

    @Test
    public void downloadErrorsMarkTheItem() {
        AudioCacheService binder = bind();
        String page = base + "/page.mp3";
        String missing = base + "/missing.mp3";
        binder.queueDownload(page);
        binder.queueDownload(missing);
        host.await(() -> binder.getItem(page).state == CacheItem.CacheState.ERROR
                && binder.getItem(missing).state == CacheItem.CacheState.ERROR);
        assertFalse(binder.hasCachedFile(page));
        // A failed download leaves nothing at the path it would have used.
        assertFalse(new File(binder.getFilePath(missing)).exists());
        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "ERROR")) {
                messages.add(intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
        // contains is used because the full content type carries "; charset=utf-8" after
        // text/html.
        assertTrue(messages.toString(), messages.toString().contains(page + " Unacceptable content type text/html"));
        // "HTTP 404" is followed by the reason phrase.
        assertTrue(messages.toString(), messages.toString().contains(missing + " HTTP 404"));
    }

    @Test
    public void cancelDownloadRemovesThePartialFile() {
        AudioCacheService binder = bind();
        String uri = base + "/slow.mp3";
        binder.queueDownload(uri);
        String path = binder.getFilePath(uri);
        // Waits until bytes are flowing and the partial file exists.
        host.await(() -> binder.getItem(uri).state == CacheItem.CacheState.DOWNLOADING && new File(path).exists());
        binder.cancelDownload(uri);
        // Waits until no started service intent is still pending, so the cancel has been
        // delivered.
        host.await(() -> shadowOf(host.app).peekNextStartedService() == null);
        // Releasing the stalled body lets the next read return so the cancel can take effect.
        slowRelease.countDown();
        host.await(() -> binder.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(path).exists());
        assertFalse(binder.hasCachedFile(uri));
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() {
        String uri = base + "/song.mp3";
        download(uri);
        String path = bind().getFilePath(uri);
        host.start(new Intent(ACTION + "DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        host.await(() -> broadcast("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(bind().hasCachedFile(uri));
        assertEquals(CacheItem.CacheState.READY, bind().getItem(uri).state);

        // a delete that ends after the service is destroyed.
        download(uri);
        broadcasts.clear();
        bind().deleteCachedFile(uri);
        // onDestroy runs while the delete is still pending, yet DELETED must still arrive and the
        // file must go.
        service.onDestroy();
        host.await(() -> broadcast("DELETED") != null);
        assertFalse(new File(path).exists());
    }

    @Test
    public void saveCacheWritesThePrivateFileOnlyIfChanged() throws Exception {
        // A state change gives the first save something to write.
        bind().setItemState("http://a/one.mp3", CacheItem.CacheState.READY);
        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.await(() -> broadcast("SAVED") != null);
        File file = host.app.getFileStreamPath("saved");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("one.mp3"));

        // nothing changed since, so nothing is saved.
        assertTrue(file.delete());
        broadcasts.clear();
        // No FILENAME this time and nothing changed since the first save, so nothing may be
        // written.
        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // A condition that is already true, used to let the second SAVE_CACHE run before the file
        // is checked.
        host.await(() -> true);
        assertFalse(file.exists());
    }

    private void writeCache(String name, String key) throws IOException {
        // Writes a one-entry cache array: a DOWNLOADED, flagged item at index 2 whose path is
        // /music/<name>.mp3.
        host.writeFile(name, "[{\"key\":\"" + key + "\",\"path\":\"/music/" + name + ".mp3\",\"flag\":true,"
                + "\"state\":\"DOWNLOADED\",\"index\":2}]");
    }

    @Test
    public void openCacheLoadsTheSavedMapAndSwitchesToIt() throws IOException {
        writeCache("opened", "http://a/opened.mp3");
        AudioCacheService binder = bind();
        // Set in the current cache before the switch; it must still be found after opening.
        binder.setItemFlag("http://a/unnamed.mp3", true);
        binder.openCache("opened");
        host.await(() -> broadcast("LOADED") != null);
        assertEquals("opened", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(binder.hasCachedFile("http://a/opened.mp3"));
        assertEquals("/music/opened.mp3", binder.getFilePath("http://a/opened.mp3"));
        assertEquals(2, binder.getItem("http://a/opened.mp3").index);
        assertTrue(binder.hasCachedFile("http://a/unnamed.mp3"));
    }

    @Test
    public void downloadQueuedWhileItsCacheLoadsKeepsItsPath() throws IOException {
        String uri = base + "/song.mp3";
        // The saved entry has an empty path and an ERROR state, so the path given when queuing
        // must outlive the load.
        host.writeFile("loading", "[{\"key\":\"" + uri + "\",\"path\":\"\",\"flag\":false,"
                + "\"state\":\"ERROR\",\"index\":0}]");
        AudioCacheService binder = bind();
        binder.openCache("loading");
        // Queued right after openCache, before LOADED has arrived.
        binder.queueDownload(uri);
        String path = binder.getFilePath(uri);
        host.await(() -> broadcast("LOADED") != null && broadcast("DOWNLOADED") != null);
        assertTrue(binder.hasCachedFile(uri));
        assertEquals(path, binder.getFilePath(uri));
        assertTrue(new File(path).exists());
    }

    @Test
    public void openCacheReportsAMissingOrUnreadableFile() throws IOException {
        AudioCacheService binder = bind();
        binder.openCache("absent");
        host.await(() -> broadcast("ERROR") != null);

        broadcasts.clear();
        host.writeFile("garbled", "not json");
        binder.openCache("garbled");
        host.await(() -> broadcast("ERROR") != null);
    }

    @Test
    public void loadAndMergeAddsTheOtherCacheAndDeletesIt() throws IOException {
        writeCache("other", "http://a/merged.mp3");
        AudioCacheService binder = bind();
        binder.openCache("current");
        // "current" has no file, so opening it reports ERROR; the merge then goes into it.
        host.await(() -> broadcast("ERROR") != null);
        binder.loadAndMerge("other");
        host.await(() -> broadcast("LOADED") != null && !host.app.getFileStreamPath("other").exists());
        assertTrue(binder.hasCachedFile("http://a/merged.mp3"));
        // The shared preference notfound_other records that the merged file is gone.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_other", false));
        // The merged cache is not kept as a named cache of its own.
        assertEquals(null, AudioCacheService.getCache("other"));
    }

    @Test
    public void downloadQueuedUnderAnotherCacheIsRecordedThere() throws IOException {
        String uri = base + "/other.mp3";
        AudioCacheService binder = bind();
        binder.openCache("first");
        // Queued under "first"; the switch to "second" comes before the download ends.
        binder.queueDownload(uri);
        binder.openCache("second");
        host.await(() -> broadcast("DOWNLOADED") != null);
        // getCache is static, so the finished item is found in "first" though it is no longer
        // current.
        assertTrue(AudioCacheService.getCache("first").hasCachedFile(uri));
        assertFalse(binder.hasItem(uri));
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("first").toPath()), StandardCharsets.UTF_8);
        // The JSON saved for "first" has the item flagged, so it was written after the download
        // ended.
        assertTrue(saved, saved.contains("other.mp3\",\"flag\":true"));
    }

    @Test
    public void binderReadsAndSetsItems() {
        AudioCacheService binder = bind();
        String key = "http://a/item.mp3";
        assertFalse(binder.hasItem(key));
        // An unknown key still gives an item, in state READY.
        assertEquals(CacheItem.CacheState.READY, binder.getItem(key).state);
        binder.setItemStateAt(key, 4, CacheItem.CacheState.QUEUED);
        binder.setItemFlag(key, true);
        assertTrue(binder.hasItem(key));
        assertTrue(binder.hasCachedFile(key));
        assertEquals(4, binder.getItem(key).index);
        assertEquals(CacheItem.CacheState.QUEUED, binder.getItem(key).state);
        // The cache directory ends with the app's folder name.
        assertTrue(binder.getCacheDirectory().endsWith("sansinternet"));
        host.await(() -> broadcast("STATUS_CHANGE") != null);
        // The status broadcast carries the state's name as STATUS.
        assertEquals("QUEUED", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theOldestEntriesBeyondTheSizeAreDropped() {
        String first = base + "/song.mp3";
        String second = base + "/other.mp3";
        download(first);
        download(second);
        AudioCacheService binder = bind();
        String firstPath = binder.getFilePath(first);
        String secondPath = binder.getFilePath(second);
        // The second file is deleted outside the cache, so dropping it later fails.
        assertTrue(new File(secondPath).delete());
        // Two downloads plus defaultCacheSize() - 1 entries is one entry over the size; for a size
        // of N that is N + 1, so the oldest, first, is dropped.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
            binder.setItemState("http://a/" + i, CacheItem.CacheState.READY);
        }
        host.await(() -> broadcast("DELETED") != null);
        assertFalse(new File(firstPath).exists());
        // DELETED carries the dropped file's path as TO_PATH.
        assertEquals(firstPath, broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(binder.hasItem(first));

        // One more entry pushes out second, whose file is already gone, so the delete reports
        // ERROR.
        binder.setItemState("http://a/last", CacheItem.CacheState.READY);
        host.await(() -> broadcast("ERROR") != null);
        assertEquals("Unable to delete " + secondPath, broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
