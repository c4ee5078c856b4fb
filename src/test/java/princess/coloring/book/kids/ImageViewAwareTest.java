/*
 * Checks how ImageViewAware reports an ImageView's size to the image loader, sets bitmaps and
 * drawables on it, and behaves once the view has been garbage-collected. The view is built
 * directly on the Robolectric application with fixed layout params, then laid out, then switched
 * to wrap_content, so each size source is seen in turn.
 */
package princess.coloring.book.kids;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.lantemex.lib.core.aware.ImageAware;
import com.lantemex.lib.core.aware.ImageViewAware;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class ImageViewAwareTest {
	@Test
	public void wrapsViewForLoader() {
		Host.setUp();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new LayoutParams(120, 80));
		ImageAware aware = new ImageViewAware(view);
		// before layout the layout size, after it the view's own, unless told to prefer the layout
		assertEquals(120, aware.getWidth());
		assertEquals(80, aware.getHeight());
		view.layout(0, 0, 200, 150);
		assertEquals(200, aware.getWidth());
		assertEquals(150, aware.getHeight());
		// With false the wrapper keeps reporting the layout width, 120, even though layout gave
		// the view 200.
		assertEquals(120, new ImageViewAware(view, false).getWidth());
		// wrap_content ignores the current size and falls back to the max size, else 0
		view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		view.setMaxWidth(90);
		assertEquals(90, aware.getWidth());
		// The height is 0 because only a max width was set.
		assertEquals(0, aware.getHeight());

		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		assertTrue(aware.setBitmap(bitmap));
		// setBitmap wraps the bitmap in a BitmapDrawable that holds that same instance.
		assertSame(bitmap, ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap());
		ColorDrawable drawable = new ColorDrawable(0xffff0000);
		assertTrue(aware.setDrawable(drawable));
		assertSame(drawable, view.getDrawable());
		assertSame(view, aware.getWrappedView());
		assertFalse(aware.isCollected());

		// once the view is collected nothing is set and the size is 0
		view = null;
		// After the test drops its own reference, the wrapper is the only holder of the view.
		// System.gc is only a request, so it is repeated up to 50 times until the wrapper sees the
		// view gone.
		for (int i = 0; i < 50 && !aware.isCollected(); i++) {
			System.gc();
			Thread.yield();
		}
		assertTrue(aware.isCollected());
		assertFalse(aware.setBitmap(bitmap));
		assertFalse(aware.setDrawable(drawable));
		assertEquals(0, aware.getWidth());
		assertNull(aware.getSize());
	}
}
