/*
 * Downloads the remote level-pack list and walks its XML tree. Each pack that the level-pack
 * preferences do not record is added to a LevelPackAdapter, and progress is reported to a
 * RemoteLoadingHandler. setHandler must be called before downloadLevelList, because every outcome
 * is posted to that handler. parseLevelListItem keeps its state in fields across recursive calls:
 * which field the next text belongs to, whether a key names a field or a pack, and counters that
 * detect the end of each pack's dict.
 */
package labyrinth.screen.level.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import java.io.BufferedInputStream;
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
import labyrinth.screen.level.LevelPackAdapter;
import labyrinth.screen.level.LevelPackInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RemoteLevelList {

	private LevelPackAdapter lpa;
	private SharedPreferences settings;
	private RemoteLoadingHandler rlh; 
	private long time;
	
	/**
	 * True when the next text is a field key inside a pack's dict rather than a value.
	 */
	private boolean getKey;
	/**
	 * True from a pack's id key until the end of its dict is detected; decides whether a key
	 * element holds an id or a field name.
	 */
	private boolean withinDict;

	/**
	 * The LEVEL_* field that the next value text is appended to.
	 */
	private int current;
	/**
	 * Text nodes counted since the last element; compared with nodeSize to tell values apart from
	 * the end of a dict.
	 */
	private int textNodeCount = 0;
	/**
	 * Child count of the parent of the last text node that was a first child, such as the one
	 * inside <string>.
	 */
	private int nodeSize = 0;
	// Packs added to the adapter; its count only grows as the UI thread shows them.
	private int nbrAdded = 0;
	
	private String currentId = "";
	private String currentFileName = "";
	private String currentAuthor = "";
	private String currentName = "";
		
	/**
	 * Tags held in current; the code only compares them for equality.
	 */
	private final static int LEVEL_ID = 1;
	private final static int LEVEL_FILENAME = 2;
	private final static int LEVEL_AUTHOR = 4;
	private final static int LEVEL_NAME = 5;
	private final static int LEVEL_NONE = 6;
	
	/**
	 * Loads the list, then posts the outcome. No new packs gives an ERROR_MESSAGE saying all packs
	 * are present, and new packs give LOADING_FINISHED. A failure gives an ERROR_MESSAGE whose
	 * text depends on whether the code was NETWORK_NOTFOUND_ERROR. The same status code is
	 * returned.
	 */
	public int downloadLevelList(LevelPackAdapter lpa, RemoteLevelScreenActivity activity){
		
		settings = activity.getSharedPreferences(Labyrinth.PREF_LEVELPACK_FILE, Context.MODE_PRIVATE);
		
		time = System.currentTimeMillis();
		int result = DownloadHandler.NETWORK_OK;
		
		this.lpa = lpa;
		
		try {
			URL url = new URL("http://levelpacks.example/levels/remoteLevelPacksAndroid.xml");
			URLConnection urlConn = url.openConnection();
		
			InputStream is = urlConn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			result = parseLevelList(bis);
			bis.close();
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
			result = DownloadHandler.NETWORK_NONETWORK_ERROR;
			if(e instanceof FileNotFoundException){
				result = DownloadHandler.NETWORK_NOTFOUND_ERROR;
			} else if(e instanceof UnknownHostException){
				result = DownloadHandler.NETWORK_NONETWORK_ERROR;
			} else {
				result =  DownloadHandler.NETWORK_NONETWORK_ERROR;
			}
		}
		
		if(result == DownloadHandler.NETWORK_OK){
			if(nbrAdded == 0){
				Message msg = new Message();
				msg.obj = "You have all current level packs. \n Check back later for more.";
				msg.what = RemoteLoadingHandler.ERROR_MESSAGE;
				rlh.sendMessage(msg);
			} else {
				rlh.sendEmptyMessage(RemoteLoadingHandler.LOADING_FINISHED);
			}
		} else {
			Message msg = new Message();
			if(result == DownloadHandler.NETWORK_NOTFOUND_ERROR){
				msg.obj = "Could not connect to level server";
			} else {
				msg.obj = "Could not find internet connection";
			}
			msg.what = RemoteLoadingHandler.ERROR_MESSAGE;
			rlh.sendMessage(msg);
		}
		return result;
	}
	
	/**
	 * Builds a DOM from the stream and walks it; a builder setup error or malformed XML gives
	 * NETWORK_NONETWORK_ERROR.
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
			parseLevelListItem(doc, 0);
			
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
	 * A key met outside a dict is a pack id: it sets current to LEVEL_ID, so the key's own text
	 * becomes currentId, and it marks the dict as entered. Inside the dict, text after filename,
	 * Autor or Name (in any case) is appended to that field, and text after any other key is
	 * dropped.
	 */
	private void parseLevelListItem(Node node, int level){
		
	    // Recurse child nodes; text nodes are collected into the current level pack
	    // field, and a completed dict entry is added to the adapter
		NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
        	Node childNode = list.item(i);
	        switch (childNode.getNodeType()) {
	            case Node.TEXT_NODE:
	            	String s = childNode.getNodeValue();
	            	textNodeCount++;
	            	
	            	// Only a text node that is its parent's first child sets nodeSize, so the
	            	// single text child of <string> sets it to 1.
	            	if(i == 0){
	            		nodeSize = list.getLength();
	            	}
	            	if(textNodeCount < (nodeSize + 1)){
	            		if(getKey){
		            		if(s.equalsIgnoreCase("filename")){
		            			current = LEVEL_FILENAME;
		            		} else if(s.equalsIgnoreCase("Autor")){
		            			current = LEVEL_AUTHOR;
		            		} else if(s.equalsIgnoreCase("Name")){
		            			current = LEVEL_NAME;
		            		} else if(current != LEVEL_ID) {
		            			current = LEVEL_NONE;
		            		}
		            	} else {
		            		switch (current) {
		            		case LEVEL_FILENAME:
		            			currentFileName += s;
		            			break;
		            		case LEVEL_AUTHOR:
		            			currentAuthor += s;
		            			break;
		            		case LEVEL_NAME: 
		            			currentName += s;
		            			break;
		            		case LEVEL_ID:
		            			currentId += s;
		            			break;
		            		default:
		            			break;
		            		}
		            	}
	            	} else if(textNodeCount == (nodeSize + 2)){
	            		withinDict = false;

	            		// A pack is offered only when its numberoflevels key is absent or set to
	            		// -1.
	            		if(settings.getInt(currentId + "numberoflevels", -1) == -1){
	            			LevelPackInfo lpi = new LevelPackInfo(currentId, currentName, currentAuthor, 0,0,0, currentFileName);
	            			lpa.addItem(lpi);
	            			nbrAdded++;
	            			rlh.sendEmptyMessage(RemoteLoadingHandler.NOTIFY_ITEM);
		            	}
	            			// The fields are cleared for every finished pack, added or not,
	            			// because values are built by appending.
	            			currentId = "";
	            			currentFileName = "";
	            			currentAuthor = "";
	            			currentName = "";
	            	}
	            	
	            	break;
	            case Node.ELEMENT_NODE: 
	                String name = childNode.getNodeName();
	           
	                if(name.equalsIgnoreCase("key")){
	                	if(withinDict){
	                		getKey = true;
	                	} else {
	                		current = LEVEL_ID;
	                		withinDict = true;
	                	}
	                } else if(name.equalsIgnoreCase("dict")){
	                	// A dict element starts a pack's fields and clears any field selection.
	                	getKey = false;
                		current = LEVEL_NONE;
	                } else {
	                	getKey = false;
	                }
	                // Any element resets the count, so only runs of text between elements are
	                // counted.
	                textNodeCount = 0;
	                break;
	            default:
	            	textNodeCount = 0;
	            	break;
        		} 
        
        	parseLevelListItem(childNode, level+1);
        }
		
	}

	public void setHandler(RemoteLoadingHandler rlh) {
		this.rlh = rlh;
	}

}
