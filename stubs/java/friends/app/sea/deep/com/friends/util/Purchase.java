// Stand-in for the store's in-app billing helper (the IabHelper family of the billing sample):
// billing isn't rebuilt in this build. Only the members this app calls; see IabHelper.
package friends.app.sea.deep.com.friends.util;

/**
 * A paid product: the SKU that was bought.
 */
public class Purchase {
    private final String mSku;

    /**
     * The real class parses this from store JSON.
     */
    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "Purchase:" + mSku;
    }
}
