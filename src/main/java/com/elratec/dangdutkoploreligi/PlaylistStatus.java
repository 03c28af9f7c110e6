/*
 * Names each stage and outcome of loading, expanding and saving a playlist; UNKNOWN means nothing
 * has been recorded yet.
 */
package com.elratec.dangdutkoploreligi;

/**
 * The playlist manager's status, persisted by name so other components can read it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
