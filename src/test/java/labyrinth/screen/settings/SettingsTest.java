/*
 * Opens the settings screen and checks three things: its checkboxes show and store the settings,
 * calibration saves the negated average of recent accelerometer readings while a drawing thread
 * runs, and a game started afterwards uses that calibration. Tilt readings are sent with
 * Phone.tilt. The screen's drawing thread is read by reflection from CalibrationView's private
 * field dt.
 */
package labyrinth.screen.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import java.lang.reflect.Field;

import labyrinth.Labyrinth;
import labyrinth.game.PhoneTest;
import labyrinth.screen.level.LevelScreenActivity;
import labyrinth.stubs.Phone;

import org.junit.Test;

import se.cyreno.labyrinth.full.R;
import se.cyreno.labyrinth.full.StartUpActivity;

public class SettingsTest extends PhoneTest {

	private SettingsScreenActivity openSettings() {
		// The start screen runs first, so the default settings are written before the settings
		// screen reads them.
		open(StartUpActivity.class, new Intent());
		return open(SettingsScreenActivity.class, new Intent());
	}

	@Test
	public void checkBoxesShowTheSettingsAndStoreEachChangeAtOnce() {
		// Vibrate is turned off beforehand, so its box starts unchecked and the click below must
		// store true.
		prefs(Labyrinth.PREF_SETTINGS_FILE).edit().putBoolean("vibrate", false).commit();
		SettingsScreenActivity screen = openSettings();
		CheckBox vibrate = screen.findViewById(R.id.chkVibrate);
		CheckBox sound = screen.findViewById(R.id.chkSound);
		CheckBox threeD = screen.findViewById(R.id.chk3D);
		assertFalse(vibrate.isChecked());
		assertTrue(sound.isChecked());
		assertTrue("3D is the default", threeD.isChecked());

		vibrate.performClick();
		assertTrue(prefs(Labyrinth.PREF_SETTINGS_FILE).getBoolean("vibrate", false));
		sound.performClick();
		assertFalse(prefs(Labyrinth.PREF_SETTINGS_FILE).getBoolean("sound", true));
		threeD.performClick();
		assertFalse(prefs(Labyrinth.PREF_SETTINGS_FILE).getBoolean("threeD", true));
	}

	@Test
	public void calibrateStoresMinusTheFilteredTiltWhileTheSpiritLevelsAreDrawn() throws Exception {
		SettingsScreenActivity screen = openSettings();
		Thread drawing = drawThread(screen);
		// The readings below are sent only once the drawing thread has started.
		waitUntil("the spirit levels to be drawn", drawing::isAlive, 3000);

		// Five readings in all; the last one differs, so the stored offset is not simply the
		// repeated value.
		for (int i = 0; i < 4; i++) {
			Phone.tilt(1.5f, -0.5f);
		}
		Phone.tilt(4f, 2f);
		screen.findViewById(R.id.butCalibrate).performClick();
		// The filter averages the last five readings: x -(4*1.5+4)/5, y -(4*-0.5+2)/5.
		assertEquals(2f, prefs(Labyrinth.PREF_SETTINGS_FILE).getFloat("offsetx", 0), 1e-5f);
		assertEquals(0f, prefs(Labyrinth.PREF_SETTINGS_FILE).getFloat("offsety", 1), 1e-5f);

		controller(screen).pause().stop().destroy();
		// Destroying the screen must end the drawing thread.
		assertFalse("the drawing stops with the screen", drawing.isAlive());
	}

	private static Thread drawThread(SettingsScreenActivity screen) throws Exception {
		// dt is private in CalibrationView, so it is read by reflection from the view with id
		// cview.
		Field thread = CalibrationView.class.getDeclaredField("dt");
		thread.setAccessible(true);
		return (Thread) thread.get(screen.findViewById(R.id.cview));
	}

	@Test
	public void theGameUsesTheCalibration() {
		LevelScreenActivity list = openLevelList(2);
		SettingsScreenActivity screen = open(SettingsScreenActivity.class, new Intent());
		// Five readings of (-1.5, -1.5) average -1.5 on each axis, so calibrating stores offsets
		// of +1.5.
		for (int i = 0; i < 5; i++) {
			Phone.tilt(-1.5f, -1.5f);
		}
		screen.findViewById(R.id.butCalibrate).performClick();
		screen.findViewById(R.id.chk3D).performClick();

		play(list, 0, null);
		sleep(1000);
		// Uncalibrated, this tilt would roll the ball up and right.
		assertEquals("the calibrated tilt is level", 40f, ball().x, 0.5f);
		assertEquals(40f, ball().y, 0.5f);
		// A flat phone now reads as the opposite of the calibrated tilt, so the ball should roll
		// toward smaller x and y within 3 seconds.
		Phone.tilt(0, 0);
		waitUntil("a roll against the calibrated tilt", () -> ball().x < 30 && ball().y < 30, 3000);
	}
}
