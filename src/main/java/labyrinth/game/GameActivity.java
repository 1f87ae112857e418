package labyrinth.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import labyrinth.Labyrinth;
import labyrinth.input.Acc;
import labyrinth.screen.settings.SettingsScreenActivity;

/**
 * The game screen. GameView3D runs the game on its own thread; a tap on the board opens this
 * screen's menu.
 */
public class GameActivity extends Activity {

	private static final int MENU_PREVIOUS = Menu.FIRST;
	private static final int MENU_NEXT = Menu.FIRST + 1;
	private static final int MENU_SETTINGS = Menu.FIRST + 2;

	private GameView3D gameView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(Labyrinth.res.layout_labyrinth);

		gameView = (GameView3D) findViewById(Labyrinth.res.id_labyrinth);
		gameView.setParentActivity(this);
		gameView.setVibrator((Vibrator) getSystemService(VIBRATOR_SERVICE));
		gameView.setSettings(getSharedPreferences(Labyrinth.PREF_SETTINGS_FILE, MODE_PRIVATE));
		gameView.startGameThread();
	}

	@Override
	protected void onPause() {
		super.onPause();
		gameView.onPause();
		Acc.getInstance(this).pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings may have changed while another screen was shown.
		gameView.setSettings(getSharedPreferences(Labyrinth.PREF_SETTINGS_FILE, MODE_PRIVATE));
		gameView.onResume();
		Acc.getInstance(this).resume();
	}

	@Override
	protected void onDestroy() {
		gameView.closeDown();
		super.onDestroy();
	}

	/**
	 * A tap on the board.
	 */
	public void pressButton() {
		openOptionsMenu();
	}

	/**
	 * Built each time it opens, since which levels can be reached changes while playing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (!gameView.isFirstLevel()) {
			menu.add(Menu.NONE, MENU_PREVIOUS, Menu.NONE, "Previous level")
					.setIcon(Labyrinth.res.drawable_ico_previous);
		}
		if (!gameView.isLastPlayableLevel()) {
			menu.add(Menu.NONE, MENU_NEXT, Menu.NONE, "Next level")
					.setIcon(Labyrinth.res.drawable_ico_next);
		}
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings")
				.setIcon(Labyrinth.res.drawable_ico_settings);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		if (itemID == MENU_PREVIOUS) {
			PrevLevel();
		} else if (itemID == MENU_NEXT) {
			NextLevel();
		} else if (itemID == MENU_SETTINGS) {
			// Back from settings after a 3D change restarts this level in the new mode.
			Labyrinth.state_bGameIsRunningWhileRunningSettings = true;
			Intent intent = new Intent();
			intent.setClass(this, SettingsScreenActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	public void NextLevel() {
		gameView.NextLevel();
	}

	public void PrevLevel() {
		gameView.PrevLevel();
	}
}
