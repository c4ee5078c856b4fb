/*
 * Robolectric test of SecurePreferences. Values written under one secret are stored without their
 * key names or plain numbers, come back through a new instance under the same secret, and read as
 * defaults under another secret. Missing keys give the passed default, or null for strings, and
 * putString2 with null makes getString return null.
 */
package princess.coloring.book.kids;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import units.SecurePreferences;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {
	@Test
	public void valuesComeBackEncryptedAndOnlyUnderTheirSecret() {
		Context context = RuntimeEnvironment.getApplication();
		SecurePreferences prefs = new SecurePreferences(context, "secure", "secret", true);
		prefs.putBoolean("show_ads", false);
		prefs.putBoolean("first_run", true);
		prefs.putLong("first_run_time", 1234567890123L);
		prefs.putString2("name", "Zoë");
		String stored = context.getSharedPreferences("secure", 0).getAll().toString();
		// The raw map of the backing file must show neither the key show_ads nor the long's
		// digits.
		assertFalse(stored, stored.contains("show_ads") || stored.contains("1234567890123"));

		SecurePreferences again = new SecurePreferences(context, "secure", "secret", true);
		assertFalse(again.getBoolean("show_ads", true));
		assertTrue(again.getBoolean("first_run", false));
		assertEquals(1234567890123L, again.getLong("first_run_time", 0));
		assertEquals("Zoë", again.getString("name"));
		assertTrue(again.getBoolean("missing", true));
		assertEquals(7, again.getLong("missing", 7));
		assertNull(again.getString("missing"));
		again.putString2("name", null);
		assertNull(again.getString("name"));

		SecurePreferences other = new SecurePreferences(context, "secure", "other", true);
		assertTrue(other.getBoolean("show_ads", true));
		assertEquals(7, other.getLong("first_run_time", 7));
		// Even with the last flag false, a value written under one secret is not found under
		// another.
		new SecurePreferences(context, "plain", "secret", false).putBoolean("show_ads", false);
		assertTrue(new SecurePreferences(context, "plain", "other", false).getBoolean("show_ads", true));
	}
}
