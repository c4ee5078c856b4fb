/*
 * Shows a transparent full-screen dialog over the drawing screen and adds six speech-bubble tips
 * to it one at a time. The constructor chooses layout numbers for a left-aligned or right-aligned
 * arrangement from the screen orientation and loads the tip strings. onCreate decodes the arrow
 * bitmaps, computes scale factors from the display size and starts a background thread that posts
 * the next bubble to the UI thread every two seconds. A tap or back dismisses the dialog only
 * after that thread has marked all tips as shown, and onStop recycles the bitmaps.
 */
package units;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.garvarel.pen.DrawingActivity;

import princess.coloring.book.kids.R;

public class TipsDialog extends Dialog {
    /**
     * Six slots, one per tip; indices 0 to 5 line up across all the per-tip arrays below.
     */
    private Bitmap[] arrows = new Bitmap[6];
    RelativeLayout tipsLayout;
    private Thread tipsThread;
    /**
     * Set by the background thread once all tips have been posted; read on the UI thread by the
     * click listener and onBackPressed.
     */
    private boolean tipsShown = false;
    private boolean leftAligned = false;
    private int[] bubbleWidths = new int[6];
    private int[] bubbleHeights = new int[6];
    private int[] marginX = new int[6];
    private int[] marginY = new int[6];
    private int[] arrowOffsetX = new int[6];
    private int[] arrowOffsetY = new int[6];
    private String[] tips = new String[6];
    private Context context;
    private WindowManager windowManager;
    /**
     * Reference screen size in pixels; the margins in this class are given in that reference space
     * and are multiplied by scale.
     */
    private int orientation, refLongSide=1280, refShortSide=800;
    /**
     * scale[0] is real over reference height and scale[1] is real over reference width; both are
     * filled in onCreate.
     */
    private float[] scale=new float[2];

    public TipsDialog(Context context, int theme, WindowManager windowManager) {
        super(context, theme);
        this.context = context;
        this.windowManager = windowManager;
        // Any orientation other than landscape and reverse landscape selects the left-aligned column
        // of rotated bubbles. The two landscapes select the right-aligned stack.
        orientation = OrientationHelper.computeOrientation((DrawingActivity) context);

        for (int x = 0; x < 4; x++) {
            arrowOffsetX[x] = 0;
            arrowOffsetY[x] = 0;
        }

        // Portrait-like orientations lay the bubbles side by side along the top, spaced by
        // marginX; the two landscapes stack them down the right edge, spaced by marginY.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            bubbleWidths[0] = 85;
            bubbleHeights[0] = 185;
            bubbleWidths[1] = 100;
            bubbleHeights[1] = 250;
            bubbleWidths[2] = 185;
            bubbleHeights[2] = 275;
            bubbleWidths[3] = 10;
            bubbleHeights[3] = 300;
            bubbleWidths[4] = 10;
            bubbleHeights[4] = 300;
            bubbleWidths[5] = 10;
            bubbleHeights[5] = 300;
            marginX[0] = 0;
            marginY[0] = 0;
            marginX[1] = 100;
            marginY[1] = 0;
            marginX[2] = 210;
            marginY[2] = 0;
            marginX[3] = 350;
            marginY[3] = 0;
            marginX[4] = 530;
            marginY[4] = 0;
            marginX[5] = 664;
            marginY[5] = 0;

            arrowOffsetX[0] = 85;
            arrowOffsetY[0] = 171;
            arrowOffsetX[1] = 70;
            arrowOffsetY[1] = 275;
            arrowOffsetX[2] = 65;
            arrowOffsetY[2] = 280;
            arrowOffsetX[3] = 65;
            arrowOffsetY[3] = 317;
            leftAligned = true;
        } else {
            bubbleWidths[0] = 165;
            bubbleHeights[0] = 90;
            bubbleWidths[1] = 230;
            bubbleHeights[1] = 60;
            bubbleWidths[2] = 155;
            bubbleHeights[2] = 60;
            bubbleWidths[3] = 355;
            bubbleHeights[3] = 55;
            bubbleWidths[4] = 355;
            bubbleHeights[4] = 55;
            bubbleWidths[5] = 355;
            bubbleHeights[5] = 55;
            marginX[0] = 0;
            marginY[0] = 0;
            marginX[1] = 0;
            marginY[1] = 135;
            marginX[2] = 0;
            marginY[2] = 275;
            marginX[3] = 0;
            marginY[3] = 380;
            marginX[4] = 0;
            marginY[4] = 550;
            marginX[5] = 0;
            marginY[5] = 670;
        }

