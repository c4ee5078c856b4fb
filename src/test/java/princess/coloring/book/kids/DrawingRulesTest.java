/*
 * Checks three rules without starting the app's screens. FloodFill's boundary is taken from the
 * page's alpha and ignores colours already filled. ProjectConfig parses page XML, sorts by
 * priority and copies deeply. OrientationHelper maps display rotation and screen shape to
 * requested orientations. The orientation test puts shared preferences into AppState's private
 * static field by reflection, and clears it at the end.
 */
package princess.coloring.book.kids;

import static android.content.pm.ActivityInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Surface;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import units.AppState;
import units.CoordinateGroup;
import units.FloodFill;
import units.OrientationHelper;
import units.ProjectConfig;

/** The rules the drawing jobs rest on: flood fill, page parsing, orientation. */
@RunWith(RobolectricTestRunner.class)
public class DrawingRulesTest {
	private static final int RED = Color.RED, BLUE = Color.BLUE;

	@Test
	public void floodFillStopsAtOpaqueOutlineOnly() {
		// A box outline (1..8) with an inner wall at x=4 from the top down to y=6: a U-shaped inside.
		Bitmap page = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// Outline at x or y equal to 1 and 8, plus the wall x=4 for y=1..6; the wall stops above
		// y=7, so the row y=7 joins the left arm (x 2-3) and the right arm (x 5-7).
		for (int i = 1; i <= 8; i++) {
			page.setPixel(i, 1, Color.BLACK);
			page.setPixel(i, 8, Color.BLACK);
			page.setPixel(1, i, Color.BLACK);
			page.setPixel(8, i, Color.BLACK);
			if (i <= 6) page.setPixel(4, i, Color.BLACK);
		}
		page.setPixel(3, 3, Color.argb(201, 0, 0, 0)); // soft edge: filled under
		page.setPixel(3, 4, Color.argb(202, 0, 0, 0)); // barrier
		// edit starts fully transparent, so a pixel no fill reached reads 0.
		Bitmap edit = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		FloodFill fill = new FloodFill();
		fill.prepare(page);

		// The start pixel (4,4) lies on the wall, so nothing is painted, not even (5,5) inside.
		fill.floodFill(page, edit, 4, 4, RED); // on the outline: nothing
		assertEquals(0, edit.getPixel(5, 5));
		fill.floodFill(page, edit, 2, 2, RED);
		// (3,3) has alpha 201 and is still painted. (2,7) and (7,7) lie on the joining row, which
		// is how (6,2) and (7,6) in the other arm are reached.
		for (int[] p : new int[][] {{2, 2}, {3, 3}, {2, 7}, {7, 7}, {6, 2}, {7, 6}}) assertEquals(RED, edit.getPixel(p[0], p[1]));
		// Left unpainted: the alpha-202 pixel (3,4), the wall (4,3), the outline (1,5), and the
		// outside points (0,0), (9,9) and (5,0).
		for (int[] p : new int[][] {{3, 4}, {4, 3}, {1, 5}, {0, 0}, {9, 9}, {5, 0}}) assertEquals(0, edit.getPixel(p[0], p[1]));

		fill.floodFill(page, edit, 9, 9, BLUE); // the outside, along every edge of the page
		for (int[] p : new int[][] {{0, 0}, {9, 0}, {0, 9}, {5, 9}, {0, 5}}) assertEquals(BLUE, edit.getPixel(p[0], p[1]));
		// The outline keeps the outside fill away from the inside.
		assertEquals(RED, edit.getPixel(5, 5));
		fill.floodFill(page, edit, 5, 5, BLUE); // a second fill repaints the filled area
		// (2,2) was red, yet the fill from (5,5) reaches it, so the region follows the page's
		// outline and not the colours in edit.
		assertEquals(BLUE, edit.getPixel(2, 2));
	}

