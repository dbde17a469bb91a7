/*
 * Builds the request parameters for creating an order before any purchase exists. Device, app,
 * user and price fields are filled from DeviceInfo, UserDataStore and the product. payment_id,
 * purchase_token and signed_request are left empty, and purchase_time is "0".
 */
package com.seldalia.nativesdk;

import java.util.HashMap;

public final class OrderParamsFromProduct extends HashMap<String, String> {
    public OrderParamsFromProduct(PurchaseManager.ProductInfo product, String payload) {
        put("platform", "Android");
        put("package_name", DeviceInfo.packageName);
        put("device_id", DeviceInfo.deviceId);
        put("user_id", UserDataStore.getOpenUserId());
        put("app_version_name", DeviceInfo.versionName);
        put("app_version_code", DeviceInfo.versionCode);
        put("system_version", DeviceInfo.osVersion());
        // country must be non-null; it is sent in lowercase.
        put("country_code", DeviceInfo.country.toLowerCase());
        put("product_id", product.getSku());
        put("price", String.valueOf(product.getPriceValue()));
        put("currency_code", product.getCurrencyCode());
        put("payment_id", "");
        put("purchase_time", "0");
        put("purchase_token", "");
        put("signed_request", "");
        // A null payload is sent as an empty string.
        put("order_payload", payload == null ? "" : payload);
    }
}
