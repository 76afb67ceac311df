/*
 * Shows an auto-advancing page carousel and decides whether to show the login buttons at all. On
 * every start afterLogin checks LoginStore for a stored session; if there is one it fetches the
 * profile and routes to HomeActivity or AvatarActivity, otherwise it reveals the login panel. The
 * Facebook button reuses an unexpired access token or runs Facebook login, then trades the
 * Facebook profile for a server session via signinWithFB. The other button opens LoginActivity for
 * a result. callbackManager is created in onCreate and must exist before onActivityResult forwards
 * Facebook results to it.
 */
package friends.app.sea.deep.com.friends;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import friends.app.sea.deep.com.friends.adapter.LaunchPageAdapter;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.ApiResponse;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.FbLoginData;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Profile;
import friends.app.sea.deep.com.friends.tool.ActivityManager;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.RemoteLog;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LaunchActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code used when starting HomeActivity and LoginActivity for a result, so their
     * closing result can be recognised in onActivityResult.
     */
    public static final int LAUNCH_REQUEST_CODE = 503;
    /**
     * When a child returns this code for LAUNCH_REQUEST_CODE, onActivityResult calls
     * onBackPressed, so this screen closes along with the child; LoginActivity sets it on back
     * press.
     */
    public static final int LAUNCH_RESULE_CLOSE_CODE = 504;

    private ViewPager viewPager;
    private View layoutLogin;
    private Button btnFacebook;
    private Button btnOther;

    /**
     * Created once in onCreate and cancelled in onDestroy.
     */
    private Timer timer;

    /**
     * Set only when Facebook login succeeds before a current profile exists; onDestroy stops it if
     * it is still set.
     */
    ProfileTracker profileTracker;
    /**
     * Receives activity results so that the FacebookCallback registered in authFacebook is
     * invoked.
     */
    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        layoutLogin = findViewById(R.id.layoutLogin);
        // Starts hidden so the login buttons do not appear before afterLogin has decided whether a
        // stored session can skip them.
        layoutLogin.setVisibility(View.GONE);

        btnFacebook = findViewById(R.id.btnFacebook);
        btnOther = findViewById(R.id.btnOther);
        btnFacebook.setOnClickListener(this);
        btnOther.setOnClickListener(this);

        // 设置ViewPager，并自动滚动
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new LaunchPageAdapter(this));

        // Pages advance every 5000 ms after a 5000 ms delay. The timer thread cannot touch views,
        // so each tick is posted to the main looper. onDestroy cancels the timer.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Each tick moves one page past the current one; LaunchPageAdapter's
                            // count is Integer.MAX_VALUE, so there is always a next page.
                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                        }
                    });
                }
            }, 5000, 5000);
        }

        // 设置Facebook
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the carousel timer so no further page ticks are posted after the activity is
        // gone.
        timer.cancel();
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back from a child screen checks the stored session again
        // and may route onward again.
        afterLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login result would never reach the callback
        // registered in authFacebook.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LAUNCH_REQUEST_CODE && resultCode == LAUNCH_RESULE_CLOSE_CODE) {
            onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnFacebook:
                RemoteLog.logEvent(this, RemoteLog.Event.login_click_facebook);
                loginWithFacebook();
                break;
            case R.id.btnOther:
                RemoteLog.logEvent(this, RemoteLog.Event.login_click_other);
                loginWithOther();
                break;
        }
    }

    // 自动登陆
    private void afterLogin() {
        // Hidden first so a repeated onStart does not leave the buttons showing while the profile
        // request is in flight.
        layoutLogin.setVisibility(View.GONE);
        // Only a stored id and token count as a session; anything else shows the login panel.
        if (LoginStore.getInstance().getUserStatus(this) == LoginStore.LOGINING) {
            // No loading dialog here; every failure path shows the login panel again.
            ApiManager.getInstance().getProfile(LoginStore.getInstance().getUserId(this), new BaseResponseProcessor(this, false) {
                @Override
                public void success(JSONObject response) {
                    Profile profile = new Profile(response);

                    // 保存登录状态
                    LoginStore.getInstance().login(LaunchActivity.this, LoginStore.getInstance().getUserId(LaunchActivity.this), LoginStore.getInstance().getToken(LaunchActivity.this),
                            profile.getName(), profile.getAvatar(), profile.getGender());

                    // 如果已经设置过头像，则进入首页
                    if (profile.getAvatar() != null && !profile.getAvatar().isEmpty()) {
                        // Started for a result with the "close" extra; if HomeActivity returns
                        // LAUNCH_RESULE_CLOSE_CODE, this screen backs out too.
                        ActivityTransitioner.startForResult(LaunchActivity.this, HomeActivity.class, LAUNCH_REQUEST_CODE, "close");

                    } else {
                        // 设置头像
                        ActivityTransitioner.start(LaunchActivity.this, AvatarActivity.class);
                    }
                }

                @Override
                public void errorAuth(JSONObject response) {
                    // A rejected session falls back to the login panel; the stored id and token
                    // are not cleared here.
                    layoutLogin.setVisibility(View.VISIBLE);
                }

                @Override
                public void error(ApiResponse response) {
                    super.error(response);
                    layoutLogin.setVisibility(View.VISIBLE);
                }

                @Override
                public void error(JSONObject error) {
                    super.error(error);
                    layoutLogin.setVisibility(View.VISIBLE);
                }
            });

        } else {
            layoutLogin.setVisibility(View.VISIBLE);
        }
    }

    // 验证Facebook的账号信息
    private void authFB(com.facebook.Profile profile) {
        // The profile picture URI is requested at 300 by 300 pixels and sent with the Facebook id
        // and name.
        FbLoginData loginData = new FbLoginData(profile.getId(), profile.getName(), profile.getProfilePictureUri(300, 300));
        ApiManager.getInstance().signinWithFB(loginData, new BaseResponseProcessor(this) {
            @Override
            public void success(JSONObject response) {
                RemoteLog.logEvent(LaunchActivity.this, RemoteLog.Event.login_auth_facebook_success);
                String userid, token, name, avatar, gender;
                // The server reply supplies the session (userid, token) and the profile fields
                // name, sex and head used for routing below.
                userid = getString(response, "userid");
                token = getString(response, "token");
                name = getString(response, "name");
                gender = getString(response, "sex");
                avatar = getString(response, "head");
                // The session is stored before any screen is opened, so the next screen can read
                // it from LoginStore.
                LoginStore.getInstance().login(LaunchActivity.this, userid, token, name, avatar, gender);

                // 设置性别
                if (gender == null || gender.isEmpty()) {
                    ActivityTransitioner.start(LaunchActivity.this, GenderSettingActivity.class);

                } else {
                    if (avatar == null || avatar.isEmpty()) {
                        // 设置头像, 并关闭Launch页
                        ActivityTransitioner.start(LaunchActivity.this, AvatarActivity.class);
                        // Called right after starting AvatarActivity, so the activities tracked by
                        // ActivityManager close behind it.
                        ActivityManager.finishAllActivity();

                    } else {
                        // 进入首页
                        ActivityTransitioner.startForResult(LaunchActivity.this, HomeActivity.class, LAUNCH_REQUEST_CODE, "close");
                    }
                }
            }
        });
    }

    private void loginWithFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A null or expired token counts as logged out and goes through the full Facebook login
        // instead.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

        if (isLoggedIn) {
            authFB(com.facebook.Profile.getCurrentProfile());

        } else {
            authFacebook();
        }
    }

    // 通知Facebook授权
    private void authFacebook() {
        // Hidden while the Facebook login UI is up; onCancel and onError make it visible again.
        layoutLogin.setVisibility(View.GONE);
        LoginManager.getInstance().logInWithReadPermissions(LaunchActivity.this, Arrays.asList("public_profile"));
        // The result arrives later through onActivityResult and callbackManager, so registering
        // just after launching login still catches it.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        com.facebook.Profile profile = com.facebook.Profile.getCurrentProfile();
                        // Right after login the Facebook profile may not be loaded yet; the
                        // tracker waits for the first profile change, stops itself, then calls
                        // authFB with the new profile.
                        if (profile == null) {
                            profileTracker = new ProfileTracker() {
                                @Override
                                protected void onCurrentProfileChanged(com.facebook.Profile oldProfile, com.facebook.Profile newProfile) {
                                    profileTracker.stopTracking();
                                    authFB(newProfile);
                                }
                            };
                        } else {
                            authFB(profile);
                        }
                    }

                    @Override
                    public void onCancel() {
                        layoutLogin.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        layoutLogin.setVisibility(View.VISIBLE);

                    }
                });
    }

    private void loginWithOther() {
        // Started for a result so that backing out of LoginActivity, which sets
        // LAUNCH_RESULE_CLOSE_CODE, closes this screen too.
        ActivityTransitioner.startForResult(this, LoginActivity.class, LAUNCH_REQUEST_CODE, "close");
    }

}
