/*
 * Signs a user up, picks a gender on the gender screen and submits it, then checks where the app
 * goes next and what gender both the server profile and LoginStore hold. choose drives the screen,
 * and serverGender reads the stored user's profile back from the server. The test runs twice in
 * order: first with no avatar stored and then after setAvatar, so the next screen changes from
 * AvatarActivity to HomeActivity.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.model.LoginStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.call;
import static friends.app.sea.deep.com.friends.TestSupport.idleUntil;
import static friends.app.sea.deep.com.friends.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GenderSettingTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
    }

    /**
     * Clicks the gender image and then submit. It idles the looper until an activity start is
     * queued, because the save finishes asynchronously.
     */
    private GenderSettingActivity choose(int genderView) throws Exception {
        GenderSettingActivity activity = Robolectric.buildActivity(GenderSettingActivity.class).setup().get();
        activity.findViewById(genderView).performClick();
        activity.findViewById(R.id.buttonSubmit).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    /**
     * Returns the "sex" field of the stored user's server profile, so the check covers what was
     * saved remotely as well as locally.
     */
    private String serverGender() throws Exception {
        String id = LoginStore.getInstance().getUserId(context);
        return call(context, p -> ApiManager.getInstance().getProfile(id, p)).getString("sex");
    }

    @Test
    public void savesGenderThenOpensAvatarOrHome() throws Exception {
        TestSupport.signUp(context, TestSupport.uniqueName(), "female");
        // The account was created as female and male is picked here, so a matching value afterward
        // shows the change was saved.
        GenderSettingActivity noAvatar = choose(R.id.imageMale);
        nextStarted(noAvatar, AvatarActivity.class);
        assertTrue(noAvatar.isFinishing());
        assertEquals("male", serverGender());
        assertEquals("male", LoginStore.getInstance().getGender(context));

        // Once an avatar path is stored, the same submit leads to HomeActivity instead of the
        // avatar screen.
        LoginStore.getInstance().setAvatar(context, "/files/1");
        nextStarted(choose(R.id.imageFemale), HomeActivity.class);
        assertEquals("female", serverGender());
    }
}
