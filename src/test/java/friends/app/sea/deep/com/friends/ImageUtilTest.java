package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.graphics.Bitmap;

import friends.app.sea.deep.com.friends.tool.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    /**
     * Writes an all-black RGB PNG of the given size into the cache and returns what compressImage
     * makes of it.
     */
    private static Bitmap compress(int width, int height) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), width + "x" + height + ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return ImageUtil.compressImage(context, file);
    }

    @Test
    public void aLargePhotoIsSampledDownKeepingItsShape() throws Exception {
        Bitmap square = compress(2000, 2000);
        // 2000 sampled by 8 gives 250 on each side.
        assertEquals(250, square.getWidth());
        assertEquals(250, square.getHeight());

        // The library samples by powers of two and keeps both sides at least 250: a wide photo
        // keeps its aspect with its short side at 250 (the long side stays above it).
        Bitmap wide = compress(2000, 1000);
        assertEquals(250, wide.getHeight());
        // 2000×1000 sampled by 4 gives 500×250, and 500 is twice 250.
        assertEquals(2 * wide.getHeight(), wide.getWidth());
    }
}
