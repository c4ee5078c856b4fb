/*
 * Decodes bitmaps from resources and asset streams with BitmapFactory, and every decode gets its
 * options from one builder. A config passed in wins. Otherwise the static decode mode picks the
 * pixel format, so setDecodeMode changes every later decode that passes no config. A null stream
 * returns null without decoding.
 */
package units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes bitmaps. Mode 1 (default) decodes ARGB_8888, mode 2 the cheaper RGB_565.
 */
public class BitmapLoader {
	/**
	 * Shared by all callers; any value other than 2, the default 1 included, decodes ARGB_8888.
	 */
	private static int decodeMode = 1;

	public static void setDecodeMode(int mode) {
		decodeMode = mode;
	}

	private static BitmapFactory.Options options(Bitmap.Config config, int sampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = config != null ? config : (decodeMode == 2 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		// The resource and stream decodes pass 1, the full size; a sample size of 2 halves width
		// and height, a quarter of the pixels.
		opts.inSampleSize = sampleSize;
		return opts;
	}

	public static Bitmap decodeResource(Context context, int id) {
		return decodeResource(context, id, null);
	}

	public static Bitmap decodeResource(Context context, int id, Bitmap.Config config) {
		return BitmapFactory.decodeResource(context.getResources(), id, options(config, 1));
	}

	public static Bitmap decodeStream(Context context, InputStream in) {
		return decodeStream(context, in, null);
	}

	public static Bitmap decodeStream(Context context, InputStream in, Bitmap.Config config) {
		return in == null ? null : BitmapFactory.decodeStream(in, null, options(config, 1));
	}

	public static Bitmap decodeSampledBitmap(Context context, InputStream in, short sampleSize) {
		return in == null ? null : BitmapFactory.decodeStream(in, null, options(null, sampleSize));
	}
}
