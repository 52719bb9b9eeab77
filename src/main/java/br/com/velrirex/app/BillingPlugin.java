/*
 * Bridges a Capacitor web layer to Google Play Billing. load builds one BillingClient with this
 * plugin as its purchase listener, and each billing method reaches it through ensureConnected,
 * which runs the work at once when the client is ready or after a successful setup. getProducts
 * must run before purchase, because it fills detailsCache, the only place purchase reads product
 * details from. purchase parks its call in purchaseCall, and onPurchasesUpdated later resolves or
 * rejects that stored call. getPurchases chains the in-app and subscription queries into one
 * reply, and getDeviceId returns the Android ID.
 */
package br.com.velrirex.app;

import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ponte direta para o Google Play Billing.
 *
 * Os detalhes de produto são carregados do console via queryProductDetails e
 * cacheados por productId.
 */
@CapacitorPlugin(name = "Billing")
public class BillingPlugin extends Plugin implements PurchasesUpdatedListener {

    /**
     * Built once in load; every plugin method dereferences it, so load must have run first.
     */
    private BillingClient client;
    /**
     * Filled only by collect and keyed by productId, so a later load of the same id replaces the
     * earlier entry; nothing removes entries.
     */
    private final Map<String, ProductDetails> detailsCache = new HashMap<>();
    /**
     * The purchase call waiting for onPurchasesUpdated; set in purchase and set back to null once
     * it is resolved or rejected.
     */
    private PluginCall purchaseCall;

