/*
 * Models a playlist and two cancellable jobs on it. PlaylistLoader reads or writes it as UTF-8
 * JSON in the app's private files. PlaylistExpander builds one from parallel arrays of files,
 * titles, descriptions and track types. Both extend Task, whose volatile state lets another thread
 * cancel: start refuses once cancelled, and finish never overwrites CANCELLED, so a cancel stays
 * in place whatever the job does next. Callers run load, save or expand, then read the state and
 * the playlist.
 */
package com.FenveRex.sansinternet;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with what describes them. It is saved as JSON
 * in the app's private files.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String category;
    /**
     * The list itself is final, so code fills it rather than replacing it.
     */
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Work that another thread can cancel by setting its state.
     */
    abstract static class Task {

        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a state set from another thread is seen at the job's next check.
         */
        volatile State state = State.PENDING;

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * @return false if the work was cancelled before it started.
         */
        final boolean start() {
            // Only CANCELLED stops a start; a job that is DONE or FAILED can run again.
            if (isCancelled()) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        /**
         * Keeps CANCELLED once set; for example, a cancel during save leaves the state CANCELLED
         * even though finish(DONE) is reached.
         */
        final void finish(State end) {
            if (!isCancelled()) {
                state = end;
            }
        }
    }

    /**
     * Loads a playlist from a file, or saves one to it. The time a
     * file was saved is the time it was last modified.
     */
    static class PlaylistLoader extends Task {

        /**
         * The file's last-modified time in milliseconds, set by every load that opens the file and
         * every save that writes it.
         */
        long timestamp;

        private Playlist playlist;

        /**
         * Made for load; getPlaylist stays null until a load succeeds.
         */
        PlaylistLoader() {
        }

        /**
         * Made for save of the given playlist.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Unreadable content leaves the loader failed.
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        void load(Context context, String filename) throws IOException {
            // A cancelled loader returns quietly and keeps its playlist and timestamp.
            if (!start()) {
                return;
            }
            StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException for a missing file; the IOException catch
            // marks the loader FAILED and rethrows it.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                timestamp = context.getFileStreamPath(filename).lastModified();
                char[] buffer = new char[4096];
                for (int count; (count = reader.read(buffer)) >= 0; ) {
                    if (isCancelled()) {
                        // A cancel mid-read returns without parsing; the state stays CANCELLED and
                        // the old playlist is kept.
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                // Text that is not JSON, or that lacks an items array, ends in FAILED without an
                // exception reaching the caller.
                playlist = fromJson(new JSONObject(text.toString()));
                finish(State.DONE);
            }
            catch (JSONException e) {
                finish(State.FAILED);
            }
            catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                // The JSON is built before the file is opened, so a JSON error or a cancel here
                // leaves the earlier file untouched.
                byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                if (isCancelled()) {
                    return;
                }
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
                // The same value a later load of this file would read.
                timestamp = context.getFileStreamPath(filename).lastModified();
                finish(State.DONE);
            }
            catch (JSONException e) {
                finish(State.FAILED);
                // Wrapped so callers of save deal with one exception type.
                throw new IOException(e);
            }
            catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /**
         * Android's JSONObject.put drops the key when the value is null, so null fields are left
         * out and fromJson reads them back as null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("file", item.file)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("trackType", item.trackType));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("artwork", playlist.artwork)
                    .put("author", playlist.author)
                    .put("category", playlist.category)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Fields that are absent come back null rather than "".
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            // Unlike the other fields, items is required; a missing array or a non-object element
            // fails the whole load.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                playlist.items.add(new AudioItem(item.optString("file", null), item.optString("title", null),
                        item.optString("description", null), item.optString("trackType", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the parallel arrays of a compact one.
     */
    static class PlaylistExpander extends Task {

        /**
         * Set by the caller before build; the arrays carry none of these.
         */
        String description;
        String artwork;
        String author;
        String category;

        private final String id;
        private final String title;
        /**
         * Filled by expand; build copies it into a new list.
         */
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Makes one item per file; a missing title, description or
         * track type is empty.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander adds nothing; a cancel during the loop stops it early, finish
            // keeps CANCELLED, and build then gives null.
            if (start()) {
                // files sets the item count; shorter arrays are padded and longer ones cut off, so
                // 3 files and 2 titles give the third item the title "".
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
                }
                finish(State.DONE);
            }
            // Returns itself so that build can be chained.
            return this;
        }

        /**
         * @return The expanded playlist, or null when cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            // The playlist gets its own list, so a later expand on this expander does not change
            // it.
            playlist.items.addAll(items);
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }
    }
}