        // Display follows the array index, so the tips appear in the order of resources 2, 1, 5,
        // 3, 6, 4.
        tips[0] = context.getResources().getString(R.string.tip_2);
        tips[1] = context.getResources().getString(R.string.tip_1);
        tips[2] = context.getResources().getString(R.string.tip_5);
        tips[3] = context.getResources().getString(R.string.tip_3);
        tips[4] = context.getResources().getString(R.string.tip_6);
        tips[5] = context.getResources().getString(R.string.tip_4);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.drawing_tips);

        // A transparent window, so the activity shows behind the tips.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Full-screen size lets the tips layout cover the whole activity, so a tap anywhere
        // reaches the dismiss listener.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // load resources
        this.tipsLayout = (RelativeLayout) this.findViewById(R.id.tipsLayout);

        if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            arrows[0] = BitmapLoader.decodeResource(this.context, R.drawable.arrow_port);
            arrows[1] = BitmapLoader.decodeResource(this.context, R.drawable.arrow_port);
            arrows[2] = BitmapLoader.decodeResource(this.context, R.drawable.arrow_port);
            arrows[3] = BitmapLoader.decodeResource(this.context, R.drawable.arrow_port);
            arrows[4] = BitmapLoader.decodeResource(this.context, R.drawable.arrow_port);
            arrows[5] = BitmapLoader.decodeResource(this.context, R.drawable.arrow_port);
        } else {
            arrows[0] = BitmapLoader.decodeResource(this.context, R.drawable.arrow);
            arrows[1] = BitmapLoader.decodeResource(this.context, R.drawable.arrow);
            arrows[2] = BitmapLoader.decodeResource(this.context, R.drawable.arrow);
            arrows[3] = BitmapLoader.decodeResource(this.context, R.drawable.arrow);
            arrows[4] = BitmapLoader.decodeResource(this.context, R.drawable.arrow);
            arrows[5] = BitmapLoader.decodeResource(this.context, R.drawable.arrow);
        }

        // dismiss when clicked
        tipsLayout.setOnClickListener(dismissListener);

        // calculate scaling
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int hPx = dm.heightPixels;
        int wPx = dm.widthPixels;
        int refWidth, refHeight;
        // The reference size is oriented like the display. For example, a 1920x1080 landscape
        // display is compared against 1280x800, which gives scale[0] = 1080/800 = 1.35 and
        // scale[1] = 1920/1280 = 1.5.
        if(hPx>wPx){
            refWidth=refShortSide;
            refHeight=refLongSide;
        }
        else{
            refWidth=refLongSide;
            refHeight=refShortSide;
        }
        scale[0]=((float) hPx) / refHeight;
        scale[1]=((float) wPx) / refWidth;

        // start refresh thread
        tipsThread = new Thread(new Runnable() {
            // The background loop reads this value, and the posted runnables increment it on the
            // UI thread.
            private int tipIndex = 0;
            private int delay = 2000;

            public void run() {
                while (true) {
                    try {
                        // An interrupt only ends the current sleep early; the loop keeps running.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Once all six bubbles have been added, the next wake-up, about fourteen
                    // seconds after start, unlocks dismissal and ends the thread.
                    if (tipIndex > 5) {
                        tipsShown = true;
                        return;
                    }
                    tipsLayout.post(new Runnable() {
                        public void run() {
                            // Checked again here because tipIndex only rises when this runnable
                            // runs, so a post queued before the previous increment could otherwise
                            // reach index 6.
                            if (tipIndex <= 5) {
                                // create the layout
                                SpeechBubbleView arrow = new SpeechBubbleView(context, scale,
                                        arrows[tipIndex], bubbleWidths[tipIndex], bubbleHeights[tipIndex], tips[tipIndex], leftAligned);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                if (leftAligned) {
                                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    // Portrait example: tip 2 with scale[1] of 1.35 gets a left
                                    // margin of (int)(210 * 1.35) = 283 pixels and a top margin of
                                    // 0.
                                    params.setMargins((int)(marginX[tipIndex]*scale[1]), (int)(marginY[tipIndex]*scale[0]), 0, 0);
                                } else {
                                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    // On the right, marginX becomes the right margin (zero for
                                    // every landscape tip) and marginY the top margin; for
                                    // example, tip 3 with scale[0] of 1.35 sits (int)(380 * 1.35)
                                    // = 513 pixels down.
                                    params.setMargins(0, (int)(marginY[tipIndex]*scale[0]), (int)(marginX[tipIndex]*scale[1]), 0);
                                }
                                // A bubble with its own click listener takes taps on its area, so
                                // it gets the same listener as the layout.
                                arrow.setOnClickListener(dismissListener);

                                // show
                                tipsLayout.addView(arrow, params);

                                tipIndex++;
                            }
                        }
                    });
                }
            }
        });
        tipsThread.start();
    }


    // when the dialog stops, release resources
    @Override
    public void onStop() {
        super.onStop();
        // Recycles every decoded arrow and clears its slot, skipping slots that were never filled
        // or are already recycled.
        for (int x = 0; x < arrows.length; x++) {
            if (arrows[x] != null && !arrows[x].isRecycled())
                arrows[x].recycle();
            arrows[x] = null;
        }

        ((DrawingActivity)context).saveButton.setVisibility(View.INVISIBLE);
    }


    View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps do nothing until the background thread has posted every tip.
            if (tipsShown) {
                cancel();
            }
        }
    };

    // only dismiss on back once all tips have been shown
    @Override
    public void onBackPressed() {
        if (tipsShown) {
            cancel();
        }

    }
}
