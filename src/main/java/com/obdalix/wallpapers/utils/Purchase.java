/*
 * Parses the store's purchase JSON once, in the constructor, and keeps the SKU, the developer
 * payload and the raw text for toString.
 */
package com.obdalix.wallpapers.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchased item, as the store's INAPP_PURCHASE_DATA JSON describes it. */
public class Purchase {
    final String mOriginalJson;
    final String mSku;
    final String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // getString throws JSONException when productId is missing; optString gives an empty
        // string when developerPayload is missing.
        mSku = o.getString("productId");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
