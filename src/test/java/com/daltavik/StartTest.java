/*
 * Checks the first screens after launch: with nothing set up, the setup screen with both steps and
 * the notices; with a game ready, that its tile opens the game with the performance overlay
 * showing a frame count.
 */
package com.daltavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.widget.TextView;

import com.daltavik.host.Start;

import org.junit.Test;

public class StartTest extends AppCase {
    @Test
    public void firstStartShowsTheSetupScreenWithBothSteps() {
        Activity a = Start.launch();
        assertTrue(a instanceof SetupActivity);
        String s = screen(a);
        assertTrue(s, s.contains("Welcome! To play, set up Pokémon Shield or Pokémon Sword"));
        assertTrue(s, s.contains("Your game files") && s.contains("Set up the game"));
        assertTrue(s, s.contains("Unofficial build: not supported."));
    }

    @Test
    public void aSetUpGameStartsWithTheEnginesFrameCountOnTheOverlay() throws Exception {
        readyGame();
        // The overlay is switched on through the setting before launch; after 1 s of waiting its
        // text starts with the count.
        GameSettings.set(app, "DM_PERF_OVERLAY", "on");
        // Two games, one set up: the game-select screen, where its tile plays it.
        Activity a = tap(Start.launch(), "Pokémon Shield");
        assertEquals(GameActivity.class, a.getClass());
        wait(1000);
        TextView overlay = (TextView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The first space-separated token is parsed as the count and must be above zero; a
        // non-numeric token fails the test with an exception.
        String fps = overlay.getText().toString().split(" ")[0];
        assertTrue(overlay.getText().toString(), Integer.parseInt(fps) > 0);
        // leaving the game takes the overlay down
        new Instrumentation().callActivityOnDestroy(a);
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }
}
