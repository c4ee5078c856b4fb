package princess.coloring.book.kids;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.garvarel.pen.ColoringBookActivity;
import com.garvarel.pen.DrawingActivity;
import com.garvarel.pen.DrawingSurface;
import com.garvarel.pen.GalleryActivity;
import com.garvarel.pen.ProjectListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class GalleryTest {
	static void swipe(View v, float from, float to) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, to, 100, 0));
		Host.idle(600);
	}

	/** A finger held on a grid cell past the long-press time, then lifted. */
	static void longPress(GridView grid, View cell) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the grid's pending layout
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Host.idle(100);
	}

	static int shown(Dialog d) {
		ViewAnimator va = d.findViewById(R.id.va);
		return ((BitmapDrawable) ((ImageView) va.getCurrentView()).getDrawable()).getBitmap().getPixel(5, 5);
	}

	static String date(Dialog d) {
		return ((TextView) d.findViewById(R.id.createdDate)).getText().toString().replace('\n', ' ');
	}

	@Test
	public void gallery() throws Exception {
		Host.setUp();
		File dir = new File(Environment.getExternalStorageDirectory(), "FingerPenPrincesses");
		dir.mkdirs();
		String[] names = {"princesses-crown-2024_01_02_10_00_00.png", "princesses-heart-2024_01_03_10_00_00.png", "free_sample-star-2024_01_04_10_00_00.png"};
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
		for (int i = 0; i < 3; i++) {
			Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			b.eraseColor(colors[i]);
			File f = new File(dir, names[i]);
			try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
			f.setLastModified(new java.text.SimpleDateFormat("yyyy_MM_dd_HH").parse(names[i].split("-")[2]).getTime());
		}
		ColoringBookActivity menu = Host.launch();
		Host.tap(menu.getWindow().getDecorView(), R.id.btnGallery);
		GalleryActivity g = Host.follow(GalleryActivity.class);
		Host.idle(1000);
		GridView grid = g.findViewById(R.id.grid);
		assertEquals(3, grid.getChildCount());
		int[] order = new int[3]; // grid position -> index in names
		for (int i = 0; i < 3; i++) {
			ImageView thumb = (ImageView) grid.getChildAt(i);
			order[i] = java.util.Arrays.asList(names).indexOf(new File((String) thumb.getTag()).getName());
			assertEquals(colors[order[i]], ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(5, 5));
		}
		assertTrue(((java.util.List<?>) ReflectionHelpers.getField(grid.getAdapter(), "pendingTasks")).isEmpty()); // the finished loads are let go
		// viewer at the first: left swipes step forward and wrap to the start, a right swipe wraps back to the end
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Dialog viewer = Host.dialog();
		assertTrue(viewer.isShowing());
		String[] dates = {"02.01.2024", "03.01.2024", "04.01.2024"};
		assertEquals(colors[order[0]], shown(viewer));
		assertTrue(date(viewer), date(viewer).endsWith(dates[order[0]]));
		View va = viewer.findViewById(R.id.va);
		for (int k = 1; k <= 3; k++) {
			swipe(va, 250, 50);
			assertEquals(colors[order[k % 3]], shown(viewer));
			assertTrue(date(viewer).endsWith(dates[order[k % 3]]));
		}
		swipe(va, 50, 250);
		assertEquals(colors[order[2]], shown(viewer));
		assertTrue(date(viewer).endsWith(dates[order[2]]));
		// share: a copy with the watermark top right and the date band at the bottom
		Host.tap(viewer.getWindow().getDecorView(), R.id.btnShare);
		Intent share = Host.started();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Bitmap shared = BitmapFactory.decodeFile(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(colors[order[2]], shared.getPixel(5, 200));
		assertNotEquals(colors[order[2]], shared.getPixel(400 - 48, 4));
		assertEquals(0xfff8bd88, shared.getPixel(2, 298));
		// delete asks first: No keeps the file, Yes deletes it and closes the viewer
		File shownFile = new File(dir, names[order[2]]);
		Host.tap(viewer.getWindow().getDecorView(), R.id.btnDelete);
		Host.tap(Host.dialog().getWindow().getDecorView(), R.id.buy_button_no);
		assertTrue(shownFile.exists());
		Host.tap(viewer.getWindow().getDecorView(), R.id.btnDelete);
		Host.tap(Host.dialog().getWindow().getDecorView(), R.id.buy_button_yes);
		assertFalse(shownFile.exists());
		assertFalse(viewer.isShowing());
		Host.idle(500);
		assertEquals(2, grid.getCount());
		// long press: share sends the file through a chooser; the viewer stays closed
		longPress(grid, grid.getChildAt(0));
		assertNull(ReflectionHelpers.getField(g, "viewer"));
		Host.tap(Host.dialog().getWindow().getDecorView(), R.id.buy_button_yes);
		Intent chooser = Host.started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String first = (String) grid.getChildAt(0).getTag();
		assertEquals(first, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// a page coloured and saved through the app: Edit reopens it over its page with one outline, on screen and when saved again
		PreferenceManager.getDefaultSharedPreferences(g).edit().putBoolean("showTips", false).commit();
		g.onBackPressed();
		Host.tap(Host.follow(ColoringBookActivity.class).getWindow().getDecorView(), R.id.btnColoringSheets);
		GridView pages = Host.follow(ProjectListActivity.class).findViewById(R.id.grid);
		for (int i = 0; i < pages.getChildCount(); i++)
			if ("diamond".equals(pages.getChildAt(i).getTag())) pages.performItemClick(pages.getChildAt(i), i, i);
		DrawingSurface surface = Host.drawing();
		int row = Math.round(200 * surface.zoomLevel + surface.offsetY); // the page's middle row
		Host.tap(surface.getRootView(), R.id.buttonTube);
		stroke(surface, surface.getWidth() / 2, row, surface.getWidth() / 2, row); // the diamond's middle
		Host.tap(surface.getRootView(), R.id.buttonPencil);
		stroke(surface, 20, row + 100, 300, row + 120);
		((DrawingActivity) Host.current().get()).onBackPressed();
		Host.tap(Host.dialog().getWindow().getDecorView(), R.id.buy_button_yes);
		Host.follow(ProjectListActivity.class).onBackPressed();
		Host.tap(Host.follow(ColoringBookActivity.class).getWindow().getDecorView(), R.id.btnGallery);
		g = Host.follow(GalleryActivity.class);
		Host.idle(1000);
		grid = g.findViewById(R.id.grid);
		int gone = 0; // long press: delete asks and deletes; then Edit on a picture left, in the same gallery
		while (!first.equals(grid.getChildAt(gone).getTag())) gone++;
		longPress(grid, grid.getChildAt(gone));
		Host.tap(Host.dialog().getWindow().getDecorView(), R.id.buy_button_no);
		Host.tap(Host.dialog().getWindow().getDecorView(), R.id.buy_button_yes);
		assertFalse(new File(first).exists());
		Host.idle(500);
		assertEquals(2, grid.getCount());
		int at = ((String) grid.getChildAt(0).getTag()).contains("-diamond-") ? 0 : 1;
		File saved = new File((String) grid.getChildAt(at).getTag());
		int[] outline = outline(BitmapFactory.decodeFile(saved.getPath()), row);
		assertEquals(2, outline.length); // the diamond's left and right edge
		grid.performItemClick(grid.getChildAt(at), at, 0);
		Host.tap(Host.dialog().getWindow().getDecorView(), R.id.btnEdit);
		Intent edit = shadowOf(g).peekNextStartedActivity();
		assertEquals(saved.getName(), edit.getStringExtra("photo"));
		assertEquals("diamond", edit.getStringExtra("name"));
		assertTrue(g.isFinishing());
		surface = Host.drawing();
		Host.idle(1000); // the picture is laid on the canvas at the surface's next cache pass
		assertSameOutline(outline, outline(((HostSurface) Shadow.extract(surface)).frame(), row));
		stroke(surface, 20, row - 100, 300, row - 120);
		Host.tap(surface.getRootView(), R.id.saveButton);
		Bitmap resaved = BitmapFactory.decodeFile(saved.getPath());
		assertNotEquals(Color.WHITE, resaved.getPixel(60, row - 103)); // the edit's stroke
		assertSameOutline(outline, outline(resaved, row));
		// back from the drawing returns to the gallery, back from there to the main menu
		((DrawingActivity) Host.current().get()).onBackPressed();
		Host.follow(GalleryActivity.class).onBackPressed();
		Host.follow(ColoringBookActivity.class);
	}

	/** A finger moved from one point of the canvas to another. */
	static void stroke(View surface, float x1, float y1, float x2, float y2) {
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x2, y2, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x2, y2, 0));
		Host.idle(100);
	}

	/** The middles of the dark (outline) runs of a row. */
	static int[] outline(Bitmap b, int y) {
		java.util.List<Integer> middles = new java.util.ArrayList<Integer>();
		for (int x = 0, start = -1; x <= b.getWidth(); x++) {
			int p = x < b.getWidth() ? b.getPixel(x, y) : Color.WHITE;
			boolean dark = Color.red(p) < 0x60 && Color.green(p) < 0x60 && Color.blue(p) < 0x60;
			if (dark && start < 0) start = x;
			if (!dark && start >= 0) { middles.add((start + x - 1) / 2); start = -1; }
		}
		return middles.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The same outline: as many runs, each within a pixel (an edge pixel darkens where the page is laid over the picture again). */
	static void assertSameOutline(int[] expected, int[] actual) {
		String both = java.util.Arrays.toString(expected) + " " + java.util.Arrays.toString(actual);
		assertEquals(both, expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) assertEquals(both, expected[i], actual[i], 1);
	}
}
