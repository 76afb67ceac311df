/*
 * Walks through the user's own appointments page, from opening the home screen with one published
 * appointment to reaching the "my dates" list. It then closes the appointment with the row's
 * switch and checks the server and the switch. Last, it edits the appointment in the publish
 * screen and hands that screen's result back to home so the list shows the change. `mineOnServer`
 * reads the server's copy after each step.
 */
package friends.app.sea.deep.com.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import friends.app.sea.deep.com.friends.adapter.DateAdapter;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.fragment.AppointmentPublishFragment;
import friends.app.sea.deep.com.friends.model.Appointment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyAppointmentsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
    }

    /**
     * Requests page "0" of the user's appointments and returns the first item's `dateinfo` object,
     * which the checks read `status` and `content` from.
     */
    private JSONObject mineOnServer() throws Exception {
        return call(context, processor -> ApiManager.getInstance().refreshMyAppointments("0", processor))
                .getJSONArray("items").getJSONObject(0).getJSONObject("dateinfo");
    }

    @Test
    public void myPageListsMineItsSwitchClosesItAndEditChangesIt() throws Exception {
        Location here = placeAtSea();
        publishAppointment(context, "male", here, "my first plan");

        HomeActivity home = openDates(here).get();
        // Switching to the "my dates" tab and then drawing frames lays out the fragment, so its
        // list can be found and its rows exist.
        home.findViewById(R.id.barItemMyDate).performClick();
        drawFrames(home);
        RecyclerView list = dateList(home, AppointmentPublishFragment.class);
        DateAdapter adapter = (DateAdapter) list.getAdapter();
        idleUntil(() -> list.getChildCount() > 0);
        Appointment mine = adapter.getDatas().get(0);
        assertEquals("my first plan", mine.getContent());

        // Tapping the first row's switch must both close the appointment in the adapter's model
        // and set its server status to 0.
        list.getChildAt(0).findViewById(R.id.switchStatus).performClick();
        idleUntil(() -> !mine.isOpen());
        assertEquals(0, mineOnServer().getInt("status"));
        // A short idle lets the row rebind before the switch's checked state is read.
        idleFor(100);
        assertFalse(((Switch) list.getChildAt(0).findViewById(R.id.switchStatus)).isChecked());

        list.getChildAt(0).findViewById(R.id.btnEdit).performClick();
        Intent intent = nextStarted(home, DatePublishActivity.class);
        DatePublishActivity edit = Robolectric.buildActivity(DatePublishActivity.class, intent).setup().get();
        EditText plan = edit.findViewById(R.id.editPlan);
        assertEquals("my first plan", plan.getText().toString());
        plan.setText("my second plan");
        ((Spinner) edit.findViewById(R.id.spinnerType)).setSelection(2);
        edit.findViewById(R.id.btnSubmit).performClick();
        idleUntil(edit::isFinishing);
        assertEquals("my second plan", mineOnServer().getString("content"));

        // Feeds the edit screen's result intent back to home as a RESULT_OK result, which is what
        // updates the adapter's first item in place.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("my second plan", adapter.getDatas().get(0).getContent());
        assertEquals("Movie", adapter.getDatas().get(0).getType());
    }
}
