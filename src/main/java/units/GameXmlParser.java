/*
 * Turns an XML game catalog into GameItem objects for one market's store. parseGames selects game
 * nodes under /data/games that have a market child named by the store id. It reads each node's app
 * id, name and icon, and asks the Market for store and web detail URLs. Only entries that have a
 * name, an icon and a URL are kept.
 */
package units;

import android.util.Log;

import app.billing.Market;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class GameXmlParser {
	private static final String logTag = GameXmlParser.class.getSimpleName();

	public static ArrayList<GameItem> parseGames(InputStream data, Market market, ArrayList<String> removedGames) {
		String storeId = market.getStoreId();

		//parse xml
		String query = "/data/games/game[market/" + storeId + "]";
		XPath xpath = XPathFactory.newInstance().newXPath();

		NodeList nodes;
		try {
			nodes = (NodeList) xpath.evaluate(query, new InputSource(data), XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			Log.d(logTag, "eval error: " + e.getMessage());
			// A bad query or input that cannot be parsed gives an empty list, not an exception.
			return new ArrayList<GameItem>();
		}

		int count = nodes.getLength();
		ArrayList<GameItem> items = new ArrayList<GameItem>();

		for (int i = 0; i < count; i++) {
			Element e = (Element) nodes.item(i);

			try {
				String appId = xpath.evaluate("market/" + storeId + "/appid", e);

				if (appId == null || appId.isEmpty())
					continue;

				// Callers need to pass a list: with null, every game is skipped and the result is
				// empty. Ids that are in the list are dropped.
				if (removedGames == null || removedGames.contains(appId))
					continue;

				String name = xpath.evaluate("name", e);
				String iconUrl = xpath.evaluate("icon", e);

				String detailsUrl = market.getDetailsUrl(appId, true);
				String webDetailsUrl = market.getWebDetailsUrl(appId, true);

				boolean hasName = name != null && !name.isEmpty();
				boolean hasIcon = iconUrl != null && !iconUrl.isEmpty();
				// Either URL is enough: && binds tighter than ||, so this reads as (details
				// non-empty) or (web details non-empty).
				boolean hasDetails = (detailsUrl != null) && !detailsUrl.isEmpty() || (webDetailsUrl != null) && !webDetailsUrl.isEmpty();

				if (hasName && hasIcon && hasDetails) {
					GameItem it = new GameItem(appId, iconUrl, name, detailsUrl, webDetailsUrl);

					items.add(it);
				}

			} catch (XPathExpressionException ex) {
				// An expression that fails on one element drops only that game, and the loop goes
				// on.
				Log.d(logTag, "elem eval error: " + ex.getMessage());
			}
		}

		return items;
	}
}
