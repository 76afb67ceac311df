/*
 * Shows the subscription products in a list and runs their purchase through the billing helper.
 * onCreate inflates the layout named by getLaoutId and builds the RecyclerView with a
 * ProductAdapter that receives this activity as its IBuy. It then starts billing setup, and only a
 * successful setup leads to querySkus, which fills the adapter from the store's SKU details.
 * Purchase results come back through onActivityResult, which must hand them to iabHelper before
 * the purchase listener in buy can run. Subclasses override getLaoutId, getSkus,
 * getProductionName, querySkus and buy to reuse this flow for other product types.
 */
package friends.app.sea.deep.com.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import friends.app.sea.deep.com.friends.adapter.IBuy;
import friends.app.sea.deep.com.friends.adapter.ProductAdapter;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Production;
import friends.app.sea.deep.com.friends.model.Skus;
import friends.app.sea.deep.com.friends.tool.RemoteLog;
import friends.app.sea.deep.com.friends.util.IabHelper;
import friends.app.sea.deep.com.friends.util.IabResult;
import friends.app.sea.deep.com.friends.util.Inventory;
import friends.app.sea.deep.com.friends.util.Purchase;
import friends.app.sea.deep.com.friends.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class PurchasesActivity extends AppCompatActivity implements IBuy {
    public static final int PURCHASES_REQUEST_CODE = 4003;
    private RecyclerView recyclerView;
    private ImageView imageClose;

    ProductAdapter adapter;
    /**
     * Becomes null when billing setup fails, and onActivityResult checks for that before
     * forwarding results.
     */
    IabHelper iabHelper;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLaoutId());

        initView();
        initBillingService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iabHelper != null) {
            // Releases the billing helper once any async operation still running has finished,
            // rather than cutting it off mid-call.
            iabHelper.disposeWhenFinished();
        }
    }

    public void initView(){
        // Lets a touch outside the window close the activity when it is shown with a dialog-style
        // window.
        setFinishOnTouchOutside(true);

        recyclerView = findViewById(R.id.recyclerView);
        imageClose = findViewById(R.id.imageClose);
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        adapter = new ProductAdapter(this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void initBillingService() {
        iabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        iabHelper.enableDebugLogging(true);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if(result.isSuccess()){
                    try {
                        // queryInventoryAsync throws if another async billing call is already
                        // running; the exception is only printed, so the list stays empty.
                        querySkus();
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Later results are ignored by onActivityResult because the helper reference
                    // is gone.
                    iabHelper = null;
                }
            }
        });
    }

    public void querySkus() throws IabHelper.IabAsyncInProgressException {
        final List<String> skus = getSkus();
        // Subscription SKUs are queried; no in-app item SKUs
        iabHelper.queryInventoryAsync(true, new ArrayList<String>(), skus, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if(result.isSuccess()){
                    List<Production> productions = new ArrayList<>();
                    // The loop index into skus, not the count of products added, goes to
                    // getProductionName. For skus [a, b] where a has no details, b still gets
                    // index 1 and the P1Y name.
                    for (int i = 0; i < skus.size(); i++) {
                        Production production = new Production();
                        SkuDetails skuDetails = inventory.getSkuDetails(skus.get(i));
                        if(skuDetails != null) {
                            production.setName(getProductionName(i, skuDetails));
                            production.setSkuDetails(skuDetails);
                            productions.add(production);
                        }
                    }
                    // Replaces the adapter's whole list, and the notify call redraws it.
                    adapter.setDatas(productions);
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }


    @Override
    public void buy(SkuDetails productionDetails) {
        try {
            RemoteLog.logEvent(this, RemoteLog.Event.buy_vip);
            // 1001 is the request code for the billing screen; its result reaches the listener
            // only through onActivityResult and handleActivityResult.
            iabHelper.launchSubscriptionPurchaseFlow(this, productionDetails.getSku(), 1001, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if(result.isSuccess()){
                    RemoteLog.logEvent(PurchasesActivity.this, RemoteLog.Event.buy_vip_success);
                    // Marks the user as VIP, reports RESULT_OK to the caller, then closes this
                    // screen.
                    LoginStore.getInstance().setVip(PurchasesActivity.this, true);
                    setResult(RESULT_OK, new Intent());
                    onBackPressed();
                }
            }
        });} catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabHelper == null) return;
        // handleActivityResult returns false for requests the helper did not start, and those go
        // on to the normal handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public List<String> getSkus(){
        return Skus.getSubSkus();
    };


    /**
     * Maps position to name: 0 gives P1M, 1 gives P1Y and any other index falls back to P1M.
     * details is unused here but is what the subclass reads.
     */
    public String getProductionName(int index, SkuDetails details){
        switch (index) {
            case 0:
                return getString(R.string.P1M);
            case 1:
                return getString(R.string.P1Y);
            default:
                return getString(R.string.P1M);
        }
    };



    /**
     * Overridden by subclasses so onCreate inflates their layout while keeping the same view ids.
     */
    public int getLaoutId(){
        return R.layout.activity_purchases;
    }

}
