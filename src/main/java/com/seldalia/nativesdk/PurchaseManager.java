/*
 * Wraps the PurchasingService behind callback-style methods that report a result code plus a JSON
 * array to a CommonListCompleteListener. Each public request stores a one-use lambda in
 * productRequests or purchaseRequests under the RequestId the service returns. The matching
 * on*Response callback looks that lambda up, turns receipts or products into Purchase2 or
 * ProductInfo, and runs it. The server purchase path chains product lookup, a locally generated
 * order id, the purchase, PurchaseOrderApi verification and fulfillment, while restore follows a
 * shorter chain. initialize must run first so that responses reach this instance, and every code
 * passes through deliverResult before reaching the caller.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonListCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PurchasingListener so the four service callbacks can resolve the lambdas stored in
 * the request maps. Those maps and productCache are static and shared by every instance, while the
 * throttle time, order id and verified listener belong to the instance returned by getInstance.
 */
public final class PurchaseManager implements PurchasingListener {
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    public static volatile PurchaseManager instance;
    // Pending product data requests, keyed by request id
    public static final HashMap productRequests = new HashMap();
    // Pending purchase and purchase updates requests, keyed by request id
    public static final HashMap purchaseRequests = new HashMap();
    // Products already fetched, keyed by SKU
    public static final HashMap productCache = new HashMap();
    /**
     * Starts at 68601 and is set to 0 only by initialize.
     */
    public static int sdkState = 68601;
    /**
     * Called from onProductResolved once a purchase's product is found; while it is null, verified
     * purchases reach nobody.
     */
    public PurchaseVerifiedListener purchaseVerifiedListener = null;
    /**
     * Time of the last accepted purchase request, shared by purchase and purchaseWithServer, so an
     * accepted call to either one blocks both for the next 3000 ms.
     */
    public long lastPurchaseTime = 0L;
    /**
     * Set by launchBillingFlow and cleared at the start of purchaseWithServer; onPurchaseCompleted
     * reads it to pair the order with the payment id.
     */
    public String orderId = null;

    /**
     * Receives a purchase together with its product once notifyPurchaseVerified has found that
     * product.
     */
    public interface PurchaseVerifiedListener {
        void onPurchaseVerified(ProductInfo productInfo, Purchase2 purchase);
    }

    /**
     * Stored in purchaseRequests; in the response callbacks, code 0 comes with a list and every
     * other code comes with a null list.
     */
    public interface PurchasesResultListener {
        void onPurchasesResult(int resultCode, List<Purchase2> list);
    }

    /**
     * Single-product answer used by fetchProduct: code 0 with the product, or 68603 or 68708 with
     * null.
     */
    public interface ProductResultListener {
        void onProductResult(int resultCode, ProductInfo productInfo);
    }

    /**
     * Stored in productRequests and run at most once, by onProductDataResponse or directly by
     * fetchProduct.
     */
    public interface ProductsResultListener {
        void onProductsResult(int resultCode, List<ProductInfo> list);
    }

    /**
     * Purchase step of purchaseWithServer. On success it takes only the first purchase and, when
     * both values are non-empty, maps its paymentId to orderId (paymentId p1 and orderId ABC give
     * {p1: ABC}). It hands the purchase and that map to PurchaseOrderApi.buildOrderPayload, whose
     * answer goes to onOrderVerified. A failure code is forwarded with a null array.
     */
    private void onPurchaseCompleted(CommonListCompleteListener listener, String payload, int code, List list) {
        HashMap orderMap = null;
        if (code == 0 && list != null) {
            Purchase2 purchase = (Purchase2) list.get(0);
            Util.log("purchaseServer order verify");
            String paymentId = purchase.paymentId;
            String orderPayload = "";
            if (TextUtils.isEmpty(orderPayload)) {
                orderPayload = this.orderId;
            }
            if (!TextUtils.isEmpty(orderPayload) && !TextUtils.isEmpty(paymentId)) {
                orderMap = new HashMap();
                orderMap.put(paymentId, orderPayload);
            }
            PurchaseOrderApi.buildOrderPayload(Collections.singletonList(purchase), orderMap,
                    (resultCode, result) -> onOrderVerified(listener, purchase, payload, resultCode, result));
            // Runs straight after verification starts, without waiting for its answer.
            notifyPurchaseVerified(purchase, false);
            return;
        }
        deliverResult(listener, code, (JSONArray) null);
    }

