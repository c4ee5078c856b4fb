/*
 * Robolectric tests of the rules behind purchases and ads: the per-install hash that marks a
 * category bought, the categories table rebuilt on upgrade, and the conditions
 * InterstitialAdManager checks before showing an interstitial. Each test launches the menu first.
 * The first test checks that this leaves a non-empty hash in the settings preferences.
 */
package princess.coloring.book.kids;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.garvarel.pen.ColoringBookActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import units.AdCounter;
import units.AppState;
import units.CategoriesDatabaseHelper;
import units.Category;
import units.InterstitialAdManager;
import units.SecurePreferences;

/** The rules under jobs 2-4: purchase checks and hashes, the categories table and its upgrade, the ad counters. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class PurchaseRulesTest {
	static final String ANIMALS = "itss.fingerpen.animals";
	ColoringBookActivity menu;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		menu = Host.launch();
	}

	@Test
	public void purchaseChecksAcceptOnlyThisInstallsHash() {
		String hash = menu.getSharedPreferences("settings", 0).getString("hash", "");
		assertFalse(hash.isEmpty());
		// A purchase value is the install hash, then "1", then the SKU; for animals that is hash +
		// "1itss.fingerpen.animals".
		assertEquals(hash + "1" + ANIMALS, AppState.getPurchaseHash(menu, ANIMALS));
		assertTrue(AppState.hasPurchase(menu, "finger.pen.free_sample"));
		assertTrue(AppState.hasPurchase(menu, "itss.fingerpen.princesses"));
		assertFalse(AppState.isPurchased(menu, ANIMALS) || AppState.hasPurchase(menu, ANIMALS));
		assertFalse(AppState.isPurchased(menu, "no.such.sku"));
		// Free sample and princesses count as bought from the start, animals and unknown SKUs do
		// not, giving a count of 2.
		assertEquals(2, AppState.purchaseCount);

		SQLiteDatabase db = new CategoriesDatabaseHelper(menu).getWritableDatabase();
		// A value with another prefix in the purchased column is rejected.
		db.execSQL("UPDATE categories SET purchased = ? WHERE sku = ?", new Object[] {"other1" + ANIMALS, ANIMALS});
		db.close();
		assertFalse(AppState.isPurchased(menu, ANIMALS));
		db = new CategoriesDatabaseHelper(menu).getWritableDatabase();
		db.execSQL("UPDATE categories SET purchased_by_upgrade = ? WHERE sku = ?", new Object[] {hash + "1" + ANIMALS, ANIMALS});
		db.close();
		// The right value in purchased_by_upgrade is enough for isPurchased. hasPurchase stays
		// false until updatePurchase writes the purchase.
		assertTrue(AppState.isPurchased(menu, ANIMALS));
		assertFalse(AppState.hasPurchase(menu, ANIMALS));
		new CategoriesDatabaseHelper(menu).updatePurchase(ANIMALS);
		assertTrue(AppState.hasPurchase(menu, ANIMALS));
		AppState.countPurchases(menu);
		// After countPurchases recomputes, free sample, princesses and animals make 3.
		assertEquals(3, AppState.purchaseCount);
	}

	@Test
	public void upgradeRebuildsTheCategoriesTable() {
		SQLiteDatabase db = new CategoriesDatabaseHelper(menu).getWritableDatabase();
		db.execSQL("DELETE FROM categories WHERE name = 'easter' OR name = 'princesses'");
		// Two rows are dropped and the version is set back to 3. The next helper must then upgrade
		// on open and restore all 12 rows in order, keeping princesses bought and easter not.
		db.setVersion(3);
		db.close();
		ArrayList<Category> rows = new CategoriesDatabaseHelper(menu).getCategories();
		assertEquals(12, rows.size());
		assertEquals("free_sample", rows.get(0).getName());
		assertEquals("princesses", rows.get(1).getName());
		assertEquals("easter", rows.get(3).getName());
		assertEquals("space", rows.get(11).getName());
		assertTrue(AppState.isPurchased(menu, "itss.fingerpen.princesses"));
		assertFalse(AppState.isPurchased(menu, "itss.fingerpen.easter"));
	}

	@Test
	public void interstitialWaitsForChecksIntervalStartAndLoadedAd() throws Exception {
		ReflectionHelpers.setStaticField(AdCounter.class, "startTime", 0L);
		AdCounter.setLastAdTime(0);
		AdCounter.setShowCount(0);
		InterstitialAdManager ads = new InterstitialAdManager(menu, ColoringBookActivity.billingHelper);
		ads.initAd();
		assertFalse(ads.shouldShowAd());
		assertFalse(ads.shouldShowAd());
		// Loading below makes the stub interstitial ready at once.
		assertFalse(ads.shouldShowAd()); // enough checks, but no ad loaded yet
		ads.reloadAdIfNeeded();
		assertTrue(ads.shouldShowAd());
		// Each remaining condition is broken on its own: a last ad just now, then a start just
		// now. Each refuses the ad.
		AdCounter.setLastAdTime(System.currentTimeMillis());
		assertFalse(ads.shouldShowAd());
		AdCounter.setLastAdTime(0);
		ReflectionHelpers.setStaticField(AdCounter.class, "startTime", System.currentTimeMillis());
		assertFalse(ads.shouldShowAd());
		ReflectionHelpers.setStaticField(AdCounter.class, "startTime", 0L);
		// Turning show ads off in the secure preferences refuses the ad even though every counter
		// allows it.
		new SecurePreferences(menu, menu.getString(R.string.secPreference), "YOUR_SECURE_PREFS_KEY", true)
				.putBooleanById(R.string.coloringbook_key_show_ads, false);
		assertFalse(new InterstitialAdManager(menu, ColoringBookActivity.billingHelper).shouldShowAd());
	}
}
