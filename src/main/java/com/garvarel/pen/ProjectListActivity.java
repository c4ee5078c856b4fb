/*
 * Shows either a grid of coloring categories or, when started with a "category" extra, the grid of
 * pictures in that category, and sends taps onward. With no extras it lists categories, and
 * tapping one restarts this same activity with that category's name and finishes the current one.
 * With a category, a picture opens DrawingActivity only when the category's SKU is purchased;
 * otherwise a tap shows a lock dialog or starts a purchase through the Market helper. Purchase
 * outcomes arrive through onActivityResult and onPurchaseResult, which record them and then
 * restart this screen or return to ColoringBookActivity. The lifecycle methods forward to the
 * helper, the ad banner and the music, and onDestroy releases bitmaps, adapters and dialogs.
 */
package com.garvarel.pen;

import app.billing.Market;
import app.billing.MarketFactory;
import app.billing.MarketUtils;
import app.billing.MarketWrapper;
import app.billing.PurchaseCallback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import princess.coloring.book.kids.R;

import units.AdBanner;
import units.AppState;
import units.BackgroundMusic;
import units.BitmapLoader;
import units.Category;
import units.CategoriesDatabaseHelper;
import units.CategoryAdapter;
import units.CrashReportHelper;
import units.GradientTextView;
import units.InterstitialAdManager;
import units.ProjectAdapter;
import units.ProjectConfig;
import units.SecurePreferences;
import units.SoundPlayer;
import units.SubtitleStyler;

/**
 * Implements PurchaseCallback so the Market helper can report a finished purchase through
 * onPurchaseResult.
 */
public class ProjectListActivity extends Activity implements PurchaseCallback {

    private GridView categoryGrid;
    private ProjectAdapter pictureAdapter;

    private ArrayList<ProjectConfig> pictures;
    private RelativeLayout container;
    private ImageView backgroundImage;
    private ImageView headerImage;
    private Bitmap backgroundBitmap;
    private Bitmap headerBitmap;
    private Bitmap extraBitmap;
    private GradientTextView headerView;
    private Bundle extras;
    /**
     * Static, so it is shared by every instance of this activity; an instance that restarts itself
     * can set it before the old instance's onDestroy runs.
     */
    private static GridView projectGrid;
    /**
     * Set to false on each path that leaves this screen for another activity.
     */
    private boolean keepAdapter = true;
    private Dialog dialog;
    private Dialog buyDialog;
    private Context appContext;
    private CategoryAdapter categoryAdapter;
    private Tracker tracker;
    private String category;
    /**
     * Starts true in onCreate and is cleared only in picture mode, when the category's SKU is
     * purchased.
     */
    private Boolean categoryLocked;

