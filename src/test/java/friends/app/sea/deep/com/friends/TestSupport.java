package friends.app.sea.deep.com.friends;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import cn.jiguang.imui.commons.models.IMessage;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.Appointment;
import friends.app.sea.deep.com.friends.model.LoginData;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Message;
import friends.app.sea.deep.com.friends.util.IabHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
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

    /** Runs the call as another account (signUp's answer), then goes back. */
    public static JSONObject callAs(Context context, JSONObject user, ApiCall apiCall) throws Exception {
        LoginStore store = LoginStore.getInstance();
        String id = store.getUserId(context), token = store.getToken(context), name = store.getName(context);
        store.login(context, user.getString("userid"), user.getString("token"), user.getString("name"));
        try {
            return call(context, apiCall);
        } finally {
            store.login(context, id, token, name);
        }
    }

    /** A text message to targetId, to send. */
    public static Message textTo(String targetId, String text) {
        Message message = new Message();
        message.setTargetId(targetId);
        message.setStyle(IMessage.MessageType.SEND_TEXT.name());
        message.setValue(text);
        return message;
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

    /** A GPS fix at the place. */
    public static Location place(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** A place at sea far from the stand-in's cities, drawn anew for each test. */
    public static Location placeAtSea() {
        return place(-60 + Math.random() * 20, -180 + Math.random() * 100);
    }

    /**
     * Signs up a user of the gender whose location reaches the server as the app's location
     * lookup sends it, and publishes an appointment with the plan as that user; returns its id.
     */
    public static String publishAppointment(Context context, String gender, Location location, String plan)
            throws Exception {
        signUp(context, uniqueName(), gender);
        call(context, processor -> ApiManager.getInstance().getLocationDisplay(location, processor));
        Appointment appointment = new Appointment();
        appointment.setType("Coffee");
        appointment.setWhen("Today");
        appointment.setCountry("Chile");
        appointment.setCity("Arica");
        appointment.setContent(plan);
        return call(context, processor -> ApiManager.getInstance().addAppointments(appointment, processor)).getString("id");
    }

    /**
     * HomeActivity on its appointments tab (tab_2), with the location permission granted and, when
     * a location is given, a GPS fix there; the daily gift was taken today, so it doesn't open.
     */
    public static ActivityController<HomeActivity> openDates(Location location) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        LoginStore.getInstance().setRefreshUserTime(context, System.currentTimeMillis());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.tab_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The list of the appointment page of that class, waiting until the page exists. */
    public static RecyclerView dateList(HomeActivity home, Class<? extends Fragment> page) throws Exception {
        final RecyclerView[] list = new RecyclerView[1];
        idleUntil(() -> {
            for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
                for (Fragment fragment : tab.getChildFragmentManager().getFragments()) {
                    if (page.isInstance(fragment) && fragment.getView() != null) {
                        list[0] = fragment.getView().findViewById(R.id.recyclerViewPersion);
                    }
                }
            }
            return list[0] != null;
        });
        return list[0];
    }

    /**
     * Draws the screen frame by frame for 0.64 s of clock time, as a device does; Robolectric
     * draws no frames itself, so a ViewPager's scroll would never settle.
     */
    public static void drawFrames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }
}
