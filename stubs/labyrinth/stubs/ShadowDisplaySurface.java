/*
 * STAND-IN for the display surface behind every SurfaceView, on Robolectric's host (whose own
 * holder gives no Canvas and never calls back). The surface is created once the view is laid out
 * with a size, changes with that size, and is destroyed when the view is detached. lockCanvas
 * draws on a bitmap of the surface's size; unlockCanvasAndPost waits for the next frame of a
 * 60 Hz display. Registered for every run in robolectric.properties.
 */
package labyrinth.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowView {

	private static final long FRAME_MS = 16;

	@RealObject
	private SurfaceView view;

	private final Holder holder = new Holder();

	private final View.OnLayoutChangeListener layoutListener = (v, left, top, right, bottom,
			oldLeft, oldTop, oldRight, oldBottom) -> holder.resize(right - left, bottom - top);

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		view.addOnLayoutChangeListener(layoutListener);
		holder.resize(view.getWidth(), view.getHeight());
	}

	@Implementation
	protected void onDetachedFromWindow() {
		view.removeOnLayoutChangeListener(layoutListener);
		holder.destroy();
	}

	private static final class Holder implements SurfaceHolder {
		private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
		private volatile Bitmap frame;
		private volatile boolean created;

		void resize(int width, int height) {
			if (width <= 0 || height <= 0
					|| (frame != null && frame.getWidth() == width && frame.getHeight() == height)) {
				return;
			}
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			if (!created) {
				created = true;
				for (Callback callback : callbacks) {
					callback.surfaceCreated(this);
				}
			}
			for (Callback callback : callbacks) {
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		void destroy() {
			if (created) {
				for (Callback callback : callbacks) {
					callback.surfaceDestroyed(this);
				}
				created = false;
			}
		}

		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		public Canvas lockCanvas(Rect dirty) {
			return created ? new Canvas(frame) : null;
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		public Rect getSurfaceFrame() {
			return frame == null ? new Rect() : new Rect(0, 0, frame.getWidth(), frame.getHeight());
		}

		public Surface getSurface() {
			return null;
		}
	}
}