	@Test
	public void pageXmlParsesIntoItsConfig() throws Exception {
		// Two colours, a version, a priority and two sound areas; the second area has a single
		// point.
		ProjectConfig page = new ProjectConfig("<page><name>heart</name><image>heart.png</image><orientation>land</orientation>"
				+ "<random>false</random><color>d71921</color><color>ffda00</color><version>2</version><priority>5</priority>"
				+ "<coordinates><sound>heart.wav</sound><coordinate><x>120</x><y>110</y></coordinate><coordinate><x>280.5</x><y>250</y></coordinate></coordinates>"
				+ "<coordinates><sound>b.wav</sound><coordinate><x>1</x><y>2</y></coordinate></coordinates></page>");
		assertEquals("heart", page.getName());
		assertEquals("heart.png", page.getImage());
		// "land" parses to 0, "port" to 1 (plain), and a missing tag to -1 (none).
		assertEquals(0, page.getOrientation());
		assertFalse(page.isRandom());
		assertEquals(Arrays.asList("d71921", "ffda00"), page.getColors());
		assertEquals(2, page.getVersion());
		assertEquals(5, page.getPriority());
		ArrayList<CoordinateGroup> groups = page.getCoordinateGroups();
		assertEquals(2, groups.size());
		assertEquals("heart.wav", groups.get(0).getSound());
		assertEquals(2, groups.get(0).points.size());
		// Coordinates keep fractions: 280.5 is not rounded.
		assertEquals(280.5, groups.get(0).points.get(1).x, 0);
		assertEquals(250, groups.get(0).points.get(1).y, 0);
		assertEquals("b.wav", groups.get(1).getSound());
		assertEquals(1, groups.get(1).points.size());

		ProjectConfig plain = new ProjectConfig("<page><name>crown</name><orientation>port</orientation><priority>9</priority></page>");
		assertEquals(1, plain.getOrientation());
		// With no random tag the page counts as random, and it is not locked.
		assertTrue(plain.isRandom());
		assertFalse(plain.getLocked());
		ProjectConfig none = new ProjectConfig("<page><name>star</name></page>");
		assertEquals(-1, none.getOrientation());
		ArrayList<ProjectConfig> pages = new ArrayList<ProjectConfig>(Arrays.asList(none, page, plain));
		// A page serves as the comparator. Higher priority comes first: plain (9), then page (5),
		// then none, which sets no priority.
		Collections.sort(pages, page);
		assertEquals(Arrays.asList(plain, page, none), pages);

		// The drawing screen moves the sound area of its copy onto the surface; the page keeps its own.
		new ProjectConfig(page).getCoordinateGroups().get(0).points.get(0).x = 0;
		// The copy's points are separate objects: zeroing the copy's first x leaves the page's
		// 120.
		assertEquals(120, page.getCoordinateGroups().get(0).points.get(0).x, 0);
	}

	@Test
	public void orientationFollowsRotationAndScreenShape() throws Exception {
		Field prefs = AppState.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		// AppState reads preferences from this static field, and saveBoolean below writes there.
		prefs.set(null, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Portrait screen, rotation 0.
		assertEquals(SCREEN_ORIENTATION_PORTRAIT, OrientationHelper.computeOrientation(activity));
		// Asking for portrait (1) while already portrait returns false; asking for landscape (0)
		// returns true and requests SENSOR_LANDSCAPE.
		assertFalse(OrientationHelper.trySetOrientation(activity, 1));
		assertTrue(OrientationHelper.trySetOrientation(activity, 0));
		assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		OrientationHelper.toggleOrientation(activity);
		assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		// On a portrait screen, rotation 180 gives reverse portrait.
		assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, OrientationHelper.computeOrientation(activity));

		// From here the screen is landscape, so rotations 0 and 90 give LANDSCAPE and 270 gives
		// REVERSE_LANDSCAPE.
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0); // a tablet upright
		assertEquals(SCREEN_ORIENTATION_LANDSCAPE, OrientationHelper.computeOrientation(activity));
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270); // a phone turned
		assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, OrientationHelper.computeOrientation(activity));
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(SCREEN_ORIENTATION_LANDSCAPE, OrientationHelper.computeOrientation(activity));
		assertTrue(OrientationHelper.trySetOrientation(activity, 1));
		assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		AppState.saveBoolean("changeFirstOrientation", true); // a device that reports 90 and 270 swapped
		// With the flag set, the same rotation 90 now gives REVERSE_LANDSCAPE.
		assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, OrientationHelper.computeOrientation(activity));
		// Clearing the field keeps these preferences out of other tests.
		prefs.set(null, null);
	}
}
