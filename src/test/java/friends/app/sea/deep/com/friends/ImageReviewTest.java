/*
 * Uploads a 300 by 100 PNG and opens ImageReviewActivity with the path the server returns. It then
 * waits for the loaded bitmap and checks that the bitmap keeps the 3:1 shape.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import friends.app.sea.deep.com.friends.api.ApiManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImageReviewTest {

    @Test
    public void showsTheImageOfTheGivenPath() throws Exception {
        Context context = TestSupport.setUp();
        TestSupport.signUp(context, TestSupport.uniqueName(), "male");
        File file = new File(context.getCacheDir(), "wide.png");
        Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        // The upload reply's "url" array holds the stored path at index 0, and that path, not the
        // local file, is what the screen receives.
        String path = TestSupport.call(context, p -> ApiManager.getInstance().upload(Uri.fromFile(file), p))
                .getJSONArray("url").getString(0);

        ImageReviewActivity review = Robolectric.buildActivity(ImageReviewActivity.class,
                new Intent().putExtra("intentData", path)).setup().get();
        ImageView image = review.findViewById(R.id.imageView);
        // Waiting for a non-square BitmapDrawable keeps any square drawable shown before the image
        // arrives from passing the check.
        TestSupport.idleUntil(() -> {
            Drawable d = image.getDrawable();
            return d instanceof BitmapDrawable && d.getIntrinsicWidth() != d.getIntrinsicHeight();
        });
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The ratio is 300/100 = 3.0, and the 0.05 tolerance lets the loader scale the image as
        // long as its shape holds.
        assertEquals(3.0, (double) shown.getWidth() / shown.getHeight(), 0.05);
    }
}
