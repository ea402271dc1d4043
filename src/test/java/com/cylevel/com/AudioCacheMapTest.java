/*
 * Unit tests for AudioCacheMap under Robolectric. They check which keys count as cached, that a
 * new key past the map's size evicts unpinned items in least-recently-used order and reports each
 * deletion, that items survive writeTo and readFrom while malformed input raises IOException, and
 * that merging and temp names never give two keys one file. Each test builds its own maps, so
 * nothing is shared between tests.
 */
package com.cylevel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void cachedMeansAFileThatIsDownloadedOrReady() {
        // A null listener is passed where no deletion reports are needed; a size of 10 is never
        // reached here.
        AudioCacheMap map = new AudioCacheMap(10, null);
        // A state with no file path, which the assertion below expects not to count as cached.
        map.setState("no-path", CacheItem.CacheState.DOWNLOADED);
        map.setFilePath("downloading", "/music/a.mp3");
        map.setState("downloading", CacheItem.CacheState.DOWNLOADING);
        // Only a file path is set, with no state, and this key is still expected to count as
        // cached.
        map.setFilePath("ready", "/music/b.mp3");

        assertFalse(map.isCached("no-path"));
        assertFalse(map.isCached("downloading"));
        assertTrue(map.isCached("ready"));
        assertFalse(map.isCached("untracked"));
        // The file name is the path's last segment, and an empty string rather than null for an
        // untracked key.
        assertEquals("b.mp3", map.getFileName("ready"));
        assertEquals("", map.getFileName("untracked"));
    }

    @Test
    public void aNewKeyPastTheSizeDropsTheLeastRecentlyUsedUnpinnedItem() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // The listener records the key, with " failed" appended when a delete fails, so the
        // expected list also checks that each delete succeeded.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, success) -> deleted.add(key + (success ? "" : " failed")));
        File first = File.createTempFile("first", ".mp3");
        map.setFilePath("pinned", "/music/pinned.mp3");
        map.setPinned("pinned", true);
        map.setFilePath("first", first.getPath());
        map.setFilePath("second", "/music/second.mp3");
        // Reading "first" marks it as used, which leaves "second" as the least recently used
        // unpinned item.
        map.getItem("first");

        // With size 3, "third" makes four keys and evicts "second"; "fourth" then evicts "first".
        // "pinned" is the oldest key but is skipped both times.
        map.setState("third", CacheItem.CacheState.QUEUED);
        map.setState("fourth", CacheItem.CacheState.QUEUED);

        assertEquals(List.of("second", "first"), deleted);
        assertFalse(first.exists());
        assertTrue(map.isTracked("pinned"));
    }

    @Test
    public void itemsSurviveTheFileFormatAndMalformedDataIsAnError() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath("http://host/a.mp3", "/music/a.mp3");
        map.setPinned("http://host/a.mp3", true);
        map.setProgressState("http://host/a.mp3", 100, CacheItem.CacheState.DOWNLOADED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));
        CacheItem item = read.getItem("http://host/a.mp3");
        assertEquals("/music/a.mp3", item.getFilePath());
        assertTrue(item.isPinned());
        assertEquals(100, item.getProgress());
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.getState());

        try {
            // A truncated JSON array, which readFrom must reject with IOException.
            read.readFrom(new ByteArrayInputStream("[{\"key\": \"x\"".getBytes()));
            fail("malformed data was read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void mergeAndTempNamesKeepEveryItemsOwnFile() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String path = map.createTempName("http://host/songs/track.mp3");
        assertEquals(new File(map.getDirectory(), "track.mp3").getPath(), path);
        map.setFilePath("http://host/songs/track.mp3", path);
        // Once "track.mp3" belongs to one key, another URL ending in the same name must get a
        // different path.
        assertNotEquals(path, map.createTempName("http://other/track.mp3"));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilePath("http://host/songs/track.mp3", "/elsewhere/track.mp3");
        other.setFilePath("http://host/b.mp3", "/music/b.mp3");
        // In the merge, a key this map already has keeps its own path, while a key that only the
        // other map has arrives with the other map's path.
        map.mergeFrom(other);
        assertEquals(path, map.getFilePath("http://host/songs/track.mp3"));
        assertEquals("/music/b.mp3", map.getFilePath("http://host/b.mp3"));
    }
}
