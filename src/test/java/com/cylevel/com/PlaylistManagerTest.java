/*
 * Robolectric tests of the PlaylistManager service: loading a playlist file, the reasons a file is
 * not loaded, saving, expanding from resource arrays, cancelling, and the status queries. Each
 * test writes JSON playlist files into the app's files directory and runs the service once per
 * intent through Hosted. It then reads the last local broadcast together with PlaylistManager's
 * current playlist and status. setUp resets the current playlist, which is set statically and
 * would otherwise carry over from one test to the next.
 */
package com.cylevel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.exampleauthor.com.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used to date playlist files two days back or a day ahead.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    private List<Intent> received;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PlaylistManager.setCurrentPlaylist(null);
        received = Hosted.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    }

    private void write(String filename, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Writes a playlist as JSON with id, title, author and timestamp, plus one track object per
     * file whose title is built from the file name.
     */
    private void writePlaylist(String filename, long timestamp, String... files) throws Exception {
        JSONArray tracks = new JSONArray();
        for (String file : files) {
            tracks.put(new JSONObject().put("file", file).put("title", "Title of " + file)
                    .put("description", "").put("type", "audio"));
        }
        write(filename, new JSONObject().put("id", "list-1").put("title", "Evening").put("author", "Me")
                .put("timestamp", timestamp).put("tracks", tracks).toString());
    }

    private Intent intent(String action, String filename) {
        // An explicit intent for the service, so that Hosted.run can read the class from its
        // component.
        return new Intent(PREFIX + "action." + action, null, app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** The last broadcast, after the service has handled the intent. */
    private Intent handle(Intent intent) throws Exception {
        // Cleared first, so the last entry can only come from this intent; if nothing is
        // broadcast, get(-1) throws and the test fails.
        received.clear();
        Hosted.run(intent);
        return received.get(received.size() - 1);
    }

    private static List<String> files(Playlist playlist) {
        String[] files = new String[playlist.tracks.size()];
        for (int i = 0; i < files.length; i++) {
            files[i] = playlist.tracks.get(i).file;
        }
        return Arrays.asList(files);
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(app);
    }

    @Test
    public void loadMakesTheFilesPlaylistCurrent() throws Exception {
        writePlaylist("list.json", System.currentTimeMillis(), "one.mp3", "two.mp3");

        Intent loaded = handle(intent("LOAD", "list.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("list.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("list-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("one.mp3", "two.mp3"), files(current));
        assertEquals("Evening", current.title);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadReportsWhyAFileIsNotLoaded() throws Exception {
        writePlaylist("old.json", System.currentTimeMillis() - 2 * DAY, "one.mp3", "two.mp3");
        // Dated a day ahead; the test expects this file to be STALE, like the one two days old.
        writePlaylist("future.json", System.currentTimeMillis() + DAY, "one.mp3", "two.mp3");
        // Truncated JSON, which is reported as ERROR_LOADING rather than NOT_FOUND.
        write("broken.json", "{\"id\": \"list-1\", \"tracks\": [");

        String[][] cases = {
                {"old.json", "STALE"}, {"future.json", "STALE"}, {"absent.json", "NOT_FOUND"}, {"broken.json", "ERROR_LOADING"}};
        for (String[] c : cases) {
            Intent notLoaded = handle(intent("LOAD", c[0]));
            assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
            assertEquals(c[0], notLoaded.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(c[1], notLoaded.getStringExtra(EXTRA + "STATUS"));
        }
        // None of the four cases sets a current playlist, so it is still the null that setUp left.
        assertNull(PlaylistManager.getCurrentPlaylist());

        // An empty filename produces an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        Intent error = handle(intent("LOAD", ""));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));

        // An intent from createLoadIntent loads the two-day-old file that a plain LOAD refused
        // above.
        Intent anyAge = handle(PlaylistManager.createLoadIntent(app, "old.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", anyAge.getAction());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // Nothing is loaded yet, so saving fails with ERROR_SAVING.
        Intent error = handle(intent("SAVE", "copy.json"));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));

        writePlaylist("list.json", System.currentTimeMillis(), "one.mp3", "two.mp3");
        handle(intent("LOAD", "list.json"));
        // An empty target filename also fails, even with a playlist loaded.
        assertEquals("ERROR_SAVING", handle(intent("SAVE", "")).getStringExtra(EXTRA + "STATUS"));

        Intent saved = handle(intent("SAVE", "copy.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        // The copy is read back through PlaylistFile.load and the Playlist constructor, so every
        // field checked below came from the file on disk.
        Playlist.PlaylistFile copy = new Playlist.PlaylistFile();
        copy.load(app, "copy.json");
        Playlist reloaded = new Playlist(copy, app);
        assertEquals("list-1", reloaded.id);
        assertEquals("Me", reloaded.author);
        assertEquals(Arrays.asList("one.mp3", "two.mp3"), files(reloaded));
        assertEquals("Title of two.mp3", reloaded.tracks.get(1).title);
    }

    @Test
    public void expandAddsTheResourceTracks() throws Exception {
        // Framework string arrays supply the files, titles, descriptions and track types, and
        // SAVE_AFTER_EXPANDING asks for expanded.json to be written.
        Intent expand = intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With no current playlist, expanding fails with ERROR_EXPANDING.
        Intent error = handle(expand);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));

        String[] resourceFiles = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        // The second track already equals the first resource file, so only the other n − 1 files
        // are added: 2 + n − 1 gives n + 1 tracks, with resourceFiles[1] at index 2.
        writePlaylist("list.json", System.currentTimeMillis(), "one.mp3", resourceFiles[0]);
        handle(intent("LOAD", "list.json"));
        received.clear();
        Hosted.run(expand);

        // EXPANDED comes first, then SAVED from the save that the intent requested.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("list-1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(resourceFiles.length + 1, expanded.tracks.size());
        assertEquals(resourceFiles[1], expanded.tracks.get(2).file);
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(app, "expanded.json");
        assertEquals(expanded.tracks.size(), new Playlist(saved, app).tracks.size());
    }

    @Test
    public void cancelEndsALoadOrAnExpand() throws Exception {
        writePlaylist("list.json", System.currentTimeMillis(), "one.mp3", "two.mp3");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "list.json");
        // The playlist is set directly, so that the EXPAND case has something to expand.
        PlaylistManager.setCurrentPlaylist(new Playlist(file, app));
        String[][] cases = {{"LOAD", "CANCELLED_LOADING"}, {"EXPAND", "CANCELLED_EXPANDING"}};
        for (String[] c : cases) {
            received.clear();
            // CANCEL arrives with start id 1, then LOAD or EXPAND with start id 2 on the same
            // instance; that job must end cancelled with a single ERROR broadcast and a matching
            // status.
            Robolectric.buildService(PlaylistManager.class, intent("CANCEL", null))
                    .create().startCommand(0, 1).withIntent(intent(c[0], "list.json")).startCommand(0, 2);
            Hosted.idle();
            assertEquals(1, received.size());
            assertEquals(PREFIX + "broadcast.ERROR", received.get(0).getAction());
            assertEquals(c[1], received.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.valueOf(c[1]), status());
        }
    }

    @Test
    public void statusCallsAnswerFromTheLastJob() throws Exception {
        // Before any job has run, the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        handle(intent("LOAD", "absent.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // NOT_FOUND counts as neither loading, expanding nor saving.
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(PlaylistManager.isSavingOrExpanding(app));

        // The status is stored under "STATUS" in private preferences named by the action prefix
        // without its last character; writing EXPANDING there makes all three queries true.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));
    }
}
