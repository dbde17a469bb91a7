/*
 * Builds the string map for an order-creation request from device info, the open user id, the
 * product, and the price and currency passed in.
 */
package com.seldalia.nativesdk;

import com.android.billingclient.api.ProductDetails;

import java.util.HashMap;

public final class OrderCreateParams extends HashMap<String, String> {
    public OrderCreateParams(ProductDetails product, String price, String currencyCode, String order_payload) {
        super();
        put("platform", "Android");
        put("package_name", DeviceInfo.packageName);
        put("device_id", DeviceInfo.deviceId);
        put("user_id", UserDataStore.getOpenUserId());
        put("app_version_name", DeviceInfo.versionName);
        put("app_version_code", DeviceInfo.versionCode);
        put("system_version", DeviceInfo.osVersion());
        put("country_code", DeviceInfo.country.toLowerCase());
        put("product_id", product.getProductId());
        put("price", price);
        put("currency_code", currencyCode);
        // The payment id, token and signed request are sent as empty strings and the purchase time
        // as "0". A null order_payload is also sent as an empty string.
        put("payment_id", "");
        put("purchase_time", "0");
        put("purchase_token", "");
        put("signed_request", "");
        put("order_payload", order_payload == null ? "" : order_payload);
    }
}
