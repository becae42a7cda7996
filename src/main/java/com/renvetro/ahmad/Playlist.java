/*
 * Models a playlist and moves it between memory, JSON files and string arrays. PlaylistLoader
 * reads or writes one playlist file, PlaylistExpander builds a playlist from parallel arrays, and
 * the constructor that takes a loader copies the result of a finished load. Both helpers keep a
 * volatile state that other threads write to ask for a stop. The running thread checks it only
 * before each track and then ends in STOPPED with no result. Playlist fields are package-private
 * and mutable, while tracks are immutable and may be shared between playlists.
 */
package com.renvetro.ahmad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its properties and its tracks. A playlist file holds one playlist as a JSON
 * object, which {@link PlaylistLoader} writes and reads.
 */
public class Playlist {

    String id;
    String path;
    String sourceUrl;
    String title;
    String outputUrl;
    String lastTrackType;
    /**
     * The list reference is final but its contents change; copies share the same Track objects.
     */
    final List<Track> tracks = new ArrayList<>();

    /** One track of a playlist. */
    static final class Track {

        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {

            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * The only place where id and path are set; the other fields start null and the track list
     * starts empty.
     */
    Playlist(String id, String path) {

        this.id = id;
        this.path = path;
    }

    /**
     * Creates the playlist that a loader has read.
     *
     * @param loader  A loader whose load has finished.
     * @param context The calling context; not used here.
     * @param flags   Not used here.
     */
    Playlist(PlaylistLoader loader, Context context, byte flags) {

        // Requires the loader's playlist, which only a finished load or the saving constructor
        // sets; a stopped or unstarted load leaves it null.
        this(loader.playlist.id, loader.playlist.path);
        sourceUrl = loader.playlist.sourceUrl;
        title = loader.playlist.title;
        outputUrl = loader.playlist.outputUrl;
        lastTrackType = loader.playlist.lastTrackType;
        // Makes a new list holding the same Track objects, so adding or removing tracks here does
        // not change the loader's playlist.
        tracks.addAll(loader.playlist.tracks);
    }

    /** A relative name is a file in the app's files folder. */
    private static File fileFor(Context context, String filename) {

        File file = new File(filename);
        // A relative name is joined to getFilesDir, so lists/a.json lands in a lists folder under
        // the files folder; an absolute path is used unchanged.
        return file.isAbsolute() ? file : new File(context.getFilesDir(), filename);
    }

    /** A missing key or a JSON null reads as null, as a null field was written. */
    private static String stringOrNull(JSONObject json, String key) {

        // isNull is true both for a missing key and for JSON null. org.json leaves out a key that
        // is put with a null value, so a null field written by save reads back as null, not as an
        // empty string.
        return json.isNull(key) ? null : json.optString(key);
    }

    /** Reads a playlist file and writes one. */
    static final class PlaylistLoader {

        /**
         * PlaylistLoader has no requestStop of its own; callers set STOP_REQUESTED on state
         * directly.
         */
        enum State { NOT_STARTED, RUNNING, STOP_REQUESTED, STOPPED, FINISHED }

        /** Written by other threads to ask a running load to stop. */
        volatile State state = State.NOT_STARTED;

        /** The time the loaded playlist file was written, in milliseconds since the epoch. */
        volatile long loadTime;

        /** The playlist to save, or the one that was read. */
        private Playlist playlist;

        /** A loader that loads. */
        PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        PlaylistLoader(Playlist playlist) {

            this.playlist = playlist;
        }

        boolean isCancelled() {

            // True as soon as a stop is requested, even before load has noticed it.
            return state == State.STOP_REQUESTED || state == State.STOPPED;
        }

        /**
         * Reads a playlist file. A stop request is seen between tracks: the load then ends with
         * the state STOPPED and no playlist.
         *
         * @throws java.io.FileNotFoundException when the file is missing.
         * @throws IOException when it cannot be read or holds no playlist.
         */
        void load(Context context, String filename) throws IOException {

            // Only a fresh loader moves to RUNNING, so a stop requested before the call is kept
            // and stops the load at its first track.
            if (state == State.NOT_STARTED) {
                state = State.RUNNING;
            }
            File file = fileFor(context, filename);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // A missing or unreadable file throws here, leaving state as it was rather than
            // FINISHED.
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    content.write(buffer, 0, n);
                }
            }
            // Taken after reading but before parsing, so it is set even when the content is not a
            // playlist; File.lastModified gives 0 when the time cannot be read.
            loadTime = file.lastModified();
            try {
                JSONObject json = new JSONObject(content.toString("UTF-8"));
                Playlist read = new Playlist(stringOrNull(json, "id"), stringOrNull(json, "path"));
                read.sourceUrl = stringOrNull(json, "sourceUrl");
                read.title = stringOrNull(json, "title");
                read.outputUrl = stringOrNull(json, "outputUrl");
                read.lastTrackType = stringOrNull(json, "lastTrackType");
                // tracks is the only required key; a file without it is reported as not a
                // playlist.
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    // Checked before each track, so a stop during a load of n tracks reads at most
                    // n tracks, and the partly read playlist is dropped.
                    if (state == State.STOP_REQUESTED) {
                        state = State.STOPPED;
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    read.tracks.add(new Track(stringOrNull(item, "file"),
                            stringOrNull(item, "title"),
                            stringOrNull(item, "description"),
                            stringOrNull(item, "trackType")));
                }
                // The result is published only after every track is read, so a stopped or failed
                // load never replaces it.
                playlist = read;
                state = State.FINISHED;
            } catch (JSONException e) {
                // The file path goes into the message; read failures above keep their own
                // exception types.
                throw new IOException("Not a playlist: " + file, e);
            }
        }

