/*
 * Main menu screen of a coloring app. onCreate reads the ad preference, sets up analytics, app
 * state, billing and interstitial ads, then wires the menu buttons. The three main buttons share
 * the menuBusy flag: each plays a sound, may show an interstitial first, then opens the next
 * screen and finishes this activity, and onResume clears the flag again. Purchases go through the
 * static billingHelper, whose start, stop, resume and destroy calls follow this activity's
 * lifecycle. Results come back through onActivityResult or onPurchaseResult, which recount
 * purchases and restart the activity; back press opens a custom exit dialog.
 */
package com.garvarel.pen;

import app.billing.Market;
import app.billing.MarketFactory;
import app.billing.MarketUtils;
import app.billing.PurchaseCallback;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import princess.coloring.book.kids.R;

import units.AdBanner;
import units.AdSettings;
import units.AppState;
import units.BackgroundMusic;
import units.BitmapLoader;
import units.CategoriesDatabaseHelper;
import units.CrashReportHelper;
import units.InterstitialAdManager;
import units.MoreGamesUpdater;
import units.OrientationHelper;
import units.ProjectConfig;
import units.SecurePreferences;
import units.SoundPlayer;
import units.StartupPolicy;
import units.StorePromoPopup;

public class ColoringBookActivity extends Activity implements PurchaseCallback {
	private Dialog exitDialog;
	private Dialog pendingDialog;
	/**
	 * Read from secure preferences in onCreate and set to false after a successful purchase in the
	 * 1001 result branch; onDestroy checks it before dropping the context.
	 */
	public static boolean showAds;

	/**
	 * Static and replaced by a new instance on each onCreate, so it always refers to the market
	 * created by the most recent instance of this screen.
	 */
	public static Market billingHelper;

	private InterstitialAdManager adManager;

	private SecurePreferences prefs;
	/**
	 * Set by the menu buttons before they start navigation or an ad, so repeated taps are ignored
	 * until onResume, or an empty random pick, resets it.
	 */
	private boolean menuBusy = false;
	private RelativeLayout layout;
	protected SQLiteDatabase database;
	private Context context;
	private boolean isReady = false;

	private Bitmap background;

	// google analytics
	private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The secure preferences are opened before super.onCreate so that showAds is set before
		// any ad or startup code below reads it.
		prefs = new SecurePreferences(this, getString(R.string.secPreference),
				"YOUR_SECURE_PREFS_KEY", true);
		showAds = prefs.getBooleanById(R.string.coloringbook_key_show_ads,
				AdSettings.showAdsDefault);

		super.onCreate(savedInstanceState);
		tracker = ((ColoringBook) getApplication())
				.getTracker(ColoringBook.TrackerType.APP_TRACKER);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableExceptionReporting(true);
		tracker.setScreenName("com.garvarel.pen.ColoringBookActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		AppState.init(this);
		AppState.loadCategories(this);
		System.gc();
		context = this;
		// Billing is created and started before the interstitial manager, which receives the
		// market as an argument.
		billingHelper = MarketFactory.create(this);
		billingHelper.onStart();
		adManager = new InterstitialAdManager(this,billingHelper);
		adManager.initAd();


		SharedPreferences sharedPref = getSharedPreferences("settings",
				MODE_PRIVATE);

		AppState.applyLocale(this);
		new StartupPolicy(this).apply(showAds);
		AppState.countPurchases(context);

		layout = (RelativeLayout) findViewById(R.id.MainLayout);
		// The decoded bitmap is kept in a field so that onDestroy can detach and recycle it.
		background = BitmapLoader.decodeResource(this, R.drawable.main_bg,
				Bitmap.Config.ARGB_8888);
		BitmapDrawable bd = new BitmapDrawable(background);
		layout.setBackgroundDrawable(bd);
		// przydziel identyfikator uzytkownika
		if (sharedPref.getString("hash", "").equals("")) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("hash", randomHash());
			editor.commit();

			CategoriesDatabaseHelper cdh = new CategoriesDatabaseHelper(this);
			cdh.updatePurchase("color.it.water_animals");
		}

		CategoriesDatabaseHelper dbHelper = new CategoriesDatabaseHelper(this);
		database = dbHelper.getWritableDatabase();
		database.close();

