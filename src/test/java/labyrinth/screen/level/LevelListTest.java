/*
 * Checks the level-pack list. Bundled packs are copied into app storage and listed in file-name
 * order, and the mode question is asked only on the first tap. A long press deletes one pack's
 * files and saved keys. Pack descriptions are read from .plist files with either the author or
 * autor key and cached in prefs under the file name. A pack without its zip offers to create
 * levels instead of a game, and a bundled zip missing from storage is copied when its levels are
 * counted.
 */
package labyrinth.screen.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import labyrinth.Labyrinth;
import labyrinth.game.GameActivity;
import labyrinth.game.GameInfo;
import labyrinth.game.PhoneTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LevelListTest extends PhoneTest {

	private static File files() {
		return RuntimeEnvironment.getApplication().getFilesDir();
	}

	/** The row's texts: name, "By: author". */
	private static String row(ListView list, int position) {
		// Builds a fresh row view from the adapter. Child 0 holds the name and child 1 the "By:"
		// line.
		LevelPackRowView row = (LevelPackRowView) list.getAdapter().getView(position, null, list);
		return ((TextView) row.getChildAt(0)).getText() + " / " + ((TextView) row.getChildAt(1)).getText();
	}

	@Test
	public void bundledPacksAreCopiedAndListed() {
		LevelScreenActivity list = openLevelList(2);

		// Opening the list leaves each bundled pack's zip and .plist in app storage.
		assertTrue(new File(files(), "1_Classic.zip").isFile());
		assertTrue(new File(files(), "2_Tricky.plist").isFile());
		assertEquals("Classic / By: Anna", row(packList(list), 0));
		assertEquals("Tricky / By: Erik", row(packList(list), 1));
		LevelPackInfo classic = (LevelPackInfo) packList(list).getAdapter().getItem(0);
		assertEquals(2, classic.getNumLevels());
		assertEquals(0, classic.getNumCompleted());
		// The level count is also saved, under the pack id plus "numberoflevels".
		assertEquals(2, prefs(Labyrinth.PREF_LEVELPACK_FILE).getInt("1numberoflevels", 0));
	}

	@Test
	public void theFirstTapAsksForTheModeAndLaterTapsStartAtOnce() {
		LevelScreenActivity list = openLevelList(2);
		GameActivity game = play(list, 1, "3D");
		assertTrue(prefs(Labyrinth.PREF_SETTINGS_FILE).getBoolean("threeD", false));
		// Tapping row 1 makes it GameInfo's pack, whose dir is the zip's file name.
		assertEquals("2", GameInfo.getId());
		assertEquals("2_Tricky.zip", GameInfo.getCurrentDir());
		controller(game).pause().stop().destroy();

		// The dialog from the first tap is still the latest one, so the second tap asked nothing
		// and started the game at once.
		AlertDialog asked = dialog();
		packList(list).performItemClick(null, 0, 0);
		assertEquals("no second question", asked, dialog());
		assertEquals(GameActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", GameInfo.getId());
	}

	@Test
	public void aLongPressDeletesExactlyThatPack() {
		LevelScreenActivity list = openLevelList(2);
		ListView packs = packList(list);

		// A long press on row 1 offers Delete as item 0 and Cancel as item 1.
		packs.getChildAt(1).performLongClick();
		android.widget.ListAdapter items = dialog().getListView().getAdapter();
		assertEquals("Delete", items.getItem(0).toString());
		assertEquals("Cancel", items.getItem(1).toString());
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("Cancel keeps the pack", 2, packs.getAdapter().getCount());
		assertTrue(new File(files(), "2_Tricky.zip").isFile());

		packs.getChildAt(1).performLongClick();
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		assertEquals(1, packs.getAdapter().getCount());
		assertEquals("Classic / By: Anna", row(packs, 0));
		// Deleting removes the pack's zip, its .plist and its three prefs keys under id 2, and
		// leaves pack 1 untouched.
		assertFalse(new File(files(), "2_Tricky.zip").exists());
		assertFalse(new File(files(), "2_Tricky.plist").exists());
		assertTrue(new File(files(), "1_Classic.zip").isFile());
		assertFalse(prefs(Labyrinth.PREF_LEVELPACK_FILE).contains("2current"));
		assertFalse(prefs(Labyrinth.PREF_LEVELPACK_FILE).contains("2numberoflevels"));
		assertFalse(prefs(Labyrinth.PREF_LEVELPACK_FILE).contains("2completed"));
		assertTrue(prefs(Labyrinth.PREF_LEVELPACK_FILE).contains("1current"));
	}

	@Test
	public void packDescriptionsTakeEitherAuthorKeyAndAreCachedByFileName() throws Exception {
		File plist = new File(files(), "5_Extra.plist");
		Files.write(plist.toPath(), ("<plist><dict><key>id</key><string>5</string><key>name</key>"
				+ "<string>Extra</string><key>author</key><string>Kim</string></dict></plist>").getBytes());
		// Cached values under the plist file name plus a field name are used for row 0 instead of
		// the file's own text.
		prefs(Labyrinth.PREF_LEVELPACK_FILE).edit().putString("1_Classic.plistid", "1")
				.putString("1_Classic.plistname", "Cached name").putString("1_Classic.plistauthor", "Cached author")
				.commit();

		// Three packs sorted by file name: "1_…", "2_…", then "5_…", so Extra is row 2.
		LevelScreenActivity list = openLevelList(3);
		assertEquals("Cached name / By: Cached author", row(packList(list), 0));
		assertEquals("Extra / By: Kim", row(packList(list), 2));
		// Once its plist is read, Extra's name is cached under "5_Extra.plistname".
		assertEquals("Extra", prefs(Labyrinth.PREF_LEVELPACK_FILE).getString("5_Extra.plistname", null));
	}

	@Test
	public void tappingAPackWhoseZipIsGoneOffersToDownloadLevels() throws Exception {
		Files.write(new File(files(), "5_Extra.plist").toPath(), ("<plist><dict><key>id</key><string>5</string>"
				+ "<key>name</key><string>Extra</string><key>autor</key><string>Kim</string></dict></plist>").getBytes());
		LevelScreenActivity list = openLevelList(3);
		assertEquals("Extra / By: Kim", row(packList(list), 2));
		assertEquals("no zip, no levels", 0, ((LevelPackInfo) packList(list).getAdapter().getItem(2)).getNumLevels());

		// A pack with no levels on disk shows the Create Level dialog with the player's id and
		// starts no screen.
		packList(list).performItemClick(null, 2, 2);
		assertEquals("Create Level", shadowOf(dialog()).getTitle());
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("This is your id: "));
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void aBundledPackWhoseZipIsNotInStorageYetIsCopiedWhenItsLevelsAreCounted() throws Exception {
		// Seeds storage with both plists and Tricky's zip, whose asset is stored as .zi_ and
		// renamed here. Classic's zip is left missing.
		for (String name : new String[] { "1_Classic.plist", "2_Tricky.plist", "2_Tricky.zi_" }) {
			try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("levels/" + name)) {
				Files.copy(in, new File(files(), name.replace(".zi_", ".zip")).toPath());
			}
		}
		// A plist with only an id still adds a third row, which openLevelList waits for.
		Files.write(new File(files(), "5_Extra.plist").toPath(), "<plist><dict><key>id</key><string>5</string></dict></plist>".getBytes());

		LevelScreenActivity list = openLevelList(3);
		// Counting Classic's levels copies its zip from the assets, giving 2 levels.
		assertEquals(2, ((LevelPackInfo) packList(list).getAdapter().getItem(0)).getNumLevels());
		assertTrue(new File(files(), "1_Classic.zip").isFile());
	}
}
