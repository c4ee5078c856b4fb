/*
 * Sets the subtitle TextView of the given activity to the comic font loaded from the app's assets.
 */
package units;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.TextView;

import princess.coloring.book.kids.R;

public class SubtitleFontApplier {
    private Activity activity;


    public SubtitleFontApplier (Activity activity) {
        this.activity = activity;
    }


    public void applySubtitleFont () {
        TextView subtitle = (TextView) activity.findViewById(R.id.subtitle);

        // Any failure, such as a missing font asset or a layout with no subtitle view, is caught
        // and leaves the current typeface unchanged.
        try {
            Typeface myTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/comic.ttf");
            subtitle.setTypeface(myTypeface);
        } catch (Exception typefaceException) {
            // deliberately exception swallowed
        }
    }
}
