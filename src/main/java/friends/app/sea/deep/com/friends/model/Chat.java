package friends.app.sea.deep.com.friends.model;

import android.content.Context;

import java.io.Serializable;

/**
 * One conversation as the chat table stores it; Serializable so it can be passed to the chat
 * screen.
 */
public class Chat implements Serializable {

    /**
     * The group id DbHelper.getGroupId builds from the two user ids.
     */
    private String id;
    private String name;
    private String avatar;
    /**
     * The preview text of the last message.
     */
    private String value;
    /**
     * "read" or "unread".
     */
    private String read;
    private long time;
    /**
     * How many received messages the chat has.
     */
    private int reply;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getReply() {
        return reply;
    }

    public void setReply(int reply) {
        this.reply = reply;
    }

    /**
     * The other person's id: the chat id is "larger-smaller" of the two user ids, so it is the
     * part left after taking away the signed-in id and its dash.
     */
    public String getUserId(Context context) {
        String myId = LoginStore.getInstance().getUserId(context);
        // With my id "12", chat "12-5" gives "5".
        if (id.startsWith(myId + "-")) {
            return id.substring(myId.length() + 1);
        }
        // Chat "34-12" gives "34": cut my id and the dash off the end. Assumes my id sits at one
        // end of the chat id.
        return id.substring(0, id.length() - myId.length() - 1);
    }
}
