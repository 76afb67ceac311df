/*
 * Checks how incoming chat messages are fetched, saved and announced, first by calling the refresh
 * directly and then through the bound service's own polling. `appInForeground` sets the process
 * importance the app sees, and that decides whether a fetch posts a notification. Both users sign
 * up on the server, and messages are sent acting as b. Results are read back from the local
 * message table, the shadow notification manager and the application's broadcast list.
 */
package friends.app.sea.deep.com.friends;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.db.DBTableMessage;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.Message;
import friends.app.sea.deep.com.friends.service.MessageGotService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import static friends.app.sea.deep.com.friends.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagePollingTest {

    /**
     * Makes the app's own process the only entry the shadow activity manager reports, with
     * foreground or cached importance, so code that checks process importance sees the wanted
     * state.
     */
    private static void appInForeground(Context context, boolean foreground) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(context.getPackageName(), 0, null);
        info.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    @Test
    public void boundServicePollsNewerMessagesSavesNotifiesAndBroadcasts() throws Exception {
        Context context = TestSupport.setUp();
        JSONObject b = signUp(context, uniqueName(), "female");
        String a = signUp(context, uniqueName(), "male").getString("userid");
        DbHelper.getInstance().createTable();
        DBTableMessage stored = DbHelper.getInstance().getDbTableMessage();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Sends "first" from b to a on the server, acting as b, so the next refresh has one new
        // message to fetch.
        callAs(context, b, p -> ApiManager.getInstance().sendRemoteMessage(textTo(a, "first"), p));

        // in the foreground: saved and broadcast, not notified
        appInForeground(context, true);
        // `call` waits for the refresh's processor result, so the table and broadcasts can be
        // checked right after it.
        call(context, p -> MessageGotService.refreshRemoteMessage(context, p));
        Message first = stored.findLastMessages(context).get(0);
        assertEquals("first", first.getValue());
        // In the foreground no notification may be posted, so the count must still be zero.
        assertEquals(0, notifications.size());
        List<String> sent = shadowOf((Application) context).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList());
        // Both broadcasts are expected: one whose action is the service's class name and one with
        // the "ReplyMessage" action.
        assertTrue(sent.contains(MessageGotService.class.getName()) && sent.contains("ReplyMessage"));

        // in the background the bound service's poll notifies
        callAs(context, b, p -> ApiManager.getInstance().sendRemoteMessage(textTo(a, "second"), p));
        appInForeground(context, false);
        // Creating and binding the service is what starts its poll; nothing here calls the refresh
        // directly.
        ServiceController<MessageGotService> service = Robolectric.buildService(MessageGotService.class).create().bind();
        try {
            // Unbinding in finally stops the service's poll even when the wait for the
            // notification fails.
            idleUntil(() -> notifications.size() == 1);
        } finally {
            service.unbind();
        }
        // The notification's id is the sender's numeric user id, and its title and text are the
        // sender's name and the message body.
        Notification shown = notifications.getNotification(Integer.parseInt(b.getString("userid")));
        assertEquals(b.getString("name"), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("second", stored.findLastMessages(context).get(0).getValue());
        // only newer ones were fetched: the first keeps its local id
        assertEquals(first.getId(), stored.find("remoteId", first.getRemoteId()).getId());
    }
}
