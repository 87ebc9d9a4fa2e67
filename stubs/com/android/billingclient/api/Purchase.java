// Stand-in for the Play Billing library's purchase (see README and BillingClient): a paid one-time
// product with a new token, its JSON, and a digest of that JSON as its signature, since the
// stand-in holds no store key.
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String productId;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;

    Purchase(String productId) {
        this.productId = productId;
        this.purchaseToken = UUID.randomUUID().toString();
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("productId", productId);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("purchaseToken", purchaseToken);
        this.originalJson = new JSONObject(json).toString();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            this.signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
