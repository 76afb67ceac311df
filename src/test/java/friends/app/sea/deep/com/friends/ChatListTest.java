/*
 * Checks that the chat-list tab of HomeActivity fetches conversations from the server and shows
 * them as one row per sender, with the newest chat first. Two women send messages to a man: B
 * sends six and then C sends one. The test then opens HomeActivity, switches to the third tab and
 * fires the swipe-to-refresh listener by hand. After the list settles it checks each row's name,
 * preview and unread marker. Finally it checks that clicking a row opens ChatImmediateActivity and
 * that clicking an avatar opens PreviewActivity, each with the matching Chat or Profile.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.Chat;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Profile;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static friends.app.sea.deep.com.friends.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    /**
     * Casts without checking, so an id that names anything other than a TextView throws
     * ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pullFetchesChatsNewestFirstAndRowsOpenChatAndPreview() throws Exception {
        Context context = TestSupport.setUp();
        JSONObject b = signUp(context, uniqueName(), "female");
        JSONObject c = signUp(context, uniqueName(), "female");
        // Only the id of the man is kept; every send runs as its sender through callAs, and the
        // man is the user whose home screen is opened below.
        String a = signUp(context, uniqueName(), "male").getString("userid");
        // B sends as many as a non-VIP may read, then C one
        for (int i = 0; i < 6; i++) {
            String text = "from B " + i;
            callAs(context, b, p -> ApiManager.getInstance().sendRemoteMessage(textTo(a, text), p));
        }
        // C sends last, so C's chat is the newest and is expected in row 0 even though B sent more
        // messages.
        callAs(context, c, p -> ApiManager.getInstance().sendRemoteMessage(textTo(a, "from C"), p));

        // the phone's notification sound, played by HomeActivity on new messages
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo());
        LoginStore.getInstance().setRefreshUserTime(context, System.currentTimeMillis()); // no daily gift
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // tab_3 holds the RecyclerView of chats; idleFor(0) lets the tab switch finish before the
        // list is looked up.
        home.findViewById(R.id.tab_3).performClick();
        TestSupport.idleFor(0);
        RecyclerView list = home.findViewById(R.id.recyclerViewPersion);
        // the pull ends in an animation Robolectric doesn't run; its end calls this listener
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is a private field of SwipeRefreshLayout, so it must be made accessible before
        // it can be read.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // Seven messages must collapse to two chats. Both the adapter count and the laid-out
        // children must reach 2, because findViewHolderForAdapterPosition below needs bound rows.
        idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(c.getString("name"), text(first, R.id.textName));
        assertEquals("from C", text(first, R.id.textDescription));
        // C's single message is unread, so the red tip is shown on C's row.
        assertEquals(View.VISIBLE, first.findViewById(R.id.imageRedTip).getVisibility());
        assertEquals(b.getString("name"), text(second, R.id.textName));
        // B's chats reached the non-VIP read limit, so the preview shows the show_message_tip
        // string instead of "from B 5".
        assertEquals(context.getString(R.string.show_message_tip), text(second, R.id.textDescription));

        first.performClick();
        // The row click passes the Chat under "intentData"; its id must equal the group id built
        // from the two user ids.
        Chat chat = (Chat) nextStarted(home, ChatImmediateActivity.class).getSerializableExtra("intentData");
        assertEquals(DbHelper.getInstance().getGroupId(a, c.getString("userid")), chat.getId());
        // The avatar has its own click handler that opens the profile, and that start only happens
        // after some looper work, hence the wait.
        second.findViewById(R.id.imageAvatar).performClick();
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Profile profile = (Profile) nextStarted(home, PreviewActivity.class).getSerializableExtra("intentData");
        assertEquals(b.getString("userid"), profile.getId());
    }
}
