// Stand-in for the esafirm image picker library (com.esafirm.imagepicker), which the registry does
// not serve: only the members this app calls.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.esafirm.imagepicker.model.Image;

/**
 * Asks the system's picker for one image from the media store and gives back its file path.
 * The picker's own gallery screen is replaced by {@link Intent#ACTION_PICK}, which always returns
 * one image and has no camera tile, so the builder's settings only add the title to the request.
 */
public class ImagePicker {
    /** The request code the pick is started with. */
    private static final int RC_IMAGE_PICKER = 553;

    /** Kept from the last create call, to resolve the picked content URI to a file. */
    private static Context appContext;

    private final Activity activity;
    private final Fragment fragment;
    private String folderTitle;
    private String imageTitle;

    private ImagePicker(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        appContext = (activity != null ? activity : fragment.getContext()).getApplicationContext();
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity, null);
    }

    public static ImagePicker create(Fragment fragment) {
        return new ImagePicker(null, fragment);
    }

    public ImagePicker toolbarFolderTitle(String title) {
        folderTitle = title;
        return this;
    }

    public ImagePicker toolbarImageTitle(String title) {
        imageTitle = title;
        return this;
    }

    /** The system picker is asked for images only, which is what false means here. */
    public ImagePicker includeVideo(boolean include) {
        return this;
    }

    /** {@link Intent#ACTION_PICK} returns a single image. */
    public ImagePicker single() {
        return this;
    }

    /** {@link Intent#ACTION_PICK} returns a single image, the limit this app sets. */
    public ImagePicker limit(int count) {
        return this;
    }

    /** The system picker offers no camera tile of its own. */
    public ImagePicker showCamera(boolean show) {
        return this;
    }

    /**
     * Starts the system picker for a result with {@link #RC_IMAGE_PICKER}, from the activity or
     * fragment given to create.
     */
    public void start() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        String title = imageTitle != null ? imageTitle : folderTitle;
        if (title != null) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }
        if (activity != null) {
            activity.startActivityForResult(intent, RC_IMAGE_PICKER);
        } else {
            fragment.startActivityForResult(intent, RC_IMAGE_PICKER);
        }
    }

    /**
     * True for a successful result of the pick started by {@link #start()}.
     */
    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    /**
     * The picked image: the path of a file:// URI, or the media store's DATA column of a
     * content:// URI. Null when the result names no file.
     */
    public static Image getFirstImageOrNull(Intent data) {
        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return new Image(uri.getPath());
        }
        String path = null;
        Cursor cursor = appContext.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path != null ? new Image(path) : null;
    }
}
