package com.baidu.music.plugin.debug.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ZipUtils {
    private static final int JPEG_QUALITY = 60;

    /**
     * Decodes the picture and writes it again as a smaller JPEG on external storage; returns the
     * new file's path, or null when the picture cannot be read or written.
     */
    public static String compressImage(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        File file = new File(Environment.getExternalStorageDirectory(),
                "pic_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            bitmap.recycle();
        }
        return file.getAbsolutePath();
    }
}
