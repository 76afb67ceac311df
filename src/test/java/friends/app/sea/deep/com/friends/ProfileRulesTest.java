/*
 * Checks the profile model's derived values: age from a birth date, how JSON is read, the
 * completion percent, the summary line and the distance text. `born` builds a profile whose birth
 * date lies a given number of years and days from today, so the age checks work on any run day.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;

import friends.app.sea.deep.com.friends.model.Profile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    /**
     * Goes back yearsAgo years from today, shifts by dayOffset days and stores the result as
     * yyyy-MM-dd.
     */
    private static Profile born(int yearsAgo, int dayOffset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -yearsAgo);
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        Profile profile = new Profile();
        profile.setBirth(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()));
        return profile;
    }

    @Test
    public void ageDescriptionPercentDistanceAndReading() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With the birthday today the age is 30; a birthday one day ahead has not come yet this
        // year, so the age is 29.
        assertEquals(30, born(30, 0).getAge());
        assertEquals(29, born(30, 1).getAge());
        Profile profile = new Profile();
        profile.setBirth("31/12/1990");
        // A birth date not in yyyy-MM-dd form gives age 0.
        assertEquals(0, profile.getAge());

        // absent and null keys stay unset; a set of the nine parts gives the percent
        Profile read = new Profile(new JSONObject("{\"userid\":\"9\",\"name\":\"Ann\",\"job\":null,\"height\":160,"
                + "\"photos\":[\"/files/1\"],\"distance\":0.35}"));
        assertEquals("9", read.getId());
        assertNull(read.getJob());
        assertNull(read.getBirth());
        assertEquals("/files/1", read.getPrimaryPhoto());
        // Name, height and photos are 3 of the nine parts, and 3/9 shows as "33%"; userid and
        // distance do not count.
        assertEquals("33%", read.getPercent());
        assertEquals("160cm", read.getDescription(context));
        // Distance is in km: 0.35 shows as "350m".
        assertEquals("350m", read.getStrDistance());

        Profile empty = new Profile(new JSONObject());
        assertNull(empty.getPrimaryPhoto());
        assertEquals("0%", empty.getPercent());
        assertEquals("", empty.getDescription(context));
        assertEquals("", empty.getStrDistance());
        empty.setDistance(12.46);
        // From 1 km up, distance shows in km with one decimal, so 12.46 gives "12.5km".
        assertEquals("12.5km", empty.getStrDistance());

        // Born 25 years and one day ago, the birthday has passed, so the age is 25; all nine parts
        // are then set for 100%.
        Profile full = born(25, -1);
        full.setName("Bo");
        full.setGender("male");
        full.setAvatar("/files/2");
        full.setJob("Cook");
        full.setLocation("Rome");
        full.setIntroduction("Hello there");
        full.setHeight(181);
        full.getPhotos().add("/files/3");
        assertEquals("100%", full.getPercent());
        assertEquals("25 | 181cm | Cook", full.getDescription(context));
    }
}
