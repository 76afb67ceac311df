/*
 * Compresses an image file into a Bitmap with the Compressor library, scaling it within the given
 * bounds at the given quality and WEBP format. The short overload uses 250 by 250 at quality 70.
 */
package friends.app.sea.deep.com.friends.tool;

import android.content.Context;
import android.graphics.Bitmap;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;

public class ImageUtil {

    public static Bitmap compressImage(Context context, File file) throws IOException {
        // Avatar-sized defaults: 250 by 250, quality 70.
        return compressImage(context, 250, 250, 70, file);
    }

    public static Bitmap compressImage(Context context, int maxWidth, int maxHeight, int quality, File file) throws IOException {
        return new Compressor(context)
                .setMaxWidth(maxWidth)
                .setMaxHeight(maxHeight)
                .setQuality(quality)
                .setCompressFormat(Bitmap.CompressFormat.WEBP)
                .compressToBitmap(file);
    }

}
