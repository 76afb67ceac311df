/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. A data payload opens the local
 * database and runs the same message fetch as MessageGotService's timer, so results reach the user
 * through its notifications and broadcasts. A notification payload is shown at once as a
 * notification that opens HomeActivity with the title and body as extras. A new token goes to the
 * server only while the user is signed in.
 */
package friends.app.sea.deep.com.friends.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import friends.app.sea.deep.com.friends.HomeActivity;
import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.LoginStore;

import org.json.JSONObject;

public class RemoteMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // The data itself is never read. Any data payload just triggers a fetch from the
            // server.
            scheduleJob();
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // When the app is in the background, FCM shows notification payloads itself, so this
            // branch runs only while it is in the foreground.
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token received");
        // Called for the first token and for each later refresh.
        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
        // A push may start the process with no screen open, so the database is opened here.
        DbHelper.getInstance().openDatabase(this);
        DbHelper.getInstance().createTable();
        // No processor is passed, so the fetched messages come out only through
        // MessageGotService's notifications and broadcasts.
        MessageGotService.refreshRemoteMessage(this, null);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
        // The server keeps the token on the signed-in user; signed out there is nobody to keep it.
        if (LoginStore.getInstance().getUserStatus(this) != LoginStore.LOGINING) return;
        ApiManager.getInstance().saveToken(token, new BaseResponseProcessor(this, false) {
            @Override
            public void success(JSONObject data) {
                // Only logs. Success carries nothing the app keeps.
                Log.d(TAG, "Token sent to server");
            }
        });
    }

    private void sendNotification(String messageTitle, String messageBody) {
        Intent intent = new Intent(this, HomeActivity.class);
        // HomeActivity can read the push text under the keys "title" and "message".
        intent.putExtra("title", messageTitle);
        intent.putExtra("message", messageBody);
        // With both flags, an existing HomeActivity at the top gets the intent in onNewIntent
        // instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the latest push.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.app_name);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Channel haysup", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // Fixed id 0, so each push replaces the previous one. MessageGotService instead keys
        // notifications per user.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
