/*
 * Fixed author record for chat messages: the three constructor values are returned unchanged
 * through IUser, which Message.getFromUser hands to the chat list.
 */
package friends.app.sea.deep.com.friends.model;

import cn.jiguang.imui.commons.models.IUser;

/**
 * The author of a chat message: id, name and avatar URL.
 */
public class MessageUser implements IUser {

    private String id;
    private String displayName;
    /**
     * Returned as given; no server URL is added to it here.
     */
    private String avatarFilePath;

    public MessageUser(String id, String displayName, String avatarFilePath) {
        this.id = id;
        this.displayName = displayName;
        this.avatarFilePath = avatarFilePath;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getAvatarFilePath() {
        return avatarFilePath;
    }
}
