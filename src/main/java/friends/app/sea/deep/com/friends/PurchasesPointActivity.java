/*
 * Reuses the PurchasesActivity screen for consumable point packages. It swaps in its own layout,
 * the consumable SKU list, store descriptions as product names and an inventory query for in-app
 * items instead of subscriptions. After a successful purchase, buy consumes the item and shows a
 * loading dialog while that runs. When consumption finishes, it credits points parsed from the SKU
 * and closes with RESULT_OK. initView can also replace the subtitle with a message passed in the
 * launching intent.
 */
package friends.app.sea.deep.com.friends;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import dmax.dialog.SpotsDialog;

import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Production;
import friends.app.sea.deep.com.friends.model.Skus;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.RemoteLog;
import friends.app.sea.deep.com.friends.util.IabHelper;
import friends.app.sea.deep.com.friends.util.IabResult;
import friends.app.sea.deep.com.friends.util.Inventory;
import friends.app.sea.deep.com.friends.util.Purchase;
import friends.app.sea.deep.com.friends.util.SkuDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PurchasesPointActivity extends PurchasesActivity {

    private AlertDialog loadingDialog;
    TextView textTitle;
    TextView textSubtitle1;

    @Override
    public void initView() {
        super.initView();
        // Built here because initView runs from onCreate, before buy can ever show it.
        loadingDialog = new SpotsDialog.Builder().setContext(this).build();
        textTitle = findViewById(R.id.textTitle);
        textSubtitle1 = findViewById(R.id.textSubtitle1);
        Intent intent = getIntent();
        Serializable intentData = intent.getSerializableExtra(ActivityTransitioner.INTENT_DATA);
        // When the caller passes data, the title is hidden and the data's toString text takes the
        // subtitle slot in the primary dark colour.
        if (intentData != null) {
            textTitle.setVisibility(View.GONE);
            textSubtitle1.setText(intentData.toString());
            textSubtitle1.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    @Override
    public void querySkus() throws IabHelper.IabAsyncInProgressException {
        final List<String> skus = getSkus();
        // In-app (consumable) SKUs are queried; no subscription SKUs
        iabHelper.queryInventoryAsync(true, skus, new ArrayList<String>(), new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if(result.isSuccess()){
                    List<Production> productions = new ArrayList<>();
                    for (int i = 0; i < skus.size(); i++) {
                        Production production = new Production();
                        SkuDetails skuDetails = inventory.getSkuDetails(skus.get(i));
                        if(skuDetails != null) {
                            production.setName(getProductionName(i, skuDetails));
                            production.setSkuDetails(skuDetails);
                            productions.add(production);
                        }
                    }
                    adapter.setDatas(productions);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }



    @Override
    public void buy(SkuDetails productionDetails) {
        try {
            RemoteLog.logEvent(this, RemoteLog.Event.buy_point);
            // Uses the in-app purchase flow rather than the parent's subscription flow, with the
            // same 1001 request code routed through onActivityResult.
            iabHelper.launchPurchaseFlow(this, productionDetails.getSku(), 1001, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    if(result.isSuccess()){
                        RemoteLog.logEvent(PurchasesPointActivity.this, RemoteLog.Event.buy_point_success);
                        try {
                            loadingDialog.show();
                            // Consuming the purchase lets the same consumable SKU be bought again.
                            // Points are credited only in this callback, after the consume call
                            // completes.
                            iabHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    // The dialog is dismissed and the points added from the
                                    // purchase the callback returns, then RESULT_OK goes back to
                                    // the caller.
                                    loadingDialog.dismiss();
                                    addPoint(purchase.getSku());
                                    setResult(RESULT_OK, new Intent());
                                    onBackPressed();
                                }
                            });
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });} catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<String> getSkus(){
        return Skus.getConsumSkus();
    };


    @Override
    public String getProductionName(int index, SkuDetails details){
        // The store's description for the SKU is the visible name, so the list index does not
        // matter here.
        return details.getDescription();
    };

    // The point amount is the part of the SKU after its last dot
    private void addPoint(String sku) {
        // For a SKU such as "pack.100", lastIndexOf gives the dot's index and the substring after
        // it is "100", so 100 points are added. With no dot, lastIndexOf is -1 and the whole SKU
        // is parsed. A non-numeric suffix makes parseInt throw NumberFormatException.
        int diff = sku.lastIndexOf(".");
        int length = sku.length();
        String substring = sku.substring(diff + 1, length);
        int amount = Integer.parseInt(substring);
        LoginStore.getInstance().modifyPoint(this, amount);
    }


    @Override
    public int getLaoutId(){
        return R.layout.activity_purchases_point;
    }

}
