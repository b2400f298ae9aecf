/*
 * Exposes three SQLite tables (managed shares, virtual files and the upload queue) through content
 * URIs, and serves decrypted copies of downloaded files through file URIs. Every table call
 * matches the URI against a static UriMatcher, picks a table and, for item routes, adds a key
 * condition from the last path segment before the caller's selection. Data-changing calls then
 * notify observers on the same URI. openFile resolves a file URI to an encrypted local file,
 * decrypts it once into a public or gallery folder and returns a read-only descriptor. The
 * database helper is fetched in onCreate and shared by all calls.
 */
package com.fenrilix.clouddrive.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.utils.EncryptionUtils;
import com.fenrilix.clouddrive.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CloudDriveProvider extends ContentProvider {

    /**
     * Route codes returned by uriMatcher.match; each switch below branches on them, and NO_MATCH
     * falls into the default branches.
     */
    public static final int ROUTE_SHARES = 1;
    public static final int ROUTE_SHARES_ID = 2;
    public static final int ROUTE_FILES = 3;
    public static final int ROUTE_FILES_ID = 4;
    public static final int ROUTE_UPLOADS = 5;
    public static final int ROUTE_UPLOADS_ID = 6;
    public static final int ROUTE_VOLATILE_FILE_CONTENT = 7;
    public static final int ROUTE_STABLE_FILE_CONTENT = 8;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Item routes take a single extra segment, while the two file-content routes take four, so
        // "files/x" and "files/u/s/n/name.jpg" never match the same route.
        uriMatcher.addURI("dk.zitcom.clouddrive.provider", "shares", ROUTE_SHARES);
        uriMatcher.addURI("dk.zitcom.clouddrive.provider", "shares/*", ROUTE_SHARES_ID);
        uriMatcher.addURI("dk.zitcom.clouddrive.provider", "files", ROUTE_FILES);
        uriMatcher.addURI("dk.zitcom.clouddrive.provider", "files/*", ROUTE_FILES_ID);
        // The "downloads" paths map to the upload routes and therefore to the upload_queue table.
        uriMatcher.addURI("dk.zitcom.clouddrive.provider", "downloads", ROUTE_UPLOADS);
        uriMatcher.addURI("dk.zitcom.clouddrive.provider", "downloads/*", ROUTE_UPLOADS_ID);
        // For content URIs, segment 0 is "files" or "files_stable", segments 1 to 3 carry the
        // user, share and internal name, and the last segment is the display name.
        uriMatcher.addURI("dk.zitcom.clouddrive.provider", "files/*/*/*/*", ROUTE_VOLATILE_FILE_CONTENT);
        uriMatcher.addURI("dk.zitcom.clouddrive.provider", "files_stable/*/*/*/*", ROUTE_STABLE_FILE_CONTENT);
    }

    /**
     * Set once in onCreate; every query and write opens its database through this helper.
     */
    CloudDriveDatabase databaseHelper;

    @Override
    public boolean onCreate() {
        databaseHelper = CloudDriveDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each branch fixes the table first and then appends the caller's selection, so on item
        // routes the key condition and the caller's filter are combined in one WHERE clause.
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        final int match = uriMatcher.match(uri);
        Cursor c;
        Context context = getContext();
        switch (match) {
            case ROUTE_SHARES:
                builder.table("managed_shares").where(selection, selectionArgs);
                c = builder.query(db, projection, sortOrder);
                // Registering the request URI on the cursor lets the notifyChange calls in insert,
                // update and delete refresh open cursors.
                c.setNotificationUri(context.getContentResolver(), uri);
                break;
            case ROUTE_SHARES_ID:
                String shareId = uri.getLastPathSegment();
                builder.table("managed_shares").where("share_id=?", shareId).where(selection, selectionArgs);
                c = builder.query(db, projection, sortOrder);
                c.setNotificationUri(context.getContentResolver(), uri);
                break;
            case ROUTE_FILES:
                builder.table("virtual_files").where(selection, selectionArgs);
                c = builder.query(db, projection, sortOrder);
                c.setNotificationUri(context.getContentResolver(), uri);
                break;
            case ROUTE_FILES_ID:
                String fileId = uri.getLastPathSegment();
                builder.table("virtual_files").where("internal_name=?", fileId).where(selection, selectionArgs);
                c = builder.query(db, projection, sortOrder);
                c.setNotificationUri(context.getContentResolver(), uri);
                break;
            case ROUTE_UPLOADS:
                builder.table("upload_queue").where(selection, selectionArgs);
                c = builder.query(db, projection, sortOrder);
                c.setNotificationUri(context.getContentResolver(), uri);
                break;
            case ROUTE_UPLOADS_ID:
                String uploadId = uri.getLastPathSegment();
                builder.table("upload_queue").where("internal_name=?", uploadId).where(selection, selectionArgs);
                c = builder.query(db, projection, sortOrder);
                c.setNotificationUri(context.getContentResolver(), uri);
                break;
            case ROUTE_STABLE_FILE_CONTENT:
            case ROUTE_VOLATILE_FILE_CONTENT:
                // file access is handled in openFile
                c = null;
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return c;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        int match = uriMatcher.match(uri);
        switch (match) {
            case ROUTE_SHARES:
                return "vnd.android.cursor.dir/vnd.dk.zitcom.clouddrive.shares";
            case ROUTE_SHARES_ID:
                return "vnd.android.cursor.item/vnd.dk.zitcom.clouddrive.share";
            case ROUTE_FILES:
                return "vnd.android.cursor.dir/vnd.dk.zitcom.clouddrive.files";
            case ROUTE_FILES_ID:
                return "vnd.android.cursor.item/vnd.dk.zitcom.clouddrive.file";
            case ROUTE_UPLOADS:
                return "vnd.android.cursor.dir/vnd.dk.zitcom.clouddrive.uploads";
            case ROUTE_UPLOADS_ID:
                return "vnd.android.cursor.item/vnd.dk.zitcom.clouddrive.upload";
            case ROUTE_VOLATILE_FILE_CONTENT:
            case ROUTE_STABLE_FILE_CONTENT:
                // The MIME type comes from the last segment's file name via FileUtils.getMimeType,
                // so for ".../abc123/photo.jpg" it is derived from "photo.jpg".
                return FileUtils.getMimeType(uri.getLastPathSegment());
        }
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Only collection URIs accept inserts; the returned item URI appends the key taken from
        // the inserted values to the contract's content URI.
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();

        final int match = uriMatcher.match(uri);
        Uri result;
        switch (match) {
            case ROUTE_SHARES: {
                // insertOrThrow throws on a constraint failure, so in that case no change
                // notification is sent and nothing is returned.
                db.insertOrThrow("managed_shares", null, values);
                String shareId = values.getAsString("share_id");
                result = Uri.parse(CloudDriveContract.ManagedShares.CONTENT_URI + "/" + shareId);
                break;
            }
            case ROUTE_FILES: {
                db.insertOrThrow("virtual_files", null, values);
                String fileId = values.getAsString("internal_name");
                result = Uri.parse(CloudDriveContract.VirtualFiles.CONTENT_URI + "/" + fileId);
                break;
            }
            case ROUTE_UPLOADS: {
                db.insertOrThrow("upload_queue", null, values);
                String uploadId = values.getAsString("internal_name");
                result = Uri.parse(CloudDriveContract.UploadQueue.CONTENT_URI + "/" + uploadId);
                break;
            }
            case ROUTE_FILES_ID:
            case ROUTE_UPLOADS_ID:
            case ROUTE_SHARES_ID:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Observers are notified on the collection URI that was written to, not on the new item
        // URI.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        int result;
        switch (match) {
            case ROUTE_SHARES:
                // With a null selection on a collection route, the builder's delete covers all
                // rows in the table.
                result = builder.table("managed_shares").where(selection, selectionArgs).delete(db);
                break;
            case ROUTE_SHARES_ID: {
                String shareId = uri.getLastPathSegment();
                result = builder.table("managed_shares").where("share_id=?", shareId).where(selection, selectionArgs).delete(db);
                break;
            }
            case ROUTE_FILES:
                result = builder.table("virtual_files").where(selection, selectionArgs).delete(db);
                break;
            case ROUTE_FILES_ID: {
                String fileId = uri.getLastPathSegment();
                result = builder.table("virtual_files").where("internal_name=?", fileId).where(selection, selectionArgs).delete(db);
                break;
            }
            case ROUTE_UPLOADS:
                result = builder.table("upload_queue").where(selection, selectionArgs).delete(db);
                break;
            case ROUTE_UPLOADS_ID: {
                String uploadId = uri.getLastPathSegment();
                result = builder.table("upload_queue").where("internal_name=?", uploadId).where(selection, selectionArgs).delete(db);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // The notification fires even when zero rows were affected.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return result;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        int result;
        switch (match) {
            case ROUTE_SHARES:
                result = builder.table("managed_shares").where(selection, selectionArgs).update(db, values);
                break;
            case ROUTE_SHARES_ID: {
                String shareId = uri.getLastPathSegment();
                result = builder.table("managed_shares").where("share_id=?", shareId).where(selection, selectionArgs).update(db, values);
                break;
            }
            case ROUTE_FILES:
                result = builder.table("virtual_files").where(selection, selectionArgs).update(db, values);
                break;
            case ROUTE_FILES_ID: {
                String fileId = uri.getLastPathSegment();
                // This is the only update path that passes CONFLICT_REPLACE, so on this route a
                // unique-key clash replaces the conflicting row.
                result = builder.table("virtual_files").where("internal_name=?", fileId).where(selection, selectionArgs).updateWithOnConflictStrategy(db, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }
            case ROUTE_UPLOADS:
                result = builder.table("upload_queue").where(selection, selectionArgs).update(db, values);
                break;
            case ROUTE_UPLOADS_ID: {
                String uploadId = uri.getLastPathSegment();
                result = builder.table("upload_queue").where("internal_name=?", uploadId).where(selection, selectionArgs).update(db, values);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null, false);
        return result;
    }

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // All operations run inside one transaction; an exception from any operation skips
        // setTransactionSuccessful, so endTransaction in the finally block rolls back every
        // earlier operation in the batch.
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final int numOperations = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
        db.beginTransaction();
        int i = 0;
        try {
            for (ContentProviderOperation operation : operations) {
                // The array index is evaluated before ++i runs, so each result lands at the
                // operation's own position while apply receives the incremented count.
                results[i] = operation.apply(this, results, ++i);
            }
            db.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            // The exception is rethrown after logging, so callers still see the batch failure.
            throw e;
        } finally {
            db.endTransaction();
        }
        return results;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        int numOperations;
        final int match = uriMatcher.match(uri);
        // Only the virtual-files collection supports bulk insert; the default label sits with the
        // throwing cases, so any other route is rejected before the database is opened.
        switch (match) {
            case ROUTE_FILES:
                break;
            default:
            case ROUTE_UPLOADS:
            case ROUTE_SHARES:
                throw new UnsupportedOperationException();

        }
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        Context context = getContext();
        // The statement text is stored as a string resource; its placeholders must match the 17
        // arguments below in order, with internal_name bound both fourth and last.
        final String sql = context.getString(R.string.sql_bulk_insert__virtual_files);
        numOperations = 0;
        try {
            for (ContentValues value : values) {
                // Values are pulled by column name, so a missing key binds null for that
                // placeholder rather than failing the lookup.
                db.execSQL(sql, new Object[]{
                        value.getAsString("share_id"),
                        value.getAsString("download_url"),
                        value.getAsString("download_name"),
                        value.getAsString("internal_name"),
                        value.getAsLong("tick"),
                        value.getAsString("parent_id"),
                        value.getAsLong("file_size"),
                        value.getAsString("public_name"),
                        value.getAsLong("creation_time"),
                        value.getAsLong("last_access_time"),
                        value.getAsLong("last_write_time"),
                        value.getAsInteger("attributes"),
                        value.getAsBoolean("local"),
                        value.getAsString("user"),
                        value.getAsBoolean("locked"),
                        value.getAsString("locked_by"),
                        value.getAsString("internal_name")
                });
            }
            db.setTransactionSuccessful();
            // The count is set only after the whole loop succeeds; an empty array still commits
            // and notifies but returns 0.
            numOperations = values.length;
            context.getContentResolver().notifyChange(uri, null, false);
        } catch (Exception e) {
            // Any failure is logged and swallowed: the transaction rolls back in finally and the
            // method returns 0 instead of throwing.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return numOperations;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // Only the two content routes are accepted; every other URI is reported as a missing file,
        // using the last segment as the message.
        int match = uriMatcher.match(uri);
        String fileId = uri.getLastPathSegment();
        switch (match) {
            case ROUTE_STABLE_FILE_CONTENT:
            case ROUTE_VOLATILE_FILE_CONTENT:
                break;
            default:
                throw new FileNotFoundException(fileId);
        }
        List<String> pathSegments = uri.getPathSegments();
        // For ".../files/u1/s9/abc123/photo.jpg" these yield userId "u1", shareId "s9" and
        // internalName "abc123", while fileId is "photo.jpg".
        String userId = pathSegments.get(1);
        String shareId = pathSegments.get(2);
        String internalName = pathSegments.get(3);
        // The three ids become file path parts, so each must be a single non-dot name with no
        // separator before any database or file access.
        if (!isPlainName(userId) || !isPlainName(shareId) || !isPlainName(internalName)) {
            throw new FileNotFoundException(fileId);
        }

        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        SelectionBuilder builder = new SelectionBuilder();

        builder.table("virtual_files");
        builder.where("internal_name=?", internalName);
        // Only the downloaded flag is read; if several rows share the internal name, the loop
        // keeps the value from the last row.
        Cursor c = builder.query(
                db,
                new String[]{"downloaded"},
                null);
        boolean inDb = false;
        boolean downloaded = false;
        try {
            while (c.moveToNext()) {
                inDb = true;
                downloaded = c.getInt(0) != 0;
            }
        } finally {
            c.close();
        }
        // A missing row and a row not yet downloaded both raise FileNotFoundException, with
        // different messages.
        if (!inDb) {
            throw new FileNotFoundException(fileId);
        } else if (!downloaded) {
            throw new FileNotFoundException(fileId + " is not yet downloaded");
        }
        File file = FileUtils.createFileFromIds(
                userId, shareId, internalName);
        // file doesn't exist on filesystem
        if (!file.exists()) {
            // The stored flag is reset to not downloaded so the database matches the file system
            // before the error is raised.
            DatabaseHelpers.updateDownloaded(getContext(), internalName, false);
            throw new FileNotFoundException(fileId + " is marked as downloaded but not on filesystem");
        }
        // remove old files if volatile
        if (match == ROUTE_VOLATILE_FILE_CONTENT) {
            // Volatile opens clear older copies from the public folder first; stable opens keep
            // earlier copies in the gallery folder.
            FileUtils.cleanupPublicFolder();
        }
        // decrypt the file
        File destinationFile;
        try {
            File destinationFolder = match == ROUTE_VOLATILE_FILE_CONTENT ?
                    FileUtils.getPublicFolder() : FileUtils.getImageGalleryFolder();
            destinationFile = new File(destinationFolder, internalName);
            String folderPath = destinationFolder.getCanonicalPath();
            // Comparing canonical paths with a trailing separator ensures the decrypted copy
            // resolves to a file inside the chosen folder and not to the folder itself.
            if (!destinationFile.getCanonicalPath().startsWith(folderPath + File.separator)) {
                throw new FileNotFoundException(fileId);
            }
            // An existing decrypted copy is reused as is, so decryption runs only on the first
            // open after a copy is removed.
            if (!destinationFile.exists()) {
                FileInputStream in = new FileInputStream(file);
                FileOutputStream out = new FileOutputStream(destinationFile);
                try {
                    EncryptionUtils.decrypt(in, out);
                } catch (Exception e) {
                    // A partly written copy is removed, so the next open decrypts again.
                    destinationFile.delete();
                    throw e;
                }
            }
        } catch (Exception e) {
            // Every failure in this block, including the containment check, reaches the caller as
            // FileNotFoundException carrying the original message.
            throw new FileNotFoundException(e.getMessage());
        }
        // The descriptor is always read-only, whatever mode the caller asked for.
        return ParcelFileDescriptor.open(destinationFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Returns true only for a non-empty single path component: null, "", ".", "..", "a/b" and
     * names with the platform separator all give false, while "abc123" gives true.
     */
    private static boolean isPlainName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }
}
