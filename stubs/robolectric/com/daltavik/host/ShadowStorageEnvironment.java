/*
 * The host's part (Robolectric), not the app's: Environment.isExternalStorageManager() takes the
 * first of the user's external storage folders, a list Robolectric leaves empty, so the call
 * fails. This asks the same question for the external storage folder Robolectric does have, as
 * Android would for the primary one. Robolectric's own shadow of Environment is extended.
 */
package com.daltavik.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class ShadowStorageEnvironment extends ShadowEnvironment {
    @Implementation
    protected static boolean isExternalStorageManager() {
        return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
    }
}
