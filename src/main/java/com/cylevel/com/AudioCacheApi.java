/*
 * Groups the calls that start or remove a download by URL with those that read and set one cached
 * item's state, progress and pin by key, and that map a URL or key to a cache path or file name.
 */
package com.cylevel.com;

import android.app.PendingIntent;

/** The cache operations a client bound to AudioCacheService calls. */
public interface AudioCacheApi {
    boolean downloadFile(String url);

    boolean enqueueDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean deleteCachedFile(String url);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    void setPinned(String key, boolean pin);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState status);

    /**
     * Sets progress and state in one call instead of a setProgress followed by a setStatus.
     */
    void setProgressState(String key, int progress, CacheItem.CacheState state);

    String getCachePath(String url);

    String getFileName(String key);
}