    /**
     * Restore step: keeps the purchases whose productType matches ignoring case and sends them for
     * verification with no order map. A failure code, a null list or an empty list is reported as
     * code 0 with an empty array, so callers see nothing to restore rather than an error.
     */
    private void onRestorePurchases(CommonListCompleteListener listener, String productType, int code, List list) {
        if (code == 0 && list != null && !list.isEmpty()) {
            ArrayList matching = new ArrayList();
            for (Purchase2 purchase : (List<Purchase2>) list) {
                if (purchase.productType.equalsIgnoreCase(productType)) {
                    matching.add(purchase);
                }
            }
            PurchaseOrderApi.buildOrderPayload(matching, null,
                    (resultCode, result) -> onRestoreVerified(listener, matching, resultCode, result));
            return;
        }
        deliverResult(listener, 0, new JSONArray());
    }

    /**
     * Asks for purchase updates with reset true, so the service returns receipts from the start
     * and not only those since the last query; onPurchaseHistory keeps only CONSUMABLE ones.
     */
    public final void queryPurchaseHistory(CommonListCompleteListener listener) {
        PurchasesResultListener purchasesResultListener = (code, list) -> onPurchaseHistory(listener, "CONSUMABLE", code, list);
        RequestId id = PurchasingService.getPurchaseUpdates(true);
        // A null RequestId leaves nothing registered, so the caller's listener is never called.
        if (id != null) {
            purchaseRequests.put(id, purchasesResultListener);
        }
    }

