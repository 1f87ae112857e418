/*
 * Lists the level packs offered by the level server and downloads them, either one tapped pack or
 * every listed pack at once. onCreate builds the list and starts a low-priority thread that hands
 * the shared adapter to RemoteLevelList.downloadLevelList. Each download then runs on its own
 * worker thread. Workers do not touch views directly: they post codes to a RemoteLoadingHandler,
 * which calls back into this activity on the UI thread to refresh rows, close the progress dialog
 * or show an alert. A pack whose files all arrive gets registry data written and its row dropped.
 */
package labyrinth.screen.level.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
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

import java.net.MalformedURLException;
import java.net.URL;

import labyrinth.Labyrinth;
import labyrinth.screen.level.LevelPackAdapter;
import labyrinth.screen.level.LevelPackInfo;
import labyrinth.screen.level.LoadingHandler;

public class RemoteLevelScreenActivity extends Activity implements Runnable, AdapterView.OnItemClickListener
{
   /**
    * Base URL; each pack's zip and plist file names are appended to it, e.g. a pack whose dir is
    * pack1.zip is fetched from DOWNLOAD_PATH + "pack1.zip" and DOWNLOAD_PATH + "pack1.plist".
    */
   private static final String DOWNLOAD_PATH = "http://game.example/levels/";
   private static final int MENU_DOWNLOAD_ALL = 2;
   /**
    * Dialog ids passed to showDialog and matched again in onCreateDialog to choose the message
    * text.
    */
   private static final int PROGRESSDIALOG_DOWNLOAD_ALL = 1;
   private static final int PROGRESSDIALOG_DOWNLOAD_ONE = 2; 
   /**
    * Shown when a single download fails, or when packs remain listed after Download All.
    */
   private static final String DOWNLOAD_FAILED = "Could not connect to level server";

   private RemoteLevelList dwnL;
   private LevelPackAdapter lpa;
   private LoadingHandler handler;
   private ListView lv;
   private RemoteLoadingHandler rlh;
   /**
    * Holds the ProgressDialog most recently built by onCreateDialog; notifyItemRemoved and
    * setDownloadingAllFinished dismiss it through this field, so a dialog must have been created
    * before either runs.
    */
   private ProgressDialog dialog;
   
   public LoadingHandler getHandler()
   {
      return handler;
   }

   public LevelPackAdapter getLevelPackAdapter()
   {
      return lpa;
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle icicle)
   {
      super.onCreate(icicle);

      lv = new ListView(getBaseContext());
      lv.setBackgroundColor(Color.BLACK);     
      lv.setOnItemClickListener(this);

      // Window features must be requested before setContentView below or Android throws; this one
      // enables the title-bar spinner used while loading.
      this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      this.setTitle("Tap level pack to download");            
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

      setupAnimations();

      // This one adapter instance is read by onItemClick and AllDownloader and is also passed to
      // the list download.
      lpa = new LevelPackAdapter(this, null); 

      lv.setAdapter(lpa);
      this.setContentView(lv);

      // Built here on the UI thread, so messages posted from the worker threads are handled on the
      // UI thread.
      rlh = new RemoteLoadingHandler(this);
      dwnL = new RemoteLevelList();
      dwnL.setHandler(rlh);

      // The spinner stays on until LOADING_FINISHED reaches setLoadingFinished.
      setProgressBarIndeterminateVisibility(true);
      // Fetching the pack list waits on the network, so it runs off the UI thread through this
      // activity's run().
      Thread t = new Thread(this);     
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();      
   }

   /**
    * Each row fades in over 100 ms while sliding down from one row height above its place; the 0.5
    * delay starts each row 50 ms (half of 100 ms) after the one before, so rows cascade in.
    */
   private void setupAnimations()
   {
      AnimationSet set = new AnimationSet(true);

      Animation animation = new AlphaAnimation(0.0f, 1.0f);
      animation.setDuration(100);
      set.addAnimation(animation);

      animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
      );
      animation.setDuration(100);
      set.addAnimation(animation);

