// Stand-in for the store's in-app billing helper (the IabHelper family of the billing sample):
// billing isn't rebuilt in this build. Only the members this app calls; see IabHelper.
package friends.app.sea.deep.com.friends.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer of an inventory query: the details of the asked SKUs and the purchases owned.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    /**
     * The details of the SKU, or null when it wasn't asked or isn't in the catalogue.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * The purchase of the SKU, or null when it isn't owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
