/*
 * Runs one scenario against three Audioplayer screen variants, then checks how a screen treats
 * error broadcasts from its playlist manager. Each variant pairs with a manager whose broadcast
 * names start with a prefix read from that manager, so the shared helper takes the screen class
 * and that prefix. The helper relies on Host.await, which idles the main looper and starts any
 * services the screen asked for until a condition holds. Track info is fed through Robolectric's
 * metadata retriever shadow. Host.tearDown runs after each test, so no receiver or service carries
 * over.
 */
package com.FenveRex.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * JUnit builds a fresh instance for each test method, so each test gets a new Host whose
     * broadcast list and service map start empty.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.tearDown();
    }

    /**
     * Takes the first child of the screen's content frame as the list; the cast fails if the
     * screen sets any other root view.
     */
    private static RecyclerView list(Audioplayer screen) {
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Returns title and message joined by a bar. It gives null while the latest alert is the
     * progress dialog or has been dismissed, so await keeps polling until the info dialog replaces
     * the progress one.
     */
    private static String latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog instanceof ProgressDialog || !dialog.isShowing()) {
            return null;
        }
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    /**
     * Starts the screen, waits for its playlist, and asks for the
     * track info of each item: tags, a failing reader, no answer.
     */
    private void listsThePlaylistAndShowsTrackInfo(Class<? extends Audioplayer> type, String prefix) throws IOException {
        // Listening starts before the activity is built so that a save broadcast sent during setup
        // is not missed.
        host.listen(prefix + "broadcast.PLAYLIST_SAVED");
        Audioplayer screen = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = list(screen);
        // the list is shown once expanded, before the playlist is saved.
        host.await(() -> list.getChildCount() == 3 && host.broadcast(prefix + "broadcast.PLAYLIST_SAVED") != null);
        assertEquals("Morning", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Night", ((TextView) list.getChildAt(2)).getText().toString());
        // The playlist is saved in the app's files directory under the screen's simple class name
        // plus .json.
        assertTrue(host.app.getFileStreamPath(type.getSimpleName() + ".json").exists());

        String[] files = host.app.getResources().getStringArray(R.array.files);
        // Tags are keyed by the first entry of the files array, which the screen hands to the
        // retriever for the first row.
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        list.getChildAt(0).performClick();
        // The progress dialog is up right after the click, before the background read has
        // finished.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await(() -> latestDialog() != null);
        // The expected message is the artist, the genre and the item's description, one per line.
        assertEquals("Morning|Ann\nFolk\nA quiet start", latestDialog());
        assertTrue(screen.trackInfoAvailable);

        // The retriever shadow now throws for the second file, so the screen should show a toast
        // and create no managed dialog with id 3.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1]), new IllegalArgumentException());
        list.getChildAt(1).performClick();
        host.await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getDialogById(3));

        // the reader never answers, so the fallback shows the item's own info.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        list.getChildAt(2).performClick();
        // Advancing the main looper's clock by 15 seconds fires any delayed task the screen posted
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("Night|Crickets and wind", latestDialog());

        // started again, the screen loads the saved playlist.
        host.writeFile(type.getSimpleName() + ".json", "{\"id\":\"saved\",\"items\":[{\"title\":\"Saved\"}]}");
        RecyclerView again = list(Robolectric.buildActivity(type).setup().get());
        host.await(() -> again.getChildCount() == 1);
        assertEquals("Saved", ((TextView) again.getChildAt(0)).getText().toString());
    }

    /**
     * The three tests differ only in the screen class and in the getter that yields its manager's
     * prefix.
     */
    @Test
    public void screen71dabdeec3ListsThePlaylistAndShowsTrackInfo() throws IOException {
        listsThePlaylistAndShowsTrackInfo(Audioplayer_1580480357_71dabdeec3.class,
                Audioplayer_1580480357_71dabdeec3_PlaylistManager.getNamePrefix());
    }

    @Test
    public void screen84bb0a7470ListsThePlaylistAndShowsTrackInfo() throws IOException {
        listsThePlaylistAndShowsTrackInfo(Audioplayer_1580481823_84bb0a7470.class,
                Audioplayer_1580481823_84bb0a7470_PlaylistManager.getPreferenceNamePrefix());
    }

    @Test
    public void screen05769210dfListsThePlaylistAndShowsTrackInfo() throws IOException {
        listsThePlaylistAndShowsTrackInfo(Audioplayer_1580483048_05769210df.class,
                Audioplayer_1580483048_05769210df_PlaylistManager.getPrefix());
    }

    @Test
    public void aFetchErrorKeepsTheMessageOnlyWhenNothingCouldBeBuilt() {
        String prefix = Audioplayer_1580480357_71dabdeec3_PlaylistManager.getNamePrefix();
        // The screen is built first, so it already exists when the manager answers the cancel.
        Audioplayer cancelled = Robolectric.buildActivity(Audioplayer_1580480357_71dabdeec3.class).setup().get();
        host.listen(prefix + "broadcast.ERROR");
        // The CANCEL intent goes straight to the manager service through Host rather than through
        // the screen.
        host.start(new Intent(prefix + "action.CANCEL", null, host.app,
                Audioplayer_1580480357_71dabdeec3_PlaylistManager.class));
        // the screen hears the error that is sent after the status is set.
        host.await(() -> host.broadcast(prefix + "broadcast.ERROR") != null);
        assertEquals("CANCELLED_LOADING", host.broadcast(prefix + "broadcast.ERROR")
                .getStringExtra("com.samplevendor.sansinternet.PlaylistManager.extra.STATUS"));
        // A cancellation leaves the screen's errorMessage null, unlike the expansion error below.
        assertNull(cancelled.errorMessage);

        for (Class<? extends Audioplayer> type : java.util.Arrays.asList(Audioplayer_1580480357_71dabdeec3.class,
                Audioplayer_1580481823_84bb0a7470.class, Audioplayer_1580483048_05769210df.class)) {
            Audioplayer screen = Robolectric.buildActivity(type).setup().get();
            // what the screen's manager sends when the arrays cannot be expanded
            String managerPrefix = type == Audioplayer_1580480357_71dabdeec3.class ? prefix
                    : type == Audioplayer_1580481823_84bb0a7470.class
                    ? Audioplayer_1580481823_84bb0a7470_PlaylistManager.getPreferenceNamePrefix()
                    : Audioplayer_1580483048_05769210df_PlaylistManager.getPrefix();
            String extra = type == Audioplayer_1580480357_71dabdeec3.class
                    ? "com.samplevendor.sansinternet.PlaylistManager.extra." : "com.example.sansinternet.PlaylistManager.extra.";
            // Sent as a local broadcast whose STATUS extra holds the enum name, the same form the
            // test above reads from the manager's own error broadcast.
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(managerPrefix + "broadcast.ERROR")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(extra + "STATUS", PlaylistStatus.ERROR_EXPANDING.name()));
            // Local broadcasts are delivered through a main-thread handler, so idling the looper
            // hands this one to the screen before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // The class name is the assertion message, so a failure names the variant.
            assertEquals(type.getSimpleName(), "ERROR_EXPANDING", screen.errorMessage);
        }
    }
}
