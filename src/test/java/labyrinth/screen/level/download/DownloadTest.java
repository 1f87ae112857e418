/*
 * Drives the level screens against a local level server over HTTP and checks how level packs are
 * downloaded: tapping one pack, downloading all of them, fetching the player's own levels by
 * device id, and the messages shown when no server answers. Each test gets a fresh LevelServer on
 * a free port serving stubs/server. The JVM's http.proxyHost and http.proxyPort send the app's
 * requests to that server, and stopServer undoes both. Tests move between screens with menu clicks
 * and wait, with time limits, on list counts or dialogs. They then check the files written to the
 * app's files directory and the level pack preferences.
 */
package labyrinth.screen.level.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import labyrinth.Labyrinth;
import labyrinth.game.PhoneTest;
import labyrinth.screen.level.LevelPackInfo;
import labyrinth.screen.level.LevelScreenActivity;
import labyrinth.stubs.LevelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DownloadTest extends PhoneTest {

	/**
	 * Ids handed to clickMenuItem; Menu.FIRST is 1, so create-level is 4 and more-levels is 5,
	 * while the download-all id on the remote screen is a plain 2.
	 */
	private static final int MENU_CREATE_LEVEL = android.view.Menu.FIRST + 3;
	private static final int MENU_MORE_LEVELS = android.view.Menu.FIRST + 4;
	private static final int MENU_DOWNLOAD_ALL = 2;

	private LevelServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which getPort then reports, so tests never
		// clash over a fixed port.
		server = new LevelServer(Paths.get("stubs/server"), 0);
		// The app's own URLs stay unchanged; the proxy setting makes each request land on this
		// server, which picks its folder from the requested host.
		pointAt(server.getPort());
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared after each test so that a later test does not send requests through a proxy on a
		// closed port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void pointAt(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Points the app at a port where no server listens. */
	private static void noServer() throws Exception {
		// Binding port 0 yields a port that is free now; the socket closes when the try ends, so
		// nothing listens there and connections are refused.
		try (ServerSocket free = new ServerSocket(0)) {
			pointAt(free.getLocalPort());
		}
	}

	private static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	private static String name(ListView list, int position) {
		// Rows of both pack lists are LevelPackInfo items.
		return ((LevelPackInfo) list.getAdapter().getItem(position)).getName();
	}

	private RemoteLevelScreenActivity openRemoteList(LevelScreenActivity list) {
		shadowOf(list).clickMenuItem(MENU_MORE_LEVELS);
		return follow(RemoteLevelScreenActivity.class);
	}

	/** Waits until the app shows the message. */
	private static void expectMessage(String message) {
		// String.valueOf turns a null message into text instead of failing, and the check is
		// retried until it holds or 5000 ms pass.
		waitUntil("the message " + message, () -> dialog() != null && dialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(dialog()).getMessage())), 5000);
	}

	@Test
	public void aTappedPackIsDownloadedAndThenPlaysFromTheList() {
		LevelScreenActivity list = openLevelList(2);
		RemoteLevelScreenActivity remote = openRemoteList(list);
		ListView rows = rows(remote);
		// The remote list fills in the background; the server offers two packs the phone does not
		// have yet.
		waitUntil("the server's new packs", () -> rows.getAdapter().getCount() == 2, 5000);
		assertEquals("Zigzag", name(rows, 0));
		assertEquals("Columns", name(rows, 1));

		// Downloading the tapped pack removes its row, so the count dropping from 2 to 1 marks the
		// end of the download.
		rows.performItemClick(null, 0, 0);
		waitUntil("the download", () -> rows.getAdapter().getCount() == 1, 5000);
		// A 'You have all' dialog here would mean the screen treated nothing as new.
		assertFalse("new packs are listed, so not all are had", ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("You have all")));
		// Downloaded files are named with the pack number in front, here 3 for Zigzag.
		assertTrue(file("3_Zigzag.zip").isFile() && file("3_Zigzag.plist").isFile());
		// Right after the download the level count is stored as -1; the count of 2 is checked only
		// after the list has reloaded.
		assertEquals(-1, prefs(Labyrinth.PREF_LEVELPACK_FILE).getInt("3numberoflevels", 0));

		controller(remote).pause().stop().destroy();
		// The level list is paused and resumed before the wait, which expects the two packs it
		// began with plus Zigzag.
		controller(list).pause().resume();
		waitUntil("the downloaded pack in the list", () -> packList(list).getAdapter().getCount() == 3, 5000);
		assertEquals("Zigzag", name(packList(list), 2));
		assertEquals(2, ((LevelPackInfo) packList(list).getAdapter().getItem(2)).getNumLevels());
		play(list, 2, "Classic");
		// Zigzag places the ball at x 160, which shows that the downloaded level is the one being
		// played.
		assertEquals("Zigzag's start", 160f, ball().x, 0f);
		assertTrue(roll(50, 100, 10000));
	}

	@Test
	public void downloadAllTakesEveryNewPackAndThenThereIsNothingNew() {
		LevelScreenActivity list = openLevelList(2);
		RemoteLevelScreenActivity remote = openRemoteList(list);
		waitUntil("the server's new packs", () -> rows(remote).getAdapter().getCount() == 2, 5000);

		// Download all takes both offered packs, 3 Zigzag and 4 Columns, before the message
		// appears.
		shadowOf(remote).clickMenuItem(MENU_DOWNLOAD_ALL);
		expectMessage("All levels downloaded. \nCheck back later for more.");
		assertTrue(file("3_Zigzag.zip").isFile() && file("4_Columns.zip").isFile() && file("4_Columns.plist").isFile());
		// The negative button closes the remote screen, as isFinishing confirms.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(remote.isFinishing());
		controller(remote).pause().stop().destroy();
		controller(list).pause().resume();
		// Four packs: the two the list began with and the two downloaded.
		waitUntil("the downloaded packs in the list", () -> packList(list).getAdapter().getCount() == 4, 5000);

		// Every server pack is now on the phone, so opening the remote list again reports that
		// there is nothing new.
		openRemoteList(list);
		expectMessage("You have all current level packs. \n Check back later for more.");
	}

	@Test
	public void withoutAServerTheRemoteListSaysItCannotConnect() throws Exception {
		// Pointing at a closed port before the level list opens makes the remote list's first
		// fetch fail.
		noServer();
		LevelScreenActivity list = openLevelList(2);
		openRemoteList(list);
		expectMessage("Could not find internet connection");
	}

	@Test
	public void thePlayersOwnLevelsAreDownloadedByDeviceIdOffTheMainThread() {
		LevelScreenActivity list = openLevelList(2);
		shadowOf(list).clickMenuItem(MENU_CREATE_LEVEL);
		assertEquals("Create Level", shadowOf(dialog()).getTitle());
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("This is your id: AAVFALY7 "));

		// HttpURLConnection asks the default ProxySelector for each http URL. This wrapper records
		// the thread of every fetch and hands the choice on to the previous selector, which still
		// follows the proxy properties.
		List<Thread> fetching = new CopyOnWriteArrayList<>();
		ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				fetching.add(Thread.currentThread());
				return proxies.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			press(dialog(), AlertDialog.BUTTON_POSITIVE);
			waitUntil("the player's pack in the list", () -> packList(list).getAdapter().getCount() == 3, 5000);
		} finally {
			// Restored in finally so that other tests get the JVM's own selector back even if the
			// wait times out.
			ProxySelector.setDefault(proxies);
		}
		// Fails if nothing was fetched or if any fetch ran on the main looper's thread.
		assertFalse(fetching.isEmpty() || fetching.contains(Looper.getMainLooper().getThread()));
		// The player's own pack is stored as pack number 0 and is listed first, as 'My levels'
		// with two levels.
		assertTrue(file("0_CustomLevels_1.zip").isFile() && file("0_CustomLevels_1.plist").isFile());
		assertEquals("My levels", name(packList(list), 0));
		assertEquals(2, ((LevelPackInfo) packList(list).getAdapter().getItem(0)).getNumLevels());
	}

	@Test
	public void customLevelsReportAnUnknownDeviceAndAMissingServer() throws Exception {
		// With no ANDROID_ID set, the dialog shows ANOID as the id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, null);
		LevelScreenActivity list = openLevelList(2);
		shadowOf(list).clickMenuItem(MENU_CREATE_LEVEL);
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("This is your id: ANOID "));

		// The first press goes to the server started in startServer; the resulting dialog is
		// titled 'No level found' and offers 'Try again'.
		assertEquals("No level found", pressForNextTitle());
		assertEquals("Try again", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// The ANOID folder here exists but holds no .zip, so the server answers with a plist whose
		// array is empty, which the app also reports as 'No level found'.
		Path root = Files.createTempDirectory("server");
		Files.createDirectories(root.resolve("edit.levels.example/ANOID"));
		LevelServer noLevels = new LevelServer(root, 0);
		pointAt(noLevels.getPort());
		assertEquals("a list without files", "No level found", pressForNextTitle());
		noLevels.stop();

		// With nothing listening the fetch fails and gets its own title, and no pack is added to
		// the two the list began with.
		noServer();
		assertEquals("Connection failed", pressForNextTitle());
		assertEquals("Try again", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(2, packList(list).getAdapter().getCount());
	}

	/** Presses the dialog's download button; returns the title of the dialog the app shows next. */
	private static String pressForNextTitle() {
		// Kept so that the wait can tell the next dialog apart from this one by identity.
		AlertDialog shown = dialog();
		press(shown, AlertDialog.BUTTON_POSITIVE);
		waitUntil("the next dialog", () -> dialog() != shown, 5000);
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	@Test
	public void packsThatFailToDownloadStayListedAndTheFailureIsShown() throws Exception {
		LevelScreenActivity list = openLevelList(2);
		RemoteLevelScreenActivity remote = openRemoteList(list);
		ListView rows = rows(remote);
		// The rows load first and only then is the server taken away, so both rows stay and both
		// download paths meet a closed port.
		waitUntil("the server's new packs", () -> rows.getAdapter().getCount() == 2, 5000);
		noServer();

		rows.performItemClick(null, 0, 0);
		// Tapping one pack and download all both show this same failure message.
		expectMessage("Could not connect to level server");
		dialog().dismiss();
		shadowOf(remote).clickMenuItem(MENU_DOWNLOAD_ALL);
		expectMessage("Could not connect to level server");
		assertEquals(2, rows.getAdapter().getCount());
		assertFalse(file("3_Zigzag.zip").exists() || file("4_Columns.plist").exists());
		// A failed download leaves no files and no 3current preference for Zigzag's pack number.
		assertFalse(prefs(Labyrinth.PREF_LEVELPACK_FILE).contains("3current"));
	}

	private static ListView rows(RemoteLevelScreenActivity remote) {
		// The remote screen's content view holds the ListView as its first child.
		return (ListView) ((ViewGroup) remote.findViewById(android.R.id.content)).getChildAt(0);
	}
}
