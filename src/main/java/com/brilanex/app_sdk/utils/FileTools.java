/*
 * Stream and file helpers: copy moves bytes between streams in 8 KB chunks, while copyFile and
 * readFromAssets open their own streams, hand them to copy and close them. copyFile logs and
 * returns false on failure, but readFromAssets lets the IOException reach its caller.
 */
package com.brilanex.app_sdk.utils;

import android.content.Context;

import com.brilanex.app_sdk.loggers.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTools {

    /**
     * Copies src over dst. Returns false when the copy failed.
     */
    public static boolean copyFile(File src, File dst) {
        // Both streams close even when the copy throws; dst is truncated on opening, so a failed
        // copy can leave it partly written.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Log.error("FileTools", "copyFile failed: " + src + " -> " + dst, e);
            return false;
        }
    }

    /**
     * The whole text of an asset file, read as UTF-8.
     */
    public static String readFromAssets(Context context, String fileName) throws IOException {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        }
    }

    /**
     * Neither stream is closed here, because the caller owns both. The loop ends when read returns
     * -1 at the end of the stream.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
