/*
 * Drives the app from its main menu through the page list into DrawingActivity, with touches on
 * the DrawingSurface. Each touch is given in page coordinates (0-400) and mapped to the screen
 * through the surface's zoomLevel, offsets and optional zoomMatrix. The draw test colours, zooms,
 * fills, undoes and saves, then reads the saved PNG back pixel by pixel. The leave test covers the
 * save question shown on back, and randomSheet covers the random-sheet button. Uncaught exceptions
 * on any thread are collected, and tearDown fails the test if there are any.
 */
package princess.coloring.book.kids;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvarel.pen.ColoringBookActivity;
import com.garvarel.pen.DrawingActivity;
import com.garvarel.pen.DrawingSurface;
import com.garvarel.pen.ProjectListActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import units.AppState;
import units.ProjectConfig;

/** Jobs 5-7: drawing a page, leaving it, and the random colouring sheet, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class DrawingTest {
	private final List<String> crashes = new ArrayList<String>();
	private Thread.UncaughtExceptionHandler acra;
	private DrawingActivity drawing;
	private DrawingSurface surface;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// An exception ending any thread would go to ACRA: record it instead.
		acra = Thread.getDefaultUncaughtExceptionHandler();
		// Restored in tearDown, after the final idle.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(t.getName() + ": " + e));
	}

	@After
	public void tearDown() {
		// The drawing screen is taken through pause, stop and destroy if it is still alive, so its
		// release code runs inside the test.
		if (drawing != null && !drawing.isDestroyed()) Host.current().pause().stop().destroy();
		// Gives background work 700 ms to finish, so a crash it causes is recorded before the
		// check.
		Host.idle(700);
		Thread.setDefaultUncaughtExceptionHandler(acra);
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void draw() throws Exception {
		list();
		open("heart");
		Dialog tips = Host.dialog();
		ViewGroup bubbles = tips.findViewById(R.id.tipsLayout);
		// The tips show six bubbles; the test waits up to 15 s for them, then 2.5 s more before a
		// tap on the layout closes the dialog.
		assertTrue(Host.until(() -> bubbles.getChildCount() == 6, 15000));
		Host.idle(2500);
		bubbles.performClick();
		assertFalse(tips.isShowing());

		ImageButton pencil = drawing.findViewById(R.id.buttonPencil);
		// Index 2 is "00aeef" in PaletteDialog's order; both the pencil and the drop icon switch
		// to that colour.
		pick(2);
		assertEquals(R.drawable.pencil_00aeef, shadowOf(pencil.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.drop_00aeef, shadowOf(((ImageButton) drawing.findViewById(R.id.buttonDrop)).getDrawable()).getCreatedFromResId());
		stroke(23, 375, 157, 375);
		pick(5);
		assertEquals(R.drawable.pencil_rainbow, shadowOf(pencil.getDrawable()).getCreatedFromResId());
		stroke(23, 20, 371, 20);
		tap(R.id.buttonRubber);
		// The erase line crosses the blue line at (90,375), which the PNG check expects white.
		stroke(90, 355, 90, 395);
		pick(4);
		tap(R.id.zoomButton);
		touch(MotionEvent.ACTION_DOWN, 300, 100);
		touch(MotionEvent.ACTION_UP, 300, 100);
		// mapRadius(1) == 2 means the tap zoomed in twofold.
		assertEquals(2, surface.zoomMatrix.mapRadius(1), 0);
		stroke(380, 67, 380, 167); // on the zoomed area, the canvas's top right quarter
		tap(R.id.zoomButton);
		assertNull(surface.zoomMatrix);

		MediaPlayer player = (MediaPlayer) field(DrawingActivity.class, "player").get(drawing);
		assertFalse(player.isPlaying());
		pick(1);
		tap(R.id.buttonTube);
		touch(200, 200); // inside the heart and its sound area
		player = (MediaPlayer) field(DrawingActivity.class, "player").get(drawing);
		assertTrue(player.isPlaying());
		pick(0);
		tap(R.id.buttonDrop);
		touch(200, 200);
		// After one undo the button is disabled, although several actions came before it; the red
		// fill is the one removed.
		tap(R.id.undoButton);
		assertFalse(drawing.undoButton.isEnabled());
		tap(R.id.saveButton);
		assertEquals(View.INVISIBLE, drawing.saveButton.getVisibility());

		File[] saved = saved();
		assertEquals(1, saved.length);
		// File name: category, page, then a four-digit year and five two-digit fields joined by
		// underscores.
		assertTrue(saved[0].getName(), saved[0].getName().matches("princesses-heart-\\d{4}(_\\d\\d){5}\\.png"));
		Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(0xff00aeef, pixel(png, 37, 375)); // pencil
		assertEquals(0xffffffff, pixel(png, 90, 375)); // erased
		assertNotEquals(pixel(png, 64, 20), pixel(png, 331, 20)); // rainbow
		assertNotEquals(0xffffffff, pixel(png, 64, 20));
		assertEquals(0xff5dbb47, pixel(png, 380, 120)); // drawn zoomed
		assertEquals(0xffffda00, pixel(png, 200, 200)); // the fill, its second colour undone
		assertEquals(0xffffda00, pixel(png, 200, 301));
		assertEquals(0xff222222, pixel(png, 81, 200)); // the outline over it
		assertEquals(0xffffffff, pixel(png, 23, 200)); // outside the outline
		assertEquals(0xffffffff, pixel(png, 200, 350));
		stroke(20, 200, 30, 200);
		// A new stroke after saving shows the save button again.
		assertEquals(View.VISIBLE, drawing.saveButton.getVisibility());
	}

	@Test
	public void leave() throws Exception {
		noTips();
		list();
		open("crown");
		// With nothing drawn, back leaves without asking.
		drawing.onBackPressed();
		list();
		open("crown");
		stroke(100, 200, 200, 200);
		Dialog save = back();
		assertEquals(drawing.getString(R.string.cSAVE_IMAGE_QUESTION), ((TextView) save.findViewById(R.id.buy_dialog_tv1)).getText().toString());
		Host.tap(save.getWindow().getDecorView(), R.id.buy_button_cancel);
		assertFalse(save.isShowing());
		assertFalse(drawing.isFinishing());
		// No leaves without saving; the folder was never created, so saved() returns null.
		Host.tap(back().getWindow().getDecorView(), R.id.buy_button_no);
		list();
		assertNull(saved());
		open("crown");
		stroke(100, 200, 200, 200);
		Host.tap(back().getWindow().getDecorView(), R.id.buy_button_yes);
		// Yes saves and returns to the page list of the same category.
		assertEquals("princesses", list().getIntent().getStringExtra("category"));
		assertTrue(saved()[0].getName().startsWith("princesses-crown-"));
	}

	@Test
	public void randomSheet() throws Exception {
		noTips();
		Host.tap(Host.launch().getWindow().getDecorView(), R.id.btnRandomColoringSheet);
		started();
		ProjectConfig page = AppState.findPage(drawing.getIntent().getStringExtra("category"), drawing.getIntent().getStringExtra("name"));
		assertTrue(page.isRandom());
		assertNotEquals(0, surface.editBitmap.getWidth());
		drawing.onBackPressed();
		// Back from a random sheet goes to the main menu, not to a page list.
		Host.follow(ColoringBookActivity.class);
	}

	private void noTips() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("showTips", false).commit();
	}

	private ProjectListActivity list() {
		// Launches the main menu only when no activity is running; otherwise the list is already
		// being started.
		if (Host.current() == null) Host.tap(Host.launch().getWindow().getDecorView(), R.id.btnColoringSheets);
		return Host.follow(ProjectListActivity.class);
	}

	private void open(String page) {
		GridView grid = ((ProjectListActivity) Host.current().get()).findViewById(R.id.grid);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (page.equals(grid.getChildAt(i).getTag())) grid.performItemClick(grid.getChildAt(i), i, i);
		started();
	}

	private void started() {
		surface = Host.drawing();
		drawing = (DrawingActivity) Host.current().get();
	}

	private File[] saved() {
		return new File(Environment.getExternalStorageDirectory(), "FingerPenPrincesses").listFiles();
	}

	private Dialog back() {
		drawing.onBackPressed();
		assertTrue(Host.dialog().isShowing());
		return Host.dialog();
	}

	private void tap(int id) {
		Host.tap(drawing.getWindow().getDecorView(), id);
	}

	private void pick(int color) {
		tap(R.id.buttonPalete);
		View content = drawing.paletteDialog.getWindow().getDecorView().findViewById(android.R.id.content);
		((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(color).performClick();
		Host.idle(100);
	}

	/** A touch at this point of the page (0-400), where the canvas shows it, zoomed or not. */
	private void touch(int action, float x, float y) {
		// With zoomLevel 1.5 and offsetX 20, page x 100 lands at 170; the zoom matrix, when set,
		// then maps that onto the zoomed view.
		float[] at = {x * surface.zoomLevel + surface.offsetX, y * surface.zoomLevel + surface.offsetY};
		if (surface.zoomMatrix != null) surface.zoomMatrix.mapPoints(at);
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0], at[1], 0));
	}

	/** The saved canvas's pixel at this point of the page. */
	private int pixel(Bitmap png, float x, float y) {
		// The same mapping without the zoom matrix, since the saved canvas is never zoomed.
		return png.getPixel(Math.round(x * surface.zoomLevel + surface.offsetX), Math.round(y * surface.zoomLevel + surface.offsetY));
	}

	private void touch(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		Host.idle(100);
	}

	private void stroke(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		// Ten moves in tenths of the line; from x 23 to 157 each step is 13.4.
		for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		touch(MotionEvent.ACTION_UP, x2, y2);
		Host.idle(100);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
