/*
 * Maps four content URIs onto three tables of the DatabaseHelper held by MyApp and runs query,
 * insert, update and delete against them. tableFor picks the table from the UriMatcher code and
 * throws IllegalArgumentException for any other URI. On a categories/# URI, query, update and
 * delete replace the caller's selection with a match on the id column taken from the last path
 * segment. Query registers the returned cursor on its URI. A successful insert, and every update
 * or delete, then calls notifyChange on the same URI so observers of it can reload.
 */
package com.valdera.lifecircle.Database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valdera.lifecircle.MyApp;

/**
 * Categories, their values and goals for the categories screen, over the app's database:
 * content://com.valdera.lifecircle.provider/categories[/id], /values and /goals.
 */
public class LifeCircleContentProvider extends ContentProvider {

    private static final String AUTHORITY = "com.valdera.lifecircle.provider";
    private static final int CATEGORIES = 1;
    private static final int CATEGORY_ID = 2;
    private static final int VALUES = 3;
    private static final int GOALS = 4;

    /**
     * With NO_MATCH, match returns -1 for any unregistered URI, and tableFor turns that into an
     * exception.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, "categories", CATEGORIES);
        // "#" matches only a numeric segment, so categories/abc falls to the unknown-URI
        // exception.
        uriMatcher.addURI(AUTHORITY, "categories/#", CATEGORY_ID);
        uriMatcher.addURI(AUTHORITY, "values", VALUES);
        uriMatcher.addURI(AUTHORITY, "goals", GOALS);
    }

    @Override
    public boolean onCreate() {
        // The database belongs to MyApp, which is created after the providers.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The id from the URI overrides whatever selection was passed; for example, categories/3
        // queries with "KEY_ID = ?" and {"3"}.
        if (uriMatcher.match(uri) == CATEGORY_ID) {
            selection = DatabaseHelper.KEY_ID + " = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        Cursor cursor = MyApp.getDB().getReadableDatabase().query(tableFor(uri), projection,
                selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the query's URI, so a later notifyChange posted there tells its
        // observers the data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row could not be inserted; then null is
        // returned and no one is notified.
        long id = MyApp.getDB().getWritableDatabase().insert(tableFor(uri), null, values);
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row id is appended to the insert URI; for example, row 12 inserted through
        // /goals gives .../goals/12.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        if (uriMatcher.match(uri) == CATEGORY_ID) {
            selection = DatabaseHelper.KEY_ID + " = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        // A null selection deletes every row of the table, and the returned count says how many
        // went.
        int count = MyApp.getDB().getWritableDatabase().delete(tableFor(uri), selection, selectionArgs);
        // Notifies even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        if (uriMatcher.match(uri) == CATEGORY_ID) {
            selection = DatabaseHelper.KEY_ID + " = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        // The returned count of changed rows may be 0 when the selection matches nothing.
        int count = MyApp.getDB().getWritableDatabase().update(tableFor(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @NonNull
    private static String tableFor(@NonNull Uri uri) {
        // CATEGORIES and CATEGORY_ID share the categories table; only the row selection differs.
        switch (uriMatcher.match(uri)) {
            case CATEGORIES:
            case CATEGORY_ID:
                return DatabaseHelper.TABLE_CATEGORY;
            case VALUES:
                return DatabaseHelper.TABLE_CATEGORY_VALUE;
            case GOALS:
                return DatabaseHelper.TABLE_GOAL;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }
}
