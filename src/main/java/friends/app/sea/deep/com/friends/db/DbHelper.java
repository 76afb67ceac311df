/*
 * Process-wide singleton that owns one SQLiteDatabase named after the app package, plus the user,
 * chat and message table objects built on it. openDatabase must run before createTable, dropTable
 * or the getters, because until then the table fields are null.
 */
package friends.app.sea.deep.com.friends.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

public class DbHelper {

    private SQLiteDatabase db = null;

    private DBTableUser dbTableUser;
    private DBTableMessage dbTableMessage;
    private DBTableChat dbTableChat;

    private DbHelper() {
    }

    private static DbHelper dbHelper = new DbHelper();

    public static DbHelper getInstance() {
        return dbHelper;
    }

    public void openDatabase(Context context) {
        // The database is reopened only when missing or closed. Reopening replaces all three table
        // objects so they share the new handle.
        if (db == null || !db.isOpen()) {
            db = context.openOrCreateDatabase(context.getPackageName(), Context.MODE_PRIVATE, null);
            dbTableUser = new DBTableUser(db);
            dbTableChat = new DBTableChat(db);
            dbTableMessage = new DBTableMessage(db);
        }
    }

    public void createTable() {
        dbTableUser.createTable();
        dbTableChat.createTable();
        dbTableMessage.createTable();
    }

    /**
     * Drops the message and chat tables; the user table is kept.
     */
    public void dropTable() {
        dbTableMessage.dropTable();
        dbTableChat.dropTable();
    }

    public void clearTable() {

    }

    public DBTableUser getDbTableUser() {
        return dbTableUser;
    }

    public DBTableChat getDbTableChat() {
        return dbTableChat;
    }

    public DBTableMessage getDbTableMessage() {
        return dbTableMessage;
    }

    /**
     * The user id, a dash, then a random signed long. A negative long gives a double dash, as in
     * "42--8123".
     */
    public String getMessageId(String userId) {
        return userId + "-" + UUID.randomUUID().getLeastSignificantBits();
    }

    /**
     * The result does not depend on argument order, with the greater id first. ("a","b") and
     * ("b","a") both give "b-a", and equal ids give "x-x".
     */
    public String getGroupId(String id1, String id2) {
        String groupId;
        if (id1.compareTo(id2) < 0) {
            groupId = id2 + "-" + id1;
        } else {
            groupId = id1 + "-" + id2;
        }
        return groupId;
    }
}
