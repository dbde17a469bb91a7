/*
 * Builds the request parameters that report a stored Purchase2 record against an order id. The
 * purchase time is sent in seconds, the receipt id is sent as purchase_token, and the record's own
 * signed request is included.
 */
package com.seldalia.nativesdk;

import java.util.HashMap;

public final class OrderParamsFromRecord extends HashMap<String, String> {
    public OrderParamsFromRecord(String ppOrderId, PurchaseManager.Purchase2 purchase, String paymentCode) {
        put("pp_order_id", ppOrderId);
        put("platform", "Android");
        put("package_name", DeviceInfo.packageName);
        put("device_id", DeviceInfo.deviceId);
        put("product_id", purchase.getSku());
        put("payment_id", paymentCode);
        put("purchase_time", String.valueOf(purchase.getPurchaseTimeSeconds()));
        put("purchase_token", purchase.getReceiptId());
        put("signed_request", purchase.getSignedRequest());
    }
}
