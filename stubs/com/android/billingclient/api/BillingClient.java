// Stand-in for Google Play Billing, which needs a device's Play service.
// It answers from catalog.json on the main thread, and the account is unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** Set by tests alone: the purchase flow then buys instead of being cancelled. */
    public static boolean paid;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Purchase> owned = new ArrayList<>();
    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        JSONArray catalog = catalog();
        for (int i = 0; i < catalog.length(); i++) {
            ProductDetails d = new ProductDetails(catalog.optJSONObject(i));
            for (QueryProductDetailsParams.Product p : params.productList) {
                if (p.productId.equals(d.getProductId()) && p.productType.equals(d.getProductType())) found.add(d);
            }
        }
        main.post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /** Opens the flow; its outcome reaches the PurchasesUpdatedListener afterwards. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen opens; unlike the real flow, where the
        // user decides on Google Play's screen, the outcome here comes only from owned and paid.
        ProductDetails d = params.productDetailsParamsList.get(0).productDetails;
        main.post(() -> {
            for (Purchase p : owned) {
                if (p.getProducts().contains(d.getProductId())) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                    return;
                }
            }
            if (!paid) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            Purchase bought = new Purchase(d);
            owned.add(bought);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(bought));
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Purchases live only in this object's owned list, so a new client finds none, while the real
     * query returns the account's purchases from Google Play.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        main.post(() -> {
            List<Purchase> found = new ArrayList<>();
            for (Purchase p : owned) {
                if (p.product.getProductType().equals(params.productType)) found.add(p);
            }
            purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found);
        });
    }

    private static JSONArray catalog() {
        try (InputStream in = BillingClient.class.getResourceAsStream("catalog.json")) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("catalog.json", e);
        }
    }
}
