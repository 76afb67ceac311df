/*
 * Checks publishing appointments through DatePublishActivity. The first test publishes from the
 * home screen's fab: the form fills in the country and city from the location, and the new
 * appointment then appears on the tab of the user's own appointments. The second checks that
 * editing keeps the appointment's own place while the user's city is still being looked up. The
 * third walks through the form's length limits and checks that an account with an appointment
 * already gets a dialog instead of the form.
 */
package friends.app.sea.deep.com.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import friends.app.sea.deep.com.friends.adapter.DateAdapter;
import friends.app.sea.deep.com.friends.fragment.AppointmentPublishFragment;
import friends.app.sea.deep.com.friends.model.Appointment;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static friends.app.sea.deep.com.friends.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DatePublishTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
    }

    /**
     * Casts without checking, so the id must name an EditText.
     */
    private String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fabPublishesWithThePlaceFilledInAndMyPageShowsIt() throws Exception {
        signUp(context, uniqueName(), "male");
        // For this location the test expects the place "France Paris".
        HomeActivity home = openDates(place(48.85, 2.30)).get();
        home.findViewById(R.id.fab).performClick();
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = nextStarted(home, DatePublishActivity.class);

        DatePublishActivity publish = Robolectric.buildActivity(DatePublishActivity.class, intent).setup().get();
        // The city is filled in asynchronously once the place is looked up.
        idleUntil(() -> !text(publish, R.id.editCity).isEmpty());
        assertEquals("France Paris", text(publish, R.id.editCountry) + " " + text(publish, R.id.editCity));
        ((Spinner) publish.findViewById(R.id.spinnerType)).setSelection(2);
        ((Spinner) publish.findViewById(R.id.spinnerTime)).setSelection(1);
        ((EditText) publish.findViewById(R.id.editPlan)).setText("Picnic by the river");
        // Spinner positions 2 and 1 are expected to come back as type "Movie" and when "Tomorrow".
        publish.findViewById(R.id.btnSubmit).performClick();
        // The screen only finishes after the server accepts the appointment.
        idleUntil(publish::isFinishing);

        // The publish screen's result is given back to home, which then lists the new appointment
        // on the publish tab.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, shadowOf(publish).getResultIntent());
        drawFrames(home);
        RecyclerView list = dateList(home, AppointmentPublishFragment.class);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        Appointment mine = ((DateAdapter) list.getAdapter()).getDatas().get(0);
        assertEquals("Picnic by the river", mine.getContent());
        assertEquals("Movie", mine.getType());
        assertEquals("Tomorrow", mine.getWhen());
        assertEquals("France Paris", mine.getCountry() + " " + mine.getCity());
    }

    @Test
    public void editingKeepsTheAppointmentsPlaceWhileMineIsLookedUp() throws Exception {
        signUp(context, uniqueName(), "male");
        LoginStore.getInstance().setLocation(place(48.85, 2.30));
        Appointment appointment = new Appointment();
        appointment.setCountry("Chile");
        appointment.setCity("Arica");
        Intent intent = ActivityTransitioner.getIntent(context, DatePublishActivity.class, appointment);

        DatePublishActivity edit = Robolectric.buildActivity(DatePublishActivity.class, intent).setup().get();
        // The user's city is looked up in the background, and the test waits for it before
        // checking the form.
        idleUntil(() -> LoginStore.getInstance().getCity() != null);
        assertEquals("Paris", LoginStore.getInstance().getCity());
        // The form keeps the appointment's own "Chile Arica" instead of the user's city.
        assertEquals("Chile Arica", text(edit, R.id.editCountry) + " " + text(edit, R.id.editCity));
    }

    /**
     * Fills country, city and plan in that order, submits, and returns the message of the dialog
     * that refuses the form.
     */
    private String refusal(Activity publish, String country, String city, String plan) {
        int[] ids = {R.id.editCountry, R.id.editCity, R.id.editPlan};
        String[] texts = {country, city, plan};
        for (int i = 0; i < 3; i++) ((EditText) publish.findViewById(ids[i])).setText(texts[i]);
        publish.findViewById(R.id.btnSubmit).performClick();
        return dialogMessage();
    }

    @Test
    public void formLimitsAndOnlyOneAppointment() throws Exception {
        // Built with no intent, so the form starts empty.
        DatePublishActivity publish = Robolectric.buildActivity(DatePublishActivity.class).setup().get();
        String city = context.getString(R.string.city), plan = context.getString(R.string.date_plan);
        // A country made only of a space counts as empty.
        assertEquals(context.getString(R.string.input_null, context.getString(R.string.country)),
                refusal(publish, " ", "Paris", "Picnic"));
        // A 1-letter city is below the minimum of 2.
        assertEquals(context.getString(R.string.input_min, city, "2"), refusal(publish, "F", "P", "Picnic"));
        // A 4-letter plan is below the minimum of 5.
        assertEquals(context.getString(R.string.input_min, plan, "5"), refusal(publish, "F", "Pa", "Pick"));
        // The array yields 201 NUL characters, which are replaced with 'x' to make a plan one over
        // the maximum of 200.
        assertEquals(context.getString(R.string.input_max, plan, "200"),
                refusal(publish, "F", "Pa", new String(new char[201]).replace('\0', 'x')));
        // No refused submit may close the form.
        assertFalse(publish.isFinishing());

        // Publishes an appointment for a new account, so this user already has one.
        publishAppointment(context, "male", placeAtSea(), "already one");
        HomeActivity home = openDates(null).get();
        home.findViewById(R.id.fab).performClick();
        idleUntil(() -> dialogMessage().equals(context.getString(R.string.date_create_one)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drawFrames(home);
        // Pressing the dialog's positive button moves the pager to page 2 and starts no activity.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewPagerContent)).getCurrentItem());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
