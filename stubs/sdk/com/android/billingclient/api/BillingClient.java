// Stand-in for Google Play Billing's BillingClient: an unpaid store kept in memory. Setup succeeds,
// product look-ups answer each asked id that is a valid Play product id (a lowercase letter or
// digit, then lowercase letters, digits, '_' and '.'), a purchase is cancelled unless a test
// marked it paid, and owned purchases are the paid, unconsumed ones. Every answer comes on the
// main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Product types. */
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /**
     * Paid, unconsumed purchases of this process, shared by all clients as the store's account.
     * Only touched on the main looper.
     */
    static final List<Purchase> owned = new ArrayList<>();

    private static volatile boolean payNext = false;


    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: marks the next launched purchase as paid. Only a test calls it. */
    public static void payNextPurchase() {
        payNext = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // This stub builds even without a listener or enablePendingPurchases, where the real
            // builder throws IllegalArgumentException.
            return new BillingClient(listener);
        }
    }

    /** Connects and answers setup finished with OK. */
    public void startConnection(BillingClientStateListener stateListener) {
        main().post(() -> {
            ready = true;
            // Setup always succeeds here and onBillingServiceDisconnected is never called, unlike
            // Play, where setup can fail and the connection can drop.
            stateListener.onBillingSetupFinished(new BillingResult(0, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /** Answers a product for each requested valid id, built from the id; other ids are unknown. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.productList) {
            if (p.productId.matches("[a-z0-9][a-z0-9._]*")) list.add(new ProductDetails(p.productId, p.productType));
        }
        // This stub answers OK even before startConnection, where Play answers
        // SERVICE_DISCONNECTED.
        main().post(() -> l.onProductDetailsResponse(new BillingResult(0, ""), list));
    }

    /**
     * Starts the flow; it ends through the PurchasesUpdatedListener: USER_CANCELED (1) unless a
     * test called payNextPurchase, then OK with the new purchase, which is then owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean paid = payNext;
        payNext = false;
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        main().post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(new BillingResult(1, "User canceled"), null);
                return;
            }
            Purchase purchase = new Purchase(details.getProductId(), params.obfuscatedAccountId);
            owned.add(purchase);
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(0, ""), list);
        });
        return new BillingResult(0, "");
    }

    /** Removes an owned purchase; ITEM_NOT_OWNED (8) when the token is not owned. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        String token = params.purchaseToken;
        main().post(() -> {
            boolean removed = owned.removeIf(p -> p.getPurchaseToken().equals(token));
            l.onConsumeResponse(new BillingResult(removed ? 0 : 8, ""), token);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        main().post(() -> l.onQueryPurchasesResponse(new BillingResult(0, ""), new ArrayList<>(owned)));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
        main().post(() -> {
            List<PurchaseHistoryRecord> list = new ArrayList<>();
            // Only unconsumed purchases are listed in this stub, while Play's history also keeps
            // consumed ones.
            for (Purchase p : owned) {
                list.add(new PurchaseHistoryRecord(p));
            }
            l.onPurchaseHistoryResponse(new BillingResult(0, ""), list);
        });
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }
}
