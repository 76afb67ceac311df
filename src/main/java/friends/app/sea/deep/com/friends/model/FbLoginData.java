/*
 * Holds a Facebook account's id, name and picture, fixed at construction with no setters;
 * ApiManager.signinWithFB reads all three for its sign-in request.
 */
package friends.app.sea.deep.com.friends.model;

import android.net.Uri;

/**
 * The Facebook account signing in: its id, name and picture.
 */
public class FbLoginData {

    private String id;
    private String name;
    /**
     * May be null; the request then leaves out its picture.
     */
    private Uri pictureUri;

    public FbLoginData(String id, String name, Uri pictureUri) {
        this.id = id;
        this.name = name;
        this.pictureUri = pictureUri;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getPictureUri() {
        return pictureUri;
    }
}
