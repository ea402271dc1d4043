package com.cylevel.com;

/** Told each time a cache item's state is set. */
public interface StatusListener {
    /**
     * key is the cache item's key; status is its newly set state.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
