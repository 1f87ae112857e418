/*
 * Shows the installed level packs in a list and starts the game for the pack the user taps. The
 * packs are loaded by the shared level loader on a low-priority background thread, which then
 * sends an empty message to LoadingHandler; that handler runs on the UI thread, hides the spinner
 * and refreshes the adapter. Tapping a pack whose file is missing offers a custom-level download
 * instead. Otherwise the row is stored in selectedPosition, and the user may first be asked to
 * pick 3D or Classic. onResume uses selectedPosition to copy game progress back into that row, and
 * uses needsUpdate to rebuild the whole list. A long press opens a context menu that deletes a
 * pack's files and its saved progress keys.
 */
package labyrinth.screen.level;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

import labyrinth.Labyrinth;
import labyrinth.game.GameActivity;
import labyrinth.game.GameInfo;
import labyrinth.screen.credits.CreditsScreenActivity;
import labyrinth.screen.level.download.DownloadCustomLevel;
import labyrinth.screen.level.download.DownloadHandler;
import labyrinth.screen.level.download.RemoteLevelScreenActivity;
import labyrinth.screen.settings.SettingsScreenActivity;

/**
 * Show a list of installed level packs.
 * In this viewer the user can select and remove installed levels and download new ones. 
 * 
 */
public class LevelScreenActivity extends Activity implements Runnable, AdapterView.OnItemClickListener, View.OnClickListener  {

    /**
     * Distinct offsets from Menu.FIRST; options-menu and context-menu handlers tell items apart
     * only by these values.
     */
    private static final int MENU_SETTINGS = Menu.FIRST + 1;
    private static final int MENU_CREDITS = Menu.FIRST + 2;
    private static final int MENU_LEVELEDITOR = Menu.FIRST + 3;
    private static final int MENU_LEVELDOWNLOADER = Menu.FIRST + 4;
    private static final int MENU_DELETE = Menu.FIRST + 5;
    private static final int MENU_CANCEL = Menu.FIRST + 6;

    private ListView lv;
    private AbstractLevelLoader ll;
    private LoadingHandler handler;
    private LevelPackAdapter lpa;
    /**
     * -1 means no pack is chosen; onItemClick sets it before starting the game, and onResume uses
     * it and resets it.
     */
    private int selectedPosition;
    /**
     * Set when the remote level screen is opened, so the list is rebuilt when this screen resumes.
     */
    private boolean needsUpdate = false;
    /**
     * The app's private files directory; each pack file is resolved as filePath + "/" +
     * info.getDir().
     */
    private File filePath;
    /**
     * Replaced before each download popup; ShowDownloadPopup and downloadLevel both read it, so it
     * must be set before either runs.
     */
    private DownloadCustomLevel dwnL;


    /**
     * Handler that refreshes the level list when loading is done.
     */
    public LoadingHandler getHandler() {
		return handler;
	}
		

