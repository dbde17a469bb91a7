// Stand-in for Google Play Billing's Purchase: a paid purchase made by the stand-in store. The
// signature is a SHA-256 digest of the original JSON (Base64), not a store signature.
package com.android.billingclient.api;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class Purchase {
    private final List<String> products;
    private final long purchaseTime = System.currentTimeMillis();
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String orderId = "GPA." + UUID.randomUUID().toString().substring(0, 18);
    private final String accountId;
    private final String originalJson;

    /**
     * Unlike the library, whose public constructor takes the purchase JSON and its signature, this
     * one builds the JSON itself from a product id and an account id.
     */
    Purchase(String productId, String accountId) {
        this.products = Collections.singletonList(productId);
        this.accountId = accountId;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("productId", productId);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", 0);
            json.put("purchaseToken", purchaseToken);
            json.put("obfuscatedAccountId", accountId);
        } catch (Exception ignored) {
        }
        this.originalJson = json.toString();
    }

    public List<String> getProducts() {
        return products;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** 1 = PURCHASED; the stand-in only makes paid purchases. */
    public int getPurchaseState() {
        return 1;
    }

    public String getDeveloperPayload() {
        return "";
    }

    /** Null when no account id was given to the billing flow. */
    public AccountIdentifiers getAccountIdentifiers() {
        return accountId == null ? null : new AccountIdentifiers(accountId);
    }
}
