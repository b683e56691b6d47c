// Stand-in for Google Play Billing's Purchase (see BillingClient.java). Only package code makes one.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {}
    }

    final String productType;
    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;

    /**
     * Built straight from fields; the library's Purchase is built from the purchase JSON and its
     * signature.
     */
    Purchase(String productId, String productType, String purchaseToken, int purchaseState) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
