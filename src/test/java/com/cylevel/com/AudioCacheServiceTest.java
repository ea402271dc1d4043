/*
 * Robolectric tests of AudioCacheService and the services it starts: downloads from a local HTTP
 * server, failed downloads, deletes, saving and loading the cache file, merging another file, a
 * download that finishes after the file is switched, the bound-client API, and eviction. Each test
 * starts the service with a START intent and sends further intents through the same controller. It
 * then runs any services that were started through Hosted and checks the items, the files on disk
 * and the local broadcasts recorded in setUp. The HTTP server listens on a loopback port chosen by
 * the system and is stopped after every test.
 */
package com.cylevel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes to which each test appends an extra, action or broadcast name, as in ACTION +
     * "DOWNLOAD".
     */
    private static final String EXTRA = "com.example.player.extra.";
    private static final String ACTION = "com.example.player.AudioCache.action.";
    private static final String BROADCAST = "com.example.player.AudioCache.broadcast.";
    /**
     * Arbitrary bytes served as the song; the download test compares the stored file to them byte
     * for byte.
     */
    private static final byte[] SONG = "ID3 not really an mp3, but bytes all the same".getBytes();

    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run on the calling thread, so their work is finished when the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", 200, "audio/mpeg", SONG);
        // An HTML content type under an .mp3 name and a 404 are the two failure cases used in
        // failedDownloadsLeaveNoFile.
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        serve("/missing.mp3", 404, "text/plain", "gone".getBytes());
        server.start();
        // Start id 1 goes to the START intent, and start() later redelivers intents with start id
        // 2.
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(ACTION + "START")).create().startCommand(0, 1);
        service = controller.get();
        // Records these broadcasts for the whole test, so tests clear the list before the step
        // they check.
        received = Hosted.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "STATUS_CHANGE",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED");
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private void serve(String path, final int status, final String type, final byte[] body) {
        // Each request to this path gets the same status, type and body, and the body length is
        // sent as the content length.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Intent intent) {
        // Delivers the intent to the running service instance instead of building a new service.
        controller.withIntent(intent).startCommand(0, 2);
    }

    private Intent download(String url) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    /**
     * Writes one DOWNLOADED item whose path is "/music/" plus the key;
     * switchFileMakesTheSavedItemsLive checks for that exact string.
     */
    private void writeCacheFile(String filename, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath(key, "/music/" + key);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    private AudioCacheMap readCacheFile(String filename) throws Exception {
        // A fresh map, so only what the service wrote to the file shows up.
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void downloadStoresTheFileAndTellsTheApp() throws Exception {
        // Filled from the download notification each time a progress broadcast arrives, so it
        // holds what the notification said during the download.
        final List<CharSequence> progressTexts = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter progress = new IntentFilter("com.example.player.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progressTexts.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, progress);
        // A broadcast PendingIntent that the service should send once the song is stored; the last
        // assertion checks that its action was sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        String song = url("/song.mp3");
        start(download(song).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // Runs the downloader the service started, and any service that one starts in turn, until
        // none is left.
        Hosted.runStarted();

        CacheItem item = service.getItem(song);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.getFilePath()).toPath()));
        assertTrue(item.isPinned());
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.getState());
        List<String> actions = Hosted.actions(received);
        assertTrue(actions.contains(BROADCAST + "DOWNLOADING"));
        assertTrue(actions.contains(BROADCAST + "STATUS_CHANGE"));
        assertTrue(actions.contains(BROADCAST + "DOWNLOADED"));
        // The first progress update already shows the stored file's name in the notification text.
        assertEquals(new File(item.getFilePath()).getName(), progressTexts.get(0).toString());
        // The service leaves the foreground once the download has finished.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a stored song ends with ALREADY_IN_CACHE as the last broadcast, and
        // the service again leaves the foreground.
        received.clear();
        start(download(song));
        Hosted.runStarted();
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", received.get(received.size() - 1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        // An empty URL is refused before any worker service is started.
        start(download(""));
        assertNull(Hosted.nextStarted());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the request is dropped too: nothing is cached and the service
        // leaves the foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(download(url("/song.mp3")));
        assertNull(Hosted.nextStarted());
        assertFalse(service.isCached(url("/song.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The network is restored, so the next two requests do reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A wrong content type and a 404 must both end as ERROR items, with neither the cache file
        // nor its ".part" file left on disk.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            received.clear();
            start(download(url(path)));
            Hosted.runStarted();
            String filePath = service.getCachePath(url(path));
            assertFalse(new File(filePath).exists());
            assertFalse(new File(filePath + ".part").exists());
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url(path)).getState());
            assertTrue(Hosted.actions(received).contains(BROADCAST + "ERROR"));
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String song = url("/song.mp3");
        start(download(song));
        Hosted.runStarted();
        // The path is read before the delete, because the test checks afterwards that this file is
        // gone.
        String path = service.getCachePath(song);
        received.clear();

        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", song));
        // Idling the loopers is enough for the delete; no started service is run.
        Hosted.idle();

        assertFalse(new File(path).exists());
        assertTrue(Hosted.actions(received).contains(BROADCAST + "DELETED"));
        // The item stays tracked but becomes unpinned and READY, so the delete removes only its
        // file.
        assertFalse(service.getItem(song).isPinned());
        assertEquals(CacheItem.CacheState.READY, service.getItem(song).getState());

        received.clear();
        // For a key the cache never tracked, no broadcast is sent and no item is created.
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url("/other.mp3")));
        Hosted.idle();
        assertTrue(received.isEmpty());
        assertFalse(service.isTracked(url("/other.mp3")));
    }

    @Test
    public void saveCacheWritesTheLiveItemsOnlyWhenChanged() throws Exception {
        // An item held only in memory, mid-download at 30 percent; the saved file must keep that
        // progress.
        service.setProgressState("http://host/a.mp3", 30, CacheItem.CacheState.DOWNLOADING);
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json");
        start(save);
        Hosted.runStarted();

        assertEquals(30, readCacheFile("saved.json").getItem("http://host/a.mp3").getProgress());
        assertTrue(Hosted.actions(received).contains(BROADCAST + "SAVED"));

        // With ONLY_IF_CHANGED and no change since the last save, no saver is started.
        start(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(Hosted.nextStarted());
        // A few milliseconds pass so that the change made next comes strictly after the save.
        Thread.sleep(5);
        service.setStatus("http://host/b.mp3", CacheItem.CacheState.QUEUED);
        start(save);
        // After a change, the same ONLY_IF_CHANGED intent does start AudioCacheSaver.
        assertEquals(AudioCacheSaver.class.getName(), Hosted.nextStarted().getComponent().getClassName());
    }

    @Test
    public void switchFileMakesTheSavedItemsLive() throws Exception {
        writeCacheFile("first.json", "http://host/saved.mp3");
        // The loader started here runs only at runStarted, so the item added in between is already
        // in memory; the test expects both items to be tracked after the load.
        service.switchFile("first.json", true);
        service.setStatus("http://host/memory.mp3", CacheItem.CacheState.QUEUED);
        Hosted.runStarted();

        assertTrue(Hosted.actions(received).contains(BROADCAST + "LOADED"));
        assertTrue(service.isCached("http://host/saved.mp3"));
        // The path comes back exactly as writeCacheFile stored it, with the key included.
        assertEquals("/music/http://host/saved.mp3", service.getItem("http://host/saved.mp3").getFilePath());
        assertTrue(service.isTracked("http://host/memory.mp3"));

        // LOAD_CACHE without a filename starts a loader for the current file, "first.json".
        start(new Intent(ACTION + "LOAD_CACHE"));
        Intent reload = Hosted.nextStarted();
        assertEquals("first.json", reload.getStringExtra(EXTRA + "FILENAME"));

        received.clear();
        // Switching to a file that was never written ends in ERROR, and the items of the previous
        // file are no longer tracked.
        service.switchFile("never-saved.json", true);
        Hosted.runStarted();
        assertEquals(BROADCAST + "ERROR", received.get(received.size() - 1).getAction());
        assertFalse(service.isTracked("http://host/saved.mp3"));
    }

    @Test
    public void mergeAndDeleteLoadJoinsAnotherFile() throws Exception {
        writeCacheFile("other.json", "http://host/other.mp3");
        service.setStatus("http://host/memory.mp3", CacheItem.CacheState.QUEUED);

        // The loader is run directly with MERGE_AND_DELETE. The other file's items join the live
        // cache, the file is deleted, a "notfound_" flag for it is set in the service's
        // preferences, and no map stays registered under its name.
        Hosted.run(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.json")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertTrue(service.isCached("http://host/other.mp3"));
        assertTrue(service.isTracked("http://host/memory.mp3"));
        assertFalse(app.getFileStreamPath("other.json").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other.json", false));
        assertNull(AudioCacheService.getMap("other.json"));
    }

    @Test
    public void downloadForAnEarlierFileIsRecordedInThatFile() throws Exception {
        service.switchFile("earlier.json", false);
        Hosted.runStarted();
        String song = url("/song.mp3");
        start(download(song));
        // The downloader is taken from the start queue but held back until the cache has switched
        // to later.json.
        Intent downloader = Hosted.nextStarted();
        service.switchFile("later.json", false);
        // Although it runs after the switch, the download is recorded in earlier.json, the file
        // that was current when it was requested, and it is not tracked in the live cache.
        Hosted.run(downloader);
        Hosted.runStarted();

        CacheItem recorded = readCacheFile("earlier.json").getItem(song);
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getState());
        assertTrue(recorded.isPinned());
        assertTrue(new File(recorded.getFilePath()).exists());
        assertTrue(Hosted.actions(received).contains(BROADCAST + "DOWNLOADED"));
        assertFalse(service.isTracked(song));
    }

    @Test
    public void boundClientsUseTheLiveCache() {
        // onBind returns a ServiceBinder whose service is this same instance, which is used below
        // through the AudioCacheApi interface.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        AudioCacheApi api = binder.getService();
        assertSame(service, api);

        api.setProgressState("http://host/a.mp3", 40, CacheItem.CacheState.DOWNLOADING);
        // The file path is set directly on the service's cache field.
        service.cache.setFilePath("http://host/a.mp3", "/music/a.mp3");
        api.setPinned("http://host/a.mp3", true);
        // An item with a path but in the DOWNLOADING state is not cached yet; setting DOWNLOADED
        // below makes it cached and keeps its progress of 40.
        assertFalse(api.isCached("http://host/a.mp3"));
        api.setStatus("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);

        CacheItem item = api.getItem("http://host/a.mp3");
        assertEquals(40, item.getProgress());
        assertTrue(item.isPinned());
        assertTrue(api.isCached("http://host/a.mp3"));
        assertEquals("/music/a.mp3", api.getCachePath("http://host/a.mp3"));
        assertEquals("a.mp3", api.getFileName("http://host/a.mp3"));
        // An untracked key gives an empty path, not null.
        assertEquals("", api.getCachePath("http://host/untracked.mp3"));
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedUnpinnedFile() throws Exception {
        File pinnedFile = File.createTempFile("pinned", ".mp3");
        File oldFile = File.createTempFile("old", ".mp3");
        service.cache.setFilePath("pinned", pinnedFile.getPath());
        service.setPinned("pinned", true);
        service.cache.setFilePath("old", oldFile.getPath());
        // The loop starts at 2 because "pinned" and "old" already hold two places, so it fills the
        // cache exactly to the default size without evicting anything.
        for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setStatus("key" + i, CacheItem.CacheState.QUEUED);
        }
        Hosted.idle();
        assertTrue(oldFile.exists());

        received.clear();
        // One key past the size evicts the least recently used unpinned item, "old"; "pinned" is
        // older but is kept.
        service.setStatus("http://host/one-more.mp3", CacheItem.CacheState.QUEUED);
        Hosted.idle();

        assertFalse(oldFile.exists());
        assertFalse(service.isTracked("old"));
        // The first broadcast after the eviction is DELETED, with the evicted key as FROM_URI.
        assertEquals("old", received.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(BROADCAST + "DELETED", received.get(0).getAction());
        assertTrue(pinnedFile.exists());
        assertTrue(service.isTracked("pinned"));
    }
}