	@Override
	protected void onResume() {
		super.onResume();
		
		// The flag is cleared after launching, so each request starts the game only once.
		if(Labyrinth.state_bShouldStartCurrentLevelOnResume) {
			final Intent intent = new Intent();
			intent.setClass(this, GameActivity.class);
			this.startActivity(intent);
			Labyrinth.state_bShouldStartCurrentLevelOnResume = false;
		}

		// update level progress when we come back from game
		if(selectedPosition != -1) {
			// selectedPosition is the row tapped before the game started; GameInfo holds the
			// progress the game left behind.
			LevelPackInfo info = (LevelPackInfo)lpa.getItem(selectedPosition); 
			info.setCurrentLevel(GameInfo.getCurrentLevel());
			info.setNumCompleted(GameInfo.getNbrLevelsCompleted());   

			lpa.notifyDataSetChanged(); 
			lv.invalidate();
			
			// Clearing needsUpdate here skips the full reload below, because only this one entry's
			// progress changed.
			needsUpdate = false;
			selectedPosition = -1;	
		}
		
		//reload list
		if(needsUpdate) {       	
			// A fresh empty adapter drops the old rows; the loader thread refills it and signals
			// through the handler.
			lpa = new LevelPackAdapter(this, null); 
			lv.setAdapter(lpa);			
        	Thread thread = new Thread(this );
        	thread.setPriority( Thread.MIN_PRIORITY);
        	thread.start();
        	needsUpdate = false;
        }
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(Labyrinth.res.layout_levellist);

		filePath = this.getFilesDir();
		ll = Labyrinth.levelLoader;
		ll.setLevelScreenAdapter(this);
		selectedPosition = -1;

		findViewById(Labyrinth.res.id_listview).setBackgroundColor(Color.BLACK);
		lv = (ListView)findViewById(Labyrinth.res.id_levellistView);
		lv.setBackgroundColor(Color.BLACK);
		lv.setOnItemClickListener(this);

		// The spinner stays visible until notifyItemAdded hides it.
		setProgressBarIndeterminateVisibility(true); // show loading icon
		setTitle("Tap level pack to play");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setupAnimations();

		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(lv);

		// Created on the UI thread before the loader thread starts, because run() uses it; its
		// messages are therefore handled on the main looper.
		handler = new LoadingHandler(this);       	
		lpa = new LevelPackAdapter(this, null); 
		lv.setAdapter(lpa);
		
		
		// load level packs
    	Thread thread = new Thread(this );            	
    	thread.setPriority( Thread.MIN_PRIORITY);
    	thread.start();
		
	}

	/**
	 * Fade and slide animation.
	 */
	private void setupAnimations(){
		// setup animation for ListView
		AnimationSet set = new AnimationSet(true);      
		// Fades each row in from fully transparent to opaque over 100 ms.
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		// Slides each row down from one of its own heights above its slot into place (a Y delta of
		// -1.0 relative to itself).
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(100);      
		set.addAnimation(animation);

		// A delay of 0.5 starts each row half an animation (50 ms) after the previous one.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);     
		lv.setLayoutAnimation(controller);
	}

	/**
	 * Thread for loading installed levels.
	 */
	public void run() {       
		// Runs on the background thread; getData blocks until loading ends, and then one empty
		// message hands control back to the UI thread.
		ll.getData();
		handler.sendEmptyMessage(0);
	}

	/**
	 * Let adapter know that a level has been added.
	 */
	public void notifyItemAdded() {    	
		// Hides the spinner that onCreate turned on.
		setProgressBarIndeterminateVisibility(false); 
		lpa.notifyDataSetChanged();
	}


	/**
	 * Saves the choice as "threeD" in the settings file; onItemClick checks only whether that key
	 * exists, so this popup appears until a choice is made.
	 */
	private void Show3DPopup(){
		new AlertDialog.Builder(this)        
		.setMessage("Do you want to play Labyrinth in Classic mode or 3D?\n\nYou can change this on the\nSettings screen.")

		.setPositiveButton("3D", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {  
				SharedPreferences.Editor p = getBaseContext().getSharedPreferences(
						Labyrinth.PREF_SETTINGS_FILE, Context.MODE_PRIVATE).edit();

				p.putBoolean("threeD", true);  
				p.commit();

				startGame();
			}
		})

