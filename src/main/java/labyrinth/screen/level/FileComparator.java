package labyrinth.screen.level;

import java.io.File;
import java.util.Comparator;

/**
 * Level packs appear in the order of their file names, e.g. "1_Classic.plist" before
 * "2_Tricky.plist".
 */
public class FileComparator implements Comparator<File> {

	public int compare(File f1, File f2) {
		return f1.getName().compareTo(f2.getName());
	}
}
