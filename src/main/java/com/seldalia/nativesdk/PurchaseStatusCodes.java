/*
 * Maps failed or pending Amazon IAP purchase request statuses to integer codes; statuses not
 * listed, such as SUCCESSFUL, give null from get.
 */
package com.seldalia.nativesdk;

import com.amazon.device.iap.model.PurchaseResponse;

import java.util.HashMap;

public final class PurchaseStatusCodes extends HashMap<PurchaseResponse.RequestStatus, Integer> {

    public PurchaseStatusCodes() {
        put(PurchaseResponse.RequestStatus.PENDING, 68606);
        put(PurchaseResponse.RequestStatus.INVALID_SKU, 68603);
        put(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, 68717);
        put(PurchaseResponse.RequestStatus.NOT_SUPPORTED, 68708);
        put(PurchaseResponse.RequestStatus.FAILED, 68716);
    }
}
