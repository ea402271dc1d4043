package com.cylevel.com;

/** What the playlist manager's last job did, or is doing. */
public enum PlaylistStatus {
    /**
     * The names are stored in preferences and broadcast extras, so renaming a constant breaks
     * reading values stored earlier.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
