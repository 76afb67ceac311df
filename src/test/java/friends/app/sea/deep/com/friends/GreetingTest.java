/*
 * Checks the greeting screen opened on another user's profile. An empty greeting sends nothing,
 * and a typed one is delivered exactly once. The screen then closes with RESULT_OK, and opening it
 * again for the same person shows the say_once message. Account b is the recipient: its profile is
 * fetched, passed in through an intent built by ActivityTransitioner, and its messages are read
 * back with callAs.
 */
package friends.app.sea.deep.com.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.Profile;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static friends.app.sea.deep.com.friends.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GreetingTest {

    @Test
    public void greetingGoesOutOnceAndNotWhenEmpty() throws Exception {
        Context context = TestSupport.setUp();
        JSONObject b = signUp(context, uniqueName(), "female");
        signUp(context, uniqueName(), "male");
        DbHelper.getInstance().createTable();
        Profile profile = new Profile(call(context, p -> ApiManager.getInstance().getProfile(b.getString("userid"), p)));
        Intent intent = ActivityTransitioner.getIntent(context, HiActivity.class, profile);

        HiActivity hi = Robolectric.buildActivity(HiActivity.class, intent).setup().get();
        hi.findViewById(R.id.layoutAdd).performClick();
        // After a click with empty text, a short idle with no dialog shows that nothing was sent
        // and no result was reported.
        TestSupport.idleFor(300);
        assertNull(ShadowDialog.getLatestDialog());
        ((EditText) hi.findViewById(R.id.editText)).setText("Hi, nice photos");
        hi.findViewById(R.id.layoutAdd).performClick();
        String sent = context.getString(R.string.send_success);
        // The send completes asynchronously, so the wait checks the dialog's message as well as
        // that some dialog exists.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && sent.equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler finish the activity and set its result before
        // the assertions run.
        TestSupport.idleFor(0);
        assertTrue(hi.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(hi).getResultCode());

        // Exactly one item on page 0 of the recipient's messages shows that the empty click sent
        // nothing and the typed one sent once.
        JSONArray received = callAs(context, b, p -> ApiManager.getInstance().getRemoteMessage(0, p)).getJSONArray("items");
        assertEquals(1, received.length());
        assertEquals("Hi, nice photos", received.getJSONObject(0).getString("content"));

        // A second HiActivity for the same profile should show the say_once message at once
        // instead of allowing another greeting.
        Robolectric.buildActivity(HiActivity.class, intent).setup();
        assertEquals(context.getString(R.string.say_once), dialogMessage());
    }
}
