/*
 * The host's part (Robolectric), not the app's: Android names the APK's native library folder in
 * ApplicationInfo.nativeLibraryDir, which Robolectric leaves null. The host points it at the
 * folder where the build puts the stand-in native libraries (java.library.path), as an installed
 * APK would have them.
 */
package com.daltavik.host;

import android.app.Application;

public class HostApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
    }
}
