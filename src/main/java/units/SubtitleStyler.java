/*
 * Puts the category text into the subtitle view and sets a font loaded from assets on each call;
 * any exception, such as a missing view or font, is ignored.
 */
package units;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.TextView;

import princess.coloring.book.kids.R;

public class SubtitleStyler {
	private Activity activity;
	public SubtitleStyler(Activity activity){
		this.activity = activity;
	}
	public void applyFont(String category){
		TextView title = (TextView) activity.findViewById(R.id.subtitle);
		try{
			title.setText(category);
			Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/comic.ttf");
			title.setTypeface(font);
		}catch(Exception e){
			//do nothing
		}
		
	}
}
