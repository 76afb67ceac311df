package friends.app.sea.deep.com.friends.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import friends.app.sea.deep.com.friends.R;

/**
 * A dialog with one message and an OK button.
 */
public class MessageDialog {

    public static void showMessage(Context context, String message) {
        // With a null listener, OK only closes the dialog.
        showMessage(context, message, null);
    }

    /**
     * OK closes the dialog and calls the listener, when there is one.
     */
    public static void showMessage(Context context, String message, DialogInterface.OnClickListener listener) {
        // Built and shown at once, so the context must be one that can host a dialog, such as an
        // Activity.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }
}
