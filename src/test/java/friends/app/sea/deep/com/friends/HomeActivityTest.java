/*
 * Exercises HomeActivity's tab bar, its unread-chat marker, its message receiver and its
 * double-back exit. After sign-up the refresh time is set to now, and the built activity must be
 * among the bound service connections. Each tab is clicked in a mixed order. For each tab, every
 * icon must show its enable or disable image, and only the matching page fragment may be visible.
 * An unread chat row plus a MessageGotService broadcast shows the marker, and after a background
 * round trip exactly one HomeActivity receiver remains. Two back presses, the first showing a
 * toast, finish the activity with result 504.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.fragment.AccountFragment;
import friends.app.sea.deep.com.friends.fragment.ChatFragment;
import friends.app.sea.deep.com.friends.fragment.DateFragment;
import friends.app.sea.deep.com.friends.fragment.HomeFragment;
import friends.app.sea.deep.com.friends.model.Chat;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.service.MessageGotService;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * These are parallel arrays indexed by tab position 0 to 3: the tab views, their icons, each
     * icon's enable/disable drawable pair, and each page's fragment class.
     */
    private static final int[] TABS = {R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4};
    private static final int[] ICONS = {R.id.image_view_tab_1, R.id.image_view_tab_2, R.id.image_view_tab_3, R.id.image_view_tab_4};
    private static final int[][] DRAWABLES = {{R.drawable.tab_home_enable, R.drawable.tab_home_disable},
            {R.drawable.tab_date_enable, R.drawable.tab_date_disable}, {R.drawable.tab_chat_enable, R.drawable.tab_chat_disable},
            {R.drawable.tab_me_enable, R.drawable.tab_me_disable}};
    private static final Class<?>[] PAGES = {HomeFragment.class, DateFragment.class, ChatFragment.class, AccountFragment.class};

    @Test
    public void tabsSwitchPagesAndIconsAndTheUnreadMarkerFollowsTheChatTable() throws Exception {
        Context context = TestSupport.setUp();
        TestSupport.signUp(context, TestSupport.uniqueName(), "male");
        // LoginStoreTest shows that needRefreshUser is false within twelve hours of this time, so
        // the user is not due for a refresh on start.
        LoginStore.getInstance().setRefreshUserTime(context, System.currentTimeMillis());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        // The activity itself is the ServiceConnection, so finding it in the bound connections
        // shows it bound a service during setup.
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().contains(activity));

        // The order is non-sequential and ends on 0, so each check starts from a different
        // previous tab.
        for (int tab : new int[]{2, 1, 3, 0}) {
            activity.findViewById(TABS[tab]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 4; i++) {
                ImageView icon = activity.findViewById(ICONS[i]);
                // Index 0 of each pair is the enable image. For tab 2, icon 2 must be
                // tab_chat_enable and the other three must be their disable images.
                assertEquals(DRAWABLES[i][i == tab ? 0 : 1], shadowOf(icon.getDrawable()).getCreatedFromResId());
            }
            int pages = 0;
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (!Arrays.asList(PAGES).contains(fragment.getClass())) continue; // Glide's own
                pages++;
                assertEquals(PAGES[tab] == fragment.getClass(), fragment.isVisible());
            }
            // Stops the loop from passing vacuously when no page fragment is found.
            assertTrue(pages > 0);
        }

        View marker = activity.findViewById(R.id.tab_chat_image_read_tip);
        // There is no unread chat yet, so the marker starts hidden.
        assertEquals(View.INVISIBLE, marker.getVisibility());
        Chat chat = new Chat();
        // Only the id and the "unread" status are set on the row; the marker is expected to follow
        // the read status stored in the chat table.
        chat.setId("1_2");
        chat.setRead("unread");
        DbHelper.getInstance().getDbTableChat().insert(chat);
        // the phone's notification sound, which the receiver plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo());
        // The broadcast action is the service class name, which is what HomeActivity's receiver is
        // matched against.
        activity.sendBroadcast(new Intent(MessageGotService.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, marker.getVisibility());
        // back from the background, one receiver still plays the sound once
        controller.pause().stop().restart().resume();
        // Matching on the enclosing class counts only HomeActivity's own receivers, so receivers
        // registered by other code are ignored.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(MessageGotService.class.getName()))
                .stream().filter(r -> r.getClass().getEnclosingClass() == HomeActivity.class).count());

        // The same ACTION_DOWN event is sent twice. The first shows the re_press toast and leaves
        // the activity open; the second, inside the window, finishes it with code 504.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        assertEquals(activity.getString(R.string.re_press), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
        assertEquals(504, shadowOf(activity).getResultCode());
        // the two-second window closes, as it would before a later start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
