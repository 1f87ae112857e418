/*
 * Shows a full-screen level-completed message with a background chosen by version and screen
 * ratio, the level number and the time taken. Tapping anywhere advances the shared App to the next
 * level, starts it and closes the screen, while back opens the level selection screen.
 */
package labyrinth.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import labyrinth.Labyrinth;
import labyrinth.screen.level.LevelScreenActivity;

public class LevelCompletedScreenActivity extends Activity implements View.OnClickListener {

	
	/** Reference to the central app object */
	private App app;
    
    private View view;

    

    /**
     * Both onPause and onStop clear the App's paused flag.
     */
    @Override
    protected void onPause() {
        app.setPaused(false);
    	super.onPause();
    }
    
    @Override
	protected void onStop() {
        app.setPaused(false);
    	super.onStop();
	}
    
    // called when activity is created
    @Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(Labyrinth.res.layout_levelcompleted);
                
        app = App.getInstance(null);
        
        //Add listener for touch input
        view = findViewById(Labyrinth.res.id_levelcompleted);
        view.setOnClickListener(this);
        

        // Defaults to the 480x854 background, in the lite or full version.
        int bkg_id = Labyrinth.res.drawable_labyrinth_lite_480x854;
        // select background by version and screen ratio
    	if(!Labyrinth.levelLoader.isLite())
    		bkg_id = Labyrinth.res.drawable_labyrinth_full_480x854;
    	
        DisplayMetrics dimension = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dimension);        
    	
		Context con = findViewById(Labyrinth.res.id_imgView).getContext();
		// GraphicsLoader is initialised with the view's context before LoadImage is used.
		GraphicsLoader.getInstance(con);
		
		ImageView imgView = (ImageView) findViewById(Labyrinth.res.id_imgView);
		
		// Ratio is height over width: exactly 1.5, as with 480 over 320, picks 320x480; between
		// 1.3 and 1.4, such as 320 over 240, picks 240x320; anything else, such as 854 over 480,
		// keeps 480x854.
		float screenRatio = (float) dimension.heightPixels/dimension.widthPixels;
		if(screenRatio==1.5f) {
			if(Labyrinth.levelLoader.isLite())
	    		bkg_id = Labyrinth.res.drawable_labyrinth_lite_320x480;
			else
				bkg_id = Labyrinth.res.drawable_labyrinth_full_320x480;
		}
		else if(screenRatio < 1.4f && screenRatio > 1.3f) {
			if(Labyrinth.levelLoader.isLite())
	    		bkg_id = Labyrinth.res.drawable_labyrinth_lite_240x320;
			else
				bkg_id = Labyrinth.res.drawable_labyrinth_full_240x320;
		}

		imgView.setImageBitmap(GraphicsLoader.LoadImage(bkg_id));
        


        TextView text = (TextView)findViewById(Labyrinth.res.id_levelcompletedtext);
        CompletedLevelInfo levelResult = app.App_Ext_GetCompletedLevelInfo();
        DecimalFormat df = new DecimalFormat("0.00");
		// The stored level number is zero-based, hence the +1; the time shows two decimals, so
		// 12.3456 prints as 12.35.
		text.setText(
				"Congratulations!\nYou completed level " + (levelResult.iLevelNbr+1) + ".\n" +
				"It took " + df.format(levelResult.completedTime) + "s.\n\nTap the screen for the next level");		
    }

    /** catch the press on the back key */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        Intent intent = new Intent();
	        intent.setClass(this, LevelScreenActivity.class);
	        // CLEAR_TOP removes activities above the level screen if it is already on the stack.
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        return false;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		// current level has been completed succesfully

		// start next level
		app.setPaused(false);
		app.App_Ext_IncCurLevelNbr();
		app.App_Ext_StartLevel(System.currentTimeMillis());
		
		finish();
	}
}
