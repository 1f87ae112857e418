/*
 * Shows the end-of-pack screen with a background picked for the screen's aspect ratio and the time
 * the last level took. In the lite build it shows two buttons, continue and a banner to the full
 * version, and reports their presses through onLButtonClicked. In the full build the buttons are
 * hidden and a tap anywhere on the layout's root view goes to onClick. Both paths close the screen
 * with finish(), except the banner, which opens a store page.
 */
package labyrinth.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import labyrinth.Labyrinth;
import labyrinth.screen.main.LabyrinthButton;
import labyrinth.screen.main.LabyrinthButtonCallback;

public class LevelPackCompletedScreenActivity extends Activity  implements View.OnClickListener, LabyrinthButtonCallback
{	
	private App app;

	private LabyrinthButton bt_banner;
	private LabyrinthButton bt_start;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);               

		setContentView(Labyrinth.res.layout_packcompleted);
		View v = findViewById(Labyrinth.res.id_packcompleted);

		app = App.getInstance(null);
		
		int drawable_id;

		//Set background
		drawable_id = Labyrinth.res.drawable_labyrinth_lite_480x854;
		// The 854-by-480 image is the fallback for any ratio the two checks below don't match,
		// e.g. 854/480 ≈ 1.78.
		if(!Labyrinth.levelLoader.isLite()) drawable_id = Labyrinth.res.drawable_labyrinth_full_480x854;
		ImageView imgView = (ImageView) findViewById(Labyrinth.res.id_imgView);

		// Height over width, so portrait screens give values above 1: 480/320 gives exactly 1.5,
		// and 320/240 ≈ 1.333 falls in the open range (1.3, 1.4).
		float ratio = (float) Labyrinth.windowHeight / Labyrinth.windowWidth;	
		if(ratio == 1.5f)
		{
			if(Labyrinth.levelLoader.isLite())
				drawable_id = Labyrinth.res.drawable_labyrinth_lite_320x480;
			else
				drawable_id = Labyrinth.res.drawable_labyrinth_full_320x480;
		}
		else if (ratio < 1.4f && ratio > 1.3f)
		{
			if(Labyrinth.levelLoader.isLite())
				drawable_id = Labyrinth.res.drawable_labyrinth_lite_240x320;
			else
				drawable_id = Labyrinth.res.drawable_labyrinth_full_240x320;
		}
			
		imgView.setImageBitmap(GraphicsLoader.LoadImage(drawable_id));
		
		// completedTime is printed with two decimals, so 12.3456 shows as "12.35s".
		CompletedLevelInfo info = app.App_Ext_GetCompletedLevelInfo();

		DecimalFormat dec = new DecimalFormat("0.00");
		TextView textV = (TextView) findViewById(Labyrinth.res.id_levelpackcompletedtext);
		textV.setText("Congratulations!\n\n" +
					"You have completed this level pack.\n" +
					"The level took " + dec.format(info.completedTime) + "s. \n\n" +
					" Tap the screen to continue.");
		
		bt_banner = (LabyrinthButton) findViewById(Labyrinth.res.id_Banner);
		bt_start = (LabyrinthButton) findViewById(Labyrinth.res.id_btStart);
		
		if(Labyrinth.levelLoader.isLite())
		{

			textV.setText("Congratulations!\n\n" +
						"You have completed Labyrinth Lite.\n" +
						"The level took " + dec.format(info.completedTime) + "s.");
			bt_banner.setDrawables(Labyrinth.res.drawable_full_version, Labyrinth.res.drawable_full_version_down);
			bt_banner.setBackgroundDrawable(getResources().getDrawable(Labyrinth.res.drawable_full_version));
			
			// The buttons report presses through LabyrinthButtonCallback rather than
			// View.OnClickListener, so they end up in onLButtonClicked and not in onClick.
			bt_banner.setCallback(this);

			
			bt_banner.setClickable(true);
			bt_banner.setVisibility(LabyrinthButton.VISIBLE);
			
			bt_start.setDrawables(Labyrinth.res.drawable_bt_continue, Labyrinth.res.drawable_bt_continue_down);
			bt_start.setBackgroundDrawable(getResources().getDrawable(Labyrinth.res.drawable_bt_continue));
			
			bt_start.setCallback(this);

			bt_start.setClickable(true);
			bt_start.setVisibility(LabyrinthButton.VISIBLE);
		}
		else
		{
			textV.setText("Congratulations!\n\n" +
					"You have completed this level pack.\n" +
					"The level took " + dec.format(info.completedTime) + "s. \n\n" +
					" Tap the screen to continue.");
			// Only the full build listens on the root view, so in the lite build a tap outside the
			// two buttons does nothing.
			v.setOnClickListener(this);
			
			bt_banner.setVisibility(LabyrinthButton.INVISIBLE);
			bt_start.setVisibility(LabyrinthButton.INVISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		finish();
	}

	@Override
	public void onLButtonClicked(View v)
	{
		// The views are matched by reference against the two buttons found in onCreate; any other
		// view is ignored.
		if(v == bt_start)
		{
			finish();
		}
		else if(v == bt_banner)
		{
			// ACTION_VIEW on a market: URI hands the request to whatever app handles that scheme,
			// and this screen stays open underneath.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.labyrinth.full"));
			startActivity(intent);
		}
	}
}
