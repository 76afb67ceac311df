/*
 * Covers the launch screen's choice between resuming a stored session and showing login.
 * launchAndWait builds LaunchActivity and idles until it either starts another activity or shows
 * the login layout. A stored session leads to AvatarActivity without an avatar, or to HomeActivity
 * once the server has one, and that avatar is copied into LoginStore. With no session, or a token
 * the server refuses, the login buttons show and the pager advances on a timer thread that ends
 * when the screen is destroyed.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.model.LoginStore;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static friends.app.sea.deep.com.friends.TestSupport.call;
import static friends.app.sea.deep.com.friends.TestSupport.idleUntil;
import static friends.app.sea.deep.com.friends.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
    }

    private ActivityController<LaunchActivity> launchAndWait() throws Exception {
        ActivityController<LaunchActivity> launched = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = launched.get();
        // Either outcome ends the wait, so one helper serves both the session cases and the login
        // cases.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                || activity.findViewById(R.id.layoutLogin).getVisibility() == View.VISIBLE);
        return launched;
    }

    @Test
    public void storedSessionOpensHomeWithAvatarElseAvatarScreen() throws Exception {
        TestSupport.signUp(context, TestSupport.uniqueName(), "male");
        // The fresh male account has no avatar, so the launch goes to the avatar screen.
        nextStarted(launchAndWait().get(), AvatarActivity.class);

        JSONObject me = TestSupport.signUp(context, TestSupport.uniqueName(), "female");
        // This saves a server avatar for the new female account; the launch then reaches
        // HomeActivity, and LoginStore takes the server's path while keeping her id.
        call(context, p -> ApiManager.getInstance().saveAvatar("/files/head7", p));
        nextStarted(launchAndWait().get(), HomeActivity.class);
        assertEquals("/files/head7", LoginStore.getInstance().getAvatar(context));
        assertEquals(me.getString("userid"), LoginStore.getInstance().getUserId(context));
    }

    @Test
    public void noOrRefusedSessionShowsLoginAndPagerMoves() throws Exception {
        // These are the threads alive before launch, so the pager's timer can be picked out
        // afterward as a new thread.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<LaunchActivity> launched = launchAndWait();
        LaunchActivity activity = launched.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFacebook).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnOther).getVisibility());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        // The pager's timer ticks on its own thread every 5 s and posts to the main looper.
        idleUntil(() -> pager.getCurrentItem() == 1);
        // and that thread ends with the screen
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).findFirst().get();
        // Destroying the screen must stop the timer; join waits up to 2 seconds before the check.
        launched.destroy();
        timer.join(2000);
        assertFalse(timer.isAlive());

        JSONObject me = TestSupport.signUp(context, TestSupport.uniqueName(), "male");
        // A real user id paired with a made-up token is refused by the server, so the launch
        // starts nothing and stays on the login layout.
        LoginStore.getInstance().login(context, me.getString("userid"), "stale-token", "x", null, "male");
        LaunchActivity refused = launchAndWait().get();
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertEquals(View.VISIBLE, refused.findViewById(R.id.layoutLogin).getVisibility());
    }
}
