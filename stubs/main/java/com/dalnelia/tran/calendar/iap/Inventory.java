/*
 * Stand-in for the Play in-app billing helper's Inventory (the app's package
 * com.dalnelia.tran.calendar.iap, whose billing client no registry here serves): the purchases the
 * user owns, by SKU.
 */
package com.dalnelia.tran.calendar.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no SKU details, unlike the real Inventory.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
