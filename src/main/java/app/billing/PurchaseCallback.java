package app.billing;

// Told by the Market how a purchase or purchase check ended (100 bought, 101 failed, 0 checked)
public interface PurchaseCallback {
    void onPurchaseResult(int result);
}
