/*
 * Store abstraction the app codes against: lifecycle hooks forwarded from the host Activity,
 * purchase and paged restore calls, and builders for store links and share text.
 */
package app.billing;

import android.content.Intent;

public interface Market {

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void purchase(String sku);


    void restorePurchases(String continuationToken);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    String getStoreId();

    String getAppUrl();

    String getWebAppUrl();

    String getDeveloperUrl();

    String getDetailsUrl(String packageName, boolean withReferrer);
    String getWebDetailsUrl(String packageName, boolean withReferrer);

    String getSearchUrl();

    String getShareText();

}
