/*
 * Gives every SurfaceView a holder whose surface exists once the view has been laid out at a
 * positive size. onAttachedToWindow registers a global-layout listener that passes the view's size
 * to Holder.layout, which makes the frame bitmap and calls the registered callbacks. Drawing code
 * then locks a canvas over that same bitmap and posts it, and frame() lets tests read what was
 * drawn. A callback must be added before the first layout to receive surfaceCreated.
 */
package princess.coloring.book.kids;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's display surface for SurfaceViews (Robolectric has none): a valid surface, a canvas
 * over a frame bitmap paced like a 60 Hz display, and surfaceCreated/surfaceChanged delivered with
 * the size the layout gives the view, as the system would.
 */
@Implements(SurfaceView.class)
public class HostSurface extends ShadowSurfaceView {
	/**
	 * The SurfaceView this shadow belongs to, injected by Robolectric and read for its size on
	 * each layout.
	 */
	@RealObject private SurfaceView view;
	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		view.getViewTreeObserver().addOnGlobalLayoutListener(() -> holder.layout(view.getWidth(), view.getHeight()));
	}

	/** The last frame posted, as a person would see it on the surface. */
	public Bitmap frame() {
		return holder.frame;
	}

	class Holder implements SurfaceHolder {
		final ArrayList<Callback> callbacks = new ArrayList<Callback>();
		final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				// Valid only after the first positive-size layout, so a render loop that checks
				// isValid waits until then.
				return holder.frame != null;
			}
		};
		/**
		 * Volatile because the layout listener replaces it on the main thread while whichever
		 * thread draws reads it.
		 */
		volatile Bitmap frame;

		void layout(int width, int height) {
			// A zero size means the view is not laid out yet. An unchanged size, such as a second
			// pass at 720x1280, keeps the frame and sends no callbacks, while a change to 1280x720
			// makes a new blank frame.
			if (width <= 0 || height <= 0 || (frame != null && frame.getWidth() == width && frame.getHeight() == height)) return;
			boolean created = frame != null;
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Iterates over a copy, so a callback that adds or removes callbacks does not break
			// the loop; surfaceCreated goes only with the first frame, surfaceChanged with every
			// one.
			for (Callback c : new ArrayList<Callback>(callbacks)) {
				if (!created) c.surfaceCreated(this);
				c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		public void addCallback(Callback callback) { callbacks.add(callback); }
		public void removeCallback(Callback callback) { callbacks.remove(callback); }
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		/**
		 * The canvas draws straight into the frame, so what a caller draws shows through frame()
		 * without any copy on posting.
		 */
		public Canvas lockCanvas() { return frame == null ? null : new Canvas(frame); }
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		public Rect getSurfaceFrame() { return frame == null ? new Rect() : new Rect(0, 0, frame.getWidth(), frame.getHeight()); }
		public Surface getSurface() { return surface; }

		public void unlockCanvasAndPost(Canvas canvas) {
			try {
				// Posting only waits about one 60 Hz frame, pacing a render loop; an interrupt is
				// flagged again rather than swallowed.
				Thread.sleep(16);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
