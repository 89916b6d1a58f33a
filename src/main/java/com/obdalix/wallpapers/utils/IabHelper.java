/*
 * Drives one in-app billing session against the store's bound service. startSetup binds and checks
 * support; after that, queryInventoryAsync lists owned items on a worker thread and
 * launchPurchaseFlow starts the buy screen. The connection callbacks set the shared service
 * reference and mSetupDone. A purchase stores its request code and listener, so that
 * handleActivityResult, called from the activity's result callback, can match the answer and clear
 * them. Results are IabResult codes: either the store's own codes or the negative ones defined
 * here.
 */
package com.obdalix.wallpapers.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing client: binds the Play Store's billing service and speaks its API 3. Listeners
 * are called on the main thread. No signature is checked: the key is taken and not used.
 */
public class IabHelper {
    static final String TAG = "IabHelper";
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are produced only inside this class, for local failures such as a
     * RemoteException, an unparsable reply or a cancel.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    final Context mContext;
    /**
     * Handler on the main looper; queryInventoryAsync posts its listener call through it, so the
     * callback may touch views.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    boolean mDebugLog = false;
    boolean mSetupDone = false;
    IInAppBillingService mService;
    /**
     * mRequestCode and mPurchaseListener hold the single pending purchase; a second launch before
     * the answer replaces both.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The binding is made on the application context, so it is not tied to the activity the
        // caller passes in.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /** Binds the billing service and checks that it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When no service answers the bind intent, the listener is called at once on the caller's
        // thread and nothing is bound.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Connection callbacks arrive on the main thread. Setup counts as done only when
                // isBillingSupported answers 0 for API 3 in-app items; a reply of 3, for example,
                // leaves mSetupDone false and reports Billing v3 not supported.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing both makes later launchPurchaseFlow calls report billing unavailable
                // instead of calling a dead binder.
                mService = null;
                mSetupDone = false;
            }
        };
        mContext.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
    }

    /** Asks the store for the owned items off the main thread; the listener always gets an inventory. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // Created before the call, so a parse error partway through the list still
                // delivers the purchases added before it.
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // If setup never finished, mService is null and this throws
                    // NullPointerException. The RuntimeException branch turns that into
                    // IABHELPER_REMOTE_EXCEPTION.
                    Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = getResponseCode(owned);
                    result = new IabResult(response, "Inventory refresh: " + response);
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // Items are added only when the reply is OK and carries a data list; a
                    // non-zero code gives an empty inventory with that code.
                    for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && data != null && i < data.size(); i++) {
                        inv.addPurchase(new Purchase(data.get(i)));
                    }
                } catch (RemoteException | RuntimeException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data: " + e);
                }
                // Copied to a final local because result is assigned in several branches, and the
                // posted Runnable can capture only effectively final variables.
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /** Starts the store's buy intent for the SKU; its answer comes back in handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Without a finished setup, the listener is told synchronously and no store call is made.
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing is not set up."), null);
            return;
        }
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buy);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the screen starts, so handleActivityResult can recognise the answer by
            // its request code.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The listener was already stored; clearing it makes handleActivityResult ignore any
            // later result for this code.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Reads the purchase screen's answer. Returns false when the request code is not the pending
     * purchase's; else tells the purchase listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A null listener means no purchase is pending, so results for other screens, or a
        // repeated result, pass through untouched.
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each purchase is reported once, and a purchase the
        // listener starts is not overwritten.
        mPurchaseListener = null;

        // Missing data starts out as IABHELPER_BAD_RESPONSE. For example, a cancel with null data
        // goes to -1002 here, then to -1005 in the RESULT_CANCELED branch.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                purchase = new Purchase(purchaseData);
            } catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            response = IABHELPER_USER_CANCELLED;
        } else if (response == BILLING_RESPONSE_RESULT_OK) {
            response = IABHELPER_BAD_RESPONSE;
        }
        // A purchase exists only when the response stayed 0, so a non-null purchase always pairs
        // with a successful result.
        IabResult result = new IabResult(response, purchase != null ? "Success." : "Problem purchasing item.");
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** The store sends RESPONSE_CODE as an int or a long; none at all means OK. */
    static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        // Casting to Number reads both boxed types; any other type would throw ClassCastException.
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }
}
