/*
 * Opens clouddrive.db through SQLiteOpenHelper and, when the file is first made, creates three
 * tables from SQL strings assembled out of the contract's table and column names. A single helper,
 * built lazily under the class lock from the application context, is handed to every caller of
 * getInstance. Columns are typed only as TEXT or INTEGER, and each table gets an autoincrement _id
 * key ahead of its named columns. Schema changes go through DATABASE_VERSION and onUpgrade, which
 * does nothing at version 1.
 */
package com.fenrilix.clouddrive.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenrilix.clouddrive.provider.CloudDriveContract.ManagedShares;
import com.fenrilix.clouddrive.provider.CloudDriveContract.UploadQueue;
import com.fenrilix.clouddrive.provider.CloudDriveContract.VirtualFiles;

/**
 * The database behind CloudDriveProvider: one table per contract class, with every column that
 * the contract names for it.
 */
public class CloudDriveDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "clouddrive.db";
    /**
     * Raising this past 1 makes SQLiteOpenHelper call onUpgrade on an existing database instead of
     * onCreate, so a new version needs matching steps there or the old tables stay as they are.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each type constant starts with a space, so appending it right after a column name gives the
     * name, a space and the type.
     */
    private static final String TYPE_TEXT = " TEXT";
    private static final String TYPE_INTEGER = " INTEGER";
    private static final String COMMA = ",";
    /**
     * An INTEGER PRIMARY KEY aliases SQLite's rowid, and AUTOINCREMENT keeps ids of deleted rows
     * from being handed out again; Android's cursor adapters also expect a column named _id.
     */
    private static final String ID_COLUMN = "_id INTEGER PRIMARY KEY AUTOINCREMENT";

    /**
     * The original tick, last-updated, online, sync, share-changed and both journal tick columns
     * are INTEGER and all others TEXT; the pieces are joined with COMMA, and the last column
     * closes the parenthesis instead, since a trailing comma would make the statement invalid.
     */
    private static final String SQL_CREATE_MANAGED_SHARES = "CREATE TABLE " + ManagedShares.TABLE_NAME + " ("
            + ID_COLUMN + COMMA
            + ManagedShares.COLUMN_NAME_SHARE_ID + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_VSHARE_NAME + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_SHARE_NAME + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_VSHARE_ID + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_VSHARE_SERVER_URL + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_PARENT_SHARE_ID + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_FILE_SHARE + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_FILE_SHARE_RIGHTS + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_SHARE_SHARE_RIGHTS + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_ACL_TOKEN + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_ORIGINAL_TICK + TYPE_INTEGER + COMMA
            + ManagedShares.COLUMN_NAME_SHARE_PATH + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_COOKIE + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_DOMAIN_TOKEN + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_ASSOCIATION_TYPE + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_ACL_TYPE + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_SUBSHARE_INTERNAL_NAME + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_LAST_UPDATED + TYPE_INTEGER + COMMA
            + ManagedShares.COLUMN_NAME_ONLINE + TYPE_INTEGER + COMMA
            + ManagedShares.COLUMN_NAME_SYNC + TYPE_INTEGER + COMMA
            + ManagedShares.COLUMN_NAME_STATUS + TYPE_TEXT + COMMA
            + ManagedShares.COLUMN_NAME_SHARE_CHANGED + TYPE_INTEGER + COMMA
            + ManagedShares.COLUMN_NAME_LAST_APPLIED_JOURNAL_TICK + TYPE_INTEGER + COMMA
            + ManagedShares.COLUMN_NAME_LAST_APPLIED_JOURNAL_TICK_LOCAL + TYPE_INTEGER + COMMA
            + ManagedShares.COLUMN_NAME_SHARE_TYPE + TYPE_TEXT + ")";

    /**
     * internal_name is unique: the CONFLICT_REPLACE update and the bulk insert keep one row per
     * internal name.
     */
    private static final String SQL_CREATE_VIRTUAL_FILES = "CREATE TABLE " + VirtualFiles.TABLE_NAME + " ("
            + ID_COLUMN + COMMA
            + VirtualFiles.COLUMN_NAME_SHARE_ID + TYPE_TEXT + COMMA
            + VirtualFiles.COLUMN_NAME_INTERNAL_NAME + TYPE_TEXT + " UNIQUE" + COMMA
            + VirtualFiles.COLUMN_NAME_PARENT_ID + TYPE_TEXT + COMMA
            + VirtualFiles.COLUMN_NAME_FILE_SIZE + TYPE_INTEGER + COMMA
            + VirtualFiles.COLUMN_NAME_PUBLIC_NAME + TYPE_TEXT + COMMA
            + VirtualFiles.COLUMN_NAME_CREATION_TIME + TYPE_INTEGER + COMMA
            + VirtualFiles.COLUMN_NAME_LAST_ACCESS_TIME + TYPE_INTEGER + COMMA
            + VirtualFiles.COLUMN_NAME_LAST_WRITE_TIME + TYPE_INTEGER + COMMA
            + VirtualFiles.COLUMN_NAME_ATTRIBUTES + TYPE_INTEGER + COMMA
            + VirtualFiles.COLUMN_NAME_IS_LOCKED + TYPE_INTEGER + COMMA
            + VirtualFiles.COLUMN_NAME_LOCKED_BY + TYPE_TEXT + COMMA
            + VirtualFiles.COLUMN_NAME_TICK + TYPE_INTEGER + COMMA
            + VirtualFiles.COLUMN_NAME_USER + TYPE_TEXT + COMMA
            + VirtualFiles.COLUMN_NAME_STATE + TYPE_INTEGER + COMMA
            + VirtualFiles.COLUMN_NAME_DOWNLOADED + TYPE_INTEGER + COMMA
            + VirtualFiles.COLUMN_NAME_SYNC + TYPE_INTEGER + COMMA
            + VirtualFiles.COLUMN_NAME_LOCAL + TYPE_INTEGER + COMMA
            + VirtualFiles.COLUMN_NAME_DOWNLOAD_URL + TYPE_TEXT + COMMA
            + VirtualFiles.COLUMN_NAME_DOWNLOAD_NAME + TYPE_TEXT + ")";

    /**
     * No column here is unique, so the same file can be queued more than once; priority has no
     * default and stays NULL unless a writer sets it.
     */
    private static final String SQL_CREATE_UPLOAD_QUEUE = "CREATE TABLE " + UploadQueue.TABLE_NAME + " ("
            + ID_COLUMN + COMMA
            + UploadQueue.COLUMN_NAME_SHARE_ID + TYPE_TEXT + COMMA
            + UploadQueue.COLUMN_NAME_PARENT_ID + TYPE_TEXT + COMMA
            + UploadQueue.COLUMN_NAME_PUBLIC_NAME + TYPE_TEXT + COMMA
            + UploadQueue.COLUMN_NAME_INTERNAL_NAME + TYPE_TEXT + COMMA
            + UploadQueue.COLUMN_NAME_FILE_SIZE + TYPE_INTEGER + COMMA
            + UploadQueue.COLUMN_NAME_FILE_PATH + TYPE_TEXT + COMMA
            + UploadQueue.COLUMN_NAME_FILE_HASH + TYPE_TEXT + COMMA
            + UploadQueue.COLUMN_NAME_CREATION_TIME + TYPE_INTEGER + COMMA
            + UploadQueue.COLUMN_NAME_PRIORITY + TYPE_INTEGER + ")";

    /**
     * Guarded by the class lock that getInstance takes; it is written once and kept for the life
     * of the process.
     */
    private static CloudDriveDatabase instance;

    /**
     * The provider and the rest of the app share this instance, and so one database.
     */
    public static synchronized CloudDriveDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so the shared helper does
            // not hold on to a short-lived activity or service.
            instance = new CloudDriveDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private CloudDriveDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once when the file is created, inside the transaction SQLiteOpenHelper opens for
        // it, so a failing statement leaves no half-built schema behind.
        db.execSQL(SQL_CREATE_MANAGED_SHARES);
        db.execSQL(SQL_CREATE_VIRTUAL_FILES);
        db.execSQL(SQL_CREATE_UPLOAD_QUEUE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
