// Stand-in for the store's in-app billing helper (the IabHelper family of the billing sample):
// billing isn't rebuilt in this build. Only the members this app calls; see IabHelper.
package friends.app.sea.deep.com.friends.util;

/**
 * One product of the catalogue: its SKU, its price text and its description.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mDescription;

    /**
     * The real class parses these from store JSON.
     */
    public SkuDetails(String sku, String price, String description) {
        mSku = sku;
        mPrice = price;
        mDescription = description;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mSku + " " + mPrice + " " + mDescription;
    }
}
