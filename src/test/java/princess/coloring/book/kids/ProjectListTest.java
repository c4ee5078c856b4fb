/*
 * Robolectric tests of the picture lists: opening one from the menu, the interstitial countdown
 * that precedes it when the ad counters allow, the categories grid with its lock marks, and a
 * locked category. In that category a picture either starts a purchase or, with purchases locked
 * in preferences, shows a lock dialog. Tiles are found by their view tag, and openAnimals is the
 * common path for both category tests.
 */
package princess.coloring.book.kids;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvarel.pen.ColoringBookActivity;
import com.garvarel.pen.ProjectListActivity;
import com.garvarel.pen.SettingsActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLog;

import units.AdCounter;
import units.AdSettings;
import units.AppState;

/** Jobs 2-4: the picture list (with the interstitial), the categories screen and a locked category. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class ProjectListTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/**
	 * Searches only the grid's current child views, not the adapter, and throws an AssertionError
	 * for a tag that is absent.
	 */
	static View tile(GridView grid, String tag) {
		for (int i = 0; i < grid.getChildCount(); i++)
			if (tag.equals(grid.getChildAt(i).getTag())) return grid.getChildAt(i);
		throw new AssertionError("no tile " + tag);
	}

	static void tapTile(GridView grid, String tag) {
		View tile = tile(grid, tag);
		// Clicks through the grid's item-click handling with the tile's child index as position
		// and 0 as id, then idles 200 ms.
		grid.performItemClick(tile, grid.indexOfChild(tile), 0);
		Host.idle(200);
	}

	@Test
	public void selectAPictureShowsPrincessesAfterTheInterstitialCountdown() throws Exception {
		ColoringBookActivity menu = Host.launch();
		Host.tap(menu.getWindow().getDecorView(), R.id.btnColoringSheets);
		ProjectListActivity list = Host.follow(ProjectListActivity.class);
		GridView grid = list.findViewById(R.id.grid);
		assertEquals("Select a picture", ((TextView) list.findViewById(R.id.subtitle)).getText().toString());
		assertEquals(3, grid.getChildCount());
		View heart = tile(grid, "heart");
		// The thumbnail is awaited with a limit of 5000 rather than checked at once.
		assertTrue(Host.until(() -> ((ImageView) heart.findViewById(R.id.iv1)).getDrawable() != null, 5000));
		assertEquals(View.VISIBLE, heart.findViewById(R.id.ivnew).getVisibility());
		assertEquals(View.VISIBLE, heart.findViewById(R.id.ivmusic).getVisibility());
		assertEquals(View.GONE, tile(grid, "crown").findViewById(R.id.ivmusic).getVisibility());

		list.onBackPressed();
		menu = Host.follow(ColoringBookActivity.class);
		// the counters allow an ad: enough checks, long enough since the start and the last ad
		AdCounter.setShowCount(AdSettings.minAdCount);
		AdCounter.setLastAdTime(0);
		// startTime is set by reflection because no setter is used for it. Zero, like the last ad
		// time, puts both far in the past.
		ReflectionHelpers.setStaticField(AdCounter.class, "startTime", 0L);
		Host.tap(menu.getWindow().getDecorView(), R.id.btnColoringSheets);
		Dialog countdown = Host.dialog();
		TextView timer = countdown.findViewById(R.id.ad_timer);
		String seen = timer.getText().toString();
		// The timer text is read once at the start and again after each of two one-second steps of
		// the main looper. This yields 3, 2, 1 and so "321".
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			seen += timer.getText();
		}
		assertEquals("321", seen);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		// The third second ends the countdown: the dialog closes, the show count drops back to 0
		// and the princesses list starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(countdown.isShowing());
		assertEquals(0, AdCounter.getShowCount());
		assertEquals("princesses", Host.follow(ProjectListActivity.class).getIntent().getStringExtra("category"));
	}

	/** Categories screen: grid with header and locks; a tap on the locked animals opens its list. */
	static ProjectListActivity openAnimals() {
		ColoringBookActivity menu = Host.launch();
		// An intent with no category extra opens the categories screen, not a picture list.
		menu.startActivity(new Intent(menu, ProjectListActivity.class));
		ProjectListActivity categories = Host.follow(ProjectListActivity.class);
		assertNotNull(((ImageView) categories.findViewById(R.id.iv1)).getDrawable());
		GridView grid = categories.findViewById(R.id.grid);
		assertEquals(3, grid.getChildCount());
		// free_sample and princesses show no lock and animals does, matching the purchase checks
		// in PurchaseRulesTest.
		assertEquals(View.INVISIBLE, tile(grid, "free_sample").findViewById(R.id.ivlock).getVisibility());
		assertEquals(View.INVISIBLE, tile(grid, "princesses").findViewById(R.id.ivlock).getVisibility());
		assertEquals(View.VISIBLE, tile(grid, "animals").findViewById(R.id.ivlock).getVisibility());
		tapTile(grid, "animals");
		return Host.follow(ProjectListActivity.class);
	}

	@Test
	public void categoriesScreenOpensALockedCategoryWithItsBuyRow() {
		GridView grid = openAnimals().findViewById(R.id.grid);
		View buy = tile(grid, "buyThisCategory");
		assertEquals(View.VISIBLE, buy.findViewById(R.id.buyThisCategory).getVisibility());
		assertEquals(View.VISIBLE, buy.findViewById(R.id.ivlock).getVisibility());
		// The locked list holds the buy row plus the pictures, here only turtle, so 2 children.
		assertEquals(2, grid.getChildCount());
		tile(grid, "turtle");
	}

	@Test
	public void lockedPictureStartsThePurchaseOrTheLockDialog() {
		ProjectListActivity animals = openAnimals();
		GridView grid = animals.findViewById(R.id.grid);
		ShadowLog.clear();
		tapTile(grid, "turtle");
		// Without the lock preference a locked picture starts the buy flow, seen only as a BUY log
		// under AndroidMarket. The stub returns no buy intent, so nothing starts and animals stays
		// unbought.
		assertTrue(ShadowLog.getLogsForTag("AndroidMarket").stream().anyMatch(l -> l.msg.equals("BUY")));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertFalse(AppState.isPurchased(animals, "itss.fingerpen.animals"));

		// commit writes synchronously, so the flag is in place before the next tap reads it.
		PreferenceManager.getDefaultSharedPreferences(animals).edit().putBoolean("lockpurchase", true).commit();
		tapTile(grid, "turtle");
		Dialog lock = Host.dialog();
		assertTrue(lock.isShowing());
		assertTrue(Host.describe(lock.getWindow().getDecorView()).contains("Settings"));
		// The dialog's yes button must lead to the settings screen.
		Host.tap(lock.getWindow().getDecorView(), R.id.buy_button_yes);
		Host.follow(SettingsActivity.class);
	}
}
