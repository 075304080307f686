/*
 * Tests AudioCacheService under Robolectric against a loopback MediaServer, with a ServiceHost
 * running the services that the tests start. The service's local broadcasts are collected into
 * received, and await drives the host until one of the wanted action has come. Each test works
 * through the service's public methods and start intents, then checks broadcasts, statuses, the
 * files on disk and the saved cache files; the last test uses AudioCacheMap directly.
 */
package com.obbevik.daddyyankee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String BROADCAST = "com.obbevik.daddyyankee.AudioCache.broadcast.";
    static final String EXTRA = "com.obbevik.daddyyankee.extra.";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Built before received and service, which both rely on it; its constructor also resets the
     * local broadcast manager, so receivers must be registered after it.
     */
    private ServiceHost host = new ServiceHost();
    private List<Intent> received = listen();
    private AudioCacheService service = host.bindable(AudioCacheService.class);
    private final MediaServer server = new MediaServer();

    public AudioCacheServiceTest() throws IOException {
    }

    @After
    public void finish() {
        // Without this, a /slow response still held by the server would keep its download going
        // while host.finish waits up to 15 s.
        server.release.countDown();
        host.finish();
        server.close();
    }

    private List<Intent> listen() {
        return host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    /** Runs the services until a broadcast of this action has arrived and gives it. */
    private Intent await(String action) {
        // Returns the first matching broadcast in received, which only grows, so a second await of
        // an action already seen returns the old one at once unless received is cleared.
        host.runUntil(() -> received.stream().anyMatch(intent -> intent.getAction().equals(BROADCAST + action)));
        return received.stream().filter(intent -> intent.getAction().equals(BROADCAST + action)).findFirst().get();
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws IOException {
        service.setCacheFile("cache");
        String uri = server.url("/morning.mp3");
        Intent open = new Intent("open");
        assertTrue(service.download(uri, false, true, PendingIntent.getActivity(application, 0, open, 0)));

        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getPath(uri), path);
        assertArrayEquals(server.track, Files.readAllBytes(Paths.get(path)));
        // The PendingIntent handed to download has been sent by now, starting the activity of
        // action open.
        assertEquals("open", shadowOf(application).getNextStartedActivity().getAction());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);

        service.download(uri);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        application.startService(new Intent("com.obbevik.daddyyankee.AudioCache.action.DELETE", null, application,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(uri, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void htmlAnswerEndsInError() {
        String uri = server.url("/page.html");
        service.download(uri);

        // The ERROR broadcast's FILE extra names the content type that the server sends for .html
        // paths.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = server.url("/slow.mp3");
        List<CacheItem.CacheStatus> statuses = new ArrayList<>();
        service.setStatusListener((key, status) -> statuses.add(status));
        service.download(uri);
        // Waits until the download is under way; the server has then sent 1000 bytes of /slow and
        // holds the rest.
        host.runUntil(() -> statuses.contains(CacheItem.CacheStatus.DOWNLOADING));

        service.cancelDownload(uri);
        // One round of started services and the main looper, so the cancel is handled before the
        // held response is released.
        host.runUntil(() -> true);
        server.release.countDown();
        host.runUntil(() -> statuses.contains(CacheItem.CacheStatus.CANCELLED));

        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsBackAndMergesIntoAnother() {
        service.setCacheFile("older");
        service.setIndex("http://localhost/older.mp3", 4, CacheItem.CacheStatus.READY);
        application.startService(new Intent("com.obbevik.daddyyankee.AudioCache.action.SAVE_CACHE", null, application,
                AudioCacheService.class));
        assertEquals("older", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new process.
        host.finish();
        host = new ServiceHost();
        // A fresh listener, since the new ServiceHost has dropped the old broadcast manager and
        // its receivers.
        received = listen();
        service = host.bindable(AudioCacheService.class);
        service.setCacheFile("older");
        // Setting a cache file whose saved file exists loads it, reported by LOADED.
        await("LOADED");
        assertEquals(4, service.getItem("http://localhost/older.mp3").index);

        service.setCacheFile("current");
        await("SAVED");
        service.setIndex("http://localhost/current.mp3", 1);
        // Cleared so that the next await finds the LOADED of the merge, not the one from loading
        // older above.
        received.clear();
        service.mergeCache("older");
        assertEquals("older", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.contains("http://localhost/older.mp3"));
        assertTrue(service.contains("http://localhost/current.mp3"));
        // The file older is removed once merged; the host is run until that has happened.
        host.runUntil(() -> !application.getFileStreamPath("older").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String uri = server.url("/slow.mp3");
        service.setCacheFile("first");
        service.download(uri);
        host.runUntil(() -> service.getItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);
        // Switched while the server holds the download; the result must still go to the cache file
        // first.
        service.setCacheFile("second");
        server.release.countDown();

        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        AudioCacheMap first = new AudioCacheMap(10, null);
        // Read straight from the saved file first, since the service now holds the cache second.
        first.read(new FileInputStream(application.getFileStreamPath("first")));
        assertTrue(first.isDownloaded(uri));
        assertEquals(path, first.getPath(uri));
        assertFalse(service.contains(uri));
    }

    @Test
    public void mapPastItsSizeDeletesItsEldestFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // With room for one entry, adding a second evicts the eldest; the listener records each
        // deleted key with its result.
        AudioCacheMap map = new AudioCacheMap(1, (key, itemName, result) -> deleted.add(key + " " + result));
        map.setFileName("eldest", "eldest.mp3");
        map.setDownloaded("eldest", true);
        File file = new File(map.getPath("eldest"));
        // The map's directory may not exist yet under the test runner, and createNewFile needs it.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        map.setStatus("newest", CacheItem.CacheStatus.QUEUED);

        assertFalse(file.exists());
        assertFalse(map.contains("eldest"));
        assertEquals(List.of("eldest true"), deleted);
    }
}
