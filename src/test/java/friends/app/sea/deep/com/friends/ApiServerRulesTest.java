/*
 * Checks how BaseResponseProcessor callbacks fire for the backend's answers. noting() builds a
 * processor bound to a LoginActivity that records each callback name into events and then
 * delegates to the base class, and waitEnd polls until end has been recorded. One test covers
 * refusals, first a taken name and then a forged token. Another covers the order of callbacks
 * around the loading dialog and the network error path. A third checks ApiManager's time and URL
 * display rules.
 */
package friends.app.sea.deep.com.friends;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.ApiResponse;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.LoginData;
import friends.app.sea.deep.com.friends.model.LoginStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import static friends.app.sea.deep.com.friends.TestSupport.dialogMessage;
import static friends.app.sea.deep.com.friends.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiServerRulesTest {

    private Context context;
    private Activity activity;
    /**
     * Callback names in order of arrival; cleared between requests within a test so each sequence
     * is asserted on its own.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** A screen's processor (with the loading dialog) that notes its lifecycle. */
    private BaseResponseProcessor noting() {
        return new BaseResponseProcessor(activity) {
            @Override public void before() { events.add("before"); super.before(); }
            // success records only and does not call the base method.
            @Override public void success(JSONObject data) { events.add("success"); }
            @Override public void error(ApiResponse response) { events.add("error"); super.error(response); }
            @Override public void error(JSONObject data) { events.add("refused"); super.error(data); }
            @Override public void errorAuth(JSONObject data) { events.add("auth"); super.errorAuth(data); }
            @Override public void end() { events.add("end"); super.end(); }
        };
    }

    /**
     * Each sequence asserted here finishes with end, so waiting for it covers success and every
     * kind of error alike.
     */
    private void waitEnd() throws Exception {
        idleUntil(() -> events.contains("end"));
    }

    @Test
    public void refusalsReachTheirCallbacks() throws Exception {
        String name = TestSupport.uniqueName();
        String userId = TestSupport.signUp(context, name, "male").getString("userid");

        LoginData taken = new LoginData();
        taken.setName(name);
        taken.setPassword("other12");
        taken.setGender("female");
        // Same name as the user just registered, so the server refuses it and error(JSONObject)
        // runs, showing the server's message in a dialog.
        ApiManager.getInstance().signup(taken, noting());
        waitEnd();
        assertEquals(Arrays.asList("before", "refused", "end"), events);
        assertEquals("This nickname is already taken", dialogMessage());

        events.clear();
        // Signs in locally with a token the server never issued; the next call comes back as an
        // auth failure, which clears the token, sets the status to REGISTERED and starts
        // LaunchActivity.
        LoginStore.getInstance().login(context, userId, "forged-token", name, null, "male");
        ApiManager.getInstance().getRecommend(noting());
        waitEnd();
        assertEquals(Arrays.asList("before", "auth", "end"), events);
        assertNull(LoginStore.getInstance().getToken(context));
        assertEquals(LoginStore.REGISTERED, LoginStore.getInstance().getUserStatus(context));
        TestSupport.nextStarted(activity, LaunchActivity.class);

        events.clear();
        // With the token now cleared, a further call still ends in errorAuth.
        ApiManager.getInstance().getProfile(userId, noting());
        waitEnd();
        assertEquals(Arrays.asList("before", "auth", "end"), events);
    }

    @Test
    public void lifecycleRunsBeforeAnswerEndWithTheLoadingDialog() throws Exception {
        String userId = TestSupport.signUp(context, TestSupport.uniqueName(), "female").getString("userid");
        // before runs during the call itself and shows the loading dialog; success and end arrive
        // only after idling, and the dialog is closed by then.
        ApiManager.getInstance().getProfile(userId, noting());
        assertEquals(Arrays.asList("before"), events);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitEnd();
        assertEquals(Arrays.asList("before", "success", "end"), events);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A request that fails before any answer (its content can't be read) takes the network
        // error path.
        events.clear();
        // The file is never written in the cache dir, so the upload cannot read a body.
        Uri missing = Uri.fromFile(new File(context.getCacheDir(), "missing.webp"));
        ApiManager.getInstance().upload(missing, noting());
        waitEnd();
        assertEquals(Arrays.asList("before", "error", "end"), events);
        assertEquals(context.getString(R.string.error_network), dialogMessage());
    }

    @Test
    public void displayRules() {
        ApiManager api = ApiManager.getInstance();
        long now = ShadowSystem.currentTimeMillis(); // the device's clock, which the framework's "today" follows
        // Three days back: 3 * 24 * 3600 is 259200 in int, and the multiplication by 1000L is done
        // in long, giving 259,200,000 ms, a moment that is not today.
        long earlier = now - 3 * 24 * 3600 * 1000L;
        // A moment from today shows as a clock time in the device's format, an older one as a
        // date.
        assertEquals(DateFormat.getTimeFormat(context).format(new Date(now)), api.getTimeDisplay(context, now));
        assertEquals(DateFormat.getDateFormat(context).format(new Date(earlier)), api.getTimeDisplay(context, earlier));

        // null stays null, an absolute URL is returned as is, and a path starting with a slash is
        // appended to the api_server string.
        assertNull(api.getStaticUrl(null));
        assertEquals("https://graph.example/p.jpg", api.getStaticUrl("https://graph.example/p.jpg"));
        assertEquals(context.getString(R.string.api_server) + "/files/7", api.getStaticUrl("/files/7"));
    }
}
