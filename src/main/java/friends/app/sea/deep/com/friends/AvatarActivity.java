/*
 * Lets the signed-in user pick, crop and upload a profile picture before moving on to the home
 * screen. A tap on the picture or the camera icon opens a single-image picker. Its result becomes
 * a MediaStore content Uri, which goes to a cropper started with request code 203, and the cropped
 * file is uploaded. The URL the server returns is then saved with saveAvatar and, on success,
 * stored in LoginStore. That stored value is what onCreate displays and what clickSubmit checks,
 * and onActivityResult routes each returned result to the next step.
 */
package friends.app.sea.deep.com.friends;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.MessageDialog;
import friends.app.sea.deep.com.friends.tool.RemoteLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvatarActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView imageAvatar;
    private ImageView imageCamera;
    private Button buttonSubmit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);

        imageAvatar = findViewById(R.id.imageAvatar);
        imageCamera = findViewById(R.id.imageCamera);
        buttonSubmit = findViewById(R.id.buttonSubmit);

        imageAvatar.setOnClickListener(this);
        imageCamera.setOnClickListener(this);
        buttonSubmit.setOnClickListener(this);

        // Only a previously saved avatar path is shown; getStaticUrl turns it into a full URL, and
        // the placeholder covers both loading and a failed load within the 30-second timeout.
        if (LoginStore.getInstance().getAvatar(AvatarActivity.this) != null) {
            Glide.with(AvatarActivity.this)
                    .load(ApiManager.getInstance().getStaticUrl(LoginStore.getInstance().getAvatar(AvatarActivity.this)))
                    .apply(new RequestOptions().placeholder(R.drawable.picture_placeholder).error(R.drawable.picture_placeholder).timeout(30000))
                    .into(imageAvatar);
        }
    }

    /************************************
     *
     *            onClick
     *
     ************************************/

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageAvatar:
                clickAvatar();
                break;
            case R.id.imageCamera:
                clickAvatar();
                break;
            case R.id.buttonSubmit:
                clickSubmit();
                break;
        }
    }

    /**
     * The picker allows one still image, offers the camera as a source, and returns through
     * onActivityResult.
     */
    private void clickAvatar() {
        ImagePicker
                .create(this)
                .toolbarFolderTitle(getString(R.string.app_name))
                .toolbarImageTitle(getString(R.string.app_name))
                .includeVideo(false)
                .single()
                .limit(1)
                .showCamera(true)
                .start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The picker's result is read first, so a picked image takes priority over the
        // request-code cases below.
        Image image = null;
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            image = ImagePicker.getFirstImageOrNull(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (image != null) {
            // The picker yields a file path, but the cropper is given the content Uri that
            // MediaStore holds for that file name.
            afterPickImage(getMediaUriFromPath(this, image.getPath()));
        } else if (data != null && resultCode == Activity.RESULT_OK) {
            // afterPickImage starts the cropper with 203, so case 203 is the cropped result; case
            // 200 treats the Uri carried in the returned intent as a freshly picked image.
            switch (requestCode) {
                case 200:
                    afterPickImage(data);
                    break;
                case 203:
                    afterCropImage(data);
                    break;
            }
        }
    }

    private void afterPickImage(Intent data) {
        afterPickImage(data.getData());
    }

    private void afterPickImage(Uri uri) {

        startActivityForResult(CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .getIntent(this), 203);

    }

    private void afterCropImage(Intent data) {
        upload(CropImage.getActivityResult(data).getUri());
    }

    private void upload(final Uri uri) {
        RemoteLog.logEvent(AvatarActivity.this, RemoteLog.Event.login_upload_avatar);

        // The avatar is recorded locally only after two requests succeed in turn: the file upload,
        // then saveAvatar with the URL the upload returns.
        ApiManager.getInstance().upload(uri, new BaseResponseProcessor(AvatarActivity.this) {
            // Kept so the inner save's end() ends this processor again.
            final BaseResponseProcessor parentProcessor = this;

            @Override
            public void success(JSONObject jsonObject) {
                RemoteLog.logEvent(AvatarActivity.this, RemoteLog.Event.login_upload_avatar_success);

                // The preview shows the local cropped file as soon as the upload succeeds, before
                // the server has saved the URL.
                imageAvatar.setImageURI(uri);

                try {
                    // Only the first entry of the "url" array is used; if the array is missing or
                    // empty, the JSONException is printed and saveAvatar is not called, so nothing
                    // is stored.
                    JSONArray urlArray = jsonObject.getJSONArray("url");
                    final String url = urlArray.getString(0);
                    ApiManager.getInstance().saveAvatar(url, new BaseResponseProcessor(getContext(), false) {
                        @Override
                        public void success(JSONObject jsonObject) {
                            // Storing the URL here is what lets clickSubmit proceed.
                            LoginStore.getInstance().setAvatar(getContext(), url);
                        }

                        @Override
                        public void end() {
                            super.end();
                            parentProcessor.end();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    private void clickSubmit() {
        // The check reads the stored avatar, so a picture that was picked or uploaded but never
        // saved still shows the error dialog.
        if (LoginStore.getInstance().getAvatar(AvatarActivity.this) == null) {
            MessageDialog.showMessage(this, getString(R.string.error_avatar));
        } else {
            // finish() removes this screen from the back stack, so Back from the home screen does
            // not return here.
            ActivityTransitioner.start(AvatarActivity.this, HomeActivity.class);
            finish();
        }
    }

    /************************************
     *
     *             override
     *
     ************************************/

    @Override
    public void onBackPressed() {
        ActivityTransitioner.finish(this);
    }


    /**
     * Returns the content Uri of the first MediaStore image whose display name equals the text
     * after the last "/" in path, or null when no row matches. Example: a path ending in
     * "/DCIM/photo.jpg" queries DISPLAY_NAME "photo.jpg", and if several images share that name
     * the first row returned wins. A path without "/" gives lastIndexOf -1, so the whole string is
     * used.
     */
    public static Uri getMediaUriFromPath(Context context, String path) {
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(mediaUri,
                null,
                MediaStore.Images.Media.DISPLAY_NAME + "= ?",
                new String[]{path.substring(path.lastIndexOf("/") + 1)},
                null);

        Uri uri = null;
        if(cursor.moveToFirst()) {
            uri = ContentUris.withAppendedId(mediaUri,
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
        }
        cursor.close();
        return uri;
    }
}
