/*
 * Carries results from the download threads back to RemoteLevelScreenActivity: workers post one of
 * the five codes below, and handleMessage, run on the thread whose looper this handler was built
 * on, calls the matching activity method.
 */
package labyrinth.screen.level.download;

import android.os.Handler;
import android.os.Message;

import labyrinth.screen.level.LevelPackInfo;

public class RemoteLoadingHandler extends Handler
{
   public static final int NOTIFY_ITEM= 0;
   public static final int LOADING_FINISHED = 1;
   public static final int ERROR_MESSAGE = 2;
   public static final int DOWNLOADING_FINISHED = 3;
   public static final int NOTIFY_ITEM_REMOVED = 4; 

   private RemoteLevelScreenActivity lsa; 

   public RemoteLoadingHandler(RemoteLevelScreenActivity lsa)
   {
      super();
      this.lsa = lsa;
   }

   /**
    * Codes other than these five are ignored; NOTIFY_ITEM_REMOVED expects a LevelPackInfo in obj
    * and ERROR_MESSAGE a String.
    */
   public void handleMessage(Message msg) 
   {        
      if (msg.what == NOTIFY_ITEM)
      {
         lsa.getLevelPackAdapter().notifyAdd();
         lsa.notifyItemAdded();
      }
      else if (msg.what == LOADING_FINISHED)
      {
         lsa.setLoadingFinished();
      }
      else if (msg.what == DOWNLOADING_FINISHED)
      {
         lsa.setDownloadingAllFinished();
      }      
      else if (msg.what == NOTIFY_ITEM_REMOVED)
      {
         lsa.notifyItemRemoved((LevelPackInfo)msg.obj);
      }
      else if (msg.what == ERROR_MESSAGE)
      {
         lsa.showError((String)(msg.obj));
      }     
   }    
}
