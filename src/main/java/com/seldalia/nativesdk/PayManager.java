/*
 * Wraps Google Play Billing for one-time in-app products, exposing product lookup, purchase,
 * consumption, ownership, restore and history queries that report back through listeners as a
 * mapped error code plus JSON. Two purchase paths share one state: purchase launches the billing
 * flow directly, while purchaseWithServer first creates an order through PurchaseOrderApi and
 * verifies the bought item with it before consuming. Both store a one-shot purchaseCallback and
 * the pending product id, which onPurchasesUpdated later uses to pick the matching purchase.
 * Product details are cached in a static map shared by all lookups.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonListCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayManager implements PurchasesUpdatedListener {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance to another thread.
     */
    public volatile static PayManager instance;

    /**
     * Written by BillingConnectionListener: mapped setup result on connect, 68709 on disconnect;
     * starts at 68601, the same code the entry points report when the client is missing or not
     * connected.
     */
    public static int lastErrorCode = 68601;

    /**
     * 记录上次购买操作的时间戳，用于防抖检测。
     */
    public long lastPurchaseTime = 0;

    /**
     * Most public entry points check this is non-null and ready and report 68601 otherwise;
     * queryProductDetails and launchBillingFlow use it without that check.
     */
    public BillingClient billingClient;

    /**
     * Drained by BillingConnectionListener only when setup finishes with code 0; each listener
     * gets code 0 and null data, then the list is cleared.
     */
    public final ArrayList<CommonJsonCompleteListener> pendingListeners = new ArrayList<>();

    /**
     * Delay before each reconnect, indexed by retryCount: after one retry a disconnect waits 6
     * seconds, and once retryCount reaches 4 no further reconnect is scheduled.
     */
    public final int[] retryDelaysSeconds = {3, 6, 15, 30};
    public int retryCount = 0;

    /**
     * Product type used by consumePurchase for its detail lookup; both purchase paths set it to
     * INAPP.
     */
    public String productType = BillingClient.ProductType.INAPP;

    /**
     * One-shot: set by purchase or purchaseWithServer, invoked by onPurchasesUpdated and then
     * cleared, so a second update with no new purchase started is ignored.
     */
    public PurchaseCallback purchaseCallback = null;
    /**
     * Invoked by consumePurchase with the product details and purchase once the lookup succeeds.
     */
    public PurchaseDetailsCallback purchaseDetailsCallback = null;

    public String pendingOrderId = null;

    /**
     * Static cache keyed by product id, shared across instances; filled by findProductDetails and
     * buildProductDetailsJson, read only by findProductDetails.
     */
    public static final HashMap<String, ProductDetails> productDetailsCache = new HashMap<>();

    /**
     * Builds one query entry per id, all with the same product type, and forwards the raw library
     * response code and list to the callback; non-zero codes are also logged.
     */
    public final void queryProductDetails(ArrayList<String> skuList, String type, ProductDetailsListCallback callback) {
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : skuList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(type)
                            .build()
            );
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(ImmutableList.copyOf(productList))
                        .build();
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetails) -> {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode != 0)
                        Util.log("queryProductDetailsAsync Response code: " +
                                billingResult.getResponseCode() + " debug message: " +
                                billingResult.getDebugMessage());
                    callback.onResult(responseCode, productDetails);
                }
        );
    }

    public final void findProductDetails(String productId, String productType, ProductDetailsCallback callback) {
        // A cached hit answers at once with code 0 and no billing call, so it works even when the
        // client is not connected.
        ProductDetails cachedDetails = productDetailsCache.get(productId);
        if (cachedDetails != null) {
            callback.onResult(0, cachedDetails);
            return;
        }

        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(productId);
        // Every returned product with a non-empty id is cached, not just the requested one; the
        // callback fires once per id equal to productId, and 68603 is reported if no such match
        // happened, including on a failed query or an exception before the match.
        queryProductDetails(skuList, productType, (resultCode, productDetails) -> {
            boolean notFound = true;
            if (resultCode == 0 && (productDetails != null)) {
                try {
                    for (ProductDetails productdetails : productDetails) {
                        String queriedProductId = productdetails.getProductId();
                        if (TextUtils.isEmpty(queriedProductId)) {
                            continue;
                        }
                        productDetailsCache.put(queriedProductId, productdetails);
                        Util.log("purchase query product Id: " + queriedProductId);
                        if (queriedProductId.equals(productId)) {
                            notFound = false;
                            callback.onResult(0, productdetails);
                        }
                    }
                } catch (Exception e) {
                    Util.exception(e);
                }
            }
            if (notFound) {
                callback.onResult(68603, null);
            }
        });
    }

    public static JSONObject purchaseToJson(Purchase purchase, boolean isConsumed, String payload) {
        String developerPayload = payload == null ? (purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedAccountId() : purchase.getDeveloperPayload()) : payload;

        JSONObject dataJson = new JSONObject();
        try {
            List<String> products = purchase.getProducts();
            // Only the first product of the purchase is reported; a purchase with no products
            // gives an empty id.
            String productId = products.isEmpty() ? "" : products.get(0);
            dataJson.put("productID", productId);
            // Milliseconds to whole seconds by integer division, e.g. 1700000000999 becomes
            // 1700000000.
            dataJson.put("purchaseTime", purchase.getPurchaseTime() / 1000);
            dataJson.put("purchaseToken", purchase.getPurchaseToken());
            dataJson.put("signedRequest", buildSignedRequest(purchase.getSignature(), purchase.getOriginalJson()));
            dataJson.put("paymentID", purchase.getOrderId());
            dataJson.put("isConsumed", isConsumed);

            dataJson.put("developerPayload", developerPayload);

        } catch (JSONException e) {
            Util.exception(e);
        }
        return dataJson;
    }

    public static void notifyResult(CommonListCompleteListener listener, int code, JSONArray data) {
        // Every listener result passes through toErrorCode here, so callers can hand in raw
        // library codes or already mapped ones.
        code = toErrorCode(code);
        if (listener != null) listener.onComplete(code, data);
    }

    /**
     * Looks up details for the purchase's first product, then optionally schedules server order
     * sync and calls purchaseDetailsCallback; a failed lookup silently does nothing. It does not
     * consume the purchase itself.
     */
    public final void consumePurchase(Purchase purchase, boolean shouldVerifyOrder) {
        List<String> products = purchase.getProducts();
        String productId = products.isEmpty() ? "" : products.get(0);

        findProductDetails(productId, productType, (resultCode, productDetails) -> {
            if (resultCode != 0 || productDetails == null) {
                return;
            }
            if (shouldVerifyOrder) PurchaseOrderApi.syncOrderDelayed(productDetails, purchase);
            if (purchaseDetailsCallback != null)
                purchaseDetailsCallback.onResult(productDetails, purchase);
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // With code 0, the result is the first purchased-state (1) item whose first product equals
        // pendingProductId; none found becomes 68606, a null list becomes 68600. Other codes pass
        // through unmapped.
        int resultCode = billingResult.getResponseCode();
        Purchase currentPurchase = null;

        if (resultCode == 0) {
            if (list != null) {
                for (Purchase purchase : list) {
                    if (purchase != null && purchase.getPurchaseState() == 1) {
                        List<String> products = purchase.getProducts();
                        String productId = (products.isEmpty() ? "" : products.get(0));
                        if (productId.equals(pendingProductId)) {
                            currentPurchase = purchase;
                            break;
                        }
                    }
                }
                if (currentPurchase == null) resultCode = 68606;
            } else {
                resultCode = 68600;
            }
        }

        if (purchaseCallback == null) return;
        purchaseCallback.onResult(resultCode, currentPurchase);
        purchaseCallback = null;
    }

    /**
     * Set by both purchase paths and compared by onPurchasesUpdated to pick the purchase belonging
     * to the flow just started.
     */
    public String pendingProductId = "";

    /**
     * True when less than 3000 ms have passed since lastPurchaseTime; the purchase paths then
     * refuse with 68605, e.g. a call 2500 ms after the previous one is rejected.
     */
    private boolean isIntervalMet() {
        long currentTime = Util.longTimestamp();
        return (currentTime - lastPurchaseTime < 3000L);
    }

    public final void launchBillingFlow(Activity activity, ProductDetails productDetails, String orderId) {
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ImmutableList.of(productDetailsParams));

        if (!TextUtils.isEmpty(orderId) && orderId.length() <= 64)
            builder.setObfuscatedAccountId(orderId);
        BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
        int resultCode = billingResult.getResponseCode();

        // A non-zero launch result is only logged; the caller's listener is reached later through
        // onPurchasesUpdated and purchaseCallback.
        if (resultCode != 0) {
            Util.log("launchBillingFlow result: " + resultCode + " debug: " + billingResult.getDebugMessage());
        }
    }

    private void handleOwnedPurchases(CommonListCompleteListener listener, int responseCode, List<Purchase> purchases) {
        // A failed query, null or empty list all answer success with an empty array, so callers
        // see no owned purchases instead of an error.
        if (responseCode != 0 || purchases == null || purchases.isEmpty()) {
            notifyResult(listener, 0, new JSONArray());
            return;
        }
        // No order-id mappings are sent; onRestoreVerified matches the server response by Google
        // order id.
        PurchaseOrderApi.verifyPurchases(
                purchases,
                null,
                (resultCode, responseJson) -> onRestoreVerified(listener,purchases,resultCode,responseJson)
        );
    }

    private void verifyPurchaseOnServer(CommonListCompleteListener listener,String orderId, int responseCode, Purchase purchase) {
        // Errors from onPurchasesUpdated, such as 68606, reach the listener here after mapping.
        if (responseCode != 0 || purchase == null) {
            notifyResult(listener,responseCode, null);
            return;
        }
        Util.log("purchaseServer order verify");
        String externalOrderId = purchase.getOrderId();
        String storedOrderId = purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedAccountId() : "";
        if (TextUtils.isEmpty(storedOrderId)) {
            storedOrderId = pendingOrderId;
        }

        // A mapping from the Google order id to the server order id is sent only when both are
        // non-empty; otherwise null is passed.
        HashMap<String, String> mappings = null;
        if (!TextUtils.isEmpty(storedOrderId) && !TextUtils.isEmpty(externalOrderId)) {
            mappings = new HashMap<>();
            mappings.put(externalOrderId, storedOrderId);
        }

        PurchaseOrderApi.verifyPurchases(
                Collections.singletonList(purchase),
                mappings,
                (resultCode, responseJson) -> onOrderVerified(listener,purchase,orderId,resultCode,responseJson)
        );

        // Started right after the verification request, without waiting for its answer;
        // shouldVerifyOrder is false so no delayed sync is scheduled, and purchaseDetailsCallback
        // still fires.
        consumePurchase(purchase, false);
    }

    private void createOrderOnServer(CommonListCompleteListener listener,String orderId, Activity activity, int responseCode, ProductDetails productDetails) {
        // Any lookup failure, including 68601 for a client not connected, is reported as 68603
        // here.
        if (responseCode != 0 || productDetails == null) {
            notifyResult(listener,68603, null);
            return;
        }
        Util.log("purchaseServer create order");

        CommonJsonCompleteListener createResult = (resultCode, responseJson) -> onOrderCreated(listener,activity,productDetails,resultCode,responseJson);

        // Price comes from micros, e.g. 4990000 micros gives 4.99 and the string "4.99"; non-INAPP
        // products or a missing offer give 0.
        double amount;
        if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
            long priceMicros = oneTimePurchaseOfferDetails != null ? oneTimePurchaseOfferDetails.getPriceAmountMicros() : 0;
            amount = (double) priceMicros / 1_000_000.0;
        } else {
            amount = 0f;
        }

        // Currency code only for INAPP products with a one-time offer, otherwise empty.
        String currency;
        if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                    productDetails.getOneTimePurchaseOfferDetails();
            currency = offerDetails != null ? offerDetails.getPriceCurrencyCode() : "";
        } else {
            currency = "";
        }

        PurchaseOrderApi.createOrder(
                createResult,
                new OrderCreateParams(
                        productDetails,
                            String.valueOf(amount),
                        currency,
                        orderId
                )
        );
    }

    private void onOrderCreated(CommonListCompleteListener listener, Activity activity, ProductDetails productDetails,int responseCode,JSONObject responseJson) {
        if (responseCode != 0 || responseJson == null) {
            notifyResult(listener,responseCode, null);
            return;
        }
        // optString gives an empty string when pp_order_id is absent, in which case
        // launchBillingFlow attaches no account id and pendingOrderId is empty.
        String orderId = responseJson.optString("pp_order_id");
        pendingOrderId = orderId;
        Util.log("purchaseServer launch billing flow: " + orderId);
        launchBillingFlow(activity, productDetails, orderId);
    }

    private void onOrderVerified(CommonListCompleteListener listener,Purchase purchase,String orderId, int responseCode, JSONObject responseJson) {
        // A verification failure leaves the purchase unconsumed and reports the server code.
        if (responseCode != 0) {
            notifyResult(listener,responseCode, null);
            return;
        }
        Util.log("purchaseServer consume purchase");
        // Consumption is started with no listener and no recording; the result is marked consumed
        // before it finishes, with the caller's orderId as payload.
        consume(purchase.getPurchaseToken(), null,false);
        Util.log("purchaseServer callback jsonArray");
        JSONArray data = new JSONArray();
        data.put(purchaseToJson(purchase,true,orderId));
        notifyResult(listener,responseCode,data);
    }

    private void onRestoreVerified(CommonListCompleteListener listener,List<Purchase> purchases,int responseCode,JSONObject responseJson) {
        // A null response is reported with the code as is, so a 0 code with null data still
        // reaches the listener as 0.
        if (responseCode != 0 || responseJson == null) {
            notifyResult(listener,responseCode, null);
            return;
        }
        JSONArray data = new JSONArray();
        for(Purchase purchase : purchases){
            Util.log("restoreServer consume purchase");
            consume(purchase.getPurchaseToken(), null,false);
            // The server response is keyed by Google order id; a purchase missing from it gets an
            // empty payload, and each purchase is consumed before its entry is added.
            JSONObject orderJson = responseJson.optJSONObject(purchase.getOrderId());
            data.put(purchaseToJson(purchase,true,orderJson != null ? orderJson.optString("order_payload") : ""));
        }
        Util.log("restoreServer callback jsonArray");
        notifyResult(listener,0,data);
    }

    /**
     * On success returns the token as JSON and, when shouldRecordFailure is set, also passes it to
     * consumeOrderDelayed; on failure the data is null.
     */
    private void onConsumeResult(boolean shouldRecordFailure,CommonJsonCompleteListener listener, BillingResult result,String purchaseToken) {
        int code = result.getResponseCode();

        JSONObject resultJson = null;
        if(code == 0) {
            resultJson = new JSONObject();
            try {
                resultJson.put("purchaseToken", purchaseToken);
            } catch (JSONException e) {
                Util.exception(e);
            }
            if(shouldRecordFailure)
                PurchaseOrderApi.consumeOrderDelayed(purchaseToken);
        }
        code = toErrorCode(code);
        if (listener != null) listener.onComplete(code, resultJson);
    }

    public final void consume(String purchaseToken, CommonJsonCompleteListener listener,boolean shouldRecordFailure) {
        // The flag is true when the client is missing or not connected; the listener then gets
        // 68601, which toErrorCode leaves unchanged.
        boolean isReady = billingClient == null || !billingClient.isReady();
        if (isReady) {
            int code = toErrorCode(68601);
            if (listener != null) listener.onComplete(code, null);
            Util.log("PayManager may be not init.");
            return;
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> onConsumeResult(shouldRecordFailure,listener,billingResult,outToken));
    }

    // 把商品详情列表写入缓存并转成 JSON 数组回调
    private void buildProductDetailsJson(CommonListCompleteListener listener,int responseCode, List<ProductDetails> productDetails) {
        JSONArray productDetailsJsonArray = new JSONArray();
        if (productDetails != null) {
            try {
                for (ProductDetails productDetailsObj : productDetails) {
                    // Each product is cached here too, so a later findProductDetails for it needs
                    // no query.
                    productDetailsCache.put(productDetailsObj.getProductId(), productDetailsObj);

                    // Formatted price, numeric price and currency code are all taken from the
                    // one-time offer, with "0", 0 and "" for non-INAPP products or a missing
                    // offer.
                    String priceText;
                    if (productDetailsObj.getProductType().equals(BillingClient.ProductType.INAPP)) {
                        ProductDetails.OneTimePurchaseOfferDetails offerInApp =
                                productDetailsObj.getOneTimePurchaseOfferDetails();
                        priceText = offerInApp != null ? offerInApp.getFormattedPrice() : "0";
                    } else {
                        priceText = "0";
                    }

                    double priceAmount;
                    if (productDetailsObj.getProductType().equals(BillingClient.ProductType.INAPP)) {
                        ProductDetails.OneTimePurchaseOfferDetails offerInApp =
                                productDetailsObj.getOneTimePurchaseOfferDetails();
                        long priceMicros = offerInApp != null ? offerInApp.getPriceAmountMicros() : 0;
                        priceAmount = priceMicros / 1_000_000.0;
                    } else {
                        priceAmount = 0;
                    }

                    String currencyCode;
                    if (productDetailsObj.getProductType().equals(BillingClient.ProductType.INAPP)) {
                        ProductDetails.OneTimePurchaseOfferDetails offerInApp =
                                productDetailsObj.getOneTimePurchaseOfferDetails();
                        currencyCode = offerInApp != null ? offerInApp.getPriceCurrencyCode() : "";
                    } else {
                        currencyCode = "";
                    }

                    // 去掉数字、空白和分隔符，剩下货币符号
                    String currencySymbol = (priceText != null ? priceText : "").replaceAll("[\\d\\s,.]", "");

                    JSONObject singleProductDetailsObj = new JSONObject();
                    singleProductDetailsObj.put("productID", productDetailsObj.getProductId());
                    singleProductDetailsObj.put("title", Util.safeString(productDetailsObj.getTitle()));
                    singleProductDetailsObj.put("description", Util.safeString(productDetailsObj.getDescription()));
                    singleProductDetailsObj.put("imageURI", "");
                    singleProductDetailsObj.put("price", priceAmount);
                    singleProductDetailsObj.put("fullPrice", priceText);
                    singleProductDetailsObj.put("priceCurrencyCode", currencyCode);
                    singleProductDetailsObj.put("priceCurrencySymbol", currencySymbol);

                    productDetailsJsonArray.put(singleProductDetailsObj);
                }
            } catch (Exception e) {
                Util.exception(e);
            }
        }
        // The library code is passed through even when non-zero, then with an empty array.
        notifyResult(listener, responseCode, productDetailsJsonArray);
    }

    public final void restorePurchases(CommonListCompleteListener listener) {
        // Uses the INAPP purchase query; each purchased item goes through
        // restorePurchasesOnServer.
        queryPurchases((resultCode, purchases) ->
                restorePurchasesOnServer(listener,BillingClient.ProductType.INAPP,resultCode,purchases)
        );
    }

    public final void purchaseWithServer(Activity activity, String productId, String orderId, CommonListCompleteListener listener) {
        // lastPurchaseTime is set before the readiness and id checks, so even a call that fails
        // them blocks another purchase for 3 seconds.
        if (isIntervalMet()) {
            notifyResult(listener, 68605, null);
            return;
        }
        lastPurchaseTime = Util.longTimestamp();
        pendingProductId = productId;
        productType = BillingClient.ProductType.INAPP;
        pendingOrderId = null;

        // Chain: findProductDetails, createOrderOnServer, onOrderCreated, launchBillingFlow, then
        // onPurchasesUpdated calls this, which verifies with the server and finally consumes.
        purchaseCallback = (code,purchase) -> verifyPurchaseOnServer(listener,orderId,code,purchase);
        Util.log("purchaseServer check product");
        ProductDetailsCallback productCallback = (code, productDetails) ->
                createOrderOnServer(
                        listener,
                        orderId,
                        activity,
                        code,
                        productDetails
                );

        // Not-ready and empty-id cases go through productCallback, where createOrderOnServer
        // reports both as 68603.
        final boolean isReady = billingClient == null || !billingClient.isReady();
        if (isReady) {
            productCallback.onResult(68601, null);
            Util.log("PayManager may be not init.");
            return;
        }
        if (TextUtils.isEmpty(productId)) {
            productCallback.onResult(68604, null);
            return;
        }
        findProductDetails(productId, productType, productCallback);
    }

    public final void queryOwnedPurchases(CommonListCompleteListener listener) {
        queryPurchases((responseCode, purchases) ->
                handleOwnedPurchases(listener, responseCode, purchases)
        );
    }

    public final void queryPurchases(PurchaseListCallback callback) {
        // Not ready answers 68601 with a null list; callers treat the null list as failure.
        boolean isReady = billingClient == null || !billingClient.isReady();
        if (isReady) {
            callback.onResult(68601, null);
            Util.log("PayManager may be not init.");
            return;
        }
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchaseList) -> {
            int responseCode = billingResult.getResponseCode();
            ArrayList<Purchase> validList = null;
            // A null list with code 0 throws inside the loop; the exception is caught and an empty
            // list is returned.
            if (responseCode == 0) {
                validList = new ArrayList<>();
                try {
                    // 只保留已购买状态的订单
                    for (Purchase purchase : purchaseList) {
                        if (purchase != null && purchase.getPurchaseState() == 1) {
                            validList.add(purchase);
                        }
                    }
                } catch (Exception e) {
                    Util.exception(e);
                }
            }
            callback.onResult(responseCode, validList);
        });
    }

    private void restorePurchasesOnServer(CommonListCompleteListener listener,String productType, int resultCode, List<Purchase> validList) {
        // Each purchase is reported unconsumed with its stored payload; details lookups that
        // schedule order sync run per purchase, and the listener is answered without waiting for
        // them.
        if (resultCode == 0 && validList != null) {
            JSONArray responseArray = new JSONArray();
            for (Purchase purchase : validList) {
                JSONObject purchaseJson = purchaseToJson(purchase, false, null);
                responseArray.put(purchaseJson);

                List<String> products = purchase.getProducts();
                String productId = products.isEmpty() ? "" : products.get(0);
                findProductDetails(productId, productType, (code, productDetails) -> {
                    if (code != 0 || productDetails == null) {
                        return;
                    }
                    PurchaseOrderApi.syncOrderDelayed(productDetails, purchase);
                });
            }

            notifyResult(listener, resultCode, responseArray);
        } else {
            notifyResult(listener, resultCode, null);
        }
    }

    /**
     * Same throttle and state setup as purchaseWithServer, but launches the flow directly from the
     * product details with the caller's orderId and no server order.
     */
    public final void purchase(Activity activity, String productId, String orderId, CommonListCompleteListener listener) {
        if (isIntervalMet()) {
            notifyResult(listener, 68605, null);
            return;
        }
        lastPurchaseTime = Util.longTimestamp();
        pendingProductId = productId;
        productType = BillingClient.ProductType.INAPP;
        purchaseCallback = (code,purchase) -> onPurchaseResult(orderId,listener,code,purchase);
        ProductDetailsCallback productCallback = (code, productDetails) ->
                onProductDetailsForPurchase(
                        activity,
                        orderId,
                        listener,
                        code,
                        productDetails
                );

        final boolean isReady = billingClient == null || !billingClient.isReady();
        if (isReady) {
            productCallback.onResult(68601, null);
            Util.log("PayManager may be not init.");
            return;
        }
        if (TextUtils.isEmpty(productId)) {
            productCallback.onResult(68604, null);
        } else {
            findProductDetails(productId, productType, productCallback);
        }
    }

    /**
     * On success reports the purchase unconsumed and calls consumePurchase with order sync; the
     * same array, possibly empty, is sent on failure with the code.
     */
    private void onPurchaseResult(String orderId,CommonListCompleteListener listener, int resultCode, Purchase result) {
        JSONArray jsonArray = new JSONArray();
        if (resultCode == 0 && result != null) {
            JSONObject dataJson = purchaseToJson(result,false,orderId);
            jsonArray.put(dataJson);
            consumePurchase(result, true);
        }
        notifyResult(listener, resultCode, jsonArray);
    }

    /**
     * Lookup failures, including 68601 and 68604 from purchase, are reported here after mapping.
     */
    private void onProductDetailsForPurchase(Activity activity,String orderId,CommonListCompleteListener listener, int resultCode, ProductDetails productDetails) {
        if (resultCode == 0 && productDetails != null) {
            launchBillingFlow(activity, productDetails,orderId);
        } else {
            notifyResult(listener, resultCode, null);
        }
    }

    public final void purchaseHistory(CommonListCompleteListener listener) {
        boolean isReady = billingClient == null || !billingClient.isReady();
        if (isReady) {
            notifyResult(listener, 68601, null);
            Util.log("PayManager may be not init.");
            return;
        }
        QueryPurchaseHistoryParams history = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // History records for INAPP are converted by onPurchaseHistory.
        billingClient.queryPurchaseHistoryAsync(history, (billingResult, purchaseHistoryRecordList) -> onPurchaseHistory(listener,billingResult,purchaseHistoryRecordList));
    }

    private void onPurchaseHistory(CommonListCompleteListener listener, BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        JSONArray jsonArray = new JSONArray();
        int resultCode = billingResult.getResponseCode();
        // Records have no order id, so paymentID is always empty and isConsumed false; time is in
        // seconds as in purchaseToJson.
        if (resultCode == 0 && purchaseHistoryRecordList != null) {
            try {
                Util.log("purchaseHistoryRecordList count: " + purchaseHistoryRecordList.size());
                for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                    if (purchase == null) continue;
                    JSONObject dataJson = new JSONObject();
                    List<String> products = purchase.getProducts();
                    String productId = products.isEmpty() ? "" : products.get(0);
                    dataJson.put("productID", productId);
                    dataJson.put("purchaseTime", purchase.getPurchaseTime() / 1000);
                    dataJson.put("purchaseToken", purchase.getPurchaseToken());
                    dataJson.put("signedRequest", buildSignedRequest(purchase.getSignature(), purchase.getOriginalJson()));
                    dataJson.put("paymentID", "");
                    dataJson.put("isConsumed", false);

                    String developerPayload = purchase.getDeveloperPayload();
                    dataJson.put("developerPayload", developerPayload);
                    jsonArray.put(dataJson);
                }
            } catch (Exception e) {
                Util.exception(e);
            }
        }
        // An empty array is sent with the code when the query failed or returned no list.
        notifyResult(listener, resultCode, jsonArray);
    }

    public static PayManager getInstance() {
        // The outer check skips the lock once created; the inner one stops two threads that both
        // passed the outer check from building two instances.
        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    instance = new PayManager();
                }
            }
        }
        return instance;
    }

    // 签名与 Base64 编码的原始 JSON 以 "--GP--" 连接
    public static String buildSignedRequest(String signature, String rawData) {
        // Raw JSON bytes use the platform default charset and NO_WRAP, so the encoded part holds
        // no line breaks and the result is one line.
        return signature + "--GP--" + Base64.encodeToString(rawData.getBytes(), Base64.NO_WRAP);
    }

    public final void queryProducts(ArrayList<String> productIds, CommonListCompleteListener listener) {
        BillingClient client = billingClient;
        boolean isReady = client == null || !client.isReady();
        if (isReady) {
            notifyResult(listener, 68601, null);
            Util.log("PayManager may be not init.");
            return;
        }
        // An empty id list is rejected with 68604 before any query; a null list would throw here.
        if (productIds.isEmpty()) {
            notifyResult(listener, 68604, null);
            return;
        }
        queryProductDetails(productIds, BillingClient.ProductType.INAPP, (responseCode, productDetails) -> buildProductDetailsJson(listener,responseCode, productDetails));
    }

    // 把 Billing 库的响应码映射为 SDK 错误码
    public static int toErrorCode(int errorCode){
        // Codes 0 to 3 stay, 4 to 8 become 68714 to 68718, -1 becomes 68709, -2 becomes 68708,
        // anything else is returned unchanged; mapping an already mapped code gives the same
        // value, so applying it twice is harmless.
        switch (errorCode){
            case 0 -> {
                return 0;
            }
            case 1 ->{
                return 1;
            }
            case 2 ->{
                return 2;
            }
            case 3 ->{
                return 3;
            }
            case 4 ->{
                return 68714;
            }
            case 5 ->{
                return 68715;
            }
            case 6 ->{
                return 68716;
            }
            case 7 ->{
                return 68717;
            }
            case 8 ->{
                return 68718;
            }
            case -1 ->{
                return 68709;
            }
            case -2 ->{
                return 68708;
            }
        }
        return errorCode;
    }

    /**
     * Outcome of a billing flow: result code and the matched purchase, null on failure.
     */
    public interface PurchaseCallback {
        void onResult(int purchaseResultCode, Purchase purchase);
    }

    public interface PurchaseDetailsCallback {
        void onResult(ProductDetails productDetails, Purchase purchase);
    }

    /**
     * Single product lookup result; productDetails is null whenever resultCode is non-zero.
     */
    public interface ProductDetailsCallback {
        void onResult(int resultCode, ProductDetails productDetails);
    }

    public interface ProductDetailsListCallback {
        void onResult(int resultCode, List<ProductDetails> productDetails);
    }

    /**
     * Purchased-state items only; the list is null when the query fails or the client is not
     * ready.
     */
    public interface PurchaseListCallback {
        void onResult(int code, List<Purchase> purchaseList);
    }
}
