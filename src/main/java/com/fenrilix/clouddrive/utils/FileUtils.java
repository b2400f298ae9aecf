package com.fenrilix.clouddrive.utils;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Where the app keeps its files. Folders are made on demand.
 */
public class FileUtils {
    private static final String APP_FOLDER = "CloudDrive";
    /**
     * Decrypted copies in the public folder older than this are deleted, so a fresh one is reused.
     */
    private static final long PUBLIC_FILE_MAX_AGE = 60 * 60 * 1000L;

    /**
     * The MIME type for the extension of displayName, or null where it has none or it is unknown.
     */
    public static String getMimeType(String displayName) {
        int dot = displayName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String extension = displayName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Where the encrypted download of a file lies: a folder level per id under the app's storage
     * folder.
     */
    public static File createFileFromIds(String user, String share, String internalName) {
        File folder = makeFolder(new File(new File(getStorageFolder(), user), share));
        return new File(folder, internalName);
    }

    /**
     * The folder for volatile decrypted copies.
     */
    public static File getPublicFolder() {
        return makeFolder(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), APP_FOLDER));
    }

    /**
     * The pictures folder, for stable decrypted copies.
     */
    public static File getImageGalleryFolder() {
        return makeFolder(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), APP_FOLDER));
    }

    /**
     * Deletes the files in the public folder that are older than PUBLIC_FILE_MAX_AGE.
     */
    public static void cleanupPublicFolder() {
        File[] files = getPublicFolder().listFiles();
        if (files == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - PUBLIC_FILE_MAX_AGE;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < oldest) {
                file.delete();
            }
        }
    }

    private static File getStorageFolder() {
        return new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
    }

    private static File makeFolder(File folder) {
        folder.mkdirs();
        return folder;
    }
}
