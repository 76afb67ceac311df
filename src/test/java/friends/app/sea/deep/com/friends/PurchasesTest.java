/*
 * Drives the two purchase screens through their rows. `row` waits for layout, finds the view
 * holder at a position and checks its name and price before returning it for a click. A click
 * counts only after `IabHelper.markPaid` has marked that product as paid. A paid subscription sets
 * VIP and finishes with RESULT_OK; a paid point pack adds its points once and is consumed.
 */
package friends.app.sea.deep.com.friends;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /**
     * `idleFor(0)` runs pending work so the RecyclerView has a view holder for the index before it
     * is read.
     */
    private static View row(Activity activity, int index, String name, String price) throws Exception {
        idleFor(0);
        View row = ((RecyclerView) activity.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(index).itemView;
        assertEquals(name, ((TextView) row.findViewById(R.id.textName)).getText().toString());
        assertEquals(price, ((TextView) row.findViewById(R.id.textPrice)).getText().toString());
        return row;
    }

    @Test
    public void vipIsSetOnlyByAPaidSubscription() throws Exception {
        Context context = TestSupport.setUp();
        PurchasesActivity buy = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        // Without a payment the monthly row changes nothing: the user is not VIP and the screen
        // stays open.
        row(buy, 0, context.getString(R.string.P1M), "$9.99").performClick();
        idleFor(0);
        assertFalse(LoginStore.getInstance().isVip(context));
        assertFalse(buy.isFinishing());

        // Marks the yearly row's product as paid, so its click succeeds.
        IabHelper.markPaid("friends.app.sea.deep.com.friends.12.m");
        row(buy, 1, context.getString(R.string.P1Y), "$59.99").performClick();
        idleFor(0);
        assertTrue(LoginStore.getInstance().isVip(context));
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
        assertTrue(buy.isFinishing());
    }

    @Test
    public void aPaidPointPackIsConsumedAndAddsItsPoints() throws Exception {
        Context context = TestSupport.setUp();
        // Starts from 50 points so the pack's 600 shows up as a total of 650.
        LoginStore.getInstance().modifyPoint(context, 50);
        PurchasesPointActivity buy = Robolectric.buildActivity(PurchasesPointActivity.class).setup().get();
        row(buy, 1, "600 points", "$4.99").performClick();
        idleFor(0);
        assertEquals(50, LoginStore.getInstance().getPoint(context));

        IabHelper.markPaid("friends.app.sea.deep.com.friends.point.600");
        row(buy, 1, "600 points", "$4.99").performClick();
        idleFor(0);
        assertEquals(650, LoginStore.getInstance().getPoint(context));
        assertTrue(buy.isFinishing());
        // consumed: no second pack without a second payment
        row(Robolectric.buildActivity(PurchasesPointActivity.class).setup().get(), 1, "600 points", "$4.99").performClick();
        idleFor(0);
        assertEquals(650, LoginStore.getInstance().getPoint(context));
    }
}
