package com.dorvarel.reggaetonradio;

import android.content.ContentProvider;

/**
 * No-frills ContentProvider base class for using a SQLite database to access application/device data
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Each thread sees its own value, which starts as null.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
