/*
 * The host's part (Robolectric), not the app's: Android's input service answers which vibration
 * motors an input device has with an array of their ids, empty for a device with none (a pad
 * without motors). Robolectric answers null, and InputDevice.getVibratorManager() then fails.
 * The host knows of no motor in any device, so every device has none. Robolectric's own shadow of
 * InputManagerGlobal is extended.
 */
package com.daltavik.host;

import android.hardware.input.InputManagerGlobal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false, minSdk = 34)
public class ShadowPadMotors extends ShadowInputManagerGlobal {
    @Implementation
    protected int[] getVibratorIds(int deviceId) {
        return new int[0];
    }
}
