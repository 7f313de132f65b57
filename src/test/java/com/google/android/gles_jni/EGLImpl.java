// Test-only stand-in for Android's com.google.android.gles_jni.EGLImpl (the host's EGL, not the
// project's). The real class runs a native init that the JVM lacks; Robolectric leaves javax.* (so
// EGLContext.getEGL()) outside its sandbox, where this class wins on the test class path. Pure Java:
// one display and one config, every call succeeds, nothing is ever drawn.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Pure Java answers to every EGL call: each method reports success and fills any output with fixed
 * values, and the shared display is the only state the class holds.
 */
public class EGLImpl implements EGL10 {
    /**
     * Both display getters return this one instance, so displays compared by identity always
     * match.
     */
    private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);

    /**
     * The requested attributes are ignored, so any request matches the single config that
     * eglGetConfigs reports.
     */
    public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        return eglGetConfigs(d, configs, size, count);
    }

    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) {
        // A config is written only when the array has room; the count below is still 1 when
        // configs is null, which lets a caller ask for the count first.
        if (configs != null && size > 0) configs[0] = new EGLConfigImpl(1);
        if (count != null) count[0] = 1;
        return true;
    }

    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
        // Depth reports 16 bits and every other attribute 8, so EGL_RED_SIZE gives 8 and
        // EGL_DEPTH_SIZE gives 16.
        value[0] = attribute == EGL_DEPTH_SIZE ? 16 : 8;
        return true;
    }

    public boolean eglInitialize(EGLDisplay d, int[] version) {
        // Reports EGL 1.4 through the first two elements.
        if (version != null) { version[0] = 1; version[1] = 4; }
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) {
        // Each call makes a new context with handle 1; asking it for GL throws.
        return new EGLContextImpl(1);
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) {
        return new EGLSurfaceImpl(1);
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) {
        return new EGLSurfaceImpl(1);
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) {
        return new EGLSurfaceImpl(1);
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) { return DISPLAY; }
    public EGLDisplay eglGetCurrentDisplay() { return DISPLAY; }
    /**
     * No context or surface is ever current, even after eglMakeCurrent returns true.
     */
    public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
    public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
    public int eglGetError() { return EGL_SUCCESS; }
    /**
     * Every string query gives the empty string.
     */
    public String eglQueryString(EGLDisplay d, int name) { return ""; }
    /**
     * The value array is left as the caller passed it.
     */
    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return true; }
    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return true; }
    public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return true; }
    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return true; }
    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return true; }
    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return true; }
    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) { return true; }
    public boolean eglTerminate(EGLDisplay d) { return true; }
    public boolean eglReleaseThread() { return true; }
    public boolean eglWaitGL() { return true; }
    public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
