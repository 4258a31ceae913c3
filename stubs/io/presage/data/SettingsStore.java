// Stand-in for the Presage SDK class io.presage.data.SettingsStore: settings rows (columns id and
// value) in an SQLite table.
package io.presage.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsStore {

    private static final String TABLE = "settings";

    private final SQLiteOpenHelper helper;

    public SettingsStore(Context context) {
        helper = new SQLiteOpenHelper(context, "presage_settings.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The new row's id, or -1 on failure (for example an id that is already there).
     */
    public long insert(ContentValues values) {
        return helper.getWritableDatabase().insert(TABLE, null, values);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * The number of rows changed.
     */
    public int update(ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
