/*
 * Holds the status codes shared by the download classes and copies a URL's response into an
 * app-private file. downloadZip and downloadPList both stream the whole body through a buffer into
 * the file named by outputFileName, then return NETWORK_OK or an error code. initRegistryData
 * seeds a pack's progress keys in preferences.
 */
package labyrinth.screen.level.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class DownloadHandler {

	/**
	 * Status codes returned by the download and parse methods here and in the other download
	 * classes; callers compare them with ==.
	 */
	public static int NETWORK_NONETWORK_ERROR = 1;
	public static int NETWORK_NOTFOUND_ERROR = 2;
	public static int NETWORK_OK = 4;
	
	public DownloadHandler(){
		
	}
	
	public int downloadZip(Context con, URL url, String outputFileName){
		try{
			URLConnection urlConn = url.openConnection();
			InputStream is = urlConn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 8192);
			
			// MODE_PRIVATE replaces any existing file of that name in the app's files directory.
			FileOutputStream fos = con.openFileOutput(outputFileName,Context.MODE_PRIVATE);
			BufferedOutputStream buf = new BufferedOutputStream(fos);

			byte[] buffer = new byte [8192];
			int bytesread = 0;

			// read returns -1 only at the end of the stream, so the loop writes each chunk and
			// stops after the final read.
			while (bytesread != -1) {
			  bytesread = bis.read(buffer);
			  if (bytesread != -1)
			    buf.write(buffer, 0, bytesread);
			}
			bis.close();
			buf.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e){
			// URLConnection raises FileNotFoundException for an HTTP 404 response, which maps to
			// NETWORK_NOTFOUND_ERROR; any other IOException maps to NETWORK_NONETWORK_ERROR.
			e.printStackTrace();
			int error = NETWORK_NONETWORK_ERROR;
			if(e instanceof FileNotFoundException){
				error = NETWORK_NOTFOUND_ERROR;
			} else if(e instanceof UnknownHostException){
				error = NETWORK_NONETWORK_ERROR;
			} else {
				error =  NETWORK_NONETWORK_ERROR;
			}
			return error;
		}
		return NETWORK_OK;
	}
	
	/**
	 * Performs the same copy as downloadZip with a 1 KB read buffer, and returns
	 * NETWORK_NONETWORK_ERROR on a malformed URL.
	 */
	public int downloadPList(Context con, URL url, String outputFileName){
		try{
			URLConnection urlConn = url.openConnection();
			InputStream is = urlConn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 8192);
			
			FileOutputStream fos = con.openFileOutput(outputFileName,Context.MODE_PRIVATE);
			BufferedOutputStream buf = new BufferedOutputStream(fos);

			byte[] buffer = new byte [1024];
			int bytesread = 0;

			while (bytesread != -1) {
			  bytesread = bis.read(buffer);
			  if (bytesread != -1)
			    buf.write(buffer, 0, bytesread);
			}
			bis.close();
			buf.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return NETWORK_NONETWORK_ERROR;
		} catch (IOException e){
			e.printStackTrace();
			int error = NETWORK_NONETWORK_ERROR;
			if(e instanceof FileNotFoundException){
				error = NETWORK_NOTFOUND_ERROR;
			} else if(e instanceof UnknownHostException){
				error = NETWORK_NONETWORK_ERROR;
			} else {
				error =  NETWORK_NONETWORK_ERROR;
			}
			return error;
		}
		return NETWORK_OK;
	}
	
	/**
	 * Writes -1 for the pack's current, numberoflevels and completed keys, each prefixed with the
	 * pack id. RemoteLevelList treats a numberoflevels of -1 the same as a missing key, so a pack
	 * seeded here is still offered for download until that count is overwritten.
	 */
	public void initRegistryData(String id, SharedPreferences settings){
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(id + "current", -1);
		editor.putInt(id + "numberoflevels", -1);
		editor.putInt(id + "completed", -1);
		editor.commit();
	}
}
