// Stand-in for the Play Billing library's client (see README). It answers unpaid: a purchase flow
// ends as USER_CANCELED unless a test's own call lets the next purchase through. The catalogue and
// the purchases the user owns stand for the store's side, shared by every client. A client refuses
// to start a second connection while one is being set up. Each callback is posted on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTED = 2;
    }

    private static final Set<String> catalogue = new HashSet<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextPurchaseAllowed = false;
    private static boolean billingUnavailable = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready = false;
    private boolean connecting = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The real builder throws when no purchases listener was set; this one builds with a null
         * listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** A test's call: the store sells this product. */
    public static void addProduct(String productId) {
        catalogue.add(productId);
    }

    /** A test's call: the next purchase is paid. */
    public static void allowNextPurchase() {
        nextPurchaseAllowed = true;
    }

    /** A test's call: while this is on, setting up a connection fails as BILLING_UNAVAILABLE. */
    public static void setBillingUnavailable(boolean unavailable) {
        billingUnavailable = unavailable;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reports only connected or disconnected; the real client also reports CONNECTING during setup
     * and CLOSED after endConnection.
     */
    public int getConnectionState() {
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    public void startConnection(BillingClientStateListener listener) {
        if (connecting) {
            handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "A connection is already being set up.")));
            return;
        }
        connecting = true;
        handler.post(() -> {
            connecting = false;
            if (billingUnavailable) {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            } else {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    /**
     * Only clears ready, so this client can connect again; a real client is closed for good and
     * refuses a later startConnection.
     */
    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (FeatureType.PRODUCT_DETAILS.equals(feature)) {
            return new BillingResult(BillingResponseCode.OK, "");
        }
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    /**
     * None of the query, purchase or consume calls here checks ready; the real client answers
     * SERVICE_DISCONNECTED when it is not connected.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (catalogue.contains(product.productId)) {
                found.add(new ProductDetails(product.productId));
            }
        }
        handler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            if (catalogue.contains(sku)) {
                found.add(new SkuDetails(sku));
            }
        }
        handler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productId();
        BillingResult result;
        List<Purchase> purchases;
        if (owned.stream().anyMatch(purchase -> purchase.getProducts().contains(productId))) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            purchases = null;
        } else if (nextPurchaseAllowed) {
            nextPurchaseAllowed = false;
            Purchase purchase = new Purchase(productId);
            owned.add(purchase);
            purchases = Collections.singletonList(purchase);
            result = new BillingResult(BillingResponseCode.OK, "");
        } else {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled.");
            purchases = null;
        }
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>(owned);
        handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.purchaseToken;
        boolean consumed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(token));
        BillingResult result = consumed
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        handler.post(() -> listener.onConsumeResponse(result, token));
    }
}
