/*
 * Binds to the Play in-app billing service through its AIDL interface (API version 3) and uses it
 * to launch purchases, check and restore owned items, and load prices, and also builds store links
 * and share text. connect starts an asynchronous bind. Once onServiceConnected stores the binder,
 * startQuery loads prices on a background thread into the shared AppState.values map and sets
 * checking. checkPurchase and restorePurchases read owned SKUs, turn ads off in SecurePreferences
 * for the no-ads SKU, and mark SKUs in the CategoriesDatabaseHelper store. They report back by
 * casting the context to PurchaseCallback or SettingsActivity, so on those paths the context must
 * be of that type.
 */
package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.garvarel.pen.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import princess.coloring.book.kids.R;

import units.AdSettings;
import units.AppState;
import units.CategoriesDatabaseHelper;
import units.SecurePreferences;

public class GooglePlayMarket implements Market {

    private Context context;
    private SecurePreferences prefs;
    private String lastSku = null;

    /**
     * Set by each connect call; when false, startQuery skips the price load after the service
     * connects.
     */
    private boolean autoFetch = true;
    /**
     * Set to true when startQuery runs with autoFetch. Once it is true, a found SKU in
     * checkPurchase is recorded and reported to PurchaseCallback. Before then, a found SKU makes
     * checkPurchase return at once, and other outcomes only refresh SettingsActivity.
     */
    private boolean checking = false;
    public int buyResult;
    /**
     * Set by checkPurchase: 2 with no network, 1 for a non-zero RESPONSE_CODE, 10 when the SKU is
     * not owned, 11 when it is found.
     */
    public int checkResult;
    /**
     * Null until onServiceConnected, and null again after a disconnect; connect starts a bind only
     * while it is null.
     */
    private IInAppBillingService billingService = null;
    /**
     * Only the purchase store is created here; the billing service is bound later by connect.
     */
    public GooglePlayMarket(Context context) {
        this.context = context;
        purchaseStore = new CategoriesDatabaseHelper(this.context);
    }

    /**
     * Shared by connect, purchase, disconnect and releaseService, because bindService and
     * unbindService must be given the same connection object.
     */
    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
            bound = false;

            Log.d("AndroidMarket", "DISCONNECTED");
            // Also unbinds the connection; releaseService catches the IllegalArgumentException
            // thrown when the connection is no longer registered.
            releaseService();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL proxy, and every later billing call goes through
            // it.
            billingService = IInAppBillingService.Stub.asInterface(service);
            bound = true;