    @Override
    public final void onProductDataResponse(ProductDataResponse productDataResponse) {
        if (productDataResponse == null) {
            return;
        }
        RequestId requestId = productDataResponse.getRequestId();
        // The listener is removed here, so each product request is answered once; a response with
        // a null or unknown id still runs the switch but notifies nobody.
        ProductsResultListener remove = (requestId == null || !productRequests.containsKey(requestId)) ? null : (ProductsResultListener) productRequests.remove(requestId);
        switch (productDataResponse.getRequestStatus()) {
            case SUCCESSFUL:
                Util.log("UnavailableSkus skus: " + productDataResponse.getUnavailableSkus().toString());
                Map<String, Product> productData = productDataResponse.getProductData();
                ArrayList<ProductInfo> arrayList = new ArrayList<>();
                if (productData != null) {
                    for (Map.Entry<String, Product> entry : productData.entrySet()) {
                        // Only returned products become ProductInfo; unavailable SKUs are just
                        // logged, so the list can be shorter than the request.
                        arrayList.add(new ProductInfo(entry.getValue()));
                    }
                }
                if (remove != null) {
                    remove.onProductsResult(0, arrayList);
                }
                return;
            case NOT_SUPPORTED:
                if (remove != null) {
                    remove.onProductsResult(68708, null);
                }
                return;
            case FAILED:
                Util.log("ProductDataRequestStatus: FAILED");
                if (remove != null) {
                    remove.onProductsResult(68603, null);
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        if (purchaseResponse == null) {
            return;
        }
        Util.log("onPurchaseResponse " + purchaseResponse);
        RequestId requestId = purchaseResponse.getRequestId();
        // Removed rather than read, because a purchase request gets a single response.
        PurchasesResultListener purchasesResultListener = (requestId == null || !purchaseRequests.containsKey(requestId)) ? null : (PurchasesResultListener) purchaseRequests.remove(requestId);
        switch (purchaseResponse.getRequestStatus()) {
            case SUCCESSFUL:
                Receipt receipt = purchaseResponse.getReceipt();
                UserData userData = purchaseResponse.getUserData();
                ArrayList<Purchase2> list = null;
                // 68715 is kept when the status is SUCCESSFUL but the receipt or user data is
                // missing; the list then stays null.
                int i = 68715;
                if (receipt != null && userData != null) {
                    i = 0;
                    list = new ArrayList<>();
                    list.add(new Purchase2(receipt, userData));
                }
                if (purchasesResultListener != null) {
                    purchasesResultListener.onPurchasesResult(i, list);
                }
                return;
            default:
                Util.log("ProductDataRequestStatus: " + purchaseResponse.getRequestStatus().name());
                PurchaseResponse.RequestStatus requestStatus = purchaseResponse.getRequestStatus();
                // Other statuses are translated through PurchaseStatusCodes, and a status with no
                // entry falls back to 68600.
                Integer num = new PurchaseStatusCodes().get(requestStatus);
                int i2 = num != null ? num.intValue() : 68600;
                if (purchasesResultListener != null) {
                    purchasesResultListener.onPurchasesResult(i2, null);
                }
                return;
        }
    }

    @Override
    public final void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        if (purchaseUpdatesResponse == null) {
            return;
        }
        Util.log("onPurchaseUpdatesResponse " + purchaseUpdatesResponse);
        RequestId requestId = purchaseUpdatesResponse.getRequestId();
        // Read with get, not remove, so the listener stays registered; it is removed below only
        // once hasMore is false.
        PurchasesResultListener purchasesResultListener = (requestId == null || !purchaseRequests.containsKey(requestId)) ? null : (PurchasesResultListener) purchaseRequests.get(requestId);
        switch (purchaseUpdatesResponse.getRequestStatus()) {
            case SUCCESSFUL:
                ArrayList<Purchase2> arrayList = new ArrayList<>();
                UserData userData = purchaseUpdatesResponse.getUserData();
                if (userData != null) {
                    for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        // Receipts without a purchase date are skipped because the Purchase2
                        // constructor calls getPurchaseDate().getTime() on it; canceled receipts
                        // are dropped too.
                        if (receipt.getPurchaseDate() != null && !receipt.isCanceled()) {
                            arrayList.add(new Purchase2(receipt, userData));
                        }
                    }
                }
                if (purchasesResultListener != null) {
                    purchasesResultListener.onPurchasesResult(0, arrayList);
                }
                if (purchaseUpdatesResponse.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                    return;
                } else if (requestId != null) {
                    purchaseRequests.remove(requestId);
                    return;
                } else {
                    return;
                }
            case NOT_SUPPORTED:
                if (purchasesResultListener != null) {
                    purchasesResultListener.onPurchasesResult(68708, null);
                }
                return;
            case FAILED:
                if (purchasesResultListener != null) {
                    purchasesResultListener.onPurchasesResult(68716, null);
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onUserDataResponse(UserDataResponse userDataResponse) {
        Util.log("onUserDataResponse " + userDataResponse.toString());
    }

    /**
     * Server-verified purchase. After the throttle check it clears orderId and chains
     * fetchProduct, then createOrder, then launchBillingFlow, then onPurchaseResponse, then
     * onPurchaseCompleted, then onOrderVerified. Every lambda captures the caller's listener and
     * payload. A throttled call gets 68605, and an empty productId reaches createOrder with code
     * 68604, which reports it as 68603.
     */
    public final void purchaseWithServer(String productId, String payload, CommonListCompleteListener listener) {
        boolean throttled;
        // Ignore purchase requests made less than 3 seconds after the previous one
        if (Util.longTimestamp() - lastPurchaseTime >= 3000L) {
            lastPurchaseTime = Util.longTimestamp();
            throttled = false;
        } else {
            throttled = true;
        }
        if (throttled) {
            deliverResult(listener, 68605, (JSONArray) null);
            return;
        }
        orderId = null;
        PurchasesResultListener purchasesResultListener = (code, list) -> onPurchaseCompleted(listener, payload, code, list);
        Util.log("purchaseServer check product");
        ProductResultListener productResultListener = (code, productInfo) -> createOrder(listener, payload, productId, purchasesResultListener, code, productInfo);
        if (TextUtils.isEmpty(productId)) {
            productResultListener.onProductResult(68604, null);
        } else {
            fetchProduct(productId, "CONSUMABLE", productResultListener);
        }
    }

    /**
     * Builds the history answer. Only purchases whose productType equals productType ignoring case
     * are serialized, marked not consumed and with an empty developer payload; a failure passes
     * through with a null array.
     */
    private void onPurchaseHistory(CommonListCompleteListener listener, String productType, int code, List list) {
        if (code == 0 && list != null) {
            JSONArray jSONArray = new JSONArray();
            for (Purchase2 purchase : (List<Purchase2>) list) {
                if (purchase.productType.equalsIgnoreCase(productType)) {
                    jSONArray.put(toJson(purchase, false, null));
                }
            }
            deliverResult(listener, code, jSONArray);
            return;
        }
        deliverResult(listener, code, (JSONArray) null);
    }

    /**
     * Makes the same request as queryConsumablePurchases, but onRestorePurchases routes the answer
     * through server verification and fulfillment.
     */
    public final void restoreConsumablePurchases(CommonListCompleteListener listener) {
        PurchasesResultListener purchasesResultListener = (code, list) -> onRestorePurchases(listener, "CONSUMABLE", code, list);
        RequestId id = PurchasingService.getPurchaseUpdates(false);
        if (id != null) {
            purchaseRequests.put(id, purchasesResultListener);
        }
    }

    /**
     * Maps result codes before calling the listener: 1 becomes 68708, and every other code,
     * including 0 and 3, passes through unchanged. For example, deliverResult(l, 1, a) calls
     * l.onComplete(68708, a). A null listener drops the result.
     */
    public static void deliverResult(CommonListCompleteListener commonListCompleteListener, int i, JSONArray jSONArray) {
        if (i == 0) {
            i = 0;
        } else if (i != 1) {
            if (i == 3) {
                i = 3;
            }
        } else {
            i = 68708;
        }
        if (commonListCompleteListener != null) {
            commonListCompleteListener.onComplete(i, jSONArray);
        }
    }

    /**
     * Looks up the purchase's product, from the cache when it is there. If the product is found,
     * onProductResolved passes both to purchaseVerifiedListener; non-CONSUMABLE types never get
     * there because fetchProduct answers them with 68708.
     */
    public final void notifyPurchaseVerified(Purchase2 purchase, boolean consumed) {
        fetchProduct(purchase.sku, purchase.productType, (code, productInfo) -> onProductResolved(consumed, purchase, code, productInfo));
    }

    /**
     * Double-checked singleton: the unlocked first check avoids locking once the instance exists,
     * and the second check inside the lock stops two threads from both constructing it.
     */
    public static PurchaseManager getInstance() {
        if (instance == null) {
            synchronized (PurchaseManager.class) {
                if (instance == null) {
                    instance = new PurchaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any request: registering this object as the listener is what routes
     * responses to the request maps. It also enables pending purchases and starts a license check
     * whose response is only logged.
     */
    public final void initialize(Activity activity) {
        LicensingService.verifyLicense(activity.getApplicationContext(),
                licenseResponse -> Util.log("licenseResponse " + licenseResponse.toString()));
        PurchasingService.registerListener(activity, this);
        PurchasingService.enablePendingPurchases();
        sdkState = 0;
        Util.log("Appstore SDK Mode: " + LicensingService.getAppstoreSDKMode());
    }

    /**
     * An empty SKU list is answered at once with 68604. The list is copied into a HashSet, so a
     * duplicate SKU is requested once.
     */
    public final void requestProductData(ArrayList arrayList, CommonListCompleteListener commonListCompleteListener) {
        if (arrayList.isEmpty()) {
            deliverResult(commonListCompleteListener, 68604, (JSONArray) null);
            return;
        }
        ProductsResultListener productsResultListener = (i, list) -> onProductsLoaded(commonListCompleteListener, i, list);
        RequestId id = PurchasingService.getProductData(new HashSet(arrayList));
        if (id != null) {
            productRequests.put(id, productsResultListener);
        }
    }

    /**
     * Caches every returned product by SKU and converts it to the caller's JSON shape. An
     * exception stops the loop, but the products built so far are still delivered with the
     * original code; a null list yields an empty array.
     */
    private void onProductsLoaded(CommonListCompleteListener listener, int code, List list) {
        JSONArray jSONArray = new JSONArray();
        if (list != null) {
            try {
                for (ProductInfo productInfo : (List<ProductInfo>) list) {
                    productCache.put(productInfo.sku, productInfo);
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("productID", productInfo.sku);
                    jSONObject.put("title", Util.safeString(productInfo.title));
                    jSONObject.put("description", Util.safeString(productInfo.description));
                    jSONObject.put("imageURI", productInfo.iconUrl);
                    // price is the number from parsePrice, while fullPrice is the store's display
                    // string.
                    jSONObject.put("price", productInfo.priceValue);
                    jSONObject.put("fullPrice", productInfo.price);
                    jSONObject.put("priceCurrencyCode", productInfo.currencyCode);
                    jSONObject.put("priceCurrencySymbol", productInfo.currencySymbol);
                    jSONArray.put(jSONObject);
                }
            } catch (Exception e) {
                Util.exception(e);
            }
        }
        deliverResult(listener, code, jSONArray);
    }

    /**
     * Answers synchronously from productCache when the SKU is already known. Otherwise only
     * CONSUMABLE types are requested, one SKU per request, and any other type gets 68708 at once
     * without contacting the service.
     */
    public static void fetchProduct(String productId, String productType, ProductResultListener productResultListener) {
        ProductInfo productInfo = (ProductInfo) productCache.get(productId);
        if (productInfo != null) {
            productResultListener.onProductResult(0, productInfo);
            return;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(productId);
        ProductsResultListener productsResultListener = (i, list) -> onProductFetched(productId, productResultListener, i, list);
        if (!productType.equalsIgnoreCase("CONSUMABLE")) {
            productsResultListener.onProductsResult(68708, null);
            return;
        }
        RequestId id = PurchasingService.getProductData(new HashSet(arrayList));
        if (id != null) {
            productRequests.put(id, productsResultListener);
        }
    }

    /**
     * Caches every product with a non-empty SKU, not just the one asked for, so later fetchProduct
     * calls can hit the cache. The listener gets 0 for each entry whose SKU equals productId
     * exactly. If nothing matches or the request failed, it gets 68603 with null.
     */
    public static void onProductFetched(String productId, ProductResultListener productResultListener, int i, List list) {
        boolean notFound = true;
        if (i == 0 && list != null) {
            try {
                for (ProductInfo productInfo : (List<ProductInfo>) list) {
                    String sku = productInfo.sku;
                    if (TextUtils.isEmpty(sku)) {
                        continue;
                    }
                    productCache.put(sku, productInfo);
                    Util.log("purchase query product Id: " + sku);
                    if (sku.equals(productId)) {
                        notFound = false;
                        productResultListener.onProductResult(0, productInfo);
                    }
                }
            } catch (Exception e2) {
                Util.exception(e2);
            }
        }
        if (notFound) {
            productResultListener.onProductResult(68603, null);
        }
    }

    /**
     * Answer to purchase(). Only purchases whose sku matches productId ignoring case go into the
     * JSON, marked not consumed and carrying the caller's payload, yet every purchase is passed to
     * notifyPurchaseVerified. Nothing is fulfilled here; that is left to consumePurchaseWithToken.
     */
    private void onPurchaseResult(String productId, String payload, CommonListCompleteListener commonListCompleteListener, int i, List list) {
        if (i == 0 && list != null) {
            JSONArray jSONArray = new JSONArray();
            for (Purchase2 purchase : (List<Purchase2>) list) {
                if (purchase.sku.equalsIgnoreCase(productId)) {
                    jSONArray.put(toJson(purchase, false, payload));
                }
                notifyPurchaseVerified(purchase, true);
            }
            deliverResult(commonListCompleteListener, 0, jSONArray);
            return;
        }
        deliverResult(commonListCompleteListener, i, (JSONArray) null);
    }

    /**
     * Builds the JSON shape shared by all answers: purchaseToken is the receipt id, purchaseTime
     * is in seconds, isConsumed comes from z, and a null str becomes an empty developerPayload. A
     * JSONException goes to Util.exception and the partly filled object is still returned.
     */
    public static JSONObject toJson(Purchase2 purchase, boolean z, String str) {
        if (str == null) {
            str = "";
        }
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("productID", purchase.sku);
            jSONObject.put("purchaseTime", purchase.getPurchaseTimeSeconds());
            jSONObject.put("purchaseToken", purchase.receiptId);
            jSONObject.put("signedRequest", purchase.signedRequest);
            jSONObject.put("paymentID", purchase.paymentId);
            jSONObject.put("isConsumed", z);
            jSONObject.put("developerPayload", str);
        } catch (JSONException e) {
            Util.exception(e);
        }
        return jSONObject;
    }

    /**
     * Notifies only when the lookup returned code 0 with a product. The field is copied to a local
     * so the null check and the call use the same listener.
     */
    private void onProductResolved(boolean consumed, Purchase2 purchase, int code, ProductInfo productInfo) {
        if (code == 0 && productInfo != null) {
            PurchaseVerifiedListener verifiedListener = this.purchaseVerifiedListener;
            if (verifiedListener != null) {
                verifiedListener.onPurchaseVerified(productInfo, purchase);
            }
        }
    }

    /**
     * Lists consumable purchases without verifying or fulfilling them; reset false asks only for
     * receipts not returned by an earlier query.
     */
    public final void queryConsumablePurchases(CommonListCompleteListener listener) {
        PurchasesResultListener purchasesResultListener = (i, list) -> onConsumablePurchases(listener, "CONSUMABLE", i, list);
        RequestId id = PurchasingService.getPurchaseUpdates(false);
        if (id != null) {
            purchaseRequests.put(id, purchasesResultListener);
        }
    }

    /**
     * Serializes the matching purchases, not consumed and with an empty payload. It also starts a
     * product fetch for every purchase, matching or not, and delivers the answer without waiting
     * for those fetches.
     */
    private void onConsumablePurchases(CommonListCompleteListener commonListCompleteListener, String productType, int i, List list) {
        if (i == 0 && list != null) {
            JSONArray jSONArray = new JSONArray();
            for (Purchase2 purchase : (List<Purchase2>) list) {
                if (purchase.productType.equalsIgnoreCase(productType)) {
                    jSONArray.put(toJson(purchase, false, null));
                }
                fetchProduct(purchase.sku, productType, (i1, productInfo) -> ignoreProductResult(purchase, i1, productInfo));
            }
            deliverResult(commonListCompleteListener, i, jSONArray);
            return;
        }
        deliverResult(commonListCompleteListener, i, (JSONArray) null);
    }

    // The fetch only fills the product cache; its result is not used.
    public static void ignoreProductResult(Purchase2 purchase, int code, ProductInfo productInfo) {}

    /**
     * Marks the receipt FULFILLED with the service and reports 0 with {purchaseToken}. An empty or
     * null token sends nothing and reports 68004 with null. The callback may be null, and
     * onOrderVerified and onRestoreVerified both pass null.
     */
    public static void consumePurchaseWithToken(String purchaseToken, CommonJsonCompleteListener callback) {
        if(!TextUtils.isEmpty(purchaseToken)) {
            PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED);
            JSONObject result = new JSONObject();
            try {
                result.put("purchaseToken", purchaseToken);
            }catch (JSONException e) {
                Util.exception(e);
            }
            if (callback != null) {
                callback.onComplete(0, result);
            }
        }else {
            if (callback != null) {
                callback.onComplete(68004, null);
            }
        }
    }

    /**
     * Last step of purchaseWithServer. When PurchaseOrderApi answers 0, the receipt is fulfilled
     * and the purchase is returned with isConsumed true and the caller's payload. A non-zero code
     * skips fulfillment and is forwarded with null.
     */
    private void onOrderVerified(CommonListCompleteListener listener, Purchase2 purchase, String payload, int code, JSONObject result) {
        if (code != 0) {
            deliverResult(listener, code, (JSONArray) null);
            return;
        }
        Util.log("purchaseServer consume purchase");
        consumePurchaseWithToken(purchase.receiptId, null);
        Util.log("purchaseServer callback jsonArray");
        JSONArray jSONArray = new JSONArray();
        jSONArray.put(toJson(purchase, true, payload));
        deliverResult(listener, code, jSONArray);
    }

    /**
     * Order step of purchaseWithServer. With a found product it calls launchBillingFlow directly
     * with {pp_order_id: upper-case random UUID}. A failed lookup is reported as 68603, whatever
     * its own code was.
     */
    private void createOrder(CommonListCompleteListener listener, String payload, String productId, PurchasesResultListener purchasesResultListener, int code, ProductInfo productInfo) {
        if (code == 0 && productInfo != null) {
            Util.log("purchaseServer create order");
            CommonJsonCompleteListener orderListener = (i1, jSONObject) -> launchBillingFlow(listener, productId, purchasesResultListener, i1, jSONObject);
            new OrderParamsFromProduct(productInfo, payload);
            // The order id is generated locally
            orderListener.onComplete(0, JsonBuilder.buildJsonPair("pp_order_id", UUID.randomUUID().toString().toUpperCase()));
            return;
        }
        deliverResult(listener, 68603, (JSONArray) null);
    }

    private void launchBillingFlow(CommonListCompleteListener listener, String productId, PurchasesResultListener purchasesResultListener, int code, JSONObject result) {
        if (code == 0 && result != null) {
            // orderId is stored before the purchase starts because onPurchaseCompleted reads it
            // when the response arrives; optString gives an empty string if the key is missing.
            Util.log("purchaseServer launch billing flow: " + (orderId = result.optString("pp_order_id")));
            RequestId id = PurchasingService.purchase(productId);
            if (id != null) {
                purchaseRequests.put(id, purchasesResultListener);
            }
            return;
        }
        deliverResult(listener, code, (JSONArray) null);
    }

    /**
     * Restore verification: every purchase in the list is fulfilled and returned with isConsumed
     * true. Its developerPayload is the order_payload of the result entry keyed by its paymentId,
     * or empty when there is no such entry. A non-zero code or a null result leaves every receipt
     * unfulfilled.
     */
    private void onRestoreVerified(CommonListCompleteListener listener, List list, int code, JSONObject result) {
        if (code == 0 && result != null) {
            JSONArray jSONArray = new JSONArray();
            for (Purchase2 purchase : (List<Purchase2>) list) {
                Util.log("restoreServer consume purchase");
                consumePurchaseWithToken(purchase.receiptId, null);
                JSONObject order = result.optJSONObject(purchase.paymentId);
                jSONArray.put(toJson(purchase, true, order != null ? order.optString("order_payload") : ""));
            }
            Util.log("restoreServer callback jsonArray");
            deliverResult(listener, 0, jSONArray);
            return;
        }
        deliverResult(listener, code, (JSONArray) null);
    }

    /**
     * Direct purchase without server verification. After the shared throttle check it starts the
     * purchase only when Util.isLive(activity) is true and otherwise reports 68708;
     * onPurchaseResult handles the response.
     */
    public final void purchase(Activity activity, String productId, String payload, CommonListCompleteListener listener) {
        boolean throttled;
        // Ignore purchase requests made less than 3 seconds after the previous one
        if (Util.longTimestamp() - lastPurchaseTime >= 3000L) {
            lastPurchaseTime = Util.longTimestamp();
            throttled = false;
        } else {
            throttled = true;
        }
        if (throttled) {
            deliverResult(listener, 68605, (JSONArray) null);
            return;
        }
        if (Util.isLive(activity)) {
            RequestId id = PurchasingService.purchase(productId);
            if (id != null) {
                purchaseRequests.put(id, (PurchasesResultListener) (i1, list) -> onPurchaseResult(productId, payload, listener, i1, list));
            }
            return;
        }
        deliverResult(listener, 68708, (JSONArray) null);
    }

    /**
     * One receipt together with the user it belongs to, built in the two response callbacks and
     * serialized by toJson.
     */
    public static final class Purchase2 {
        public final String sku;
        public final String productType;
        public final String receiptId;
        public final String signedRequest;
        public final String paymentId;
        public final long purchaseDate;
        public final String receiptJson;

        public Purchase2(Receipt receipt, UserData userData) {
            this.sku = receipt.getSku();
            this.productType = receipt.getProductType().name();
            this.receiptId = receipt.getReceiptId();
            // For user u1 and receipt r9 this gives /user/u1/receiptId/r9.
            this.signedRequest = String.format("/user/%s/receiptId/%s", new Object[]{userData.getUserId(), receipt.getReceiptId()});
            // The Util.md5 of the receipt id; it is the key in the order map and in the
            // PurchaseOrderApi result.
            this.paymentId = Util.md5(this.receiptId);
            // Throws NullPointerException when the receipt has no purchase date.
            this.purchaseDate = receipt.getPurchaseDate().getTime();
            this.receiptJson = receipt.toJSON().toString();
        }

        public final String getSku() {
            return this.sku;
        }

        /**
         * Integer division drops the milliseconds, so 5999 ms gives 5.
         */
        public final long getPurchaseTimeSeconds() {
            return this.purchaseDate / 1000L;
        }

        public final String getReceiptId() {
            return this.receiptId;
        }

        public final String getSignedRequest() {
            return this.signedRequest;
        }
    }

    /**
     * Store product turned into display fields, plus a currency symbol, a currency code and a
     * numeric price parsed from the price string.
     */
    public static final class ProductInfo {
        public final String sku;
        public final String title;
        public final String description;
        public final String price;
        public final String iconUrl;
        public final String productType;
        public final String currencySymbol;
        public final String currencyCode;
        public final double priceValue;

        public ProductInfo(Product product) {
            this.sku = product.getSku();
            this.title = product.getTitle();
            this.description = product.getDescription();
            this.price = product.getPrice();
            this.iconUrl = sanitizeUrl(product.getSmallIconUrl());
            this.productType = product.getProductType().name();
            // The symbol is derived first because currencyCode and parsePrice both strip it from
            // the price string.
            this.currencySymbol = currencySymbol(this.price);
            this.currencyCode = currencyCode(this.price, this.currencySymbol);
            this.priceValue = parsePrice(this.price, this.currencySymbol);
        }

        /**
         * Removes letters, digits, underscores, whitespace, commas and periods and keeps the rest,
         * so both $1.99 and US$1.99 give $. If nothing remains, as with 1.99, $ is used.
         */
        public static String currencySymbol(String str) {
            String replaceAll = str.replaceAll("[\\w\\s,.]", "");
            return TextUtils.isEmpty(replaceAll) ? "$" : replaceAll;
        }

        public static String sanitizeUrl(String str) {
            if (!TextUtils.isEmpty(str) && !str.equalsIgnoreCase("http://") && !str.equalsIgnoreCase("https://")) {
                return str;
            }
            return "";
        }

        public final String getSku() {
            return this.sku;
        }

        /**
         * Reads the letters left beside the symbol as a country code. For US$1.99 with symbol $
         * the remainder is US, and Locale("", "US") gives USD. With no letters left, as with
         * $1.99, Currency.getInstance throws and the empty default is returned.
         */
        public static String currencyCode(String str, String str2) {
            String code = "";
            String country = str.replace(str2, "").replaceAll("[\\d\\s,.]", "");
            try {
                code = Currency.getInstance(new Locale("", country)).getCurrencyCode();
            } catch (Exception ignored) {
            }
            return code;
        }

        /**
         * Strips the symbol, whitespace, commas and letters, then parses: $1,299.00 with symbol $
         * becomes 1299.00, which parses to 1299.0. Anything that still fails to parse goes to
         * Util.exception and yields 0.0.
         */
        public static Double parsePrice(String str, String str2) {
            String number = str.replace(str2, "").replaceAll("[\\s,a-zA-Z]", "");
            double d;
            try {
                d = Double.parseDouble(number);
            } catch (Exception e2) {
                Util.exception(e2);
                d = 0.0;
            }
            return d;
        }

        public final String getCurrencyCode() {
            return this.currencyCode;
        }

        public final double getPriceValue() {
            return this.priceValue;
        }
    }
}
