package friends.app.sea.deep.com.friends;

import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {

    @Test
    public void clickingOtherSignInLogsTheEventWithItsTime() throws Exception {
        TestSupport.setUp();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        int before = analytics.getEvents().size();

        activity.findViewById(R.id.btnOther).performClick();

        List<Pair<String, Bundle>> events = analytics.getEvents();
        assertEquals(before + 1, events.size());
        Pair<String, Bundle> event = events.get(before);
        assertEquals("login_click_other", event.first);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(event.second.getString("time").endsWith(year));
    }
}
