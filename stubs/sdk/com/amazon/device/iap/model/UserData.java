// Stand-in for Amazon Appstore IAP's UserData: the store account, one id per process.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class UserData {
    private final String userId = "user-" + UUID.randomUUID();

    public String getUserId() {
        return userId;
    }
}
