package io.presage.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import io.presage.log.Logger;

public class SafeContentResolver {

    private ContentResolver resolver;

    public SafeContentResolver(ContentResolver contentResolver) {
        this.resolver = contentResolver;
    }

    public Uri insert(final Uri url, final ContentValues values) {
        Uri insert = null;
        try {
            insert = this.resolver.insert(url, values);
        } catch (Exception e) {
            Logger.error("SafeContentResolver", e.getMessage());
        }
        return insert;
    }

    public int update(final Uri uri, final ContentValues values,
            final String selection, final String[] selectionArgs) {
        int ret = 0;
        try {
            ret = this.resolver.update(uri, values, selection, selectionArgs);
        } catch (Exception e) {
            Logger.error("SafeContentResolver", e.getMessage());
        }
        return ret;
    }

    public int delete(final Uri url, final String where, final String[] selectionArgs) {
        int ret = 0;
        try {
            ret = this.resolver.delete(url, where, selectionArgs);
        } catch (Exception e) {
            Logger.error("SafeContentResolver", e.getMessage());
        }
        return ret;
    }

    public Cursor query(final Uri url, final String[] projection, final String selection, final String[]
            selectionArgs, final String sortOrder) {
        Cursor cursor = null;
        try {
            cursor = this.resolver.query(url, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            Logger.error("SafeContentResolver", e.getMessage());
        }
        return cursor;
    }

    public void registerObserver(final Uri url, final boolean notifyForDescendents, final ContentObserver observer) {
        try {
            this.resolver.registerContentObserver(url, notifyForDescendents, observer);
        } catch (Exception e) {
            Logger.error("SafeContentResolver", e.getMessage());
        }
    }

    public void notifyChange(final Uri uri, final ContentObserver observer) {
        try {
            this.resolver.notifyChange(uri, observer);
        } catch (Exception e) {
            Logger.error("SafeContentResolver", e.getMessage());
        }
    }
}
