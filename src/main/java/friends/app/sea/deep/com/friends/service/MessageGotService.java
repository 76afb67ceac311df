/*
 * Polls the server for new chat messages while a client is bound, stores them, and tells the user
 * and the app's screens. onBind and onRebind start a static Timer. Each tick calls
 * refreshRemoteMessage, which takes the time of the first stored last message as a cursor and asks
 * ApiManager for newer messages. It adds each returned JSON item to a ChatsMessages, saves that,
 * and hands it to messageNotification. That method posts one notification per chat only when the
 * app is not in the foreground, then sends two broadcasts. onUnbind cancels and clears the shared
 * timer.
 */
package friends.app.sea.deep.com.friends.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import friends.app.sea.deep.com.friends.HomeActivity;
import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.api.IResponseProcessor;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.Chat;
import friends.app.sea.deep.com.friends.model.ChatsMessages;
import friends.app.sea.deep.com.friends.model.Message;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageGotService extends Service {

    /**
     * Hands bound clients the running service instance so they can call it directly.
     */
    public class MessageBinder extends Binder {
        public MessageGotService getService() {
            return MessageGotService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed. Polling still starts only
        // from onBind or onRebind.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        createRemoteTimer();
        return new MessageBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing the field lets the next bind create a fresh timer, since a cancelled Timer
        // cannot be scheduled again. Returning true has the system call onRebind for a bind that
        // comes while the service is still alive, as onBind is not called again then.
        remoteTimer.cancel();
        remoteTimer = null;
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        createRemoteTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static, so all instances in the process share one timer. Null means no polling is running.
     */
    private static Timer remoteTimer;

    private void createRemoteTimer() {
        // The null check stops a repeated bind from starting a second timer.
        if (remoteTimer == null) {
            remoteTimer = new Timer();
            // The first run comes after 2000 ms and then every 20000 ms on the Timer's own thread,
            // with no response processor.
            remoteTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshRemoteMessage(MessageGotService.this, null);
                }
            }, 2000, 1000 * 20);
        }
    }

    /**
     * Static, so it can run without a bound service, as a push handler does. The optional
     * processor gets success and end after this method's own handling.
     */
    public static void refreshRemoteMessage(final Context context, final IResponseProcessor processor) {
        List<Message> messageList = DbHelper.getInstance().getDbTableMessage().findLastMessages(context);
        // An empty table gives a cursor of 0. Otherwise the time of the first row from
        // findLastMessages is sent.
        long lastMessageTime = messageList.isEmpty() ? 0 : messageList.get(0).getTime();
        ApiManager.getInstance().getRemoteMessage(lastMessageTime, new BaseResponseProcessor(context, false) {
            @Override
            public void success(JSONObject response) {
                ChatsMessages chatsMessages = new ChatsMessages();
                try {
                    JSONArray items = response.getJSONArray("items");
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.getJSONObject(index);
                        // A JSONException in any item stops the loop and skips both the save and
                        // the notifications.
                        chatsMessages.add(context, item);
                    }
                    chatsMessages.save();
                    messageNotification(context, chatsMessages);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The caller's success runs even when parsing failed above.
                if (processor != null) {
                    processor.success(response);
                }
            }

            @Override
            public void end() {
                // The base end runs before the caller's end.
                super.end();
                if (processor != null) {
                    processor.end();
                }
            }
        });
    }

    public static void messageNotification(Context context, ChatsMessages chatsMessages) {
        // With no new messages or chats, nothing is posted and no broadcast is sent.
        if (chatsMessages.getMessages().isEmpty() && chatsMessages.getChats().isEmpty()) return;
        // Notifications appear only while the app is not in the foreground. The broadcasts below
        // are always sent so open screens can refresh.
        if (!isAppForeground(context)) {
            for (Chat chat : chatsMessages.getChats()) {
                // The chat user's id, parsed as an int, is the notification id, so a newer message
                // from the same user replaces that user's notification. A non-numeric id makes
                // Integer.valueOf throw NumberFormatException.
                sendNotification(context, Integer.valueOf(chat.getUserId(context)), chat.getName(), chat.getValue());
            }
        }
        sendReplyMessageBroadcast(context);
        sendMessageChangeBroadcast(context);
    }

    public static void sendMessageChangeBroadcast(final Context context) {
        Intent intent = new Intent();
        // Receivers listen for the class's fully qualified name as the action.
        intent.setAction(MessageGotService.class.getName());
        context.sendBroadcast(intent);
    }

    public static void sendReplyMessageBroadcast(final Context context) {
        Intent intent = new Intent();
        intent.setAction("ReplyMessage");
        context.sendBroadcast(intent);
    }

    public static void sendNotification(final Context context, int id, String title, String message) {
        Intent intent = new Intent(context, HomeActivity.class);
        // If HomeActivity is already in the task, the activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id is the request code, so each user's notification has its own
        // one-shot intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT);
        // The channel id is the app name string, the same one RemoteMessagingService uses, so both
        // post to one channel.
        String channelId = context.getString(R.string.app_name);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Creating one with an existing id on every call
        // reuses that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Channel haysup", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Returns true only when a running process named after the package has foreground importance.
     * A null process list counts as background, so notifications are shown.
     */
    private static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        if (processInfos == null) return false;
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.processName.equals(packageName) && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

}
