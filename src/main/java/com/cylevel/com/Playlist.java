/*
 * Holds an immutable playlist and two helpers. PlaylistFile moves a playlist to and from an
 * app-private JSON file, and PlaylistExpander appends new files to an existing track list. Each
 * helper exposes a volatile state, so another thread can watch it or request a stop; load and
 * expand check it between steps and return early. A loaded PlaylistFile becomes a Playlist through
 * the public constructor, and a Playlist goes back into a PlaylistFile to be saved.
 */
package com.cylevel.com;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A playlist: its id, what describes it, and its tracks in order. */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String description;
    public final String author;
    public final String artwork;
    public final List<Track> tracks;

    private Playlist(String id, String title, String description, String author, String artwork, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.artwork = artwork;
        // The list is copied and wrapped as unmodifiable, so later changes to the source list,
        // such as a PlaylistFile reloading or the expander's working list, never reach this
        // playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /** The playlist that a file holds once it is loaded. */
    public Playlist(PlaylistFile file, Context context) {
        // The file's fields are taken as they stand, so call this after a load has ended LOADED;
        // after a cancel or a failure they may be only partly read.
        this(file.id, file.title, file.description, file.author, file.artwork, file.tracks);
    }

    /**
     * A playlist as an app file: a JSON object with "id", "title", "description", "author",
     * "artwork", "timestamp" (when it was saved, in milliseconds since 1970) and "tracks", an array
     * of objects with "file", "title", "description" and "type".
     */
    public static class PlaylistFile {
        public enum LoadState {
            PENDING, RUNNING, LOADED, SAVED, CANCELLED, FAILED
        }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Set by load from the file and by save to the save time; it stays 0 before either.
         */
        public long timestamp;
        String id = "";
        String title = "";
        String description = "";
        String author = "";
        String artwork = "";
        /**
         * This list is final and is refilled in place by load.
         */
        final List<Track> tracks = new ArrayList<>();

        /** To load a playlist. */
        public PlaylistFile() {
        }

        /** To save the playlist. */
        public PlaylistFile(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            author = playlist.author;
            artwork = playlist.artwork;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the app's file: FileNotFoundException when there is none, IOException when it is
         * unreadable or malformed. Stops early, leaving the fields partly read, once cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            // The state is RUNNING from here on and ends as LOADED, FAILED, or CANCELLED when
            // another thread sets that.
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel check runs after each read, so a stop takes effect within one 8 KB
                // chunk and the bytes gathered so far are dropped.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id, timestamp, tracks and each track's "file" are required, and getString,
                // getLong and getJSONArray throw JSONException, which is reported as malformed;
                // the other fields fall back to "" through optString.
                id = json.getString("id");
                title = json.optString("title");
                description = json.optString("description");
                author = json.optString("author");
                artwork = json.optString("artwork");
                timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("tracks");
                // Tracks are cleared only after the header parsed, so an earlier failure keeps the
                // previous tracks, while a cancel inside the loop leaves a partial list.
                tracks.clear();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
            } catch (JSONException e) {
                // Both failure paths set FAILED before rethrowing, so a caller that only watches
                // state still sees the error.
                state = LoadState.FAILED;
                throw new IOException("Malformed playlist " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel that arrives after the last track keeps CANCELLED instead of having it
            // replaced by LOADED.
            if (!isCancelled()) {
                state = LoadState.LOADED;
            }
        }

        /** Writes the playlist to the app's file, with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // The time is taken before writing, so the stored timestamp marks the start of the
            // save.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The same keys that load reads back, so a saved playlist loads with equal fields.
                JSONObject json = new JSONObject().put("id", id).put("title", title)
                        .put("description", description).put("author", author).put("artwork", artwork)
                        .put("timestamp", timestamp).put("tracks", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // Reached only once the write and the stream's close both succeeded, because a failed
            // close also lands in the IOException handler.
            state = LoadState.SAVED;
        }
    }

    /** Makes a playlist that holds the given tracks followed by the new files that they lack. */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING, RUNNING, EXPANDED, CANCELLED
        }

        /**
         * volatile so that a cancel() from another thread is seen by the checks in expand().
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String title = "";
        public String description = "";
        public String author = "";
        public String artwork = "";
        private final String id;
        private final List<Track> tracks;
        /**
         * Empty by default, so expand() without withTracks returns just the given tracks.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        public PlaylistExpander(String id, List<Track> tracks) {
            this.id = id;
            // Stored as given, not copied; expand() reads the list only when it is called.
            this.tracks = tracks;
        }

        /**
         * files alone sets how many candidates there are; a shorter titles, descriptions or
         * trackTypes array gives "" for the missing indexes through at().
         */
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * The given tracks, then one track for each file they don't hold yet, with the title,
         * description and type at the same index ("" past an array's end); null once cancelled.
         */
        public Playlist expand() {
            // An expander cancelled before the call returns null without moving to RUNNING.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.RUNNING;
            List<Track> expanded = new ArrayList<>(tracks);
            // Holds every file already in the result, so a file repeated in the files array is
            // added only once.
            Set<String> held = new HashSet<>();
            for (Track track : tracks) {
                held.add(track.file);
            }
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                // Set.add returns false for a file already held; with tracks [a] and files [b, a,
                // b], only b is appended, using titles[0].
                if (held.add(files[i])) {
                    expanded.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
                }
            }
            // The constructor copies expanded, so the returned playlist is fixed.
            Playlist playlist = new Playlist(id, title, description, author, artwork, expanded);
            // Checked again after building, so a cancel during the copy still yields null and the
            // state never reaches EXPANDED.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.EXPANDED;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Only the upper bound is checked, since expand passes indexes counting up from 0.
         */
        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }
    }
}
