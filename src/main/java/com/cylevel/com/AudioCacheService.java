/*
 * Runs as a started and bound Android service that holds the in-memory audio cache map for one
 * cache file and coordinates the worker services that load, save, download and update maps, all of
 * which report back through local broadcasts. Requests arrive through onStartCommand or the public
 * methods. Each request starts a worker and records what is in flight in loadingFile, savingFile,
 * queuedFile and pendingDownloads. Four receivers, registered in onCreate and unregistered in
 * onDestroy, match worker results against those markers, update the map, clear the markers and
 * re-broadcast results to clients. Each download start raises activeDownloads and posts a
 * foreground notification, and each acknowledged finish lowers it; at zero the map is saved if it
 * changed and the foreground state is dropped. A static registry keyed by filename holds maps that
 * are registered before a save and looked up after a load.
 */
package com.cylevel.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Handles the loader's result broadcasts. A LOADED with MERGE_AND_DELETE folds a side file's
     * map into the current one. A plain LOADED for the current file switches to that file's map.
     * The other actions only clear loadingFile and report, and only when they concern the file
     * being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // Adopt the loaded map as the current one, then drop its file and registry entry.
                        boolean complete = false;
                        // A side file equal to currentFile is skipped, because adopting it and
                        // then deleting its stored file would remove the current file's own data.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
                        {
                            // The map comes from the static registry. If nothing is registered
                            // under filename, no change is made and no LOADED broadcast goes out.
                            AudioCacheMap map = AudioCacheService.getMap(filename);
                            if (map != null)
                            {
                                // The listeners are re-attached so that the adopted map reports
                                // status and deletion events through this service's broadcasts.
                                map.deletionListener = deletionListener;
                                map.statusListener = cacheStatusListener;
                                if (map != cache)
                                {
                                    if (cache != null)
                                    {
                                        // mergeFrom is called on the loaded map with the outgoing
                                        // map as its argument, and only then does the loaded map
                                        // replace cache.
                                        map.mergeFrom(cache);
                                    }
                                }
                                cache = map;
                                // The adopted map is registered under currentFile, not under the
                                // side file's name, so later lookups by the current file's name
                                // find it.
                                AudioCacheService.registerMap(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs as a FileDeleteTask, and its
                                // result is ignored.
                                final File mapFile = getFileStreamPath(filename);
                                final String mapFileName = mapFile.getAbsolutePath();
                                if (mapFile.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleteFinished(boolean success)
                                        {
                                            // The result of this deletion is not reported.
                                        }
                                    }).execute(mapFileName);
                                }

                                // The side file is flagged as not found in the service's
                                // preferences, and its registry entry is dropped so that later
                                // getMap calls return null for it.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0)
                                {
                                    if (AudioCacheService.cacheRegistry != null)
                                    {
                                        AudioCacheService.cacheRegistry.remove(filename);
                                    }
                                }
                                complete = true;
                            }
                        }
                        // Stamping lastChangeTime makes hasPendingChanges true, so the merged map
                        // is written out at the next saveIfChanged.
                        if (complete)
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A plain LOADED is acted on only for the current file. Results for any
                        // other file are dropped.
                        if (filename.equals(currentFile))
                        {
                            // With mergeCurrent true, switchFile takes the registered map for this
                            // file and merges the outgoing map into it. If no map is registered,
                            // it creates one and asks for a load.
                            switchFile(filename, true);
                            if (filename.equals(queuedFile))
                            {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFile is cleared only after switchFile. If it still names this
                            // file, a startLoader call made inside switchFile is skipped as a
                            // duplicate.
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Cancellation is reported only for the file currently being loaded. A stale
                // broadcast for an earlier request is ignored.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                // For a side-file merge, a missing file is only flagged through markNotFound, and
                // clients are not told. For a normal load, a generic error is broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                // Errors from side-file merges are silent. Only a failure of the file being loaded
                // clears loadingFile and broadcasts a generic error.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results. Each action is honoured only when its filename matches
     * savingFile. It then clears savingFile and, if queuedFile names a file, starts that load and
     * empties queuedFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    // lastSaveTime is set only on success. A cancelled or failed save therefore
                    // leaves hasPendingChanges true, and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    broadcastGenericError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }


    /**
     * Handles downloader broadcasts. Each carries the cache filename the download was started
     * under. It is acted on when that name matches currentFile or when the current map tracks the
     * URL, so a download started under an earlier file still updates the current map if that map
     * knows the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String forFile = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // Example: a request stamped "a" while currentFile is now "b" gives false here, so the
            // result counts only if cache.isTracked(url) is true.
            final boolean forCurrentFile = forFile != null && forFile.equals(currentFile);

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
                // Marking the URL pending here means its later DOWNLOADED, CANCELLED or ERROR
                // broadcast counts as acknowledged, even when the download was not started through
                // enqueueDownload.
                if (url != null && url.length() > 0 && (forCurrentFile || cache.isTracked(url)))
                {
                    String filename = intent.getStringExtra("com.example.player.extra.TO_PATH");

                    cache.setState(url, CacheItem.CacheState.DOWNLOADING);
                    markPending(url);
                    broadcastDownloading(url, filename);
                }
            }
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (forCurrentFile || cache.isTracked(url))
                    {
                        String filename = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        // The URL is pinned and set to DOWNLOADED in the current map before the
                        // autoplay intent is sent.
                        cache.setPinned(url, true);
                        cache.setState(url, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                        if (autoPlay)
                        {
                            // The autoplay PendingIntent is sent once. If its creator has
                            // cancelled it, the CanceledException is swallowed and the completion
                            // bookkeeping still runs.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // acknowledge must be computed before the URL is removed from
                        // pendingDownloads, because isPending reads that set.
                        boolean acknowledge = forCurrentFile || isPending(url);
                        // The set is nulled once it is empty. isPending treats null as having
                        // nothing pending, and markPending recreates the set on demand.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, filename);
                        // Only acknowledged completions release a slot. At zero the counter is
                        // clamped, pending changes are saved, and the foreground notification is
                        // removed.
                        if (acknowledge)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started under another cache file is handed to AudioCacheUpdater
                    // so that file's stored map can record it. This runs whether or not the
                    // current map also tracked the URL, and needs non-empty file, URL and path.
                    if (!forCurrentFile)
                    {
                        String filename = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        if (forFile != null && !forFile.isEmpty() && url != null && !url.isEmpty() && filename != null && !filename.isEmpty())
                        {
                            // Pass this file off to the updater
                            Intent downloadCompleteIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // putExtras copies every extra from the downloader first. The
                                // explicit puts that follow then override any keys of the same
                                // name.
                                downloadCompleteIntent.putExtras(intent.getExtras());
                            }
                            downloadCompleteIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", forFile);
                            downloadCompleteIntent.putExtra("com.example.player.extra.KEY", url);
                            downloadCompleteIntent.putExtra("com.example.player.extra.PATH", filename);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadCompleteIntent);
                        }
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || cache.isTracked(url)))
                {
                    long progressBytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                    String tempFilename = intent.getStringExtra("com.example.player.extra.TO_PATH");

                    // Only the last path segment is shown. For example, "/data/c/a.mp3" gives
                    // "a.mp3". A name with no forward slash falls back to backslash, so "x\\b.mp3"
                    // gives "b.mp3". A name with neither separator is used whole, and a null path
                    // gives "".
                    String filename = "";
                    if (tempFilename != null)
                    {
                        final char LAST_CHAR = '/';
                        final char OTHER_LAST_CHAR = '\\';

                        int lastCharIndex = tempFilename.lastIndexOf(LAST_CHAR);
                        if (lastCharIndex < 0)
                        {
                            lastCharIndex = tempFilename.lastIndexOf(OTHER_LAST_CHAR);
                        }
                        if (lastCharIndex >= 0)
                        {
                            filename = tempFilename.substring(lastCharIndex + 1);
                        }
                        else
                        {
                            filename = tempFilename;
                        }
                    }


                    // The byte counts are cast to int because setProgress takes ints. The builder
                    // is shared, so the text and progress set here stay on it for later builds.
                    final Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false).build();

                    // Notifying with the same id that startForeground used replaces the foreground
                    // notification in place, rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || cache.isTracked(url)))
                {
                    // A cancel sets CANCELLED in the map but sends nothing to clients. Only the
                    // pending-set and counter bookkeeping follows.
                    cache.setState(url, CacheItem.CacheState.CANCELLED);
                    boolean acknowledge = forCurrentFile || isPending(url);

                    if (acknowledge)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || cache.isTracked(url)))
                {
                    // With a message, the error broadcast carries that message in the FILE extra.
                    // Without one, broadcastGenericError sends an empty FILE.
                    cache.setState(url, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.player.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastGenericError();
                    }
                    boolean acknowledge = forCurrentFile || isPending(url);

                    if (acknowledge)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads handed off under another cache file. For a
     * non-empty key, SAVED always re-broadcasts DOWNLOADED, but only a pending key also releases
     * an activeDownloads slot. CANCELLED and ERROR do only that release, for pending keys, and
     * send nothing to clients.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String filePath = intent.getStringExtra("com.example.player.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        // As in the downloader receiver, a cancelled autoplay PendingIntent is
                        // ignored, and the rest of the handling still runs.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    // We have queued this key in the past.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }
            else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }




    /**
     * Names the cache file whose map is in cache, with empty meaning none has been chosen.
     * enqueueDownload stamps it into each request so that results can be matched back to it.
     */
    String currentFile = "";
    /**
     * savingFile and loadingFile name the save or load in flight and are empty when idle. They
     * block duplicate requests for the same file and let receivers ignore other files' results.
     * Both start null and become empty when onCreate registers the receiver that clears them.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * A file to load once the running save ends. The saver receiver consumes it, and so does
     * startLoader when it loads that same file.
     */
    private String queuedFile = "";

    /**
     * Both values come from System.currentTimeMillis, and hasPendingChanges compares them. With
     * both at 0, as at creation, nothing counts as changed.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private static final int CACHE_DEFAULT_SIZE = 1024;
    /**
     * Shared by every instance and by static callers, and created by the first registerMap.
     * ConcurrentHashMap rejects null values, so registerMap removes the entry instead of storing
     * null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Notified after each status broadcast, and skipped when null.
     */
    private StatusListener clientListener;
    /**
     * Given to every map this service makes current. It turns each deletion result into a DELETED
     * broadcast, or into an error carrying the localized unable_to_delete_file message with the
     * path.
     */
    private AudioCacheMap.DeletionListener deletionListener = new AudioCacheMap.DeletionListener()
    {
        @Override
        public void onDeleted(String key, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * deletionListener is declared above this line, so it is already set when passed here.
     * cacheStatusListener below is not yet set, which is why onCreate attaches it afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(CACHE_DEFAULT_SIZE, deletionListener);
    /**
     * Every status change stamps lastChangeTime. That is what makes hasPendingChanges true and
     * lets later releases and onDestroy start a save.
     */
    private StatusListener cacheStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (clientListener != null)
            {
                clientListener.onStatusChanged(key, status);
            }
        }
    };

    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast and receiver registration goes through it, so none of them
     * may run earlier.
     */
    LocalBroadcastManager broadcastManager;


    /**
     * URLs whose download was started here or reported as DOWNLOADING. The field is null rather
     * than empty when nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. It is raised by
     * startForegroundNotification and clamped at zero on every release.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Sets up the broadcast manager, the notification channel on API 26 and above, the map's
     * status listener and the four receivers. Each receiver is registered only if its field is
     * still null, so a repeated call does not register it twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(getApplicationContext());

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification must name an existing channel, so the audio_cache channel
        // used by getNotificationBuilder is created here first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The map from the field initializer is kept unless it is null or the shared EMPTY
        // instance, in which case a fresh map is made with the deletion listener.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(CACHE_DEFAULT_SIZE, deletionListener);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile move from null to empty here, together with
                // registering the receiver that clears them.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing here. Every path returns
     * START_NOT_STICKY, so the system does not recreate the service after killing it until a new
     * start request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.example.player.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0))
            {
                filename = currentFile;
            }

            // Only if changed option.
            boolean saveIfChanged = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED unset the save is always requested. With it set, the save is
            // requested only when lastChangeTime is later than lastSaveTime.
            if (!saveIfChanged || hasPendingChanges())
            {
                saveFile(filename);
            }
        }
        else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0))
            {
                filename = currentFile;
            }

            // startLoader ignores an empty name and a file that is already loading.
            startLoader(filename);
        }

        else if (action.equals("com.example.player.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD"))
        {
            final String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
            // When AUTOPLAY_INTENT is absent, getParcelableExtra yields null and no autoplay
            // intent is forwarded to the downloader.
            enqueueDownload(url,
                    intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.example.player.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra("com.example.player.extra.FROM_URI");

            // Returns through deleteCachedFile, whose result is not used by this path.
            deleteCachedFile(url);
        }

        return Service.START_NOT_STICKY;
    }


    /**
     * Every call posts the same notification id, so concurrent downloads share one foreground
     * notification while the counter tracks how many hold it.
     */
    private void startForegroundNotification(Notification notification)
    {
        // The counter is raised before startForeground, so every call must be paired with one
        // acknowledged completion, cancel or error, or with enqueueDownload's early release.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves to currentFile only.
     */
    private void saveIfChanged()
    {
        // When currentFile is empty, startSaver does nothing, so the changes stay pending for a
        // later attempt.
        if (hasPendingChanges())
        {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves the current map under any given name, whether it changed or not. An empty name is
     * ignored.
     */
    final void saveFile(String filename)
    {
        startSaver(filename, this.cache);
    }

    /**
     * Registers the map under filename before starting the saver, so it can be found by name
     * through getMap. A request for the file already being saved is dropped. A request for another
     * file replaces savingFile, and the receiver then honours only that file's result.
     */
    private void startSaver(String filename, AudioCacheMap mapToSave)
    {
        if (filename != null && filename.length() > 0 && mapToSave != null)
        {
            if (!filename.equals(savingFile))
            {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerMap(filename, mapToSave);
                saverIntent.putExtra("com.example.player.extra.FILENAME", filename);
                savingFile = filename;

                // startForegroundService is used for the saver. From API 26 this obliges the
                // started service to call startForeground shortly after it starts.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is empty or already loading, and
     * consumes a matching queued request. A later request for a different file overwrites
     * loadingFile, so results from the earlier load are then ignored by the receiver.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFile))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.player.extra.FILENAME", filename);
                loadingFile = filename;

                startService(loaderIntent);
                if (filename.equals(queuedFile))
                {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Stores map under filename, or removes the entry when map is null; empty names are ignored.
     * Example: registerMap("a", m) followed by registerMap("a", null) leaves no entry for "a".
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (AudioCacheService.cacheRegistry == null)
            {
                AudioCacheService.cacheRegistry = new ConcurrentHashMap<>();
            }

            if (AudioCacheService.cacheRegistry != null)
            {
                if (map != null)
                {
                    AudioCacheService.cacheRegistry.put(filename, map);
                }
                else
                {
                    AudioCacheService.cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String filename)
    {
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheRegistry != null)
        {
            return AudioCacheService.cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Makes the map registered for filename current. Without a registered map, it creates one,
     * registers it and starts a load to fill it. With one, it re-attaches this service's listeners
     * and, when mergeCurrent is set and the map differs from cache, merges the outgoing map into
     * it. In the new-map case, the switch happens before any load result arrives.
     */
    final void switchFile(String filename, boolean mergeCurrent)
    {
        AudioCacheMap newCache = AudioCacheService.getMap(filename);
        boolean previouslyCached = newCache != null;
        if (newCache == null)
        {
            newCache = new AudioCacheMap(CACHE_DEFAULT_SIZE, deletionListener);
            newCache.statusListener = cacheStatusListener;

            // Register this map for future use and load its stored contents
            AudioCacheService.registerMap(filename, newCache);

            startLoader(filename);
        }
        else
        {
            newCache.deletionListener = deletionListener;
            newCache.statusListener = cacheStatusListener;
            if (previouslyCached && mergeCurrent)
            {
                if (newCache != null && cache != null && newCache != cache)
                {
                    newCache.mergeFrom(cache);
                }
            }
        }
        // cache and currentFile change together, so downloads, saves and receiver checks that
        // follow all refer to the same file.
        cache = newCache;
        currentFile = filename;
    }

    /**
     * Example: a status change at 1000 ms after a save at 900 ms gives true. Once the SAVED
     * broadcast sets lastSaveTime to 1200, it gives false.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set lazily, because the receivers set it back to null when it empties. Adding a
     * URL twice keeps a single entry.
     */
    private void markPending(String url)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * A null set or a null url both give false.
     */
    final boolean isPending(String url)
    {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Queues a download without overwrite or autoplay and returns enqueueDownload's result.
     */
    public final boolean downloadFile(String url)
    {
        return enqueueDownload(url, false, false, null);
    }
    /**
     * Built once and reused. Settings from an earlier update, such as the progress bar, carry over
     * into later builds unless they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or a
     * download was started. Returns false when cache is null, the URL is empty, or there is no
     * connection. The foreground slot taken at the start is given back on both paths that do not
     * start a download.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        if (isPending(url))
        {
            return true;
        }

        // The foreground notification is started, and activeDownloads raised, before any check.
        // The already-cached and failure paths lower it again before they return.
        final Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);


        if (cache != null && url != null && url.length() > 0)
        {
            // With overwrite unset, a cached URL whose file still exists is set READY and reported
            // as already cached, with no download. If that file is gone, the code falls through to
            // a fresh download.
            if (!overwrite && cache.isCached(url))
            {
                String destFileName = cache.getFilePath(url);
                File destFile = new File(destFileName);
                if (destFile.exists())
                {
                    cache.setState(url, CacheItem.CacheState.READY);

                    broadcastAlreadyCached(url, destFileName);
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // Without a connection, control falls through to the release at the end and returns
            // false, leaving the URL's state unchanged.
            if (ConnectivityChecker.isConnected())
            {
                cache.setState(url, CacheItem.CacheState.QUEUED);

                // The cache directory is created if needed, and the temp path for the URL is
                // recorded in the map. That recorded path is what the downloader is told to write
                // to.
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                String tempPath = cache.createTempName(url);
                cache.setFilePath(url, tempPath);

                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.example.player.extra.FROM_URI", url);
                downloadIntent.putExtra("com.example.player.extra.TO_PATH", cache.getFilePath(url));
                downloadIntent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", autoPlay);
                // currentFile is stamped into the request so the downloader receiver can later
                // tell whether the result belongs to the map that is current at that time.
                downloadIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());

                // Autoplay specification
                if (autoPlayIntent != null)
                {
                    downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }

                // The downloader always receives OVERWRITE as false. The overwrite argument only
                // decides whether the already-cached check above is skipped.
                downloadIntent.putExtra("com.example.player.extra.OVERWRITE", false);

                // Reject responses served as HTML.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloadIntent);
                // Once the URL is marked pending, a repeated request for it returns early at the
                // top without taking another foreground slot.
                markPending(url);
                return true;
            }
        }

        // Release for the failure path. Like the receivers' release, it saves pending changes once
        // no download remains.
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Deletes the cached file for url and resets the entry to unpinned READY. It needs a cache, a
     * non-empty url, a connection and a cached entry, and returns false otherwise. Once those
     * checks pass it returns true, even if the path is empty or the deletion fails later.
     */
    public final boolean deleteCachedFile(final String url)
    {
        if (cache != null && url != null && url.length() > 0 && ConnectivityChecker.isConnected() && cache.isCached(url))
        {
            final String filePath = cache.getFilePath(url);

            if (filePath != null && filePath.length() > 0)
            {
                File cacheFile = new File(filePath);
                if (cacheFile.exists())
                {
                    // The deletion runs in a FileDeleteTask. The callback reads the cache field
                    // when it runs, so it updates whichever map is current at that time.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onDeleteFinished(boolean success)
                        {
                            if (success)
                            {
                                cache.setPinned(url, false);
                                cache.setState(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, filePath);
                            }
                            else
                            {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                }
                else
                {
                    // A file that is already missing still has its pin and state reset, but
                    // nothing is broadcast.
                    cache.setPinned(url, false);
                    cache.setState(url, CacheItem.CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }


    /**
     * This accessor and those after it forward to the current map and fall back to "", false,
     * CacheItem.empty() or no action when cache is null, as it is after onDestroy.
     */
    public final String getCacheDirectory()
    {
        return cache == null ? "" : cache.getDirectory();
    }

    public final CacheItem getItem(String key)
    {
        return cache == null ? CacheItem.empty() : cache.getItem(key);
    }

    public final boolean isTracked(String key)
    {
        return cache == null ? false : cache.isTracked(key);
    }

    public final boolean isCached(String key)
    {
        return cache == null ? false : cache.isCached(key);
    }

    public final void setPinned(String key, boolean pin)
    {
        if (cache != null)
        {
            cache.setPinned(key, pin);
        }
    }

    public final void setProgress(String key, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(key, progress);
        }
    }
    public final void setStatus(String key, CacheItem.CacheState status)
    {
        if (cache != null)
        {
            cache.setState(key, status);
        }
    }
    public final void setProgressState(String key, int progress, CacheItem.CacheState state)
    {
        if (cache != null)
        {
            cache.setProgressState(key, progress, state);
        }
    }

    public final String getCachePath(String url)
    {
        return cache == null ? "" : cache.getFilePath(url);
    }
    public final String getFileName(String key)
    {
        return cache == null ? "" : cache.getFileName(key);
    }

    static int getDefaultCacheSize()
    {
        return CACHE_DEFAULT_SIZE;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Unregisters the receivers first, so late broadcasts no longer reach this instance. It then
     * requests a final save of pending changes, and only after that detaches the listeners and
     * drops cache.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map in the static registry before cache is set to null, so the
        // map stays reachable by name after this service drops it.
        saveIfChanged();

        if (cache != null)
        {
            cache.statusListener = null;
            cache.deletionListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }


    /**
     * The status is sent as the enum constant's name, so receivers compare strings rather than
     * enum values.
     */
    private void broadcastStatusChanged(String key, CacheItem.CacheState status)
    {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.player.extra.STATUS", status.name());
        statusIntent.putExtra("com.example.player.extra.FILE", key);
        broadcastManager.sendBroadcast(statusIntent);
    }
    /**
     * These helpers send local broadcasts, which stay within this app's process. Each adds
     * CATEGORY_DEFAULT and passes the URL and path as FROM_URI and TO_PATH.
     */
    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.example.player.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadIntent);
    }
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.example.player.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadIntent);
    }
    private void broadcastAlreadyCached(String fromUri, String toPath)
    {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.example.player.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadIntent);
    }
    final void broadcastLoaded(String filename)
    {
        Intent loadIntent = new Intent();
        loadIntent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadIntent);
    }
    final void broadcastSaved(String filename)
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saveIntent);
    }
    final void broadcastCancelled(String filename)
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saveIntent);
    }
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        deleteIntent.putExtra("com.example.player.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deleteIntent);
    }
    /**
     * Differs from broadcastErrorMessage by carrying an empty FILE extra and no ERROR_MESSAGE
     * extra.
     */
    final void broadcastGenericError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }
    final void broadcastErrorMessage(String filename, String error)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", error);
        errorIntent.putExtra("com.example.player.extra.FILE", filename);
        broadcastManager.sendBroadcast(errorIntent);
    }


    /**
     * Records a flag under the key notfound_ plus the file name in the private preferences named
     * AudioCacheService; apply writes it asynchronously. Null or empty names are ignored, and a
     * repeat just writes true again. It is static and takes a Context, so the receivers pass
     * AudioCacheService.this.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            String flagFileName = "notfound_" + filename;
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(flagFileName, true);
                    editor.apply();
                }
            }
        }
    }
}
