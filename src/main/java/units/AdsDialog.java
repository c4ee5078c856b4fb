/*
 * Shows a dialog with no title that the back key cannot close, counts down before an interstitial
 * ad, and offers an ad-removal purchase. onCreate builds the layout, sends button presses to the
 * Market, and starts a TickTimer. When the timer finishes with success, the dialog dismisses
 * itself, resets the AdCounter show count and last-ad time, and asks the InterstitialManager to
 * show the ad. The listeners and onDetachedFromWindow share dialogRef; clearing it makes a later
 * finish return early.
 */
package units;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.billing.Market;

import princess.coloring.book.kids.R;

public class AdsDialog extends Dialog {
	private Context context;
	private Market settings;
	private AdsDialog dialogRef;
	private InterstitialManager interstitial;
	private TickTimer timer;
	private boolean timerDone;
	
	public AdsDialog(Context context, InterstitialManager interstitial, Market s) {
		super(context);
		this.setCancelable(false);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		this.settings = s;
		this.interstitial = interstitial;
		this.dialogRef = null;
		this.timerDone = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d("AdsDialog", "onCreate showAdsDialog");
		
		setContentView(R.layout.ads);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The font is optional: if loading the asset throws, typeFace stays null and the label
		// keeps its default typeface.
		Typeface typeFace=null;
		try {
			typeFace = Typeface.createFromAsset(this.context.getAssets(), "fonts/segoeprb.ttf");
		} catch (Exception e) {
			
		}

		TextView dialog_text = (TextView) findViewById(R.id.buy_noads);
		if (typeFace!=null) dialog_text.setTypeface(typeFace);

		Button noAdsButton = (Button) findViewById(R.id.button_noads);
		noAdsButton.setText(R.string.cNO_ADS);
		final TextView timerView = (TextView) findViewById(R.id.ad_timer);
		timerView.setText("3");

		this.dialogRef = this;
		
		noAdsButton.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				// While purchases are locked, a toast naming the app appears and the countdown
				// keeps running; otherwise the timer is stopped before the purchase flow starts.
				if(AppState.isPurchaseLocked()) {
					String app_name = AdsDialog.this.context.getResources().getString(R.string.app_name);
					Toast toast = Toast.makeText(AdsDialog.this.context, AdsDialog.this.context.getResources().getString(R.string.lockPurcharseAlert, app_name), Toast.LENGTH_SHORT);
					toast.show();
				} else {
					Market s = AdsDialog.this.dialogRef.settings;
					AdsDialog.this.timer.stop();
					s.purchase("princess.coloring.book.kids.noads");	
				}
			}
		});


		this.timerDone = false;
		this.timer = new TickTimer(new TickTimer.TickListener() {

			@Override
			public void onTick(int cur) {
				Log.d("AdsDialog", "timer onStep "+cur);
				// Values of zero or below leave the label as it is; onFinish clears it.
				if (cur>0)
					timerView.setText(""+cur);
			}

			@Override
			public void onFinish(boolean status) {
				Log.d("AdsDialog", "Ad timer done status="+status);
				AdsDialog.this.timerDone = status;
				timerView.setText("");
				// timerDone is already set at this point. The return skips the ad when dialogRef
				// was cleared on detach or the dialog is no longer on screen.
				if (AdsDialog.this.dialogRef==null || !AdsDialog.this.dialogRef.isShowing()) return;
				
				AdsDialog.this.dialogRef.dismiss();
				// Ad bookkeeping and the interstitial happen only when status is true; with false
				// the dialog just closes.
				if (status) {
					AdCounter.setShowCount(0);
					AdCounter.setLastAdTime(System.currentTimeMillis());
					AdsDialog.this.dialogRef.interstitial.show();
				}
			}}, 1000, 3);

		this.timer.start();
	}
	
	
	@Override
	public void onDetachedFromWindow() {
		// onFinish sets timerDone before it calls dismiss, so a successful run keeps dialogRef for
		// the interstitial.show call that follows the dismiss.
		if (!this.timerDone) this.dialogRef = null;
	};

    
}