		Log.d("TAG", "categoryList size = " + AppState.categories.size());

		saveScreenSize();

		{// logowanie pamieci
			Runtime info = Runtime.getRuntime();
			String maxMemory = Long.toString(info.maxMemory());
			String freeMemory = String.valueOf(info.freeMemory());
			Log.v("onCreate", "maxMemory:" + maxMemory + " "
					+ freeMemory);
		}

		// The banner is loaded here and again on every onResume.
		AdBanner.load(this, (LinearLayout) findViewById(R.id.AdContainer));
		boolean bannerShown = AdBanner.isBannerShown();
		if (bannerShown && AppState.shouldShowInformation(System.currentTimeMillis())) {
		}

		Button btnColoringSheets = (Button) findViewById(R.id.btnColoringSheets);
		Button btnGallery = (Button) findViewById(R.id.btnGallery);
		Button btnRandomColoringSheet = (Button) findViewById(R.id.btnRandomColoringSheet);
		Button btnNoAds = (Button) findViewById(R.id.btnNoads);
		ImageButton btnSetting = (ImageButton) findViewById(R.id.btnSettings);
		ImageButton btnLike = (ImageButton) findViewById(R.id.like);
		ImageButton btnPlus = (ImageButton) findViewById(R.id.plus);
		ImageButton btnMoreGames = (ImageButton) findViewById(R.id.moreGames);

		AssetManager mgr = getAssets();
		Typeface font;
		// If the font asset cannot be loaded, the exception is swallowed and the buttons keep the
		// default typeface.
		try {
			font = Typeface.createFromAsset(mgr, "fonts/comic.ttf");
			btnColoringSheets.setTypeface(font);
			btnRandomColoringSheet.setTypeface(font);
			btnGallery.setTypeface(font);
			btnNoAds.setTypeface(font);
		} catch (Exception e) {

		}


