// Stand-in for Amazon Appstore IAP's FulfillmentResult.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    /**
     * The real enum also has UNAVAILABLE.
     */
    FULFILLED
}
