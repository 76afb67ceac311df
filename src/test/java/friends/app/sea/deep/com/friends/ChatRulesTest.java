/*
 * Checks the local chat rules without any screens. It covers how ChatsMessages groups raw server
 * messages into chats and messages, and how DbHelper forms one chat id for a pair of users. It
 * also covers how Message and RemoteTypeEnum map imui message types to type numbers and to server
 * type strings. setUp logs in as user "5" before each test, so any message sent by "5" counts as
 * outgoing and any other as incoming.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;

import cn.jiguang.imui.commons.models.IMessage.MessageType;

import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.Chat;
import friends.app.sea.deep.com.friends.model.ChatsMessages;
import friends.app.sea.deep.com.friends.model.ChatsMessages.RemoteTypeEnum;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Message;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
        // The logged-in id "5" decides direction for every message built below, and also decides
        // which side of a chat id getUserId returns.
        LoginStore.getInstance().login(context, "5", "token", "me");
    }

    /**
     * Builds a message in the server's JSON shape; names and avatars are derived from the user
     * ids, e.g. user "12" gets name "n12" and head "/h12".
     */
    private static JSONObject remote(String id, String from, String to, String type, String content, long at)
            throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("content", content).put("sendAt", at)
                .put("sender_info", new JSONObject().put("userId", from).put("name", "n" + from).put("head", "/h" + from))
                .put("target_info", new JSONObject().put("userId", to).put("name", "n" + to).put("head", "/h" + to));
    }

    @Test
    public void remoteMessagesGroupIntoChatsWithCountsPreviewsAndNoRepeats() throws Exception {
        ChatsMessages batch = new ChatsMessages();
        batch.add(context, remote("100", "12", "5", "text", "hello", 1000));
        batch.add(context, remote("101", "5", "12", "image", "/files/3", 2000));
        batch.add(context, remote("102", "12", "5", "date", "{\"message\":\"Join me\"}", 3000));
        batch.add(context, remote("103", "3", "5", "text", "hey", 4000));
        // The same id 103 is added a second time; of six adds only five messages are kept, so
        // repeats are dropped by id.
        batch.add(context, remote("103", "3", "5", "text", "hey", 4000));
        batch.add(context, remote("104", "5", "7", "image", "/files/4", 5000));

        // The chat with user 12 is expected at index 0, the chat with 3 at index 1 and the chat
        // with 7 at index 2.
        Chat twelve = batch.getChats().get(0);
        assertEquals("5-12", twelve.getId());
        assertEquals("n12", twelve.getName());
        // The preview of a date message is the "message" field inside its JSON content, here "Join
        // me", not the raw JSON.
        assertEquals("Join me", twelve.getValue());
        assertEquals("unread", twelve.getRead());
        // Two of 12's messages (100 and 102) are incoming, so the reply count is 2; A's own image
        // 101 is not counted.
        assertEquals(2, twelve.getReply());
        assertEquals("5-3", batch.getChats().get(1).getId());
        assertEquals(5, batch.getMessages().size());

        Chat seven = batch.getChats().get(2);
        assertEquals("n7", seven.getName());
        // An image preview uses the chat_image string in place of the file path "/files/4".
        assertEquals(context.getString(R.string.chat_image), seven.getValue());
        // The only message in the chat with 7 is outgoing, so that chat stays "read" with 0
        // replies.
        assertEquals("read", seven.getRead());
        assertEquals(0, seven.getReply());

        DbHelper.getInstance().openDatabase(context);
        // The database must be opened and its tables created before save() can write.
        DbHelper.getInstance().createTable();
        batch.save();
        // A second save of the same batch must not add rows: the chat with 12 still holds its 3
        // messages and there are still 3 chats.
        batch.save();
        assertEquals(3, DbHelper.getInstance().getDbTableMessage().findAll("groupId", "5-12", "time", "10").size());
        assertEquals(3, DbHelper.getInstance().getDbTableChat().findAll().size());
    }

    @Test
    public void chatIdIsTheSameFromBothSidesAndGivesBackTheOtherUser() {
        DbHelper db = DbHelper.getInstance();
        // The id does not depend on argument order; both calls give "5-12".
        assertEquals("5-12", db.getGroupId("12", "5"));
        assertEquals("5-12", db.getGroupId("5", "12"));
        Chat chat = new Chat();
        chat.setId(db.getGroupId("1", "11"));
        LoginStore.getInstance().login(context, "1", "token", "me");
        // getUserId returns the half of the chat id that is not the logged-in user, so the same
        // chat gives "11" for user 1 and "1" for user 11.
        assertEquals("11", chat.getUserId(context));
        LoginStore.getInstance().login(context, "11", "token", "me");
        assertEquals("1", chat.getUserId(context));
    }

    @Test
    public void messageTypesAreTheNumbersTheChatListRegisters() {
        Message message = new Message();
        message.setStyle(MessageType.SEND_CUSTOM.name());
        // SEND_CUSTOM and RECEIVE_CUSTOM must map to 13 and 14, the view types used for date
        // cards.
        assertEquals(13, message.getType());
        message.setStyle(MessageType.RECEIVE_CUSTOM.name());
        assertEquals(14, message.getType());
        message.setSenderId("12");
        // "date" is expected to give SEND_CUSTOM even for a message from "12", while "sticker" is
        // expected to give RECEIVE_TEXT.
        assertEquals(MessageType.SEND_CUSTOM, RemoteTypeEnum.getType(context, message, "date"));
        assertEquals(MessageType.RECEIVE_TEXT, RemoteTypeEnum.getType(context, message, "sticker"));
        // The reverse mapping turns an imui type name back into the server's type string.
        assertEquals("date", RemoteTypeEnum.getRemoteType(MessageType.SEND_CUSTOM.name()));
        assertEquals("image", RemoteTypeEnum.getRemoteType(MessageType.RECEIVE_IMAGE.name()));
    }
}
