// Stand-in for Amazon Appstore IAP's UserDataResponse; the project never requests user data.
package com.amazon.device.iap.model;

/**
 * Empty in this stub; the real class carries a request id, status and user data.
 */
public final class UserDataResponse {
}
