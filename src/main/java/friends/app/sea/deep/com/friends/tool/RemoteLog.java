/*
 * Sends analytics events to Firebase Analytics. Enum constant names are used as event names, and
 * every event carries a "time" parameter holding the device clock as Date.toString() text.
 */
package friends.app.sea.deep.com.friends.tool;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

public class RemoteLog {

    /**
     * Each constant's name is sent as the event name, so renaming a constant changes what is
     * reported.
     */
    public static enum Event {
        login_click_facebook,
        login_auth_facebook_success,
        login_click_other,
        login_signin,
        login_signin_success,
        login_signup,
        login_signup_success,
        login_upload_avatar,
        login_upload_avatar_success,

        home_click_card,
        home_click_next,
        home_click_like,
        home_click_chat,
        chat_click_send_text,
        chat_click_add,

        date_publish,
        date_publish_success,
        date_join_success,

        buy_vip,
        buy_vip_success,
        buy_point,
        buy_point_success,
    }

    public static void logEvent(Context context, Event event) {
        logEvent(context, event.name());
    }

    /**
     * Accepts any event name string. The enum overload passes event.name() through here.
     */
    public static void logEvent(Context context, String event) {
        Bundle bundle = new Bundle();
        // The text is in the device's default time zone, not a timestamp number.
        bundle.putString("time", new Date().toString());
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(event, bundle);
    }

}
