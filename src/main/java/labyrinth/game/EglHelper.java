/*
 * Wraps EGL 1.0 so one thread can draw OpenGL ES into an Android SurfaceHolder. start()
 * initializes the default display, takes the first config matching the given attribute list and
 * creates a context. createSurface() then makes a window surface, binds it and the context to the
 * calling thread and returns the GL to draw with. swap() shows each frame, and finish() releases
 * surface, context and display in that order. Only the surface is replaced between calls.
 */
package labyrinth.game;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * EGL set-up for the game thread: start() makes the display, config and context,
 * createSurface() binds them to the view's surface, swap() shows a frame and finish() frees all.
 */
class EglHelper {

	private EGL10 mEgl;
	private EGLDisplay mEglDisplay;
	private EGLConfig mEglConfig;
	private EGLContext mEglContext;
	private EGLSurface mEglSurface;

	public void start(int[] configSpec) {
		mEgl = (EGL10) EGLContext.getEGL();
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		mEgl.eglInitialize(mEglDisplay, version);

		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfig = new int[1];
		// Asks for at most one config, so the first match wins.
		mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, numConfig);
		mEglConfig = configs[0];

		// The context shares no objects with another context and gets no extra attributes.
		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
		mEglSurface = null;
	}

	/**
	 * A surface from an earlier size is released first.
	 */
	public GL createSurface(SurfaceHolder holder) {
		destroySurface();
		mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);
		// Binding is per thread, so GL calls must come from the thread that called this.
		mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		return mEglContext.getGL();
	}

	public void swap() {
		mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
	}

	public void finish() {
		destroySurface();
		if (mEglContext != null) {
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			mEglContext = null;
		}
		if (mEglDisplay != null) {
			mEgl.eglTerminate(mEglDisplay);
			mEglDisplay = null;
		}
	}

	private void destroySurface() {
		if (mEglSurface != null) {
			// Surface and context are unbound first, so the surface is not destroyed while it is
			// current.
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
		}
	}
}
