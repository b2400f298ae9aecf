/*
 * Reads one virtual_files row through the content resolver, addressing it by the internal name
 * appended to the table's content URI, and copies its columns into a new RfVirtualFile.
 */
package com.fenrilix.clouddrive.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract.VirtualFiles;

public class VirtualFilesDBA {

    /**
     * The virtual_files row with this internal name, or null where there is none.
     */
    public static RfVirtualFile getVirtualFile(Context context, String internalName) {
        // The name becomes the last path segment, and appendPath encodes it, so characters such as
        // a slash stay inside that one segment.
        Uri lUri = VirtualFiles.CONTENT_URI.buildUpon().appendPath(internalName).build();
        Cursor cursor = context.getContentResolver().query(lUri, null, null, null, null);
        RfVirtualFile lReturn = null;
        if (cursor != null) {
            // Only the first row is read, and columns are looked up by name, so their order in the
            // provider's projection does not matter.
            if (cursor.moveToFirst()) {
                lReturn = new RfVirtualFile();
                lReturn.shareId = cursor.getString(cursor.getColumnIndexOrThrow(VirtualFiles.COLUMN_NAME_SHARE_ID));
                lReturn.internalName = cursor.getString(cursor.getColumnIndexOrThrow(VirtualFiles.COLUMN_NAME_INTERNAL_NAME));
                lReturn.parentId = cursor.getString(cursor.getColumnIndexOrThrow(VirtualFiles.COLUMN_NAME_PARENT_ID));
                lReturn.publicName = cursor.getString(cursor.getColumnIndexOrThrow(VirtualFiles.COLUMN_NAME_PUBLIC_NAME));
                lReturn.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(VirtualFiles.COLUMN_NAME_FILE_SIZE));
                lReturn.tick = cursor.getLong(cursor.getColumnIndexOrThrow(VirtualFiles.COLUMN_NAME_TICK));
                lReturn.state = cursor.getInt(cursor.getColumnIndexOrThrow(VirtualFiles.COLUMN_NAME_STATE));
            }
            // The cursor is closed whether or not a row matched; a null cursor from the resolver
            // also ends in a null result.
            cursor.close();
        }
        return lReturn;
    }
}
