/*
 * Feeds Firebase messaging intents to the manifest's messaging service and checks what each kind
 * does. A notification payload posts a notification that opens home, and a data payload of kind
 * "message" fetches and stores new chat messages. The same data push with a token the server
 * refuses signs the user out to the launch screen. A new device token is sent to the server only
 * while signed in. `deliver` checks the manifest resolution before starting the service with the
 * intent.
 */
package friends.app.sea.deep.com.friends;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.db.DBTableMessage;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.service.RemoteMessagingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static friends.app.sea.deep.com.friends.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
    }

    /** Hands the intent to the service the manifest names for push messages, as the system does. */
    private void deliver(Intent intent) {
        ResolveInfo info = context.getPackageManager().resolveService(new Intent(
                FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName()), 0);
        assertEquals(RemoteMessagingService.class.getName(), info.serviceInfo.name);
        Robolectric.buildService(RemoteMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void notificationPayloadShowsANotificationThatOpensHome() {
        // The gcm.notification title and body extras must become the notification's title and text
        // under id 0.
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("gcm.notification.title", "New like").putExtra("gcm.notification.body", "Ann likes you"));

        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertEquals("New like", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann likes you", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dataPayloadFetchesAndStoresTheNewMessages() throws Exception {
        JSONObject b = signUp(context, uniqueName(), "female");
        String a = signUp(context, uniqueName(), "male").getString("userid");
        // b sends a message to a on the server, so the data push has one message to fetch.
        callAs(context, b, p -> ApiManager.getInstance().sendRemoteMessage(textTo(a, "pushed text"), p));
        TestSupport.setUp(); // the push starts the process: no screen has opened the database

        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("kind", "message"));

        DBTableMessage stored = DbHelper.getInstance().getDbTableMessage();
        idleUntil(() -> !stored.findLastMessages(context).isEmpty());
        assertEquals("pushed text", stored.findLastMessages(context).get(0).getValue());
        // The stored message must carry the group id that DbHelper derives for the pair a and b.
        assertEquals(DbHelper.getInstance().getGroupId(a, b.getString("userid")),
                stored.findLastMessages(context).get(0).getGroupId());
    }

    @Test
    public void dataPushWithARefusedSessionSignsOutToTheLaunchScreen() throws Exception {
        JSONObject me = signUp(context, uniqueName(), "male");
        // Signs in locally with the real user id but a token the server does not accept, so the
        // data push's fetch is refused.
        LoginStore.getInstance().login(context, me.getString("userid"), "stale-token", "x", null, "male");

        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("kind", "message"));

        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Signing out must clear the stored token as well as open the launch screen.
        assertNull(LoginStore.getInstance().getToken(context));
    }

    @Test
    public void newTokenReachesTheServer() throws Exception {
        String a = signUp(context, uniqueName(), "male").getString("userid");

        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "device-7"));

        // Polls the server's profile until its pushToken field equals the new device token.
        idleUntil(() -> "device-7".equals(
                call(context, p -> ApiManager.getInstance().getProfile(a, p)).optString("pushToken")));
    }

    @Test
    public void newTokenWhileSignedOutOpensNothing() throws Exception {
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "device-8"));

        // Idles for two seconds so any delayed work can run before checking that no screen was
        // started.
        idleFor(2000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
