/*
 * Exercises the more-games catalogue from end to end: its daily download, the screen that shows
 * it, the store or web link a tap opens, and error reports. Tests that need the network start a
 * local Python server process on port 80 that writes the reports it receives to REPORTS, and
 * @After stops it. Host.launch sets off the refresh, files under the app's files directory show
 * what was downloaded, and openMoreGames taps the menu button and follows into MoreGamesActivity.
 * The server-down test starts no server, so the app shows the catalogue it ships with.
 */
package princess.coloring.book.kids;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.GridView;

import com.garvarel.pen.ColoringBookActivity;
import com.garvarel.pen.MoreGamesActivity;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import units.AppState;
import units.GameItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class MoreGamesTest {
	/**
	 * The server writes each report it receives here, and the report test reads it back.
	 */
	private static final File REPORTS = new File("target/reports.txt");
	private Process server;
	private File files;

	@Before
	public void setUp() {
		Host.setUp();
		files = RuntimeEnvironment.getApplication().getFilesDir();
	}

	@After
	public void stopServer() throws Exception {
		if (server == null) return;
		// destroy only signals the process, so waitFor makes sure it has exited and freed the port
		// before the next test starts another.
		server.destroy();
		server.waitFor();
	}

	private void startServer() throws Exception {
		// Deleting old reports keeps a previous run's file from satisfying the report check.
		REPORTS.delete();
		server = new ProcessBuilder("python3", "stubs/servers.py", "80", REPORTS.getPath()).redirectErrorStream(true)
				.redirectOutput(new File("target/servers.log")).start();
		// Polls by opening a socket to the catalogue host until it accepts, for up to ten seconds;
		// each failed connection counts as not up yet.
		assertTrue("stand-in servers up", Host.until(() -> {
			try (Socket s = new Socket("catalog.example", 80)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}

	/** The more-games button on the main menu, as a user taps it. */
	private static MoreGamesActivity openMoreGames(ColoringBookActivity menu) {
		Host.tap(menu.getWindow().getDecorView(), R.id.moreGames);
		return Host.follow(MoreGamesActivity.class);
	}

	private static String shown(MoreGamesActivity games) {
		return Host.describe(games.getWindow().getDecorView());
	}

	private static GridView grid(MoreGamesActivity games) {
		return games.findViewById(R.id.grid);
	}

	@Test
	public void dailyRefreshDownloadsCatalogueThatMoreGamesShows() throws Exception {
		startServer();
		ColoringBookActivity menu = Host.launch();
		File xml = new File(files, "more_games.xml");
		String[] icons = {"princess", "full", "dino"};
		// The refresh runs in the background after launch, so the test waits until the catalogue
		// file and all three icons are non-empty.
		assertTrue("catalogue and icons downloaded", Host.until(() -> xml.exists()
				&& Arrays.stream(icons).allMatch(i -> new File(files, "more_games/" + i + ".jpg").length() > 0), 10000));

		MoreGamesActivity games = openMoreGames(menu);
		String text = shown(games);
		assertTrue(text, text.contains("Dino Puzzle") && text.contains("Coloring Book Full"));
		// Kids Puzzle, which the bundled catalogue shows, is absent here, so the downloaded file
		// replaced the bundled one.
		assertFalse(text, text.contains("Princess Coloring Book") || text.contains("Kids Puzzle"));
		GridView grid = grid(games);
		// Searches the adapter for Dino Puzzle's position rather than assuming an order; the text
		// check above showed it is present.
		int dino = 0;
		while (!((GameItem) grid.getAdapter().getItem(dino)).getName().equals("Dino Puzzle")) dino++;
		grid.performItemClick(grid.getChildAt(dino), dino, 0);
		Intent store = Host.started();
		assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=com.example.kids.dino"));
		Host.tap(games.getWindow().getDecorView(), R.id.close_button);
		assertTrue("close acts as back", games.isFinishing());

		// a second start within a day downloads nothing
		assertTrue(xml.delete());
		// With the file deleted, any download on this second launch would recreate it, and two
		// seconds of idling give one time to happen.
		Host.launch();
		Host.idle(2000);
		assertFalse("nothing downloaded on the second start", xml.exists());
	}

	@Test
	public void serverDownRefreshFailsQuietlyAndBundledCatalogueShows() {
		ShadowLog.clear();
		ColoringBookActivity menu = Host.launch();
		// With no server the refresh fails and logs an update event with label -1 under the
		// Analytics tag.
		assertTrue("failure reported to analytics", Host.until(() -> ShadowLog.getLogsForTag("Analytics").stream()
				.anyMatch(l -> l.msg.contains("action=update") && l.msg.contains("label=-1")), 10000));
		// The failed download leaves no catalogue file behind.
		assertFalse(new File(files, "more_games.xml").exists());

		MoreGamesActivity games = openMoreGames(menu);
		String text = shown(games);
		assertTrue(text, text.contains("Kids Puzzle") && text.contains("Memory Game"));
		assertFalse(text, text.contains("Princess Coloring Book") || text.contains("Dino Puzzle"));

		// no store app: the tap opens the game's web page
		Application app = RuntimeEnvironment.getApplication();
		GameItem game = (GameItem) grid(games).getAdapter().getItem(0);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only the game's web link resolves, to a browser; with activity checking on, the store
		// link has no handler and the tap falls back to the web page.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(game.getWebUrl())), browser);
		shadowOf(app).checkActivities(true);
		grid(games).performItemClick(grid(games).getChildAt(0), 0, 0);
		assertEquals(game.getWebUrl(), Host.started().getDataString());
		assertTrue(game.getWebUrl().startsWith("http://play.google.com/store/apps/details?id="));
	}

	@Test
	public void errorReportArrivesAtReportServer() throws Exception {
		startServer();
		Host.launch();
		AppState.sendReport("crash in gallery");
		// Reading fails until the server has written the file, so an exception counts as the
		// report not having arrived yet.
		assertTrue("report stored", Host.until(() -> {
			try {
				return Files.readString(REPORTS.toPath()).contains("{\"key\": \"YOUR_REPORT_KEY\", \"track\": \"crash in gallery\"}");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}
}
