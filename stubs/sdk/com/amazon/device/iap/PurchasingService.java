// Stand-in for Amazon Appstore IAP's PurchasingService: an unpaid store kept in memory. Each
// request returns a RequestId and is answered through the registered PurchasingListener on the
// main looper. Product data answers each asked sku that is a valid sku (1 to 150 letters, digits,
// '_', '.' or '-'), and lists the others as unavailable; a purchase of an invalid sku answers
// INVALID_SKU, any other FAILS unless a test marked it paid; purchase updates hold the paid,
// unfulfilled receipts, and fulfilment removes one.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static volatile boolean payNext = false;
    /** Paid, unfulfilled receipts; only touched on the main looper. */
    private static final List<Receipt> owned = new ArrayList<>();
    private static final UserData user = new UserData();

    /** Test hook: marks the next purchase as paid. Only a test calls it. */
    public static void payNextPurchase() {
        payNext = true;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void enablePendingPurchases() {
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> data = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (valid(sku)) data.put(sku, new Product(sku));
            else unavailable.add(sku);
        }
        post(() -> listener.onProductDataResponse(new ProductDataResponse(id,
                ProductDataResponse.RequestStatus.SUCCESSFUL, data, unavailable)));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        boolean paid = payNext;
        payNext = false;
        post(() -> {
            if (!valid(sku) || !paid) {
                listener.onPurchaseResponse(new PurchaseResponse(id, valid(sku) ? PurchaseResponse.RequestStatus.FAILED
                        : PurchaseResponse.RequestStatus.INVALID_SKU, null, null));
                return;
            }
            Receipt receipt = new Receipt(sku);
            owned.add(receipt);
            listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, user));
        });
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        // The reset flag is ignored, so every call lists all paid, unfulfilled receipts; with
        // false, the real store returns only the changes since the last call.
        post(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, new ArrayList<>(owned))));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // The result is ignored here, so the receipt is removed whatever it says, and an unknown
        // id changes nothing.
        main().post(() -> owned.removeIf(r -> r.getReceiptId().equals(receiptId)));
    }

    private static boolean valid(String sku) {
        return sku.matches("[A-Za-z0-9._-]{1,150}");
    }

    /** Answers only when a listener is registered, as the store does. */
    private static void post(Runnable answer) {
        main().post(() -> {
            if (listener != null) answer.run();
        });
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }
}
