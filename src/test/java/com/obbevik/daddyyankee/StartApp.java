package com.obbevik.daddyyankee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app under Robolectric, its host here (see README.md): launches AudioplayerActivity,
 * runs the services it starts as Android would and prints the grid's cells. With -Dtap=N it then
 * taps cell N, which downloads that track from the stand-in media server of stubs/, and prints the
 * cells again once the download has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ServiceHost host = new ServiceHost();
        AudioplayerActivity activity = AudioplayerActivityTest.start(host);
        host.runUntil(() -> !AudioplayerActivityTest.cells(activity).isEmpty());
        print(AudioplayerActivityTest.cells(activity));
        String tap = System.getProperty("tap");
        if (tap != null) {
            int cell = Integer.parseInt(tap);
            AudioplayerActivityTest.grid(activity).getChildAt(cell).performClick();
            host.runUntil(() -> AudioplayerActivityTest.cells(activity).get(cell).matches("(?s).*\n(DOWNLOADED|CANCELLED|ERROR)"));
            print(AudioplayerActivityTest.cells(activity));
        }
    }

    private static void print(List<String> cells) {
        for (String cell : cells) {
            System.out.println("[" + cell.replace('\n', ' ') + "]");
        }
    }
}
