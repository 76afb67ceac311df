/*
 * Runs AvatarActivity's avatar flow against the backend. Submitting before any avatar is set is
 * refused with a dialog, then the camera image opens the picker, which is answered with row 7 of
 * the Media provider, and the real cropper's result is passed back. Media serves a 60 x 40 PNG
 * written in setUp. The test waits for LoginStore to hold the uploaded path, checks that the
 * server's profile and its static file carry that path and exactly the cropped bytes, and finally
 * that submitting opens HomeActivity.
 */
package friends.app.sea.deep.com.friends;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.model.LoginStore;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static friends.app.sea.deep.com.friends.TestSupport.call;
import static friends.app.sea.deep.com.friends.TestSupport.dialogMessage;
import static friends.app.sea.deep.com.friends.TestSupport.idleUntil;
import static friends.app.sea.deep.com.friends.TestSupport.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** NATIVE graphics: AvatarActivity shows the cropped file with ImageView.setImageURI, which LEGACY can't decode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {

    /** The media store as the picker and AvatarActivity ask it: one image, row 7. */
    public static class Media extends ContentProvider {
        /**
         * Set in setUp before the provider is created; query and openFile both read this file.
         */
        static File image;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // A query without selection args returns the row; one with args returns it only when
            // the first arg is the image's file name, so a lookup by that name finds row 7 and any
            // other name finds nothing.
            if (args == null || args[0].equals(image.getName())) cursor.addRow(new Object[]{7L, image.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any URI opens the same file read-only, so every reader of the picked image gets the
            // PNG.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports image/png.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Row 7 under the external images URI, matching the id that query returns.
     */
    private static final Uri PICKED = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7");
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
        Media.image = new File(context.getFilesDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(Media.image)) {
            // 60 x 40, so the centre square the cropper keeps is 40 x 40.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers the provider under the media authority that EXTERNAL_CONTENT_URI uses, so
        // PICKED resolves to it.
        Robolectric.buildContentProvider(Media.class).create("media");
    }

    @Test
    public void pickedAndCroppedImageBecomesTheAvatar() throws Exception {
        TestSupport.signUp(context, TestSupport.uniqueName(), "male");
        AvatarActivity activity = Robolectric.buildActivity(AvatarActivity.class).setup().get();
        // Submitting before any avatar is set shows error_avatar and starts no activity.
        activity.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(context.getString(R.string.error_avatar), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The camera image starts ACTION_PICK for result; answering it with PICKED makes the
        // activity start the cropper next.
        activity.findViewById(R.id.imageCamera).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(PICKED));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The cropper is built from the activity's own crop intent, and clicking the second child
        // of its layout leaves a result that is handed back with its code.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(1).performClick();
        Intent cropped = shadowOf(cropper).getResultIntent();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), cropped);

        LoginStore store = LoginStore.getInstance();
        // The upload has finished once LoginStore stores the avatar path; the server's head field
        // must equal it.
        idleUntil(() -> store.getAvatar(context) != null);
        String avatar = store.getAvatar(context);
        String id = store.getUserId(context);
        assertEquals(avatar, call(context, p -> ApiManager.getInstance().getProfile(id, p)).getString("head"));
        // What the server keeps under that path is the cropped file: the centre square, 40 x 40.
        String croppedPath = CropImage.getActivityResult(cropped).getUri().getPath();
        Bitmap square = BitmapFactory.decodeFile(croppedPath);
        assertEquals(40, square.getWidth());
        assertEquals(40, square.getHeight());
        byte[] sent = Files.readAllBytes(new File(croppedPath).toPath());
        // Downloads the static URL and compares byte for byte: readFully throws if fewer bytes
        // arrive, and the read of -1 after it proves no extra bytes follow.
        try (InputStream in = new URL(ApiManager.getInstance().getStaticUrl(avatar)).openStream()) {
            byte[] kept = new byte[sent.length];
            new DataInputStream(in).readFully(kept);
            assertArrayEquals(sent, kept);
            assertEquals(-1, in.read());
        }

        // With the avatar saved, submit now goes on to HomeActivity.
        activity.findViewById(R.id.buttonSubmit).performClick();
        nextStarted(activity, HomeActivity.class);
    }
}
