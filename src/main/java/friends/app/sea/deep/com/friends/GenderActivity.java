/*
 * Lets the user pick a gender by tapping a male or a female image, then completes signup with it.
 * Each tap stores "male" or "female" in gender and swaps both drawables so only the chosen image
 * shows as enabled. Submit first runs check(), then puts the gender into the LoginData passed in
 * the launch intent and sends it through ApiManager.signup. On success it stores the returned
 * account in LoginStore, opens AvatarActivity and calls ActivityManager.finishAllActivity.
 * GenderSettingActivity overrides clickSubmit but keeps this selection logic.
 */
package friends.app.sea.deep.com.friends;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.LoginData;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.tool.ActivityManager;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.MessageDialog;
import friends.app.sea.deep.com.friends.tool.RemoteLog;

import org.json.JSONObject;

public class GenderActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Null until either image is tapped, then "male" or "female"; it is protected so
     * GenderSettingActivity can send the same value.
     */
    protected String gender;
    private ImageView imageReturn;
    private ImageView imageMale;
    private ImageView imageFemale;
    private Button buttonSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender);
        imageReturn = findViewById(R.id.imageReturn);
        imageMale = findViewById(R.id.imageMale);
        imageFemale = findViewById(R.id.imageFemale);
        buttonSubmit = findViewById(R.id.buttonSubmit);
        // All four views share this listener, and onClick tells them apart by view id.
        imageReturn.setOnClickListener(this);
        imageMale.setOnClickListener(this);
        imageFemale.setOnClickListener(this);
        buttonSubmit.setOnClickListener(this);
        // Adds this screen to ActivityManager, whose finishAllActivity runs after a successful
        // signup.
        ActivityManager.addActivity(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageReturn:
                // The return icon and the back key both leave through ActivityTransitioner.finish.
                ActivityTransitioner.finish(this);
                break;
            case R.id.imageMale:
                clickImageMale();
                break;
            case R.id.imageFemale:
                clickImageFemale();
                break;
            case R.id.buttonSubmit:
                clickSubmit();
                break;
            default:
                break;
        }
    }

    /**
     * Tapping the same image again only repeats the same state, so the selection cannot be cleared
     * once made.
     */
    private void clickImageMale() {
        gender = "male";
        imageMale.setImageResource(R.drawable.male);
        imageFemale.setImageResource(R.drawable.female_disable);
    }

    private void clickImageFemale() {
        gender = "female";
        imageMale.setImageResource(R.drawable.male_disable);
        imageFemale.setImageResource(R.drawable.female);
    }

    /**
     * Shows a prompt and returns false when no gender has been chosen yet.
     */
    public boolean check() {
        if (gender==null) {
            MessageDialog.showMessage(this, getString(R.string.gender_select));
            return false;
        }
        return true;
    }

    /**
     * Public so GenderSettingActivity can replace the submit path while keeping the click dispatch
     * and check(). It needs the launching screen to have put a LoginData under
     * ActivityTransitioner.INTENT_DATA.
     */
    public void clickSubmit() {
        if (!check()) return;
        LoginData data = (LoginData) getIntent().getSerializableExtra(ActivityTransitioner.INTENT_DATA);
        data.setGender(gender);
        submit(data);
    }

    private void submit(LoginData data) {
        ApiManager.getInstance().signup(data, new BaseResponseProcessor(this) {
            @Override
            public void success(JSONObject responseJSON) {
                RemoteLog.logEvent(GenderActivity.this, RemoteLog.Event.login_signup_success);
                String userId = getString(responseJSON, "userid");
                final String token = getString(responseJSON, "token");
                String name = getString(responseJSON, "name");
                String avatar = getString(responseJSON, "head");
                // This local hides the gender field, so LoginStore receives the server's "sex"
                // value rather than the value picked on this screen.
                String gender = getString(responseJSON, "sex");
                LoginStore.getInstance().login(GenderActivity.this, userId, token, name, avatar, gender);
                // The next screen is started before finishAllActivity is called.
                ActivityTransitioner.start(GenderActivity.this, AvatarActivity.class);
                ActivityManager.finishAllActivity();

            }

        });
    }

    @Override
    public void onBackPressed() {
        ActivityTransitioner.finish(this);
    }
}
