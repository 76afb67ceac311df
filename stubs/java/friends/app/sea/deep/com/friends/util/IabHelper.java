// Stand-in for the store's in-app billing helper (the IabHelper of the billing sample): billing
// isn't rebuilt in this build, and the store can't be reached. Only the members this app calls.
// Setup succeeds; an inventory query answers the details of the asked SKUs from the small
// catalogue below; every purchase answers unpaid (a failed result and no Purchase). Only tests
// call markPaid and clearPaid: a SKU a test marked paid is bought and owned until consumed.
package friends.app.sea.deep.com.friends.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers billing requests on the main thread, one operation at a time, each listener called
 * from a Handler post rather than inside the call that started it.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** Consumable products (point packs): the number after the SKU's last dot is the points. */
    private static final Map<String, SkuDetails> ITEM_CATALOGUE = new HashMap<>();
    /** Subscriptions (VIP). */
    private static final Map<String, SkuDetails> SUBS_CATALOGUE = new HashMap<>();

    static {
        addTo(ITEM_CATALOGUE, "friends.app.sea.deep.com.friends.point.300", "$2.99", "300 points");
        addTo(ITEM_CATALOGUE, "friends.app.sea.deep.com.friends.point.600", "$4.99", "600 points");
        addTo(SUBS_CATALOGUE, "friends.app.sea.deep.com.friends.1.m", "$9.99", "VIP for 1 month");
        addTo(SUBS_CATALOGUE, "friends.app.sea.deep.com.friends.12.m", "$59.99", "VIP for 12 months");
    }

    /** SKUs a test marked paid and that weren't consumed since. */
    private static final Set<String> sPaidSkus = new HashSet<>();

    private final Handler mHandler;
    // Kept as given. Nothing here is signed, so nothing is checked against it.
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    private boolean mDisposed = false;
    private boolean mDisposeAfterAsync = false;
    private String mAsyncOperation = null;

    public IabHelper(Context ctx, String base64PublicKey) {
        mHandler = new Handler(ctx.getMainLooper());
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Only tests call this: the store will take payment for the SKU, and the SKU stays owned
     * (an inventory query lists its purchase) until it is consumed.
     */
    public static void markPaid(String sku) {
        sPaidSkus.add(sku);
    }

    /**
     * Only tests call this: forgets every paid mark, so each test starts unpaid.
     */
    public static void clearPaid() {
        sPaidSkus.clear();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        logDebug("Starting in-app billing setup.");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Answers the details of the asked SKUs that the catalogue has (when querySkuDetails) and the
     * purchases of the asked SKUs that are owned.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Skips the setup check: the real helper throws IllegalStateException when called before
        // setup has finished.
        checkNotDisposed();
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                addToInventory(inventory, querySkuDetails, moreItemSkus, ITEM_CATALOGUE);
                addToInventory(inventory, querySkuDetails, moreSubsSkus, SUBS_CATALOGUE);
                flagEndAsync();
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        // The activity and request code are ignored. The real helper opens the store screen with
        // them and answers through handleActivityResult.
        launchFlow(sku, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        launchFlow(sku, requestCode, listener);
    }

    /**
     * Consumes an owned purchase, so it can be bought again; a purchase not owned fails.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // Any SKU is consumed here, subscriptions too; the real helper refuses to consume
                // a subscription.
                if (sPaidSkus.remove(purchase.getSku())) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } else {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                            "Error consuming sku " + purchase.getSku() + ": not owned");
                }
                logDebug(result.toString());
                flagEndAsync();
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * No store screen is ever opened, so no activity result is billing's: always false, and the
     * caller handles the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Disposes now, or when the running operation has answered. A disposed helper takes no
     * more requests.
     */
    public void disposeWhenFinished() {
        if (mAsyncOperation != null) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Only sets the flag, while the real helper also unbinds from the billing service.
     */
    private void dispose() {
        logDebug("Disposing.");
        mDisposed = true;
    }

    private void launchFlow(final String sku, int requestCode, final OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        flagStartAsync("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku + ", request code " + requestCode);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                Purchase purchase = null;
                if (sPaidSkus.contains(sku)) {
                    purchase = new Purchase(sku);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } else {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Purchase of " + sku + " not paid: billing is not available in this build");
                }
                logDebug(result.toString());
                flagEndAsync();
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    private static void addToInventory(Inventory inventory, boolean querySkuDetails, List<String> skus,
                                       Map<String, SkuDetails> catalogue) {
        for (String sku : skus) {
            SkuDetails details = catalogue.get(sku);
            if (querySkuDetails && details != null) {
                inventory.addSkuDetails(details);
            }
            // Only asked SKUs show as owned; the real helper lists every owned purchase.
            if (sPaidSkus.contains(sku)) {
                inventory.addPurchase(new Purchase(sku));
            }
        }
    }

    private static void addTo(Map<String, SkuDetails> catalogue, String sku, String price, String description) {
        catalogue.put(sku, new SkuDetails(sku, price, description));
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
        if (mDisposeAfterAsync) {
            dispose();
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Thrown when an operation is asked for while another one hasn't answered yet.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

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
}
