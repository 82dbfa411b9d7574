/*
 * Builds a two-column list of playlist items and starts a fetch named after the concrete subclass,
 * so Audioplayer_1580480357_71dabdeec3 loads Audioplayer_1580480357_71dabdeec3.json. Tapping an
 * item opens progress dialog 3 and starts a tag reader. Whichever of the reader's listener or the
 * 15-second fallback runs first fills the track fields and shows dialog 2. A reader failure
 * instead cancels the fallback and posts the subclass's failure runnable. The fallback and the
 * failure runnable run on the main thread through handler.
 */
package com.FenveRex.sansinternet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A player screen: it lists its playlist and shows the track info
 * of a tapped item. Each screen supplies its own playlist manager
 * and callbacks.
 */
public abstract class Audioplayer extends Activity {

    // how long the tag reader may take before the item's own info is shown.
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;

    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Read by onCreateDialog(2): when this is false, the message stays empty and only the title
     * shows.
     */
    boolean trackInfoAvailable;

    /**
     * Bound to the main looper, so the posted fallback and failure runnables touch views on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ItemAdapter adapter = new ItemAdapter();
    private PlaylistFetcher playlistFetcher;
    private Runnable fallback;
    private TrackInfoTask trackInfoTask;

    /**
     * @return A fetcher that drives this screen's playlist manager.
     */
    abstract PlaylistFetcher newPlaylistFetcher(AudioItem item);

    abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    abstract Runnable newFallback(AudioItem item);

    abstract Runnable newFailure();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);
        setContentView(list);
        String id = getClass().getSimpleName();
        // The screen-level fetcher has no tapped item, so its listener is built with null.
        playlistFetcher = newPlaylistFetcher(null);
        playlistFetcher.fetch(id + ".json", id, getTitle().toString());
    }

    @Override
    protected void onDestroy() {
        playlistFetcher.stop();
        // Canceling the fallback and the tag reader here means neither does its dialog work after
        // the screen is gone.
        cancelFallback(this);
        cancelTrackInfoTask(this);
        super.onDestroy();
    }

    /**
     * Shows the progress dialog while the item's tags are read.
     */
    void showTrackInfo(AudioItem item) {
        // The previous tap's fallback and reader are canceled first, so they cannot overwrite the
        // fields for this item.
        cancelFallback(this);
        cancelTrackInfoTask(this);
        showDialog(3);
        // The failure callback cancels the fallback itself, so the timed info dialog does not also
        // appear after the failure toast.
        trackInfoTask = new TrackInfoTask(newTrackInfoListener(item), () -> {
            cancelFallback(this);
            handler.post(newFailure());
        });
        trackInfoTask.execute(item.file);
        fallback = newFallback(item);
        handler.postDelayed(fallback, TRACK_INFO_TIMEOUT_MILLIS);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity caches each dialog by id and calls this only when none is held, which is why
        // dialog 2 is removed before each showDialog(2).
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == 2) {
            StringBuilder message = new StringBuilder();
            if (trackInfoAvailable) {
                // Null or empty fields are skipped, and trim drops the trailing newline. For
                // example, artist A, an empty album and genre Rock give the message A, newline,
                // Rock.
                for (String field : new String[] {trackArtist, trackAlbum, trackGenre, trackComment, trackDescription}) {
                    if (field != null && field.length() > 0) {
                        message.append(field).append('\n');
                    }
                }
            }
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(message.toString().trim())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Lists the items of the playlist.
     */
    static void showPlaylist(Audioplayer screen, AudioItem item, PlaylistResult result) {
        screen.adapter.show(result.playlist.items);
    }

    /**
     * Drops dialog 2, so it is built again from the track fields.
     */
    static void removeTrackInfoDialog(Audioplayer screen) {
        screen.removeDialog(2);
    }

    /**
     * Cancels the pending fallback.
     */
    static void cancelFallback(Audioplayer screen) {
        screen.handler.removeCallbacks(screen.fallback);
    }

    /**
     * Stops the tag reader.
     */
    static void cancelTrackInfoTask(Audioplayer screen) {
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.cancel(true);
        }
    }

    private static final class ItemHolder extends RecyclerView.ViewHolder {

        ItemHolder(TextView view) {
            super(view);
        }
    }

    private final class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {

        private final List<AudioItem> items = new ArrayList<>();

        void show(List<AudioItem> playlistItems) {
            // Copying into the adapter's own list keeps later changes to the playlist's list from
            // reaching the view until the next show.
            items.clear();
            items.addAll(playlistItems);
            notifyDataSetChanged();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            AudioItem item = items.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            // Set on every bind because holders are recycled across positions, so a click opens
            // the item shown at that moment.
            view.setOnClickListener(v -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
