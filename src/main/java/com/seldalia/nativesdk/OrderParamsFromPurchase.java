/*
 * Builds the request parameters that report a completed Play Billing purchase against an existing
 * order id. Identity fields come from DeviceInfo, the token comes from the Purchase object, and
 * the signed request is supplied by the caller.
 */
package com.seldalia.nativesdk;

import com.android.billingclient.api.Purchase;

import java.util.HashMap;

public final class OrderParamsFromPurchase extends HashMap<String, String> {
    public OrderParamsFromPurchase(String ppOrderId, String productId, String paymentCode, String purchaseTime, Purchase purchase, String signature) {
        put("pp_order_id", ppOrderId);
        put("platform", "Android");
        put("package_name", DeviceInfo.packageName);
        put("device_id", DeviceInfo.deviceId);
        put("product_id", productId);
        put("payment_id", paymentCode);
        put("purchase_time", purchaseTime);
        put("purchase_token", purchase.getPurchaseToken());
        put("signed_request", signature);
    }
}
