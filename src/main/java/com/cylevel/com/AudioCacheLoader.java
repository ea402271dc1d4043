package com.cylevel.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a new cache map, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            // The map has no deletion listener. If the file holds more entries than the default
            // size, readFrom evicts the oldest unpinned ones and deletes their files without any
            // report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.readFrom(in);
            // Registration happens only after a full read, so a missing or unreadable file
            // registers nothing.
            AudioCacheService.registerMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result string becomes the last part of the action, so receivers filter on LOADED,
        // FILE_NOT_FOUND or ERROR.
        Intent broadcast = new Intent("com.example.player.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed through to the receiver. This service never acts on it.
        broadcast.putExtra("com.example.player.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