        /**
         * Writes the playlist given to the constructor to a file.
         *
         * @throws IOException when the file cannot be written.
         */
        void save(Context context, String filename) throws IOException {

            // Unlike load, save always moves to RUNNING, which discards any pending stop request;
            // save never checks for stops.
            state = State.RUNNING;
            try {
                JSONArray items = new JSONArray();
                for (Track track : playlist.tracks) {
                    items.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // Keys match those that load reads; null fields are left out of the object.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("path", playlist.path)
                        .put("sourceUrl", playlist.sourceUrl)
                        .put("title", playlist.title)
                        .put("outputUrl", playlist.outputUrl)
                        .put("lastTrackType", playlist.lastTrackType)
                        .put("tracks", items);
                // Opening the stream replaces any existing file.
                try (OutputStream out = new FileOutputStream(fileFor(context, filename))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Set to FINISHED even when writing fails, so state alone does not show success;
                // only the absence of an exception does.
                state = State.FINISHED;
            }
        }
    }

    /** Makes an expanded playlist from string arrays, item i of each making track i. */
    static final class PlaylistExpander {

        /**
         * Same states as PlaylistLoader uses, but this helper offers requestStop.
         */
        enum State { NOT_STARTED, RUNNING, STOP_REQUESTED, STOPPED, FINISHED }

        /** Written by other threads through requestStop. */
        volatile State state = State.NOT_STARTED;

        String sourceUrl;
        String playlistTitle;
        String outputUrl;
        String lastTrackType;

        private final String id;
        private final String path;
        private Playlist expanded;

        PlaylistExpander(String id, String path) {

            this.id = id;
            this.path = path;
        }

        /** Asks an expansion that has not finished to stop between tracks. */
        void requestStop() {

            // A finished or stopped expansion keeps its state, so a late request cannot turn a
            // result into a cancellation.
            if (state == State.NOT_STARTED || state == State.RUNNING) {
                state = State.STOP_REQUESTED;
            }
        }

        boolean isCancelled() {

            return state == State.STOP_REQUESTED || state == State.STOPPED;
        }

        /**
         * Expands the four arrays into tracks. Arrays of unequal length expand to nothing.
         *
         * @return This expander, whose {@link #toPlaylist()} gives the result.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {

            // As in load, a stop requested before the call is kept, so a non-empty expansion stops
            // at its first track.
            if (state == State.NOT_STARTED) {
                state = State.RUNNING;
            }
            // Cleared first so that a failed or stopped rerun never returns an earlier result.
            expanded = null;
            // For example, three files with two titles fail this check: state becomes FINISHED
            // with no playlist, so toPlaylist returns null even though the expander is not
            // cancelled.
            if (files.length == titles.length && files.length == descriptions.length &&
                    files.length == trackTypes.length) {
                Playlist playlist = new Playlist(id, path);
                playlist.sourceUrl = sourceUrl;
                playlist.title = playlistTitle;
                playlist.outputUrl = outputUrl;
                playlist.lastTrackType = lastTrackType;
                for (int i = 0; i < files.length; i++) {
                    // On a stop, the tracks added so far are discarded along with the local
                    // playlist.
                    if (state == State.STOP_REQUESTED) {
                        state = State.STOPPED;
                        return this;
                    }
                    playlist.tracks.add(new Track(files[i], titles[i], descriptions[i],
                            trackTypes[i]));
                }
                expanded = playlist;
            }
            state = State.FINISHED;
            return this;
        }

        /** @return The expanded playlist, or null when the expansion failed or was stopped. */
        Playlist toPlaylist() {

            // Both a stop and a length mismatch give null; isCancelled tells the two cases apart.
            return isCancelled() ? null : expanded;
        }
    }
}
