/*
 * Shows the VIP popup layout in a dialog that closes when touched outside. Callers use
 * show(WindowManager), which shows the dialog and then sizes the window to five sixths of the
 * display width, with height wrapped to the content, centered. Sizing comes after super.show(),
 * which runs onCreate first.
 */
package friends.app.sea.deep.com.friends.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import friends.app.sea.deep.com.friends.R;

public class VipAlertDialog extends AlertDialog {
    public VipAlertDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_vip);
        setCanceledOnTouchOutside(true);
    }

    public void show(WindowManager windowManager) {
        super.show();
        int width  = windowManager.getDefaultDisplay().getWidth();

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Integer division trims one sixth. A 720 px wide display gives 720 - 120 = 600 px.
        params.width  = width - width/6;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
    }
}
