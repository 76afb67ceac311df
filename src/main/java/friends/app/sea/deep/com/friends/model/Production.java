/*
 * Pairs a display name with the store's SkuDetails for one purchasable item, through plain
 * accessors.
 */
package friends.app.sea.deep.com.friends.model;

import friends.app.sea.deep.com.friends.util.SkuDetails;

public class Production {
    String name;
    SkuDetails skuDetails;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }
}
