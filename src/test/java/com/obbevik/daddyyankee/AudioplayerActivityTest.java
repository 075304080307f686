/*
 * Drives the main grid screen under Robolectric through ServiceHost, which binds AudioCacheService
 * before the activity is built and then runs every service the activity starts. Each test pumps
 * the services and the main looper with runUntil until the grid shows what it expects, then checks
 * cell texts, span counts, started activities, dialogs, toasts or the stored load status. A new
 * ServiceHost acts as a new process: its constructor clears local broadcast receivers, registered
 * caches and the current playlist. The old host is therefore finished first, so that no
 * IntentService work carries over into the next start.
 */
package com.obbevik.daddyyankee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private ServiceHost host = new ServiceHost();

    @After
    public void finish() {
        // Waits until no IntentService is left running, so a pending save or download can't spill
        // into the next test.
        host.finish();
    }

    /** Starts the app as Android would: the main screen with the audio cache service bound. */
    static AudioplayerActivity start(ServiceHost host) {
        // The binder has to be registered before setup() runs the activity's lifecycle, or its
        // bindService call would find no service.
        host.bindable(AudioCacheService.class);
        return Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
    }

    static RecyclerView grid(AudioplayerActivity activity) {
        // Takes the grid to be the first child of the content frame; a different layout would fail
        // this cast.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The texts of the grid's cells. */
    static List<String> cells(AudioplayerActivity activity) {
        List<String> cells = new ArrayList<>();
        RecyclerView grid = grid(activity);
        // Counts only the attached child views, that is, the laid-out cells rather than the
        // adapter's items. Each cell's text is the title, a newline and a status.
        for (int i = 0; i < grid.getChildCount(); i++) {
            cells.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return cells;
    }

    @Test
    public void firstStartExpandsTheCatalogueAndASecondLoadsIt() {
        AudioplayerActivity first = start(host);
        // Waits for both conditions, because the expansion saves after it fills the grid and SAVED
        // can arrive later than the cells.
        host.runUntil(() -> cells(first).size() == 3
                && AudioplayerPlaylistManager.getStoredStatus(application) == LoadStatus.SAVED);
        assertEquals(List.of("Morning\nREADY", "Harbour\nREADY", "Nightfall\nREADY"), cells(first));

        host.finish();
        host = new ServiceHost();
        AudioplayerActivity second = start(host);
        host.runUntil(() -> cells(second).size() == 3);
        // FRESH shows that the second start loaded the saved file instead of expanding the
        // catalogue again.
        assertEquals(LoadStatus.FRESH, AudioplayerPlaylistManager.getStoredStatus(application));
    }

    @Test
    public void gridTakesMoreColumnsOnlyOnALargeScreen() {
        AudioplayerActivity phone = start(host);
        // The span count is chosen only once the grid has a width, so the test waits for layout
        // first.
        host.runUntil(() -> grid(phone).getWidth() > 0);
        assertEquals(2, ((GridLayoutManager) grid(phone).getLayoutManager()).getSpanCount());

        // 1600 pixels at density 2 are 800 dp: columns 400 dp wide, as two would be on the screen.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-xlarge-port-xhdpi");
        // The qualifiers set above apply only to activities built afterwards, so a new host and
        // activity follow.
        host.finish();
        host = new ServiceHost();
        AudioplayerActivity tablet = start(host);
        host.runUntil(() -> grid(tablet).getWidth() > 0);
        assertEquals(4, ((GridLayoutManager) grid(tablet).getLayoutManager()).getSpanCount());

        // A grid detached and attached again keeps its count.
        RecyclerView grid = grid(tablet);
        // Removing the grid and adding it back puts it through detach and attach.
        ViewGroup content = (ViewGroup) grid.getParent();
        content.removeView(grid);
        content.addView(grid);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapDownloadsATrackAndTrackInfoReadsItsTag() throws IOException {
        try (MediaServer server = new MediaServer()) {
            Playlist playlist = new Playlist("catalogue", "Catalogue");
            playlist.tracks.add(new AudioItem(server.url("/morning.mp3"), "Morning", "", "audio/mpeg"));
            // Saving a one-track playlist under the activity's file name makes the start load it
            // rather than expand the catalogue.
            new Playlist.PlaylistStore(playlist).save(application, AudioplayerActivity.PLAYLIST_FILENAME);
            AudioplayerActivity activity = start(host);
            host.runUntil(() -> cells(activity).size() == 1);

            // A tap both downloads the track from the local server and opens the Audioplayer
            // screen for it.
            grid(activity).getChildAt(0).performClick();
            host.runUntil(() -> cells(activity).get(0).equals("Morning\nDOWNLOADED"));
            Intent opened = shadowOf(application).getNextStartedActivity();
            assertEquals(Audioplayer.class.getName(), opened.getComponent().getClassName());
            assertEquals(server.url("/morning.mp3"), opened.getStringExtra("com.obbevik.daddyyankee.extra.TRACK_URI"));

            // The long click registers the cell as the context menu's target, so the menu item
            // picked next applies to this track.
            grid(activity).getChildAt(0).performLongClick();
            activity.onContextItemSelected(new RoboMenuItem(R.id.track_info));
            // infoDialog leaves out a ProgressDialog, so the wait ends only when the info dialog
            // itself is showing.
            host.runUntil(() -> AudioplayerTest.infoDialog() != null);
            String text = shadowOf(AudioplayerTest.infoDialog()).getMessage().toString();
            assertTrue(text, text.contains("Artist: Stand-in Ensemble\n") && text.contains("Year: 2019\n"));

            // A Delete whose file can't be deleted (a folder that holds a file) says so.
            File file = new File(host.get(AudioCacheService.class).getPath(server.url("/morning.mp3")));
            // The cached file is swapped for a folder that holds a file, so the activity's delete
            // of that path fails.
            assertTrue(file.delete() && new File(file, "held").mkdirs());
            activity.onContextItemSelected(new RoboMenuItem(R.id.delete));
            host.runUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Unable to delete " + file, ShadowToast.getTextOfLatestToast());

            // A new process shows the track downloaded once its cache file has loaded.
            host.finish();
            host = new ServiceHost();
            AudioplayerActivity second = start(host);
            // Only equality with the full list ends this wait: the cell first shows a
            // non-downloaded status until the cache file has loaded.
            host.runUntil(() -> cells(second).equals(List.of("Morning\nDOWNLOADED")));
        }
    }
}
