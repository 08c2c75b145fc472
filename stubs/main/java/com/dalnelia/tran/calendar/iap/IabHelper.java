/*
 * Stand-in for the Play in-app billing helper IabHelper (the app's package
 * com.dalnelia.tran.calendar.iap, whose billing client no registry here serves). It answers unpaid:
 * setup succeeds, the inventory holds no purchase and a purchase flow ends in a failed result,
 * unless a test's own call to setPurchase has put a purchase in; then the inventory holds it, a
 * purchase flow ends with it, and consuming it takes it out again. Answers come on the main looper,
 * after the caller returns, as the real helper's do.
 */
package com.dalnelia.tran.calendar.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /** The purchase the store holds; null (unpaid) unless a test puts one in. */
    private static Purchase ownedPurchase;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Context and key are ignored here; the real helper keeps them to bind the billing service and
     * check purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the purchase the store holds from now on (null: none). */
    public static void setPurchase(Purchase purchase) {
        ownedPurchase = purchase;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        if (ownedPurchase != null) {
            inventory.addPurchase(ownedPurchase);
        }
        handler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * No setup check is made, and the activity and request code go unused; the real helper throws
     * if setup has not finished and opens the store's purchase screen.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        final Purchase purchase = ownedPurchase != null && ownedPurchase.getSku().equals(sku) ? ownedPurchase : null;
        handler.post(new Runnable() {
            public void run() {
                if (purchase == null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                            "Item unavailable: " + sku), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean owned = purchase == ownedPurchase;
        if (owned) {
            ownedPurchase = null;
        }
        handler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, owned
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item not owned: " + purchase.getSku()));
            }
        });
    }
}
