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
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.garvarel.pen.ColoringBookActivity;
import com.garvarel.pen.DrawingActivity;
import com.garvarel.pen.GalleryActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class GalleryTest {
	static void swipe(View v, float from, float to) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, to, 100, 0));
		Host.idle(600);
	}

	static int shown(Dialog d) {
		ViewAnimator va = d.findViewById(R.id.va);
		return ((BitmapDrawable) ((ImageView) va.getCurrentView()).getDrawable()).getBitmap().getPixel(5, 5);
	}

	static String date(Dialog d) {
		return ((TextView) d.findViewById(R.id.createdDate)).getText().toString().replace('\n', ' ');
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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
		Intent share = started();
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
		// long press: share sends the file through a chooser, delete asks and deletes
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		Host.tap(Host.dialog().getWindow().getDecorView(), R.id.buy_button_yes);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String first = (String) grid.getChildAt(0).getTag();
		assertEquals(first, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		Host.tap(Host.dialog().getWindow().getDecorView(), R.id.buy_button_no);
		Host.tap(Host.dialog().getWindow().getDecorView(), R.id.buy_button_yes);
		assertFalse(new File(first).exists());
		Host.idle(500);
		assertEquals(1, grid.getCount());
		// edit reopens the drawing over its page
		String last = (String) grid.getChildAt(0).getTag();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Host.tap(Host.dialog().getWindow().getDecorView(), R.id.btnEdit);
		Intent edit = shadowOf(g).peekNextStartedActivity();
		assertEquals(DrawingActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(new File(last).getName(), edit.getStringExtra("photo"));
		assertEquals(new File(last).getName().split("-")[1], edit.getStringExtra("name"));
		assertTrue(g.isFinishing());
		// the drawing opens; back from it returns to the gallery, back from there to the main menu
		DrawingActivity draw = Host.follow(DrawingActivity.class);
		Host.idle(1500);
		draw.onBackPressed();
		Host.follow(GalleryActivity.class).onBackPressed();
		Host.follow(ColoringBookActivity.class);
	}
}
