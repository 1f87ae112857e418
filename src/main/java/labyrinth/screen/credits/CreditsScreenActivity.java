/*
 * Opens a full-screen screen with no title bar and shows the credits layout from the app's
 * resource table.
 */
package labyrinth.screen.credits;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import labyrinth.Labyrinth;

/**
 * Shows the credits text of the layout "credits".
 */
public class CreditsScreenActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(Labyrinth.res.layout_credits);
	}
}
