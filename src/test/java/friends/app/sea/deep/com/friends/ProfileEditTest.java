/*
 * Edits the signed-in user's profile from the account tab and follows the change back. It opens
 * the editor from the account page and fills the fields. One submit is rejected because the
 * introduction is too short; a second valid submit finishes the editor with RESULT_OK. The test
 * then checks the stored name, the server's birth date and the account page after home resumes.
 * `type` sets an EditText's text by id.
 */
package friends.app.sea.deep.com.friends;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.fragment.AccountFragment;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static friends.app.sea.deep.com.friends.TestSupport.dialogMessage;
import static friends.app.sea.deep.com.friends.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    private static void type(ProfileActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void editedProfileIsSavedAndShownOnTheAccountPage() throws Exception {
        Context context = TestSupport.setUp();
        String name = TestSupport.uniqueName();
        String me = TestSupport.signUp(context, name, "female").getString("userid");
        LoginStore.getInstance().setRefreshUserTime(context, System.currentTimeMillis());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // tab_4 shows the account fragment, which is then found among the fragment manager's
        // fragments.
        home.get().findViewById(R.id.tab_4).performClick();
        TestSupport.idleFor(0);
        View page = home.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AccountFragment).findFirst().get().getView();
        TextView textName = page.findViewById(R.id.textName);
        TextView textDescription = page.findViewById(R.id.textDescription);
        idleUntil(() -> name.equals(textName.getText().toString()));

        page.findViewById(R.id.layoutEdit).performClick();
        // The edit screen is built from the intent home started for a result, and home is paused
        // and stopped as it would be while covered.
        ProfileActivity edit = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(home.get()).getNextStartedActivityForResult().intent).setup().get();
        home.pause().stop();
        assertEquals(name, ((EditText) edit.findViewById(R.id.editNickname)).getText().toString());
        String newName = TestSupport.uniqueName();
        type(edit, R.id.editNickname, newName);
        type(edit, R.id.editIntroduction, "too short");
        // Focusing the birth field opens a date picker dialog, which is then the latest dialog.
        edit.findViewById(R.id.editBirth).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so month 4 is May and the saved birth is "1990-05-17".
        picker.getDatePicker().updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(0);
        type(edit, R.id.editCity, "Lyon");
        type(edit, R.id.editJob, "Baker");
        type(edit, R.id.editHeight, "175");
        // "too short" has 9 characters, one below the minimum of 10, so this submit shows the
        // input-minimum message instead of saving.
        edit.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(context.getString(R.string.input_min, context.getString(R.string.introduction), "10"), dialogMessage());

        type(edit, R.id.editIntroduction, "I bake bread at dawn.");
        edit.findViewById(R.id.buttonSubmit).performClick();
        idleUntil(edit::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(newName, LoginStore.getInstance().getName(context));
        Profile saved = new Profile(TestSupport.call(context, p -> ApiManager.getInstance().getProfile(me, p)));
        assertEquals("1990-05-17", saved.getBirth());

        // Restarting and resuming home makes the account page show the new name and a description
        // built as age, height and job.
        home.restart().resume();
        idleUntil(() -> newName.equals(textName.getText().toString()));
        assertEquals(saved.getAge() + " | 175cm | Baker", textDescription.getText().toString());
    }
}
