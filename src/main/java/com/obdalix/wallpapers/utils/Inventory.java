package com.obdalix.wallpapers.utils;

import java.util.HashMap;
import java.util.Map;

/** The items the user owns, by SKU. */
public class Inventory {
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /** The purchase of this SKU, or null if the user does not own it. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        // Keyed by SKU: a second purchase of the same SKU replaces the first.
        mPurchaseMap.put(p.getSku(), p);
    }
}
