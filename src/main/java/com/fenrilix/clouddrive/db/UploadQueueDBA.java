/*
 * Wraps content-provider access to the upload queue and keeps the matching virtual-file rows in
 * step with it. Each writer builds a list of ContentProviderOperations and passes it to a single
 * applyBatch call, so a queue row and its virtual-file change are sent together. Failures are only
 * printed, and callers get no signal. Rows are linked by internal name, whose column is spelled
 * the same in both tables, so one selection string serves both. The state column takes 2 when
 * addNewUpload inserts a row, 1 when addUpdate marks one, and 0 when removeUpload keeps a row.
 */
package com.fenrilix.clouddrive.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.provider.CloudDriveContract.UploadQueue;
import com.fenrilix.clouddrive.provider.CloudDriveContract.VirtualFiles;

import java.util.ArrayList;
import java.util.Date;

public class UploadQueueDBA {

    /**
     * The lowest priority value comes first, then the oldest _id, so equal priorities are served
     * in insertion order.
     */
    public static final String ORDER_BY__PRIORITY = UploadQueue.COLUMN_NAME_PRIORITY + " ASC, " + UploadQueue._ID + " ASC";
    /**
     * Appends LIMIT 1 to the sort-order text so that, once it is placed at the end of the SQL
     * query, at most one row comes back.
     */
    private static final String ORDER_BY__PRIORITY_LIMITED = ORDER_BY__PRIORITY + " LIMIT 1";
    /**
     * Uses the upload-queue column name, but virtual_files has a column with the same spelling,
     * which is why addUpdate and removeUpload apply this selection to both tables.
     */
    private static final String SELECTION__UPLOAD_BY_INTERNAL_NAME = UploadQueue.COLUMN_NAME_INTERNAL_NAME + "=?";
    /**
     * The column order here fixes the indexes read in getNextUpload, so reordering these entries
     * means renumbering those getX calls.
     */
    private static final String[] UPLOAD_QUEUE_PROJECTION =
        { UploadQueue.COLUMN_NAME_SHARE_ID,
            UploadQueue.COLUMN_NAME_PARENT_ID,
            UploadQueue.COLUMN_NAME_INTERNAL_NAME,
            UploadQueue.COLUMN_NAME_PUBLIC_NAME,
            UploadQueue.COLUMN_NAME_FILE_SIZE,
            UploadQueue.COLUMN_NAME_FILE_HASH,
            UploadQueue.COLUMN_NAME_FILE_PATH,
            UploadQueue.COLUMN_NAME_CREATION_TIME,
        };

