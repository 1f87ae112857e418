/*
 * Main menu screen shared by the lite and full builds: subclasses supply the level loader and
 * resources, and isLite picks the layout, background and banner button. onCreate sizes the game
 * before GraphicsLoader is created. It stores the display size, letterboxes a render area in
 * calcScaleFactor and rounds that up to power-of-two texture sizes, all in global Labyrinth
 * fields. The start button, the banner and the options menu lead to the level screen, the store
 * page, settings or credits. On first launch default preferences are written.
 */
package labyrinth.screen.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import labyrinth.AbstractResources;
import labyrinth.Labyrinth;
import labyrinth.game.GraphicsLoader;
import labyrinth.screen.credits.CreditsScreenActivity;
import labyrinth.screen.level.AbstractLevelLoader;
import labyrinth.screen.level.LevelScreenActivity;
import labyrinth.screen.settings.SettingsScreenActivity;

public abstract class MainScreenActivity extends Activity implements
      LabyrinthButtonCallback 
{
   /**
    * WebViewController lets only webViewURL load inside its WebView; any other URL is sent to an
    * outside app.
    */
   static final String webViewURL = "http://game.example/Android/GamePage/Labyrinth.html";
   static final String webViewURLLITE = "http://game.example/Android/GamePageLite/Labyrinth.html";
   private static final int MENU_SETTINGS = 2;
   private static final int MENU_CREDITS = 3;
   private static final int MENU_START = 4;

   private LabyrinthButton bt_start;
   private LabyrinthButton bt_banner;

   @Override
   protected void onResume() {
      super.onResume();
   }

   /** Called when the activity is first created. */
   @Override
   public void onCreate(final Bundle icicle) {
      super.onCreate(icicle);

      // getSensors returns a bitmask; a missing accelerometer bit only brings up a notice whose OK
      // does nothing, and setup goes on.
      SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
      if ((sm.getSensors() & SensorManager.SENSOR_ACCELEROMETER) != SensorManager.SENSOR_ACCELEROMETER) {
         new AlertDialog.Builder(this).setTitle("Labyrinth").setMessage(
               "No accelerometer found.").setNegativeButton("OK",
               new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                  }
               }).show();
      }

      getLevelLoader();
      // Runs before any layout or drawable below is looked up through Labyrinth.res.
      getRes().init();

      // Must come before setContentView, which Android requires for window features.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

      if (getLevelLoader().isLite()) {
         this.setContentView(Labyrinth.res.layout_mainlite);
      } else {
         this.setContentView(Labyrinth.res.layout_main);
      }

      // Default background is the 480x854 art; the aspect checks below may swap in a smaller one.
      int bkg_id = Labyrinth.res.drawable_labyrinth_lite_480x854;
      if (!getLevelLoader().isLite())
         bkg_id = Labyrinth.res.drawable_labyrinth_full_480x854;

      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      Labyrinth.windowWidth = dm.widthPixels;
      Labyrinth.windowHeight = dm.heightPixels;
      // Fills the global render fields from the full display size, ahead of GraphicsLoader being
      // created on the next lines.
      calcScaleFactor(0, 0, dm.widthPixels, dm.heightPixels);

      Context con = findViewById(Labyrinth.res.id_imgView)
            .getContext();
      GraphicsLoader.getInstance(con);

      ImageView imgView = (ImageView) findViewById(Labyrinth.res.id_imgView);
      // Height over width picks the art: exactly 1.5 (a 320x480 display) gives the 320x480 art,
      // between 1.3 and 1.4 (240x320, about 1.33) gives the 240x320 art, and anything else, such
      // as 854/480 of about 1.78, keeps 480x854.
      float ratio = (float) dm.heightPixels / dm.widthPixels;
      if (ratio == 1.5f) {
         if (getLevelLoader().isLite())
            bkg_id = Labyrinth.res.drawable_labyrinth_lite_320x480;
         else
            bkg_id = Labyrinth.res.drawable_labyrinth_full_320x480;
      } else if (ratio < 1.4f && ratio > 1.3f) {
         if (getLevelLoader().isLite())
            bkg_id = Labyrinth.res.drawable_labyrinth_lite_240x320;
         else
            bkg_id = Labyrinth.res.drawable_labyrinth_full_240x320;
      }
      imgView.setImageBitmap(GraphicsLoader.LoadImage(bkg_id));

      // Stretches the background over the whole frame.
      FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT);
      imgView.setLayoutParams(flp2);
      imgView.forceLayout();     

      TextView introText = (TextView) findViewById(Labyrinth.res.id_introText);
      introText.setVisibility(TextView.VISIBLE);
      introText
      .setText("Please hold your phone parallel\nto the floor and tilt it slightly to control the game.");
      TextView linkText = (TextView) findViewById(Labyrinth.res.id_linkText);
      if (getLevelLoader().isLite())
         linkText.setVisibility(TextView.INVISIBLE);
      else
         linkText.setVisibility(TextView.INVISIBLE);

      bt_start = (LabyrinthButton) findViewById(Labyrinth.res.id_btStart);
      bt_start.setBackgroundDrawable(getResources().getDrawable(
            Labyrinth.res.drawable_start_big));
      bt_start.setDrawables(Labyrinth.res.drawable_start_big,
            Labyrinth.res.drawable_start_big_nedtryckt);
      bt_start.setClickable(true);
      bt_start.setCallback(this);

      if (getLevelLoader().isLite()) {
         bt_banner = (LabyrinthButton) findViewById(Labyrinth.res.id_Banner);
         bt_banner.setVisibility(View.INVISIBLE);
      }
      // FULL VERSION KNAPP
      if (getLevelLoader().isLite()) {
         bt_banner = (LabyrinthButton) findViewById(Labyrinth.res.id_Banner);

         bt_banner.setDrawables(Labyrinth.res.drawable_full_version,
               Labyrinth.res.drawable_full_version_down);
         bt_banner.setCallback(this);
         bt_banner.setBackgroundDrawable(getResources().getDrawable(
               Labyrinth.res.drawable_full_version));
         bt_banner.setClickable(true);
         bt_banner.setVisibility(View.VISIBLE);
      }
      firstTime();

   }

   /**
    * Returns true only on the first run: first_time reads false until this block stores it along
    * with default input_mode, time, sound and offset values.
    */
   private boolean firstTime() {
      SharedPreferences settings = getSharedPreferences(
            Labyrinth.PREF_SETTINGS_FILE, Context.MODE_PRIVATE);
      boolean hasRunBefore = settings.getBoolean("first_time", false);
      if (!hasRunBefore) {
         // inititera variabler i preferences men bara en g?ng.
         SharedPreferences.Editor editor = settings.edit();
         editor.putBoolean("first_time", true);
         editor.putInt("input_mode", 2);
         editor.putBoolean("time", false);
         editor.putBoolean("sound", true);
         editor.putFloat("offsety", 0f);
         editor.putFloat("offsetx", 0f);

         // commit writes the values to storage before returning.
         editor.commit();
      }
      return !hasRunBefore;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      Context con = findViewById(Labyrinth.res.id_introText)
            .getContext();

      MenuItem item;
      item = menu.add(Menu.NONE, MENU_START, Menu.NONE, "Start");
      item.setIcon(con.getResources().getDrawable(
            Labyrinth.res.drawable_ico_start));
      item = menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings");
      item.setIcon(con.getResources().getDrawable(
            Labyrinth.res.drawable_ico_settings));
      item = menu.add(Menu.NONE, MENU_CREDITS, Menu.NONE, "Credits");
      item.setIcon(con.getResources().getDrawable(
            Labyrinth.res.drawable_ico_credits));

      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Opens level selection; both the start button and the Start menu item come here.
    */
   void StartGame() {
      Intent intent = new Intent();
      intent.setClass(this, LevelScreenActivity.class);
      startActivity(intent);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      final int itemID = item.getItemId();
      final Intent intent = new Intent();

      if (itemID == MENU_SETTINGS) {
         intent.setClass(this, SettingsScreenActivity.class);
         startActivity(intent);
      } else if (itemID == MENU_CREDITS) {
         intent.setClass(this, CreditsScreenActivity.class);
         startActivity(intent);
      } else if (itemID == MENU_START) {
         StartGame();
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * In the full build bt_banner stays null, so only bt_start can match here.
    */
   public void onLButtonClicked(View v) {
      if (v == bt_start) {
         StartGame();
      } else if (v == bt_banner) {

         // Opens the store page for the full version; the catch keeps the screen running when no
         // app handles market links.
         try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                  .parse("market://details?id=com.example.fullversion"));
            startActivity(intent);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Fits the level into the screen. When the long-to-short side ratio is above 1.5 the long side
    * is cut, and when it is below 1.5 the short side is, each using the LEVEL_WIDTH:LEVEL_HEIGHT
    * proportions. The offset centres what remains, truncated to whole pixels. E.g. 480x854
    * portrait: 854/480 is about 1.78, so height becomes 480 * LEVEL_HEIGHT / LEVEL_WIDTH and offY
    * gets half the leftover. A ratio of exactly 1.5 keeps the full size.
    */
   public void calcScaleFactor(int offX, int offY, int width, int height) {
      if (width <= height) {
         if (height * 1.0f / width > 1.5) {
            float realHeight = width * Labyrinth.LEVEL_HEIGHT * 1.0f / Labyrinth.LEVEL_WIDTH;
            offY += (height - realHeight) / 2.0f;
            height = (int) realHeight;
         } else if (height * 1.0f / width < 1.5) {
            float realWidth = height * Labyrinth.LEVEL_WIDTH * 1.0f / Labyrinth.LEVEL_HEIGHT;
            offX += (width - realWidth) / 2.0f;
            width = (int) realWidth;
         }
      } else {
         // Landscape swaps the proportions: the level's height runs along the screen's width.
         if (width * 1.0f / height > 1.5) {
            float realWidth = height * Labyrinth.LEVEL_HEIGHT * 1.0f / Labyrinth.LEVEL_WIDTH;
            offX += (width - realWidth) / 2.0f;
            width = (int) realWidth;
         } else if (width * 1.0f / height < 1.5) {
            float realHeight = width * Labyrinth.LEVEL_WIDTH * 1.0f / Labyrinth.LEVEL_HEIGHT;
            offY += (height - realHeight) / 2.0f;
            height = (int) realHeight;
         }
      }
      Labyrinth.renderOffsetX = offX;
      Labyrinth.renderOffsetY = offY;
      Labyrinth.renderWidth = width;
      Labyrinth.renderHeight = height;
      // Scale is render pixels per level unit along the width.
      Labyrinth.renderScale = Labyrinth.renderWidth / (float) Labyrinth.LEVEL_WIDTH;

      // Texture size: render size rounded up to powers of two
      Rect r = getPowSize(Labyrinth.renderWidth, Labyrinth.renderHeight);
      Labyrinth.powWidth = r.right;
      Labyrinth.powHeight = r.bottom;
   }

   /**
    * Smallest power of two not below each side, e.g. 480 gives 512 and 854 gives 1024; a side of 0
    * or less gives 1.
    */
   public Rect getPowSize(int width, int height) {
      int rectWidth = 1;
      int rectHeight = 1;

      while (width > rectWidth) {
         rectWidth *= 2;
      }
      while (height > rectHeight) {
         rectHeight *= 2;
      }

      return new Rect(0, 0, rectWidth, rectHeight);
   }

   public abstract AbstractLevelLoader getLevelLoader();

   public abstract AbstractResources getRes();
}
