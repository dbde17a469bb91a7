// Stand-in for Amazon Appstore IAP's Receipt: a paid product bought from the stand-in store.
package com.amazon.device.iap.model;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public final class Receipt {
    private final String sku;
    private final String receiptId = UUID.randomUUID().toString();
    private final Date purchaseDate = new Date();

    public Receipt(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return ProductType.of(sku);
    }

    public String getReceiptId() {
        return receiptId;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public boolean isCanceled() {
        // Always false in this stub; a real receipt answers true once its purchase is cancelled.
        return false;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("receiptId", receiptId);
            json.put("sku", sku);
            json.put("itemType", getProductType().name());
            json.put("purchaseDate", purchaseDate.getTime());
        } catch (Exception ignored) {
        }
        return json;
    }
}
