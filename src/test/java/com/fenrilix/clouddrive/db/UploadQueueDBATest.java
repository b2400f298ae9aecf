package com.fenrilix.clouddrive.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;

import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.provider.CloudDriveContract.UploadQueue;
import com.fenrilix.clouddrive.provider.CloudDriveContract.VirtualFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueDBATest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        resolver.delete(VirtualFiles.CONTENT_URI, null, null);
        resolver.delete(UploadQueue.CONTENT_URI, null, null);
        Settings.getInstance().setUserMail("me@example.com");
    }

    @Test
    public void addsNewUploadsAndUpdatesInOneBatch() {
        UploadQueueDBA.addNewUpload(context, upload("new1"));
        assertTrue(UploadQueueDBA.existsUpload(context, "new1"));
        RfVirtualFile placeholder = VirtualFilesDBA.getVirtualFile(context, "new1");
        assertEquals(2, placeholder.state);
        assertEquals(0, placeholder.tick);
        assertEquals("notes.txt", placeholder.publicName);
        try (Cursor c = resolver.query(VirtualFiles.CONTENT_URI.buildUpon().appendPath("new1").build(),
                new String[]{VirtualFiles.COLUMN_NAME_USER}, null, null, null)) {
            c.moveToFirst();
            assertEquals("me@example.com", c.getString(0));
        }

        insertFile("old1");
        UploadQueueDBA.addUpdate(context, upload("old1"));
        assertTrue(UploadQueueDBA.existsUpload(context, "old1"));
        assertEquals(1, VirtualFilesDBA.getVirtualFile(context, "old1").state);

        // A failing operation rolls the whole batch back, and applyBatch reports it.
        ArrayList<ContentProviderOperation> failing = new ArrayList<>();
        failing.add(ContentProviderOperation.newInsert(UploadQueue.CONTENT_URI).withValues(upload("lost").createContentValues()).build());
        failing.add(ContentProviderOperation.newUpdate(VirtualFiles.CONTENT_URI).withValue(VirtualFiles.COLUMN_NAME_STATE, 1)
            .withSelection("internal_name=?", new String[]{"lost"}).withExpectedCount(1).build());
        assertThrows(OperationApplicationException.class, () -> resolver.applyBatch(CloudDriveContract.CONTENT_AUTHORITY, failing));
        assertFalse(UploadQueueDBA.existsUpload(context, "lost"));
    }

    @Test
    public void givesTheNextUploadByPriorityThenAge() {
        queue("late", 2);
        queue("first", 1);
        queue("second", 1);
        assertEquals(3, UploadQueueDBA.getPendingUploadsCount(context));
        UploadDBO next = UploadQueueDBA.getNextUpload(context);
        assertEquals("first", next.getInternalFileName());
        assertEquals(5, next.getFileSize());

        UploadQueueDBA.removeUpload(context, "first");
        assertFalse(UploadQueueDBA.existsUpload(context, "first"));
        assertEquals("second", UploadQueueDBA.getNextUpload(context).getInternalFileName());
        assertEquals(2, UploadQueueDBA.getPendingUploadsCount(context));
    }

    @Test
    public void removeUploadDeletesPlaceholdersAndResetsOtherFiles() {
        UploadQueueDBA.addNewUpload(context, upload("new1"));
        insertFile("old1");
        UploadQueueDBA.addUpdate(context, upload("old1"));

        UploadQueueDBA.removeUpload(context, "new1");
        UploadQueueDBA.removeUpload(context, "old1");
        assertNull(VirtualFilesDBA.getVirtualFile(context, "new1"));
        assertEquals(0, VirtualFilesDBA.getVirtualFile(context, "old1").state);
        assertEquals(0, UploadQueueDBA.getPendingUploadsCount(context));
        assertNull(UploadQueueDBA.getNextUpload(context));
    }

    private static UploadDBO upload(String internalName) {
        return new UploadDBO("s1", "p1", internalName, "notes.txt", 5, "hash", "/sdcard/notes.txt", 0);
    }

    private void insertFile(String internalName) {
        ContentValues values = new ContentValues();
        values.put(VirtualFiles.COLUMN_NAME_INTERNAL_NAME, internalName);
        values.put(VirtualFiles.COLUMN_NAME_STATE, 0);
        resolver.insert(VirtualFiles.CONTENT_URI, values);
    }

    private void queue(String internalName, int priority) {
        ContentValues values = upload(internalName).createContentValues();
        values.put(UploadQueue.COLUMN_NAME_PRIORITY, priority);
        resolver.insert(UploadQueue.CONTENT_URI, values);
    }
}
