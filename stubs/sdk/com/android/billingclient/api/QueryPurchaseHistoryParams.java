// Stand-in for Google Play Billing's QueryPurchaseHistoryParams: the product type asked for; the stand-in store sells
// only in-app products, so every owned purchase is of it.
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams {
    private QueryPurchaseHistoryParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Ignored here; the library keeps the type for the query.
         */
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            return new QueryPurchaseHistoryParams();
        }
    }
}
