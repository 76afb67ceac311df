/*
 * Checks joining and leaving a published appointment from DateDetailActivity. A woman publishes an
 * appointment and a man signs up, which switches the logged-in user. The first test has the man
 * join from the dates list, paying points; the join must send the owner a "date" message, open the
 * chat and mark the list card as joined once the result comes back. The second test joins through
 * the API, leaves from the detail screen, then tries to join again with no points and is sent to
 * PurchasesPointActivity.
 */
package friends.app.sea.deep.com.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.adapter.DateAdapter;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.fragment.AppointmentFragment;
import friends.app.sea.deep.com.friends.model.Appointment;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DateDetailTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
    }

    private JSONArray joinedOnServer() throws Exception {
        // Reads from offset "0" the appointments the logged-in user has joined on the server.
        return call(context, processor -> ApiManager.getInstance().refreshJoinAppointments("0", processor))
                .getJSONArray("items");
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void joinSpendsPointsSendsTheOwnerADateMessageAndOpensTheChat() throws Exception {
        Location here = placeAtSea();
        String id = publishAppointment(context, "female", here, "dinner plan");
        // The owner's id must be read now, because the next signUp makes the man the logged-in
        // user.
        String owner = LoginStore.getInstance().getUserId(context);
        signUp(context, uniqueName(), "male");
        // Joining costs 10 points, so 25 leaves 15.
        LoginStore.getInstance().modifyPoint(context, 25);

        HomeActivity home = openDates(here).get();
        RecyclerView list = dateList(home, AppointmentFragment.class);
        // The dates list fills in asynchronously, so the test waits for a card before clicking it.
        idleUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.cardView).performClick();
        Intent intent = nextStarted(home, DateDetailActivity.class);
        DateDetailActivity detail = Robolectric.buildActivity(DateDetailActivity.class, intent).setup().get();
        // Before joining, the button is labelled date_join.
        assertEquals(context.getString(R.string.date_join), text(detail, R.id.btnSubmit));
        detail.findViewById(R.id.btnSubmit).performClick();
        // The join goes through the server first, so the chat only starts later.
        idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);

        nextStarted(detail, ChatImmediateActivity.class);
        assertEquals(15, LoginStore.getInstance().getPoint(context));
        assertEquals("1", text(detail, R.id.textPeopleCount));
        // The server must list the published appointment as joined by this user.
        assertEquals(id, joinedOnServer().getJSONObject(0).getJSONObject("dateinfo").getString("id"));
        JSONObject message = call(context, processor -> ApiManager.getInstance().getRemoteMessage(0, processor))
                .getJSONArray("items").getJSONObject(0);
        assertEquals("date", message.getString("type"));
        // Joining sends the owner a "date" message; it is the first item the server returns for
        // the man.
        assertEquals(owner, message.getJSONObject("target_info").getString("userId"));

        // Passing the detail screen's result back to home makes the list mark the card as joined
        // and change its status text.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        idleFor(100);
        assertTrue(((DateAdapter) list.getAdapter()).getDatas().get(0).isJoin());
        assertEquals(context.getString(R.string.date_status_join),
                ((TextView) list.getChildAt(0).findViewById(R.id.textTime)).getText().toString());
    }

    @Test
    public void leaveThenJoinWithoutPoints() throws Exception {
        String id = publishAppointment(context, "female", placeAtSea(), "walk plan");
        signUp(context, uniqueName(), "male");
        // Joins through the API directly, so no points are spent; the new man has none.
        call(context, processor -> ApiManager.getInstance().joinAppointments(id, true, processor));

        Appointment joined = new Appointment(joinedOnServer().getJSONObject(0));
        DateDetailActivity detail = Robolectric.buildActivity(DateDetailActivity.class,
                ActivityTransitioner.getIntent(context, DateDetailActivity.class, joined)).setup().get();
        // Once joined, the button shows the tab3 string, and clicking it leaves.
        assertEquals(context.getString(R.string.tab3), text(detail, R.id.btnSubmit));
        detail.findViewById(R.id.btnSubmit).performClick();
        // Leaving is confirmed by the server first, so the test waits for the label to return to
        // date_join.
        idleUntil(() -> text(detail, R.id.btnSubmit).equals(context.getString(R.string.date_join)));
        assertEquals("0", text(detail, R.id.textPeopleCount));
        assertEquals(0, joinedOnServer().length());

        detail.findViewById(R.id.btnSubmit).performClick();
        // With no points, a second join opens PurchasesPointActivity and sends nothing to the
        // server.
        Intent buy = nextStarted(detail, PurchasesPointActivity.class);
        // The text asks for the 10 points that a join costs.
        assertEquals(context.getString(R.string.need_that_point, 10), buy.getStringExtra("intentData"));
        assertEquals(0, joinedOnServer().length());
    }
}
