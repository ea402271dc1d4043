/*
 * Tests that expanding keeps the held tracks and adds one track per new file, taking its fields
 * from the same index of the parallel arrays, and that a cancelled expander expands to null.
 */
package com.cylevel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class PlaylistTest {
    @Test
    public void expandAppendsOnlyTheFilesNotYetHeld() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id",
                Arrays.asList(new Playlist.Track("a.mp3", "A", "first", "audio")));
        expander.title = "Title";

        // a.mp3 is already held and the second b.mp3 repeats, so only b and c are added; c sits at
        // index 2, past the two titles, so its title comes out empty.
        Playlist expanded = expander.withTracks(new String[] {"a.mp3", "b.mp3", "c.mp3", "b.mp3"},
                new String[] {"A2", "B"}, new String[] {"", "bee", "sea"}, new String[] {"x", "y", "z", "w"}).expand();

        assertEquals("id", expanded.id);
        assertEquals("Title", expanded.title);
        assertEquals(3, expanded.tracks.size());
        assertEquals("A", expanded.tracks.get(0).title);
        Playlist.Track b = expanded.tracks.get(1);
        assertEquals(Arrays.asList("b.mp3", "B", "bee", "y"), Arrays.asList(b.file, b.title, b.description, b.type));
        Playlist.Track c = expanded.tracks.get(2);
        assertEquals(Arrays.asList("c.mp3", "", "sea", "z"), Arrays.asList(c.file, c.title, c.description, c.type));

        expander.cancel();
        assertNull(expander.expand());
    }
}