		btnColoringSheets.setText(getResources().getString(
				R.string.select_a_picture));
		btnColoringSheets.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (menuBusy) {
					Log.d("ColoringBookActivity", "menucliked kategorie"
							+ menuBusy);
				} else {
					tracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("button_press")
							.setLabel("select_category_button_v3").setValue(0)
							.build());
					SoundPlayer.play(context, R.raw.button);
					menuBusy = true;
					// When an interstitial is due, the project list opens only from onAdClosed;
					// otherwise it opens at once. In both cases menuBusy stays true because this
					// activity finishes.
					if (adManager.shouldShowAd()){
						adManager.setAdListener(new InterstitialAdManager.InterstitialListener() {
							@Override
							public void onAdClosed() {
								Log.d("ColoringBookActivity", "ad closed");
								openProjectList();
							}
						});
						adManager.showAd();
					}else {
						openProjectList();
					}
				}
			}
		});

		btnRandomColoringSheet.setText(getResources().getString(
				R.string.cRANDOM_COLORING_SHEET));
		btnRandomColoringSheet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.d("ColoringBookActivity", "menucliked" + menuBusy);

				if (menuBusy) {
					Log.d("ColoringBookActivity", "menucliked rysowanie"
							+ menuBusy);
				} else {
					SoundPlayer.play(context, R.raw.button);
					menuBusy = true;
					// The orientation is toggled before the ad or the pick, so openRandomSheet
					// filters templates against the orientation computed after the toggle.
					OrientationHelper.toggleOrientation(ColoringBookActivity.this);
					if (adManager.shouldShowAd()){
						adManager.setAdListener(new InterstitialAdManager.InterstitialListener() {
							@Override
							public void onAdClosed() {
								Log.d("ColoringBookActivity", "ad closed");
								openRandomSheet(context);
							}
						});
						adManager.showAd();
					}else {
						openRandomSheet(context);
					}
				}
			}
		});

		btnGallery.setText(getResources().getString(R.string.cGALLERY));
		btnGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (menuBusy) {
					Log.d("ColoringBookActivity", "menucliked galeria"
							+ menuBusy);
				} else {
					tracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("button_press")
							.setLabel("gallery_button").setValue(0)
							.build());
					SoundPlayer.play(context, R.raw.button);
					menuBusy = true;
					if (adManager.shouldShowAd()){
						adManager.setAdListener(new InterstitialAdManager.InterstitialListener() {
							@Override
							public void onAdClosed() {
								Log.d("ColoringBookActivity", "ad closed");
								openGallery();
							}
						});
						adManager.showAd();
					}else {
						openGallery();
					}
				}
			}
		});

		try {
			// Only registering the listener is inside the try, so a NullPointerException there
			// leaves the button without a handler instead of stopping onCreate.
			btnNoAds.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While purchases are locked, a toast with the app name is shown; otherwise
					// the no-ads purchase flow starts.
					if (AppState.isPurchaseLocked()) {
						String app_name = getResources().getString(
								R.string.app_name);
						Toast.makeText(
								context,
								getResources().getString(
										R.string.lockPurcharseAlert, app_name),
								Toast.LENGTH_SHORT).show();
					} else {
						purchaseItem("princess.coloring.book.kids.noads");
					}
				}
			});
		} catch (NullPointerException e) {
		}
		// OBSLUGA BUTTONOW

		// settings
		btnSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.d("ColoringBookActivity", "Settings button clicked");
				// Settings replaces this screen through finish, so menuBusy is not reset on this
				// instance.
				if (!menuBusy) {
					tracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("button_press")
							.setLabel("settings_button").setValue(0)
							.build());
					SoundPlayer.play(context, R.raw.button);
					menuBusy = true;
					Log.d("ColoringBookActivity",
							"Launching settings activity");
					Intent intent = new Intent(ColoringBookActivity.this,
							SettingsActivity.class);
					startActivity(intent);
					finish();
				}

			}
		});

		// like
		btnLike.setBackgroundColor(getResources().getColor(R.color.Transparent));
		btnLike.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The same intent is tried first with the app URI and, if no activity handles it,
				// reused with the web URL; the analytics event is sent in both cases.
				final Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("fb://page/100000000000001"));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					intent.setData(Uri.parse("https://www.facebook.com/ExamplePage"));
					startActivity(intent);
				}
				tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click")
						.setLabel("facebookButton").setValue(1)
						.build());
			}
		});

		// plus
		btnPlus.setBackgroundColor(getResources().getColor(R.color.Transparent));
		btnPlus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final Intent intent;
				try {
					// An explicit component is targeted first; if it is not installed, a plain web
					// view intent is started instead.
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName("com.google.android.apps.plus",
							"com.google.android.apps.plus.phone.UrlGatewayActivity");
					intent.putExtra("customAppUri",
							"100000000000000000001");
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://plus.google.com/+ExamplePage")));
				}
				tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click")
						.setLabel("googlePlusButton").setValue(1)
						.build());
			}
		});

		// moreGames
		btnMoreGames.setBackgroundColor(getResources().getColor(R.color.Transparent));
		btnMoreGames.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// More games neither checks nor sets menuBusy and does not finish, so the menu is
				// still there when the user comes back.
				SoundPlayer.play(context, R.raw.button);
				Intent intent = new Intent(ColoringBookActivity.this, MoreGamesActivity.class);
				startActivity(intent);
				tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click")
						.setLabel("moreGamesButton").setValue(1)
						.build());
			}
		});

		MoreGamesUpdater moreGames = new MoreGamesUpdater(this, tracker);
		moreGames.refreshIfStale();
	}

	/**
	 * Stores the smallest screen width in dp under "swdp" in the "settings" preferences; for
	 * example, 1080x1920 px at density 3.0 gives 360x640 dp, so 360 is saved.
	 */
	public void saveScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		float density = getResources().getDisplayMetrics().density;
		float dpWidth = dm.widthPixels / density;
		float dpHeight = dm.heightPixels / density;

		SharedPreferences settings = getSharedPreferences("settings",
				MODE_PRIVATE);
		String PREF_SWDP = "swdp";

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREF_SWDP, Math.round(Math.min(dpHeight, dpWidth)));
		editor.commit();

		Log.d("swdp", "" + Math.round(Math.min(dpHeight, dpWidth)));
	}

	/**
	 * Length is nextInt(31) + 2, so 2 to 32 characters, each with a code between 48 and 125;
	 * nextInt(0) draws 2 characters, nextInt(30) draws 32.
	 */
	public static String randomHash() {
		Random rnd = new Random();
		StringBuilder sb = new StringBuilder();
		int length = rnd.nextInt(31) + 2;
		for (int i = 0; i < length; i++) {
			sb.append((char) (rnd.nextInt(78) + 48));
		}
		return sb.toString();
	}

	/**
	 * Releases the menu bitmap, dialogs, banner and billing; the layout background is cleared
	 * before recycle so the view no longer draws a recycled bitmap.
	 */
	@Override
	public void onDestroy() {
		Log.d("ColoringBookActivity", "onDestroy");
		if (layout != null) {
			layout.setBackgroundResource(0);
		}
		if (background != null && !background.isRecycled()) {
			background.recycle();
		}
		background = null;
		if (exitDialog != null) {
			exitDialog.dismiss();
		}
		exitDialog = null;
		if (pendingDialog != null) {
			pendingDialog.dismiss();
		}
		pendingDialog = null;
		AdBanner.destroy();
		super.onDestroy();
		database.close();
		// The context field is nulled only when ads are off.
		if (showAds == false)
			context = null;
		billingHelper.onDestroy();
	}

	/**
	 * The banner and background music are paused before the framework pause.
	 */
	@Override
	public void onPause() {
		Log.d("ColoringBookActivity", "pausing activity");
		AdBanner.pause();
		BackgroundMusic.onPause(this);
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		billingHelper.onStop();
	}
	/**
	 * Runs on every return to the menu: it clears menuBusy, reloads the banner, resumes music and
	 * billing, and shows the store promo popup each time.
	 */
	@Override
	public void onResume() {
		Log.d("ColoringBookActivity", "resuming activity");
		AdBanner.resume();
		super.onResume();

		CrashReportHelper.addCustomCrashData("screen", "coloring");
		// The menu takes taps again once it is back in front.
		menuBusy = false;

		AdBanner.load(this, (LinearLayout) findViewById(R.id.AdContainer));
		BackgroundMusic.resume(this);
		billingHelper.onResume();
		Log.d("ColoringbookActivity", "onresume");

		// display jigsaw promo
		StorePromoPopup promo = new StorePromoPopup(this, tracker, "jigsaw", "com.kids.jigsaw.puzzles");
		promo.show();
	}

	/**
	 * Opens the gallery and finishes the menu, so returning from the gallery needs a new instance
	 * of this screen.
	 */
	private void openGallery() {
		Log.d("ColoringBookActivity", "starting GalleryActivity");
		Intent intent = new Intent(this, GalleryActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Collects every page of every category that is marked random, matches the current orientation
	 * and is not named "empty", then opens one chosen uniformly in the drawing screen.
	 */
	private void openRandomSheet(Context context) {
		Log.d("ColoringBookActivity", "starting DrawingActivity");
		Random rand = new Random();

		ArrayList<ProjectConfig> projects = new ArrayList<ProjectConfig>();
		int categoryCount = AppState.categories.size();
		int orientation = OrientationHelper.computeOrientation(this);
		for (int i = 0; i < categoryCount; ++i) {
			String categoryName = AppState.categories.get(i).getName();

			if (false == AppState.isPurchased(context, categoryName)) {
			} else {
			}

			ArrayList<ProjectConfig> pages = AppState.categoryPages.get(i);
			int pagesCount = pages.size();
			for (int j = 0; j < pagesCount; ++j) {
				ProjectConfig project = pages.get(j);
				boolean isRandomTemplate = project.isRandom();

				// A page orientation of -1 matches any screen; otherwise the page's value, or that
				// value plus 8, must equal the computed one, so a page with 0 shows when the
				// computed value is 0 or 8.
				boolean isVisible = project.getOrientation() == -1
						|| (project.getOrientation() == orientation || project.getOrientation() + 8 == orientation);
				if (isRandomTemplate && isVisible
						&& !project.getName().equals("empty")) {
					projects.add(project);

				}
			}
		}

		// With no candidates, menuBusy is cleared so the menu takes taps again, and nothing is
		// started.
		if (projects.size() == 0) {
			menuBusy = false;
			return;
		}

		int idx = rand.nextInt(projects.size());
		Log.d("ColoringBookActivity", "idx: " + idx);
		Log.d("ColoringBookActivity", "size: " + projects.size());

		assert (idx >= 0 && idx < projects.size());

		ProjectConfig randomProject = projects.get(idx);

		// The drawing screen receives the category, name and source, and the chosen project is
		// also written to crash data before launch.
		Intent intent = new Intent(this, DrawingActivity.class);
		String category = randomProject.getCategory();
		String name = randomProject.getName();
		CrashReportHelper.addCustomCrashData("random-project", category + "/"
				+ name);
		intent.putExtra("category", category);
		intent.putExtra("name", name);
		intent.putExtra("from", "ColoringBookActivity");
		startActivity(intent);
		finish();
	}

	/**
	 * Always opens the list for the "princesses" category.
	 */
	private void openProjectList() {
		Log.d("ColoringBookActivity", "starting ProjectListActivity");
		Intent intent = new Intent(this, ProjectListActivity.class);
		intent.putExtra("category", "princesses");
		startActivity(intent);
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		billingHelper.onStart();
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	/**
	 * The dialog's layout and listeners are built in its onCreate, which runs on the first show;
	 * requestWindowFeature must come before that, so it is called before show.
	 */
	public void showExitDialog() {
		final Market market = billingHelper;

		exitDialog = new Dialog(this) {
			// Lets the listener classes below dismiss this dialog, since this inside them refers
			// to the listener.
			private Dialog dialog = this;

			@Override
			public void onCreate(Bundle savedInstanceState) {
				setContentView(R.layout.exit_dalog);

				getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				Typeface font = null;
				try {
					font = Typeface.createFromAsset(getAssets(),
							"fonts/segoeprb.ttf");
				} catch (Exception e) {
					font = null;
				}

				TextView textView = (TextView) findViewById(R.id.buy_dialog_tv1);
				textView.setText(getResources().getString(
						R.string.cEXIT_INFO,
						getResources().getString(R.string.app_name)));
				if (font != null) {
					textView.setTypeface(font);
				}

				Typeface fontBold = null;
				try {
					fontBold = Typeface.createFromAsset(getAssets(),
							"fonts/comicbd.ttf");
				} catch (Exception e) {
				}

				Button btnYes = (Button) findViewById(R.id.buy_button_yes);
				btnYes.setText(R.string.cRATE);

				Button btnNo = (Button) findViewById(R.id.buy_button_no);
				btnNo.setText(R.string.cFULL_VERSION);

				Button btnCancel = (Button) findViewById(R.id.buy_button_cancel);
				btnCancel.setText(R.string.cEXIT);
				if (fontBold != null) {
					btnYes.setTypeface(fontBold);
					btnNo.setTypeface(fontBold);
					btnCancel.setTypeface(fontBold);
				}
				
				// The full-version button is removed once more than one purchase has been counted.
				if ("princess.coloring.book.kids".equals("com.garvarel.pen.full") || AppState.purchaseCount > 1){
					btnNo.setVisibility(View.GONE);
				}

				btnYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.d("ColoringBookActivity", "btnYes clicked");
						SharedPreferences settings = getSharedPreferences(
								"ExitDialog", MODE_PRIVATE);

						SharedPreferences.Editor editor = settings.edit();
						// Records in the "ExitDialog" preferences that the rate button was used,
						// before the store is opened.
						editor.putBoolean("CLICK_RATE", true);
						editor.commit();

						dialog.dismiss();
						exitDialog = null;
						tracker.send(new HitBuilders.EventBuilder()
								.setCategory("Exit game")
								.setAction("Show Dialog")
								.setLabel("Rate").setValue(0).build());
						Log.d("NM", "Ocenianie");

						try {
							tracker.send(new HitBuilders.EventBuilder()
									.setCategory("Google Play").setAction("Review")
									.setLabel(null).setValue(0).build());
							// The market's app URL is tried first; if no activity handles it, the
							// web URL of the same market is opened instead.
							String url = market.getAppUrl();
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(url)));
						} catch (ActivityNotFoundException e) {
							String url = market.getWebAppUrl();
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(url)));
						}
					}
				});
				btnNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.d("ColoringBookActivity", "btnNo clicked");
						SoundPlayer.play(context, R.raw.button);
						dialog.dismiss();
						exitDialog = null;
						tracker.send(new HitBuilders.EventBuilder()
								.setCategory("Exit game").setAction("Show Dialog")
								.setLabel("Full Version").setValue(0).build());
						try {
							tracker.send(new HitBuilders.EventBuilder()
									.setCategory("Google Play").setAction("Full Version")
									.setLabel(null).setValue(0).build());
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id="
											+ "com.garvarel.pen.full")));
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id="
											+ "com.garvarel.pen.full")));
						}
					}
				});
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.d("ColoringBookActivity", "btnCancel clicked");

						tracker.send(new HitBuilders.EventBuilder()
								.setCategory("Exit game").setAction("Show Dialog")
								.setLabel("Exit").setValue(0).build());

						SoundPlayer.play(context, R.raw.button);
						dialog.dismiss();
						exitDialog = null;
						// Exit finishes the menu and stops the background music.
						finish();
						BackgroundMusic.stopPlayback(true);
					}
				});

			}
		};
		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		exitDialog.show();
	}

	/**
	 * Only forwards the SKU to billing; the outcome arrives later through onActivityResult or
	 * onPurchaseResult.
	 */
	public void purchaseItem(String sku) {
		Log.d("ColoringBookActivity", "sending buy request");
		billingHelper.purchase(sku);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ColoringBookActivity", "onActivityResult  " + requestCode
				+ " " + resultCode);
		if (requestCode == 9) {
			// -1 is Activity.RESULT_OK. The item id is mapped through MarketUtils.placeholder and
			// stored as purchased, then the activity restarts so the menu is rebuilt with the new
			// purchase state.
			if (resultCode == -1) {
				CategoriesDatabaseHelper categoriesDBHelper = new CategoriesDatabaseHelper(
						context);

				String placeholder = MarketUtils.placeholder(data
						.getStringExtra("itemId"));
				categoriesDBHelper.updatePurchase(placeholder);

				AppState.countPurchases(context);

				finish();
				startActivity(getIntent());

				Log.d("ColoringBooktActivity", "sku: " + placeholder);

			}
			Log
					.d("ColoringBookActivity", "onActivityResult " + resultCode);
		}

		if (requestCode == 1001) {
			int responseCode = 0;
			String purchaseData = null;
			String dataSignature = null;
			// Without data, only an error is logged; with it, the response code, purchase JSON and
			// signature are read from the extras.
			if (data != null) {
				responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				Log.d("PURCHASE", "Activity result.");

				if (resultCode == -1
						&& dataSignature != null & purchaseData != null) {

					// If the purchase JSON cannot be parsed, the ad flag is left unchanged and
					// only the stack trace is logged.
					try {
						JSONObject transactionData = new JSONObject(purchaseData);
						Log.d("PURCHASE", "You have bought the "
								+ transactionData.getString("productId")
								+ ". Excellent choice, adventurer!. Data signature: "
								+ dataSignature + " purchase data: "
								+ purchaseData);

						final String test = "inapp:" + getPackageName()
								+ ":android.test.purchased";

						tracker.send(new HitBuilders.EventBuilder()
								.setCategory("Google Play").setAction("Purchase success")
								.setLabel("no ads").setValue(0).build());

						// Ads are switched off in secure preferences and showAds is read back from
						// them before the restart.
						prefs.putBooleanById(
								R.string.coloringbook_key_show_ads, false);
						showAds = prefs.getBooleanById(
								R.string.coloringbook_key_show_ads,
								AdSettings.showAdsDefault);
						
						AppState.countPurchases(context);

						finish();
						startActivity(getIntent());

					} catch (JSONException e) {
						Log.d("PURCHASE", "Failed to parse purchase data.");
						e.printStackTrace();
					}

				} else if (resultCode == 0) {
					Log.d("ColoringBookActivity",
							"odblokowanie reklam: transakcja cancel");
				}
			} else {
				Log.d("PURCHASE", "Error buying.");
			}
		}
		billingHelper.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onPurchaseResult(int result){
		if (result == 100) {
			finish();
			startActivity(getIntent());
			Log.d("ColoringBookActivity", "buy result");
			AppState.countPurchases(context);
		} else if (result == 101){
			Toast.makeText(context,getResources().getString(R.string.cPURCHASE_FAILED), Toast.LENGTH_SHORT).show();
		}
	}

}
