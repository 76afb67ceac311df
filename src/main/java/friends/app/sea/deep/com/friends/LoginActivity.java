/*
 * Runs a single form that switches between sign-in and sign-up. The mode starts as sign-up when
 * LoginStore reports UNKNOW, otherwise as sign-in, and setupView keeps the tab underlines, the
 * confirm field and the submit label in step with it. Submit hides the keyboard and validates,
 * then either hands LoginData to GenderActivity (sign-up) or calls signin, stores the session and
 * opens AvatarActivity or HomeActivity while finishing tracked activities. Back press returns
 * LAUNCH_RESULE_CLOSE_CODE to LaunchActivity.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.LoginData;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.tool.ActivityManager;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.FormVerifier;
import friends.app.sea.deep.com.friends.tool.MessageDialog;
import friends.app.sea.deep.com.friends.tool.RemoteLog;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * True means sign-up: the confirm field is shown, validated and sent on to GenderActivity. It
     * is changed only through setupView.
     */
    private boolean isSignUp = false;

    private TextView textSignIn;
    private View lineSignIn;
    private TextView textSignUp;
    private View lineSignUp;
    private EditText editNickname;
    private EditText editPassword;
    private TextView textConfirmPassword;
    private EditText editConfirmPassword;
    private CheckBox checkBoxPrivacy;
    private TextView textPrivacy;
    private Button buttonSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        textSignIn = findViewById(R.id.textSignIn);
        lineSignIn = findViewById(R.id.lineSignIn);
        textSignUp = findViewById(R.id.textSignUp);
        lineSignUp = findViewById(R.id.lineSignUp);
        editNickname = findViewById(R.id.editNickname);
        editPassword = findViewById(R.id.editPassword);
        textConfirmPassword = findViewById(R.id.textConfirmPassword);
        editConfirmPassword = findViewById(R.id.editConfirmPassword);
        checkBoxPrivacy = findViewById(R.id.checkBoxPrivacy);
        textPrivacy = findViewById(R.id.textPrivacy);
        buttonSubmit = findViewById(R.id.buttonSubmit);

        textSignIn.setOnClickListener(this);
        textSignUp.setOnClickListener(this);
        textPrivacy.setOnClickListener(this);
        buttonSubmit.setOnClickListener(this);

        // 初始化界面
        setupView(LoginStore.getInstance().getUserStatus(this) == LoginStore.UNKNOW);

        // Registered so that ActivityManager.finishAllActivity after a sign-in also closes this
        // screen.
        ActivityManager.addActivity(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textSignIn:
                clickSignIn();
                break;
            case R.id.textSignUp:
                clickSignUp();
                break;
            case R.id.textPrivacy:
                clickTextPrivacy();
                break;
            case R.id.buttonSubmit:
                clickSubmit();
                break;
            default:
                break;
        }
    }

    private boolean isSignUp() {
        return isSignUp;
    }

    /**
     * Example: true shows the sign-up underline, makes the sign-in underline INVISIBLE (still
     * taking space), shows the confirm label and field, and labels the button "next" because
     * sign-up continues on another screen; false removes the confirm views with GONE.
     */
    private void setupView(boolean isSignUp) {
        this.isSignUp = isSignUp;
        lineSignIn.setVisibility(isSignUp() ? View.INVISIBLE : View.VISIBLE);
        lineSignUp.setVisibility(isSignUp() ? View.VISIBLE : View.INVISIBLE);
        textConfirmPassword.setVisibility(isSignUp() ? View.VISIBLE : View.GONE);
        editConfirmPassword.setVisibility(isSignUp() ? View.VISIBLE : View.GONE);
        buttonSubmit.setText(isSignUp() ? R.string.next : R.string.ok);
    }

    private void clickSignIn() {
        setupView(false);
    }

    private void clickSignUp() {
        setupView(true);
    }

    private void clickTextPrivacy() {
        ActivityTransitioner.start(this, WebActivity.class, getString(R.string.privacy));
    }

    private boolean check() {
        FormVerifier fv = new FormVerifier();
        // Nickname takes 3 to 50 characters and password 6 to 50; the confirm field is checked
        // only in sign-up mode.
        fv.addElement(R.string.nickname, editNickname, 3, 50);
        fv.addElement(R.string.password, editPassword, 6, 50);
        if (isSignUp()) {
            fv.addElement(R.string.confirm_password, editConfirmPassword, 6, 50);
        }

        boolean flag = fv.checkNull(this);

        // The later checks run only while flag is still true, so at most one of the privacy and
        // mismatch dialogs appears, and only after the field checks pass.
        if (flag && !checkBoxPrivacy.isChecked()) {
            MessageDialog.showMessage(this, getString(R.string.confirm_privacy));
            flag = false;
        }

        if (flag && isSignUp()) {
            // Exact string match: "abc123" against "abc1234" fails and blocks the submit.
            if (!editPassword.getText().toString().equals(editConfirmPassword.getText().toString())) {
                MessageDialog.showMessage(this, getString(R.string.confirm_password_different));
                flag = false;
            }
        }

        return flag;
    }

    private void submit() {
        LoginData loginData = new LoginData();
        loginData.setName(editNickname.getText().toString());
        loginData.setPassword(editPassword.getText().toString());
        if (isSignUp()) {
            RemoteLog.logEvent(this, RemoteLog.Event.login_signup);
            // Sign-up sends no request here; the filled LoginData, including the confirm password,
            // goes to GenderActivity.
            loginData.setConfirmPassword(editConfirmPassword.getText().toString());
            ActivityTransitioner.start(this, GenderActivity.class,loginData);

        } else {
            RemoteLog.logEvent(this, RemoteLog.Event.login_signin);
            signIn(loginData);
        }
    }

    // 登录
    private void signIn(LoginData loginData) {
        ApiManager.getInstance().signin(loginData, new BaseResponseProcessor(this) {
            @Override
            public void success(JSONObject response) {
                RemoteLog.logEvent(LoginActivity.this, RemoteLog.Event.login_signin_success);
                String userid, token, name, avatar, gender;
                userid = getString(response, "userid");
                token = getString(response, "token");
                name = getString(response, "name");
                avatar = getString(response, "head");
                gender = getString(response, "sex");
                // The session is stored before navigating, so the next screens find it in
                // LoginStore.
                LoginStore.getInstance().login(LoginActivity.this,userid, token, name, avatar, gender);

                // A missing or empty head goes to AvatarActivity, anything else to HomeActivity;
                // both paths finish the tracked activities, this one included.
                if (avatar == null || avatar.isEmpty()) {
                    // 设置头像, 并关闭Launch页
                    ActivityTransitioner.start(LoginActivity.this, AvatarActivity.class);
                    ActivityManager.finishAllActivity();

                } else {
                    // 进入首页
                    ActivityTransitioner.start(LoginActivity.this, HomeActivity.class);
                    ActivityManager.finishAllActivity();
                }
            }
        });
    }

    private void clickSubmit() {
        hideSoftInput();
        if (check()) {
            submit();
        }
    }

    private void hideSoftInput() {
        // If the input service is unavailable, the keyboard is simply left as it is.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(buttonSubmit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onBackPressed() {
        // The result code is set before super.onBackPressed finishes the activity, so
        // LaunchActivity receives it and backs out as well.
        setResult(LaunchActivity.LAUNCH_RESULE_CLOSE_CODE);
        super.onBackPressed();
    }
}
