/*
 * Implements Market by forwarding only purchase and restorePurchases to delegate, passing each
 * argument through unchanged. The lifecycle hooks and onActivityResult do nothing, and every id,
 * URL and share-text method returns an empty string. Any result of a purchase or restore therefore
 * comes from the delegate's own behaviour, not from this class.
 */
package app.billing;

import android.content.Intent;

public final class MarketWrapper implements Market {

    private Market delegate;
    public static int resultCode;
    @Override
    public void onStart() {
    }
    @Override
    public void onResume() {
    }
    @Override
    public void onPause() {
    }
    @Override
    public void onStop() {
    }
    @Override
    public void onDestroy() {
    }
    @Override
    public void purchase(String sku) {
        delegate.purchase(sku);
    }
    @Override
    public void restorePurchases(String continuationToken) {
        delegate.restorePurchases(continuationToken);
    }
    @Override
    public String getStoreId() {
        return "";
    }
    @Override
    public String getAppUrl() {
        return "";
    }
    @Override
    public String getWebAppUrl() {
        return "";
    }
    @Override
    public String getDeveloperUrl() {
        return "";
    }
    @Override
    public String getDetailsUrl(String packageName, boolean withReferrer) {
        return "";
    }
    @Override
    public String getSearchUrl() {
        return "";
    }
    @Override
    public String getShareText() {
        return "";
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
	@Override
	public String getWebDetailsUrl(String packageName, boolean withReferrer)
	{
		return "";
	}
}
