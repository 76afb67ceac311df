package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.model.LoginData;
import friends.app.sea.deep.com.friends.model.LoginStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static friends.app.sea.deep.com.friends.TestSupport.dialogMessage;
import static friends.app.sea.deep.com.friends.TestSupport.idleUntil;
import static friends.app.sea.deep.com.friends.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
    }

    /** Fills the default (sign-up) tab of a new install and submits it. */
    private LoginActivity submitForm(String name, String password, String confirm) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editNickname)).setText(name);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.editConfirmPassword)).setText(confirm);
        ((CheckBox) activity.findViewById(R.id.checkBoxPrivacy)).setChecked(true);
        activity.findViewById(R.id.buttonSubmit).performClick();
        return activity;
    }

    private GenderActivity pickGender(String name, int genderView) {
        Intent intent = nextStarted(submitForm(name, "secret1", "secret1"), GenderActivity.class);
        assertEquals(name, ((LoginData) intent.getSerializableExtra("intentData")).getName());
        GenderActivity activity = Robolectric.buildActivity(GenderActivity.class, intent).setup().get();
        if (genderView != 0) activity.findViewById(genderView).performClick();
        activity.findViewById(R.id.buttonSubmit).performClick();
        return activity;
    }

    @Test
    public void signUpLogsInWithTheChosenGenderAndOpensAvatarScreen() throws Exception {
        String name = TestSupport.uniqueName();
        GenderActivity activity = pickGender(name, R.id.imageFemale);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        nextStarted(activity, AvatarActivity.class);
        LoginStore store = LoginStore.getInstance();
        assertEquals(LoginStore.LOGINING, store.getUserStatus(context));
        assertEquals(name, store.getName(context));
        assertEquals("female", store.getGender(context));
        JSONObject profile = TestSupport.call(context,
                p -> ApiManager.getInstance().getProfile(store.getUserId(context), p));
        assertEquals(name, profile.getString("name"));
        assertEquals("female", profile.getString("sex"));
        // The server's "head" for a new account (none) is what LoginStore keeps.
        assertEquals(profile.optString("head", null), store.getAvatar(context));
    }

    @Test
    public void mistakesAreAnsweredBeforeOrByTheServer() throws Exception {
        LoginActivity form = submitForm("somebody", "secret1", "secret2");
        assertEquals(context.getString(R.string.confirm_password_different), dialogMessage());
        assertNull(shadowOf(form).getNextStartedActivity());

        String taken = TestSupport.uniqueName();
        TestSupport.signUp(context, taken, "male");
        LoginStore.getInstance().logout(context);
        LoginStore.getInstance().login(context, null, null, null);

        GenderActivity noGender = pickGender(taken, 0);
        assertEquals(context.getString(R.string.gender_select), dialogMessage());

        noGender.findViewById(R.id.imageMale).performClick();
        noGender.findViewById(R.id.buttonSubmit).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && dialogMessage().equals("This nickname is already taken"));
        assertNull(shadowOf(noGender).getNextStartedActivity());
    }
}
