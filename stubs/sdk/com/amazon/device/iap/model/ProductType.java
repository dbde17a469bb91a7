// Stand-in for Amazon Appstore IAP's ProductType; the stand-in store sells consumables, and an
// entitlement for each sku that ends in ".entitled".
package com.amazon.device.iap.model;

public enum ProductType {
    /**
     * The real enum also has SUBSCRIPTION.
     */
    CONSUMABLE, ENTITLED;

    static ProductType of(String sku) {
        return sku.endsWith(".entitled") ? ENTITLED : CONSUMABLE;
    }
}
