/*
 * Checks the server's rules for recommendations, likes, appointments, places and messages by
 * calling ApiManager the way screens do, through TestSupport.call. user() signs up and leaves that
 * user signed in, so the order of sign-ups decides who each request is made as. at() builds a GPS
 * Location, and id() reads a user's id as a number. Each test signs up fresh users, so the
 * assertions concern the users it creates.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.location.Location;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.model.Appointment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server's rules the jobs rest on, asked through ApiManager as the screens ask. */
@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest {

    private Context context;
    private final ApiManager api = ApiManager.getInstance();

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
    }

    /** Signs up a user and leaves them signed in; returns the id. */
    private String user(String gender) throws Exception {
        return TestSupport.signUp(context, TestSupport.uniqueName(), gender).getString("userid");
    }

    private static Location at(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * Parses userid as a long so ids can be compared by order, which the recommendation walk
     * needs.
     */
    private static long id(JSONObject user) throws Exception {
        return Long.parseLong(user.getString("userid"));
    }

    @Test
    public void recommendationsRotateThroughTheOtherGender() throws Exception {
        // The female signs up first and the male second, so requests come from the male,
        // recommendations are female, and newest is the id the walk must reach.
        long newest = Long.parseLong(user("female"));
        user("male");
        long last = 0;
        JSONObject shown;
        // Each answer must be a female with an id above the last; the loop stops once it reaches
        // newest, and fails the assertion if the order breaks before then.
        do {
            shown = call(context, api::getRecommend);
            assertEquals("female", shown.getString("sex"));
            assertTrue("ascending ids until the newest", id(shown) > last);
            last = id(shown);
        } while (last != newest);
        // After the newest, the next answer is either empty or starts again from a lower id.
        shown = call(context, api::getRecommend);
        assertTrue(shown.length() == 0 || id(shown) < newest);
    }

    @Test
    public void likesCountBothWays() throws Exception {
        String liked = user("female");
        String liker = user("male");
        // Signed in as liker, so the like goes from liker to liked.
        call(context, p -> api.likePerson(liked, true, p));
        JSONObject seen = call(context, p -> api.getProfile(liked, p));
        // Seen by liker, liked's profile says like is true with likeMeCount 1, while liker's own
        // profile counts 1 in likeCount, one count on each side.
        assertTrue(seen.getBoolean("like"));
        assertEquals(1, seen.getInt("likeMeCount"));
        assertEquals(0, seen.getInt("likeCount"));
        JSONObject me = call(context, p -> api.getProfile(liker, p));
        assertEquals(1, me.getInt("likeCount"));
        assertEquals(0, me.getInt("likeMeCount"));

        // Unliking takes both counts back to 0.
        call(context, p -> api.likePerson(liked, false, p));
        seen = call(context, p -> api.getProfile(liked, p));
        assertFalse(seen.getBoolean("like"));
        assertEquals(0, seen.getInt("likeMeCount"));
        assertEquals(0, call(context, p -> api.getProfile(liker, p)).getInt("likeCount"));
    }

    @Test
    public void appointmentsNearestFirstAndFartherThanDistance() throws Exception {
        // Far out in the Pacific, where no other test puts its users
        double lat = 20, lng = -150;
        // Filled in order, so owners[1] is still null while the first owner sends a location.
        String[] owners = new String[2];
        for (int index = 0; index < 2; index++) {
            owners[index] = user("female");
            // ~111 km and ~22 km away; the farther one publishes first
            call(context, p -> api.getLocationDisplay(at(lat + (owners[1] == null ? 1 : 0.2), lng), p));
            // The lambda reads owners[1] when it runs: null on the first pass gives lat + 1, about
            // 111.2 km north, and set on the second gives lat + 0.2, about 22.2 km; each owner
            // sends a location before posting, and the distances asserted below rest on it.
            Appointment date = new Appointment();
            date.setType("Dinner");
            date.setWhen("Tonight");
            date.setContent("Dinner by the sea");
            date.setCountry("Nowhere");
            date.setCity("Sea");
            call(context, p -> api.addAppointments(date, p));
        }
        // A male signs in last, so he is the one browsing the female appointments.
        user("male");
        // Distance 0 with a location returns the items nearest first: owners[1] at about 22.2 km
        // before owners[0].
        JSONArray all = call(context, p -> api.loadAppointments("female", 0, at(lat, lng), p)).getJSONArray("items");
        assertEquals(owners[1], all.getJSONObject(0).getJSONObject("userinfo").getString("userid"));
        assertEquals(owners[0], all.getJSONObject(1).getJSONObject("userinfo").getString("userid"));
        assertEquals(22.2, all.getJSONObject(0).getDouble("distance"), 0.5);

        // Distance 50 keeps only items farther than 50 km, so the 22 km one drops out and the 111
        // km one leads; every item must still be female.
        JSONArray farther = call(context, p -> api.loadAppointments("female", 50, null, p)).getJSONArray("items");
        assertEquals(owners[0], farther.getJSONObject(0).getJSONObject("userinfo").getString("userid"));
        for (int index = 0; index < farther.length(); index++) {
            JSONObject item = farther.getJSONObject(index);
            assertTrue(item.getDouble("distance") > 50);
            assertEquals("female", item.getJSONObject("userinfo").getString("sex"));
        }
    }

    @Test
    public void placeIsTheNearestOfTheTable() throws Exception {
        user("male");
        // Before this user sends any location, a null location gives an empty city.
        JSONObject none = call(context, p -> api.getLocationDisplay(null, p));
        assertEquals("", none.getString("city"));
        // Buffalo, NY: Toronto is nearer than New York
        JSONObject place = call(context, p -> api.getLocationDisplay(at(42.89, -78.88), p));
        // From 42.89, -78.88 the nearest place in the table is Toronto, Canada.
        assertEquals("Canada", place.getString("country"));
        assertEquals("Toronto", place.getString("city"));
        // A later null location returns the same place found last, not an empty one.
        assertEquals(place.toString(), call(context, p -> api.getLocationDisplay(null, p)).toString());
    }

    @Test
    public void messagesNewerThanSince() throws Exception {
        // other signs up first, then sender, who is left signed in and sends both texts to other.
        JSONObject other = TestSupport.signUp(context, TestSupport.uniqueName(), "female");
        String sender = user("male");
        for (String text : new String[]{"first", "second"}) {
            call(context, p -> api.sendRemoteMessage(TestSupport.textTo(other.getString("userid"), text), p));
        }
        // A new female signs in; both texts are addressed to other, so she gets none.
        user("female");
        assertEquals(0, call(context, p -> api.getRemoteMessage(0, p)).getJSONArray("items").length());

        // Fetched as other, both texts arrive oldest first, with the sender's id in sender_info.
        JSONArray items = TestSupport.callAs(context, other, p -> api.getRemoteMessage(0, p)).getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("first", items.getJSONObject(0).getString("content"));
        assertEquals(sender, items.getJSONObject(0).getJSONObject("sender_info").getString("userId"));
        // since is the first message's sendAt, and only messages strictly newer come back, so only
        // second remains.
        long since = items.getJSONObject(0).getLong("sendAt");
        items = TestSupport.callAs(context, other, p -> api.getRemoteMessage(since, p)).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("second", items.getJSONObject(0).getString("content"));
    }
}
