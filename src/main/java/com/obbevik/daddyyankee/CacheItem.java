package com.obbevik.daddyyankee;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache folder, whether that file is
 * downloaded, its status and its index.
 */
class CacheItem {
    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean downloaded;
    CacheStatus status = CacheStatus.READY;
    int index = -1;

    static CacheItem empty() {
        return new CacheItem();
    }
}
