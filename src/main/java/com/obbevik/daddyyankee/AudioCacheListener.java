package com.obbevik.daddyyankee;

import android.app.PendingIntent;

/**
 * The calls of AudioCacheService that the app's screens make through its binder.
 */
interface AudioCacheListener {
    /**
     * Told each time the status of a cache entry changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setStatusListener(StatusListener listener);

    void setCacheFile(String audioCacheFile);

    boolean download(String key, boolean forceRefresh, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String id);

    boolean delete(String id);

    boolean isDownloaded(String id);

    String getPath(String id);

    CacheItem getItem(String id);
}
