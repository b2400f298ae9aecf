/*
 * Carries the fields of one queued upload, fixed at construction, and turns them into
 * ContentValues keyed by upload_queue's column names. Getters read most fields back, and the
 * creation time falls back to the current time where it was left at 0.
 */
package com.fenrilix.clouddrive.db;

import android.content.ContentValues;

import com.fenrilix.clouddrive.provider.CloudDriveContract.UploadQueue;

import java.util.Date;

/**
 * One upload_queue row.
 */
public class UploadDBO {
    private final String shareId;
    private final String parentId;
    private final String internalFileName;
    private final String publicName;
    private final long fileSize;
    private final String fileHash;
    private final String filePath;
    private final long creationTime;

    public UploadDBO(String shareId, String parentId, String internalFileName, String publicName,
                     long fileSize, String fileHash, String filePath, long creationTime) {
        this.shareId = shareId;
        this.parentId = parentId;
        this.internalFileName = internalFileName;
        this.publicName = publicName;
        this.fileSize = fileSize;
        this.fileHash = fileHash;
        this.filePath = filePath;
        this.creationTime = creationTime;
    }

    /**
     * Puts eight values, one per column named here, so the initial capacity matches; the priority
     * column is not among them and is not set by this object.
     */
    public ContentValues createContentValues() {
        ContentValues values = new ContentValues(8);
        values.put(UploadQueue.COLUMN_NAME_SHARE_ID, shareId);
        values.put(UploadQueue.COLUMN_NAME_PARENT_ID, parentId);
        values.put(UploadQueue.COLUMN_NAME_INTERNAL_NAME, internalFileName);
        values.put(UploadQueue.COLUMN_NAME_PUBLIC_NAME, publicName);
        values.put(UploadQueue.COLUMN_NAME_FILE_SIZE, fileSize);
        values.put(UploadQueue.COLUMN_NAME_FILE_HASH, fileHash);
        values.put(UploadQueue.COLUMN_NAME_FILE_PATH, filePath);
        values.put(UploadQueue.COLUMN_NAME_CREATION_TIME, creationTime);
        return values;
    }

    public String getShareId() {
        return shareId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getInternalFileName() {
        return internalFileName;
    }

    public String getPublicName() {
        return publicName;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * The creation time, or now where it is 0.
     */
    public long getCreationTimeOrNow() {
        // A creationTime of 0 counts as unset, and the current wall-clock time in milliseconds is
        // returned instead, so two calls on the same unset object can give different values.
        return creationTime != 0 ? creationTime : new Date().getTime();
    }
}
