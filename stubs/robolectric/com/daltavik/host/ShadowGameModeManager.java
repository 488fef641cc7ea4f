/*
 * The host's part (Robolectric), not the app's: Android's Game Mode service (GameManager), which
 * Robolectric does not publish, so the app's loading hint would reach nothing. This stand-in takes
 * the game state the app sets and keeps the last one for a look.
 */
package com.daltavik.host;

import android.app.GameManager;
import android.app.GameState;
import android.content.Context;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = GameManager.class, minSdk = 33)
public class ShadowGameModeManager {
    private static GameState last;

    @Implementation
    protected void __constructor__(Context context, Handler handler) {}

    @Implementation
    protected void setGameState(GameState state) {
        last = state;
    }

    /** The game state the app set last, or null. */
    public static GameState lastState() {
        return last;
    }

    @Resetter
    public static void reset() {
        last = null;
    }
}
