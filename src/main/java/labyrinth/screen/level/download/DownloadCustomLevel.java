/*
 * Builds per-device request URLs for a custom level pack, downloads an XML level list and reads
 * the pack id from a local plist. downloadCustomLevelList parses the list and, when the list names
 * a file, stores that name in fileName. getCustomZipURL and getCustomPListURL read fileName, so
 * they use the server's name only after a successful list download, and the constructor's default
 * before that. Every request carries the short code from getDeviceID. GetIDFromLevelPack works on
 * its own, from a file path.
 */
package labyrinth.screen.level.download;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import labyrinth.Labyrinth;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DownloadCustomLevel {

	/**
	 * Name used to build the zip and plist URLs; parseLevelList replaces it when a list names a
	 * file.
	 */
	private String fileName;
	/**
	 * Scan state for extractFirstFileName, kept in a field so it survives the recursive calls.
	 */
	private String next;
	/**
	 * First file name found in the list being parsed, or null if none has been found yet.
	 */
	private String fName;
	private Context con;
	
	public static final String DOWNLOADEDZIPFILE = "0_CustomLevels_1.zip";
	public static final String DOWNLOADEDPLISTFILE = "0_CustomLevels_1.plist";
	
	public DownloadCustomLevel(Context con){
		fileName = "_CustomLevels_1.zip";
		this.con = con;
	}
	
	public String getCustomLevelFileName(){
		return fileName;
	}
	
	public URL getCustomPListURL(){
		// The plist shares the zip's base name, so _CustomLevels_1.zip gives
		// _CustomLevels_1.plist.
		String pListFileName = getCustomLevelFileName().replace(".zip", ".plist");
		URL url = null;
		// On a malformed URL the stack trace is printed and null is returned.
		try {
			url = new URL("http://edit.levels.example/plist?filename="+pListFileName+"&deviceID=" + getDeviceID());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * Writes number in base 36, most significant digit first, with at most 8 digits; 0 gives an
	 * empty string. Example: 71 % 36 = 35 gives 'Z', then 71 / 36 = 1 gives '1', so the result is
	 * "1Z".
	 */
	private String encodeUintAsAlphabet(long number) {
		String res = "";
		String baseChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int base = baseChars.length();
	
		int i = 0;
		// The 8-digit cap never cuts values from getDeviceID: they fit in 32 bits, and 36^7 is
		// already larger than that.
		while (i++ < 8 && number > 0) {
			int val = (int)(number % base);
			
			String charStr = baseChars.substring(val, val+1);
			res = charStr + res;
			
			number /= base;
		}
		return res;
	}

	/**
	 * Folds ANDROID_ID into an 8-character base-36 code: pad to 16 hex digits, XOR the two 8-digit
	 * halves, encode the result, then left-pad it with 'A'. Example: an id of "1" becomes
	 * 0000000000000001, whose halves 0 and 1 XOR to 1, which encodes as "1" and pads to
	 * "AAAAAAA1". Ids longer than 16 characters use only their first 16. Non-hex characters make
	 * Long.valueOf throw NumberFormatException, which is not caught here.
	 */
	public String getDeviceID() {
		final String android_id = Settings.Secure.getString(con.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (android_id != null) {
			// Pad the string with leading zeros in case it's shorter than 16 chars
			String tempID = android_id;
			while(tempID.length() < 16) {
				tempID = "0" + tempID;
		    }

			// Turn string into unsigned longs
			long part0 = Long.valueOf(tempID.substring(0, 8), 16);
			// Each 8-digit half fits in a long, so values up to FFFFFFFF parse without overflow.
			long part1 = Long.valueOf(tempID.substring(8, 16), 16);
			
			// Combine both halves
			long part2 = part0 ^ part1;

			// Encode as A-Z, 0-9
			tempID = encodeUintAsAlphabet(part2);

			// Add padding again
			while(tempID.length() < 8) {
				// A zero XOR encodes as an empty string and pads to "AAAAAAAA".
				tempID = "A" + tempID;
		    }

			return tempID;
		}
		// A missing ANDROID_ID yields this fixed code instead.
		return "ANOID";
	}
	
	public URL getCustomZipURL(){
		URL url = null;
		try {
			url = new URL("http://edit.levels.example/zip?filename="+getCustomLevelFileName()+"&deviceID=" + getDeviceID());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}
	

	/**
	 * Requests the level list for this device and passes the stream to parseLevelList, returning
	 * its status when that status is not OK. An IOException while connecting or reading maps
	 * FileNotFoundException to NETWORK_NOTFOUND_ERROR and every other case to
	 * NETWORK_NONETWORK_ERROR.
	 */
	public int downloadCustomLevelList(){
		try {
			URL url = new URL("http://edit.levels.example/levellist?deviceID=" + getDeviceID());
			URLConnection urlConn = url.openConnection();
		
			InputStream is = urlConn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			int result = parseLevelList(bis);
			bis.close();
			if(result != DownloadHandler.NETWORK_OK){
				return result;
			}
			
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
			int error = DownloadHandler.NETWORK_NONETWORK_ERROR;
			if(e instanceof FileNotFoundException){
				error = DownloadHandler.NETWORK_NOTFOUND_ERROR;
			} else if(e instanceof UnknownHostException){
				error = DownloadHandler.NETWORK_NONETWORK_ERROR;
			} else {
				error =  DownloadHandler.NETWORK_NONETWORK_ERROR;
			}
			return error;
		}
		return DownloadHandler.NETWORK_OK;
	}
	
	/**
	 * Parses the stream as XML and keeps the first file name found. A failure to set up the
	 * builder, or malformed XML, reports NETWORK_NONETWORK_ERROR.
	 */
	private int parseLevelList(BufferedInputStream bis){
		DocumentBuilderFactory dbf;
		DocumentBuilder builder;

		try {
			dbf = DocumentBuilderFactory.newInstance();
			builder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
			return DownloadHandler.NETWORK_NONETWORK_ERROR;
		} catch (FactoryConfigurationError e1){
			e1.printStackTrace();
			return DownloadHandler.NETWORK_NONETWORK_ERROR;
		}
		
		try{
			Document doc = builder.parse(bis);
			// Cleared first so that a name from an earlier list cannot get past the null check
			// below.
			fName = null;
			extractFirstFileName(doc, 0);
			// A list without a file name has no level to fetch.
			if(fName == null){
				return DownloadHandler.NETWORK_NOTFOUND_ERROR;
			}
			// fileName is replaced only here, so a failed parse leaves the previous name in place
			// for the URL getters.
			fileName = fName;
			
		} catch (SAXException e){
			e.printStackTrace();
			return DownloadHandler.NETWORK_NONETWORK_ERROR;
		} catch (IOException e){
			e.printStackTrace();
			int error = DownloadHandler.NETWORK_NONETWORK_ERROR;
			if(e instanceof FileNotFoundException){
				error = DownloadHandler.NETWORK_NOTFOUND_ERROR;
			} else if(e instanceof UnknownHostException){
				error = DownloadHandler.NETWORK_NONETWORK_ERROR;
			} else {
				error =  DownloadHandler.NETWORK_NONETWORK_ERROR;
			}
			return error;
		}
		
		return DownloadHandler.NETWORK_OK;
	}
	
	/**
	 * Walks the tree depth first. A text node equal to "filename" in any case arms the scan, the
	 * next text node is skipped, and the one after that is taken. For <key>filename</key>,
	 * whitespace, <string>a.zip</string>, the skipped node is the whitespace between the two
	 * elements, and "a.zip" is taken.
	 */
	public void extractFirstFileName(Node node, int level) {
	    // Recurse child nodes; the file name is the second text node after a "filename" text node
		NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
        	Node childNode = list.item(i);
	        switch (childNode.getNodeType()) {
	            case Node.TEXT_NODE:
	                if(childNode.getNodeValue().equalsIgnoreCase("filename")){
	                	next = "emptyFilename";
	                } else if(next != null && next.equalsIgnoreCase("emptyFilename")){
	                	next = "filename";
	                } else if(next != null && next.equalsIgnoreCase("filename")){
	                	// Later entries keep the first file name.
	                	if(fName == null) fName = childNode.getNodeValue();
	                	// Disarms the scan, so later text is ignored until another "filename" text
	                	// node appears.
	                	next = "";
	                } 
	              break;
	         }
	         extractFirstFileName(childNode, level+1);
        }
	}
	
	/**
	 * Reads a local .plist and returns the string value that goes with its "id" key. Any other
	 * file name returns null, and so does a file that cannot be read. Example: keys name, autor,
	 * id give idIndex 2, so the third string element is returned; with no id key, the first string
	 * is returned.
	 */
	public String GetIDFromLevelPack(String level) {
		String id = null;
		
		File fp = new File(level);
		
		if (fp.getName().endsWith(".plist"))
		{
			DocumentBuilderFactory dbf;
			DocumentBuilder db = null;

			try {
				dbf = DocumentBuilderFactory.newInstance();
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (FactoryConfigurationError e) {
				e.printStackTrace();
			}	
			
			try {
				Document doc;
				try 
				{
					doc = db.parse(fp);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				NodeList keys = doc.getElementsByTagName("key");
				
				NodeList strings = doc.getElementsByTagName("string");
				int idIndex = 0;
				int stringID = 0;
				// Only the "id", "autor" and "name" keys are counted as having a string value
				for (int j = 0; j < keys.getLength(); j++) {
					if (keys.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("id"))
					{
						idIndex = stringID;
						stringID++;
					}
					else if (keys.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("autor"))
					{
						stringID++;
					}
					else if (keys.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("name"))
					{
						stringID++;
					} 
				}
				
				id = strings.item(idIndex).getFirstChild().getNodeValue();
			} catch (SAXException e) {
				Log.e(Labyrinth.TAG, "Exception while parsing file " + level + ". Error: " + e.getMessage());
			}
		}
		return id;
	}
}
