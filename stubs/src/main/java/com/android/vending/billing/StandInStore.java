// Stand-in for the Play Store's billing service (the Play Store is not on this machine): a store
// where nothing was bought. It owns no item until a test's own call to own() gives it one, and
// answers a buy request with a buy intent for its purchase screen (action PURCHASE_SCREEN), whose
// answer a test delivers to the buyer's onActivityResult.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StandInStore extends IInAppBillingService.Stub {
    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    static final int OK = 0, BILLING_UNAVAILABLE = 3;

    private final Context context;
    private final ArrayList<String> owned = new ArrayList<>();

    public StandInStore(Context context) {
        this.context = context;
    }

    private static String purchaseData(String sku, String developerPayload) {
        try {
            return new JSONObject().put("productId", sku).put("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void own(String sku) {
        owned.add(purchaseData(sku, ""));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        // Owned items still get a buy intent, where Play answers ITEM_ALREADY_OWNED.
        Intent screen = new Intent(PURCHASE_SCREEN).putExtra("INAPP_PURCHASE_DATA", purchaseData(sku, developerPayload));
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        // Unlike Play, no signature or item list is sent.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned));
        return answer;
    }
}
