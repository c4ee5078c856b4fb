// Stand-in for Play's in-app billing service: no store here, so it answers unpaid; only a test may mark an item owned.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public interface IInAppBillingService {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    class Stub implements IInAppBillingService {
        private static final Stub INSTANCE = new Stub();
        // Items the store reports as owned; empty unless a test adds to it.
        public static final Set<String> owned = Collections.synchronizedSet(new LinkedHashSet<String>());

        public static IInAppBillingService asInterface(IBinder binder) {
            return INSTANCE;
        }

        // No prices to offer: billing unavailable (3).
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            return response(3);
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>(owned), data = new ArrayList<String>(), signatures = new ArrayList<String>();
            for (String sku : skus) {
                data.add("{\"productId\":\"" + sku + "\"}");
                signatures.add("");
            }
            Bundle b = response(0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
            return b;
        }

        // Never a BUY_INTENT: item already owned (7) or billing unavailable (3).
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return response(owned.contains(sku) ? 7 : 3);
        }

        private static Bundle response(int code) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", code);
            return b;
        }
    }
}
