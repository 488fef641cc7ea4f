/*
 * Puts an activity's window into edge-to-edge mode with both system bars hidden and revealed by
 * swipe.
 */
package com.daltavik;

import android.app.Activity;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * True edge-to-edge: hide the system status bar AND the gesture/nav bar and let
 * transient swipes bring them over the game. Android's "immersive sticky" mode
 * does exactly this.
 */
public final class Immersive {

    public static void apply(final Activity a) {
        // Posted to the UI thread, so apply() may be called from any thread.
        a.runOnUiThread(new Runnable() {
            @Override public void run() {
                Window w = a.getWindow();
                w.setDecorFitsSystemWindows(false);               // content fills behind the bars
                WindowInsetsController c = w.getInsetsController();
                // Without an insets controller, content still draws behind the bars, but the bars
                // stay visible.
                if (c == null) return;
                // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE == sticky immersive
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            }
        });
    }
}
