/*
 * Tests the home tab's profile card for a male user who is shown female profiles: liking,
 * unliking, opening the preview and chat, and skipping, along with their point costs. openCard
 * signs up two women and then the man, gives him points, and waits for a card name to appear.
 * myLikes reads the server's like list, and heart reports which drawable the heart image shows. In
 * the traced runs a like costs 5, a skip 1, and unliking, preview and chat cost nothing. With zero
 * points, each action instead opens PurchasesPointActivity naming its price.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.model.Chat;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Profile;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.idleFor;
import static friends.app.sea.deep.com.friends.TestSupport.idleUntil;
import static friends.app.sea.deep.com.friends.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private Context context;
    private HomeActivity activity;
    private TextView name;

    /** Two women and a man signed up; the man, holding the given points, opens the home tab. */
    private void openCard(int points) throws Exception {
        // Two female sign-ups give the man at least two cards, so skipping one leaves another card
        // to show.
        context = TestSupport.setUp();
        TestSupport.signUp(context, TestSupport.uniqueName(), "female");
        TestSupport.signUp(context, TestSupport.uniqueName(), "female");
        TestSupport.signUp(context, TestSupport.uniqueName(), "male");
        // Marks the user as just refreshed, so HomeActivity does not treat the user as due for a
        // refresh.
        LoginStore.getInstance().setRefreshUserTime(context, System.currentTimeMillis());
        LoginStore.getInstance().modifyPoint(context, points);
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        name = activity.findViewById(R.id.textName);
        // The card loads asynchronously; a non-empty name means a profile is on screen.
        idleUntil(() -> name.length() > 0);
    }

    private JSONArray myLikes() throws Exception {
        return TestSupport.call(context, p -> ApiManager.getInstance().refreshLikes(0, "0", p)).getJSONArray("items");
    }

    /**
     * Returns the resource id the heart drawable was created from, which tells heart apart from
     * heart_disable.
     */
    private int heart() {
        return shadowOf(((ImageView) activity.findViewById(R.id.imageHeart)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theCardIsLikedUnlikedOpenedMessagedAndSkipped() throws Exception {
        openCard(20);
        String shown = name.getText().toString();

        activity.findViewById(R.id.imageHeart).performClick();
        // A like takes 20 points down to 15 once the heart turns filled.
        idleUntil(() -> heart() == R.drawable.heart);
        assertEquals(15, LoginStore.getInstance().getPoint(context));
        JSONArray likes = myLikes();
        assertEquals(1, likes.length());
        assertEquals(shown, likes.getJSONObject(0).getString("name"));
        assertEquals("female", likes.getJSONObject(0).getString("sex"));

        // A second click unlikes: the heart goes back to heart_disable, the server list empties,
        // and the balance stays at 15.
        activity.findViewById(R.id.imageHeart).performClick();
        idleUntil(() -> heart() == R.drawable.heart_disable);
        assertEquals(15, LoginStore.getInstance().getPoint(context));
        assertEquals(0, myLikes().length());

        // Opening the preview and the chat screen leaves the points alone, since only the later
        // skip brings 15 down to 14. The Chat extra carries the card's name.
        activity.findViewById(R.id.cardView).performClick();
        Profile profile = (Profile) nextStarted(activity, PreviewActivity.class).getSerializableExtra("intentData");
        assertEquals(shown, profile.getName());
        activity.findViewById(R.id.imageMessage).performClick();
        Chat chat = (Chat) nextStarted(activity, ChatImmediateActivity.class).getSerializableExtra("intentData");
        assertEquals(shown, chat.getName());

        activity.findViewById(R.id.imageDelete).performClick();
        // The skip charge is checked right after the click, before the next card's name replaces
        // the current one.
        assertEquals(14, LoginStore.getInstance().getPoint(context));
        idleUntil(() -> !shown.contentEquals(name.getText()));
    }

    @Test
    public void aLikeAnsweredAfterASkipCountsForTheLikedCardOnly() throws Exception {
        openCard(20);
        String shown = name.getText().toString();

        // The like and the skip are clicked back to back, so the like's reply arrives after the
        // card has already changed.
        activity.findViewById(R.id.imageHeart).performClick();
        activity.findViewById(R.id.imageDelete).performClick();
        // 20 − 5 − 1 = 14, and the shown name has moved on to the next card.
        idleUntil(() -> !shown.contentEquals(name.getText()) && LoginStore.getInstance().getPoint(context) == 14);
        // This extra idle lets any late like reply land, so a wrong update to the new card would
        // be caught.
        idleFor(200);
        // The like belongs to the first card only: the new card's heart stays disabled and no
        // further points are taken.
        assertEquals(shown, myLikes().getJSONObject(0).getString("name"));
        assertEquals(R.drawable.heart_disable, heart());
        assertEquals(14, LoginStore.getInstance().getPoint(context));
    }

    @Test
    public void withoutPointsEachActionOpensThePointShopNamingItsPrice() throws Exception {
        openCard(0);
        // Each pair is a button and the price the shop message should name: 1 to skip, 5 to like
        // and 10 to message.
        int[][] actions = {{R.id.imageDelete, 1}, {R.id.imageHeart, 5}, {R.id.imageMessage, 10}};
        for (int[] action : actions) {
            activity.findViewById(action[0]).performClick();
            assertEquals(activity.getString(R.string.need_that_point, action[1]),
                    nextStarted(activity, PurchasesPointActivity.class).getStringExtra("intentData"));
        }
        // With no points, nothing reached the server's like list.
        assertEquals(0, myLikes().length());
    }
}
