// Stand-in for Google Play Billing's PurchaseHistoryRecord: the record of an owned purchase.
package com.android.billingclient.api;

import java.util.List;

public final class PurchaseHistoryRecord {
    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) {
        this.purchase = purchase;
    }

    public List<String> getProducts() {
        return purchase.getProducts();
    }

    public long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    public String getSignature() {
        return purchase.getSignature();
    }

    public String getOriginalJson() {
        return purchase.getOriginalJson();
    }

    public String getDeveloperPayload() {
        return purchase.getDeveloperPayload();
    }
}
