/*
 * Stand-in for the Google Play in-app billing (version 3) helper. There is no Play store here:
 * setup succeeds, nothing is owned, and a purchase ends unpaid (response 1, cancelled by the
 * user). Only code among the tests sets it to paid; then a purchase succeeds, the item is owned
 * (a second purchase of it answers 7, already owned) and it can be consumed. What is owned lives
 * in the process, as the store keeps it for the account.
 */
package syronor.inappbillingvar3.pac.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String[] DESCRIPTIONS = {
        "OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable",
        "Developer Error", "Error", "Item Already Owned", "Item not owned"
    };

    /** Set by tests alone: whether the store takes payment. */
    static boolean paid = false;

    static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (owned) {
            for (Purchase p : owned.values()) {
                inventory.addPurchase(p);
            }
        }
        mHandler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        final IabResult result;
        Purchase purchase = null;
        synchronized (owned) {
            if (!paid) {
                result = new IabResult(RESULT_USER_CANCELED, "Purchase not paid");
            } else if (owned.containsKey(sku)) {
                result = new IabResult(RESULT_ITEM_ALREADY_OWNED, "Item already owned");
            } else {
                purchase = new Purchase(mContext.getPackageName(), sku, System.currentTimeMillis());
                owned.put(sku, purchase);
                result = new IabResult(RESULT_OK, "Success");
            }
        }
        final Purchase info = purchase;
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, info);
            }
        });
    }

    /** The stand-in opens no purchase screen, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private IabResult consume(Purchase purchase) {
        synchronized (owned) {
            return owned.remove(purchase.getSku()) != null
                    ? new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IabResult result = consume(purchase);
        mHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase p : purchases) {
            results.add(consume(p));
        }
        mHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public static String getResponseDesc(int code) {
        return code >= 0 && code < DESCRIPTIONS.length ? DESCRIPTIONS[code] : code + ":Unknown error";
    }
}
