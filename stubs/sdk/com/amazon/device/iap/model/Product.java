// Stand-in for Amazon Appstore IAP's Product: a consumable (or entitlement) built from its sku.
// The title and description name the sku; the price (US$0.99 to US$9.99) comes from the sku's hash.
package com.amazon.device.iap.model;

import java.util.Locale;

public final class Product {
    private final String sku;

    public Product(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return "In-app product " + sku;
    }

    public String getPrice() {
        return String.format(Locale.US, "US$%d.99", Math.floorMod(sku.hashCode(), 10));
    }

    public String getSmallIconUrl() {
        return "";
    }

    public ProductType getProductType() {
        return ProductType.of(sku);
    }
}
