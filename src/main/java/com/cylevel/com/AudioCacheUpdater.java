package com.cylevel.com;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the live one: in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new one) KEY becomes pinned
 * and DOWNLOADED at PATH, and the file is written. Broadcasts SAVED, or ERROR when that fails.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Goes to the foreground before the action is checked, and stops at the end for any
        // action.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        // Any other action sends no broadcast.
        if ("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.example.player.extra.KEY");
            String path = intent.getStringExtra("com.example.player.extra.PATH");
            Intent broadcast;
            try {
                // A registered map is changed in place, so its holders see the item change.
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    // No deletion listener, so evictions while reading or adding the key delete
                    // files silently.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try (InputStream in = openFileInput(filename)) {
                        // A malformed file throws an IOException before writeMap runs, so the file
                        // stays untouched and ERROR is sent.
                        map.readFrom(in);
                    } catch (FileNotFoundException e) {
                        // No file yet: the new map starts empty.
                    }
                }
                map.setFilePath(key, path);
                map.setPinned(key, true);
                // The state is set last, so a status listener on a registered map sees the path
                // and pin already in place.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeMap(this, filename, map);

                // Only SAVED carries PATH and the autoplay extras. ERROR carries only KEY.
                broadcast = new Intent("com.example.player.AudioCacheUpdater.broadcast.SAVED");
                broadcast.putExtra("com.example.player.extra.PATH", path);
                broadcast.putExtra("com.example.player.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
                broadcast.putExtra("com.example.player.extra.AUTOPLAY_INTENT",
                        (PendingIntent) intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
            } catch (IOException e) {
                e.printStackTrace();
                broadcast = new Intent("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            }
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.player.extra.KEY", key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
