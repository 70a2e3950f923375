/*
 * Stand-in for the device's EGL context (the real one binds a native GL), for Robolectric, where
 * the native EGL and GL are missing. EGL10's constants create these.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long ctx) {
    }

    @Override
    public GL getGL() {
        return null;
    }
}
