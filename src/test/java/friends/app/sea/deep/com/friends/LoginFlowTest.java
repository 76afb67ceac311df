/*
 * Drives the sign-in form on LoginActivity. openSignIn switches to sign-in, fills in the nickname
 * and password, sets the privacy box and submits. After a logout, a correct sign-in stores the id,
 * name, gender and LOGINING status in LoginStore and opens the avatar screen. A wrong password
 * shows the server's message in a dialog. An empty nickname or an unchecked privacy box is
 * rejected with a dialog, and nothing is started.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;

import friends.app.sea.deep.com.friends.model.LoginStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.dialogMessage;
import static friends.app.sea.deep.com.friends.TestSupport.idleUntil;
import static friends.app.sea.deep.com.friends.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
    }

    private LoginActivity openSignIn(String name, String password, boolean privacy) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // textSignIn switches the form to sign-in mode before the fields are filled.
        activity.findViewById(R.id.textSignIn).performClick();
        ((EditText) activity.findViewById(R.id.editNickname)).setText(name);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        ((CheckBox) activity.findViewById(R.id.checkBoxPrivacy)).setChecked(privacy);
        activity.findViewById(R.id.buttonSubmit).performClick();
        return activity;
    }

    @Test
    public void signInStoresTheSessionAndOpensTheAvatarScreen() throws Exception {
        String name = TestSupport.uniqueName();
        String userId = TestSupport.signUp(context, name, "male").getString("userid");
        // The logout clears what signUp stored, so the values checked later must come from the
        // sign-in itself.
        LoginStore.getInstance().logout(context);

        LoginActivity activity = openSignIn(name, "secret1", true);
        // Sign-in answers asynchronously, so the test waits until an activity start is queued.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        nextStarted(activity, AvatarActivity.class);
        assertEquals(userId, LoginStore.getInstance().getUserId(context));
        assertEquals(name, LoginStore.getInstance().getName(context));
        // Gender was never typed into the form; it comes from the account, which was created as
        // male.
        assertEquals("male", LoginStore.getInstance().getGender(context));
        assertEquals(LoginStore.LOGINING, LoginStore.getInstance().getUserStatus(context));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        String name = TestSupport.uniqueName();
        TestSupport.signUp(context, name, "female");
        LoginStore.getInstance().logout(context);

        LoginActivity activity = openSignIn(name, "wrong-password", true);
        // A non-empty message is required, not just a dialog, before the text is compared.
        idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && !dialogMessage().equals(""));

        // The dialog shows the server's own error text for a bad password.
        assertEquals("Wrong password", dialogMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void formChecksComeBeforeTheServer() throws Exception {
        // There is no wait here, because these checks run before any request, so the dialog is
        // already showing.
        openSignIn("", "secret1", true);
        // input_null formatted with the nickname label names the field that was left empty.
        assertEquals(context.getString(R.string.input_null, context.getString(R.string.nickname)), dialogMessage());

        // With privacy unchecked, a filled form gets confirm_privacy and nothing is started.
        LoginActivity activity = openSignIn("somebody", "secret1", false);
        assertEquals(context.getString(R.string.confirm_privacy), dialogMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
