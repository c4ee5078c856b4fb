/*
 * Draws one tip bubble, made of the arrow bitmap plus white text. When onLeft is true it sits near
 * the bottom left and its text is rotated; otherwise it sits near the top right. All offsets are
 * multiplied by the scale factors passed in.
 */
package units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

public class SpeechBubbleView extends View {
    private Bitmap bubble;
    private int textSizeBase = 30;
    private boolean onLeft;
    private String text;
    private int textSize;
    float[] scale;


    public SpeechBubbleView (Context context, float[] scale, Bitmap arrow, int width, int height, String text, boolean onLeft) {
        super(context);
        this.scale = scale;
        this.bubble = arrow;
        this.text = text;
        this.onLeft = onLeft;
        // The text size follows scale[1]; for example, 1.5 gives (int)(30 * 1.5) = 45. The width
        // and height arguments are not stored.
        textSize = (int) (textSizeBase * scale[1]);
    }

    @Override protected void onDraw(Canvas canvas) {
        Matrix mat = new Matrix();
        Paint p = new Paint();
        p.setTextSize(textSize);
        p.setColor(Color.WHITE);

        if (onLeft) {
            mat.postTranslate(0, canvas.getHeight() - bubble.getHeight() - 250*scale[1]);
            canvas.drawBitmap(bubble, mat, null);
            canvas.save();
            // The text is rotated 90 degrees about its own anchor point and right-aligned so that
            // it ends there; save and restore keep the rotation from affecting later drawing.
            canvas.rotate(90, 10 * scale[0], canvas.getHeight() - 330 * scale[1]);
            p.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, 10*scale[0], canvas.getHeight() - 330 * scale[1], p);
            canvas.restore();
        }
        else /* on right */ {
            mat.postTranslate(canvas.getWidth() - bubble.getWidth() - 250*scale[1], 0);
            canvas.drawBitmap(bubble, mat, null);
            canvas.save();
            p.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, canvas.getWidth() - 330 * scale[1], 95 * scale[0], p);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
