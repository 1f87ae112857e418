/*
 * Full-edition level loader with no lite mode and no level cap. getData first makes sure the
 * bundled packs under the "levels" assets folder have been copied to internal storage. It then
 * parses each stored file in FileComparator order, adds every pack that parses to the level list,
 * and posts message 0 to the activity's handler so the list can refresh. All packs share one
 * SharedPreferences editor, which is committed once after the loop.
 */
package se.cyreno.labyrinth.full;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import labyrinth.Labyrinth;
import labyrinth.screen.level.AbstractLevelLoader;
import labyrinth.screen.level.FileComparator;
import labyrinth.screen.level.LevelPackInfo;

public class LevelLoader extends AbstractLevelLoader {

	public LevelLoader() {
	}

	public boolean isLite() {
		return false;
	}

	public boolean CapLevels() {
		return false;
	}

	public void getData() {
		SharedPreferences settings = levelScreenActivity.getSharedPreferences(Labyrinth.PREF_LEVELPACK_FILE, Context.MODE_PRIVATE);

		DocumentBuilder db = null;
		try {
			
			db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (FactoryConfigurationError e1) {
			e1.printStackTrace();
		}
		
		String[] filenames = null;
		try {
			filenames = levelScreenActivity.getAssets().list("levels");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		File dir = levelScreenActivity.getFilesDir();

		File[] files = dir.listFiles();
		
		
		// Copy the bundled level packs when internal storage lacks some of them
		if(files == null || files.length == 0 || filenames.length > files.length){
			copyAllFiles();
			
			files = dir.listFiles();
			
		}
		
		LinkedList<File> fa = new LinkedList<File>();
		
		for(int i = 0; i < files.length; i++){
			fa.add(files[i]);
		}
		
		Collections.sort(fa, new FileComparator() );
		
		SharedPreferences.Editor edit = settings.edit();
		LevelPackInfo levelPackInfo;
		
		for( int i=0; i<fa.size(); i++ ) {
			levelPackInfo = parseLevelPack(fa.get(i), settings, edit, db);
			
			if (levelPackInfo != null) {

				levelScreenActivity.getLevelPackAdapter().addItem(levelPackInfo);
				levelScreenActivity.getHandler().sendEmptyMessage(0);
			}
		}
		
		edit.commit();
	}

}
