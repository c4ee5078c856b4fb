/*
 * Runs the app from the launcher through Host and drives the main menu as a user would. Each test
 * begins with Host.setUp, so preferences, the interstitial, the music player and the billing owned
 * list start empty. Host.launch waits through the splash and returns the menu, Host.dialog gives
 * the latest dialog, and Host.started gives the next intent sent, each read once.
 */
package princess.coloring.book.kids;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garvarel.pen.ColoringBookActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import units.AppState;
import units.BackgroundMusic;
import units.InterstitialAdManager;

/** Jobs 1, 14 and 15: the launch, the promo popup and the exit dialog on the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class MainMenuTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void launchShowsTheMainMenuWithMusicAfterTheSplash() {
		long start = System.currentTimeMillis();
		ColoringBookActivity menu = Host.launch();
		// Host.launch idles in real time, so this measures the splash staying up at least three
		// seconds.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		String screen = Host.describe(menu.getWindow().getDecorView());
		// Host.describe lists texts for text views and resource names for other controls, so both
		// button labels and ids such as btnSettings can be matched.
		for (String control : new String[] {"Select a picture", "Random coloring sheet", "Gallery", "No ads",
				"btnSettings", "like", "plus", "moreGames"})
			assertTrue(control, screen.contains(control));
		// The princesses category is loaded with three pictures by the time the menu shows.
		assertEquals(3, AppState.findCategory("princesses").count);
		assertTrue(BackgroundMusic.player.isPlaying());
	}

	@Test
	public void promoPopupOpensTheStoreOrClosesAndCounts() {
		ColoringBookActivity menu = Host.launch();
		Dialog promo = Host.dialog();
		assertTrue(promo.isShowing());
		Host.tap(promo.getWindow().getDecorView(), R.id.promo_popup_bg);
		assertFalse(promo.isShowing());
		Intent store = Host.started();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("com.kids.jigsaw.puzzles", store.getData().getQueryParameter("id"));

		// Pausing and resuming the menu shows the promo again; together with the launch that makes
		// three shows, of which only the background tap counts as a click.
		Host.current().pause().resume();
		promo = Host.dialog();
		// Back dismisses the popup just as the close button does, and neither starts an intent.
		promo.onBackPressed();
		assertFalse(promo.isShowing());
		Host.current().pause().resume();
		promo = Host.dialog();
		Host.tap(promo.getWindow().getDecorView(), R.id.promo_popup_close);
		assertFalse(promo.isShowing());
		assertNull(Host.started());
		SharedPreferences counts = menu.getSharedPreferences("promo_popup", 0);
		assertEquals(1, counts.getInt("promo_click_count_jigsaw", 0));
		assertEquals(3, counts.getInt("promo_show_count_jigsaw", 0));
	}

	@Test
	public void backOpensTheExitDialogToRateOrExit() {
		ColoringBookActivity menu = Host.launch();
		Host.tap(Host.dialog().getWindow().getDecorView(), R.id.promo_popup_close);
		menu.onBackPressed();
		Dialog exit = Host.dialog();
		String text = Host.describe(exit.getWindow().getDecorView());
		assertTrue(text, text.contains("Please rate it") && text.contains("Rate") && text.contains("Exit"));
		// The yes button is Rate and opens this app's store page.
		Host.tap(exit.getWindow().getDecorView(), R.id.buy_button_yes);
		assertFalse(exit.isShowing());
		assertEquals("market://details?id=princess.coloring.book.kids", Host.started().getDataString());
		// Full version shows only up to one purchase: the free sample and the princesses' unlock make two
		assertFalse(text, text.contains("Full version"));
		// With one purchase the no button leads to the full version's store page instead.
		AppState.purchaseCount = 1;
		menu.onBackPressed();
		Host.tap(Host.dialog().getWindow().getDecorView(), R.id.buy_button_no);
		assertEquals("market://details?id=com.garvarel.pen.full", Host.started().getDataString());

		menu.onBackPressed();
		exit = Host.dialog();
		// Cancel is Exit: it finishes the menu and releases the music player.
		Host.tap(exit.getWindow().getDecorView(), R.id.buy_button_cancel);
		assertTrue(menu.isFinishing());
		assertNull(BackgroundMusic.player);
		// the next start's menu gets its own interstitial, not one bound to the closed menu
		Host.current().pause().stop().destroy();
		ColoringBookActivity next = Host.launch();
		assertSame(next, ReflectionHelpers.getField(ReflectionHelpers.getStaticField(InterstitialAdManager.class, "interstitialAd"), "activity"));
	}
}
