/*
 * Keeps an in-memory map of cached audio items for one current cache file and drives the worker
 * services that download items, save and load cache files and record downloads into other cache
 * files. Requests arrive either through the binder's public methods or as action intents in
 * onStartCommand, and each worker reports back by local broadcast to one of four inner receivers.
 * Those receivers update item statuses, a set of pending keys and a count of active downloads;
 * when that count falls to zero the cache is saved if it changed and the foreground notification
 * is removed. The fields savingFile and loadingFile let broadcasts about other files be ignored. A
 * static registry shares maps by file name.
 */
package com.obbevik.daddyyankee;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients may bind through onBind or send action intents handled in onStartCommand; both routes
 * end in the same download, delete, save and load methods below, so behaviour is the same either
 * way.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Name of the cache file that the in-memory cache belongs to; empty until switchCache sets it.
     * Downloads carry it as AUDIO_CACHE_FILENAME, and the downloader receiver compares it to tell
     * current-file downloads from downloads belonging to another file.
     */
    private String currentFile = "";
    /**
     * File whose save is in flight: startSaver sets it and refuses a second save of the same name,
     * and the saver receiver drops broadcasts naming any other file, then resets it to "" on every
     * outcome.
     */
    private String savingFile;
    /**
     * File whose load is in flight: startLoader sets it and will not start the same name twice;
     * loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts only count when they name it.
     */
    private String loadingFile;
    /**
     * A load that should follow the current save; each saver outcome starts it when it is
     * non-empty, and startLoader and the LOADED branch clear it once it is handled.
     */
    private String queuedLoadFile = "";
    /**
     * The cache counts as dirty when this is later than lastSaveTime; for example a change at 5000
     * ms after a save at 4000 ms is dirty, and a SAVED broadcast handled at 6000 ms makes it clean
     * again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Raised once per started download by showForeground and lowered by each finish, cancel or
     * error for a counted key; it is clamped at zero, and reaching zero saves the cache if changed
     * and calls stopForeground(true).
     */
    private int activeDownloads;
    /**
     * Keys of downloads in progress, used by download() to skip repeats and by the receivers to
     * decide whether to lower activeDownloads. It is null whenever empty: every removal sets it
     * back to null, and isPending treats null as not pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Client listener set through setStatusListener; internalStatusListener forwards to it after
     * broadcasting, so it may be null.
     */
    private AudioCacheListener.StatusListener statusListener;

    // Registered audio cache maps.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to every AudioCacheMap this service creates or adopts; a successful delete becomes a
     * DELETED broadcast, a failed one an ERROR broadcast carrying a localized message naming the
     * item.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(final String key, final String itemName, final boolean result) {
            if (result) {
                sendDeleted(key, itemName);

            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, itemName));
            }
        }
    };

    /**
     * Every status change reported by the current map stamps lastChangeTime, which marks the cache
     * dirty for saveCacheIfChanged, then broadcasts STATUS_CHANGE and finally passes the change to
     * the client listener if one is set.
     */
    private AudioCacheListener.StatusListener internalStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            sendStatusChanged(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Must stay below deleteListener: Java runs field initializers in textual order, so placed
     * earlier it would pass null. Its statusListener is attached later in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * The receivers stay null until onCreate registers them and are nulled again in onDestroy, so
     * each is registered at most once per instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set first in onCreate; every receiver registration and every send method goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    // Notification.
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates and the foreground
     * notification share one builder and whatever text and progress were last set on it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles the five FileDownloader broadcasts. A broadcast is acted on when its cache file name
     * equals currentFile or its key is in the current map; other broadcasts are dropped, except
     * that DOWNLOADED is still passed on to the updater for the file it names.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String associatedCacheFile = intent.getStringExtra("com.obbevik.daddyyankee.extra.AUDIO_CACHE_FILENAME");
            // A missing file name counts as not current, so such broadcasts then depend only on
            // the key being in the map.
            final boolean isCurrentCacheFile = associatedCacheFile != null && associatedCacheFile.equals(currentFile);

            if ("com.obbevik.daddyyankee.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String id = intent.getStringExtra("com.obbevik.daddyyankee.extra.FROM_URI");
                // Empty or missing keys, and keys that belong to neither the current file nor the
                // current map, are ignored.
                if (id == null || id.length() == 0 || (!isCurrentCacheFile && !cache.contains(id))) return;

                final String itemName = intent.getStringExtra("com.obbevik.daddyyankee.extra.TO_PATH");

                // setStatus goes through internalStatusListener, so this also broadcasts
                // STATUS_CHANGE and marks the cache dirty.
                cache.setStatus(id, CacheItem.CacheStatus.DOWNLOADING);
                // The ArraySet ignores duplicates, so a key already added by download() stays in
                // the set once.
                addPending(id);

                // Notify the main activity.
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.obbevik.daddyyankee.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.obbevik.daddyyankee.extra.FROM_URI", id);
                downloadingIntent.putExtra("com.obbevik.daddyyankee.extra.TO_PATH", itemName);
                broadcastManager.sendBroadcast(downloadingIntent);

            } else if ("com.obbevik.daddyyankee.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("com.obbevik.daddyyankee.extra.FROM_URI");
                // Unlike the other branches this one does not return for keys outside the current
                // map, so the updater hand-off below can still run for downloads of other cache
                // files.
                if (id == null || id.length() == 0) return;

                if (isCurrentCacheFile || cache.contains(id)) {
                    final String itemName = intent.getStringExtra("com.obbevik.daddyyankee.extra.TO_PATH");

                    // The downloaded flag is set before the status, so any listener reacting to
                    // DOWNLOADED already sees the item as downloaded.
                    cache.setDownloaded(id, true);
                    cache.setStatus(id, CacheItem.CacheStatus.DOWNLOADED);

                    // Automatically open downloaded file.
                    if (intent.getBooleanExtra("com.obbevik.daddyyankee.extra.AUTOPLAY", false)) {
                        // The pending intent comes from the downloader broadcast; a cancelled one
                        // is skipped without affecting the rest of the completion handling.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.obbevik.daddyyankee.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Ignore this problem.
                            }
                        }
                    }

                    // Mark download completed in service notification.
                    boolean wasAdded = isCurrentCacheFile || isPending(id);
                    // wasAdded was read just above, before this removal; checking isPending
                    // afterwards would always be false and the active count would never drop for
                    // this key.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(id);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Notify the main activity.
                    sendDownloaded(id, itemName);

                    // Only counted downloads lower the count. With two downloads running the count
                    // goes 2 to 1 to 0, and at 0 the changed cache is saved and the foreground
                    // notification removed.
                    if (wasAdded) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Let the audio cache updater record the download in the cache file it belongs to.
                if (!isCurrentCacheFile) {
                    // For a download tagged with another cache file, the key and path are sent to
                    // AudioCacheUpdater with SET_DOWNLOADED so that file records the download; all
                    // three values must be non-empty, otherwise nothing is sent.
                    final String itemName = intent.getStringExtra("com.obbevik.daddyyankee.extra.TO_PATH");
                    if (associatedCacheFile != null && !associatedCacheFile.isEmpty() && id != null && !id.isEmpty() && itemName != null && !itemName.isEmpty()) {
                        Intent serviceIntent = new Intent("com.obbevik.daddyyankee.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copying every extra first keeps AUTOPLAY and AUTOPLAY_INTENT with the
                        // request, and the three explicit extras are then set on top.
                        serviceIntent.putExtras(intent.getExtras());
                        serviceIntent.putExtra("com.obbevik.daddyyankee.extra.AUDIO_CACHE_FILENAME", associatedCacheFile);
                        serviceIntent.putExtra("com.obbevik.daddyyankee.extra.KEY", id);
                        serviceIntent.putExtra("com.obbevik.daddyyankee.extra.PATH", itemName);

                        // ContextCompat calls startForegroundService on API 26 and later and
                        // startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }

            } else if ("com.obbevik.daddyyankee.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String id = intent.getStringExtra("com.obbevik.daddyyankee.extra.FROM_URI");
                if (id == null || id.length() == 0 || (!isCurrentCacheFile && !cache.contains(id))) return;

                // Both values default to 0 when the extra is missing and are cast to int for
                // setProgress below.
                long progress = intent.getLongExtra("com.obbevik.daddyyankee.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.obbevik.daddyyankee.extra.TOTAL_BYTES", 0);
                String itemName = intent.getStringExtra("com.obbevik.daddyyankee.extra.TO_PATH");
                if (itemName != null) {
                    // Only the last path segment is shown, e.g. "/files/audio/song.mp3" shows as
                    // "song.mp3"; a missing path shows as empty text.
                    itemName = getBaseName(itemName);
                } else {
                    itemName = "";
                }

                // The shared builder keeps this text and progress until something sets them again;
                // download() clears the text before showing the foreground notification.
                Notification notification = getNotificationBuilder()
                                            .setContentText(itemName)
                                            .setProgress((int)total, (int)progress, false)
                                            .build();

                // Uses the same id as startForeground, so this replaces the foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);

            } else if ("com.obbevik.daddyyankee.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String id = intent.getStringExtra("com.obbevik.daddyyankee.extra.FROM_URI");
                if (id == null || id.length() == 0 || (!isCurrentCacheFile && !cache.contains(id))) return;

                // The item is marked CANCELLED for any matching key, even one this service did not
                // count.
                cache.setStatus(id, CacheItem.CacheStatus.CANCELLED);

                // Mark download cancelled in service notification.
                if (isCurrentCacheFile || isPending(id)) {
                    // Counted downloads (current file or pending key) leave the pending set and
                    // lower activeDownloads exactly as a completed download does.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(id);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.obbevik.daddyyankee.FileDownloader.broadcast.ERROR".equals(action)) {
                final String id = intent.getStringExtra("com.obbevik.daddyyankee.extra.FROM_URI");
                if (id == null || id.length() == 0 || (!isCurrentCacheFile && !cache.contains(id))) return;

                // The error status is set before the broadcast, so the main activity already sees
                // ERROR in the map when it is told.
                cache.setStatus(id, CacheItem.CacheStatus.ERROR);

                // Notify the main activity.
                final String errorMsg = intent.getStringExtra("com.obbevik.daddyyankee.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader is forwarded as the FILE extra of the
                // ERROR broadcast; otherwise sendError sends the same action with an empty FILE.
                if (errorMsg != null && errorMsg.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.obbevik.daddyyankee.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.obbevik.daddyyankee.extra.FILE", errorMsg);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    sendError();
                }

                // Mark download completed in service notification.
                if (isCurrentCacheFile || isPending(id)) {
                    // Failed counted downloads are removed from the pending set and the count, so
                    // a later download() of the same key starts afresh.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(id);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the file in savingFile. Only SAVED updates
     * lastSaveTime, so after a cancelled or failed save the cache stays dirty and the next
     * saveCacheIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.obbevik.daddyyankee.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String audioCacheFile = intent.getStringExtra("com.obbevik.daddyyankee.extra.FILENAME");
                // A broadcast for a file other than the one being saved, or with no name, is stale
                // and ignored.
                if (audioCacheFile == null || !audioCacheFile.equals(savingFile)) return;

                // Mark cache as up to date.
                lastSaveTime = System.currentTimeMillis();

                // Notify the main activity.
                sendSaved(audioCacheFile);
                // Clearing the name lets startSaver accept the same file again.
                savingFile = "";

                // Check for pending load audio cache request.
                if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                    // startLoader clears queuedLoadFile itself when it starts; the explicit reset
                    // also covers the case where startLoader returns early because that file is
                    // already loading.
                    startLoader(queuedLoadFile);
                    queuedLoadFile = "";
                }

            } else if ("com.obbevik.daddyyankee.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String audioCacheFile = intent.getStringExtra("com.obbevik.daddyyankee.extra.FILENAME");
                if (audioCacheFile == null || !audioCacheFile.equals(savingFile)) return;

                // Notify the main activity.
                sendCancelled(audioCacheFile);
                savingFile = "";

                // Check for pending load audio cache request.
                if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                    startLoader(queuedLoadFile);
                    queuedLoadFile = "";
                }

            } else if ("com.obbevik.daddyyankee.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String audioCacheFile = intent.getStringExtra("com.obbevik.daddyyankee.extra.FILENAME");
                if (audioCacheFile == null || !audioCacheFile.equals(savingFile)) return;

                // Notify the main activity.
                sendError();
                savingFile = "";

                // Check for pending load audio cache request.
                if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                    startLoader(queuedLoadFile);
                    queuedLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes of two kinds: plain loads of currentFile, and
     * merge-and-delete loads started by mergeCache, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.obbevik.daddyyankee.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String audioCacheFile = intent.getStringExtra("com.obbevik.daddyyankee.extra.FILENAME");
                if (audioCacheFile == null || audioCacheFile.length() == 0) return;

                // A merge folds another cache file into the current one and then deletes that
                // file.
                final boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.daddyyankee.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean shouldNotify = false;

                    if (audioCacheFile.length() > 0 && !audioCacheFile.equals(currentFile)) {
                        // Uses the map registered under the loaded file's name; when none is
                        // registered nothing changes and no LOADED broadcast is sent.
                        AudioCacheMap existingCache = getCache(audioCacheFile);

                        if (existingCache != null) {
                            // The adopted map is rewired so its deletes and status changes reach
                            // this service like those of any current map.
                            existingCache.deleteListener = deleteListener;
                            existingCache.statusListener = internalStatusListener;

                            // The current map is merged into the adopted map, which then becomes
                            // the current map under currentFile. For example, with currentFile "a"
                            // and a merge of "b", b's map absorbs a's items and is registered as
                            // "a", so the next save writes both to "a".
                            if (existingCache != cache && cache != null) {
                                existingCache.merge(cache);
                            }

                            cache = existingCache;
                            registerCache(currentFile, cache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the loaded cache file is looked for.
                            File cacheFile = getFileStreamPath(audioCacheFile);
                            final String filePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                // The old file is deleted in the background and the outcome is not
                                // checked; the not-found mark below keeps mergeCache from trying
                                // it again either way.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean result) {
                                        // Ignore the result.
                                    }
                                });

                                task.execute(filePath);
                            }

                            markNotFound(AudioCacheService.this, audioCacheFile);

                            if (audioCacheFile.length() > 0 && cacheMaps != null) {
                                // The merged file's name is dropped from the registry, since its
                                // map now lives under currentFile.
                                cacheMaps.remove(audioCacheFile);
                            }

                            shouldNotify = true;
                        }
                    }

                    if (shouldNotify) {
                        // Stamping the change time marks the merged cache dirty, so the next
                        // saveCacheIfChanged writes it out.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(audioCacheFile);
                    }

                } else {
                    // A plain load only counts for the file that is still current; a LOADED for
                    // any other name is ignored.
                    if (audioCacheFile.equals(currentFile)) {
                        // switchCache with the same name picks up the registered map: if it is
                        // already the current map nothing is merged, if it differs the current map
                        // is merged into it, and if none is registered a new empty map is made and
                        // a load started.
                        switchCache(audioCacheFile, true);

                        // Clear the queued load request for this file.
                        if (audioCacheFile.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }

                        // Mark in-memory cache as changed.
                        lastChangeTime = System.currentTimeMillis();

                        // Notify the main activity.
                        sendLoaded(audioCacheFile);
                        loadingFile = "";
                    }
                }

            } else if ("com.obbevik.daddyyankee.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String audioCacheFile = intent.getStringExtra("com.obbevik.daddyyankee.extra.FILENAME");
                // Cancellations only count for the file in loadingFile.
                if (audioCacheFile == null || !audioCacheFile.equals(loadingFile)) return;

                // Notify the main activity.
                sendCancelled(audioCacheFile);
                loadingFile = "";

            } else if ("com.obbevik.daddyyankee.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String audioCacheFile = intent.getStringExtra("com.obbevik.daddyyankee.extra.FILENAME");

                final boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.daddyyankee.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is marked so mergeCache skips it from now on;
                    // markNotFound ignores a null or empty name.
                    markNotFound(AudioCacheService.this, audioCacheFile);
                    return;
                }

                // For plain loads only the file in loadingFile is reported as an error.
                if (audioCacheFile == null || !audioCacheFile.equals(loadingFile)) return;

                // Notify the main activity.
                sendError();
                loadingFile = "";

            } else if ("com.obbevik.daddyyankee.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String audioCacheFile = intent.getStringExtra("com.obbevik.daddyyankee.extra.FILENAME");

                final boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.daddyyankee.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Ignore this one.
                    return;
                }

                if (audioCacheFile == null || !audioCacheFile.equals(loadingFile)) return;

                // Notify the main activity.
                sendError();
                loadingFile = "";
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED jobs sent to AudioCacheUpdater for downloads that
     * belong to another cache file, settling their pending entries and the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.obbevik.daddyyankee.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Results are matched by the KEY extra; a missing or empty key is ignored.
                final String id = intent.getStringExtra("com.obbevik.daddyyankee.extra.KEY");
                if (id == null || id.length() == 0) return;
                final String itemName = intent.getStringExtra("com.obbevik.daddyyankee.extra.PATH");

                // Automatically open downloaded file.
                if (intent.getBooleanExtra("com.obbevik.daddyyankee.extra.AUTOPLAY", false)) {
                    // The pending intent is fired on success only; a cancelled one is skipped.
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.obbevik.daddyyankee.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                            // Ignore this problem.
                        }
                    }
                }

                // Mark download completed in service notification.
                boolean wasAdded = isPending(id);
                // Pending keys leave the set and lower activeDownloads; either way DOWNLOADED is
                // broadcast so the main activity learns the path.
                if (wasAdded) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(id);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Notify the main activity.
                    sendDownloaded(id, itemName);

                    // Reaching zero here saves the current cache if changed and removes the
                    // foreground notification, as for the downloader broadcasts.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // Notify the main activity.
                    sendDownloaded(id, itemName);
                }

            } else if ("com.obbevik.daddyyankee.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String id = intent.getStringExtra("com.obbevik.daddyyankee.extra.KEY");
                // Only pending keys are settled; results for keys this service is not tracking are
                // ignored.
                if (id == null || id.length() == 0 || !isPending(id)) return;

                // Mark download cancelled in service notification.
                if (pendingDownloads != null) {
                    pendingDownloads.remove(id);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCacheIfChanged();
                    stopForeground(true);
                }

            } else if ("com.obbevik.daddyyankee.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String id = intent.getStringExtra("com.obbevik.daddyyankee.extra.KEY");
                // A failed update is settled like a cancelled one, with no broadcast to the main
                // activity.
                if (id == null || id.length() == 0 || !isPending(id)) return;

                // Mark download completed in service notification.
                if (pendingDownloads != null) {
                    pendingDownloads.remove(id);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCacheIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * First constructor argument for every AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    // General purpose cache map methods.
    public static void registerCache(String audioCacheFile, AudioCacheMap cache) {
        // Null or empty names are ignored. The map is created lazily as a ConcurrentHashMap, which
        // does not accept null values, so a null cache removes the entry instead.
        if (audioCacheFile == null || audioCacheFile.length() <= 0) return;

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cache != null) {
            cacheMaps.put(audioCacheFile, cache);
        } else {
            cacheMaps.remove(audioCacheFile);
        }
    }

    public static AudioCacheMap getCache(String audioCacheFile) {
        // Returns null for a null or empty name, before any map is registered, or when nothing is
        // registered under the name.
        if (audioCacheFile == null || audioCacheFile.length() <= 0 || cacheMaps == null) return null;

        return cacheMaps.get(audioCacheFile);
    }

    /**
     * Stores "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences, written asynchronously by apply; mergeCache reads the same key to skip the
     * file.
     */
    private static void markNotFound(Context context, String audioCacheFile) {
        if (audioCacheFile != null && audioCacheFile.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audioCacheFile, true);
                    editor.apply();
                }
            }
        }
    }

    // Returns the last part of a path, after the last '/' or else the last '\'.
    private static String getBaseName(String path) {
        if (path == null) {
            return "";
        }
        // The forward slash is looked for first, so "a/b\\c" yields "b\\c"; "C:\\music\\a.mp3"
        // yields "a.mp3", and a path with no separator is returned unchanged.
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        if (separatorIndex >= 0) {
            separatorIndex++;
            path = path.substring(separatorIndex);
        }
        return path;
    }

    /**
     * Registers the map under the file name before starting the saver, so getCache finds it under
     * that name. Refuses a null or empty name, a null map, or a file already being saved.
     */
    private void startSaver(String audioCacheFile, AudioCacheMap currentCache) {
        if (audioCacheFile == null || audioCacheFile.length() <= 0 || currentCache == null || audioCacheFile.equals(savingFile)) return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCache(audioCacheFile, currentCache);
        intent.putExtra("com.obbevik.daddyyankee.extra.FILENAME", audioCacheFile);

        // Set before the service starts, so the saver receiver can match the outcome broadcast.
        savingFile = audioCacheFile;

        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Makes the map registered under the new name current, creating one and starting its load when
     * none is registered; shouldMerge decides whether the current map's items are carried into an
     * existing registered map.
     */
    private void switchCache(String newAudioCacheFile, boolean shouldMerge) {
        // Take the new cache to hold values from the current cache, and throw current cache away.
        AudioCacheMap newCache = getCache(newAudioCacheFile);
        // A fresh map is registered at once, so a LOADED broadcast for this file finds it through
        // getCache instead of creating another.
        if (newCache == null) {
            newCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            newCache.statusListener = internalStatusListener;
            registerCache(newAudioCacheFile, newCache);

            startLoader(newAudioCacheFile);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalStatusListener;
            // Merging is skipped when asked not to, when there is no current map, or when both are
            // the same map.
            if (shouldMerge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
        }
        cache = newCache;

        // currentFile changes only after the map is in place, so it always names the file of the
        // map in cache.
        currentFile = newAudioCacheFile;
    }

    private void saveCacheIfChanged() {
        // Saves to currentFile only when the cache changed since the last successful save; with
        // currentFile empty startSaver returns without saving.
        if (isCacheDirty()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * These accessors and setters pass straight to the current map and fall back to "", false,
     * CacheItem.empty() or no action once onDestroy has set cache to null.
     */
    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final void setIndex(final String key, final int statusIndex) {
        if (cache != null) {
            cache.setIndex(key, statusIndex);
        }
    }

    public final void setIndex(final String key, final int statusIndex, final CacheItem.CacheStatus defaultStatus) {
        if (cache != null) {
            cache.setIndex(key, statusIndex, defaultStatus);
        }
    }

    public final void setStatus(final String key, final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setDownloaded(final String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the key is already pending, already downloaded with its file present, or a
     * download was started; false for a null or empty key, no map, or no network.
     */
    public final boolean download(final String key, boolean forceRefresh, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key))
            return true;

        if (cache != null && key != null && key.length() > 0) {
            // A downloaded item whose file still exists is marked READY and reported with
            // ALREADY_IN_CACHE; if the file is gone, or forceRefresh is set, it falls through to a
            // new download.
            if (!forceRefresh && cache.isDownloaded(key)) {
                // File is already in cache, notify main activity with its path.
                String itemName = cache.getPath(key);
                if ((new File(itemName)).exists()) {
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                    sendAlreadyInCache(key, itemName);
                    return true;
                }
            }

            // Without network nothing is started or counted, so the method returns false.
            if (NetworkChecker.isAvailable()) {
                // The foreground notification is shown and activeDownloads counted only for a
                // download that starts, since only its end lowers the count again.
                Notification notification = getNotificationBuilder()
                                            .setContentText("")
                                            .build();

                // showForeground raises activeDownloads; only the finish, cancel or error of this
                // download lowers it again.
                showForeground(notification);

                cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                // The cache directory is created before the downloader writes to it.
                new File(cache.getDirectory()).mkdirs();   // Make sure our directory is there before downloading.

                // The generated name is stored in the map first, so cache.getPath(key) below
                // returns the destination path.
                final String itemName = cache.generateFileName(key);
                cache.setFileName(key, itemName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.obbevik.daddyyankee.extra.FROM_URI", key);
                intent.putExtra("com.obbevik.daddyyankee.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.obbevik.daddyyankee.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.obbevik.daddyyankee.extra.AUTOPLAY", autoplay);
                // Tagging the download with currentFile lets the downloader receiver tell this
                // cache's downloads from those of other cache files.
                intent.putExtra("com.obbevik.daddyyankee.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.obbevik.daddyyankee.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.obbevik.daddyyankee.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.obbevik.daddyyankee.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable, so a downloader
                // honouring this list will not store them as audio.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.obbevik.daddyyankee.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(intent);

                // Add to pending downloads so we don't download the same file repeatedly.
                addPending(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Tells the main activity the item needs no download, with the URI and local path in the same
     * extras as a DOWNLOADED broadcast.
     */
    private void sendAlreadyInCache(String uri, String path) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.obbevik.daddyyankee.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.obbevik.daddyyankee.extra.FROM_URI", uri);
        alreadyInCacheIntent.putExtra("com.obbevik.daddyyankee.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    // Service interface implementation start.
    public final void mergeCache(String audioCacheFile) {
        // The name must not be null, as length() is called on it directly.
        if (audioCacheFile.length() <= 0) return;

        // Skip cache files that were already found missing.
        boolean notFound = false;
        // Files marked by markNotFound are skipped, so a missing or already merged file is not
        // loaded again.
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + audioCacheFile, false);
        }

        // Merging the current file into itself is skipped as well.
        if (notFound || audioCacheFile.equals(currentFile)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obbevik.daddyyankee.extra.FILENAME", audioCacheFile);
        // This flag makes the loader receiver take the merge path instead of the plain load path.
        intent.putExtra("com.obbevik.daddyyankee.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }

    public final void setCacheFile(String audioCacheFile) {
        // The name must not be null. For example, with currentFile "a", a call with "b" registers
        // and saves "a" and switches to "b" without merging; with currentFile empty the items
        // collected so far are merged into "b".
        if (audioCacheFile.length() <= 0) return;

        if (cache != null) {
            if (audioCacheFile.equals(currentFile)) {
                // File is already loaded.
                return;
            }

            // No file has been current yet, so what the in-memory map holds is merged into the new
            // file's map instead of saved.
            if (currentFile == null || currentFile.length() <= 0) {
                switchCache(audioCacheFile, true);
                return;
            }

            // The old map is registered under its own name before the save, so getCache can still
            // reach it after cache points at the new map.
            registerCache(currentFile, cache);

            saveCache(currentFile);
        }

        switchCache(audioCacheFile, false);
    }

    // Starts the loader for the given cache file unless it is already loading.
    final void startLoader(String audioCacheFile) {
        // Ignores null or empty names and a file already being loaded.
        if (audioCacheFile == null || audioCacheFile.length() <= 0 || audioCacheFile.equals(loadingFile)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obbevik.daddyyankee.extra.FILENAME", audioCacheFile);

        // Set before the loader starts, so the loader receiver can match its outcome broadcasts.
        loadingFile = audioCacheFile;

        startService(intent);

        // Clear the queued load request for this file.
        if (audioCacheFile.equals(queuedLoadFile)) {
            queuedLoadFile = "";
        }
    }

    // Check if the in-memory cache changed since the last save.
    private boolean isCacheDirty() {
        // Strict comparison: a change stamped in the same millisecond as the save counts as clean.
        return lastChangeTime > lastSaveTime;
    }

    private void saveCache(String audioCacheFile) {
        // Always saves the current map, under whichever name is given.
        startSaver(audioCacheFile, cache);
    }

    final boolean isPending(String id) {
        // False for a null key and whenever no download is pending.
        return pendingDownloads != null && id != null && pendingDownloads.contains(id);
    }

    /**
     * Hands a client's listener the status changes of the current cache.
     */
    public final void setStatusListener(AudioCacheListener.StatusListener listener) {
        statusListener = listener;
    }

    public final boolean download(final String id) {
        // Plain download: no forced refresh, no autoplay and no autoplay intent.
        return download(id, false, false, null);
    }

    public final void cancelDownload(final String id) {
        // Ignored without a map or with a null or empty key.
        if (cache == null || id == null || id.length() <= 0) return;

        CacheItem.CacheStatus status = cache.getStatus(id);
        // Only QUEUED or DOWNLOADING items are sent a cancel; the downloader's CANCELLED broadcast
        // then updates the status and the active count.
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.obbevik.daddyyankee.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.obbevik.daddyyankee.extra.FROM_URI", id);
            intent.putExtra("com.obbevik.daddyyankee.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.obbevik.daddyyankee.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    public final boolean delete(final String id) {
        // Returns false without a map, for a null or empty key, without network, or when the item
        // is not downloaded; true means the delete was handled or started, not that the file is
        // gone.
        if (cache == null || id == null || id.length() <= 0) return false;

        if (!NetworkChecker.isAvailable()) return false;

        if (!cache.isDownloaded(id)) return false;

        final String itemName = cache.getPath(id);
        if (itemName == null || itemName.length() <= 0) {
            // No path to delete.
            return true;
        }

        // When the file is already gone only the map is updated, and no DELETED broadcast is sent.
        if (!(new File(itemName)).exists()) {
            // File is already gone, only update the cache.
            cache.setDownloaded(id, false);
            cache.setStatus(id, CacheItem.CacheStatus.READY);
            return true;
        }

        // The file is deleted in the background; on success the item goes back to READY and
        // DELETED is broadcast, on failure an ERROR with a localized message is sent.
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onResult(boolean result) {
                if (result) {
                    cache.setDownloaded(id, false);
                    cache.setStatus(id, CacheItem.CacheStatus.READY);

                    // Notify the main activity.
                    sendDeleted(id, itemName);

                } else {
                    sendErrorMessage(id, getString(R.string.unable_to_delete_file, itemName));
                }
            }
        });

        task.execute(itemName);

        return true;
    }

    public final CacheItem getItem(String id) {
        if (cache != null) {
            return cache.get(id);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String id) {
        if (cache != null) {
            return cache.contains(id);
        }
        return false;
    }

    public final boolean isDownloaded(String id) {
        if (cache != null) {
            return cache.isDownloaded(id);
        }
        return false;
    }

    public final String getPath(String id) {
        if (cache != null) {
            return cache.getPath(id);
        }
        return "";
    }

    public final String getFileName(String id) {
        if (cache != null) {
            return cache.getFileName(id);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new CacheBinder wrapping this service.
        return new CacheBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind instead of onBind when a client binds again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: every receiver registration below and every send method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; the id "audio_cache" must match the one used in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);

            NotificationChannel audioCacheNotificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            audioCacheNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheNotificationChannel.setShowBadge(false);
            audioCacheNotificationChannel.enableLights(false);
            audioCacheNotificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(audioCacheNotificationChannel);
        }

        // Create the initial in-memory cache so we don't get null references everywhere.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Replaces a missing map or the shared EMPTY map, so the methods below always have a
            // real map to work on.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here, not in the field initializer, so the listener is in place once the
        // service is running.
        cache.statusListener = internalStatusListener;

        // Make sure we hear when a file download completes.
        if (downloaderReceiver == null) {
            // DOWNLOADED and the other four downloader actions all go to one receiver, which tells
            // them apart by action.
            IntentFilter downloaderReceiverFilter = new IntentFilter("com.obbevik.daddyyankee.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.obbevik.daddyyankee.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction("com.obbevik.daddyyankee.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverFilter.addAction("com.obbevik.daddyyankee.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.obbevik.daddyyankee.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderReceiverFilter);
        }

        // Make sure we hear when an audio cache has been saved.
        if (saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter("com.obbevik.daddyyankee.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.obbevik.daddyyankee.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.obbevik.daddyyankee.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
            // A new saver receiver starts with no save in flight.
            savingFile = "";
        }

        // Make sure we hear when an audio cache has been loaded.
        if (loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.obbevik.daddyyankee.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.obbevik.daddyyankee.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.obbevik.daddyyankee.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.obbevik.daddyyankee.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
            // Likewise no load is considered in flight once the loader receiver is registered.
            loadingFile = "";
        }

        // Make sure we hear when an audio cache update completes.
        if (updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.obbevik.daddyyankee.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.obbevik.daddyyankee.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.obbevik.daddyyankee.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the saver's outcome broadcast for
        // that save is not handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves the current map one last time if it changed since the last successful save.
        saveCacheIfChanged();

        // Cleanup.
        if (cache != null) {
            // Listeners are detached so a map kept in the static registry no longer calls into
            // this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    private void sendStatusChanged(final String key, final CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.daddyyankee.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by its enum name, so it must not be null.
        intent.putExtra("com.obbevik.daddyyankee.extra.STATUS", status.name());
        intent.putExtra("com.obbevik.daddyyankee.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED, DOWNLOADED and ALREADY_IN_CACHE broadcasts all use FROM_URI for the key and TO_PATH
     * for the local path.
     */
    final void sendDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.daddyyankee.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.daddyyankee.extra.FROM_URI", uri);
        intent.putExtra("com.obbevik.daddyyankee.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.daddyyankee.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.daddyyankee.extra.FROM_URI", uri);
        intent.putExtra("com.obbevik.daddyyankee.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * SAVED, LOADED and CANCELLED broadcasts carry only the cache file name in FILENAME.
     */
    final void sendSaved(String audioCacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.daddyyankee.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.daddyyankee.extra.FILENAME", audioCacheFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String audioCacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.daddyyankee.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.daddyyankee.extra.FILENAME", audioCacheFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String audioCacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.daddyyankee.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.daddyyankee.extra.FILENAME", audioCacheFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as sendErrorMessage but with an empty FILE and no ERROR_MESSAGE extra, so
     * receivers can tell a generic error from an item error.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.daddyyankee.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.daddyyankee.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessage(final String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.daddyyankee.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.daddyyankee.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.obbevik.daddyyankee.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void addPending(String id) {
        // The set is created on first use and set back to null by the receivers once empty.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(id);
    }

    private void showForeground(Notification notification) {
        // Each call counts one more active download; repeated startForeground calls with the same
        // id update the one foreground notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing, low-alert notification on the "audio_cache" channel; alerts at most once,
            // and the shared builder is later updated with progress and item name.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry one of the actions below; unmatched actions do nothing.
        final String action = intent.getAction();

        if (action.equals("com.obbevik.daddyyankee.AudioCache.action.START")) {
            // Nothing to do.

        } else if (action.equals("com.obbevik.daddyyankee.AudioCache.action.SAVE_CACHE")) {
            String audioCacheFile = intent.getStringExtra("com.obbevik.daddyyankee.extra.FILENAME");
            // An empty or missing name falls back to currentFile; if both are empty, startSaver
            // receives null or "" and returns without saving.
            if ((audioCacheFile == null || audioCacheFile.length() == 0) && currentFile != null && currentFile.length() > 0)
                audioCacheFile = currentFile;

            boolean onlyIfChanged = intent.getBooleanExtra("com.obbevik.daddyyankee.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED set to true turns this into a saveCacheIfChanged for the named file;
            // otherwise the save is unconditional.
            if (!onlyIfChanged || isCacheDirty()) {
                saveCache(audioCacheFile);
            }
        } else if (action.equals("com.obbevik.daddyyankee.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFile = intent.getStringExtra("com.obbevik.daddyyankee.extra.FILENAME");
            // Same fallback to currentFile; startLoader ignores an empty name and a file already
            // loading.
            if ((audioCacheFile == null || audioCacheFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
                audioCacheFile = currentFile;
            }
            startLoader(audioCacheFile);

        } else if (action.equals("com.obbevik.daddyyankee.AudioCache.action.SET_ITEM")) {
            // Nothing to do.

        } else if (action.equals("com.obbevik.daddyyankee.AudioCache.action.DOWNLOAD")) {
            String id = intent.getStringExtra("com.obbevik.daddyyankee.extra.FROM_URI");

            boolean forceRefresh = intent.getBooleanExtra("com.obbevik.daddyyankee.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obbevik.daddyyankee.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obbevik.daddyyankee.extra.AUTOPLAY_INTENT");

            // The result is not used here; on a start intent the outcome is reported only through
            // broadcasts.
            download(id, forceRefresh, autoplay, autoplayIntent);

        } else if (action.equals("com.obbevik.daddyyankee.AudioCache.action.DELETE")) {
            String id = intent.getStringExtra("com.obbevik.daddyyankee.extra.FROM_URI");

            delete(id);
        }

        // START_NOT_STICKY: if the process is killed, Android does not restart the service until a
        // new start or bind.
        return START_NOT_STICKY;
    }
}
