/*
 * Shows a promotional dialog on a schedule and sends the user to a store page when it is tapped.
 * State lives in the promo_popup preferences, under keys suffixed with the promo id: the last show
 * time, a show count and a click count. canShow decides from that state, and show builds the
 * dialog and logs an analytics event. The click, close and cancel handlers update the state
 * through recordShown, and subclasses supply the web and market URLs that openStore tries in turn.
 */
package units;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

import princess.coloring.book.kids.R;

public abstract class PromoPopup {
	private static final String TAG = PromoPopup.class.getSimpleName();
	private Activity activity;
	private Tracker tracker;
	private String promoId;
	private String packageName;
	private SharedPreferences prefs;
	public PromoPopup(Activity activity, Tracker tracker, String promoId, String packageName) {
		this.activity = activity;
		this.tracker = tracker;
		this.promoId = promoId;
		this.packageName = packageName;
		this.prefs = activity.getSharedPreferences("promo_popup", Context.MODE_PRIVATE);
	}
	public boolean canShow() {
		boolean result = false;
		String dateKey = buildKey("promo_last_show_date");
		long lastShowDate = prefs.getLong(dateKey, -1);
		Date now = new Date();
		// The first check only stores the current time and returns false, so the first popup waits
		// at least two days after it.
		if(lastShowDate == -1L) {
			Editor editor = prefs.edit();
			editor.putLong(dateKey, now.getTime());
			editor.apply();
		} else {
			String countKey = buildKey("promo_show_count");
			int showCount = prefs.getInt(countKey, 0);
			// 2 days
			long interval = 48 * (60 * 60 * 1000);
			// 10 days
			if(showCount != 0) {
				// After the first recorded show, the gap grows from 48 to 240 hours.
				interval *= 5;
			}
			
			Log.d(TAG, "check: [" + now.getTime() + ", " + lastShowDate + ", " + interval + ", " + showCount + ", " + 5l + "]");
			// Example: a count of 0 with the last time 72 hours ago gives 72 > 48 and 0 < 5, so
			// true. A count of 2 with the last time 120 hours ago gives 120 < 240, so false. At
			// most five recorded shows are allowed.
			result = (now.getTime() - lastShowDate > interval) && (showCount < 5l);
			Log.d(TAG, "result: " + result);
		}
		return result;
	}
	public void show() {
		Log.d(TAG, "show");
		CrashReportHelper.addCustomCrashData("promoPopup", "show");
		final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.promo_popup);
        ImageView popupBg = (ImageView) dialog.findViewById(R.id.promo_popup_bg);
        ImageView popupClose = (ImageView) dialog.findViewById(R.id.promo_popup_close);
        popupBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "popup clicked");
				onClicked();
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
        popupClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "popup closed");
				onClosed();
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
        // Cancelling the dialog counts as a close; dismiss() from the buttons does not fire this
        // listener, so each path records the show once.
        dialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "popup cancelled");
				onClosed();
			}
		});
        // The show count is not raised here; it changes only when the user clicks, closes or
        // cancels.
        dialog.show();
        tracker.send(new HitBuilders.EventBuilder()
        		.setCategory("Adverts")
        		.setAction("Show")
        		.setLabel("popupbanner_showed")
        		.build());
	}
	public boolean showIfDue() {
		boolean result = canShow();
		if(result) {
			show();
		}
		return result;
	}
	protected String getPackageName() {
		return packageName;
	}
	abstract protected String getWebUrl();
	abstract protected String getMarketUrl();
	protected Activity getActivity() {
		return activity;
	}
	protected void onClicked() {
		CrashReportHelper.addCustomCrashData("promoPopup", "clicked");
		openStore();
		
		String countKey = buildKey("promo_click_count");
		int clickCount = prefs.getInt(countKey, 0);
		Editor editor = prefs.edit();
		editor.putInt(countKey, clickCount + 1);
		editor.apply();
		
		tracker.send(new HitBuilders.EventBuilder()
        		.setCategory("Adverts")
        		.setAction("Click")
        		.setLabel("popupbanner_clicked")
        		.build());
		// Recording the show after opening the store starts the longer wait and counts toward the
		// five-show limit.
		recordShown();
	}
	protected void onClosed() {
		CrashReportHelper.addCustomCrashData("promoPopup", "closed");
		tracker.send(new HitBuilders.EventBuilder()
        		.setCategory("Adverts")
        		.setAction("Click")
        		.setLabel("popupbanner_closed")
        		.build());
		recordShown();
	}
	private void recordShown() {
		String countKey = buildKey("promo_show_count");
		int showCount = prefs.getInt(countKey, 0);
		Editor editor = prefs.edit();
		editor.putInt(countKey, showCount + 1);
		String dateKey = buildKey("promo_last_show_date");
		editor.putLong(dateKey, new Date().getTime());
		editor.apply();
	}
	private void openStore() {
		boolean success = false;
		String url = getWebUrl();
		try  {
			// getWebUrl's address is tried first. If no activity can handle it, the market URL is
			// tried, and if that also fails, nothing happens.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			success = true;
		} catch(ActivityNotFoundException e) {
			//do nothing
		}
		if(!success) {
			try  {
				url = getMarketUrl();
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch(ActivityNotFoundException e) {
				//do nothing
			}
		}
	}
	private String buildKey(String key) {
		// Example: key promo_show_count with promo id p1 gives promo_show_count_p1, which keeps
		// each promo's counters apart.
		return new StringBuilder(25)
		.append(key).append('_').append(promoId)
		.toString();
	}
}
