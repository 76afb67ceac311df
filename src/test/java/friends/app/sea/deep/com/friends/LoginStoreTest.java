/*
 * Checks LoginStore's point bookkeeping and its twelve-hour refresh rule, each starting from
 * TestSupport.setUp.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;

import friends.app.sea.deep.com.friends.model.LoginStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginStoreTest {

    @Test
    public void pointsStartUnsetAreSpentDownToZeroAndVipNeedsNone() throws Exception {
        Context context = TestSupport.setUp();
        LoginStore store = LoginStore.getInstance();
        // With no points ever set, the daily point reads 100 and the recommend cost cannot be
        // paid.
        assertEquals(100, store.getDailyPoint(context));
        assertFalse(store.canDoThis(context, store.getRecommendPoint()));

        // Spending 5 from an unset balance floors at 0, and the daily point then reads 10.
        store.modifyPoint(context, -5);
        assertEquals(0, store.getPoint(context));
        assertEquals(10, store.getDailyPoint(context));

        // Adding the chat cost makes the balance exactly 10, so 10 passes and 11 fails; spending
        // 15 then floors at 0 again.
        store.modifyPoint(context, store.getChatPoint());
        assertTrue(store.canDoThis(context, 10));
        assertFalse(store.canDoThis(context, 11));
        store.modifyPoint(context, -15);
        assertEquals(0, store.getPoint(context));

        store.modifyPoint(context, 7);
        // The balance of 7 is still there after a second setUp and a fresh getInstance.
        TestSupport.setUp();
        store = LoginStore.getInstance();
        assertEquals(7, store.getPoint(context));
        // VIP status lets an action costing more than the balance pass.
        store.setVip(context, true);
        assertTrue(store.canDoThis(context, 11));
    }

    @Test
    public void theUserIsDueForRefreshTwelveHoursAfterTheLast() throws Exception {
        Context context = TestSupport.setUp();
        LoginStore store = LoginStore.getInstance();
        // With no refresh time stored, a refresh is due.
        assertTrue(store.needRefreshUser(context));
        long twelveHours = 12 * 60 * 60 * 1000L;
        // A minute short of twelve hours is not yet due, while exactly twelve hours is.
        store.setRefreshUserTime(context, System.currentTimeMillis() - twelveHours + 60000);
        assertFalse(store.needRefreshUser(context));
        store.setRefreshUserTime(context, System.currentTimeMillis() - twelveHours);
        assertTrue(store.needRefreshUser(context));
    }
}
