/*
 * Stores chat messages under a local primary key. The remote id from the server and a group id for
 * the two users are kept next to the sender, style, value, status and time. Message objects map to
 * and from these columns by position.
 */
package friends.app.sea.deep.com.friends.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import friends.app.sea.deep.com.friends.model.Message;

import java.util.List;

public class DBTableMessage extends DBTable<Message> {

    public static final String TABLE_MESSAGE = "message";

    public DBTableMessage(SQLiteDatabase db) {
        super(db);
    }

    @Override
    void createTable() {
        // remoteId can be null, and findLastMessages filters on it.
        String fields = "id TEXT PRIMARY KEY, " +
                "remoteId TEXT, " +//发送到服务器后的id
                "groupId TEXT, " +//两个用户的群id
                "senderId TEXT, " +
                "style TEXT, " +
                "value TEXT, " +
                "status TEXT, " +
                "time INTEGER";
        String sql = String.format(CREATE_SQL, TABLE_MESSAGE, fields);
        db.execSQL(sql);
    }

    /**
     * Returns at most one message: the newest one that has a remoteId, ordered by time.
     */
    public List<Message> findLastMessages(Context context) {
        String sql = String.format("SELECT * FROM %s where remoteId is not null order by time desc limit 1", getTableName());
        return executeQuery(sql);
    }

    @Override
    Message getModel(Cursor cursor) {
        // The indexes 0–7 follow the column order declared in createTable.
        Message message = new Message();
        message.setId(cursor.getString(0));
        message.setRemoteId(cursor.getString(1));
        message.setGroupId(cursor.getString(2));
        message.setSenderId(cursor.getString(3));
        message.setStyle(cursor.getString(4));
        message.setValue(cursor.getString(5));
        message.setStatus(cursor.getString(6));
        message.setTime(cursor.getLong(7));
        return message;
    }

    @Override
    Object getId(Message model) {
        return model.getId();
    }

    @Override
    ContentValues getContentValues(Message val) {
        ContentValues values = new ContentValues();
        values.put("id", val.getId());
        values.put("remoteId", val.getRemoteId());
        values.put("groupId", val.getGroupId());
        values.put("senderId", val.getSenderId());
        values.put("style", val.getStyle());
        values.put("value", val.getValue());
        values.put("status", val.getStatus());
        values.put("time", val.getTime());
        return values;
    }

    @Override
    String getTableName() {
        return TABLE_MESSAGE;
    }
}