    /**
     * Stays null in category mode; in picture mode it is set from the same purchase check as
     * categoryLocked, so it always equals !categoryLocked.
     */
    private Boolean purchased;
    private SecurePreferences preferences;
    private InterstitialAdManager adManager;
    /**
     * Created in onCreate and then driven by every lifecycle method, so it must exist before
     * onStart runs.
     */
    public Market helper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate; onActivityResult later uses it to store the ads flag after
        // a successful purchase.
        preferences = new SecurePreferences(this, getString(R.string.secPreference), "YOUR_SECURE_PREFS_KEY", true);
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        ColoringBook application = (ColoringBook) getApplication();
        // The tracker is kept in a field and reused for every click and purchase event this screen
        // sends.
        tracker = application.getTracker(ColoringBook.TrackerType.APP_TRACKER);
        tracker.enableAdvertisingIdCollection(true);
        String name = "com.garvarel.pen.ProjectListActivity";
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());


        // Categories are loaded here because the category adapter reads AppState.categories
        // further down, and the locked message reads prices from AppState.values.
        AppState.init(this);
        AppState.loadCategories(this);
        AppState.applyLocale(this);

        // A null extras bundle selects category mode; any extras select picture mode for the
        // "category" name they carry.
        extras = getIntent().getExtras();

        appContext = this;

        // The helper is started before the ad manager is built, because the ad manager receives
        // it.
        helper = ((MarketFactory) null).create(this);
        helper.onStart();

        adManager = new InterstitialAdManager(this, helper);
        adManager.initAd();

        setContentView(R.layout.project_list_activity);

        container = (RelativeLayout) findViewById(R.id.project_list_container);

        // The decoded bitmap is kept in a field so onDestroy can recycle it after detaching it
        // from the container.
        backgroundBitmap = BitmapLoader.decodeResource(this, R.drawable.project_list_bg, Bitmap.Config.ARGB_8888);
        BitmapDrawable bg = new BitmapDrawable(backgroundBitmap);
        container.setBackgroundDrawable(bg);

        backgroundImage = (ImageView) findViewById(R.id.ivbg);
        // Guarded because findViewById returns null when the inflated layout has no view with this
        // id.
        if (backgroundImage != null) backgroundImage.setVisibility(View.INVISIBLE);

        new CategoriesDatabaseHelper(this);
        categoryLocked = true;

        AdBanner.load(this, (LinearLayout) findViewById(R.id.AdContainer));

        // This helper resolves the category entry in picture mode.
        CategoriesDatabaseHelper cat_sql_helper = new CategoriesDatabaseHelper(this);

        if (extras == null) {// show categories
            headerImage = (ImageView) findViewById(R.id.iv1);

            headerView = new GradientTextView(this, getResources().getString(R.string.select_a_category));

            int orientation = getResources().getConfiguration().orientation;

            int textSize = getResources().getDimensionPixelSize(R.dimen.headerTextSize);
            int textWidth = getResources().getDimensionPixelSize(R.dimen.headerWidth);
            int stroke = getResources().getDimensionPixelSize(R.dimen.headerStrokeSize);

            headerView.setTextSize(textSize);
            headerView.setStroke(stroke);
            // The width comes from a dimension resource, but the height is a fixed 100 pixels.
            headerView.setSize(textWidth, 100);
            // The rendered header bitmap is kept so onDestroy can recycle it.
            headerBitmap = headerView.getBitmap();
            headerImage.setImageBitmap(headerBitmap);

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Copying the current layout params keeps the header's size and rules and changes
                // only the margins.
                RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(headerImage.getLayoutParams());
                int topMargin = getResources().getDimensionPixelSize(R.dimen.headerTopMargin);
                int leftMargin = getResources().getDimensionPixelSize(R.dimen.headerLeftMargin);
                clp.setMargins(leftMargin, topMargin, 0, 0);
                headerImage.setLayoutParams(clp);
            }

            categoryGrid = (GridView) findViewById(R.id.grid);

            categoryAdapter = new CategoryAdapter(this, AppState.categories);
            categoryGrid.setAdapter(categoryAdapter);
            categoryGrid.setColumnWidth(Math.round(appContext.getResources().getDimensionPixelSize(R.dimen.category_item_width)));

            // A final reference lets the anonymous listener call showCategory on this activity.
            final ProjectListActivity activity = this;
            categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    SoundPlayer.play(appContext, R.raw.button);
                    // When an interstitial is due, navigation waits for onAdClosed, because
                    // showCategory finishes this activity.
                    if (adManager.shouldShowAd()) {
                        adManager.setAdListener(new InterstitialAdManager.InterstitialListener() {
                            @Override
                            public void onAdClosed() {
                                Log.d("ProjectListActivity", "ad closed");
                                // The clicked view's tag holds the category name that showCategory
                                // puts into the new intent.
                                activity.showCategory(view.getTag());
                            }
                        });

                        adManager.showAd();
                    } else {
                        activity.showCategory(view.getTag());
                    }
                }
            });

        } else {// show pictures for category
            category = extras.getString("category");

            // The name must match a stored category, because the entry's SKU is read without a
            // null check.
            Category categoryEntry = cat_sql_helper.getCategoryByName(category);

            if (AppState.isPurchased(appContext, categoryEntry.getSku())) {
                categoryLocked = false;
            }

            purchased = false;
            if (AppState.isPurchased(appContext, categoryEntry.getSku())) {
                purchased = true;
            }

            // The message marks the store link with two carets; they are removed before display,
            // and their positions pick out the linked span.
            if (categoryLocked) {
                TextView infoTv = (TextView) findViewById(R.id.info);

                String msg = getResources().getString(R.string.category_is_locked);
                String sku = categoryEntry.getSku();
                // AppState.values maps a SKU to its price text; when no price is known, only the
                // period is added.
                String price = AppState.values.get(sku);

                if (price != null) {
                    msg += " - " + price + ". ";
                } else {
                    msg += ". ";
                }

                msg += getResources().getString(R.string.category_is_locked_2);
                msg += " ^Google Play";

                // The second price belongs to a separate full-version SKU and is shown in the same
                // message.
                String sku2 = "itss.fingerpen.fullversion";
                String price2 = AppState.values.get(sku2);

                if (price2 != null) {
                    msg += " - " + price2 + "^.";
                } else {
                    msg += "^.";
                }

                // If the font asset cannot be loaded, the text view keeps its default typeface.
                try {
                    Typeface face = Typeface.createFromAsset(getAssets(), "fonts/segoeprb.ttf");
                    infoTv.setTypeface(face);
                } catch (Exception e) {

                }

                infoTv.setVisibility(View.VISIBLE);

                // Example: for msg "x ^GP^." the carets are at 2 and 5, so first is 2 and last is
                // 4; the stripped text "x GP." then gives substring(2, 4) = "GP", which is exactly
                // the text between the carets.
                int first = msg.indexOf("^");
                int last = msg.lastIndexOf("^") - 1;

                String toDisplay = msg;

                toDisplay = msg.replace("^", "");

                infoTv.setText(toDisplay);
                // The span between the carets becomes a link to the full version's store page.
                AppState.linkify(infoTv, toDisplay.substring(first, last), AppState.getMarketUrl(this, "details?id=com.garvarel.pen.full"));
                infoTv.setVisibility(View.GONE);

            }

            try {
                // If loading the pages throws, the exception is swallowed and pictures stays null
                // when it reaches the adapter.
                pictures = AppState.getCategoryPages(category, AppState.isPurchased(appContext, categoryEntry.getSku()), AppState.hasPurchase(appContext, categoryEntry.getSku()));

            } catch (Exception e) {
            }

            // Falls back to the category prompt when the extras carry no "category" value.
            final int sTextId = (category == null ? R.string.select_a_category : R.string.select_a_picture);

            SubtitleStyler subtitleStyler = new SubtitleStyler(this);
            subtitleStyler.applyFont(getString(sTextId));

            projectGrid = (GridView) findViewById(R.id.grid);
            projectGrid.setColumnWidth(Math.round(appContext.getResources().getDimensionPixelSize(R.dimen.project_item_width)));
            projectGrid = (GridView) findViewById(R.id.grid);

            pictureAdapter = new ProjectAdapter(this, pictures, category);
            projectGrid.setAdapter(pictureAdapter);

            // The image loader pauses while the user drags the grid but keeps loading during a
            // fling.
            com.nostra13.universalimageloader.core.listener.PauseOnScrollListener listener = new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(pictureAdapter.getImageLoader(), true, false);
            projectGrid.setOnScrollListener(listener);

            Log.d("CATEGORY", "name : " + category + " hash " + categoryEntry.getHash());

            // Only a purchased category gets a listener that opens pictures.
            if (!categoryLocked && purchased) {
                Log.d("LOCK", "categoryLocked false");

                projectGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        Log.d("ProjectListActivity", "picture " + view.getTag().toString() + " clicked");
                        SoundPlayer.play(appContext, R.raw.button);
                        // As in category mode, opening the picture waits for the ad to close,
                        // because openPicture finishes this activity.
                        if (adManager.shouldShowAd()) {
                            adManager.setAdListener(new InterstitialAdManager.InterstitialListener() {
                                @Override
                                public void onAdClosed() {
                                    Log.d("ProjectListActivity", "ad closed");
                                    openPicture(view.getTag());
                                }
                            });

                            adManager.showAd();
                        } else {
                            openPicture(view.getTag());
                        }
                    }
                });

            } else {
                if (purchased) {

                }
                // Locked categories get a listener that leads to the lock dialog or to a purchase.
                projectGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        SoundPlayer.play(appContext, R.raw.button);
                        // never true: a click on a locked picture always leads to the lock dialog or the purchase
                        if (position <= 0 && position > 0) {
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Project List").setAction("Click").setLabel(view.getTag().toString()).setValue(0L).build());
                            SoundPlayer.play(appContext, R.raw.button);
                            keepAdapter = false;

                            Intent openActivity = new Intent(ProjectListActivity.this, DrawingActivity.class);
                            openActivity.putExtra("name", "" + view.getTag());
                            openActivity.putExtra("category", extras.getString("category"));

                            openActivity.putExtra("from", "ProjectListActivity");
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Project List").setAction("Click").setLabel("Project: " + view.getTag().toString()).setValue(1L).build());

                            startActivity(openActivity);
                            finish();
                        } else if (AppState.isPurchaseLocked()) {
                            showLockDialog();
                        } else {
                            // The category is looked up again by the name in the extras, so its
                            // SKU can be matched against owned items and then purchased.
                            CategoriesDatabaseHelper cat_sql_helper = new CategoriesDatabaseHelper(appContext);
                            Category myCategory = cat_sql_helper.getCategoryByName(extras.getString("category"));
                            Bundle ownedItems = null;
                            try {
                                ArrayList<String> ownedSkus = null;
                                ArrayList<String> purchaseDataList = null;
                                ArrayList<String> signatureList = null;
                                String continuationToken = null;

                                // owned items are never queried, so this always ends in the catch block
                                if (ownedItems == null) throw new RuntimeException("Should not get here");

                                int response = ownedItems.getInt("RESPONSE_CODE");
                                if (response == 0) {

                                    ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                    purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                    signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                                    continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                                    Log.d("ProjectListActivity", "restoreTransactions przed for w response 0" + ownedSkus + "purchaseDataList" + purchaseDataList);

                                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                                        if (ownedSkus.get(i).equals(myCategory.getSku())) {
                                            Log.d("PURCHASE", "ALREADY PURCHASED");
                                            cat_sql_helper.updatePurchase(myCategory.getSku());
                                            finish();
                                            startActivity(getIntent());
                                            Toast.makeText(appContext, getResources().getString(R.string.alreadyHaveCategory), Toast.LENGTH_SHORT).show();
                                            keepAdapter = false;
                                            return;
                                        }
                                    }
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The entry is read by name once more, the helper is closed, and the
                            // entry's SKU starts the purchase flow.
                            CategoriesDatabaseHelper databaseHelper = new CategoriesDatabaseHelper(appContext);
                            Category categoryEntry = databaseHelper.getCategoryByName(myCategory.getName());
                            databaseHelper.close();
                            startPurchase(categoryEntry.getSku());
                        }
                    }
                });
            }

        }

    }

    /**
     * Restarts this activity in picture mode for the tapped category and finishes the current
     * instance, so only one list screen stays on the stack.
     */
    private void showCategory(Object item) {
        Log.d("ProjectListActivity", "displaying category " + item.toString());

        Intent openActivity = new Intent(ProjectListActivity.this, ProjectListActivity.class);
        openActivity.putExtra("category", "" + item);
        tracker.send(new HitBuilders.EventBuilder().setCategory("Category List").setAction("Click").setLabel("Category: " + item.toString()).setValue(0L).build());

        startActivity(openActivity);
        finish();
    }

    /**
     * Passes the picture name, its category and the source screen to DrawingActivity, then
     * finishes this screen.
     */
    private void openPicture(Object item) {
        Log.d("ProjectListActivity", "displaying picture " + item.toString() + " to draw");

        tracker.send(new HitBuilders.EventBuilder().setCategory("Project List").setAction("Click").setLabel("Project: " + item.toString()).setValue(0L).build());

        keepAdapter = false;

        Intent openActivity = new Intent(ProjectListActivity.this, DrawingActivity.class);
        openActivity.putExtra("name", "" + item);
        openActivity.putExtra("category", extras.getString("category"));
        openActivity.putExtra("from", "ProjectListActivity");

        startActivity(openActivity);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        helper.onPause();
    }

    /**
     * The subtitle, ad banner and interstitial are set up again on every resume, not only on the
     * first one.
     */
    @Override
    public void onResume() {
        super.onResume();

        CrashReportHelper.addCustomCrashData("screen", "projects");
        BackgroundMusic.resume(this);
        helper.onResume();
        // Picks the same text as onCreate: the category prompt when no category is set, otherwise
        // the picture prompt.
        final int sTextId = (category == null ? R.string.select_a_category : R.string.select_a_picture);
        SubtitleStyler subtitleStyler = new SubtitleStyler(this);
        subtitleStyler.applyFont(getString(sTextId));

        AdBanner.resume();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.AdContainer));
        adManager.reloadAdIfNeeded();
    }

    @Override
    public void onDestroy() {
        Log.d("ProjectListActivity", "onDestroy");

        // Views drop their bitmaps before the bitmaps are recycled, so nothing tries to draw a
        // recycled bitmap.
        if (headerImage != null) {
            headerImage.setImageBitmap(null);
        }

        if (backgroundImage != null) {
            backgroundImage.setImageBitmap(null);
        }

        if (container != null) {
            // Removes the BitmapDrawable that wraps backgroundBitmap before that bitmap is
            // recycled.
            container.setBackgroundResource(0);
        }

        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) backgroundBitmap.recycle();
        backgroundBitmap = null;

        if (headerBitmap != null && !headerBitmap.isRecycled()) headerBitmap.recycle();
        headerBitmap = null;

        if (extraBitmap != null && !extraBitmap.isRecycled()) extraBitmap.recycle();
        extraBitmap = null;

        if (categoryAdapter != null) {
            categoryAdapter.release(true);
        }

        // Only one grid is set in each mode: categoryGrid in category mode, projectGrid in picture
        // mode.
        if (categoryGrid != null) {
            categoryGrid.setAdapter(null);
            categoryGrid = null;
        } else {
            try {
                // Cleared only while it is this screen's grid: a list that restarts itself has set its own.
                if (projectGrid != null && projectGrid == findViewById(R.id.grid)) {
                    projectGrid.setAdapter(null);
                    projectGrid = null;
                }
            } catch (NullPointerException e) {
            }
        }

        // Open dialogs are dismissed so their windows do not outlive the activity.
        if (buyDialog != null) buyDialog.dismiss();
        buyDialog = null;

        if (dialog != null) dialog.dismiss();
        dialog = null;

        AdBanner.destroy();
        super.onDestroy();
        // The helper is torn down after the activity's own onDestroy.
        helper.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("ProjectListActivity", "onActivityResult2 " + requestCode + " " + resultCode);

        // Request code 9 records the returned SKU as purchased, recounts purchases and restarts
        // this screen with the same intent, so the category reloads unlocked.
        if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK) {
                CategoriesDatabaseHelper sqLiteHelper = new CategoriesDatabaseHelper(appContext);
                // On RESULT_OK the intent is read without a null check, so a result must carry the
                // "itemId" extra.
                String purchaseSku = MarketUtils.placeholder(data.getStringExtra("itemId"));
                sqLiteHelper.updatePurchase(purchaseSku);
                AppState.countPurchases(appContext);
                keepAdapter = false;
                finish();
                startActivity(getIntent());
                Log.d("ProjectListActivity", "sku: " + purchaseSku);

            }

            Log.d("ProjectListActivity", "onActivityResult " + resultCode);

        }

        if (requestCode == 1001) {
            if (data == null) {
                Log.d("PURCHASE", "Error buying.");

            } else {
                Log.d("ProjectListActivity", "onActivityResult3 " + requestCode + " " + resultCode);

                // A missing RESPONSE_CODE extra is read as 0, the success code.
                Integer responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                Log.d("google", "odpowiedz" + responseCode);

                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                Log.d("PURCHASE", "Activity result.");

                // Success needs RESULT_OK, response code 0 and both the signed purchase data and
                // its signature.
                if (resultCode == RESULT_OK && responseCode == 0 && dataSignature != null & purchaseData != null) {

                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        // The purchased SKU is read from the purchase JSON's "productId" field; a
                        // parse failure only logs.
                        String sku = jo.getString("productId");

                        Log.d("PURCHASE", "You have bought the " + sku + ". Excellent choice, adventurer!.");

                        String PROJECTS_ALL = "inapp:" + getPackageName() + ":android.test.purchased";
                        // After a successful purchase, the ads flag is stored as false and the app
                        // returns to ColoringBookActivity.
                        preferences.putBooleanById(R.string.coloringbook_key_show_ads, false);
                        Intent intent = new Intent(ProjectListActivity.this, ColoringBookActivity.class);
                        AppState.countPurchases(appContext);
                        keepAdapter = false;
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Google Play").setAction("Purchase success").setLabel("no ads").setValue(0L).build());

                        finish();
                        startActivity(intent);

                    } catch (JSONException e) {
                        Log.d("PURCHASE", "Failed to parse purchase data.");
                        e.printStackTrace();
                    }
                } else // Nie skonczyl placic (nie bedzie signature i purchase data)
                if (responseCode == 1 && resultCode == 0) {
                    Log.d("ProjectListActivity", "onActivityResult cancel" + responseCode);

                    tracker.send(new HitBuilders.EventBuilder().setCategory("Google Play").setAction("Purchase cancel").setLabel(category).setValue(0L).build());

                } else if (responseCode == 2 || responseCode == 3 || responseCode == 4 || responseCode == 5 || responseCode == 6 || responseCode == 7 || responseCode == 8) {
                    Log.d("ProjectListActivity ", " payment error" + responseCode);

                    tracker.send(new HitBuilders.EventBuilder().setCategory("Google Play").setAction("Purchase fail").setLabel(category).setValue(0L).build());

                }
            }
        }
        // Every result, whatever its request code, is also passed on to the Market helper.
        helper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After the purchase call returns, the start event is sent only when the shared
     * MarketWrapper.resultCode is 1.
     */
    public void startPurchase(String productSku) {
        helper.purchase(productSku);
        if (MarketWrapper.resultCode == 1) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("Google Play").setAction("Purchase start").setLabel(category).setValue(0L).build());
        }

    }

    /**
     * In both modes, back goes to ColoringBookActivity rather than to the previous screen.
     */
    @Override
    public void onBackPressed() {
        if (extras != null) {

        }

        Intent intent = new Intent(ProjectListActivity.this, ColoringBookActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        helper.onStop();
    }

    /**
     * The banner is paused before the activity's own onPause, and the music after it.
     */
    @Override
    public void onPause() {
        AdBanner.pause();
        super.onPause();
        BackgroundMusic.onPause(this);
    }

    /**
     * Builds the purchase-lock dialog from the save-image dialog layout; it keeps one message and
     * two buttons and stores the dialog in buyDialog so onDestroy can dismiss it.
     */
    public void showLockDialog() {
        buyDialog = new Dialog(this) {

            // Inside the click listeners, this means the listener, so the dialog keeps its own
            // reference for dismiss.
            private Dialog self = this;

            @Override
            public void onCreate(Bundle savedInstanceState) {

                setContentView(R.layout.save_image_dialog);
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView tv1 = (TextView) findViewById(R.id.buy_dialog_tv1);
                TextView tv2 = (TextView) findViewById(R.id.buy_dialog_tv2);
                TextView tv3 = (TextView) findViewById(R.id.buy_dialog_tv3);

                try {
                    Typeface face = Typeface.createFromAsset(ProjectListActivity.this.getAssets(), "fonts/segoeprb.ttf");
                    tv1.setTypeface(face);
                    tv2.setTypeface(face);
                    tv3.setTypeface(face);

                } catch (Exception e) {

                }

                String appName = appContext.getResources().getString(R.string.app_name);
                tv1.setText(appContext.getResources().getString(R.string.lockPurcharseAlert, appName));
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, appContext.getResources().getDimension(R.dimen.child_lock_fontsize));
                tv2.setVisibility(View.GONE);
                tv3.setVisibility(View.GONE);

                // Yes opens the settings screen and finishes this activity; No only closes the
                // dialog.
                Button yes = (Button) findViewById(R.id.buy_button_yes);
                yes.setText(R.string.settings);
                Button no = (Button) findViewById(R.id.buy_button_no);
                no.setText(R.string.cCANCEL);
                Button cancel = (Button) findViewById(R.id.buy_button_cancel);

                cancel.setVisibility(View.GONE);

                try {
                    Typeface face = Typeface.createFromAsset(ProjectListActivity.this.getAssets(), "fonts/comic.ttf");
                    yes.setTypeface(face);
                    no.setTypeface(face);

                } catch (Exception e) {
                }

                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundPlayer.play(appContext, R.raw.button);

                        Intent intent = new Intent(ProjectListActivity.this, SettingsActivity.class);
                        ProjectListActivity.this.startActivity(intent);

                        self.dismiss();
                        buyDialog = null;
                        ProjectListActivity.this.finish();
                    }
                });

                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundPlayer.play(appContext, R.raw.button);
                        self.dismiss();
                        buyDialog = null;
                    }
                });
            }
        };

        // The title feature must be requested before the dialog sets its content, which happens in
        // onCreate on the first show.
        buyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Showing a dialog on a finishing activity would attach a window that is about to go away.
        if (!isFinishing()) buyDialog.show();
    }

    @Override
    public void onPurchaseResult(final int result) {

        if (result == 100) {

            keepAdapter = false;

            Log.d("ProjectListActivity", "buy result");
            Intent intent = new Intent(ProjectListActivity.this, ColoringBookActivity.class);

            finish();
            startActivity(intent);
            AppState.countPurchases(appContext);
        } else if (result == 101) {

            Toast.makeText(appContext, getResources().getString(R.string.cPURCHASE_FAILED), Toast.LENGTH_SHORT).show();
        }
    }
}