      LayoutAnimationController controller =
         new LayoutAnimationController(set, 0.5f);
      lv.setLayoutAnimation(controller);
   }   

   /**
    * Runs on the thread started in onCreate; results come back through the handler set on dwnL.
    */
   public void run()
   {
      dwnL.downloadLevelList(lpa, this);
   }

   /**
    * Reached from the handler on NOTIFY_ITEM, right after the adapter's notifyAdd.
    */
   public void notifyItemAdded()
   {
      lpa.notifyDataSetChanged();
   }

   /**
    * Handles a successful single download: drops the pack's row, redraws the list and closes the
    * progress dialog.
    */
   public void notifyItemRemoved(LevelPackInfo lpi)
   {    
      lpa.removeItem(lpi);
      lpa.notifyDataSetChanged();  
      dialog.dismiss();
   }

   /**
    * Opens the progress dialog and downloads the tapped pack on a new thread; the row goes away
    * only when the worker reports success.
    */
   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      LevelPackInfo lpi = (LevelPackInfo)lpa.getItem(position);

      this.showDialog(PROGRESSDIALOG_DOWNLOAD_ONE);

      OneDownloader dwn = new OneDownloader(lpi, rlh);
      (new Thread(dwn)).start();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      Context con = lv.getContext(); 

      MenuItem item = menu.add(Menu.NONE, MENU_DOWNLOAD_ALL, Menu.NONE, "Download All");         
      item.setIcon(con.getResources().getDrawable(
            Labyrinth.res.drawable_ico_download_all));

      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Download All turns on the spinner and the all-packs dialog, then walks every listed pack on a
    * worker thread; setDownloadingAllFinished undoes both.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getItemId() == MENU_DOWNLOAD_ALL)
      {
         setProgressBarIndeterminateVisibility(true);
         AllDownloader dwnc = new AllDownloader();
         dwnc.setLoadingHandler(rlh);
         (new Thread(dwnc)).start();

         this.showDialog(PROGRESSDIALOG_DOWNLOAD_ALL);      
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Called by showDialog the first time each id is used; both ids share this setup and differ
    * only in message, and any other id gets none. Being cancelable, the dialog can be closed with
    * back while the worker keeps running.
    */
   protected Dialog onCreateDialog(int id) 
   {
      dialog = new ProgressDialog(this);      
      dialog.setTitle("Labyrinth");   
      dialog.setIndeterminate(true);      
      dialog.setCancelable(true);

      if (id == PROGRESSDIALOG_DOWNLOAD_ALL)
         dialog.setMessage("Downloading all levels...");   
      else if (id == PROGRESSDIALOG_DOWNLOAD_ONE)
         dialog.setMessage("Downloading level...");

      return dialog;
   }

   /**
    * Downloads every pack still in the adapter, one after another, on the thread it is given.
    */
   public class AllDownloader implements Runnable
   {
      private RemoteLoadingHandler rlh;

      public void run()  
      {
         DownloadHandler dh = new DownloadHandler();
         Context con = getBaseContext();

         SharedPreferences settings = 
            getSharedPreferences(Labyrinth.PREF_LEVELPACK_FILE, Context.MODE_PRIVATE);   

         // Walks from the last index down because successful packs are removed from the adapter as
         // it goes; removing index i leaves indices 0 to i-1 in place, so packs not yet visited
         // keep their positions.
         for (int i=lpa.getCount()-1; i>=0; i--)
         {
            final LevelPackInfo lpi = (LevelPackInfo)lpa.getItem(i);            
            String levelpackZip = lpi.getDir();
            // The plist name is the zip name with .zip swapped for .plist, e.g. pack1.zip gives
            // pack1.plist.
            String levelpackPList = levelpackZip.replace(".zip",".plist");

            try 
            {
               // A pack that fails to download stays listed and unregistered.
               if (dh.downloadPList(con, 
                     new URL(DOWNLOAD_PATH + levelpackPList), levelpackPList) != DownloadHandler.NETWORK_OK
                     || dh.downloadZip(con, 
                     new URL(DOWNLOAD_PATH + levelpackZip), levelpackZip) != DownloadHandler.NETWORK_OK)
                  continue;

               // Registry data for the pack id is written into the level-pack preferences only
               // once both files arrived.
               dh.initRegistryData(lpi.getId(), settings);

               // The list's rows change on the UI thread only.
               runOnUiThread(new Runnable()
               {
                  public void run()
                  {
                     lpa.removeItem(lpi);
                  }
               });
               // NOTIFY_ITEM makes the handler redraw the list on the UI thread.
               rlh.sendEmptyMessage(RemoteLoadingHandler.NOTIFY_ITEM);
            } 
            catch (MalformedURLException e) 
            {
               // A malformed URL skips only this pack; the loop carries on with the next index.
               e.printStackTrace();
            }
         } 

         // Sent once after the loop whatever the results, so the dialog and spinner get cleared.
         rlh.sendEmptyMessage(RemoteLoadingHandler.DOWNLOADING_FINISHED);
      }

      public void setLoadingHandler(RemoteLoadingHandler rlh)
      {
         this.rlh = rlh;
      }
   }  

   /**
    * Downloads one pack; the activity learns the outcome from the single message posted at the end
    * of run.
    */
   public class OneDownloader implements Runnable
   {
      private LevelPackInfo lpi;
      private RemoteLoadingHandler rlh; 

      public OneDownloader(LevelPackInfo lpi, RemoteLoadingHandler rlh)
      {
         this.lpi = lpi;
         this.rlh = rlh; 
      }

      public void run()
      {
         DownloadHandler dh = new DownloadHandler();
         Context con = getBaseContext();

         SharedPreferences settings = 
            getSharedPreferences(Labyrinth.PREF_LEVELPACK_FILE, Context.MODE_PRIVATE);  

         String levelpackZip = lpi.getDir();
         String levelpackPList = levelpackZip.replace(".zip",".plist");

         runOnUiThread(new Runnable()
         {
            public void run()
            {
               showDialog(PROGRESSDIALOG_DOWNLOAD_ONE);
            }
         });
         
         // Starting from an error code means a malformed URL, which skips both downloads, ends as
         // a failure.
         int result = DownloadHandler.NETWORK_NONETWORK_ERROR;
         try 
         {
            // Zip first, then after a one-second pause the plist; the plist is fetched and
            // registry data written only if each step before returned NETWORK_OK.
            result = dh.downloadZip(con, 
                  new URL(DOWNLOAD_PATH + levelpackZip), levelpackZip);
            try 
            {
               Thread.sleep(1000);
            } 
            catch (InterruptedException e) 
            {
               e.printStackTrace();
            }
            
            if (result == DownloadHandler.NETWORK_OK)
               result = dh.downloadPList(con, 
                     new URL(DOWNLOAD_PATH + levelpackPList), levelpackPList);
                       
            if (result == DownloadHandler.NETWORK_OK)
               dh.initRegistryData(lpi.getId(), settings);  
         } 
         catch (MalformedURLException e) 
         {
            e.printStackTrace();
         }

         // Success sends the pack itself so notifyItemRemoved can drop its row; failure replaces
         // it with the error text for showError.
         Message msg = new Message();
         msg.what = RemoteLoadingHandler.NOTIFY_ITEM_REMOVED;
         msg.obj = lpi;
         // A failed download keeps its row and says so.
         if (result != DownloadHandler.NETWORK_OK)
         {
            msg.what = RemoteLoadingHandler.ERROR_MESSAGE;
            msg.obj = DOWNLOAD_FAILED;
         }
         rlh.sendMessage(msg);
      }
   }   

   /**
    * Reached through LOADING_FINISHED; stops the title-bar spinner.
    */
   public void setLoadingFinished() 
   {
      setProgressBarIndeterminateVisibility(false);     
   } 

   /**
    * End of Download All: an empty adapter means every pack succeeded, so the done text is shown,
    * otherwise the failure text.
    */
   public void setDownloadingAllFinished() 
   {
      setProgressBarIndeterminateVisibility(false);   
      dialog.dismiss();
      // Packs that failed to download are still listed.
      showError(lpa.getCount() == 0 ? "All levels downloaded. \nCheck back later for more." : DOWNLOAD_FAILED);      
   }  

   /**
    * Non-cancelable alert whose only button finishes the activity, so every message shown here
    * also closes the download screen.
    */
   public void showError(String s)
   {
      new AlertDialog.Builder(this)
      .setTitle("Labyrinth")
      .setCancelable(false)
      .setMessage(s)
      .setNegativeButton("OK", new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int whichButton)
         {
            finish();
         }
      }).show();
   }   
}
