package com.fenrilix.clouddrive.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fenrilix.clouddrive.provider.CloudDriveContract.ManagedShares;
import com.fenrilix.clouddrive.provider.CloudDriveContract.UploadQueue;
import com.fenrilix.clouddrive.provider.CloudDriveContract.VirtualFiles;
import com.fenrilix.clouddrive.utils.EncryptionUtils;
import com.fenrilix.clouddrive.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class CloudDriveProviderTest {
    private static final String USER = "me@example.com";

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        resolver.delete(ManagedShares.CONTENT_URI, null, null);
        resolver.delete(VirtualFiles.CONTENT_URI, null, null);
        resolver.delete(UploadQueue.CONTENT_URI, null, null);
    }

    @Test
    public void storesAndReadsSharesAndFiles() {
        ContentValues share = new ContentValues();
        share.put(ManagedShares.COLUMN_NAME_SHARE_ID, "s1");
        share.put(ManagedShares.COLUMN_NAME_SHARE_NAME, "Documents");
        assertEquals(Uri.parse(ManagedShares.CONTENT_URI + "/s1"), resolver.insert(ManagedShares.CONTENT_URI, share));
        assertEquals(Uri.parse(VirtualFiles.CONTENT_URI + "/f1"), resolver.insert(VirtualFiles.CONTENT_URI, file("f1", "a.txt", 0)));
        resolver.insert(VirtualFiles.CONTENT_URI, file("f2", "b.txt", 0));

        assertEquals("Documents", readString(item(ManagedShares.CONTENT_URI, "s1"), ManagedShares.COLUMN_NAME_SHARE_NAME));
        try (Cursor c = resolver.query(VirtualFiles.CONTENT_URI, null, "share_id=?", new String[]{"s1"}, "public_name")) {
            assertEquals(2, c.getCount());
        }
        assertEquals("b.txt", readString(item(VirtualFiles.CONTENT_URI, "f2"), VirtualFiles.COLUMN_NAME_PUBLIC_NAME));

        ContentValues renamed = new ContentValues();
        renamed.put(VirtualFiles.COLUMN_NAME_PUBLIC_NAME, "c.txt");
        assertEquals(1, resolver.update(item(VirtualFiles.CONTENT_URI, "f2"), renamed, null, null));
        assertEquals("c.txt", readString(item(VirtualFiles.CONTENT_URI, "f2"), VirtualFiles.COLUMN_NAME_PUBLIC_NAME));

        assertEquals(1, resolver.delete(item(VirtualFiles.CONTENT_URI, "f1"), null, null));
        try (Cursor c = resolver.query(VirtualFiles.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void answersTypesAndRefusesUnservedUris() {
        assertEquals(ManagedShares.CONTENT_TYPE, resolver.getType(ManagedShares.CONTENT_URI));
        assertEquals(ManagedShares.CONTENT_ITEM_TYPE, resolver.getType(item(ManagedShares.CONTENT_URI, "s1")));
        assertEquals(VirtualFiles.CONTENT_TYPE, resolver.getType(VirtualFiles.CONTENT_URI));
        assertEquals(VirtualFiles.CONTENT_ITEM_TYPE, resolver.getType(item(VirtualFiles.CONTENT_URI, "f1")));
        assertEquals(UploadQueue.CONTENT_TYPE, resolver.getType(UploadQueue.CONTENT_URI));
        assertEquals(UploadQueue.CONTENT_ITEM_TYPE, resolver.getType(item(UploadQueue.CONTENT_URI, "u1")));
        assertEquals("application/pdf", resolver.getType(content(VirtualFiles.CONTENT_URI_STABLE, "f1", "report.pdf")));

        assertThrows(UnsupportedOperationException.class,
            () -> resolver.insert(item(VirtualFiles.CONTENT_URI, "f1"), file("f1", "a.txt", 0)));
        Uri unknown = CloudDriveContract.BASE_CONTENT_URI.buildUpon().appendPath("unknown").build();
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
    }

    @Test
    public void bulkInsertKeepsTheDownloadedFlag() {
        ContentValues[] files = {file("b1", "a.txt", 1), file("b2", "b.txt", 1)};
        assertEquals(2, resolver.bulkInsert(VirtualFiles.CONTENT_URI, files));
        DatabaseHelpers.updateDownloaded(context, "b1", true);

        ContentValues resynced = file("b1", "a2.txt", 7);
        assertEquals(1, resolver.bulkInsert(VirtualFiles.CONTENT_URI, new ContentValues[]{resynced}));
        Uri b1 = item(VirtualFiles.CONTENT_URI, "b1");
        assertEquals("a2.txt", readString(b1, VirtualFiles.COLUMN_NAME_PUBLIC_NAME));
        assertEquals("1", readString(b1, VirtualFiles.COLUMN_NAME_DOWNLOADED));
        assertEquals("0", readString(item(VirtualFiles.CONTENT_URI, "b2"), VirtualFiles.COLUMN_NAME_DOWNLOADED));

        assertThrows(UnsupportedOperationException.class, () -> resolver.bulkInsert(ManagedShares.CONTENT_URI, files));
    }

    @Test
    public void opensTheDecryptedContentOfADownloadedFile() throws Exception {
        byte[] plain = "hello cloud".getBytes(StandardCharsets.UTF_8);
        ContentValues values = file("enc1", "photo.jpg", 1);
        values.put(VirtualFiles.COLUMN_NAME_DOWNLOADED, 1);
        resolver.insert(VirtualFiles.CONTENT_URI, values);
        writeEncrypted("enc1", encrypt(plain));

        Uri volatileUri = content(VirtualFiles.CONTENT_URI_VOLATILE, "enc1", "photo.jpg");
        assertEquals("hello cloud", read(volatileUri));
        assertEquals("hello cloud", read(content(VirtualFiles.CONTENT_URI_STABLE, "enc1", "photo.jpg")));
        assertEquals("image/jpeg", resolver.getType(volatileUri));
    }

    @Test
    public void refusesFilesThatCannotBeOpened() throws Exception {
        resolver.insert(VirtualFiles.CONTENT_URI, file("pending", "a.txt", 1));
        ContentValues gone = file("gone", "b.txt", 1);
        gone.put(VirtualFiles.COLUMN_NAME_DOWNLOADED, 1);
        resolver.insert(VirtualFiles.CONTENT_URI, gone);

        assertThrows(FileNotFoundException.class, () -> read(content(VirtualFiles.CONTENT_URI, "pending", "a.txt")));
        // A '..' segment is refused before any lookup, so the flag of "gone" stays set.
        Uri outside = VirtualFiles.CONTENT_URI.buildUpon().appendPath("..").appendPath("s1").appendPath("gone").appendPath("b.txt").build();
        assertThrows(FileNotFoundException.class, () -> read(outside));
        Uri goneUri = item(VirtualFiles.CONTENT_URI, "gone");
        assertEquals("1", readString(goneUri, VirtualFiles.COLUMN_NAME_DOWNLOADED));
        assertThrows(FileNotFoundException.class, () -> read(content(VirtualFiles.CONTENT_URI, "gone", "b.txt")));
        assertEquals("0", readString(goneUri, VirtualFiles.COLUMN_NAME_DOWNLOADED));

        // A download cut short fails to decrypt, and no partly decrypted copy is left for the next open.
        ContentValues cut = file("cut", "c.txt", 1);
        cut.put(VirtualFiles.COLUMN_NAME_DOWNLOADED, 1);
        resolver.insert(VirtualFiles.CONTENT_URI, cut);
        writeEncrypted("cut", Arrays.copyOf(encrypt(new byte[100]), 100));
        Uri cutUri = content(VirtualFiles.CONTENT_URI, "cut", "c.txt");
        assertThrows(FileNotFoundException.class, () -> read(cutUri));
        assertThrows(FileNotFoundException.class, () -> read(cutUri));
    }

    private static byte[] encrypt(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance(EncryptionUtils.TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(EncryptionUtils.KEY.getBytes(StandardCharsets.UTF_8), EncryptionUtils.ALGORITHM));
        return cipher.doFinal(plain);
    }

    private static void writeEncrypted(String internalName, byte[] encrypted) throws Exception {
        try (FileOutputStream out = new FileOutputStream(FileUtils.createFileFromIds(USER, "s1", internalName))) {
            out.write(encrypted);
        }
    }

    private static ContentValues file(String internalName, String publicName, long tick) {
        ContentValues values = new ContentValues();
        values.put(VirtualFiles.COLUMN_NAME_SHARE_ID, "s1");
        values.put(VirtualFiles.COLUMN_NAME_INTERNAL_NAME, internalName);
        values.put(VirtualFiles.COLUMN_NAME_PUBLIC_NAME, publicName);
        values.put(VirtualFiles.COLUMN_NAME_TICK, tick);
        values.put(VirtualFiles.COLUMN_NAME_USER, USER);
        return values;
    }

    private static Uri item(Uri collection, String id) {
        return collection.buildUpon().appendPath(id).build();
    }

    private static Uri content(Uri files, String internalName, String displayName) {
        return files.buildUpon().appendPath(USER).appendPath("s1").appendPath(internalName).appendPath(displayName).build();
    }

    private String readString(Uri uri, String column) {
        try (Cursor c = resolver.query(uri, new String[]{column}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
