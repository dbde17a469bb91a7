/*
 * Reports Play Billing purchases to the order server: it creates orders, syncs completed
 * purchases, reports consumption, verifies batches and fetches a per-device order count. Each
 * request map is signed by RequestSigner with the same key and sent to an endpoint named through
 * ApiConstants, as a JSON POST except for the count GET. A failed sync or consume attempt i
 * schedules attempt i+1 on the main handler after retryDelaysMs[i], and the first failure also
 * saves the request JSON through SettingsManager. createOrder and verifyOrders hand callers the
 * server errorCode, or 68002 when a success reply has no data.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseOrderApi {
    /**
     * Each entry is the delay after the failed attempt with that index. With four entries a sync
     * or consume runs at most five times (attempts 0 to 4), waiting 5, 20, 60 and 120 seconds
     * between tries.
     */
    public static final int[] retryDelaysMs = {5000, 20000, 60000, 120000};

    /**
     * 同步购买订单到服务器补充信息
     */
    public static void syncOrder(ProductDetails productDetails, Purchase purchase, int i) {
        // Price and currency are read only for INAPP products that have a one-time offer. Other
        // products send "0.0" and an empty currency.
        double price = 0;
        if (productDetails != null && productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
            final ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
            if (offer != null) {
                price = offer.getPriceAmountMicros();
            }
        }
        // Micros to units: 1990000 micros becomes 1.99, sent as "1.99".
        price = price / 1e6;
        final String priceText = String.valueOf(price);
        String currency = "";
        if (productDetails != null && productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
            final ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
            if (offer != null) {
                currency = offer.getPriceCurrencyCode();
            }
        }
        final String currencyCode = currency;
        final String signature = purchase.getSignature();
        final String receipt = purchase.getOriginalJson();
        final String signed_request = PayManager.buildSignedRequest(signature, receipt);
        // Play reports purchase time in milliseconds, so this sends whole seconds.
        final String timestamp = String.valueOf(purchase.getPurchaseTime() / 1000);
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("platform", "Android");
            put("package_name", DeviceInfo.packageName);
            put("device_id", DeviceInfo.deviceId);
            put("user_id", UserDataStore.getOpenUserId());
            put("app_version_name", DeviceInfo.versionName);
            put("app_version_code", DeviceInfo.versionCode);
            put("system_version", DeviceInfo.osVersion());
            put("country_code", DeviceInfo.country.toLowerCase());
            put("product_id", productDetails.getProductId());
            put("price", priceText);
            put("currency_code", currencyCode);
            put("payment_id", purchase.getOrderId());
            put("purchase_time", timestamp);
            put("purchase_token", purchase.getPurchaseToken());
            put("signed_request", signed_request);
        }};
        // Signed only after every field is in the map, and before the map is copied into the JSON
        // body.
        RequestSigner.sign(params, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");
        final JSONObject jsonObject = new JSONObject(params);
        // The attempt index i travels into the result handler, which decides whether to retry.
        HttpHelper.postJson(ApiConstants.buildUrl("ORDER_SYNC"), jsonObject,
                (b, result) -> onSyncOrderResult(i, jsonObject, purchase, productDetails, b, result));
    }

    /**
     * Only a transport success with errorCode 0 and a data object counts as done; every other
     * outcome is a failure. On a server error, errMsg is the first value of an errorMessage
     * object, or a string errorMessage, or else the whole reply. When b is false, the result
     * itself becomes the error data.
     */
    public static void onSyncOrderResult(int i, JSONObject jsonObject, Purchase purchase, ProductDetails productDetails,
            boolean b, JSONObject result) {
        JSONObject errorData;
        if (b) {
            int errorCode = result.optInt("errorCode", -1);
            if (errorCode == 0) {
                JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    final String id = data.optString("id");
                    Util.log("Sync Order OK: " + id);
                    return;
                }
                // A success code without data carries no error details, so nothing is attached to
                // the saved JSON.
                errorData = null;
            } else {
                Boolean enabled = HttpHelper.DEBUG;
                Object errorMessage = result.opt("errorMessage");
                String message;
                if (errorMessage instanceof JSONObject) {
                    JSONObject messages = (JSONObject) errorMessage;
                    message = result.toString();
                    Iterator<String> keys = messages.keys();
                    if (keys.hasNext()) {
                        message = messages.optString(keys.next());
                    }
                } else {
                    message = errorMessage instanceof String ? (String) errorMessage : result.toString();
                }
                String errPos = Util.codeLine(1);
                errorData = new JSONObject();
                try {
                    if (!TextUtils.isEmpty(errPos)) {
                        errorData.put("errPos", errPos);
                    }
                    errorData.put("errMsg", Util.safeString(message));
                } catch (JSONException e) {
                    Util.exception(e);
                }
                Util.log(errorData.toString());
            }
        } else {
            errorData = result;
        }
        // Retries continue while i is still an index into retryDelaysMs. The failure is logged
        // every time, including the last attempt, which schedules nothing.
        if (i < retryDelaysMs.length) {
            // Only attempt 0 attaches errorData and saves the JSON under the order id. Later
            // attempts build a fresh JSON and do not call saveOrderSync here.
            if (i == 0) {
                if (errorData != null) {
                    try {
                        jsonObject.put("errorData", errorData);
                    } catch (JSONException e) {
                        Util.exception(e);
                    }
                }
                // first failure, save json
                SettingsManager.saveOrderSync(purchase.getOrderId(), jsonObject.toString());
            }
            long delay = retryDelaysMs[i];
            Util.getMainHandler().postDelayed(() -> {
                // The retry rebuilds and re-signs the request from productDetails and purchase; it
                // does not reuse jsonObject.
                syncOrder(productDetails, purchase, i + 1);
            }, delay);

        }
        Util.log("orderSync fail: " + result);
    }

    /**
     * 消耗订单通知服务器
     */
    public static void consumeOrder(int i, String purchaseToken) {
        // Uses the same signing, endpoint call and retry scheme as syncOrder, with the purchase
        // token taking the place of the order id.
        ConsumeRequestParams params = new ConsumeRequestParams(purchaseToken);
        RequestSigner.sign(params, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");
        final JSONObject jsonObject = new JSONObject(params);
        HttpHelper.postJson(ApiConstants.buildUrl("ORDER_CONSUME"), jsonObject,
                (b, result) -> onConsumeOrderResult(i, jsonObject, purchaseToken, b, result));
    }

    /**
     * Like onSyncOrderResult, success needs errorCode 0 with a data object. Otherwise attempt i+1
     * is scheduled while i < 4, and the first failure saves the JSON under the purchase token.
     */
    public static void onConsumeOrderResult(int i, JSONObject jsonObject, String purchaseToken, boolean b,
            JSONObject result) {
        JSONObject errorData;
        if (b) {
            int errorCode = result.optInt("errorCode", -1);
            if (errorCode == 0) {
                JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    final String id = data.optString("id");
                    Util.log("Consume Order OK: " + id);
                    return;
                }
                errorData = null;
            } else {
                Boolean enabled = HttpHelper.DEBUG;
                Object errorMessage = result.opt("errorMessage");
                String message;
                if (errorMessage instanceof JSONObject) {
                    JSONObject messages = (JSONObject) errorMessage;
                    message = result.toString();
                    Iterator<String> keys = messages.keys();
                    if (keys.hasNext()) {
                        message = messages.optString(keys.next());
                    }
                } else {
                    message = errorMessage instanceof String ? (String) errorMessage : result.toString();
                }
                String errPos = Util.codeLine(1);
                errorData = new JSONObject();
                try {
                    if (!TextUtils.isEmpty(errPos)) {
                        errorData.put("errPos", errPos);
                    }
                    errorData.put("errMsg", Util.safeString(message));
                } catch (JSONException e) {
                    Util.exception(e);
                }
                Util.log(errorData.toString());
            }
        } else {
            errorData = result;
        }
        if (i < retryDelaysMs.length) {
            if (i == 0) {
                if (errorData != null) {
                    try {
                        jsonObject.put("errorData", errorData);
                    } catch (JSONException e) {
                        Util.exception(e);
                    }
                }
                // first failure, save json
                SettingsManager.saveConsumeToken(purchaseToken, jsonObject.toString());
            }
            long delay = retryDelaysMs[i];
            Util.getMainHandler().postDelayed(() -> {
                consumeOrder(i + 1, purchaseToken);
            }, delay);

        }
        Util.log("orderConsume fail: " + result);
    }

    /**
     * Reports code 0 with a nested pair built by JsonBuilder.buildJsonPair. The outer key is the
     * last record's payment id, or an empty string when the list is empty, and the inner pair is
     * "order_payload" with an empty value.
     */
    public static void buildOrderPayload(List<PurchaseManager.Purchase2> purchaseRecords, HashMap<String, String> purchaseOrderMap, CommonJsonCompleteListener completeListener) {
        JSONArray orders = new JSONArray();
        String loadPayload = "";
        String paymentId = "";
        for (PurchaseManager.Purchase2 purchaseRecord : purchaseRecords) {
            paymentId = purchaseRecord.paymentId;
            final String orderId;
            // A record whose payment id is empty or not in the map gets an empty order id.
            if (TextUtils.isEmpty(loadPayload) && purchaseOrderMap != null && !TextUtils.isEmpty(paymentId) && purchaseOrderMap.containsKey(paymentId)) {
                orderId = purchaseOrderMap.get(paymentId);
            } else {
                orderId = "";
            }
            OrderParamsFromRecord orderParams = new OrderParamsFromRecord(orderId, purchaseRecord, paymentId);
            orders.put(new JSONObject(orderParams));
        }
        completeListener.onComplete(0, JsonBuilder.buildJsonPair(paymentId, JsonBuilder.buildJsonPair("order_payload", "")));
    }

    /**
     * Starts sync attempt 0 on the main handler after 800 ms.
     */
    public static void syncOrderDelayed(ProductDetails productDetails, Purchase purchase) {
        Util.getMainHandler().postDelayed(() -> {
            syncOrder(productDetails, purchase, 0);
        }, 800);
    }

    /**
     * Starts consume attempt 0 on the main handler after 3 seconds.
     */
    public static void consumeOrderDelayed(String purchaseToken) {
        Util.getMainHandler().postDelayed(() -> {
            consumeOrder(0, purchaseToken);
        }, 3000);
    }

    public static void verifyPurchases(List<Purchase> purchases, HashMap<String, String> purchaseOrderMap, CommonJsonCompleteListener completeListener) {
        JSONArray orders = new JSONArray();
        for (Purchase purchase : purchases) {
            final String signature = purchase.getSignature();
            final String receipt = purchase.getOriginalJson();
            final String signed_request = PayManager.buildSignedRequest(signature, receipt);
            final String timestamp = String.valueOf(purchase.getPurchaseTime() / 1000);
            final String paymentId = purchase.getOrderId() != null ? purchase.getOrderId() : "";
            final String product_id = !purchase.getProducts().isEmpty() ? purchase.getProducts().get(0) : "";
            String orderId = "";
            if (purchase.getAccountIdentifiers() != null) {
                orderId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
            }
            if (TextUtils.isEmpty(orderId) && purchaseOrderMap != null
                    && !TextUtils.isEmpty(paymentId) && purchaseOrderMap.containsKey(paymentId)) {
                orderId = purchaseOrderMap.get(paymentId);
            }
            OrderParamsFromPurchase orderParams = new OrderParamsFromPurchase(orderId, product_id, paymentId, timestamp, purchase, signed_request);
            orders.put(new JSONObject(orderParams));
        }
        verifyOrders(orders, completeListener);
    }

    /**
     * The order array is base64-encoded into the single data field before signing. On success, the
     * data object, keyed by payment id, is logged entry by entry and then passed whole to the
     * listener with code 0. A success without data gives 68002, and any other outcome gives the
     * reply's errorCode (-1 if absent) with null.
     */
    public static void verifyOrders(JSONArray orders, CommonJsonCompleteListener completeListener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("data", Util.base64Encode(orders.toString()));
        RequestSigner.sign(params, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");
        final JSONObject jsonObject = new JSONObject(params);
        HttpHelper.postJson(ApiConstants.buildUrl("ORDER_VERIFY"), jsonObject, (b, result) -> {
            int errorCode = result.optInt("errorCode", -1);
            if (b && errorCode == 0) {
                JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    final Iterator<String> paymentIds = data.keys();
                    while (paymentIds.hasNext()) {
                        JSONObject orderData = data.optJSONObject(paymentIds.next());
                        if (orderData != null) {
                            final String orderId = orderData.optString("pp_order_id");
                            Util.log("purchaseServer verify order OK: " + orderId);
                        }
                    }
                    completeListener.onComplete(errorCode, data);
                    return;
                }
                errorCode = 68002;
            }
            completeListener.onComplete(errorCode, null);
        });
    }

    /**
     * Reports the reply's data object with code 0, or 68002 when a success has no data. Otherwise
     * it reports the reply's errorCode (-1 if absent) with null.
     */
    public static void createOrder(CommonJsonCompleteListener completeListener, OrderCreateParams orderCreateParams) {
        RequestSigner.sign(orderCreateParams, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");
        final JSONObject jsonObject = new JSONObject(orderCreateParams);
        HttpHelper.postJson(ApiConstants.buildUrl("ORDER_CREATE"), jsonObject, (b, result) -> {
            int errorCode = result.optInt("errorCode", -1);
            if (b && errorCode == 0) {
                JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    final String orderId = data.optString("pp_order_id");
                    Util.log("purchaseServer create order OK: " + orderId);
                    completeListener.onComplete(errorCode, data);
                    return;
                }
                errorCode = 68002;
            }
            completeListener.onComplete(errorCode, null);
        });
    }

    /**
     * Sends a signed GET identified by platform, package and device. On a success with data, the
     * count is stored through UserDataStore only when an activity is current and the count is
     * non-empty; every other outcome only logs the result.
     */
    public static void fetchOrderCount() {
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("platform", "Android");
            put("package_name", DeviceInfo.packageName);
            put("device_id", DeviceInfo.deviceId);
        }};
        RequestSigner.sign(params, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");
        final String url = ApiConstants.buildUrl("ORDER_COUNT");
        HttpHelper.get(url, params, null, (b, result) -> {
            if (b) {
                int errorCode = result.optInt("errorCode", -1);
                if (errorCode == 0) {
                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        final String count = data.optString("count");
                        Activity activity = ActivityTracker.getCurrentActivity();
                        if (activity != null && !TextUtils.isEmpty(count)) {
                            UserDataStore.setPurchaseCountData(activity, count);
                        }
                        Util.log("Order Count: " + count);
                        return;
                    }
                }
            }
            final String errorMsg = String.valueOf(result);
            Util.log("Order Count fail: " + errorMsg);
        });
    }

}
