/*
 * Drives the account tab end to end against the backend. Two users sign up and one likes the
 * other, then the signed-in user's profile, VIP flag and points are set, and HomeActivity's fourth
 * tab is checked for the texts AccountFragment renders. Both the photo grid and the avatar go
 * through pickAndCrop, which answers the system picker with the Media row and lets the real
 * CropImageActivity produce its result. The test then compares what the page shows with what
 * getProfile reads back from the server. Later steps rely on earlier ones, since the grid
 * positions and the counts come from that order.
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
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.himangi.imagepreview.ImagePreviewActivity;
import com.himangi.imagepreview.PreviewFile;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.fragment.AccountFragment;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Profile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static friends.app.sea.deep.com.friends.TestSupport.call;
import static friends.app.sea.deep.com.friends.TestSupport.idleUntil;
import static friends.app.sea.deep.com.friends.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** NATIVE: the page shows the cropped avatar with setImageURI. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountPageTest {

    /** The media store, holding one image. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Whatever is asked, answers with a single row whose id 7 matches the 7 at the end of the
         * content URI the test returns as the picked image; the image bytes themselves come from
         * the input-stream supplier registered in the test.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            cursor.addRow(new Object[]{7, "/sdcard/DCIM/picked.png"});
            return cursor;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Reads the current text of the TextView with that id under the fragment's view; it looks the
     * view up on each call, so idleUntil can poll it repeatedly.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Runs one pick-and-crop round on home: the first activity started for result must be the
     * picker, answering it with media makes the page start the cropper, and the cropper's own
     * result is then fed back to home.
     */
    private static void pickAndCrop(Activity home, Uri media) {
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        // The cropper is built from the page's crop intent, and clicking the second child of its
        // layout leaves a result code and intent on it.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // Hands home the cropper's result code and intent, as the platform would when the cropper
        // closes, so the page goes on with the cropped file.
        shadowOf(home).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void accountPageShowsTheProfileAndAddsAPhoto() throws Exception {
        Context context = TestSupport.setUp();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 x 30 PNG; its shorter side is why the avatar crop later measures 30 wide.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Robolectric.setupContentProvider(Media.class, "media");
        Uri media = Uri.parse("content://media/external/images/media/7");
        // Reading the picked URI through the content resolver yields the PNG bytes, and the lambda
        // builds a new stream for each read, so the URI can be opened more than once.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(media,
                () -> new ByteArrayInputStream(png.toByteArray()));
        JSONObject other = TestSupport.signUp(context, TestSupport.uniqueName(), "female");
        String name = TestSupport.uniqueName();
        String me = TestSupport.signUp(context, name, "male").getString("userid");
        TestSupport.callAs(context, other, p -> ApiManager.getInstance().likePerson(me, true, p));
        Profile edit = new Profile();
        edit.setName(name);
        edit.setJob("Pilot");
        edit.setHeight(180);
        call(context, p -> ApiManager.getInstance().saveProfile(edit, p));
        LoginStore store = LoginStore.getInstance();
        // VIP makes the VIP label show the renew text, and the point counter should read 30.
        store.setVip(context, true);
        store.modifyPoint(context, 30);
        store.setRefreshUserTime(context, System.currentTimeMillis()); // no daily gift

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // tab_4 opens AccountFragment; idleUntil then waits until the profile answer has filled in
        // the name.
        home.findViewById(R.id.tab_4).performClick();
        TestSupport.idleFor(0);
        View page = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AccountFragment).findFirst().get().getView();
        idleUntil(() -> name.equals(text(page, R.id.textName)));
        // The description joins the height with a cm suffix and the job: 180 and Pilot give 180cm
        // | Pilot.
        assertEquals("180cm | Pilot", text(page, R.id.textDescription));
        assertEquals("44%", text(page, R.id.textPercent));
        assertEquals("0", text(page, R.id.textLike));
        assertEquals("1", text(page, R.id.textFollow));
        assertEquals(context.getString(R.string.renew), text(page, R.id.textVip));
        assertEquals("30", text(page, R.id.textPoint));

        // add tile -> system picker -> crop screen -> upload -> savePhotos
        shadowOf(home).clearNextStartedActivities();
        GridView grid = page.findViewById(R.id.gridView);
        // With no photos yet, position 0 is the add tile, so this click opens the picker; clearing
        // started activities just before keeps pickAndCrop from reading an older intent.
        grid.performItemClick(null, 0, 0);
        pickAndCrop(home, media);
        // Waits until the adapter holds 2 items, the new photo and the add tile, then idles again
        // so the grid has created both child views.
        idleUntil(() -> grid.getAdapter().getCount() == 2);
        TestSupport.idleFor(0);
        assertEquals(2, grid.getChildCount()); // the new photo, then the add tile
        ImageView tile = grid.getChildAt(0).findViewById(R.id.imagePicture);
        // The first tile no longer shows the add drawable, so it has taken the uploaded picture.
        assertNotEquals(context.getDrawable(R.drawable.picture_add).getConstantState(), tile.getDrawable().getConstantState());
        List<String> photos = new Profile(call(context, p -> ApiManager.getInstance().getProfile(me, p))).getPhotos();
        // The server's photo list holds exactly the adapter's first item, so the grid shows the
        // path that was saved.
        assertEquals("[" + grid.getAdapter().getItem(0) + "]", photos.toString());

        // Position 0 is now a photo, so the click opens the preview screen, whose image URL is the
        // static URL of that stored path.
        grid.performItemClick(null, 0, 0);
        Intent preview = nextStarted(home, ImagePreviewActivity.class);
        List<PreviewFile> files = (List<PreviewFile>) preview.getSerializableExtra(ImagePreviewActivity.IMAGE_LIST);
        assertEquals(ApiManager.getInstance().getStaticUrl(photos.get(0)), files.get(0).getImageURL());

        // avatar -> picker -> cropper -> upload, saveAvatar; the page shows the 30x30 crop
        ImageView avatar = page.findViewById(R.id.imageAvatar);
        avatar.performClick();
        pickAndCrop(home, media);
        // The avatar round is complete when LoginStore holds an avatar path, and the server's head
        // field must hold the same one.
        idleUntil(() -> store.getAvatar(context) != null);
        assertEquals(store.getAvatar(context), call(context, p -> ApiManager.getInstance().getProfile(me, p)).getString("head"));
        assertEquals(30, avatar.getDrawable().getIntrinsicWidth());
        // The settings row opens SettingActivity.
        page.findViewById(R.id.layoutSetting).performClick();
        nextStarted(home, SettingActivity.class);
    }
}
