package labyrinth.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import labyrinth.Labyrinth;
import labyrinth.input.Acc;
import labyrinth.screen.level.LevelScreenActivity;
import labyrinth.screen.main.LabyrinthButton;
import labyrinth.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.cyreno.labyrinth.full.StartUpActivity;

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
		waitUntil("the game threads to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("GameThread")), 3000);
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

	/** Opens the next screen the app asks for, which must be of the given type. */
	protected <T extends Activity> T follow(Class<T> type) {
		waitUntil("a screen to start", () -> shadowOf(RuntimeEnvironment.getApplication())
				.peekNextStartedActivity() != null, 3000);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** Starts the app and taps Start; returns the level list once its packs are shown. */
	protected LevelScreenActivity openLevelList(int packs) {
		StartUpActivity main = open(StartUpActivity.class, new Intent());
		tap((LabyrinthButton) main.findViewById(Labyrinth.res.id_btStart));
		LevelScreenActivity list = follow(LevelScreenActivity.class);
		waitUntil(packs + " packs", () -> packList(list).getCount() == packs, 5000);
		return list;
	}

	protected static ListView packList(Activity list) {
		return list.findViewById(Labyrinth.res.id_levellistView);
	}

	/** Taps a pack; the first tap asks for the mode, answered with "Classic" or "3D". */
	protected GameActivity play(LevelScreenActivity list, int row, String mode) {
		packList(list).performItemClick(null, row, row);
		if (mode != null) {
			press(dialog(), mode.equals("3D") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
		}
		GameActivity game = follow(GameActivity.class);
		waitUntil("the level", () -> level().nbrBoxes > 0 && Labyrinth.loopTime > 0, 5000);
		return game;
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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

	protected static android.content.SharedPreferences prefs(String file) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(file, android.content.Context.MODE_PRIVATE);
	}

	protected static Level level() {
		return App.getInstance(null).getLevel();
	}

	protected static Point ball() {
		return level().pBall.position;
	}

	/**
	 * Tilts the phone so that the ball rolls to (x, y) on the board, easing off as it gets near;
	 * true once it is within reach.
	 */
	protected static boolean roll(float x, float y, long millis) {
		return rollUntil(x, y, millis, () -> {
			float dx = x - ball().x, dy = y - ball().y;
			return dx * dx + dy * dy < 36;
		});
	}

	/** Rolls through the points in turn, each {x, y}; the last is the goal, which swallows the ball. */
	protected static void rollToGoal(float[][] path) {
		for (int i = 0; i < path.length; i++) {
			float[] p = path[i];
			boolean last = i == path.length - 1;
			if (!(last ? rollUntil(p[0], p[1], 10000, () -> !level().pBall.bVisible) : roll(p[0], p[1], 10000))) {
				fail("the ball did not reach " + p[0] + "," + p[1] + "; it is at " + ball().x + "," + ball().y);
			}
		}
	}

	protected static boolean rollUntil(float x, float y, long millis, BooleanSupplier done) {
		long end = System.currentTimeMillis() + millis;
		Point p = ball();
		float lastX = p.x, lastY = p.y;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			p = ball();
			float ax = clamp(0.04f * (x - p.x) - 0.6f * (p.x - lastX));
			float ay = clamp(0.04f * (y - p.y) - 0.6f * (p.y - lastY));
			lastX = p.x;
			lastY = p.y;
			// The game reads the negated acceleration: tilting to -x rolls the ball to +x.
			Phone.tilt(-ax, -ay);
			sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return true;
	}

	private static float clamp(float v) {
		return Math.max(-2.5f, Math.min(2.5f, v));
	}
}
