/*
 * The host's part (Robolectric), not the app's: NativeActivity.onCreate casts the class loader to
 * BaseDexClassLoader and loads the engine through Android's native loader, which a JVM cannot do.
 * This shadow runs Activity.onCreate in its place, then starts the engine as NativeActivity does:
 * the engine stand-in (stubs/engine), which GameActivity's own System.loadLibrary loaded from
 * java.library.path.
 */
package com.daltavik.host;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle b) {
        Shadow.directlyOn(real, Activity.class, "onCreate", ClassParameter.from(Bundle.class, b));
        nativeOnCreate();
    }

    private static native void nativeOnCreate();
}
