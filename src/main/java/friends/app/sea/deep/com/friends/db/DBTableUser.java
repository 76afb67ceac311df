/*
 * Caches users as rows of id, name and avatar path taken from IUser objects, and reads them back
 * as MessageUser instances.
 */
package friends.app.sea.deep.com.friends.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jiguang.imui.commons.models.IUser;

import friends.app.sea.deep.com.friends.model.MessageUser;

public class DBTableUser extends DBTable<IUser> {

    public static final String TABLE_USER = "user";

    public DBTableUser(SQLiteDatabase db) {
        super(db);
    }

    @Override
    void createTable() {
        String fields = "id TEXT PRIMARY KEY, " +
                "name TEXT, " +
                "avatar TEXT";
        String sql = String.format(CREATE_SQL, getTableName(), fields);
        db.execSQL(sql);
    }

    /**
     * Skips the insert when a row with this id already exists, so calling insert never overwrites
     * a stored user. insertOrUpdate still reaches this method only when no match was found.
     */
    @Override
    public void insert(IUser user) {
        IUser old = find("id", user.getId());
        if (old == null)
            super.insert(user);
    }

    @Override
    IUser getModel(Cursor cursor) {
        // Columns 0–2 are id, name and avatar, in createTable order.
        return new MessageUser(cursor.getString(0), cursor.getString(1), cursor.getString(2));
    }

    @Override
    Object getId(IUser model) {
        return model.getId();
    }

    @Override
    ContentValues getContentValues(IUser val) {
        ContentValues values = new ContentValues();
        values.put("id", val.getId());
        values.put("name", val.getDisplayName());
        values.put("avatar", val.getAvatarFilePath());
        return values;
    }

    @Override
    String getTableName() {
        return TABLE_USER;
    }
}
