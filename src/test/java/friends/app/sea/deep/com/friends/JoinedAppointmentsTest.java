/*
 * Checks that the "my joined" tab of the dates page lists only the appointments the current user
 * joined. Two plans by female users are published at the place from placeAtSea. A male user signs
 * up and joins one of them. HomeActivity is then opened on the dates page and the joined bar item
 * is tapped. The list must hold one row showing the joined plan's introduction and the join status
 * text.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.adapter.DateAdapter;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.fragment.AppointmentJoinFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JoinedAppointmentsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
    }

    @Test
    public void joinedPageListsOnlyWhatIJoined() throws Exception {
        Location here = placeAtSea();
        String joined = publishAppointment(context, "female", here, "joined plan");
        publishAppointment(context, "female", here, "other plan");
        signUp(context, uniqueName(), "male");
        // Only the first plan is joined; the second sits at the same place, so the list must
        // filter by joining rather than by location.
        call(context, processor -> ApiManager.getInstance().joinAppointments(joined, true, processor));

        HomeActivity home = openDates(here).get();
        home.findViewById(R.id.barItemMyJoin).performClick();
        // Frames are drawn so the list lays out rows; the wait below needs both adapter items and
        // child views.
        drawFrames(home);
        RecyclerView list = dateList(home, AppointmentJoinFragment.class);
        DateAdapter adapter = (DateAdapter) list.getAdapter();
        idleUntil(() -> adapter.getItemCount() > 0 && list.getChildCount() > 0);

        assertEquals(1, adapter.getItemCount());
        assertEquals("joined plan", ((TextView) list.getChildAt(0).findViewById(R.id.textIntroduction)).getText().toString());
        // In this list the row's time field shows the join status text.
        assertEquals(context.getString(R.string.date_status_join),
                ((TextView) list.getChildAt(0).findViewById(R.id.textTime)).getText().toString());
    }
}
