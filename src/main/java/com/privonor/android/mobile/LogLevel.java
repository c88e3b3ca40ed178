package com.privonor.android.mobile;

/**
 * Logging levels from the most to the least verbose. A message passes when its level is the
 * configured one or a later one.
 */
public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
