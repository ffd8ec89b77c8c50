/*
 * Gives subclasses a SQLite-backed provider: insert, update and delete hand the work to the
 * abstract in-transaction hooks and then notify observers of the URI. applyBatch runs every
 * operation inside one database transaction and sets a per-thread flag that silences those
 * per-call notifications until the commit. The helper from getDatabaseHelper is fetched once in
 * onCreate and used by applyBatch.
 */
package com.dorvarel.reggaetonradio;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * No-frills ContentProvider base class for using a SQLite database to access application/device data
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Per thread, so a batch on one binder thread does not silence notifications on other threads;
     * a thread that never ran a batch reads null, which counts as false.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

    protected SQLiteOpenHelper openHelper;

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
                                               String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        // applyBatch dereferences this, so getDatabaseHelper must not return null.
        openHelper = getDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final Uri result = insertInTransaction(uri, values);
        // Observers are notified even when the hook returns null or a count of zero.
        notifyChange(uri);
        return result;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        final int count = updateInTransaction(uri, values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final int count = deleteInTransaction(uri, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    /**
     * Runs the operations in one transaction; observers hear of each URI once, after the commit.
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        final ContentProviderResult[] results;
        db.beginTransaction();
        inTransaction.set(true);
        try {
            // Each operation comes back through insert, update or delete; if any throws, the
            // commit is skipped, endTransaction rolls everything back and no notification is sent.
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            // Cleared even on failure, so later single calls on this thread notify again.
            inTransaction.set(false);
            db.endTransaction();
        }
        // The set removes duplicates: three inserts to one URI plus a delete on another give two
        // notifications.
        final Set<Uri> uris = new HashSet<>();
        for (final ContentProviderOperation operation : operations) {
            uris.add(operation.getUri());
        }
        for (final Uri uri : uris) {
            notifyChange(uri);
        }
        return results;
    }

    // Inside a batch the notification waits for the commit.
    private void notifyChange(final Uri uri) {
        if (!Boolean.TRUE.equals(inTransaction.get())) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
