// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import java.util.List;

/**
 * newBuilder returns the params object itself, unlike the real library's separate Builder class.
 */
public final class BillingFlowParams {
    List<ProductDetailsParams> productDetailsParamsList;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> list) {
        productDetailsParamsList = list;
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }

    public static class ProductDetailsParams {
        ProductDetails productDetails;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProductDetailsParams {
            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            // The flow here buys the product whatever offer is chosen.
            public Builder setOfferToken(String offerToken) {
                return this;
            }

            public ProductDetailsParams build() {
                return this;
            }
        }
    }
}
