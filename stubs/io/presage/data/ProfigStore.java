// Stand-in for the Presage SDK class io.presage.data.ProfigStore: key/value pairs (columns k and v)
// in an SQLite table.
package io.presage.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ProfigStore {

    private static final String TABLE = "profig";

    private final SQLiteOpenHelper helper;

    public ProfigStore(Context context) {
        helper = new SQLiteOpenHelper(context, "presage_profig.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (k TEXT PRIMARY KEY, v TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Stores the pair, replacing the key's earlier value; the row id, or -1 on failure.
     */
    public long put(ContentValues values) {
        return helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The key's row (k, v), or no row when the key has no value.
     */
    public Cursor query(String key) {
        return helper.getReadableDatabase().query(TABLE, null, "k = ?", new String[]{key}, null, null, null);
    }

    public int clear() {
        return helper.getWritableDatabase().delete(TABLE, null, null);
    }
}
