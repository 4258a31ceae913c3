/*
 * Drives the PresageProvider content provider through the application's ContentResolver. It covers
 * the fixed sdkversion and sdkbuild answers and profig key rows written by update and cleared by a
 * delete on profig. It also checks that an update with columns other than exactly k and v changes
 * nothing, and covers a settings table with insert and selection-based update. Every read goes
 * through read(), which requires at most one row per path.
 */
package io.presage.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PresageProviderTest {

    private static final String BASE = "content://io.voodoo.paperio.PresageProvider/";
    /**
     * Each key has its own path, profig/<key>, for update and query.
     */
    private static final String[] PROFIG_KEYS =
            {"data_optin", "ads_timeout", "raw_string", "aaid", "ads_optin", "launch_optin"};

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The update payload holds exactly the two columns k and v; the third test shows that other
     * column sets leave the row unchanged.
     */
    private static ContentValues pair(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("v", value);
        return values;
    }

    /** The single value of the column in the path's answer, or null when it has no row. */
    private String read(String path, String column) {
        // No projection, selection or sort is passed. The cursor is used without a null check, so
        // a null answer from the provider fails with an exception.
        Cursor cursor = resolver.query(Uri.parse(BASE + path), null, null, null, null);
        try {
            // An empty answer gives null, which the delete check relies on.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // More than one row fails, with the path as the message.
            assertEquals(path, 1, cursor.getCount());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        } finally {
            cursor.close();
        }
    }

    @Test
    public void answersSdkVersionAndBuild() {
        assertEquals("2.0.3", read("sdkversion", "sdkversion"));
        // The build is compared as the string "37", so the column must read back as that text.
        assertEquals("37", read("sdkbuild", "sdkbuild"));
    }

    @Test
    public void profigKeysAreUpdatedQueriedAndClearedByDelete() {
        for (String key : PROFIG_KEYS) {
            resolver.update(Uri.parse(BASE + "profig/" + key), pair(key, "value of " + key), null, null);
        }
        for (String key : PROFIG_KEYS) {
            assertEquals("value of " + key, read("profig/" + key, "v"));
        }

        resolver.delete(Uri.parse(BASE + "profig"), null, null);
        for (String key : PROFIG_KEYS) {
            // One delete on the bare profig path must clear all six keys.
            assertEquals(key, null, read("profig/" + key, "v"));
        }
    }

    @Test
    public void profigUpdateWithOtherValuesThanKAndVChangesNothing() {
        Uri aaid = Uri.parse(BASE + "profig/aaid");
        resolver.update(aaid, pair("aaid", "first"), null, null);

        ContentValues extra = pair("aaid", "second");
        extra.put("x", "y");
        // An extra column x makes the update a no-op, and so does a payload with k but no v; the
        // row keeps "first".
        resolver.update(aaid, extra, null, null);
        ContentValues onlyKey = new ContentValues();
        onlyKey.put("k", "aaid");
        resolver.update(aaid, onlyKey, null, null);

        assertEquals("first", read("profig/aaid", "v"));
    }

    @Test
    public void settingsRowIsInsertedQueriedAndUpdated() {
        Uri settings = Uri.parse(BASE + "settings");
        ContentValues row = new ContentValues();
        row.put("id", "interval");
        row.put("value", "30");
        // The returned Uri is just table and id, "settings/interval", with no scheme or authority.
        assertEquals("settings/interval", resolver.insert(settings, row).toString());
        assertEquals("30", read("settings", "value"));

        ContentValues change = new ContentValues();
        change.put("value", "60");
        // The selection id = ? with "interval" must match exactly one row.
        assertEquals(1, resolver.update(settings, change, "id = ?", new String[]{"interval"}));
        assertEquals("60", read("settings", "value"));
    }
}
