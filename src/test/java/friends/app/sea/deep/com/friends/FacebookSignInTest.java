/*
 * Checks signing in with Facebook from LaunchActivity against the server. The test sets a fake
 * access token and profile in the SDK, and setUp first starts the SDK through its init provider. A
 * new account is expected to save the Facebook name and picture and to go to
 * GenderSettingActivity. After a gender is saved, a second sign-in with the same Facebook id must
 * return the same user and go straight to HomeActivity.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.FacebookInitProvider;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.model.LoginStore;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.call;
import static friends.app.sea.deep.com.friends.TestSupport.idleUntil;
import static friends.app.sea.deep.com.friends.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
        // A phone starts the SDK through the manifest's FacebookInitProvider.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    private void clickFacebook(LaunchActivity activity) throws Exception {
        activity.findViewById(R.id.btnFacebook).performClick();
        // The sign-in talks to the server before it starts the next screen, so the test waits for
        // that start.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void newAccountSetsGenderThenGoesHome() throws Exception {
        // A nanoTime id is unique for each run, so the server sees a new Facebook account.
        String fbId = String.valueOf(System.nanoTime());
        // The token expires one hour (3,600,000 ms) from now.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", FacebookSdk.getApplicationId(), fbId,
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000), null, null));
        Profile profile = new Profile(fbId, "Ann", null, "Lee", "Ann Lee", null);
        Profile.setCurrentProfile(profile);
        // The 300×300 picture URI is the value expected both in LoginStore and as the server's
        // "head".
        String picture = profile.getProfilePictureUri(300, 300).toString();

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        clickFacebook(activity);
        // A new account has no gender yet, so the next screen must be GenderSettingActivity.
        nextStarted(activity, GenderSettingActivity.class);
        LoginStore store = LoginStore.getInstance();
        assertEquals("Ann Lee", store.getName(context));
        assertEquals(picture, store.getAvatar(context));
        assertNull(store.getGender(context));
        JSONObject me = call(context, p -> ApiManager.getInstance().getProfile(store.getUserId(context), p));
        assertEquals(picture, me.getString("head"));

        // The same Facebook account, now with a gender, signs in to the same user and goes home.
        call(context, p -> ApiManager.getInstance().saveGender("female", p));
        clickFacebook(activity);
        nextStarted(activity, HomeActivity.class);
        // The second sign-in must find the same user id instead of creating another account.
        assertEquals(me.getString("userid"), store.getUserId(context));
        assertEquals("female", store.getGender(context));
    }
}
