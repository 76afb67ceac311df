/*
 * Starts and finishes activities with the app's slide animations. The start overloads that take a
 * Serializable build their intent through getIntent, which stores that object under INTENT_DATA
 * for the target to read back. The two-argument start builds an intent with no extra. The finish
 * variants play the finish animations, and one sets a result code first.
 */
package friends.app.sea.deep.com.friends.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import friends.app.sea.deep.com.friends.R;

import java.io.Serializable;

public class ActivityTransitioner {

    /**
     * The key under which the target activity reads the passed Serializable.
     */
    public static final String INTENT_DATA = "intentData";

    public static void start(Activity activity, Class<? extends Activity> activityClass, Serializable serializable) {
        activity.startActivity(getIntent(activity, activityClass, serializable));
        // overridePendingTransition has to follow startActivity so the animation applies to that
        // transition.
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public static void start(Fragment fragment, Class<? extends Activity> activityClass, Serializable serializable) {
        fragment.startActivity(getIntent(fragment.getContext(), activityClass, serializable));
        // The fragment must be attached, since both the context and the animation come through its
        // host activity.
        fragment.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public static void startForResult(Activity activity, Class<? extends Activity> activityClass, int requestCode, Serializable serializable) {
        // The result comes back to this activity's onActivityResult with requestCode.
        activity.startActivityForResult(getIntent(activity, activityClass, serializable), requestCode);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public static void startForResult(Fragment fragment, Class<? extends Activity> activityClass, int requestCode, Serializable serializable) {
        // Started through the fragment, so the result goes to the fragment's onActivityResult.
        fragment.startActivityForResult(getIntent(fragment.getContext(), activityClass, serializable), requestCode);
        fragment.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public static void start(Activity activity, Class<? extends Activity> activityClass) {
        Intent intent = new Intent();
        intent.setClass(activity, activityClass);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public static Intent getIntent(Context context, Class<? extends Activity> activityClass, Serializable serializable) {
        Intent intent = new Intent();
        intent.setClass(context, activityClass);
        // A null object adds no extra, so reading INTENT_DATA in the target gives null.
        if (serializable != null)
            intent.putExtra(INTENT_DATA, serializable);
        return intent;
    }

    public static void finish(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(R.anim.finish_in, R.anim.finish_to);
    }

    public static void finish(Activity activity, int resultCode) {
        // The result is set before finish so it reaches the caller.
        activity.setResult(resultCode);
        activity.finish();
        activity.overridePendingTransition(R.anim.finish_in, R.anim.finish_to);
    }

}
