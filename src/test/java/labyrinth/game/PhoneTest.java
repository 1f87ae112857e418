package labyrinth.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import labyrinth.Labyrinth;
import labyrinth.input.Acc;
import labyrinth.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the app on the stand-in phone: screens are opened as the system would open them, taps and
 * tilts are a player's. Static game state is cleared between tests, and every screen a test
 * opened is closed after it, so no game thread outlives its test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void newPhone() throws Exception {
		for (Object[] field : new Object[][] { { App.class, "singleInstance" },
				{ GraphicsLoader.class, "graphicsLoader" }, { Acc.class, "instance" },
				{ GameInfo.class, "levelPack" } }) {
			java.lang.reflect.Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		Labyrinth.levelLoader = null;
		Labyrinth.res = null;
		Labyrinth.state_bGameIsRunningWhileRunningSettings = false;
		Labyrinth.state_bShouldStartCurrentLevelOnResume = false;
		Phone.install();
	}

	@After
	public void closeScreens() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			ActivityController<?> screen = opened.get(i);
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
	}

	/** Opens a screen, shown and focused. */
	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
		opened.add(screen);
		return screen.get();
	}

	protected ActivityController<?> controller(Activity activity) {
		for (ActivityController<?> screen : opened) {
			if (screen.get() == activity) {
				return screen;
			}
		}
		throw new IllegalArgumentException(activity + " was not opened here");
	}

	/** Opens the screen the app asked for last, which must be of the given type. */
	protected <T extends Activity> T follow(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** Waits for the app's threads, letting the main thread run meanwhile. */
	protected static void waitUntil(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** A finger down at x1 and up at x2 (same height). */
	protected static void swipe(View view, float x1, float x2) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void tap(View view) {
		swipe(view, 50, 50);
	}

	protected static Level level() {
		return App.getInstance(null).getLevel();
	}

	protected static Point ball() {
		return level().pBall.position;
	}

	/**
	 * Tilts the phone so that the ball rolls to (x, y) on the board, easing off as it gets near;
	 * returns when it is within reach or the time is up.
	 */
	protected static boolean roll(float x, float y, long millis) {
		long end = System.currentTimeMillis() + millis;
		Point p = ball();
		float lastX = p.x, lastY = p.y;
		while (System.currentTimeMillis() < end) {
			p = ball();
			float dx = x - p.x, dy = y - p.y;
			if (dx * dx + dy * dy < 36) {
				return true;
			}
			float ax = clamp(0.04f * dx - 0.6f * (p.x - lastX));
			float ay = clamp(0.04f * dy - 0.6f * (p.y - lastY));
			lastX = p.x;
			lastY = p.y;
			// The game reads the negated acceleration: tilting to -x rolls the ball to +x.
			Phone.tilt(-ax, -ay);
			sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return false;
	}

	private static float clamp(float v) {
		return Math.max(-2.5f, Math.min(2.5f, v));
	}
}
