// Stand-in for the Aurora IMUI chat library (cn.jiguang.imui), which the registry does not serve:
// only the members this app calls.
package cn.jiguang.imui.commons.models;

/**
 * One message of the chat list.
 */
public interface IMessage {

    /**
     * Message kinds. The chat list uses the ordinal as the view type, so the order matters:
     * SEND_CUSTOM is 13 and RECEIVE_CUSTOM is 14.
     */
    enum MessageType {
        EVENT,
        SEND_TEXT,
        RECEIVE_TEXT,
        SEND_IMAGE,
        RECEIVE_IMAGE,
        SEND_VOICE,
        RECEIVE_VOICE,
        SEND_VIDEO,
        RECEIVE_VIDEO,
        SEND_LOCATION,
        RECEIVE_LOCATION,
        SEND_FILE,
        RECEIVE_FILE,
        SEND_CUSTOM,
        RECEIVE_CUSTOM
    }

    enum MessageStatus {
        SEND_GOING,
        SEND_SUCCEED,
        SEND_FAILED,
        RECEIVE_SUCCEED
    }

    String getMsgId();

    IUser getFromUser();

    String getTimeString();

    /**
     * The view type: a MessageType ordinal, or a number registered with addCustomMsgType.
     */
    int getType();

    MessageStatus getMessageStatus();

    String getText();

    /**
     * The image of an image message: a local file path or a URL.
     */
    String getMediaFilePath();
}
