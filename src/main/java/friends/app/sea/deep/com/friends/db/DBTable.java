/*
 * Generic helper for one SQLite table on a shared database handle. Each subclass supplies the
 * table name, its DDL and the mapping between a cursor row, a model and ContentValues. This base
 * builds the insert, update, lookup and list statements from those hooks. Updates always match on
 * the "id" column.
 */
package friends.app.sea.deep.com.friends.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class DBTable<T> {

    public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS %s (%s)";
    public static final String TRUNCATE_SQL = "TRUNCATE TABLE ";
    public static final String DROP_SQL = "DROP TABLE IF EXISTS ";
    protected SQLiteDatabase db;

    public DBTable(SQLiteDatabase db) {
        this.db = db;
    }

    public void dropTable() {
        db.execSQL(DROP_SQL + getTableName());
    }

    public void clearTable() {
        // SQLite has no TRUNCATE; an unqualified DELETE empties the table
        db.execSQL("DELETE FROM " + getTableName());
    }

    abstract void createTable();

    abstract String getTableName();

    public void insert(T val) {
        ContentValues values = getContentValues(val);
        db.insert(getTableName(), null, values);
    }

    /**
     * The id is converted with toString, so any id type works. If no row has that id, nothing
     * changes and no error is raised.
     */
    public void update(Object lid, T val) {
        ContentValues values = getContentValues(val);
        db.update(getTableName(), values, "id=?", new String[]{lid.toString()});
    }

    /**
     * The lookup may use any column, but the update goes by the found row's id. For example, a key
     * of "name" with the value "bob" finds the row whose id is "c1", and that row is rewritten.
     */
    public void insertOrUpdate(String key, Object id, T val) {
        T old = find(key, id);
        if (old == null) {
            insert(val);
        } else {
            Object lid = getId(old);
            update(lid, val);
        }
    }

    /**
     * The key is formatted into the SQL, so it must be a column name. The value is bound as a
     * parameter. Returns the first match, or null.
     */
    public T find(String key, Object id) {
        String sql = String.format("SELECT * FROM %s where %s = ?", getTableName(), key);
        List<T> list = executeQuery(sql, id.toString());
        if (list != null && list.size() > 0)
            return list.get(0);
        return null;
    }

    public List<T> findAll(String key, Object id, String order, String limit) {
        // order and limit are inserted as raw text, for example "time desc" and "20".
        String sql = String.format("SELECT * FROM %s where %s=? order by %s limit %s", getTableName(), key, order, limit);
        return executeQuery(sql, id.toString());
    }

    public List<T> findAll(String order) {
        // The sort is always descending.
        String sql = String.format("SELECT * FROM %s order by %s desc", getTableName(), order);
        return executeQuery(sql);
    }

    /**
     * An exception while reading rows is printed and swallowed, so the list may be partial. The
     * cursor is closed in every case, and the method returns an empty list rather than null.
     */
    public List<T> executeQuery(String sql, String... args) {
        List<T> list=new ArrayList<T>();
        Cursor cursor = db.rawQuery(sql, args);
        try{
            while (cursor.moveToNext())
                list.add(getModel(cursor));
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            if(cursor!=null)
                cursor.close();
        }
        return list;
    }

    abstract Object getId(T model);

    /**
     * Callers use SELECT *, so implementations that read by column index must follow the column
     * order in createTable.
     */
    abstract T getModel(Cursor cursor);

    abstract ContentValues getContentValues(T val);
}
