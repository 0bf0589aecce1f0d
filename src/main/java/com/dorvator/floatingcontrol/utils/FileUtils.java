package com.dorvator.floatingcontrol.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * File helpers
 */
public final class FileUtils {

    /**
     * Free space the external storage must have for hasEnoughExternalMem.
     */
    private static final long MIN_FREE_BYTES = 1024 * 1024;

    /**
     * Resolves a file:// or content:// Uri to a readable file path. A content Uri without a
     * readable file behind it is copied into the cache dir under its display name. Other schemes
     * give null.
     */
    public static String getPathFromUri(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    String path = dataIndex >= 0 ? cursor.getString(dataIndex) : null;
                    if (path != null && new File(path).canRead()) {
                        return path;
                    }
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0 && cursor.getString(nameIndex) != null) {
                        name = cursor.getString(nameIndex);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        InputStream in = name == null ? null : context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        File copy = new File(context.getCacheDir(), new File(name).getName());
        OutputStream out = new FileOutputStream(copy);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return copy.getAbsolutePath();
    }

    /**
     * True if the external storage is mounted writable and has at least MIN_FREE_BYTES free.
     */
    public static boolean hasEnoughExternalMem() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_FREE_BYTES;
    }

    /**
     * The regular, non-hidden files directly in the folder, or null if it is not a readable
     * folder.
     */
    public static ArrayList<File> getFilesInDir(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return null;
        }
        ArrayList<File> result = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && !file.isHidden()) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Deletes everything inside the folder, sub-folders included. The folder itself stays.
     */
    public static void deleteAllFiles(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteAllFiles(file.getPath());
            }
            file.delete();
        }
    }
}