    /**
     * Looks the row up by appending the internal name to the queue URI as a path segment. It
     * projects only a constant, since just the row count matters, and a null cursor counts as not
     * found.
     */
    public static boolean existsUpload(Context context, String internalName) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri lUri = UploadQueue.CONTENT_URI.buildUpon().appendPath(internalName).build();
        Cursor cursor = contentResolver.query(lUri, new String[]{"1"}, null, null, null);
        boolean lReturn = (cursor != null) && (cursor.getCount() > 0);
        if (cursor != null) cursor.close();
        return lReturn;
    }

    /**
     * Returns the head of the queue, or null when the queue is empty or the query yields no
     * cursor.
     */
    public static UploadDBO getNextUpload(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(UploadQueue.CONTENT_URI, UPLOAD_QUEUE_PROJECTION, null, null, ORDER_BY__PRIORITY_LIMITED);
        UploadDBO lReturn = null;
        if (cursor != null) {
            // The LIMIT lets at most one row arrive; if more did, the last one would win.
            while (cursor.moveToNext()) {
                lReturn = new UploadDBO(
                    cursor.getString(0), //share_id
                    cursor.getString(1), //parent_id
                    cursor.getString(2), //internal_name
                    cursor.getString(3), //public_name
                    cursor.getLong(4), //file_size
                    cursor.getString(5), //file_hash
                    cursor.getString(6), //file_path
                    cursor.getLong(7) //creation_time
                );
            }
            cursor.close();
        }
        return lReturn;
    }

    /**
     * Queues an upload for a file that already has a virtual-file row and sets that row's state to
     * 1 in the same batch.
     */
    public static void addUpdate(Context context, UploadDBO upload) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues values = upload.createContentValues();
        operations.add(ContentProviderOperation.newInsert(UploadQueue.CONTENT_URI)
            .withValues(values).build()
        );

        String[] selectionArgs = new String[]{upload.getInternalFileName()};
        operations.add(ContentProviderOperation.newUpdate(VirtualFiles.CONTENT_URI)
            .withValue(VirtualFiles.COLUMN_NAME_STATE, 1)
            .withSelection(SELECTION__UPLOAD_BY_INTERNAL_NAME, selectionArgs)
            .build()
        );

        try {
            cr.applyBatch(CloudDriveContract.CONTENT_AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues an upload and, in the same batch, inserts a fresh virtual-file row for it with tick 0
     * and state 2. removeUpload later treats state 2 as a row it may delete.
     */
    public static void addNewUpload(Context context, UploadDBO upload) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ContentValues values = upload.createContentValues();
        operations.add(ContentProviderOperation.newInsert(UploadQueue.CONTENT_URI)
            .withValues(values).build()
        );

        long lNow = new Date().getTime();
        long lCreationTime = upload.getCreationTimeOrNow();
        // 12 is only the initial capacity; eleven values are put below.
        values = new ContentValues(12);
        values.put(VirtualFiles.COLUMN_NAME_SHARE_ID, upload.getShareId());
        values.put(VirtualFiles.COLUMN_NAME_INTERNAL_NAME, upload.getInternalFileName());
        values.put(VirtualFiles.COLUMN_NAME_TICK, 0);
        values.put(VirtualFiles.COLUMN_NAME_PARENT_ID, upload.getParentId());
        values.put(VirtualFiles.COLUMN_NAME_FILE_SIZE, upload.getFileSize());

        values.put(VirtualFiles.COLUMN_NAME_PUBLIC_NAME, upload.getPublicName());
        // The creation time also fills the last write time, while the last access time is the
        // current moment.
        values.put(VirtualFiles.COLUMN_NAME_CREATION_TIME, lCreationTime);
        values.put(VirtualFiles.COLUMN_NAME_LAST_ACCESS_TIME, lNow);
        values.put(VirtualFiles.COLUMN_NAME_LAST_WRITE_TIME, lCreationTime);
        values.put(VirtualFiles.COLUMN_NAME_ATTRIBUTES, 32);
        values.put(VirtualFiles.COLUMN_NAME_USER, Settings.getInstance().getUserMail());
        values.put(VirtualFiles.COLUMN_NAME_STATE, 2);

        operations.add(ContentProviderOperation.newInsert(VirtualFiles.CONTENT_URI)
            .withValues(values).build()
        );

        try {
            cr.applyBatch(CloudDriveContract.CONTENT_AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    public static void removeUpload(Context context, String theInternalFileName) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // The state is read here, before the batch is built, so a change between this read and
        // applyBatch goes unseen.
        RfVirtualFile lVirtualFile = VirtualFilesDBA.getVirtualFile(context, theInternalFileName);
        String[] selectionArgs = new String[]{theInternalFileName};
        if (lVirtualFile != null) {
            // A state 2 row, as inserted by addNewUpload, is deleted; any other row is kept and
            // its state reset to 0. If no virtual file exists, only the queue row is removed.
            if (lVirtualFile.state == 2) {
                operations.add(ContentProviderOperation.newDelete(VirtualFiles.CONTENT_URI)
                    .withSelection(SELECTION__UPLOAD_BY_INTERNAL_NAME, selectionArgs).build()
                );
            } else {
                operations.add(ContentProviderOperation.newUpdate(VirtualFiles.CONTENT_URI)
                .withValue(VirtualFiles.COLUMN_NAME_STATE, 0)
                .withSelection(SELECTION__UPLOAD_BY_INTERNAL_NAME, selectionArgs).build());
            }
        }
        operations.add(ContentProviderOperation.newDelete(UploadQueue.CONTENT_URI)
            .withSelection(SELECTION__UPLOAD_BY_INTERNAL_NAME, selectionArgs)
            .build()
        );
        try {
            cr.applyBatch(CloudDriveContract.CONTENT_AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the count from the first column of the last returned row, with the projection taken
     * from a string-array resource. A null cursor or an empty result gives 0.
     */
    public static int getPendingUploadsCount(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(
            UploadQueue.CONTENT_URI,
            context.getResources().getStringArray(R.array.sql_projection__count_all),
            null, null, null
        );
        int lReturn = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                lReturn = cursor.getInt(0);
            }
            cursor.close();
        }
        return lReturn;
    }
}
