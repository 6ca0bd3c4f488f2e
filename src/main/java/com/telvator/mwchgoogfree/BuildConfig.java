package com.telvator.mwchgoogfree;

/**
 * Automatic Build Config.
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
