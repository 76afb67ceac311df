/*
 * Tests PersonActivity's "like me" list, its paging and row actions, and then the "my likes" list.
 * Twenty-one women sign up, each followed by a likePerson call on the man's id. The man is then
 * logged back in with 20 points and local tables. Opened with type 1, the list shows 20 rows and
 * loads the 21st, the earliest liker, after scrolling to the end. On row 19 a like costs 5 points
 * and sets the count to 1, the message and row clicks open chat and preview, and type 0 then lists
 * the one person liked.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.adapter.PersonAdapter;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Profile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.call;
import static friends.app.sea.deep.com.friends.TestSupport.idleUntil;
import static friends.app.sea.deep.com.friends.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LikesListTest {

    /**
     * The intentData extra selects the list: 1 gives the like_me title, and 0 the user's own
     * likes.
     */
    private PersonActivity open(int type) {
        return Robolectric.buildActivity(PersonActivity.class, new Intent().putExtra("intentData", type)).setup().get();
    }

    @Test
    public void likeMeListPagesAndItsRowsLikeMessageAndPreview() throws Exception {
        Context context = TestSupport.setUp();
        JSONObject me = TestSupport.signUp(context, TestSupport.uniqueName(), "male");
        String myId = me.getString("userid");
        String first = null;
        for (int i = 0; i < 21; i++) {
            String id = TestSupport.signUp(context, TestSupport.uniqueName(), "female").getString("userid");
            // Keeps the first woman's id; she liked first and is expected last, at position 20
            // after paging.
            first = first == null ? id : first;
            call(context, p -> ApiManager.getInstance().likePerson(myId, true, p));
        }
        LoginStore store = LoginStore.getInstance();
        // Later sign-ups changed the stored session, so the man's id, token and name are stored
        // again before the lists open.
        store.login(context, myId, me.getString("token"), me.getString("name"));
        store.modifyPoint(context, 20);
        DbHelper.getInstance().openDatabase(context); // HomeActivity, underneath, opens it
        DbHelper.getInstance().createTable();

        PersonActivity likeMe = open(1);
        assertEquals(context.getString(R.string.like_me), ((TextView) likeMe.findViewById(R.id.textTitle)).getText());
        RecyclerView list = likeMe.findViewById(R.id.recyclerViewPersion);
        // A first page holds 20 items; scrolling to the last row and nudging the list asks for the
        // next page, which holds the remaining one.
        idleUntil(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        TestSupport.idleFor(100);
        list.smoothScrollBy(0, 10);
        idleUntil(() -> list.getAdapter().getItemCount() == 21);
        assertEquals(first, ((PersonAdapter) list.getAdapter()).getDatas().get(20).getId());

        View row = list.findViewHolderForAdapterPosition(19).itemView;
        row.findViewById(R.id.layoutLike).performClick();
        // 20 − 5 = 15 once the like is charged, and the row's like count then reads "1".
        idleUntil(() -> store.getPoint(context) == 15);
        assertEquals("1", ((TextView) row.findViewById(R.id.textLike)).getText());
        row.findViewById(R.id.layoutMessage).performClick();
        nextStarted(likeMe, ChatImmediateActivity.class);
        row.performClick();
        Profile shown = (Profile) nextStarted(likeMe, PreviewActivity.class).getSerializableExtra("intentData");

        // Type 0 must list exactly one person, the same one the preview just showed.
        RecyclerView mine = open(0).findViewById(R.id.recyclerViewPersion);
        idleUntil(() -> mine.getAdapter().getItemCount() == 1);
        assertEquals(shown.getId(), ((PersonAdapter) mine.getAdapter()).getDatas().get(0).getId());
    }
}
