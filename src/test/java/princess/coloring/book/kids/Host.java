package princess.coloring.book.kids;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.garvarel.pen.ColoringBookActivity;
import com.garvarel.pen.DrawingActivity;
import com.garvarel.pen.DrawingSurface;
import com.garvarel.pen.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import units.AdCounter;
import units.AppState;
import units.BackgroundMusic;
import units.InterstitialAdManager;

/** The host's part of running the app under Robolectric: what the launcher and the system do. */
public final class Host {
	private static ActivityController<? extends Activity> current;

	/**
	 * A fresh start: the app's statics as a new process has them, media info for every data source
	 * as a device's decoder would give it, unbinding a service does not report it disconnected.
	 */
	public static void setUp() {
		ReflectionHelpers.setStaticField(AppState.class, "prefs", null);
		ReflectionHelpers.setStaticField(InterstitialAdManager.class, "interstitialAd", null);
		AppState.categories.clear();
		AppState.categoryPages.clear();
		BackgroundMusic.player = null;
		AdCounter.resetCounters();
		IInAppBillingService.Stub.owned.clear();
		Locale.setDefault(Locale.US);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		// external storage mounted at a path with no hyphens, as on a device (the gallery counts the hyphens of a picture's path)
		try {
			ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("storage"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		current = null;
	}

	/** Launches SplashActivity as the launcher does and lets it run until the main menu opens. */
	public static ColoringBookActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		current = Robolectric.buildActivity(SplashActivity.class, intent).setup();
		return follow(ColoringBookActivity.class);
	}

	/** Waits for the app to start an activity of this class, then starts it as the system would. */
	public static <T extends Activity> T follow(Class<T> cls) {
		Intent[] next = new Intent[1];
		if (!until(() -> (next[0] = started()) != null, 10000))
			throw new AssertionError("no activity started, waiting for " + cls.getSimpleName());
		if (!cls.getName().equals(next[0].getComponent().getClassName()))
			throw new AssertionError("started " + next[0].getComponent().getClassName() + ", not " + cls.getSimpleName());
		ActivityController<? extends Activity> previous = current;
		if (previous != null) previous.pause(); // the system pauses the old screen before the new one resumes
		current = Robolectric.buildActivity(cls, next[0]).setup();
		rotate();
		if (previous != null) {
			previous.stop();
			if (previous.get().isFinishing()) previous.destroy();
		}
		idle(200);
		return cls.cast(current.get());
	}

	/** Turns the screen when the activity asks for the other orientation, as the system does: the activity is recreated. */
	private static void rotate() {
		int wanted = current.get().getRequestedOrientation();
		boolean land = wanted == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || wanted == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		boolean port = wanted == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT || wanted == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		int now = current.get().getResources().getConfiguration().orientation;
		if (land && now != Configuration.ORIENTATION_LANDSCAPE || port && now != Configuration.ORIENTATION_PORTRAIT) {
			RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
			current.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
		}
	}

	/** The next intent the app started, as the system received it; null when none. */
	public static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Follows the app to the drawing screen and waits until its surface has drawn the page. */
	public static DrawingSurface drawing() {
		DrawingSurface surface = follow(DrawingActivity.class).findViewById(R.id.surfaceView);
		if (!until(() -> surface.drawn, 5000)) throw new AssertionError("the page was not drawn");
		idle(300);
		return surface;
	}

	/** The controller of the activity in front. */
	public static ActivityController<? extends Activity> current() {
		return current;
	}

	/** Runs the main looper while other threads work, until the condition holds or time runs out. */
	public static boolean until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static void idle(long ms) {
		until(() -> false, ms);
	}

	/** The dialog in front, if any. */
	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** A tap on the view with this id, in the activity or the dialog in front. */
	public static void tap(View root, int id) {
		View view = root.findViewById(id);
		if (view == null) throw new AssertionError("no view " + root.getResources().getResourceEntryName(id));
		view.performClick();
		idle(100);
	}

	/** The visible texts and controls of a window, one a line. */
	public static String describe(View view) {
		StringBuilder out = new StringBuilder();
		describe(view, out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (!view.isShown()) return;
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(view.getClass().getSimpleName()).append(' ').append(id).append(": ").append(((TextView) view).getText()).append('\n');
		else if (view instanceof ImageButton || view.isClickable() && !(view instanceof ViewGroup))
			out.append(view.getClass().getSimpleName()).append(' ').append(id).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
	}

	/** Draws a window into a PNG, as a person would see it. */
	public static File screenshot(View root, String name) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