		.setNegativeButton("Classic", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences.Editor p = getBaseContext().getSharedPreferences(
						Labyrinth.PREF_SETTINGS_FILE, Context.MODE_PRIVATE).edit();

				p.putBoolean("threeD", false);
				p.commit();

				startGame();
			}
		})

		.show();
	}

	/** Called when clicking on a installed level.
	 * @param v clicked item view
	 * @param row clicked item index counted from top
	 */
	public void onItemClick(AdapterView<?> av, View v, int row, long id) {
		// make sure that we have a valid level pack extracted here, else download it
		LevelPackInfo info = (LevelPackInfo)lpa.getItem(row);
		// If the pack's file is missing, the download popup is offered instead of a game.
		if (!new File(filePath + "/" + info.getDir()).exists()) {
			dwnL = new DownloadCustomLevel(this.getBaseContext());
			ShowDownloadPopup("Create Level", "Download");
		} else {
			// propmt the user with how to play current level pack (3D/classic) 
			SharedPreferences prefs = this.getBaseContext().getSharedPreferences(Labyrinth.PREF_SETTINGS_FILE, Context.MODE_PRIVATE);
			// Stored before either branch, because startGame and onResume both read it.
			this.selectedPosition = row;
			if ( !prefs.contains("threeD") ) {			
				Show3DPopup();
			}
			else {
				startGame();
			}
		}
	}

	/**
	 * Start game by transition to GameActivity
	 */
	private void startGame() {
		// Relies on selectedPosition from onItemClick; GameInfo carries the chosen pack to
		// GameActivity.
		LevelPackInfo info = (LevelPackInfo)lpa.getItem(selectedPosition);
		GameInfo.setCurrentLevelPack(info);
		Intent intent = new Intent();
		intent.setClass(this, GameActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Download custom levels from the remote server and install them. Runs off the UI thread, so
	 * what it shows is handed to the UI thread.
	 */
	public void downloadLevel(){
		DownloadHandler dh = new DownloadHandler();

		// The list, plist and zip downloads run in turn, each only if the step before returned
		// NETWORK_OK, so result keeps the first failing code.
		int result = dwnL.downloadCustomLevelList();

		if(result == DownloadHandler.NETWORK_OK) {
			result = dh.downloadPList(this.getBaseContext(), dwnL.getCustomPListURL(), DownloadCustomLevel.DOWNLOADEDPLISTFILE);
			if(result == DownloadHandler.NETWORK_OK) {
				result = dh.downloadZip(this.getBaseContext(), dwnL.getCustomZipURL(), DownloadCustomLevel.DOWNLOADEDZIPFILE);
				if(result == DownloadHandler.NETWORK_OK) {
					// The pack id is read from the downloaded plist in the files directory and
					// used to set up the pack's progress entries.
					String id = dwnL.GetIDFromLevelPack(filePath + "/" + DownloadCustomLevel.DOWNLOADEDPLISTFILE);
					SharedPreferences settings = getSharedPreferences(Labyrinth.PREF_LEVELPACK_FILE, Context. MODE_PRIVATE);
					dh.initRegistryData(id, settings);

					// load up the downloaded level pack: a new adapter, filled by the loader thread
					runOnUiThread(new Runnable() {
						public void run() {
							lpa = new LevelPackAdapter(LevelScreenActivity.this, null); 
							lv.setAdapter(lpa);
							// Same reload as in onResume: the new adapter is filled by the loader
							// thread.
							new Thread(LevelScreenActivity.this).start();

							lpa.notifyDataSetChanged(); 
							lv.invalidate();
						}
					});
				}
			}
		}

		// Any failing step ends here. NETWORK_NOTFOUND_ERROR gives "No level found"; every other
		// code gives "Connection failed". Both offer the popup again with a "Try again" button.
		if(result != DownloadHandler.NETWORK_OK) {
			String title = "Connection failed";
			if(result == DownloadHandler.NETWORK_NOTFOUND_ERROR) {
				title = "No level found";
			}

			// The anonymous Runnable can only capture a final local, hence the copy.
			final String failedTitle = title;
			runOnUiThread(new Runnable() {
				public void run() {
					ShowDownloadPopup(failedTitle, "Try again");
				}
			});
		}
	}

	/** Called when user click on level creator related item
	 * @param v Not used
	 */
	public void onClick(View v) {   
		// A fresh DownloadCustomLevel supplies the device id that the popup shows.
		dwnL = new DownloadCustomLevel(this.getBaseContext());
		ShowDownloadPopup("Create Level", "Download");
	}

	/**
	 * Popup windows for custom level
	 * @param title Popup title
	 * @param bText Popup button name
	 */
	private void ShowDownloadPopup(String title, String bText) {
		AlertDialog.Builder

		db = new AlertDialog.Builder(this);
		db.setTitle(title); 
		// Reads dwnL.getDeviceID(), so dwnL must already be assigned.
		db.setMessage("Go to http://levels.example on your computer and create or edit your levels. \nThis is your id: " + dwnL.getDeviceID() + " \nWhen done, press download to get the levels.");

		db.setPositiveButton(bText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {  
				// The download waits on the network, so it runs on its own thread.
				new Thread(new Runnable() {
					public void run() {
						downloadLevel();
					}
				}).start();
			}
		});

		// Cancel only dismisses the dialog.
		db.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		db.show();
	}


	/* Add settings, level editor and level downloader to menu */
	public boolean onCreateOptionsMenu(Menu menu) {
		// The list's context is used to load the menu icons.
		Context con = lv.getContext();

		MenuItem item = menu.add(0, MENU_SETTINGS, 0, "Settings");
		item.setIcon(con.getResources().getDrawable(Labyrinth.res.drawable_ico_settings));
		item = menu.add(0, MENU_LEVELEDITOR, 0, "Create your own level");
		item.setIcon(con.getResources().getDrawable(Labyrinth.res.drawable_ico_create_level));
		// The download entry is added only when the loader does not report a lite build.
		if(!ll.isLite()){
			item = menu.add(0, MENU_LEVELDOWNLOADER, 0, "Download more levels");
			item.setIcon(con.getResources().getDrawable(Labyrinth.res.drawable_ico_download_more));
		}

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {  
		int itemID = item.getItemId();   
		Intent intent = new Intent();
		if(itemID == MENU_SETTINGS) {    	   
			intent.setClass(this, SettingsScreenActivity.class);
			this.startActivity(intent);		   
		} else if(itemID == MENU_CREDITS) {    	   
			intent.setClass(this, CreditsScreenActivity.class);
			this.startActivity(intent);		   
		} else if(itemID == MENU_LEVELEDITOR){
			dwnL = new DownloadCustomLevel(this.getBaseContext());
			ShowDownloadPopup("Create Level", "Download");
		} else if(itemID == MENU_LEVELDOWNLOADER) {
			// Set before leaving, so onResume reloads the list when the user returns.
			needsUpdate = true;
			intent.setClass(this, RemoteLevelScreenActivity.class);
			this.startActivity(intent);		   
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Check if levels limit reached
	 * @return true on limit reached, otherwise false
	 */
	public boolean CapLevels(){
		// Delegates to the shared level loader.
		return ll.CapLevels();
	}

	/**
	 * Show context menu
	 */
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Delete Levelpack?");
		menu.add(0, MENU_DELETE, 0, "Delete");
		menu.add(0, MENU_CANCEL, 0, "Cancel");
	}

	/**
	 * Handle action selected from context menu
	 */
	public boolean onContextItemSelected(MenuItem item){
		// True marks this menu's own items as handled; other items go to the superclass.
		boolean returnValue = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		// info.position is the long-pressed row and indexes the current adapter.
		LevelPackInfo lpi = (LevelPackInfo)lpa.getItem(info.position);

		switch(item.getItemId()){
		case MENU_DELETE:
			if(new File(filePath + "/" + lpi.getDir()).exists()) {
				String id = lpi.getId();
				// The plist name comes from the zip name, e.g. "pack.zip" becomes "pack.plist".
				String levelpackPListName = lpi.getDir().replace(".zip", ".plist");

				File fZip = new File(filePath + "/" + lpi.getDir());
				File fPList = new File(filePath + "/" + levelpackPListName);

				if(fZip.exists())
					fZip.delete();
				if(fPList.exists())
					fPList.delete();

				SharedPreferences settings = getSharedPreferences(Labyrinth.PREF_LEVELPACK_FILE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				// Progress keys are the pack id plus a suffix, e.g. id "7" gives "7current",
				// "7numberoflevels" and "7completed".
				editor.remove(id+"current");
				editor.remove(id+"numberoflevels");
				editor.remove(id+"completed");
				editor.commit();

				// Removes only this row from the adapter, without reloading the whole list.
				lpa.removeItem(lpi);
				lpa.notifyDataSetChanged();
				lv.invalidate();
			}
			break;
		case MENU_CANCEL:
			break;
		default:
			returnValue = super.onContextItemSelected(item);
			break;
		}

		return returnValue;
	}


	/**
	 * LoadingHandler uses this to reach whichever adapter is current after a reload.
	 */
	public LevelPackAdapter getLevelPackAdapter() {
		return lpa;
	}
}
