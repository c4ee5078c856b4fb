package princess.coloring.book.kids;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: launches the app as the launcher does and shows the main menu (mvn test -Dtest=Start). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host.setUp();
		Activity menu = Host.launch();
		View root = menu.getWindow().getDecorView();
		System.out.println("== " + menu.getClass().getSimpleName() + " ==\n" + Host.describe(root));
		System.out.println("screenshot: " + Host.screenshot(root, "main-menu"));
	}
}
