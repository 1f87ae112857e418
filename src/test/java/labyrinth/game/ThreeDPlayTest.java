/*
 * Checks 3D mode. Answering 3D in the mode dialog stores threeD, App then uses the GL renderer,
 * and the first level can be finished as in Classic mode. Toggling the 3D box in settings during a
 * game sends play back through the level list and restarts the same level with the other mode's
 * renderer. Leaving settings unchanged restarts nothing.
 */
package labyrinth.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.CheckBox;

import java.lang.reflect.Field;

import labyrinth.Labyrinth;
import labyrinth.screen.level.LevelScreenActivity;
import labyrinth.screen.settings.SettingsScreenActivity;

import org.junit.Test;

import se.cyreno.labyrinth.full.R;

public class ThreeDPlayTest extends PhoneTest {

	/**
	 * App keeps its renderer in a private field, so it is read by reflection from the running
	 * instance.
	 */
	private static LabyrinthRenderer renderer() throws Exception {
		Field field = App.class.getDeclaredField("theRenderer");
		field.setAccessible(true);
		return (LabyrinthRenderer) field.get(App.getInstance(null));
	}

	@Test
	public void aLevelIsPlayedInThreeD() throws Exception {
		LevelScreenActivity list = openLevelList(2);
		GameActivity game = play(list, 0, "3D");

		assertTrue(prefs(Labyrinth.PREF_SETTINGS_FILE).getBoolean("threeD", false));
		assertTrue(renderer() instanceof LabyrinthGLRenderer);
		// The first level has the same layout in either mode, so Classic's waypoints work here
		// too.
		rollToGoal(ClassicPlayTest.CORRIDOR);
		follow(LevelCompletedScreenActivity.class);
	}

	@Test
	public void switchingModesInSettingsRestartsTheLevelInTheOtherMode() throws Exception {
		// Index 1 is both reachable and current, so the game opens on it, and the restart can be
		// checked to keep it.
		prefs(Labyrinth.PREF_LEVELPACK_FILE).edit().putInt("1completed", 1).putInt("1current", 1).commit();
		LevelScreenActivity list = openLevelList(2);
		GameActivity game = play(list, 0, "3D");
		assertEquals(1, level().curLevel);

		SettingsScreenActivity settings = settingsFromTheMenu(game);
		back(settings);
		assertFalse("nothing changed, so nothing restarts", Labyrinth.state_bShouldStartCurrentLevelOnResume);
		// Settings is closed by hand and the game resumed, as the system would do after back.
		controller(settings).pause().stop().destroy();
		controller(game).resume();

		settings = settingsFromTheMenu(game);
		((CheckBox) settings.findViewById(R.id.chk3D)).performClick();
		back(settings);

		// Back clears the screens above the list, which comes to the front.
		assertEquals(LevelScreenActivity.class.getName(), shadowOf(settings).getNextStartedActivity()
				.getComponent().getClassName());
		controller(settings).pause().stop().destroy();
		controller(game).stop().destroy();
		// The list resuming starts the game again, which follow then opens.
		controller(list).pause().resume();
		follow(GameActivity.class);
		waitUntil("the level", () -> level().nbrBoxes > 0, 5000);
		assertEquals(1, level().curLevel);
		// The toggle turned 3D off, so the restarted level uses the non-GL renderer.
		assertTrue(renderer() instanceof LabyrinthNativeRenderer);
	}

	private SettingsScreenActivity settingsFromTheMenu(GameActivity game) {
		tap(game.findViewById(R.id.labyrinth));
		// On level 1 with one level completed the menu shows Previous level and Settings, so item
		// 1 is Settings.
		shadowOf(game).clickMenuItem(shadowOf(game).getOptionsMenu().getItem(1).getItemId());
		controller(game).pause();
		return follow(SettingsScreenActivity.class);
	}

	private static void back(SettingsScreenActivity settings) {
		// The back key goes straight to the screen's onKeyDown, as a key press would.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
