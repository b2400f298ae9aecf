/*
 * Defines the content-provider contract: the authority, the base URI, and for each of three tables
 * its content URIs, MIME types, table name and column names. UploadQueueDBA builds its queries and
 * batches from these constants, so a renamed column or path here must be matched in the provider's
 * table definitions and URI routing. Each nested class extends BaseColumns and so also carries the
 * _id column constant.
 */
package com.fenrilix.clouddrive.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class CloudDriveContract {
    /**
     * Used in every content URI and as the authority argument of applyBatch, so it must equal the
     * authority the provider is registered under.
     */
    public static final String CONTENT_AUTHORITY = "dk.zitcom.clouddrive.provider";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Each path segment becomes the single segment after the authority in one of the content URIs
     * below. UploadQueueDBA.existsUpload appends an internal name as a further segment.
     */
    public static final String PATH_SHARES = "shares";
    public static final String PATH_FILES = "files";
    public static final String PATH_FILES_STABLE = "files_stable";
    public static final String PATH_DOWNLOADS = "downloads";

    public static class ManagedShares implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHARES).build();
        /**
         * Following Android's vnd.android.cursor convention, the dir type describes the whole
         * collection and the item type describes one row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dk.zitcom.clouddrive.shares";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dk.zitcom.clouddrive.share";

        public static final String TABLE_NAME = "managed_shares";
        public static final String COLUMN_NAME_SHARE_ID = "share_id";
        public static final String COLUMN_NAME_VSHARE_NAME = "vshare_name";
        public static final String COLUMN_NAME_SHARE_NAME = "share_name";
        public static final String COLUMN_NAME_VSHARE_ID = "vshare_id";
        public static final String COLUMN_NAME_VSHARE_SERVER_URL = "vshare_server_url";
        public static final String COLUMN_NAME_PARENT_SHARE_ID = "parent_share_id";
        public static final String COLUMN_NAME_FILE_SHARE = "file_share";
        public static final String COLUMN_NAME_FILE_SHARE_RIGHTS = "file_share_rights";
        public static final String COLUMN_NAME_SHARE_SHARE_RIGHTS = "share_share_rights";
        public static final String COLUMN_NAME_ACL_TOKEN = "acl_token";
        public static final String COLUMN_NAME_ORIGINAL_TICK = "original_tick";
        public static final String COLUMN_NAME_SHARE_PATH = "share_path";
        public static final String COLUMN_NAME_COOKIE = "cookie";
        public static final String COLUMN_NAME_DOMAIN_TOKEN = "domain_token";
        public static final String COLUMN_NAME_ASSOCIATION_TYPE = "association_type";
        public static final String COLUMN_NAME_ACL_TYPE = "acl_type";
        public static final String COLUMN_NAME_SUBSHARE_INTERNAL_NAME = "subshare_internal_name";
        public static final String COLUMN_NAME_LAST_UPDATED = "last_updated";
        public static final String COLUMN_NAME_ONLINE = "online";
        public static final String COLUMN_NAME_SYNC = "sync";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_SHARE_CHANGED = "share_changed";
        public static final String COLUMN_NAME_LAST_APPLIED_JOURNAL_TICK = "last_applied_journal_tick";
        public static final String COLUMN_NAME_LAST_APPLIED_JOURNAL_TICK_LOCAL = "last_applied_journal_tick_local";
        public static final String COLUMN_NAME_SHARE_TYPE = "share_type";
    }

    public static class VirtualFiles implements BaseColumns {
        /**
         * Built from the same path as CONTENT_URI, so the two are equal and cannot be told apart
         * by URI. Only CONTENT_URI_STABLE uses a separate path.
         */
        public static final Uri CONTENT_URI_VOLATILE = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FILES).build();
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FILES).build();
        public static final Uri CONTENT_URI_STABLE = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FILES_STABLE).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dk.zitcom.clouddrive.files";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dk.zitcom.clouddrive.file";

        public static final String TABLE_NAME = "virtual_files";
        public static final String COLUMN_NAME_SHARE_ID = "share_id"; //The share_id of the managed share this file is located in.
        /**
         * Spelled the same as UploadQueue's internal_name column, which lets UploadQueueDBA use
         * one selection on both tables.
         */
        public static final String COLUMN_NAME_INTERNAL_NAME = "internal_name";
        public static final String COLUMN_NAME_PARENT_ID = "parent_id";
        public static final String COLUMN_NAME_FILE_SIZE = "file_size";
        public static final String COLUMN_NAME_PUBLIC_NAME = "public_name";
        public static final String COLUMN_NAME_CREATION_TIME = "creation_time";
        public static final String COLUMN_NAME_LAST_ACCESS_TIME = "last_access_time";
        public static final String COLUMN_NAME_LAST_WRITE_TIME = "last_write_time";
        public static final String COLUMN_NAME_ATTRIBUTES ="attributes";
        public static final String COLUMN_NAME_IS_LOCKED ="locked"; //is the file locked by some user?
        public static final String COLUMN_NAME_LOCKED_BY ="locked_by"; //Name of the user who has a lock on the file
        public static final String COLUMN_NAME_TICK ="tick";
        public static final String COLUMN_NAME_USER ="user"; //The user that the client is currently connected to
        /**
         * UploadQueueDBA writes 2 here on rows inserted by addNewUpload and 1 in addUpdate.
         * removeUpload writes 0 on rows it keeps rather than deletes.
         */
        public static final String COLUMN_NAME_STATE ="state";
        public static final String COLUMN_NAME_DOWNLOADED = "downloaded";

        public static final String COLUMN_NAME_SYNC = "sync";
        public static final String COLUMN_NAME_LOCAL = "local";
        public static final String COLUMN_NAME_DOWNLOAD_URL = "download_url";
        public static final String COLUMN_NAME_DOWNLOAD_NAME = "download_name";
    }

    public static class UploadQueue implements BaseColumns {
        /**
         * Built on the downloads path segment, so upload-queue requests reach the provider under
         * that path.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_DOWNLOADS).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dk.zitcom.clouddrive.uploads";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dk.zitcom.clouddrive.upload";

        /**
         * Several columns here are spelled as in virtual_files. internal_name in particular must
         * stay identical, since UploadQueueDBA applies one selection to both tables.
         */
        public static final String TABLE_NAME = "upload_queue";
        public static final String COLUMN_NAME_SHARE_ID = "share_id";
        public static final String COLUMN_NAME_PARENT_ID = "parent_id";
        public static final String COLUMN_NAME_PUBLIC_NAME = "public_name";
        public static final String COLUMN_NAME_INTERNAL_NAME = "internal_name";
        public static final String COLUMN_NAME_FILE_SIZE = "file_size";
        public static final String COLUMN_NAME_FILE_PATH = "file_path";
        public static final String COLUMN_NAME_FILE_HASH = "file_hash";
        public static final String COLUMN_NAME_CREATION_TIME = "creation_time";
        /**
         * UploadQueueDBA sorts this column ascending, so a smaller value is uploaded earlier, and
         * ties fall back to _id.
         */
        public static final String COLUMN_NAME_PRIORITY = "priority";
    }
}
