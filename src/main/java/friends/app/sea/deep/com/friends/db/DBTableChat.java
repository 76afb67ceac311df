/*
 * Stores one row per chat: name, avatar, last value, a read status text, a time and a reply flag.
 * Chat objects map to and from these columns by position. It adds queries for the newest-first
 * list, for whether any chat is unread or any chat exists at all, and for the oldest chat not yet
 * replied to.
 */
package friends.app.sea.deep.com.friends.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import friends.app.sea.deep.com.friends.model.Chat;

import java.util.List;

public class DBTableChat extends DBTable<Chat> {

    public static final String TABLE_CHAT = "chat";

    public DBTableChat(SQLiteDatabase db) {
        super(db);
    }

    @Override
    void createTable() {
        // read holds text ("read" or "unread" in this class). reply is an integer that
        // findChatNotReply compares against 1.
        String fields = "id TEXT PRIMARY KEY, " +
                "name TEXT, " +
                "avatar TEXT, " +
                "value TEXT, " +
                "read TEXT, " +
                "time INTEGER, " +
                "reply INTEGER";
        String sql = String.format(CREATE_SQL, TABLE_CHAT, fields);
        db.execSQL(sql);
    }

    @Override
    Chat getModel(Cursor cursor) {
        // The indexes 0–6 follow the column order declared in createTable.
        Chat chat = new Chat();
        chat.setId(cursor.getString(0));
        chat.setName(cursor.getString(1));
        chat.setAvatar(cursor.getString(2));
        chat.setValue(cursor.getString(3));
        chat.setRead(cursor.getString(4));
        chat.setTime(cursor.getLong(5));
        chat.setReply(cursor.getInt(6));
        return chat;
    }

    @Override
    Object getId(Chat model) {
        return model.getId();
    }

    @Override
    ContentValues getContentValues(Chat val) {
        ContentValues values = new ContentValues();
        values.put("id", val.getId());
        values.put("name", val.getName());
        values.put("avatar", val.getAvatar());
        values.put("value", val.getValue());
        values.put("read", val.getRead());
        values.put("time", val.getTime());
        values.put("reply", val.getReply());
        return values;
    }

    @Override
    String getTableName() {
        return TABLE_CHAT;
    }

    /**
     * Newest first, ordered by time.
     */
    public List<Chat> findAll() {
        return super.findAll("time");
    }

    public boolean hasUnRead() {
        // limit 1 is enough because only whether a row exists matters.
        String sql = String.format("SELECT * FROM %s where read = '%s' limit 1", getTableName(), "unread");
        List<Chat> list = executeQuery(sql);
        if (list != null && list.size() > 0)
            return true;
        return false;
    }

    public boolean hasChat() {
        String sql = String.format("SELECT * FROM %s limit 1", getTableName());
        List<Chat> list = executeQuery(sql);
        if (list != null && list.size() > 0)
            return true;
        return false;
    }

    /**
     * Changes the passed object, then rewrites every column of the row with the same id.
     */
    public void read(Chat chat) {
        chat.setRead("read");
        update(chat.getId(), chat);
    }

    public Chat findChatNotReply() {
        // SQL treats NULL != 1 as not true, so rows with a NULL reply are not returned. Of the
        // rest, the one with the oldest time comes first.
        String sql = String.format("SELECT * FROM %s where reply != 1 order by time limit 1", getTableName());
        List<Chat> list = executeQuery(sql);
        // null when every chat has reply 1 or the table is empty.
        return list.size() > 0 ? list.get(0) : null;
    }
}
