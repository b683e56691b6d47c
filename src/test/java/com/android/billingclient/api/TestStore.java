package com.android.billingclient.api;

/** Test code only: fills the billing stand-in's store (package-private) with a paid purchase. */
public final class TestStore {
    private TestStore() {}

    public static void holdPaid(String productId) {
        BillingClient.heldPurchases.add(new Purchase(productId, BillingClient.ProductType.INAPP,
                "test-token", Purchase.PurchaseState.PURCHASED));
    }

    public static void clear() {
        BillingClient.heldPurchases.clear();
    }
}
