/*
 * Starts the app in Robolectric from a fresh Host state and follows the user from the main menu
 * into settings. Along the way it checks ACRA's configuration and its "screen" custom data, and
 * the analytics hits. Hits are read back from the log under the "Analytics" tag, so every hit
 * check is a substring match against that joined text.
 */
package princess.coloring.book.kids;

import static org.junit.Assert.*;

import com.garvarel.pen.ColoringBook;
import com.garvarel.pen.ColoringBookActivity;
import com.garvarel.pen.SettingsActivity;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class AnalyticsTest {
	/**
	 * Running it both before and after each test keeps one test's state out of the next.
	 */
	@Before
	@After
	public void reset() {
		Host.setUp();
	}

	static String hits() {
		StringBuilder out = new StringBuilder();
		// Every message logged under the tag, one per line, in logging order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) out.append(item.msg).append('\n');
		return out.toString();
	}

	@Test
	public void crashDataAndAnalyticsHitsFollowTheScreens() {
		ColoringBookActivity menu = Host.launch();
		// The report address configured for ACRA must be the expected one.
		assertEquals("support@coloring.example", ACRA.getConfig().mailTo());
		assertEquals("coloring", ACRA.getErrorReporter().getCustomData("screen"));
		assertTrue(hits().contains("[com.garvarel.pen.ColoringBookActivity] {type=screenview}"));
		SettingsActivity settings = SettingsTest.settings(menu);
		assertEquals("settings", ACRA.getErrorReporter().getCustomData("screen"));
		// Toggling the lockpurchase preference must log an event that carries its new state, "on".
		SettingsTest.click(settings, "lockpurchase");
		String hits = hits();
		assertTrue(hits.contains("label=settings_button"));
		assertTrue(hits.contains("[com.garvarel.pen.SettingsActivity] {type=screenview}"));
		assertTrue(hits.contains("{type=event, category=Settings, action=settings change, label=lockpurchase: on, value=0}"));
		// The application must also hand out an ecommerce tracker.
		assertNotNull(((ColoringBook) menu.getApplication()).getTracker(ColoringBook.TrackerType.ECOMMERCE_TRACKER));
	}
}
