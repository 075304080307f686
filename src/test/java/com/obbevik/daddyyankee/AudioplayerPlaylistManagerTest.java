/*
 * Exercises the AudioplayerPlaylistManager IntentService by starting it with action intents and
 * reading the local broadcasts it sends back. The five result actions are registered when the test
 * object is built, so received keeps every broadcast in order of arrival, and broadcast(n) pumps
 * the service until the nth one has come. Action names are the manager's prefix plus "action." or
 * "broadcast.", and extras share one fixed prefix, so these strings must match the ones the
 * service reads. The current playlist is static, and getStoredStatus reads a status kept through
 * the application context.
 */
package com.obbevik.daddyyankee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {
    /**
     * Result actions are the manager's prefix, then "broadcast.", then a name such as
     * PLAYLIST_SAVED.
     */
    static final String BROADCAST = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
    static final String EXTRA = "com.obbevik.daddyyankee.PlaylistManager.extra.";

    private final Application application = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Field order matters: host's constructor resets the local broadcast manager, so listening
     * must come after it, or the receiver would be dropped.
     */
    private final List<Intent> received = host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
            BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "ERROR");

    @After
    public void finish() {
        host.finish();
    }

    /**
     * An explicit component, so ServiceHost can resolve the class. CANCEL passes a null file name.
     */
    private Intent intent(String action, String filename) {
        return new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action." + action, null,
                application, AudioplayerPlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The four resource arrays describe the catalogue, which has three tracks in these tests.
     * SAVE_AFTER_EXPANDING adds a PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
     */
    private Intent expandIntent() {
        return intent("EXPAND", "catalogue")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the service until it has broadcast this many times and gives the broadcast numbered so. */
    private Intent broadcast(int count) {
        // count starts at 1: broadcast(2) waits for a second arrival and returns received.get(1).
        // runUntil fails after 15 s if it never comes.
        host.runUntil(() -> received.size() >= count);
        return received.get(count - 1);
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracks() {
        Playlist playlist = new Playlist("mix", "Mix");
        playlist.tracks.add(new AudioItem("http://localhost/a.mp3", "A", "first", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("http://localhost/b.mp3", "", "second", "audio/mpeg"));
        // SAVE writes whatever playlist is current, so one is set before the start.
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        application.startService(intent("SAVE", "mix"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcast(1).getAction());

        // Clearing the current playlist first means the assertions below can only pass if LOAD
        // rebuilt it from the file.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        application.startService(AudioplayerPlaylistManager.createLoadIntent(application, "mix"));
        Intent loaded = broadcast(2);

        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", current.name);
        assertEquals(2, current.tracks.size());
        assertEquals("http://localhost/b.mp3", current.tracks.get(1).path);
        assertEquals("b.mp3", current.tracks.get(1).displayName);
        assertEquals(LoadStatus.FRESH, AudioplayerPlaylistManager.getStoredStatus(application));
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        // No file was ever saved as "missing", so the load reports NOT_FOUND instead of
        // PLAYLIST_LOADED.
        application.startService(AudioplayerPlaylistManager.createLoadIntent(application, "missing"));
        Intent missing = broadcast(1);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));

        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("old", "Old"));
        application.startService(intent("SAVE", "old"));
        broadcast(2);
        // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS given below,
        // so the load reports STALE.
        Thread.sleep(20);
        application.startService(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        Intent stale = broadcast(3);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandAddsTheCatalogueAndSaves() {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("catalogue", "Catalogue"));
        application.startService(expandIntent());

        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcast(1).getAction());
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        // The expansion also hands the very same playlist object to AudioService's static field.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals("Harbour", expanded.tracks.get(1).title);
        assertEquals("http://localhost:8000/nightfall.mp3", expanded.tracks.get(2).path);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcast(2).getAction());
        assertEquals(LoadStatus.SAVED, AudioplayerPlaylistManager.getStoredStatus(application));
    }

    @Test
    public void cancelStopsAnExpansion() {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("catalogue", "Catalogue"));
        // The service is built by hand, not by ServiceHost, so that its worker looper can be
        // reached and paused.
        ServiceController<AudioplayerPlaylistManager> controller =
                Robolectric.buildService(AudioplayerPlaylistManager.class).create();
        // The worker is held until the CANCEL has arrived on the main thread.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        // With the worker paused, the EXPAND start (id 1) only sits in the queue, so the CANCEL
        // start (id 2) reaches the service before any expanding runs.
        controller.get().onStartCommand(expandIntent(), 0, 1);
        controller.get().onStartCommand(intent("CANCEL", null), 0, 2);
        shadowOf(worker).unPause();
        // Idling the worker runs the queued EXPAND, which finds the cancel already recorded.
        shadowOf(worker).idle();

        // The first broadcast is ERROR; no PLAYLIST_EXPANDED comes before it.
        Intent error = broadcast(1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, AudioplayerPlaylistManager.getStoredStatus(application));
    }
}
