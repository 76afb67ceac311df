/*
 * Shows the point popup and the VIP popup over a login screen on a fixed 360 dp xxhdpi display.
 * Each popup must end up showing, be five sixths of the screen width wide and contain its expected
 * string. `checkShown` drains the main looper before measuring, and `hasText` searches the
 * dialog's view tree for the text.
 */
package friends.app.sea.deep.com.friends;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.popup.PointAlertDialog;
import friends.app.sea.deep.com.friends.popup.VipAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PopupTest {

    @Test
    public void bothPopupsShowTheirTextAtFiveSixthsOfTheWidth() throws Exception {
        TestSupport.setUp();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // At xxhdpi one dp is three pixels, so 360 dp gives a 1080 px wide display.
        assertEquals(1080, activity.getWindowManager().getDefaultDisplay().getWidth());

        PointAlertDialog point = new PointAlertDialog(activity);
        point.show(activity.getWindowManager());
        checkShown(point, activity.getString(R.string.popup_point_title));
        point.dismiss();

        VipAlertDialog vip = new VipAlertDialog(activity);
        vip.show(activity.getWindowManager());
        checkShown(vip, activity.getString(R.string.up_vip));
    }

    /**
     * Drains the main looper so posted show and layout work has run, then expects a width of 900
     * px, which is 1080 × 5/6.
     */
    private static void checkShown(AlertDialog dialog, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        View decor = dialog.getWindow().getDecorView();
        assertEquals(900, decor.getWidth());
        assertTrue(hasText(decor, text));
    }

    /**
     * Depth-first search that returns true at the first TextView whose text equals the string;
     * `contentEquals` also matches styled text.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
