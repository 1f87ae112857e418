/*
 * WebView client that records whether the page finished loading and when, and keeps navigation to
 * the game page inside the view. pageLoaded turns true with a fresh time stamp on each finished
 * load and false on a load error.
 */
package labyrinth.screen.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Date;

public class WebViewController extends WebViewClient {
   private MainScreenActivity mainScreen;
   private boolean pageLoaded;
   private Date timeStamp;

   /**
    * Null until the first page finishes loading.
    */
   public Date getTimeStamp() {
      return timeStamp;
   }

   public WebViewController(MainScreenActivity mainScreenActivity) {
      this.mainScreen = mainScreenActivity;

   }

   @Override
   public void onPageFinished(WebView view, String url) {
      pageLoaded = true;
      timeStamp = new Date();
      super.onPageFinished(view, url);
   }

   public boolean isPageLoaded() {
      return pageLoaded;
   }

   @Override
   public void onReceivedError(WebView view, int errorCode,
         String description, String failingUrl) {
      pageLoaded = false;
      super.onReceivedError(view, errorCode, description, failingUrl);
   }

   /**
    * Returning false lets the WebView load webViewURL itself; any other link is handed to an app
    * through ACTION_VIEW, and returning true stops the view from following it.
    */
   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) {      
      if (url.equals(MainScreenActivity.webViewURL)) {
         return false;
      } else {

         Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
         try {
            mainScreen.startActivity(myIntent);
         } catch (ActivityNotFoundException e) {
            // No app opens this link; the page stays as it is.
         }
         return true;
      }

   }

}
