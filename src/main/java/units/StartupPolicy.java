package units;

import android.app.Activity;
import android.view.View;

import princess.coloring.book.kids.R;

/**
 * Sets up the main menu screen: its layout, and the No-ads button only while ads are on.
 */
public class StartupPolicy {
	private Activity activity;

	public StartupPolicy(Activity activity) {
		this.activity = activity;
	}

	public void apply(boolean showAds) {
		activity.setContentView(R.layout.main_menu);
		if (!showAds) {
			activity.findViewById(R.id.btnNoads).setVisibility(View.GONE);
		}
	}
}
