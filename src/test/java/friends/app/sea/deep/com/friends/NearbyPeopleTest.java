/*
 * Signs up 21 women and then a man, opens the home screen and adds the nearby-people fragment by
 * hand. It then checks that the list shows the newest 20 first and appends the oldest after a
 * scroll. The names collected in `others` are in sign-up order, so the newest is the last entry.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.adapter.PersonAdapter;
import friends.app.sea.deep.com.friends.fragment.LocationFragment;
import friends.app.sea.deep.com.friends.model.LoginStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NearbyPeopleTest {

    @Test
    public void nearbyListShowsNewestFirstAndLoadsOlderOnScroll() throws Exception {
        Context context = TestSupport.setUp();
        List<String> others = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            others.add(TestSupport.signUp(context, TestSupport.uniqueName(), "female").getString("name"));
        }
        TestSupport.signUp(context, TestSupport.uniqueName(), "male");
        LoginStore.getInstance().setRefreshUserTime(context, System.currentTimeMillis());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LocationFragment nearby = new LocationFragment();
        // `commitNow` attaches the fragment at once, so its view and list can be read on the next
        // line.
        home.getSupportFragmentManager().beginTransaction().add(R.id.main_content, nearby).commitNow();

        RecyclerView list = nearby.getView().findViewById(R.id.recyclerViewPersion);
        PersonAdapter adapter = (PersonAdapter) list.getAdapter();
        // The first load shows one page of 20 out of the 21 women.
        idleUntil(() -> adapter.getItemCount() == 20);
        TestSupport.idleFor(100);
        // Newest first: the last woman signed up, `others.get(20)`, is at position 0 both in the
        // adapter and in the first drawn row.
        assertEquals(others.get(20), adapter.getDatas().get(0).getName());
        assertEquals(others.get(20), ((TextView) list.getChildAt(0).findViewById(R.id.textName)).getText());
        // Scrolling to the last row and nudging by 10 px triggers the next page load, which
        // appends the oldest woman at index 20.
        list.scrollToPosition(19);
        TestSupport.idleFor(100);
        list.smoothScrollBy(0, 10);
        idleUntil(() -> adapter.getItemCount() > 20);
        assertEquals(others.get(0), adapter.getDatas().get(20).getName());
    }
}
