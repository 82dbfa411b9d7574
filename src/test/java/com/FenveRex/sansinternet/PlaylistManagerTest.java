/*
 * Tests four playlist manager services that share one protocol: action names under a per-manager
 * prefix, extras under an extra prefix, and a PlaylistStatus that is both readable from the app
 * and sent in broadcast extras. expandSaveAndLoad runs the same expand, save and load round trip
 * on each manager. It takes each manager's static playlist accessors and status reader as function
 * references, because their names differ. The remaining tests target one manager by its PREFIX and
 * EXTRA, and use run to send a single intent and read the STATUS of the first broadcast heard.
 */
package com.FenveRex.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Ends with a dot so that action and broadcast names append directly; without the dot it names
     * the manager's shared preferences.
     */
    private static final String PREFIX = "com.ExampleArtist.sansinternet.Audioplayer_1580478933_95f02391de.PlaylistManager.";
    private static final String EXTRA = "com.ExampleArtist.sansinternet.PlaylistManager.extra.";

    private final Host host = new Host();
    /**
     * This is the same list Host fills, so run can clear it before each intent.
     */
    private final List<Intent> broadcasts = host.broadcasts;

    @After
    public void tearDown() {
        host.tearDown();
    }

    /**
     * Expands the sample arrays, saves the result, then loads it back.
     */
    private void expandSaveAndLoad(Class<? extends Service> manager, String prefix, String extra,
                                   Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                                   Function<ContextWrapper, PlaylistStatus> status) throws IOException {
        // Id and author are set here to check that both survive expansion, saving and loading.
        Playlist compact = new Playlist("sample", "Sample");
        compact.author = "Someone";
        // The manager expands whatever playlist is current, using the four resource arrays named
        // in the extras.
        setCurrent.accept(compact);
        host.start(new Intent(prefix + "action.EXPAND", null, host.app, manager)
                .putExtra(extra + "FILES_RES_ID", R.array.files)
                .putExtra(extra + "TITLES_RES_ID", R.array.titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extra + "FILENAME", "sample.json")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        // With SAVE_AFTER_EXPANDING set, the status ends at SAVED, which the status reader returns
        // from the app context.
        host.await(() -> status.apply(host.app) == PlaylistStatus.SAVED);
        // Three items, one per entry of the sample arrays.
        assertEquals(3, current.get().items.size());
        // The manager's current playlist is the very object that AudioService holds.
        assertSame(current.get(), AudioService.playlist);

        // Cleared so that the loaded playlist cannot be the one left over from expanding.
        setCurrent.accept(null);
        host.listen(prefix + "broadcast.PLAYLIST_LOADED");
        host.start(new Intent(prefix + "action.LOAD", null, host.app, manager)
                .putExtra(extra + "FILENAME", "sample.json"));
        // the playlist is stored after FRESH is set, and before this broadcast.
        host.await(() -> host.broadcast(prefix + "broadcast.PLAYLIST_LOADED") != null);
        Playlist loaded = current.get();
        assertEquals("sample", loaded.id);
        assertEquals("Someone", loaded.author);
        // Index 1 takes the second entry of the titles, descriptions and track types arrays.
        assertEquals("River", loaded.items.get(1).title);
        assertEquals("Water over stones", loaded.items.get(1).description);
        assertEquals("ambient", loaded.items.get(1).trackType);
        assertSame(loaded, AudioService.playlist);

        // unreadable content fails the loader without an exception
        host.writeFile("garbled.json", "{\"id\":");
        host.start(new Intent(prefix + "action.LOAD", null, host.app, manager)
                .putExtra(extra + "FILENAME", "garbled.json"));
        host.await(() -> status.apply(host.app) == PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void manager95f02391deExpandsSavesAndLoads() throws IOException {
        expandSaveAndLoad(Audioplayer_1580478933_95f02391de_PlaylistManager.class, PREFIX, EXTRA,
                Audioplayer_1580478933_95f02391de_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1580478933_95f02391de_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1580478933_95f02391de_PlaylistManager::readStatus);
    }

    @Test
    public void manager71dabdeec3ExpandsSavesAndLoads() throws IOException {
        expandSaveAndLoad(Audioplayer_1580480357_71dabdeec3_PlaylistManager.class,
                Audioplayer_1580480357_71dabdeec3_PlaylistManager.getNamePrefix(),
                "com.samplevendor.sansinternet.PlaylistManager.extra.",
                Audioplayer_1580480357_71dabdeec3_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1580480357_71dabdeec3_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1580480357_71dabdeec3_PlaylistManager::getStatus);
    }

    @Test
    public void manager84bb0a7470ExpandsSavesAndLoads() throws IOException {
        expandSaveAndLoad(Audioplayer_1580481823_84bb0a7470_PlaylistManager.class,
                Audioplayer_1580481823_84bb0a7470_PlaylistManager.getPreferenceNamePrefix(),
                "com.example.sansinternet.PlaylistManager.extra.",
                Audioplayer_1580481823_84bb0a7470_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1580481823_84bb0a7470_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1580481823_84bb0a7470_PlaylistManager::readStatus);
    }

    @Test
    public void manager05769210dfExpandsSavesAndLoads() throws IOException {
        expandSaveAndLoad(Audioplayer_1580483048_05769210df_PlaylistManager.class,
                Audioplayer_1580483048_05769210df_PlaylistManager.getPrefix(),
                "com.example.sansinternet.PlaylistManager.extra.",
                Audioplayer_1580483048_05769210df_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1580483048_05769210df_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1580483048_05769210df_PlaylistManager::readStatus);
    }

    /**
     * Hears both broadcast actions that run can end on.
     */
    private void listen() {
        host.listen(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.ERROR");
    }

    /**
     * Clears earlier broadcasts, sends one intent with a FILENAME extra, waits for the first reply
     * and parses its STATUS. A status that is missing or not a PlaylistStatus name throws.
     */
    private PlaylistStatus run(String action, String filename) {
        broadcasts.clear();
        host.start(new Intent(PREFIX + "action." + action, null, host.app,
                Audioplayer_1580478933_95f02391de_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename));
        host.await(() -> !broadcasts.isEmpty());
        return PlaylistStatus.valueOf(broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws IOException {
        listen();
        File old = host.writeFile("old.json", "{\"id\":\"old\",\"items\":[]}");
        // Two days is 2 × 86,400,000 ms; a file this old is reported as STALE instead of being
        // loaded.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(PlaylistStatus.STALE, run("LOAD", "old.json"));
        // A file that does not exist reports NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, run("LOAD", "none.json"));
        host.writeFile("garbled.json", "{\"id\":");
        assertEquals(PlaylistStatus.ERROR_LOADING, run("LOAD", "garbled.json"));
        // The parse failure arrives on PLAYLIST_NOT_LOADED, not on the ERROR action.
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
    }

    @Test
    public void saveWithoutAPlaylistFails() {
        listen();
        Audioplayer_1580478933_95f02391de_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist the save fails and writes no file.
        assertEquals(PlaylistStatus.ERROR_SAVING, run("SAVE", "nothing.json"));
        assertFalse(host.app.getFileStreamPath("nothing.json").exists());
    }

    @Test
    public void cancelEndsTheWorkThatFollows() {
        listen();
        // CANCEL is sent before any work, and Host delivers it and the later intents to the same
        // service instance.
        host.start(new Intent(PREFIX + "action.CANCEL", null, host.app,
                Audioplayer_1580478933_95f02391de_PlaylistManager.class));
        // For the missing file, the cancel outcome wins over NOT_FOUND.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, run("LOAD", "none.json"));
        Audioplayer_1580478933_95f02391de_PlaylistManager.setCurrentPlaylist(new Playlist("p", "P"));
        // A current playlist gives EXPAND its input, and the cancel still applies, so the result
        // is CANCELLED_EXPANDING.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, run("EXPAND", "p.json"));
    }

    @Test
    public void expandingCountsAsLoadingAndSaving() {
        // Writes STATUS straight into the manager's preferences, which are named PREFIX without
        // its final dot, opened with mode 0 (MODE_PRIVATE).
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        // EXPANDING makes all three checks true.
        assertTrue(Audioplayer_1580478933_95f02391de_PlaylistManager.isLoading(host.app));
        assertTrue(Audioplayer_1580478933_95f02391de_PlaylistManager.isSaving(host.app));
        assertTrue(Audioplayer_1580478933_95f02391de_PlaylistManager.isExpanding(host.app));
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                .putString("STATUS", "SAVED").commit();
        // SAVED counts as neither loading nor saving.
        assertFalse(Audioplayer_1580478933_95f02391de_PlaylistManager.isLoading(host.app));
        assertFalse(Audioplayer_1580478933_95f02391de_PlaylistManager.isSaving(host.app));
    }
}
