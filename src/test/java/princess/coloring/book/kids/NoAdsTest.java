/*
 * Robolectric tests of removing ads: a tap on the No ads button, the store's purchase result fed
 * back to the menu, and restoring an owned item from that button or from the settings screen.
 * reset runs Host.setUp before and after every test. Owned items are seeded through the billing
 * stub's static owned set, which getPurchases reports and getBuyIntent checks.
 */
package princess.coloring.book.kids;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.garvarel.pen.ColoringBookActivity;
import com.garvarel.pen.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class NoAdsTest {
	static final String NO_ADS = "princess.coloring.book.kids.noads";

	@Before
	@After
	public void reset() {
		Host.setUp();
	}

	/** The banner and the No ads button show. */
	static boolean adsOn(Activity menu) {
		// Ads count as on only when both hold: the button is shown and the ad container holds at
		// least one view. An empty container makes this false even if the button still shows.
		return menu.findViewById(R.id.btnNoads).isShown() && ((ViewGroup) menu.findViewById(R.id.AdContainer)).getChildCount() > 0;
	}

	/** The store's answer to request 1001, delivered as the system does. */
	static void result(Activity menu, int code, String data, String signature) {
		shadowOf(menu).internalCallDispatchActivityResult(null, 1001, code,
				new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
	}

	@Test
	public void unpaidChangesNothingAndACompletedPurchaseTurnsAdsOff() {
		ColoringBookActivity menu = Host.launch();
		assertTrue(adsOn(menu));
		// Nothing is owned yet, so the billing stub answers getBuyIntent with 3 and no buy intent.
		// No screen starts and ads stay on.
		Host.tap(menu.getWindow().getDecorView(), R.id.btnNoads);
		assertTrue(adsOn(menu));
		assertNull(Host.started());
		String bought = "{\"productId\":\"" + NO_ADS + "\"}";
		// Cancelled, unsigned and non-JSON results must all be ignored.
		result(menu, Activity.RESULT_CANCELED, bought, "sig");
		result(menu, Activity.RESULT_OK, bought, null);
		result(menu, Activity.RESULT_OK, "not json", "sig");
		// None of the rejected results restarts the menu. Only the valid result below leads to a
		// fresh menu, which Host.follow picks up with ads off.
		assertFalse(menu.isFinishing());
		result(menu, Activity.RESULT_OK, bought, "sig");
		assertFalse(adsOn(Host.follow(ColoringBookActivity.class)));
		// A new launch still has ads off, so the purchase outlives the activity.
		assertFalse(adsOn(Host.launch()));
	}

	@Test
	public void ownedNoAdsTurnsAdsOffFromTheButton() {
		// The stub's getPurchases now lists this SKU with an empty signature.
		IInAppBillingService.Stub.owned.add(NO_ADS);
		Host.tap(Host.launch().getWindow().getDecorView(), R.id.btnNoads);
		assertEquals("1 purchase restored", ShadowToast.getTextOfLatestToast());
		assertFalse(adsOn(Host.follow(ColoringBookActivity.class)));
	}

	@Test
	public void ownedNoAdsTurnsAdsOffByRestore() {
		IInAppBillingService.Stub.owned.add(NO_ADS);
		SettingsActivity settings = SettingsTest.settings(Host.launch());
		SettingsTest.click(settings, "restore");
		assertEquals("1 purchase restored", SettingsTest.message());
		settings.onBackPressed();
		assertFalse(adsOn(Host.follow(ColoringBookActivity.class)));
	}
}
