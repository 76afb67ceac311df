package friends.app.sea.deep.com.friends.tool;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the sign-in and sign-up screens so they can all be closed at once when signing in is
 * done.
 */
public class ActivityManager {

    /**
     * Static, so every added screen stays referenced until finishAllActivity clears the list.
     */
    private static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Finishes every screen added so far and forgets them.
     */
    public static void finishAllActivity() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }
}
