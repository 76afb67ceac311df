/*
 * Shows the daily point reward and credits it when the user taps the get button, then closes. In
 * parallel it starts the in-app billing helper. Once setup succeeds, it queries the subscription
 * SKUs and records in LoginStore whether the user holds any of them. The helper field is shared
 * between setup, the query and onDestroy: it is set to null when setup fails, and disposed when
 * the activity is destroyed.
 */
package friends.app.sea.deep.com.friends;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Skus;
import friends.app.sea.deep.com.friends.util.IabHelper;
import friends.app.sea.deep.com.friends.util.IabResult;
import friends.app.sea.deep.com.friends.util.Inventory;

import java.util.ArrayList;
import java.util.List;

public class DailyGiftActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView textSubtitle;
    private Button btnGet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daily_gift);

        textSubtitle = findViewById(R.id.textSubtitle);
        btnGet = findViewById(R.id.btnGet);

        btnGet.setOnClickListener(this);
        // The subtitle shows the same daily point value that getGift later credits, read from
        // LoginStore when the activity is created.
        textSubtitle.setText(String.valueOf(LoginStore.getInstance().getDailyPoint(this)));
        // Touches outside the window do not finish the activity, so it is left through the button
        // or back navigation.
        setFinishOnTouchOutside(false);

        initBillingService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
        }
    }

    /**
     * Null before initBillingService runs or after setup has failed, which is why onDestroy checks
     * it before disposing.
     */
    private IabHelper iabHelper;

    private void initBillingService() {
        iabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        iabHelper.enableDebugLogging(true);
        iabHelper.startSetup(
                new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            // Clearing the helper on failed setup means no inventory query is made
                            // and onDestroy skips disposal.
                            iabHelper = null;
                        } else {
                            try {
                                // querySkus throws IabAsyncInProgressException when another
                                // asynchronous billing operation is running; that case only prints
                                // the trace and leaves the stored VIP flag unchanged.
                                querySkus();
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    public void querySkus() throws IabHelper.IabAsyncInProgressException {
        // The list is final so the callback can check the same SKUs it queried; the empty list
        // passed next means no extra in-app SKUs are queried.
        final List subs = Skus.getSubSkus();

        // The user is VIP if any of the subscriptions has been purchased
        iabHelper.queryInventoryAsync(true, new ArrayList<>(), subs,
                new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        // A failed query leaves the VIP flag as it was; only a successful result
                        // can set or clear it.
                        if (result.isSuccess()) {
                            boolean ok = false;
                            // Stops at the first owned SKU: with three SKUs where the second is
                            // purchased, VIP is set true once and the third is never checked.
                            for (Object obj : subs) {
                                if (inventory.getPurchase(((String) obj)) != null) {
                                    ok = true;
                                    LoginStore.getInstance().setVip(DailyGiftActivity.this, true);
                                    break;
                                }
                            }
                            // Reached only when no listed SKU has a purchase, including when the
                            // SKU list is empty, which clears VIP.
                            if (!ok) {
                                LoginStore.getInstance().setVip(DailyGiftActivity.this, false);
                            }
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnGet) {
            getGift();
        }
    }

    private void getGift() {
        // Passes the positive daily amount to modifyPoint, stores the current time as the refresh
        // time, then leaves through back navigation.
        int point = LoginStore.getInstance().getDailyPoint(this);
        LoginStore.getInstance().modifyPoint(this, point);
        LoginStore.getInstance().setRefreshUserTime(this, System.currentTimeMillis());
        onBackPressed();
    }
}