            Log.d("AndroidMarket", "CONNECTED");
            // Prices are loaded only after this point, because loadPrices calls billingService
            // directly.
            startQuery();
        }
    };

    /**
     * True from onServiceConnected until a disconnect; disconnect unbinds only while it is set.
     */
    private boolean bound = false;

    /**
     * Returns before the bind completes; billingService stays null until onServiceConnected runs
     * on the main thread.
     */
    public void connect(boolean fetchPrices) {
        autoFetch = fetchPrices;

        if (billingService == null) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

            Log.d("android market", "log" + serviceIntent);
            // setPackage makes the intent explicit and points it at the Play Store app; recent
            // Android versions reject implicit intents in bindService.
            serviceIntent.setPackage("com.android.vending");
            context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void disconnect() {
        if (bound) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException ignore) {
                Log.e("AndroidMarket", "IllegalArgumentException in disconnect::unbindService");
            }
            bound = false;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    @Override
    public void onStart() {
        // onStart and onResume both call connect, and connect binds again only while
        // billingService is null.
        connect(true);
    }

    @Override
    public void onResume() {
        connect(true);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        disconnect();
    }

    @Override
    public void onDestroy() {
        disconnect();
    }

    /**
     * Makes a synchronous query for owned in-app items and needs a connected service, since it
     * calls billingService directly.
     */
    public void checkPurchase(String sku) {


        Log.d("ANDROID MARKET", "checkPurchase");
        final SharedPreferences fullVersionPrefs = context.getSharedPreferences("AppFullVersion", 0);
        if (isNetworkAvailable()) {

            Bundle ownedItems = null;
            try {
                // A null continuation token asks for the first page of owned items.
                ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");


                fullVersionPrefs.edit();
                if (ownedSkus.size() > 0) {
                    // For each non-matching SKU, checkResult is set to 10, and a match breaks with
                    // 11. For example, owned [a, sku] gives 10 and then 11. When checking is
                    // false, a match returns before 11 is set and before any notification.
                    for (int i = 0; i < ownedSkus.size(); ++i) {

                        if (sku.equals(ownedSkus.get(i))) {
                            Log.d("Android Market AM", "sku=" + sku);
                            Log.d("ANDROID MARKET:", "PURCHASE_TRUE");
                            if (!checking) {
                                SettingsActivity settingsActivity = (SettingsActivity) context;
                                return;
                            } else {
                                // Only the no-ads SKU turns ads off. It writes the show-ads key
                                // that is read elsewhere with AdSettings.showAdsDefault as its
                                // default.
                                if (sku.equals("princess.coloring.book.kids.noads")) {


                                    prefs = new SecurePreferences(context, context.getString(R.string.secPreference), "YOUR_SECURE_PREFS_KEY", true);
                                    prefs.putBooleanById(R.string.coloringbook_key_show_ads, false);


                                    Toast.makeText(context, context.getResources().getString(R.string.cRESTORE_SUCCEEDED_SINGULAR, 1), Toast.LENGTH_SHORT).show();
                                    Log.d("Android Market AM", "check purchase, already bought,  coloringbook_show_ads=" + prefs.getBooleanById(R.string.coloringbook_key_show_ads, AdSettings.showAdsDefault));
                                }
                                // Every found SKU, including the no-ads one, is marked in the
                                // store before PurchaseCallback receives code 100.
                                purchaseStore.updatePurchase(sku);

                                ((PurchaseCallback) context).onPurchaseResult(100);
                                Log.d("ANDROID MARKET", "mCheckPurchaseResult = BaseMarket.PURCHASE_TRUE" + sku);


                            }
                            checkResult = 11;
                            break;
                        } else {
                            Log.d("ANDROID MARKET", "mCheckPurchaseResult = BaseMarket.PURCHASE_FALSE");
                            checkResult = 10;
                        }


                    }
                } else {
                    Log.d("ANDROID MARKET", "mCheckPurchaseResult = BaseMarket.PURCHASE_FALSE");
                    checkResult = 10;
                }


            } else {
                Log.d("ANDROID MARKET", "mCheckPurchaseResult = BaseMarket.ERROR_CODE_1");
                checkResult = 1;

            }


        } else {
            Log.d("ANDROID MARKET", "mCheckPurchaseResult = BaseMarket.ERROR_CODE_2");
            checkResult = 2;
        }


        Log.d("ANDROID MARKET", "checkPurchase");
        // In check mode, buyResult copies checkResult and PurchaseCallback receives code 0;
        // otherwise SettingsActivity refreshes its purchases.
        if (checking) {
            buyResult = checkResult;
            notifyChecked();
        } else if (!checking) {
            notifySettings();
        }
    }

    public int getCheckResult() {
        return checkResult;
    }

    /**
     * Asks for a buy intent and starts the Play purchase screen with request code 1001. The
     * screen's result goes to the Activity's own onActivityResult, since this class's handler does
     * nothing.
     */
    @Override
    public void purchase(String sku) {
        // The bind finishes asynchronously through connection, so it helps only calls made after
        // onServiceConnected has run.
        if (!bound) {
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            Log.d("AndroidMarket", "BIND SERVICE");
        }

        Log.d("AndroidMarket", "BUY");

        Bundle buyIntentBundle = null;

        try {
            // Uses API version 3 and item type inapp; the last argument is a developer payload
            // that the service returns with the purchase data.
            buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
        } catch (Exception e) {
            buyResult = 1;
        }
        if (buyIntentBundle != null) {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                try {

                    ((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    Log.d("AndroidMarket", "startIntentSenderForResult");

                    buyResult = 20;
                } catch (Exception e) {
                    e.printStackTrace();
                    buyResult = 2;
                }

            } else if (bound) {
                // No buy intent: the item may already be owned
                checkPurchase(sku);

                // checkPurchase sets checkResult synchronously, so it can be read as soon as the
                // call returns.
                buyResult = getCheckResult();

            }

            buyResult = 2;


        }
        buyResult = 2;


    }


    /**
     * Runs loadPrices off the main thread because getSkuDetails is a blocking IPC call. checking
     * is set first, so later checkPurchase calls take the record-and-notify path.
     */
    private void startQuery() {
        if (autoFetch) {
            checking = true;
            (new Thread() {
                @Override
                public void run() {
                    try {
                        loadPrices();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private void releaseService() {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException ignore) {
            Log.e("AndroidMarket", "IllegalArgumentException in disconnect::unbindService");
        }
    }


    /**
     * AppState.values acts as a price cache, and the query runs only while it is empty. A load
     * that stores nothing leaves the map empty, so the next connection tries again.
     */
    private void loadPrices() {
        if (AppState.values.size() == 0) {
            List<String> skuList = new ArrayList<String>();
            CategoriesDatabaseHelper dbHelp = new CategoriesDatabaseHelper(context);
            // The list from getSkus replaces the empty one and has three fixed SKUs appended.
            // getSkus must therefore return a mutable ArrayList, which the cast below also
            // requires.
            skuList = dbHelp.getSkus();
            skuList.add("itss.fingerpen.fullversion");
            skuList.add("itss.fingerpen.noads");
            skuList.add("itss.fingerpen.christmas.noads");

            Log.d("AndroidMarket", "skulist" + skuList);


            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", (ArrayList<String>) skuList);

            Bundle skuDetails = null;
            try {
                Log.d("AndroidMarket", "pobieranie cen");
                skuDetails = billingService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
            } catch (RemoteException e) {
                e.printStackTrace();
            }


            int response;
            // A null skuDetails, left by the RemoteException above, ends the load through the
            // caught NullPointerException.
            try {
                response = skuDetails.getInt("RESPONSE_CODE");
            } catch (NullPointerException e) {
                Log.d("AndroidMarket", "NullPointerException");
                return;
            }
            if (response == 0) {
                ArrayList<String> skuDetails1 = skuDetails.getStringArrayList("DETAILS_LIST");

                // Each entry is a JSON object. An entry like {"productId":"x","price":"1.99"}
                // stores x → 1.99, and a malformed entry is skipped while the rest are still
                // parsed.
                for (String thisResponse : skuDetails1) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(thisResponse);
                        String price = object.getString("price");
                        String sku = object.getString("productId");
                        AppState.values.put(sku, price);
                        Log.d("AndroidMarket", sku + price);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }
        }
    }

    /**
     * False when there is no active network or it is not connected; checkPurchase uses it before
     * making its service call.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = cm.getActiveNetworkInfo();
        return nwInfo != null && nwInfo.isConnected();
    }

    /**
     * Throws ClassCastException unless the context implements PurchaseCallback.
     */
    private void notifyChecked() {
        ((PurchaseCallback) context).onPurchaseResult(0);
    }


    /**
     * Throws ClassCastException unless the context is a SettingsActivity.
     */
    private void notifySettings() {
        ((SettingsActivity) context).refreshPurchases();
    }

    /**
     * Created in the constructor; updatePurchase marks a SKU as bought.
     */
    private CategoriesDatabaseHelper purchaseStore;

    /**
     * Reads one page of owned items. It turns ads off for the no-ads SKU, marks every other SKU in
     * the store, and then calls itself with the next token. The page that has no token sets
     * AppState.purchaseCount and shows result 0.
     */
    @Override
    public void restorePurchases(String continuationToken) {
        int productsBought = 0;

        String CONit = null;
        Log.d("AndroidMarket AM", "restoreTransactions");


        try {
            Log.d("AndroidMarket AM", "restoreTransactions w try");
            Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", continuationToken);

            int response = ownedItems.getInt("RESPONSE_CODE");

            if (response == 0) {

                Log.d("AndroidMarket AM", "restoreTransactions response 0");
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                CONit = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                Log.d("AndroidMarket AM", "restoreTransactions przed for w response 0" + ownedSkus);


                // The lists are index-aligned, so entry i of purchaseDataList and entry i of
                // ownedSkus describe the same purchase.
                for (int i = 0; i < purchaseDataList.size(); ++i) {

                    Log.d("AndroidMarket AM", "restoreTransactions for w response 0" + ownedSkus);
                    String sku = ownedSkus.get(i);
                    Log.d("AndroidMarket AM", "restoreTransactions w for dla" + ownedSkus.get(i));


                    // The no-ads SKU only changes the ad preference and is not written to
                    // purchaseStore; both branches add to productsBought.
                    if (ownedSkus.get(i).equals("princess.coloring.book.kids.noads")) {

                        prefs = new SecurePreferences(context, context.getString(R.string.secPreference), "YOUR_SECURE_PREFS_KEY", true);
                        prefs.putBooleanById(R.string.coloringbook_key_show_ads, false);

                        Log.d("Android Market AM", "restore coloringbook_show_ads=" + prefs.getBooleanById(R.string.coloringbook_key_show_ads, AdSettings.showAdsDefault));


                        productsBought++;
                    } else {

                        purchaseStore.updatePurchase(sku);
                        Log.d("AndroidMarket", "count " + productsBought + " sku" + sku);
                        productsBought++;
                    }

                }
            } else {
                ((SettingsActivity) context).showRestoreResult(-1);
            }

        } catch (RemoteException e) {
            // Either exception leaves CONit null, so control reaches the final branch below and
            // showRestoreResult(0) is still called.
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        // Follow the continuation token until all purchases are read
        if (CONit != null) {
            // Each page adds one stack frame; the recursion stops when the service returns no
            // token.
            restorePurchases(CONit);
        } else {
            AppState.purchaseCount = productsBought;
            ((SettingsActivity) context).showRestoreResult(0);
        }

    }

    @Override
    public String getStoreId() {
        return "google";
    }

    public String getDisplayName() {
        return "Google Play";
    }

    @Override
    public String getDetailsUrl(String packageName, boolean withReferrer) {
        // 77 + 48 is only the starting capacity, and StringBuilder grows for longer URLs.
        StringBuilder buf = new StringBuilder(77 + 48);
        buf.append("market://details?id=");
        buf.append(packageName);
        // The referrer value is URL-encoded (%3D for =, %26 for &), so the whole utm string
        // travels as one referrer parameter, for example id=pkg&referrer=utm_source%3D….
        if (withReferrer) {
            buf.append('&').append("referrer=utm_source%3D").append("princess.coloring.book.kids");
            buf.append("%26utm_medium%3DMoreGames%26utm_campaign%3DOwnInAppCampaign");
        }

        return buf.toString();
    }

    @Override
    public String getWebDetailsUrl(String packageName, boolean withReferrer) {
        StringBuilder buf = new StringBuilder(77 + 48);
        // Same layout as getDetailsUrl, but with a browser URL in place of the market scheme.
        buf.append("http://play.google.com/store/apps/details?id=");
        buf.append(packageName);
        if (withReferrer) {
            buf.append('&').append("referrer=utm_source%3D").append("princess.coloring.book.kids");
            buf.append("%26utm_medium%3DMoreGames%26utm_campaign%3DOwnInAppCampaign");
        }

        return buf.toString();
    }

    @Override
    public String getAppUrl() {
        // Both app URLs point at this app's own package and carry no referrer.
        return getDetailsUrl(context.getPackageName(), false);
    }

    @Override
    public String getWebAppUrl() {
        return getWebDetailsUrl(context.getPackageName(), false);
    }

    @Override
    public String getSearchUrl() {
        return "market://search?q=pub:ITSS,+Games";
    }

    @Override
    public String getDeveloperUrl() {
        return "https://play.google.com/store/apps/developer?id=ITSS,+Games";
    }

    @Override
    public String getShareText() {
        // Fills the tell_a_friend resource with the store's display name and then appends the web
        // link after a space.
        return context.getResources().getString(R.string.tell_a_friend, getDisplayName()) + " " + getWebAppUrl();
    }


}
