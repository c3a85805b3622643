package com.pririto.custom.util;

/**
 * Media store times come in seconds on some devices and in milliseconds on others.
 */
public final class DateTimeTemplate {
    /** Any time below this (a date in 1973 when read as milliseconds) is taken to be seconds. */
    private static final long SECONDS_LIMIT = 100_000_000_000L;

    private DateTimeTemplate() {
    }

    /** The time in epoch milliseconds. */
    public static long normalizeMillis(long time) {
        return time > 0 && time < SECONDS_LIMIT ? time * 1000L : time;
    }
}
