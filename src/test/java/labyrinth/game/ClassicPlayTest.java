/*
 * Plays the Classic pack through the real screens by tilting. The ball falls into holes and
 * reaches goals; completing a level opens the completion screens and saves progress. Wall hits
 * vibrate and play a sound only when settings allow. Swipes and the board's menu move between
 * levels only as far as the completed count reaches. The level file parser and GameInfo's rule
 * that progress never falls are checked directly. Each test starts from PhoneTest's cleared state,
 * so pack progress is zero unless a test writes it first.
 */
package labyrinth.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import labyrinth.Labyrinth;
import labyrinth.input.Acc;
import labyrinth.screen.level.LevelPackInfo;
import labyrinth.screen.level.LevelScreenActivity;
import labyrinth.screen.settings.SettingsScreenActivity;
import labyrinth.stubs.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import se.cyreno.labyrinth.full.R;
import se.cyreno.labyrinth.full.StartUpActivity;

public class ClassicPlayTest extends PhoneTest {

	/**
	 * Waypoints {x, y} in board units on the first level. The ball must come within 6 units of
	 * each one before heading for the next, and the last is the goal hole.
	 */
	static final float[][] CORRIDOR = { { 270, 120 }, { 270, 300 }, { 60, 400 } };
	/**
	 * The same for the second level, whose start has x 160.
	 */
	static final float[][] ZIGZAG = { { 50, 100 }, { 50, 250 }, { 270, 260 }, { 270, 400 }, { 160, 420 } };

