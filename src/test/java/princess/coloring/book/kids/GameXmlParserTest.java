/*
 * Checks that GameXmlParser keeps only those catalogue games that belong to the store the app runs
 * in, have a name, an icon and a non-empty app id, and are not in the removed list. The fixed
 * GAMES catalogue holds one game for each way to be dropped, plus one that should survive. parse
 * builds the Market from the Robolectric application, feeds the XML in as bytes and returns the
 * parser's list.
 */
package princess.coloring.book.kids;

import static org.junit.Assert.*;

import app.billing.Market;
import app.billing.MarketFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import units.GameItem;
import units.GameXmlParser;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class GameXmlParserTest {
	private static final String GAMES = "<data><games>"
			+ "<game><name>Kept</name><icon>k</icon><market><google><appid>a.kept</appid></google></market></game>"
			+ "<game><name>Other store</name><icon>o</icon><market><amazon><appid>a.other</appid></amazon></market></game>"
			+ "<game><icon>n</icon><market><google><appid>a.noname</appid></google></market></game>"
			+ "<game><name>No icon</name><market><google><appid>a.noicon</appid></google></market></game>"
			+ "<game><name>Removed</name><icon>r</icon><market><google><appid>a.removed</appid></google></market></game>"
			+ "<game><name>No id</name><icon>i</icon><market><google><appid/></google></market></game>"
			+ "</games></data>";

	private static List<GameItem> parse(String xml, ArrayList<String> removed) {
		Market market = MarketFactory.create(RuntimeEnvironment.getApplication());
		InputStream in = new ByteArrayInputStream(xml.getBytes());
		return GameXmlParser.parseGames(in, market, removed);
	}

	@Test
	public void keepsOnlyThisStoresCompleteGamesNotRemoved() {
		// Of the six games only Kept passes: Other store is listed under another store, the next
		// two lack a name or an icon, Removed is in the list passed here, and No id has an empty
		// app id.
		List<GameItem> games = parse(GAMES, new ArrayList<>(Arrays.asList("a.removed")));
		assertEquals(1, games.size());
		assertEquals("Kept", games.get(0).getName());
		assertEquals("k", games.get(0).getIconUrl());
		// Both links begin with the game's id and go on with more query parameters after the
		// ampersand, which the test leaves open.
		assertTrue(games.get(0).getMarketUrl().startsWith("market://details?id=a.kept&"));
		assertTrue(games.get(0).getWebUrl().startsWith("http://play.google.com/store/apps/details?id=a.kept&"));

		assertTrue("a null list skips all", parse(GAMES, null).isEmpty());
		assertTrue("a broken file gives no games", parse("<data><games><game>", new ArrayList<>()).isEmpty());
	}
}
