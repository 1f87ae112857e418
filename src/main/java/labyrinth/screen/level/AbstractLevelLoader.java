/*
 * Base for level-pack loaders that turns plist and zip files into LevelPackInfo rows. Assets under
 * "levels" store zips as .zi_, and copyFile writes them to internal storage renamed to .zip, along
 * with the plists. parseLevelPack reads a pack's id, name and author from SharedPreferences, keyed
 * by plist file name, and parses the plist only when one of them is empty. It then loads or
 * creates the level, completed and current counts, keyed by pack id. The level count is the entry
 * count of the pack's zip, found by getNumberOfLevels. setLevelScreenAdapter must be called first,
 * since every file operation goes through the stored activity.
 */
package labyrinth.screen.level;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;

import labyrinth.Labyrinth;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class AbstractLevelLoader 
{

	protected LevelScreenActivity levelScreenActivity;
	/**
	 * Suffixes appended to a pack id to form SharedPreferences keys, e.g. id "p1" gives
	 * "p1completed".
	 */
	protected String NUMBEROFLEVELS = "numberoflevels";
	protected String COMPLETED = "completed";
	protected String CURRENT = "current";
	protected String PLIST_EXTENSION = ".plist";
	protected String ZIP_EXTENSION = ".zip";
	protected static final boolean DEBUG = true;
	protected ZipFile zFile;

	public abstract void getData();
	public abstract boolean CapLevels();
	public abstract boolean isLite();

	protected void copyAllFiles()
	{
		String[] files = null;
		//copy all files from assets to internal storage
		try {
			files = levelScreenActivity.getAssets().list("levels");
		} catch (IOException e) { e.printStackTrace();}

		System.out.println("Copy all files");

		// A 50-byte buffer is shared by every copy in this loop and reused as each file's read and
		// write buffer size.
		byte[] buffer = new byte[50];
		for ( int i = 0; i < files.length; i++)
		{ 
			if (files[i].endsWith(".zi_")||files[i].endsWith(PLIST_EXTENSION)) {
				copyFile(files[i], buffer, 50);
			}
		}
	}

	public void copyFile(String name, byte[] buffer, int bufferSize)
	{
		try {
			DataInputStream isr = new DataInputStream(levelScreenActivity.getAssets().open("levels/"+name));
			BufferedInputStream bis = new BufferedInputStream(isr, bufferSize);
			FileOutputStream fos;

			// Replace the .zi_ extension if needed!
			if(name.contains(".zi_"))
			{
				// Only the extension is swapped, so "pack1.zi_" is stored as "pack1.zip"; plist
				// names are kept as they are.
				String zipName = name.replace(".zi_", ZIP_EXTENSION);
				fos = levelScreenActivity.openFileOutput(zipName, Context.MODE_PRIVATE);
			}
			else
			{
				fos = levelScreenActivity.openFileOutput(name, Context.MODE_PRIVATE);
			}
			BufferedOutputStream buf = new BufferedOutputStream (fos, bufferSize);

			int bytesread = 0;
			// Reads until end of stream (-1) and writes only the bytes actually read, so a short
			// final chunk is not padded.
			while (bytesread != -1)
			{
				bytesread = bis.read(buffer);
				if (bytesread != -1)
					buf.write(buffer, 0, bytesread);
			}
			bis.close();
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getNumberOfLevels(String fName)
	{
		File path = levelScreenActivity.getFileStreamPath(fName);

		byte[] buffer = new byte[50];

		// Make sure that the file is real if not copy it! Assets hold the zip as .zi_.
		if (!path.isFile())
		{
			copyFile(fName.replace(ZIP_EXTENSION, ".zi_"), buffer, 50);
			// Also copy the corresponding plist file
			String fName2 = fName.replace(ZIP_EXTENSION, PLIST_EXTENSION);
			copyFile(fName2, buffer, 50);
		}

		// A zip opened for an earlier pack must not count for this one.
		zFile = null;
		try {
			zFile = new ZipFile(path);
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		int nbrOfLevels = 0;
		if ( zFile != null) {
			// Each zip entry counts as one level, so a zip with 12 entries reports 12; when the
			// zip can't be opened the count stays 0.
			nbrOfLevels = zFile.size();
			try {
				zFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return nbrOfLevels;
	}

	protected LevelPackInfo parseLevelPack(File level, SharedPreferences settings, SharedPreferences.Editor editor, DocumentBuilder db)
	{
		LevelPackInfo info = null;
		int nbrOfLevels, nbrOfCompletedLevels, currentLevels;
		String id;
		String name;
		String author;
		if(level.getName().endsWith(PLIST_EXTENSION))
		{
			id = settings.getString(level.getName() + "id", "");
			name = settings.getString(level.getName() + "name", "");
			author = settings.getString(level.getName() + "author", "");

			// An empty cached field means the plist has not been parsed yet, so the file is parsed
			// and the three values are cached again.
			if( id.compareTo("") == 0 || name.compareTo("") == 0 || author.compareTo("") == 0)
			{

				Document doc;
				try 
				{
					try 
					{
						doc = db.parse(level);
					} catch (IOException e) {e.printStackTrace(); return null; }

					// Walks the children of the first dict element in order. Each key element
					// records which field its text names ("author" or "autor", "name", "id"), and
					// the text of each following string element is appended to that field.
					NodeList docNodes = doc.getElementsByTagName("dict").item(0).getChildNodes();
					int nextElement = 0;

					final int AUTHOR = 1;
					final int NAME = 2;
					final int ID = 3;
					id = "";
					name = "";
					author = "";
					for(int lc = 0; lc < docNodes.getLength(); lc++)
					{
						Node node = docNodes.item(lc);

						if (node.getNodeName().equalsIgnoreCase("key")) {
							NodeList keyData = node.getChildNodes();
							// A key other than these three takes no string into them.
							nextElement = 0;

							for(int lc2 = 0; lc2 < keyData.getLength(); lc2++)
							{
								node = keyData.item(lc2);
								if(node.getNodeValue() != null)
								{
									if(node.getNodeValue().equalsIgnoreCase("autor") || node.getNodeValue().equalsIgnoreCase("author"))
									{
										nextElement = AUTHOR;
									}
									if(node.getNodeValue().equalsIgnoreCase("id"))
									{
										nextElement = ID;
									}
									if(node.getNodeValue().equalsIgnoreCase("name"))
									{
										nextElement = NAME;
									}
								}
							}
						}
						if (node.getNodeName().equalsIgnoreCase("string")) {
							NodeList nodeData = node.getChildNodes();
							for(int lc2 = 0; lc2 < nodeData.getLength(); lc2++)
							{
								if(nextElement == AUTHOR) author += nodeData.item(lc2).getNodeValue();
								if(nextElement == NAME) name += nodeData.item(lc2).getNodeValue();
								if(nextElement == ID) id += nodeData.item(lc2).getNodeValue();
							}
						}
					}

					// These values and the counts below go only into the caller's editor; they
					// persist only once the caller commits or applies it.
					editor.putString(level.getName() + "id", id);
					editor.putString(level.getName() + "author", author);
					editor.putString(level.getName() + "name", name);
				} catch (SAXException e) {
					Log.e(Labyrinth.TAG, "Exception while parsing file " + level +". Error: "+e.getMessage());
					return null;
				} 
			}
			
			String zipFileName = level.getName().replace(PLIST_EXTENSION, ZIP_EXTENSION);
				
			// -1 marks a count not yet stored. On first sight the zip is counted and, when
			// CapLevels() is true, capped: 25 entries become 10.
			nbrOfLevels = settings.getInt(id + NUMBEROFLEVELS, -1);
			if(nbrOfLevels == -1)
			{
				nbrOfLevels = getNumberOfLevels(zipFileName);
				if( CapLevels() && nbrOfLevels > 10)
					nbrOfLevels = 10;
					
				editor.putInt(id + NUMBEROFLEVELS, nbrOfLevels);
			}

			nbrOfCompletedLevels = settings.getInt(id + COMPLETED, -1);
			if(nbrOfCompletedLevels == -1)
			{
				editor.putInt(id + COMPLETED, 0);
				nbrOfCompletedLevels = 0;
			}

			currentLevels = settings.getInt(id + CURRENT, -1);
			if(currentLevels == -1)
			{
				editor.putInt(id + CURRENT, 0);
				currentLevels = 0;
			}

			// The zip name comes from the plist name, e.g. "pack1.plist" gives "pack1.zip". Files
			// not ending in .plist skip all of this and return null.
			info = new LevelPackInfo(id, name, author, nbrOfLevels, nbrOfCompletedLevels, currentLevels, zipFileName);
		}

		return info;
	}

	public void setLevelScreenAdapter(LevelScreenActivity levelScreenActivity) {
		this.levelScreenActivity = levelScreenActivity;
	}

}