    @Override
    public void load() {
        // Registering this plugin as listener routes every purchase update the library reports
        // into onPurchasesUpdated.
        client = BillingClient.newBuilder(getContext())
                .setListener(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    /**
     * When the client is not ready, connects first and runs action only if setup returns OK; any
     * other setup result rejects call with the numeric response code.
     */
    private void ensureConnected(PluginCall call, Runnable action) {
        if (client.isReady()) {
            action.run();
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    action.run();
                } else {
                    call.reject("Play Billing indisponivel (" + result.getResponseCode() + ")");
                }
            }

            // Nothing happens on disconnect; the next call sees isReady false and starts a new
            // connection.
            @Override
            public void onBillingServiceDisconnected() {
                // reconecta sob demanda na proxima chamada
            }
        });
    }

    @PluginMethod
    public void getDeviceId(PluginCall call) {
        // ANDROID_ID can come back null, so it is mapped to an empty string and the JS side always
        // receives a string.
        String anid = Settings.Secure.getString(
                getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        JSObject ret = new JSObject();
        ret.put("id", anid == null ? "" : anid);
        call.resolve(ret);
    }

    @PluginMethod
    public void getProducts(PluginCall call) {
        // An absent "inapp" or "subs" array yields an empty list, and the call is rejected below
        // only when both are empty, before any connection is attempted.
        List<QueryProductDetailsParams.Product> inApp = toProductList(call, "inapp", BillingClient.ProductType.INAPP);
        List<QueryProductDetailsParams.Product> subs = toProductList(call, "subs", BillingClient.ProductType.SUBS);

        if (inApp.isEmpty() && subs.isEmpty()) {
            call.reject("nenhum productId informado");
            return;
        }

        // Queries run in sequence, in-app first and then subscriptions, then finish resolves with
        // whatever collect gathered. With inapp=["a"] and no subs, afterSubs is finish itself;
        // with both filled, the in-app callback starts the subs query. A failed query adds nothing
        // but the call still resolves.
        ensureConnected(call, () -> {
            List<JSObject> out = new ArrayList<>();
            Runnable finish = () -> {
                JSObject ret = new JSObject();
                ret.put("products", new JSArray(out));
                call.resolve(ret);
            };

            Runnable afterSubs = finish;
            if (!subs.isEmpty()) {
                afterSubs = () -> client.queryProductDetailsAsync(
                        QueryProductDetailsParams.newBuilder().setProductList(subs).build(),
                        (r1, d1) -> { collect(r1, d1, out); finish.run(); });
            }
            if (!inApp.isEmpty()) {
                // afterSubs is reassigned above, so it is copied into a local that the lambda can
                // capture.
                Runnable nextAfterInApp = afterSubs;
                client.queryProductDetailsAsync(
                        QueryProductDetailsParams.newBuilder().setProductList(inApp).build(),
                        (r0, d0) -> { collect(r0, d0, out); nextAfterInApp.run(); });
            } else {
                afterSubs.run();
            }
        });
    }

    /**
     * A non-OK result or null list returns silently, so a failed query shows up as missing
     * products rather than a rejection.
     */
    private void collect(BillingResult result, List<ProductDetails> details, List<JSObject> out) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null) return;
        for (ProductDetails d : details) {
            // Caching here is what lets purchase accept this productId later.
            detailsCache.put(d.getProductId(), d);
            JSObject o = new JSObject();
            o.put("productId", d.getProductId());
            o.put("type", d.getProductType());
            o.put("title", d.getName());
            String price = null;
            // The one-time price comes first; a subscription uses the last pricing phase of its
            // first offer, so phases priced "R$0,00" then "R$9,90" report "R$9,90". Price stays
            // null when neither applies.
            if (d.getOneTimePurchaseOfferDetails() != null) {
                price = d.getOneTimePurchaseOfferDetails().getFormattedPrice();
            } else if (d.getSubscriptionOfferDetails() != null
                    && !d.getSubscriptionOfferDetails().isEmpty()) {
                List<ProductDetails.PricingPhase> phases =
                        d.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                if (!phases.isEmpty()) {
                    price = phases.get(phases.size() - 1).getFormattedPrice();
                }
            }
            o.put("price", price);
            out.add(o);
        }
    }

    /**
     * Each id goes through String.valueOf, so a numeric 42 becomes "42"; an exception while
     * reading returns the ids added so far.
     */
    private List<QueryProductDetailsParams.Product> toProductList(PluginCall call, String key, String type) {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        try {
            JSArray ids = call.getArray(key);
            if (ids != null) {
                for (Object id : ids.toList()) {
                    list.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(String.valueOf(id)).setProductType(type).build());
                }
            }
        } catch (Exception ignored) { }
        return list;
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String productId = call.getString("productId", "");
        ProductDetails d = detailsCache.get(productId);
        if (d == null) {
            call.reject("produto nao carregado — chame getProducts antes");
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder pb =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d);
        // Subscriptions need an offer token; the first offer is used, the same one collect took
        // the price from.
        if (BillingClient.ProductType.SUBS.equals(d.getProductType())) {
            List<ProductDetails.SubscriptionOfferDetails> offers = d.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                call.reject("assinatura sem oferta configurada no Play Console");
                return;
            }
            pb.setOfferToken(offers.get(0).getOfferToken());
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(pb.build())).build();
        ensureConnected(call, () -> {
            // Keep-alive holds the call open after this method returns so onPurchasesUpdated can
            // settle it later.
            purchaseCall = call;
            call.setKeepAlive(true);
            // The flow is launched on the UI thread with the current activity; a non-OK launch
            // rejects at once through rejectPurchase, which also clears purchaseCall.
            getActivity().runOnUiThread(() -> {
                BillingResult r = client.launchBillingFlow(getActivity(), flowParams);
                if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    rejectPurchase("nao foi possivel abrir a compra (" + r.getResponseCode() + ")", null);
                }
            });
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Only the first purchase in the list is reported, and the purchaseUpdated event is sent
        // even when no call is waiting.
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            JSObject p = purchaseToJS(purchases.get(0));
            notifyListeners("purchaseUpdated", p);
            if (purchaseCall != null) {
                purchaseCall.resolve(p);
                purchaseCall = null;
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            rejectPurchase("compra cancelada", "USER_CANCELED");
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            rejectPurchase("produto ja adquirido — use Restaurar compras", "ALREADY_OWNED");
        } else {
            rejectPurchase("compra falhou (" + code + ")", null);
        }
    }

    /**
     * Returns without effect when no call is pending, so a second update cannot reject the same
     * call twice.
     */
    private void rejectPurchase(String msg, String code) {
        if (purchaseCall == null) return;
        if (code != null) purchaseCall.reject(msg, code);
        else purchaseCall.reject(msg);
        purchaseCall = null;
    }

    @PluginMethod
    public void getPurchases(PluginCall call) {
        // Both queries append to the same list; a non-OK response for one type adds nothing, and
        // the call resolves after the subscription query returns.
        ensureConnected(call, () -> {
            List<JSObject> out = new ArrayList<>();
            client.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (r, purchases) -> {
                        if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase p : purchases) out.add(purchaseToJS(p));
                        }
                        client.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.SUBS).build(),
                                (r2, subs) -> {
                                    if (r2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        for (Purchase p : subs) out.add(purchaseToJS(p));
                                    }
                                    JSObject ret = new JSObject();
                                    ret.put("purchases", new JSArray(out));
                                    call.resolve(ret);
                                });
                    });
        });
    }

    private JSObject purchaseToJS(Purchase p) {
        JSObject o = new JSObject();
        // Only the first product id of a purchase is exposed; a purchase with no products gets an
        // empty string.
        o.put("productId", p.getProducts().isEmpty() ? "" : p.getProducts().get(0));
        o.put("purchaseToken", p.getPurchaseToken());
        o.put("purchaseState", p.getPurchaseState());
        o.put("acknowledged", p.isAcknowledged());
        o.put("orderId", p.getOrderId());
        return o;
    }
}
