/*
 * Collects chats and messages parsed from server payloads into two in-memory lists. Messages that
 * share a chat id are merged into one Chat entry, and messages seen before are skipped. save then
 * writes both lists to the local database. The JSON add builds a Chat and a Message and passes
 * them to the two-argument add, which keeps the chat preview, time, read flag and reply counter
 * current. RemoteTypeEnum maps the server's message type strings to the chat UI's send and receive
 * types and back.
 */
package friends.app.sea.deep.com.friends.model;

import android.content.Context;

import cn.jiguang.imui.commons.models.IMessage;

import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.db.DbHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatsMessages {

    private List<Chat> chats;
    private List<Message> messages;

    public ChatsMessages(){
        chats = new ArrayList<>();
        messages = new ArrayList<>();
    }

    public List<Chat> getChats() {
        return chats;
    }

    public List<Message> getMessages() {
        return messages;
    }

    /**
     * Parses one server message object; any missing required key throws JSONException before
     * anything is added to the lists.
     */
    public void add(Context context, JSONObject remote) throws JSONException {
        String myId = LoginStore.getInstance().getUserId(context);
        String remoteId = remote.getString("id");
        String remoteMessageType = remote.getString("type");
        String remoteValue = remote.getString("content");
        long remoteTime = remote.getLong("sendAt");
        JSONObject sender = remote.getJSONObject("sender_info");
        JSONObject target = remote.getJSONObject("target_info");

        String sendId = sender.getString("userId");
        String chatAvatar = sender.getString("head");
        String chatName = sender.getString("name");
        String targetId = target.getString("userId");
        // The chat is labelled with the other party: the sender's name and avatar normally, but
        // the target's when the logged-in user sent the message.
        if(myId.equals(sendId)){
            chatAvatar = target.getString("head");
            chatName = target.getString("name");
        }
        // The chat id comes from DbHelper using both user ids, so every message between the same
        // pair lands in one Chat entry.
        String groupId = DbHelper.getInstance().getGroupId(sendId, targetId);


        Chat chat = new Chat();
        chat.setId(groupId);
        chat.setName(chatName);
        chat.setAvatar(chatAvatar);
        chat.setTime(remoteTime);

        // The chat preview depends on the type: a date message's content is itself a JSON string
        // whose "message" field is shown, an image shows a localized placeholder, and anything
        // else shows the raw content.
        if(remoteMessageType.equals(RemoteTypeEnum.date.name())){
            JSONObject dateJson = new JSONObject(remoteValue);
            chat.setValue(dateJson.getString("message"));
        }else if(remoteMessageType.equals(RemoteTypeEnum.image.name())){
            chat.setValue(context.getString(R.string.chat_image));
        }else{
            chat.setValue(remoteValue);
        }

        Message message = new Message();
        message.setId(DbHelper.getInstance().getMessageId(sendId));
        message.setRemoteId(remoteId);
        message.setGroupId(groupId);
        message.setSenderId(sendId);
        message.setValue(remoteValue);
        message.setTime(remoteTime);
        // Stored as the enum name of the UI message type, which depends on both the remote type
        // and whether the logged-in user is the sender.
        message.setStyle(RemoteTypeEnum.getType(context, message, remoteMessageType).name());

        add(context, chat, message);
    }

    public void add(Context context, Chat chat, Message message){
        // Messages already present by local id or remote id are not added twice, nor counted.
        if(findMessage(message) != null){
            return;
        }
        // An existing chat with the same id is updated in place, and the incoming Chat object is
        // kept only when it is new.
        Chat currentChat = findChat(chat);
        if(currentChat == null){
            currentChat = chat;
            chats.add(currentChat);
        }
        currentChat.setValue(chat.getValue());
        currentChat.setTime(message.getTime());
        // Read is set first and overridden only for incoming messages, so an own message marks the
        // chat read while leaving the reply count as it is. For example, two incoming messages
        // followed by one own message leave reply at 2 and the read flag at "read".
        currentChat.setRead("read");
        if(isMyMessage(context, message)){
            message.setStatus(IMessage.MessageStatus.SEND_SUCCEED.name());
        }else{
            message.setStatus(IMessage.MessageStatus.RECEIVE_SUCCEED.name());
            currentChat.setRead("unread");
            currentChat.setReply(currentChat.getReply() + 1);
        }

        messages.add(message);
    }

    /**
     * Must run after all add calls; until then, nothing reaches the database.
     */
    public void save(){
        //避免重复接到包的内容，导致冲突，这里使用id值做保护
        for(Chat chat: chats){
            DbHelper.getInstance().getDbTableChat().insertOrUpdate("id", chat.getId(), chat);
        }
        for(Message message: messages){
            // Messages are keyed by the server id, chats by their group id, so saving a payload
            // that was already stored updates the rows instead of adding new ones.
            DbHelper.getInstance().getDbTableMessage().insertOrUpdate("remoteId", message.getRemoteId(), message);
        }
    }

    private Chat findChat(Chat chat){
        Chat current = null;
        for(Chat one: chats){
            if(one.getId().equals(chat.getId())){
                current = one;
                break;
            }
        }
        return current;
    }

    /**
     * A message matches on either the local id or the remote id, so a copy with a different local
     * id but the same server id is still caught.
     */
    private Message findMessage(Message message){
        Message current = null;
        for(Message one: messages){
            if(one.getId().equals(message.getId()) || one.getRemoteId().equals(message.getRemoteId())){
                current = one;
                break;
            }
        }
        return current;
    }

    public static boolean isMyMessage(Context context, Message message){
        return message.getSenderId().equals(LoginStore.getInstance().getUserId(context));
    }

    /**
     * Enum names double as the server's type strings; the date type uses SEND_CUSTOM for both
     * directions.
     */
    public enum RemoteTypeEnum{
        text("text", IMessage.MessageType.SEND_TEXT, IMessage.MessageType.RECEIVE_TEXT),
        image("image", IMessage.MessageType.SEND_IMAGE, IMessage.MessageType.RECEIVE_IMAGE),
        date("date", IMessage.MessageType.SEND_CUSTOM, IMessage.MessageType.SEND_CUSTOM);

        String remoteType;
        IMessage.MessageType sendType;
        IMessage.MessageType receiveType;

        RemoteTypeEnum(String remoteType, IMessage.MessageType sendType, IMessage.MessageType receiveType){
            this.remoteType = remoteType;
            this.sendType = sendType;
            this.receiveType = receiveType;
        }

        /**
         * Falls back to text when no enum name equals the given string. The match is
         * case-sensitive on the given string, so "Image" maps to text.
         */
        public static IMessage.MessageType getType(Context context, Message message, String remoteType){
            IMessage.MessageType result = isMyMessage(context, message) ? text.sendType : text.receiveType;
            for(RemoteTypeEnum item: values()){
                if(item.name().toLowerCase().equals(remoteType)){
                    result = isMyMessage(context, message) ? item.sendType : item.receiveType;
                    break;
                }
            }
            return result;
        }

        /**
         * Reverse mapping from a UI type name to a server type name, defaulting to "text".
         * SEND_CUSTOM first matches the text entry's check and then the date entry's, which
         * returns "date"; RECEIVE_IMAGE returns "image".
         */
        public static String getRemoteType(String type){
            String result = text.name();
            for(RemoteTypeEnum item: values()){
                if(item.sendType.name().equals(type) || item.receiveType.name().equals(type)){
                    result = item.name();
                    break;
                }
            }
            return result;
        }
    }

}
