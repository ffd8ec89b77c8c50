/*
 * Keeps channels and videos in the SQLite database feed.db and serves them through content URIs.
 * URI_MATCHER turns each URI into one of four codes. table, where and whereArgs then map the code
 * to a table name and a selection, and query, update and delete all use them. A channel insert
 * first looks up its link, so each link yields one row. Queries register the requested URI for
 * change notification.
 */
package com.dorvarel.reggaetonradio;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dorvarel.reggaetonradio.FeedContract.ChannelsTable;
import com.dorvarel.reggaetonradio.FeedContract.VideosTable;

/**
 * The channels and videos of the YouTube screens. A table URI takes the caller's selection; a row
 * URI (table/_id) selects that row.
 */
public class FeedProvider extends SQLiteContentProvider {
    /**
     * These are the codes URI_MATCHER returns. "#" matches only a numeric last segment, so a row
     * URI with a non-numeric id gives NO_MATCH, and table rejects that with an
     * IllegalArgumentException.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO = 4;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(FeedContract.AUTHORITY, ChannelsTable.TABLE_NAME, CHANNELS);
        URI_MATCHER.addURI(FeedContract.AUTHORITY, ChannelsTable.TABLE_NAME + "/#", CHANNEL);
        URI_MATCHER.addURI(FeedContract.AUTHORITY, VideosTable.TABLE_NAME, VIDEOS);
        URI_MATCHER.addURI(FeedContract.AUTHORITY, VideosTable.TABLE_NAME + "/#", VIDEO);
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(final Context context) {
        return new SQLiteOpenHelper(context, "feed.db", null, 1) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                // LINK is UNIQUE, so a second plain insert of the same link would make
                // insertOrThrow throw; insertInTransaction looks the link up first to avoid this.
                db.execSQL("CREATE TABLE " + ChannelsTable.TABLE_NAME + " ("
                        + ChannelsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + ChannelsTable.TITLE + " TEXT, "
                        + ChannelsTable.LINK + " TEXT UNIQUE, "
                        + ChannelsTable.LAST_UPDATE + " TEXT)");
                // CHANNEL_ID holds a channels _id but declares no foreign key, so deleting a
                // channel here leaves its videos in place.
                db.execSQL("CREATE TABLE " + VideosTable.TABLE_NAME + " ("
                        + VideosTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + VideosTable.CHANNEL_ID + " INTEGER, "
                        + VideosTable.VIDEO_ID + " TEXT, "
                        + VideosTable.TITLE + " TEXT, "
                        + VideosTable.DESCRIPTION + " TEXT, "
                        + VideosTable.PUBDATE + " TEXT, "
                        + VideosTable.THUMB + " TEXT, "
                        + VideosTable.LAST_UPDATE + " TEXT)");
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final int match = URI_MATCHER.match(uri);
        // Newest videos first unless the caller asks otherwise.
        final String order = (sortOrder == null && match == VIDEOS) ? VideosTable.PUBDATE + " DESC" : sortOrder;
        // The default PUBDATE DESC order relies on stored timestamps sorting correctly as text.
        final Cursor cursor = openHelper.getReadableDatabase().query(table(match), projection,
                where(match, selection), whereArgs(match, uri, selectionArgs), null, null, order);
        // Cursors from this call are told of changes notified on this URI, so their loaders can
        // reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A channel is inserted once per link; inserting the link again answers the existing row.
     */
    @Override
    protected Uri insertInTransaction(final Uri uri, final ContentValues values) {
        final int match = URI_MATCHER.match(uri);
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        if (match == CHANNELS) {
            final Cursor cursor = db.query(ChannelsTable.TABLE_NAME, new String[] { ChannelsTable._ID },
                    ChannelsTable.LINK + " = ?", new String[] { values.getAsString(ChannelsTable.LINK) },
                    null, null, null);
            try {
                // For an existing link, the insert returns that row's URI and leaves the stored
                // values unchanged.
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(uri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        // Videos always get a new row, so the same video stored twice gives two rows.
        // insertOrThrow raises an SQLException on failure rather than returning -1.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(match), null, values));
    }

    @Override
    protected int updateInTransaction(final Uri uri, final ContentValues values, final String selection,
                                      final String[] selectionArgs) {
        final int match = URI_MATCHER.match(uri);
        return openHelper.getWritableDatabase().update(table(match), values, where(match, selection),
                whereArgs(match, uri, selectionArgs));
    }

    @Override
    protected int deleteInTransaction(final Uri uri, final String selection, final String[] selectionArgs) {
        final int match = URI_MATCHER.match(uri);
        return openHelper.getWritableDatabase().delete(table(match), where(match, selection),
                whereArgs(match, uri, selectionArgs));
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    private static String table(final int match) {
        switch (match) {
            case CHANNELS:
            case CHANNEL:
                return ChannelsTable.TABLE_NAME;
            case VIDEOS:
            case VIDEO:
                return VideosTable.TABLE_NAME;
            default:
                // Reached for NO_MATCH (-1), so every unknown URI fails the same way in query,
                // insert, update and delete.
                throw new IllegalArgumentException("Unknown URI match " + match);
        }
    }

    private static String where(final int match, final String selection) {
        // A row URI drops the caller's selection entirely. For example, videos/42 becomes "_id =
        // ?" with the argument "42", taken from the last path segment by whereArgs.
        return (match == CHANNEL || match == VIDEO) ? "_id = ?" : selection;
    }

    private static String[] whereArgs(final int match, final Uri uri, final String[] selectionArgs) {
        return (match == CHANNEL || match == VIDEO) ? new String[] { uri.getLastPathSegment() } : selectionArgs;
    }
}
