// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Purchase {
    private static final int PURCHASED = 1;

    final ProductDetails product;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String orderId = "GPA." + UUID.randomUUID();

    Purchase(ProductDetails product) {
        this.product = product;
    }

    public List<String> getProducts() {
        return Collections.singletonList(product.getProductId());
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always PURCHASED here, while a real purchase can also be PENDING.
     */
    public int getPurchaseState() {
        return PURCHASED;
    }

    // Nothing here acknowledges a purchase.
    public boolean isAcknowledged() {
        return false;
    }

    public String getOrderId() {
        return orderId;
    }
}
