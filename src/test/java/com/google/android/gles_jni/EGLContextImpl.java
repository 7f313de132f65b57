// Test-only stand-in for Android's com.google.android.gles_jni.EGLContextImpl (the host's EGL
// context, not the project's): the real one hands out a GLImpl, whose native init the JVM lacks.
// Pure Java; under Robolectric no surface ever comes, so no GL is ever asked for.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    final long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        throw new UnsupportedOperationException("no GL on the JVM");
    }
}
