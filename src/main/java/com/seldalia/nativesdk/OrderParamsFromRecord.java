package com.seldalia.nativesdk;

import java.util.HashMap;

public final class OrderParamsFromRecord extends HashMap<String, String> {
    public OrderParamsFromRecord(String ppOrderId, PurchaseManager.Purchase2 purchase, String paymentCode) {
        put("pp_order_id", ppOrderId);
        put("platform", "Android");
        put("package_name", DeviceInfo.packageName);
        put("device_id", DeviceInfo.deviceId);
        put("product_id", purchase.getProductId());
        put("payment_id", paymentCode);
        put("purchase_time", String.valueOf(purchase.getPurchaseTime()));
        put("purchase_token", purchase.getPurchaseToken());
        put("signed_request", purchase.getSignedRequest());
    }
}
