/*
 * Static helpers that copy a file, resolve a Uri to a file path, zip a file or folder onto
 * external storage, and delete by path. copyFile and saveZipFileToSDCard both stream through the
 * private copy loop, 8192 bytes at a time. Zipping does not recurse: only entries that pass isFile
 * are written, so subfolders are skipped, and each entry is named by the bare file name.
 */
package com.baidu.music.plugin.debug.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    public static void copyFile(String src, String dst) throws IOException {
        // Both streams close when the block ends, even when copy throws; FileOutputStream creates
        // dst or truncates it.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
    }

    /**
     * The path of a file: Uri, or the MediaStore DATA column of a content: Uri; null when unknown.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        // Any scheme other than file, content included, goes to the resolver; query may return
        // null, and try-with-resources closes only a non-null cursor.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        }
        return null;
    }

    /**
     * Zips the file, or every file of the folder, at path into a new .zip on external storage.
     */
    public static File saveZipFileToSDCard(String path) throws IOException {
        File src = new File(path);
        // A path that does not exist is not a directory, so it goes into the one-element array,
        // fails isFile and gives an empty zip; listFiles returns null for an unreadable folder,
        // which the check below turns into IOException.
        File[] files = src.isDirectory() ? src.listFiles() : new File[] {src};
        if (files == null) {
            throw new IOException("Cannot list " + path);
        }
        File zip = new File(Environment.getExternalStorageDirectory(),
                src.getName() + "_" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                if (file.isFile()) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, out);
                    }
                    out.closeEntry();
                }
            }
        }
        return zip;
    }

    public static void del(String path) {
        new File(path).delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream, and a short read writes only count bytes.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
