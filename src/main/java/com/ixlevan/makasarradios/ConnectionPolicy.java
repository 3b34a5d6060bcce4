package com.ixlevan.makasarradios;

/**
 * The audio cache's use of the connection. The app has no setting that limits it, so the cache,
 * downloads into it and deletions from it, and the start of queued downloads are always allowed.
 */
public final class ConnectionPolicy {

    private ConnectionPolicy() {
    }

    /** Whether files may be downloaded into the cache or deleted from it. */
    public static boolean isAllowed() {
        return isCacheEnabled();
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether queued downloads may start. */
    public static boolean isAutoDownloadEnabled() {
        return isAllowed();
    }
}
