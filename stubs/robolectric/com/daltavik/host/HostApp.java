/*
 * The host's part (Robolectric), not the app's: Android names the APK's native library folder in
 * ApplicationInfo.nativeLibraryDir, which Robolectric leaves null. The host points it at the
 * folder where the build puts the stand-in native libraries (java.library.path), as an installed
 * APK would have them. Android also knows which package runs under the app's uid, which
 * Environment.isExternalStorageManager() asks, and a fresh install has not been given all-files
 * access (its app op is at its default, its permission not granted); Robolectric is told both.
 * A phone also has a screen that its activities show on, a 60/120 Hz panel (Robolectric gives
 * them a context with no display unless asked for activity contexts, and a screen of one mode),
 * memory (8 GB, 4 GB of it free, the low-memory threshold at 216 MB; Robolectric reports 0 bytes)
 * and a list of its features, with the Vulkan level and version (Vulkan 1.3) of its GPU
 * (Robolectric's is empty and answers null).
 */
package com.daltavik.host;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;

import java.util.function.Consumer;

import org.robolectric.Shadows;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class HostApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        int uid = getApplicationInfo().uid;
        Shadows.shadowOf(getPackageManager()).setPackagesForUid(uid, getPackageName());
        Shadows.shadowOf(getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, getPackageName(), AppOpsManager.MODE_DEFAULT);
        System.setProperty("robolectric.createActivityContexts", "true");
        screenModes();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8L << 30;
        memory.availMem = 4L << 30;
        memory.threshold = 216L << 20;
        Shadows.shadowOf(getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        feature(PackageManager.FEATURE_TOUCHSCREEN, 0);
        feature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, 1);
        feature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x403000);
    }

    // a 60/120 Hz panel running at 120 Hz; Android numbers a screen's modes from 1
    private static void screenModes() {
        Display.Mode now = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY).getMode();
        Display.Mode[] modes = {
            new Display.Mode(1, now.getPhysicalWidth(), now.getPhysicalHeight(), 60f),
            new Display.Mode(2, now.getPhysicalWidth(), now.getPhysicalHeight(), 120f) };
        Consumer<DisplayConfig> panel = c -> {
            c.supportedModes = modes;
            c.modeId = 2;
            c.defaultModeId = 2;
        };
        ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(Consumer.class, panel));
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
    }

    private void feature(String name, int version) {
        FeatureInfo f = new FeatureInfo();
        f.name = name;
        f.version = version;
        Shadows.shadowOf(getPackageManager()).addSystemAvailableFeature(f);
    }
}
