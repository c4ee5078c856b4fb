/*
 * Renders a string into an offscreen bitmap as outlined text with a vertical gradient; callers
 * read the result through getBitmap. Set textSize and the stroke widths first, then call setSize,
 * which stores the width and runs render. render derives the height, builds four paints, allocates
 * the bitmap and draws the text four times in a fixed order. Setter changes take effect only on
 * the next render.
 */
package units;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import princess.coloring.book.kids.R;

public class GradientTextView extends View {

	private Paint outlinePaint;
	private Paint fillPaint;
	private Paint strokePaint;
	private Paint gradientPaint;
	private int textSize = 80;
	private int strokeWidth = 50;
	/**
	 * Starts two less than strokeWidth. The outline pass strokes 25 px past the glyph edge and the
	 * white pass 24 px, which leaves a 1-pixel brown rim.
	 */
	private int strokeInnerWidth = strokeWidth - 2;
	private int height;
	private int width;
	private String text;
	private Context context;
	private Bitmap bitmap = null;
	private boolean greenTheme = false;

	public GradientTextView(Context context, String text) {
		super(context);
		this.outlinePaint = new Paint();
		this.fillPaint = new Paint();
		this.gradientPaint = new Paint();
		this.context = context;
		this.text = text;
	}

	/**
	 * Sets the inner width on its own; a later setStroke call resets it to the new width minus 2.
	 */
	public void setStrokeInWeight(int innerWidth) {
		this.strokeInnerWidth = innerWidth;
	}
	public void setStroke(int width) {
		this.strokeWidth = width;
		this.strokeInnerWidth = this.strokeWidth - 2;
	}
	
	public void render() {

		// Leaves room for the text plus its stroke: with the defaults, (80 + 50) * 1.5 = 195
		// pixels.
		this.height = (int) ((this.textSize + this.strokeWidth) * 1.5f);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, this.height));

		Typeface typeFace;
		// No try around this call, so if the font fails to load the exception leaves render and
		// setSize.
		typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/cupertni.otf");

		Resources resources = getResources();
		int color1;
		int color2;
		int color3;
		if(this.greenTheme) {
			color1 = resources.getColor(R.color.GradientGreenTop);
			color2 = resources.getColor(R.color.GradientBlueMiddle);
			color3 = resources.getColor(R.color.GradientGreenBottom);		
		} else {
			color1 = resources.getColor(R.color.GradientBlueTop);
			color2 = resources.getColor(R.color.GradientBlueMiddle);
			color3 = resources.getColor(R.color.GradientBlueBottom);			
		}

		// Pass 1: a thick brown stroke that forms the outer outline.
		this.outlinePaint = new Paint();
		this.outlinePaint.setTextAlign(Align.CENTER);
		this.outlinePaint.setTextSize(this.textSize);
		this.outlinePaint.setTypeface(typeFace);
		this.outlinePaint.setAntiAlias(true);
		this.outlinePaint.setARGB(0xff, 0x78, 0x47, 0x27);
		this.outlinePaint.setStyle(Style.STROKE);
		this.outlinePaint.setStrokeWidth(this.strokeWidth);
		

		// Pass 2: a white fill plus a stroke slightly narrower than the outline, so the white
		// covers all of the outline except a thin rim.
		this.fillPaint = new Paint();
		this.fillPaint.setTextAlign(Align.CENTER);
		this.fillPaint.setTextSize(this.textSize);
		this.fillPaint.setTypeface(typeFace);
		this.fillPaint.setAntiAlias(true);
		this.fillPaint.setARGB(0xff, 0xff, 0xff, 0xff);
		this.fillPaint.setStyle(Style.FILL_AND_STROKE);
		this.fillPaint.setStrokeWidth(this.strokeInnerWidth);

		// Pass 3: a 2-pixel brown stroke that traces the glyph edges over the white.
		this.strokePaint = new Paint();
		this.strokePaint.setTextAlign(Align.CENTER);
		this.strokePaint.setTextSize(this.textSize);
		this.strokePaint.setTypeface(typeFace);
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setARGB(0xff, 0x78, 0x47, 0x27);
		this.strokePaint.setStyle(Style.STROKE);
		this.strokePaint.setStrokeWidth(2);

		//gradient fill: top color to bottom color
		this.gradientPaint = new Paint();
		// Pass 4: the shader fills the glyph interiors. The ARGB color set below supplies only the
		// alpha, because a shader replaces the paint color.
		this.gradientPaint.setTextAlign(Align.CENTER);
		this.gradientPaint.setTextSize(this.textSize);
		this.gradientPaint.setTypeface(typeFace);
		// The stops hold color1 over the top fifth, blend to color3 by the middle, and hold color3
		// to the bottom. With a height of 195 the blend runs from y 39 to y 97.5.
		Shader textShader = new LinearGradient(0, 0, 0, this.height, new int[] { color1, color1, color3, color3 }, new float[] { 0, 0.2f, 0.5f, 1 },
				TileMode.MIRROR);
		this.gradientPaint.setShader(textShader);
		this.gradientPaint.setAntiAlias(true);
		this.gradientPaint.setARGB(0xff, 0xc7, 0x13, 0x19);
		this.gradientPaint.setStyle(Style.FILL);

		// fall back to cheaper bitmap configs when memory runs short
		try {
			Log.d("CREATE BITMAP", "TRY ARGB_8888");
			// ARGB_8888 needs 4 bytes per pixel and RGB_565 needs 2. RGB_565 has no alpha channel,
			// so the background is opaque instead of transparent. The half-size attempt needs a
			// quarter of that again.
			this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			try {
				Log.d("CREATE BITMAP", "TRY RGB_565");
				this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError e2) {
				try {
					// The halved bitmap is drawn through a halved canvas below.
					this.bitmap = Bitmap.createBitmap(this.width / 2, this.height / 2, Bitmap.Config.RGB_565);
				} catch (OutOfMemoryError e3) {
					Log.d("bString", "NULL");
					// getBitmap then returns null and nothing is drawn.
					this.bitmap = null;
				}
			}
		}

		if (this.bitmap != null) {
			Canvas canvas = new Canvas(this.bitmap);
			// The scale is 1 for a full-size bitmap. For the halved one it is about 0.5, for
			// example 97/195 rows, so drawing can keep using full-size coordinates.
			canvas.scale((float) this.bitmap.getWidth() / this.width, (float) this.bitmap.getHeight() / this.height);
			// Each pass paints over the last at the same point. The x coordinate is the horizontal
			// center, and the y coordinate is the baseline, not the vertical middle of the glyphs.
			canvas.drawText(this.text, this.width / 2, this.height / 2, this.outlinePaint);
			canvas.drawText(this.text, this.width / 2, this.height / 2, this.fillPaint);
			canvas.drawText(this.text, this.width / 2, this.height / 2, this.strokePaint);
			canvas.drawText(this.text, this.width / 2, this.height / 2, this.gradientPaint);
		}
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * h is not used; render derives the height from textSize and strokeWidth.
	 */
	public void setSize(int w, int h) {
		this.width = w;
		render();
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}
}
