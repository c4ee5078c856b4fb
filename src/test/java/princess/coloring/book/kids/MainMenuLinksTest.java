/*
 * Checks that the main menu's like and plus buttons open the social app when one is installed and
 * fall back to its web page otherwise. Host.launch brings up the menu, handler registers viewer
 * activities with the shadow package manager, and Host.started reads the intent each tap sent.
 */
package princess.coloring.book.kids;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.garvarel.pen.ColoringBookActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class MainMenuLinksTest {
	/**
	 * Running both before and after each test resets the app's statics and storage, so no test
	 * sees state left by another.
	 */
	@Before
	@After
	public void reset() {
		Host.setUp();
	}

	/** Installs an app that views links of this scheme. */
	static void handler(ShadowPackageManager pm, String app, String activity, String scheme) {
		ComponentName viewer = new ComponentName(app, activity);
		pm.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A null scheme leaves the filter without any data scheme.
		if (scheme != null) filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void likeAndPlusOpenTheSocialAppOrElseItsWebPage() {
		ColoringBookActivity menu = Host.launch();
		View root = menu.getWindow().getDecorView();
		// as on a device, an intent nothing handles fails; here a browser only
		shadowOf(menu.getApplication()).checkActivities(true);
		ShadowPackageManager pm = shadowOf(menu.getPackageManager());
		handler(pm, "org.browser", "org.browser.View", "https");
		Host.tap(root, R.id.like);
		assertEquals("https://www.facebook.com/ExamplePage", Host.started().getDataString());
		Host.tap(root, R.id.plus);
		assertEquals("https://plus.google.com/+ExamplePage", Host.started().getDataString());

		// Once the social apps are installed, the same taps switch to their own schemes and
		// components instead of the web pages.
		handler(pm, "com.facebook.katana", "com.facebook.katana.View", "fb");
		handler(pm, "com.google.android.apps.plus", "com.google.android.apps.plus.phone.UrlGatewayActivity", null);
		Host.tap(root, R.id.like);
		assertEquals("fb://page/100000000000001", Host.started().getDataString());
		Host.tap(root, R.id.plus);
		Intent plus = Host.started();
		assertEquals("com.google.android.apps.plus", plus.getComponent().getPackageName());
		// The plus app is reached by component, with the page id passed as an extra rather than in
		// a link.
		assertEquals("100000000000000000001", plus.getStringExtra("customAppUri"));
	}
}
