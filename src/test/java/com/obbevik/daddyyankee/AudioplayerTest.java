/*
 * Tests the Track info menu of the single-track screen against an AudioCacheMap filled by hand.
 * download writes bytes to the path the cache gives for URI and marks the track downloaded.
 * trackInfo registers that cache under the name "cache", opens Audioplayer with an intent naming
 * it, clicks Track info, and waits for either a dialog or a toast. The dialog lists Name, Title,
 * Artist, Album, Genre and Path lines, with empty values when the file has no tag or no local file
 * exists.
 */
package com.obbevik.daddyyankee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    static final String URI = "http://localhost:8000/morning.mp3";

    private final ServiceHost host = new ServiceHost();
    private final AudioCacheMap cache = new AudioCacheMap(10, null);

    /** Puts these bytes in the cache as the track's downloaded file and gives its path. */
    private String download(byte[] bytes) throws IOException {
        // File name and downloaded flag are set first, so the cache reports the track as local at
        // the path that is written below.
        cache.setFileName(URI, "morning.mp3");
        cache.setDownloaded(URI, true);
        File file = new File(cache.getPath(URI));
        // The cache folder may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getPath();
    }

    /** Opens the track screen as the main screen does, picks Track info and gives dialog 2's text. */
    private String trackInfo() {
        AudioCacheService.registerCache("cache", cache);
        AudioItem item = new AudioItem(URI, "Morning", null, null);
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class,
                Audioplayer.createIntent(RuntimeEnvironment.getApplication(), item, "cache")).setup().get();
        shadowOf(activity).clickMenuItem(R.id.track_info);
        // Either outcome ends the wait: a file that can't be read gives a toast instead of a
        // dialog.
        host.runUntil(() -> ShadowToast.getLatestToast() != null || infoDialog() != null);
        return infoDialog() == null ? null : shadowOf(infoDialog()).getMessage().toString();
    }

    /** Dialog 2, the latest dialog when it is an AlertDialog but not dialog 3's ProgressDialog. */
    static AlertDialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is a subclass of AlertDialog, so it has to be ruled out explicitly.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) ? (AlertDialog) dialog : null;
    }

    @Test
    public void taggedFileGivesItsDetails() throws IOException {
        String path = download(Files.readAllBytes(Paths.get("stubs/media/morning.mp3")));

        assertEquals("Name: Morning\nTitle: Morning\nArtist: Stand-in Ensemble\nAlbum: Loopback Sessions\nGenre: \nPath: " + URI,
                trackInfo());
    }

    @Test
    public void fileWithoutTagGivesEmptyDetails() throws IOException {
        // 200 zero bytes carry no tag, so only Name and Path have values.
        download(new byte[200]);

        assertEquals("Name: Morning\nTitle: \nArtist: \nAlbum: \nGenre: \nPath: " + URI, trackInfo());
    }

    @Test
    public void unreadableFileGivesAToast() {
        // The track is marked downloaded, but no file is written, so reading it fails and the
        // screen shows a toast.
        cache.setFileName(URI, "missing.mp3");
        cache.setDownloaded(URI, true);

        assertNull(trackInfo());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackWithoutLocalFileGivesItsNameAndPath() {
        // Nothing is cached for URI, so the dialog still shows the item's name and path, but with
        // empty tag fields.
        assertEquals("Name: Morning\nTitle: \nArtist: \nAlbum: \nGenre: \nPath: " + URI, trackInfo());
    }
}
