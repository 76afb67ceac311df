/*
 * Checks the daily gift that HomeActivity offers. After a new sign-up, home opens
 * DailyGiftActivity with a gift of 100 points. Billing has answered by then, and although VIP was
 * set beforehand it reads false. Twelve hours later, with a subscription marked as paid, the gift
 * is 10 points and VIP reads true. takeGift runs each visit: it builds the screen, lets the
 * billing callbacks run, checks the subtitle and the VIP flag, then takes the gift.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.idleUntil;
import static friends.app.sea.deep.com.friends.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyGiftTest {

    /** Opens the gift screen, lets billing answer, checks the gift shown and VIP, then takes it. */
    private void takeGift(Intent intent, String gift, boolean vip) {
        DailyGiftActivity screen = Robolectric.buildActivity(DailyGiftActivity.class, intent).setup().get();
        // Runs the pending main-looper tasks so billing's answer, which changes VIP and the gift,
        // is in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gift, ((TextView) screen.findViewById(R.id.textSubtitle)).getText().toString());
        assertEquals(vip, LoginStore.getInstance().isVip(screen));
        screen.findViewById(R.id.btnGet).performClick();
        // Taking the gift finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theHomeTabOffersTheGiftTwelveHoursOnAndBillingSetsVip() throws Exception {
        Context context = TestSupport.setUp();
        TestSupport.signUp(context, TestSupport.uniqueName(), "male");
        LoginStore store = LoginStore.getInstance();
        store.setVip(context, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);

        takeGift(nextStarted(home, DailyGiftActivity.class), "100", false);
        // The first gift leaves the new account at 100 points.
        assertEquals(100, store.getPoint(context));
        // Taking the gift records the time, so no new gift is due right away.
        assertFalse(store.needRefreshUser(context));

        // Moves the last gift back by 12 hours (43,200,000 ms) so the next gift is due.
        store.setRefreshUserTime(context, System.currentTimeMillis() - 12 * 60 * 60 * 1000L);
        // Makes billing report this subscription as paid, which is expected to turn VIP on.
        IabHelper.markPaid("friends.app.sea.deep.com.friends.12.m");
        takeGift(new Intent(context, DailyGiftActivity.class), "10", true);
        // The second gift of 10 brings the points from 100 to 110.
        assertEquals(110, store.getPoint(context));
    }
}
