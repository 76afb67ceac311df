/*
 * Looks up locally stored chats. findOrCreateChat builds the chat id from the signed-in user's id
 * and the other user's id through DbHelper.getGroupId. It returns the stored chat or a new unsaved
 * Chat.
 */
package friends.app.sea.deep.com.friends.tool;

import android.content.Context;

import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.Chat;
import friends.app.sea.deep.com.friends.model.LoginStore;

public class MessageStore {

    public static Chat findChat(String id) {
        // Looks up the row whose "id" column matches. findOrCreateChat treats a null result as no
        // stored chat.
        return DbHelper.getInstance().getDbTableChat().find("id", id);
    }

    public static Chat findOrCreateChat(Context context, String userId, String username, String avatar) {
        String loginId = LoginStore.getInstance().getUserId(context);
        String chatId  = DbHelper.getInstance().getGroupId(loginId, userId);
        Chat chat = findChat(chatId);
        // The new chat is only built here, not stored. It starts marked "read" with the current
        // time, and the caller must save it.
        if (chat == null) {
            chat = new Chat();
            chat.setId(chatId);
            chat.setName(username);
            chat.setAvatar(avatar);
            chat.setTime(System.currentTimeMillis());
            chat.setRead("read");
        }
        return chat;
    }

}
