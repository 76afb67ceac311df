// Stand-in for the Aurora IMUI chat library (cn.jiguang.imui), which the registry does not serve:
// only the members this app calls.
package cn.jiguang.imui.commons;

import android.widget.ImageView;

/**
 * Loads the pictures of the chat list; the app supplies it (with an image library of its choice).
 */
public interface ImageLoader {

    /**
     * Loads a message author's avatar from a path or URL.
     */
    void loadAvatarImage(ImageView avatarImageView, String string);

    /**
     * Loads the picture of an image message from a path or URL.
     */
    void loadImage(ImageView imageView, String string);

    /**
     * Loads the cover of a video message.
     */
    void loadVideo(ImageView imageCover, String uri);
}
