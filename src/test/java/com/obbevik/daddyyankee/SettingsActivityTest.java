/*
 * Checks the settings list: the first row's title may wrap over several lines, and the autoplay
 * preference starts on and is turned off by a click on that row.
 */
package com.obbevik.daddyyankee;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void autoplayTitleWrapsAndAClickTurnsItOff() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Idling lets the preference fragment's transaction run, so findFragmentById can find the
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        // The list has no window to give it a size, so it is measured and laid out by hand at 480
        // by 800 pixels. Without this it would have no child rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);

        assertTrue(title.getMaxLines() > 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("autoplay", false));
        row.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("autoplay", true));
    }
}
