package friends.app.sea.deep.com.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.LoginData;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.util.IabHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the backend stand-in on the loopback port of the api_server setting, a
 * fresh app state for each test, and waiting for answers that come back through the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the backend once for the whole run and forgets the singletons a former test filled, as
     * a fresh install would have them.
     */
    public static Context setUp() throws Exception {
        try {
            BackendServer.start(18080);
        } catch (BindException alreadyRunning) {
            // started by an earlier test
        }
        renew(LoginStore.class, "instance");
        renew(DbHelper.class, "dbHelper");
        IabHelper.clearPaid();
        return RuntimeEnvironment.getApplication();
    }

    private static void renew(Class<?> type, String field) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, for work whose end shows nowhere. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String uniqueName() {
        return "user" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Signs up a new account through ApiManager and stores it in LoginStore, as GenderActivity
     * does; returns the answer's data.
     */
    public static JSONObject signUp(Context context, String name, String gender) throws Exception {
        LoginData data = new LoginData();
        data.setName(name);
        data.setPassword("secret1");
        data.setConfirmPassword("secret1");
        data.setGender(gender);
        final JSONObject[] answer = new JSONObject[1];
        ApiManager.getInstance().signup(data, new BaseResponseProcessor(context, false) {
            @Override
            public void success(JSONObject response) {
                answer[0] = response;
            }
        });
        idleUntil(() -> answer[0] != null);
        LoginStore.getInstance().login(context, answer[0].getString("userid"), answer[0].getString("token"),
                name, answer[0].optString("head", null), answer[0].getString("sex"));
        return answer[0];
    }

    /** Waits for the call and returns its data, failing on any error answer. */
    public static JSONObject call(Context context, ApiCall apiCall) throws Exception {
        final Object[] answer = new Object[1];
        apiCall.run(new BaseResponseProcessor(context, false) {
            @Override
            public void success(JSONObject response) {
                answer[0] = response;
            }

            @Override
            public void error(JSONObject data) {
                answer[0] = new AssertionError("error answer " + data);
            }

            @Override
            public void errorAuth(JSONObject data) {
                answer[0] = new AssertionError("refused session " + data);
            }
        });
        idleUntil(() -> answer[0] != null);
        if (answer[0] instanceof AssertionError) throw (AssertionError) answer[0];
        return (JSONObject) answer[0];
    }

    public interface ApiCall {
        void run(BaseResponseProcessor processor) throws Exception;
    }

    /** The message of the newest dialog on screen. */
    public static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** The next activity the given one started, checked to be of the expected class. */
    public static Intent nextStarted(Activity activity, Class<? extends Activity> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + " instead of " + expected.getName());
        }
        return intent;
    }
}
