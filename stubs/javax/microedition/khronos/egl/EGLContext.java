/*
 * STAND-IN for the device's EGL and OpenGL ES, which this host lacks (Robolectric cannot shadow
 * javax.microedition.khronos, and the real EGLImpl needs native code). It takes the place of the
 * framework's EGLContext on the test class path: getEGL() hands out an EGL10 whose calls succeed
 * and whose contexts hand out a GL11. glGen* give fresh names; every other GL call does nothing,
 * so nothing is rendered. eglSwapBuffers waits for the next frame of a 60 Hz display.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL11;

public abstract class EGLContext {

	private static final EGL EGL_INSTANCE = (EGL) proxy(EGL10.class);
	private static final AtomicInteger names = new AtomicInteger();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();

	private static Object proxy(Class<?> type) {
		return Proxy.newProxyInstance(EGLContext.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> call(proxy, method, args));
	}

	private static Object call(Object proxy, Method method, Object[] args) throws InterruptedException {
		switch (method.getName()) {
		case "eglGetDisplay":
			return new EGLDisplay() {
			};
		case "eglChooseConfig":
			if (args[2] != null) {
				((EGLConfig[]) args[2])[0] = new EGLConfig() {
				};
			}
			((int[]) args[4])[0] = 1;
			return true;
		case "eglCreateContext":
			GL gl = (GL) proxy(GL11.class);
			return new EGLContext() {
				public GL getGL() {
					return gl;
				}
			};
		case "eglCreateWindowSurface":
			return new EGLSurface() {
			};
		case "eglSwapBuffers":
			Thread.sleep(16);
			return true;
		case "eglGetError":
			return EGL10.EGL_SUCCESS;
		case "glGenTextures":
		case "glGenBuffers":
			int n = (Integer) args[0];
			for (int i = 0; i < n; i++) {
				if (args[1] instanceof IntBuffer) {
					IntBuffer buffer = (IntBuffer) args[1];
					buffer.put(buffer.position() + i, names.incrementAndGet());
				} else {
					((int[]) args[1])[(Integer) args[2] + i] = names.incrementAndGet();
				}
			}
			return null;
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return method.getDeclaringClass().getSimpleName() + " stand-in";
		default:
			Class<?> type = method.getReturnType();
			// EGL calls report success; GL queries answer 0.
			if (type == boolean.class) {
				return EGL10.class.isAssignableFrom(method.getDeclaringClass());
			}
			return type == int.class ? Integer.valueOf(0) : null;
		}
	}
}
