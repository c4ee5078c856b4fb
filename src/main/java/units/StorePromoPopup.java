/*
 * Builds Play store links for the promoted package, one web and one market form, both carrying a
 * referrer that names the host app as its source.
 */
package units;

import android.app.Activity;

import com.google.android.gms.analytics.Tracker;

public class StorePromoPopup extends PromoPopup {
	public StorePromoPopup(Activity activity, Tracker tracker, String promoId, String packageName) {
		super(activity, tracker, promoId, packageName);
	}
	private StringBuilder appendReferrer(StringBuilder sb) {
		// The referrer value is percent-encoded, so its inner = and & stay inside the single
		// referrer parameter.
		sb.append("&referrer=utm_source%3D");
		sb.append(getActivity().getPackageName());
		sb.append("%26utm_medium%3DAppOwnBanner%26utm_content%3DBannerLink%26utm_campaign%3DOwnInAppCampaign");
		return sb;
	}
	@Override
	protected String getWebUrl() {
		return appendReferrer(new StringBuilder(250)
						.append("https://play.google.com/store/apps/details?id=")
						.append(getPackageName())
				).toString();
	}
	@Override
	protected String getMarketUrl() {
		return appendReferrer(new StringBuilder(250)
						.append("market://details?id=")
						.append(getPackageName())
				).toString();
	}
}
