package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import friends.app.sea.deep.com.friends.model.LoginStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private String pageOfRow(SettingActivity setting, int row) throws Exception {
        ((RecyclerView) setting.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = nextStarted(setting, WebActivity.class);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        String asset = url.substring("file:///android_asset/".length());
        assertTrue(web.getAssets().open(asset).read() > 0);
        return url;
    }

    @Test
    public void privacyAndTermsOpenTheirPagesAndSignOutEndsTheSession() throws Exception {
        Context context = TestSupport.setUp();
        TestSupport.signUp(context, TestSupport.uniqueName(), "male");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("file:///android_asset/privacy.html", pageOfRow(setting, 0));
        assertEquals("file:///android_asset/service.html", pageOfRow(setting, 1));

        ((RecyclerView) setting.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(2).itemView.performClick();
        nextStarted(setting, LaunchActivity.class);
        assertTrue(setting.isFinishing());
        assertNull(LoginStore.getInstance().getToken(context));
        assertEquals(LoginStore.REGISTERED, LoginStore.getInstance().getUserStatus(context));
    }
}
