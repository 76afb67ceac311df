package friends.app.sea.deep.com.friends.model;

import android.content.Context;

import cn.jiguang.imui.commons.models.IMessage;
import cn.jiguang.imui.commons.models.IUser;

import friends.app.sea.deep.com.friends.api.ApiManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One chat message as the message table stores it, shown in the chat list as an IMessage.
 */
public class Message implements IMessage {

    private String id;
    /**
     * The server's id, set once the message is sent or fetched.
     */
    private String remoteId;
    private String groupId;
    private String senderId;
    /**
     * Not stored in the message table; set only on messages being sent.
     */
    private String targetId;
    /**
     * An IMessage.MessageType name.
     */
    private String style;
    /**
     * The text, the image's local path or stored path, or a date message's JSON.
     */
    private String value;
    /**
     * An IMessage.MessageStatus name.
     */
    private String status;
    private long time;
    private IUser user;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public IUser getUser() {
        return user;
    }

    public void setUser(IUser user) {
        this.user = user;
    }

    public boolean isMy(Context context) {
        // senderId must be set, or this throws NullPointerException.
        return senderId.equals(LoginStore.getInstance().getUserId(context));
    }

    @Override
    public String getMsgId() {
        return id;
    }

    @Override
    public IUser getFromUser() {
        return user;
    }

    /**
     * The send time as hours and minutes, e.g. "09:05".
     */
    @Override
    public String getTimeString() {
        // A new formatter each call, since SimpleDateFormat is not thread-safe; the device's time
        // zone applies.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * The ordinal of the style's MessageType, e.g. 13 for SEND_CUSTOM and 14 for RECEIVE_CUSTOM.
     */
    @Override
    public int getType() {
        // style must be the exact name of a MessageType, or valueOf throws; the chat list's view
        // types follow the enum's order.
        return MessageType.valueOf(style).ordinal();
    }

    @Override
    public MessageStatus getMessageStatus() {
        // status must be the exact name of a MessageStatus, or valueOf throws.
        return MessageStatus.valueOf(status);
    }

    @Override
    public String getText() {
        return value;
    }

    /**
     * For image messages: the local file while it exists (an image just sent from this device),
     * otherwise the server's URL of the stored path.
     */
    @Override
    public String getMediaFilePath() {
        // value must not be null, since new File(null) throws.
        if (new File(value).exists()) {
            return value;
        }
        // Before the server address is known this returns the relative stored path.
        return ApiManager.getInstance().getStaticUrl(value);
    }
}
