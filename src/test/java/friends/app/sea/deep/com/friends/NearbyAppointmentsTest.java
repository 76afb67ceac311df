/*
 * Covers the nearby-appointments tab. One test checks that the list shows only the other gender,
 * nearest first, and loads later pages by distance once a location fix arrives. Another checks
 * that the location listener is removed when the screen is destroyed before any fix. A third
 * checks that after the home screen is recreated, every date page is shown and resumed. Each test
 * signs up a fresh viewer through `TestSupport`.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.adapter.DateAdapter;
import friends.app.sea.deep.com.friends.adapter.DatePageAdapter;
import friends.app.sea.deep.com.friends.fragment.AppointmentFragment;
import friends.app.sea.deep.com.friends.fragment.DateFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import static friends.app.sea.deep.com.friends.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyAppointmentsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
    }

    @Test
    public void listsTheOtherGenderNearestFirstAndPagesOnByDistance() throws Exception {
        Location here = placeAtSea();
        // 41 women 1..41 km north, one more than two pages; a man right here
        for (int km = 41; km >= 1; km--) {
            // One degree of latitude is about 111.2 km, so adding km / 111.2 degrees places each
            // appointment about km kilometres north.
            Location there = place(here.getLatitude() + km / 111.2, here.getLongitude());
            publishAppointment(context, "female", there, "plan " + km);
        }
        // The man's appointment must never be listed, because the signed-up viewer below is also
        // male; the checks expect only the women's plans.
        publishAppointment(context, "male", here, "same gender");
        signUp(context, uniqueName(), "male");

        HomeActivity home = openDates(null).get();
        RecyclerView list = dateList(home, AppointmentFragment.class);
        DateAdapter adapter = (DateAdapter) list.getAdapter();
        // The list loads only after a location fix, so the fix is simulated after the list exists
        // and the test then waits for rows.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idleUntil(() -> adapter.getItemCount() > 0 && list.getChildCount() > 0);

        // A page holds 20 items, so the first load shows plans 1 to 20, nearest first.
        assertEquals(20, adapter.getItemCount());
        for (int i = 0; i < 20; i++) {
            assertEquals("plan " + (i + 1), adapter.getDatas().get(i).getContent());
        }
        assertEquals("plan 1", ((TextView) list.getChildAt(0).findViewById(R.id.textIntroduction)).getText().toString());

        // Each pass scrolls to the last loaded row and flings to load the next page. With page 1,
        // shown is 20 and index 20 must be "plan 21"; with page 2, index 40 is "plan 41", the last
        // woman.
        for (int page = 1; page <= 2; page++) {
            int shown = 20 * page;
            list.scrollToPosition(shown - 1);
            idleFor(100);
            list.fling(0, 3000);
            idleUntil(() -> adapter.getItemCount() > shown);
            assertEquals("plan " + (shown + 1), adapter.getDatas().get(shown).getContent());
        }
    }

    @Test
    public void leavingBeforeTheFirstFixStopsTheLocationUpdates() throws Exception {
        signUp(context, uniqueName(), "male");
        ActivityController<HomeActivity> home = openDates(null);
        dateList(home.get(), AppointmentFragment.class);
        ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // Before any fix exactly one location listener is registered, and destroying the screen
        // must leave none.
        assertEquals(1, gps.getLocationUpdateListeners().size());

        home.pause().stop().destroy();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theDatesTabShowsItsPagesAgainAfterTheHomeScreenIsRecreated() throws Exception {
        signUp(context, uniqueName(), "male");
        ActivityController<HomeActivity> controller = openDates(placeAtSea());
        // Recreating saves and restores the fragments, so after the tab is clicked again there is
        // a restored date fragment as well as a new one.
        controller.recreate();
        HomeActivity home = controller.get();
        home.findViewById(R.id.tab_2).performClick();
        idleFor(100);

        // the restored page and the one the tab adds anew
        int dates = 0;
        // Every date fragment, restored or new, must have a pager with children whose first page
        // fragment is resumed.
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            if (!(tab instanceof DateFragment)) continue;
            dates++;
            ViewPager pager = tab.getView().findViewById(R.id.viewPagerContent);
            assertTrue(pager.getChildCount() > 0);
            assertTrue(((DatePageAdapter) pager.getAdapter()).getFragments().get(0).isResumed());
        }
        assertEquals(2, dates);
    }
}
