/*
 * STAND-IN for the framework's native OpenGL ES binding, whose class set-up needs native code this
 * host lacks. EGL10's constants (EGL_NO_CONTEXT and the like) each make one of these; the GL that
 * the game draws with comes from the EGL stand-in (javax.microedition.khronos.egl.EGLContext).
 */
package com.google.android.gles_jni;

public class GLImpl {
}
