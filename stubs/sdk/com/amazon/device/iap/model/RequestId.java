// Stand-in for Amazon Appstore IAP's RequestId: a unique id for one request; the response carries
// the same object.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
