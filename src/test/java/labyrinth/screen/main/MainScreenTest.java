/*
 * Starts the app's first screen and checks what a player sees there: the intro text and Start
 * button, the defaults written on first start, and the alert for a phone without an accelerometer.
 * It also checks the Start button's pressed image, the options menu leading to the level list,
 * settings and credits, and the background chosen for the screen's ratio. Each test opens
 * StartUpActivity with a plain Intent and reads its views, dialogs and settings preferences.
 */
package labyrinth.screen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import labyrinth.Labyrinth;
import labyrinth.game.PhoneTest;
import labyrinth.screen.credits.CreditsScreenActivity;
import labyrinth.screen.level.LevelScreenActivity;
import labyrinth.screen.settings.SettingsScreenActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.cyreno.labyrinth.full.R;
import se.cyreno.labyrinth.full.StartUpActivity;

public class MainScreenTest extends PhoneTest {

	@Test
	public void firstStartShowsTheMainScreenAndWritesTheDefaultsOnce() {
		StartUpActivity main = open(StartUpActivity.class, new Intent());

		// No alert appears while the sensor manager has an accelerometer; a later test removes it.
		assertNull("a phone with an accelerometer gets no alert", dialog());
		TextView intro = main.findViewById(R.id.introText);
		assertTrue(intro.getText().toString().startsWith("Please hold your phone parallel"));
		assertEquals("Start", ((LabyrinthButton) main.findViewById(R.id.btStart)).getText().toString());
		// Each getter's fallback differs from the expected value, so these checks pass only if
		// first start really wrote the defaults: first_time and sound true, input_mode 2, offsetx
		// 0.
		assertTrue(prefs(Labyrinth.PREF_SETTINGS_FILE).getBoolean("first_time", false));
		assertTrue(prefs(Labyrinth.PREF_SETTINGS_FILE).getBoolean("sound", false));
		assertEquals(2, prefs(Labyrinth.PREF_SETTINGS_FILE).getInt("input_mode", 0));
		assertEquals(0f, prefs(Labyrinth.PREF_SETTINGS_FILE).getFloat("offsetx", 1f), 0f);

		// Storing sound as false and starting again checks that the defaults are written once; the
		// fallback is true, so reading false means the stored value stayed.
		prefs(Labyrinth.PREF_SETTINGS_FILE).edit().putBoolean("sound", false).commit();
		open(StartUpActivity.class, new Intent());
		assertFalse("a later start keeps the player's settings", prefs(Labyrinth.PREF_SETTINGS_FILE).getBoolean("sound", true));
	}

	@Test
	public void aPhoneWithoutAnAccelerometerIsToldSoAndStillGetsTheMainScreen() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Removing the default accelerometer from the sensor manager makes the start screen show
		// its alert.
		shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));

		StartUpActivity main = open(StartUpActivity.class, new Intent());

		assertTrue(dialog().isShowing());
		assertEquals("No accelerometer found.", shadowOf(dialog()).getMessage());
		assertEquals("Start", ((LabyrinthButton) main.findViewById(R.id.btStart)).getText().toString());
	}

	@Test
	public void startButtonShowsItsPressedImageAndOpensTheLevelList() {
		StartUpActivity main = open(StartUpActivity.class, new Intent());
		LabyrinthButton start = main.findViewById(R.id.btStart);
		long t = SystemClock.uptimeMillis();

		// A touch down at (10, 10), inside the button, swaps in the pressed background; the touch
		// up 50 ms later brings back the normal one and opens the level list.
		start.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(R.drawable.start_big_nedtryckt, shadowOf(start.getBackground()).getCreatedFromResId());
		start.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(R.drawable.start_big, shadowOf(start.getBackground()).getCreatedFromResId());

		follow(LevelScreenActivity.class);
	}

	@Test
	public void optionsMenuOpensStartSettingsAndCredits() {
		StartUpActivity main = open(StartUpActivity.class, new Intent());
		// The menu order is Start, Settings, Credits; each item is clicked in turn, and follow is
		// given the screen that item should open.
		main.openOptionsMenu();
		android.view.Menu menu = shadowOf(main).getOptionsMenu();
		assertEquals("Start", menu.getItem(0).getTitle());
		assertEquals("Settings", menu.getItem(1).getTitle());
		assertEquals("Credits", menu.getItem(2).getTitle());

		shadowOf(main).clickMenuItem(menu.getItem(0).getItemId());
		follow(LevelScreenActivity.class);
		shadowOf(main).clickMenuItem(menu.getItem(1).getItemId());
		follow(SettingsScreenActivity.class);
		shadowOf(main).clickMenuItem(menu.getItem(2).getItemId());
		CreditsScreenActivity credits = follow(CreditsScreenActivity.class);
		// The credits text mentions the game's name.
		assertTrue(((TextView) credits.findViewById(R.id.creditview)).getText().toString().contains("Labyrinth"));
	}

	@Test
	public void backgroundFollowsTheScreenRatio() {
		StartUpActivity main = open(StartUpActivity.class, new Intent());
		// With the default screen qualifiers the background bitmap is 854 pixels high.
		assertEquals(854, background(main).getHeight());
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void aThreeByTwoScreenGetsTheThreeByTwoBackground() {
		// A 320 by 480 dp screen has a ratio of 3:2, and the background chosen for it is 480
		// pixels high instead of 854.
		StartUpActivity main = open(StartUpActivity.class, new Intent());
		assertEquals(480, background(main).getHeight());
	}

	private static android.graphics.Bitmap background(StartUpActivity main) {
		ImageView image = main.findViewById(R.id.imgView);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}
}
