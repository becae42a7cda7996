/*
 * States in three phases (loading, expanding and saving), each with in-progress, result, failure
 * and cancel values; UNKNOWN and STALE stand outside them.
 */
package com.renvetro.ahmad;

/**
 * The status of the playlist manager, stored by name in its shared preferences.
 */
public enum LoadStatus {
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
