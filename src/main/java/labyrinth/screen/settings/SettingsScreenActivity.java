/*
 * Runs the settings screen. Three checkboxes write the vibrate, sound and 3D flags to the shared
 * settings file as soon as they change, and the calibrate button has the embedded CalibrationView
 * store new tilt offsets. The accelerometer singleton is paused and resumed along with the
 * activity. On Back, if a game was running when settings opened and 3D was toggled, the level
 * screen is brought back with a flag asking it to restart the current level. Otherwise the
 * running-game flag is cleared and default Back handling applies.
 */
package labyrinth.screen.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import labyrinth.Labyrinth;
import labyrinth.input.Acc;
import labyrinth.screen.level.LevelScreenActivity;

public class SettingsScreenActivity extends Activity implements View.OnClickListener {
	
	private CalibrationView calView;
	/**
	 * Set by the 3D listener when the user changes 3D; decides whether Back restarts the running
	 * level.
	 */
	private boolean hasChanged3d = false;
	
	/**
	 * Each listener commits at once, so a change is stored even if the screen is left without any
	 * further action.
	 */
	private CompoundButton.OnCheckedChangeListener vibrateListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences settings = getSharedPreferences(Labyrinth.PREF_SETTINGS_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("vibrate", isChecked);
			editor.commit();
		}
	};
	
	private CompoundButton.OnCheckedChangeListener soundListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences settings = getSharedPreferences(Labyrinth.PREF_SETTINGS_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("sound", isChecked);
			editor.commit();
		}
	};
	
	private CompoundButton.OnCheckedChangeListener threeDListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			hasChanged3d = true;
			SharedPreferences settings = getSharedPreferences(Labyrinth.PREF_SETTINGS_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("threeD", isChecked);
			editor.commit();
		}
	};
	   
	@Override
	public void onCreate(Bundle icicle) {
	        super.onCreate(icicle);        

	        hasChanged3d = false;
	        
	        // set up requests and stuff
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // Together with the no-title request above, which must come before setContentView,
	        // this gives the screen the full display.
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

	        
	        setContentView(Labyrinth.res.layout_settings);
	        
	        
	        Button butCalibrate = (Button) this.findViewById(Labyrinth.res.id_butCalibrate);
	        butCalibrate.setOnClickListener(this);
	        
	        CheckBox chkVibrate = (CheckBox) this.findViewById(Labyrinth.res.id_chkVibrate);
	        chkVibrate.setOnCheckedChangeListener(vibrateListener);
	        
	        CheckBox chkSound = (CheckBox) this.findViewById(Labyrinth.res.id_chkSound);
	        chkSound.setOnCheckedChangeListener(soundListener);
	        
	        CheckBox chk3D = (CheckBox) this.findViewById(Labyrinth.res.id_chk3D);
	        chk3D.setOnCheckedChangeListener(threeDListener);
	        
	        // The CalibrationView is inflated from the layout, so its constructor has already
	        // loaded its bitmaps and registered its surface callback.
	        calView = (CalibrationView) this.findViewById(Labyrinth.res.id_cview);
	        
	        
	        // Missing keys default to on for all three flags and to zero for both calibration
	        // offsets.
	        SharedPreferences settings = this.getSharedPreferences(Labyrinth.PREF_SETTINGS_FILE, Context.MODE_PRIVATE);
	        
	        // Listeners are attached before these calls, so a stored value that differs from the
	        // layout's initial state fires them, rewriting the same value; the 3D listener's
	        // hasChanged3d is cleared again, since showing the setting changes nothing.
	        chkVibrate.setChecked( settings.getBoolean("vibrate", true) );
	        chkSound.setChecked( settings.getBoolean("sound", true) );
	        chk3D.setChecked( settings.getBoolean("threeD", true) );
	        hasChanged3d = false;
	        // Passing the saved offsets makes the bubbles reflect the last calibration rather than
	        // the raw reading.
	        calView.setOffset(settings.getFloat("offsetx", 0f), settings.getFloat("offsety", 0f));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the shared Acc singleton while this screen is in the background; onResume resumes
		// it.
		Acc.getInstance(this).pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Acc.getInstance(this).resume();
	}

	@Override
	public void onClick(View view) {
		SharedPreferences settings = this.getSharedPreferences(Labyrinth.PREF_SETTINGS_FILE, Context.MODE_PRIVATE);		
		// The offsets come from the view's own filtered reading at the moment of the click.
		calView.calibrate(settings);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // All three conditions are needed; without a running game or a 3D change, Back behaves
	    // normally.
	    if (keyCode == KeyEvent.KEYCODE_BACK && Labyrinth.state_bGameIsRunningWhileRunningSettings && hasChanged3d) {
	        // Handle the back button
	   
		    Labyrinth.state_bShouldStartCurrentLevelOnResume = true;
		    // The running-game flag is cleared on both branches.
		    Labyrinth.state_bGameIsRunningWhileRunningSettings = false;
		    Intent intent = new Intent();
		    intent.setClass(SettingsScreenActivity.this, LevelScreenActivity.class);
		    // CLEAR_TOP clears the activities above an existing LevelScreenActivity in the task,
		    // this one included.
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
	    	// Returns false without calling super, so the default Back handling does not also run.
	    	return false;
	    } else {
	    	Labyrinth.state_bGameIsRunningWhileRunningSettings = false;
	    	return super.onKeyDown(keyCode, event);
	    }
	}
}