	@Test
	public void aPackIsPlayedThroughByTilting() {
		LevelScreenActivity list = openLevelList(2);
		GameActivity game = play(list, 0, "Classic");
		// Answering Classic stores threeD as false. The default of true makes this fail if nothing
		// was stored.
		assertFalse(prefs(Labyrinth.PREF_SETTINGS_FILE).getBoolean("threeD", true));
		assertEquals(40f, ball().x, 0f);

		// A plain hole swallows the ball; it fades back in at the start.
		assertTrue(rollUntil(290, 40, 10000, () -> !level().pBall.bVisible));
		waitUntil("the ball to come back", () -> level().pBall.bVisible, 3000);
		assertEquals(40f, ball().x, 1f);
		assertEquals(40f, ball().y, 1f);

		rollToGoal(CORRIDOR);
		controller(game).pause();
		ShadowSensorManager sensors = shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE));
		assertFalse("the tilt sensor rests while the game is away", sensors.hasListener(Acc.getInstance(null)));
		LevelCompletedScreenActivity completed = follow(LevelCompletedScreenActivity.class);
		String text = ((TextView) completed.findViewById(R.id.levelcompletedtext)).getText().toString();
		assertTrue(text, text.contains("You completed level 1.") && text.contains("It took "));
		// Progress is saved under the pack id "1" plus a suffix: one level completed, and the
		// current level moved on to index 1.
		assertEquals(1, prefs(Labyrinth.PREF_LEVELPACK_FILE).getInt("1completed", 0));
		assertEquals(1, prefs(Labyrinth.PREF_LEVELPACK_FILE).getInt("1current", 0));

		tap(completed.findViewById(R.id.levelcompleted));
		assertTrue(completed.isFinishing());
		// Back from the completion screen the game resumes, and the tilt listener must be
		// registered again.
		controller(game).resume();
		assertTrue(sensors.hasListener(Acc.getInstance(null)));
		assertEquals(1, level().curLevel);
		assertEquals(160f, ball().x, 0f);

		rollToGoal(ZIGZAG);
		LevelPackCompletedScreenActivity packDone = follow(LevelPackCompletedScreenActivity.class);
		assertTrue("the game closes", game.isFinishing());
		text = ((TextView) packDone.findViewById(R.id.levelpackcompletedtext)).getText().toString();
		assertTrue(text, text.contains("You have completed this level pack."));
		assertEquals(2, prefs(Labyrinth.PREF_LEVELPACK_FILE).getInt("1completed", 0));
		// After the last level the saved current level wraps to 0, while the completed count stays
		// at 2.
		assertEquals(0, prefs(Labyrinth.PREF_LEVELPACK_FILE).getInt("1current", -1));
		tap(packDone.findViewById(R.id.packcompleted));
		assertTrue(packDone.isFinishing());

		// Back in the list, the row shows the new progress.
		controller(list).pause().resume();
		// The list is paused and resumed as on returning to it, and its first row must then show
		// the saved counts.
		LevelPackInfo row = (LevelPackInfo) packList(list).getAdapter().getItem(0);
		assertEquals(2, row.getNumCompleted());
		assertEquals(0, row.getCurrentLevel());
	}

	@Test
	public void wallsBounceTheBallWithSoundAndVibrationAsSet() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records the shadow of each MediaPlayer the app creates, so wallSoundPlayed can search
		// them later.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		LevelScreenActivity list = openLevelList(2);
		// Sound and vibration are off before the game starts, so the first bump must do neither.
		prefs(Labyrinth.PREF_SETTINGS_FILE).edit().putBoolean("vibrate", false).putBoolean("sound", false).commit();
		GameActivity game = play(list, 0, "Classic");
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);

		bump();
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		assertFalse(wallSoundPlayed(players));

		prefs(Labyrinth.PREF_SETTINGS_FILE).edit().putBoolean("vibrate", true).putBoolean("sound", true).commit();
		// GameActivity.onResume reads settings again, so pausing and resuming picks up the new
		// values.
		controller(game).pause().resume();
		bump();
		assertTrue(shadowOf(vibrator).getMilliseconds() > 0);
		assertTrue(wallSoundPlayed(players));
	}

	/** Rolls the ball hard up into the wall above the start; it bounces back off it. */
	private static void bump() {
		waitUntil("the ball at the start", () -> level().pBall.bVisible && ball().y < 50, 3000);
		// The game reads the negated value, so -6 in y rolls the ball toward +y, which is up the
		// board.
		Phone.tilt(0, -6f);
		waitUntil("the wall", () -> ball().y > 180, 3000);
		Phone.tilt(0, 0);
		sleep(300);
		// The ball must end more than 18 units below the wall's underside at y 200, so it has
		// bounced back.
		assertTrue("bounced off the wall's underside at 200", ball().y < 200 - 13 - 5);
	}

	private static boolean wallSoundPlayed(List<ShadowMediaPlayer> players) {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		for (ShadowMediaPlayer player : players) {
			for (int id : new int[] { R.raw.wall_sound_light, R.raw.wall_sound_medium, R.raw.wall_sounds_hard }) {
				// A player counts only if its data source is one of the three wall sounds and it
				// has left the PREPARED state.
				if (player.getDataSource().equals(DataSource.toDataSource("android.resource://" + pkg + "/" + id))
						&& player.getState() != ShadowMediaPlayer.State.PREPARED) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void swipesAndTheMenuChangeLevelOnlyUpToTheCompletedCount() {
		// With one level completed, index 1 can be reached but nothing beyond it.
		prefs(Labyrinth.PREF_LEVELPACK_FILE).edit().putInt("1completed", 1).commit();
		LevelScreenActivity list = openLevelList(2);
		GameActivity game = play(list, 0, "Classic");
		GameView3D board = game.findViewById(R.id.labyrinth);

		// A rightward swipe asks for the previous level, and level 0 has none.
		swipe(board, 50, 250);
		assertEquals("no level before the first", 0, level().curLevel);
		assertEquals(List.of("Next level", "Settings"), menu(game, board));

		// A leftward swipe asks for the next level.
		swipe(board, 250, 50);
		waitUntil("level 2", () -> level().curLevel == 1 && !level().isLoadingLevel(), 3000);
		assertEquals(1, prefs(Labyrinth.PREF_LEVELPACK_FILE).getInt("1current", 0));
		swipe(board, 250, 50);
		// Index 1 is the last playable level here, so a further leftward swipe changes nothing.
		assertEquals("not past the completed count", 1, level().curLevel);
		assertEquals(List.of("Previous level", "Settings"), menu(game, board));

		// With Next hidden on the last playable level, item 0 is Previous level.
		shadowOf(game).clickMenuItem(shadowOf(game).getOptionsMenu().getItem(0).getItemId());
		waitUntil("level 1", () -> level().curLevel == 0 && !level().isLoadingLevel(), 3000);
		assertEquals(0, prefs(Labyrinth.PREF_LEVELPACK_FILE).getInt("1current", -1));

		// menu() closed the menu, so it is opened again. On level 0, item 1 is Settings.
		menu(game, board);
		shadowOf(game).clickMenuItem(shadowOf(game).getOptionsMenu().getItem(1).getItemId());
		follow(SettingsScreenActivity.class);
		// GameActivity sets this flag before it opens settings.
		assertTrue(Labyrinth.state_bGameIsRunningWhileRunningSettings);
	}

	/** Taps the board and returns the titles of the menu it opens. */
	private static List<String> menu(GameActivity game, GameView3D board) {
		tap(board);
		Menu menu = shadowOf(game).getOptionsMenu();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		// Closing the menu lets the next tap open it again, rebuilt by onPrepareOptionsMenu.
		game.closeOptionsMenu();
		return titles;
	}

	@Test
	public void progressIsNeverLowered() {
		// The pack has 5 levels and 3 completed. Reporting 2 keeps 3, and reporting 4 raises it to
		// 4.
		GameInfo.setCurrentLevelPack(new LevelPackInfo("7", "Pack", "Me", 5, 3, 1, "7.zip"));
		GameInfo.levelCompleted(2);
		assertEquals(3, GameInfo.getNbrLevelsCompleted());
		GameInfo.levelCompleted(4);
		assertEquals(4, GameInfo.getNbrLevelsCompleted());
	}

	@Test
	public void theLevelFileIsReadKeywordByKeyword() throws Exception {
		StartUpActivity main = open(StartUpActivity.class, new android.content.Intent());
		File zip = main.getFileStreamPath("9_Test.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("level0.txt"));
			// Each keyword is on its own line with its values on the lines after it. bx1 gives
			// four corners, h_1 and h_2 are holes and h_end is the goal, so it is hole 1. Reading
			// stops at end, so bx2 is never read. The padded " 30 40 " still yields y 40.
			out.write(("factorBounce\n0.25\nfactorFriction\n0.75\nstartPos\n100 200\nbx1\n0 20\n50 20\n50 0\n0 0\n"
					+ "comment\nh_1\n 30 40 \nh_end\n300 460\nh_2\n60 70\ntimeLimit\n12.7\nend\nbx2\n0 0\n1 0\n1 0\n0 0\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		GameInfo.setCurrentLevelPack(new LevelPackInfo("9", "Test", "Me", 1, 0, 0, "9_Test.zip"));
		Level level = App.getInstance(main).getLevel();

		assertTrue(level.LoadLevel(0));
		assertEquals(0.25f, level.factorBounce, 0f);
		assertEquals(0.75f, level.factorFriction, 0f);
		assertEquals(100f, level.startPos.x, 0f);
		assertEquals(200f, level.startPos.y, 0f);
		assertEquals("nothing after end is read", 1, level.nbrBoxes);
		assertEquals(50f, level.ppBoxes[0].br.x, 0f);
		assertEquals(20f, level.ppBoxes[0].tl.y, 0f);
		assertEquals(3, level.nbrHoles);
		assertEquals(1, level.endHole);
		assertEquals(40f, level.ppHoles[0].centre.y, 0f);
		// 12.7 seconds becomes 12000 ms because the fraction is dropped before the value is scaled
		// to milliseconds.
		assertEquals(12000, level.iTimeLimit);

		GameInfo.setCurrentLevelPack(new LevelPackInfo("8", "Gone", "Me", 1, 0, 0, "8_Gone.zip"));
		// There is no 8_Gone.zip in storage, so loading fails and returns false.
		assertFalse("no zip, no level", level.LoadLevel(0));
	}
}
