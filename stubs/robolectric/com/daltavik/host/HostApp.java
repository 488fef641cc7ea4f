/*
 * The host's part (Robolectric), not the app's: Android names the APK's native library folder in
 * ApplicationInfo.nativeLibraryDir, which Robolectric leaves null. The host points it at the
 * folder where the build puts the stand-in native libraries (java.library.path), as an installed
 * APK would have them. Android also knows which package runs under the app's uid, which
 * Environment.isExternalStorageManager() asks, and a fresh install has not been given all-files
 * access (its app op is at its default, its permission not granted); Robolectric is told both.
 */
package com.daltavik.host;

import android.app.AppOpsManager;
import android.app.Application;

import org.robolectric.Shadows;

public class HostApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        int uid = getApplicationInfo().uid;
        Shadows.shadowOf(getPackageManager()).setPackagesForUid(uid, getPackageName());
        Shadows.shadowOf(getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, getPackageName(), AppOpsManager.MODE_DEFAULT);
    }
}
