/*
 * Robolectric tests of the settings screen reached from the menu's settings button. Choosing
 * German restarts the screen and survives a relaunch on an English device. The music, picture
 * sound, restore, about, translate and purchase lock entries are each checked. settings, click and
 * message are shared with NoAdsTest, and reset runs Host.setUp before and after every test.
 */
package princess.coloring.book.kids;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvarel.pen.ColoringBookActivity;
import com.garvarel.pen.SettingsActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import units.AppState;
import units.BackgroundMusic;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class SettingsTest {
	@Before
	@After
	public void reset() {
		Host.setUp();
	}

	static SettingsActivity settings(ColoringBookActivity menu) {
		Host.tap(menu.getWindow().getDecorView(), R.id.btnSettings);
		return Host.follow(SettingsActivity.class);
	}

	/** A tap on the preference's row in the settings list. */
	static void click(PreferenceActivity settings, String key) {
		// Matches the row by identity with the adapter item. A key with no row clicks nothing and
		// does not fail here, only idles.
		Preference pref = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == pref) list.performItemClick(null, i, adapter.getItemId(i));
		Host.idle(100);
	}

	static String message() {
		// Reads the newest alert dialog's message, as restore reports its result in a dialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The about dialog's button, then the intent it started. */
	static Intent about(SettingsActivity settings, int button) {
		click(settings, "about");
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Host.idle(100);
		return Host.started();
	}

	@Test
	public void languageChangeRestartsInGermanAndIsKept() {
		SettingsActivity settings = settings(Host.launch());
		click(settings, "language");
		// Item 1 of the language list picks German. The choice restarts the settings screen, which
		// Host.follow picks up.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settings = Host.follow(SettingsActivity.class);
		assertEquals("Sprache", settings.findPreference("language").getTitle());
		assertEquals("Deutsch", settings.findPreference("language").getSummary());
		assertNull(settings.findPreference("translate")); // translating is asked in English only
		settings.onBackPressed();
		assertEquals("Wähle ein Bild", text(Host.follow(ColoringBookActivity.class), R.id.btnColoringSheets));
		Locale.setDefault(Locale.US); // the device stays English: the next start keeps the choice
		assertEquals("Wähle ein Bild", text(Host.launch(), R.id.btnColoringSheets));
	}

	@Test
	public void musicSoundsRestoreAboutTranslateAndPurchaseLock() {
		SettingsActivity settings = settings(Host.launch());
		assertTrue(BackgroundMusic.player.isPlaying());
		click(settings, "backgroundMusic");
		// The first click stops the music and clears the player. The second restarts the screen,
		// and after a second of looper time the music plays again.
		assertNull(BackgroundMusic.player);
		click(settings, "backgroundMusic");
		settings = Host.follow(SettingsActivity.class);
		Host.idle(1000);
		assertTrue(BackgroundMusic.player.isPlaying());
		click(settings, "pictureSound");
		assertFalse(AppState.isPictureSound(settings));

		click(settings, "restore");
		// The billing stub owns nothing here, so restore reports zero.
		assertEquals("No purchases to restore (0)", message());
		click(settings, "about");
		assertTrue(Host.describe(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Version 1.0"));
		// The positive button shares the store link as text, the negative one opens the app's
		// store page, and the neutral one searches the publisher.
		Intent share = about(settings, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Try this coloring book on Google Play: http://play.google.com/store/apps/details?id=princess.coloring.book.kids",
				share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("market://details?id=princess.coloring.book.kids", about(settings, DialogInterface.BUTTON_NEGATIVE).getDataString());
		assertEquals("market://search?q=pub:ITSS,+Games", about(settings, DialogInterface.BUTTON_NEUTRAL).getDataString());
		click(settings, "translate");
		// The started intent wraps the mail intent in EXTRA_INTENT, as a chooser intent does.
		Intent mail = Host.started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"support@developer.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		click(settings, "lockpurchase");
		settings.onBackPressed();
		ColoringBookActivity menu = Host.follow(ColoringBookActivity.class);
		// With purchases locked, No ads only shows a toast and ads stay on.
		Host.tap(menu.getWindow().getDecorView(), R.id.btnNoads);
		assertEquals("Purchases are locked in the settings of Princess Coloring Book.", ShadowToast.getTextOfLatestToast());
		assertTrue(ColoringBookActivity.showAds);
	}
}
