/*
 * Serves the app's SQLite tables to the rest of the app through content URIs under one authority.
 * A static UriMatcher turns each URI path into an integer code, and every operation switches on
 * that code to pick a table, then runs against the one writable database opened in onCreate. Query
 * cursors are registered for change notification on the URI they were read from, and insert,
 * delete and update notify that same URI, which lets loaders watching a URI reload after writes
 * made through it. Each operation accepts its own subset of URIs and throws
 * IllegalArgumentException for the rest.
 */
package cz.alvidor.fit.lagodali.xstitch.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;

import cz.alvidor.fit.lagodali.xstitch.database.tables.PatternsDetailTable;
import cz.alvidor.fit.lagodali.xstitch.database.tables.PatternsMainTable;
import cz.alvidor.fit.lagodali.xstitch.database.tables.ThreadsInPatternsTable;
import cz.alvidor.fit.lagodali.xstitch.database.tables.ThreadsTable;
import cz.alvidor.fit.lagodali.xstitch.database.tables.YarnsTable;

public class XStitchContentProvider extends ContentProvider {

    /**
     * Both the public URIs and the matcher entries are built from this string, so it has to match
     * the authority the provider is registered under.
     */
    public static final String AUTHORITY = "cz.alvidor.fit.lagodali.xstitch.contentprovider";
    /**
     * Match codes returned by sURIMatcher; they only need to differ from each other and from
     * UriMatcher.NO_MATCH, which is -1.
     */
    private static final int PATTERNS_MAIN = 1;
    private static final int PATTERNS_DETAIL = 2;
    private static final int PATTERNS_FULL = 3;
    private static final int YARNS = 4;
    private static final int THREADS = 5;
    private static final int THREADS_IN_PATTERNS = 6;
    private static final String PATTERNS_MAIN_PATH = "patterns_main";
    private static final String PATTERNS_DETAIL_PATH = "patterns_detail";
    private static final String PATTERNS_FULL_PATH = "patterns_full";
    private static final String YARNS_PATH = "yarns";
    private static final String THREADS_PATH = "threads";
    private static final String THREADS_IN_PATTERNS_PATH = "threads_in_patterns";
    public static final Uri PATTERNS_MAIN_URI = Uri.parse("content://" + AUTHORITY + "/" + PATTERNS_MAIN_PATH);
    public static final Uri PATTERNS_DETAIL_URI = Uri.parse("content://" + AUTHORITY + "/" + PATTERNS_DETAIL_PATH);
    public static final Uri PATTERNS_FULL_URI = Uri.parse("content://" + AUTHORITY + "/" + PATTERNS_FULL_PATH);
    public static final Uri YARNS_URI = Uri.parse("content://" + AUTHORITY + "/" + YARNS_PATH);
    public static final Uri THREADS_URI = Uri.parse("content://" + AUTHORITY + "/" + THREADS_PATH);
    public static final Uri THREADS_IN_PATTERNS_URI = Uri.parse("content://" + AUTHORITY + "/" + THREADS_IN_PATTERNS_PATH);

    /**
     * Built with NO_MATCH as its root, so any other path, or a path with extra segments such as an
     * appended row id, matches -1 and reaches the default branch of every switch.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Paths are registered without wildcards, so only these exact collection URIs are
        // recognised.
        sURIMatcher.addURI(AUTHORITY, PATTERNS_MAIN_PATH, PATTERNS_MAIN);
        sURIMatcher.addURI(AUTHORITY, PATTERNS_DETAIL_PATH, PATTERNS_DETAIL);
        sURIMatcher.addURI(AUTHORITY, PATTERNS_FULL_PATH, PATTERNS_FULL);
        sURIMatcher.addURI(AUTHORITY, YARNS_PATH, YARNS);
        sURIMatcher.addURI(AUTHORITY, THREADS_PATH, THREADS);
        sURIMatcher.addURI(AUTHORITY, THREADS_IN_PATTERNS_PATH, THREADS_IN_PATTERNS);
    }

    /**
     * Shared by every operation for the provider's lifetime and set once in onCreate, which the
     * framework calls before any query or write.
     */
    private SQLiteDatabase database;

    /**
     * Opens the database eagerly; returning false tells the framework that the provider failed to
     * start.
     */
    @Override
    public boolean onCreate() {
        database = new DBOpenHelper(getContext()).getWritableDatabase();
        return database != null;
    }

    /**
     * Builds the FROM clause from the URI and passes projection, selection, arguments and sort
     * order through unchanged, with no grouping. The accepted URIs are main, full, yarns, threads
     * and threads_in_patterns.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case PATTERNS_MAIN:
                queryBuilder.setTables(PatternsMainTable.TABLE_NAME);
                break;
            // Pairs each main row with the detail row that has the same _id text. Because this is
            // an inner join, a pattern with no detail row is left out.
            case PATTERNS_FULL:
                queryBuilder.setTables(
                        PatternsMainTable.TABLE_NAME + " JOIN " + PatternsDetailTable.TABLE_NAME
                                + " ON " + PatternsMainTable.TABLE_NAME + "." + PatternsMainTable.COLUMN_NAME
                                + "=" + PatternsDetailTable.TABLE_NAME + "." + PatternsDetailTable.COLUMN_NAME
                );
                break;
            case YARNS:
                queryBuilder.setTables(YarnsTable.TABLE_NAME);
                break;
            case THREADS:
                queryBuilder.setTables(ThreadsTable.TABLE_NAME);
                break;
            case THREADS_IN_PATTERNS:
                queryBuilder.setTables(ThreadsInPatternsTable.TABLE_NAME);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null,
                null, sortOrder);
        // The cursor is registered for the request URI only. A cursor read from PATTERNS_FULL_URI
        // is not told about changes notified on patterns_main or patterns_detail, because those
        // are sibling paths rather than ancestors or descendants.
        cursor.setNotificationUri(getContext().getApplicationContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Accepts main, detail and threads_in_patterns URIs. SQLiteDatabase.insert signals a
     * constraint failure by returning -1 rather than throwing, and that value is not read, so
     * observers are notified after every accepted call whether or not a row was added.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case PATTERNS_MAIN:
                database.insert(PatternsMainTable.TABLE_NAME, null, values);
                break;
            case PATTERNS_DETAIL:
                database.insert(PatternsDetailTable.TABLE_NAME, null, values);
                break;
            case THREADS_IN_PATTERNS:
                database.insert(ThreadsInPatternsTable.TABLE_NAME, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return null;
    }

    /**
     * Accepts main and threads_in_patterns URIs. A null selection deletes every row of the table.
     * Deleting main rows can also remove the detail and thread rows that depend on them through
     * the schema's cascades, but only the request URI is notified.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        int rowsDeleted;
        switch (uriType) {
            case PATTERNS_MAIN:
                rowsDeleted = database.delete(PatternsMainTable.TABLE_NAME, selection, selectionArgs);
                break;
            case THREADS_IN_PATTERNS:
                rowsDeleted = database.delete(ThreadsInPatternsTable.TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getApplicationContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * Accepts main and detail URIs and returns SQLite's count of changed rows. When foreign keys
     * are enforced, renaming a main row's _id cascades to the detail and threads_in_patterns rows
     * that reference it.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        int count;
        switch (uriType) {
            case PATTERNS_MAIN:
                count = database.update(PatternsMainTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case PATTERNS_DETAIL:
                count = database.update(PatternsDetailTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

}
