/*
 * Builds the colour picker as one row of pencil images, one for each COLORS entry, each looked up
 * by the drawable name pencil_ followed by the entry. Tapping a pencil sends that colour to the
 * owning DrawingActivity and dismisses the dialog. release dismisses the dialog and drops the
 * activity reference.
 */
package units;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvarel.pen.DrawingActivity;

/**
 * DrawingActivity's colour picker: one pencil per colour and the rainbow; a tap picks it and
 * closes the dialog.
 */
public class PaletteDialog extends Dialog {
	/**
	 * The index in this array is the pencil's position in the row, 0-5; "rainbow" is the last.
	 */
	private static final String[] COLORS = {"d71921", "ffda00", "00aeef", "702c91", "5dbb47", "rainbow"};
	private DrawingActivity activity;

	public PaletteDialog(Context context, int theme) {
		super(context, theme);
		// The context must be a DrawingActivity, or this cast throws ClassCastException.
		activity = (DrawingActivity) context;
		LinearLayout row = new LinearLayout(context);
		for (final String color : COLORS) {
			ImageView pencil = new ImageView(context);
			pencil.setImageResource(context.getResources().getIdentifier("pencil_" + color, "drawable", context.getPackageName()));
			pencil.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hex entries get a leading #, so "5dbb47" becomes "#5dbb47"; "rainbow" is
					// passed on unchanged.
					activity.changeColor(color.equals("rainbow") ? color : "#" + color);
					dismiss();
				}
			});
			row.addView(pencil);
		}
		setContentView(row);
	}

	public void release() {
		dismiss();
		activity = null;
	}
}
