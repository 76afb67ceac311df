/*
 * Single-method callback that receives the SkuDetails entry to buy.
 */
package friends.app.sea.deep.com.friends.adapter;

import friends.app.sea.deep.com.friends.util.SkuDetails;

public interface IBuy {
    void buy(SkuDetails skuDetails);
}
