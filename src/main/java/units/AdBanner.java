package units;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.garvarel.pen.ColoringBookActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The banner ad: one banner, owned by the screen that last loaded it, placed in that screen's ad
 * container while ads are on.
 */
public class AdBanner {
	private static AdView banner;
	private static Activity owner;

	public static void load(Activity activity, ViewGroup container) {
		if (!ColoringBookActivity.showAds || container == null) return;
		if (banner == null || owner != activity) {
			release();
			banner = new AdView(activity);
			banner.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			banner.loadAd(new AdRequest.Builder().build());
			owner = activity;
		}
		prepare();
		container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getBannerHeight(activity)));
	}

	// Takes the banner out of the container it is in
	public static void prepare() {
		if (banner != null && banner.getParent() != null) {
			((ViewGroup) banner.getParent()).removeView(banner);
		}
	}

	public static void pause() {
		if (banner != null) banner.pause();
	}

	public static void resume() {
		if (banner != null) banner.resume();
	}

	// Frees the banner unless a newer screen has taken it over
	public static void destroy() {
		if (owner != null && (owner.isFinishing() || owner.isDestroyed())) release();
	}

	private static void release() {
		if (banner == null) return;
		prepare();
		banner.destroy();
		banner = null;
		owner = null;
	}

	public static boolean isBannerShown() {
		return banner != null && banner.getParent() != null;
	}

	public static int getBannerHeight(Context context) {
		return Math.round(50 * context.getResources().getDisplayMetrics().density);
	}
}
