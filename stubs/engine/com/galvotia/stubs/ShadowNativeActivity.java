// Stand-in for the native game engine (libswredux.so with libc++_shared.so), which is not rebuilt
// here: under Robolectric, NativeActivity starts as a plain Activity and loads no native code, so
// MegawangActivity runs without the engine. The engine's calls into MegawangActivity are made
// through reflection instead. robolectric.properties registers this shadow and lets Robolectric
// turn System.loadLibrary in the app's package into a no-op.
package com.galvotia.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
