/*
 * Phases of the manager's work; PlaylistFetcher compares these names with the STATUS extra of
 * ERROR broadcasts.
 */
package com.FenveRex.sansinternet;

/**
 * Where a playlist manager's work stands.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
