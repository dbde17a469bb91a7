/*
 * Timer callback that starts PurchaseOrderApi.fetchOrderCount on a new thread rather than on the
 * timer's thread.
 */
package com.seldalia.nativesdk;

import java.util.TimerTask;

public final class OrderCountTask extends TimerTask {
    @Override
    public void run() {
        new Thread(PurchaseOrderApi::fetchOrderCount).start();
    }
}
