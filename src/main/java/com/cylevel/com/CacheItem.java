package com.cylevel.com;

/**
 * One cached URL: where its file lies, what state it is in, how far its download got and whether
 * it is pinned against eviction.
 */
public class CacheItem {
    public enum CacheState {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    /**
     * "" means no file. The shown code never sets null here.
     */
    String filePath = "";
    /**
     * READY is the default, so a key first touched by setPinned or setProgress is READY. isCached
     * still needs a path.
     */
    CacheState state = CacheState.READY;
    int progress;
    boolean pinned;

    CacheItem() {
    }

    /**
     * Copies every field, so the copy can change without touching the original.
     */
    CacheItem(CacheItem other) {
        filePath = other.filePath;
        state = other.state;
        progress = other.progress;
        pinned = other.pinned;
    }

    /** The item of a key that is not tracked: no file, READY, not pinned. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getFilePath() {
        return filePath;
    }

    public CacheState getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isPinned() {
        return pinned;
    }
}
