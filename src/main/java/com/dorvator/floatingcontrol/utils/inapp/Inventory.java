package com.dorvator.floatingcontrol.utils.inapp;

import java.util.HashMap;
import java.util.Map;

/**
 * Purchases owned by the user, by SKU, as returned by IabHelper.queryInventoryAsync.
 */
public class Inventory {
    private final Map<String, InAppPurchase> purchases = new HashMap<String, InAppPurchase>();

    /**
     * null when the SKU is not owned.
     */
    public InAppPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(InAppPurchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
