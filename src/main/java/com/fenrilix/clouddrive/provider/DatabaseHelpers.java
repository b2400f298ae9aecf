/*
 * Writes the downloaded flag of one file row through the content resolver, addressing the row by
 * its internal name in the URI.
 */
package com.fenrilix.clouddrive.provider;

import android.content.ContentValues;
import android.content.Context;

import com.fenrilix.clouddrive.provider.CloudDriveContract.VirtualFiles;

public class DatabaseHelpers {

    /**
     * Sets the downloaded flag of the virtual_files row with this internal name.
     */
    public static void updateDownloaded(Context context, String internalName, boolean downloaded) {
        ContentValues values = new ContentValues(1);
        // ContentValues stores the boolean, and SQLite keeps it as 1 or 0 in the INTEGER column.
        values.put(VirtualFiles.COLUMN_NAME_DOWNLOADED, downloaded);
        context.getContentResolver().update(
            VirtualFiles.CONTENT_URI.buildUpon().appendPath(internalName).build(), values, null, null);
    }
}
