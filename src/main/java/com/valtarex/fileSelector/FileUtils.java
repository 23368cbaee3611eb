/*
 * Copies one file into a named file in a directory and reports failure only through the log, never
 * to the caller. The bytes are streamed in 8 KB blocks. A helper closes each stream and ignores
 * errors from closing. The finally block then removes a destination file that was opened but not
 * completely written.
 */
package com.valtarex.fileSelector;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Copies sourcePath to destDir/destFileName, creating destDir when missing and replacing an
     * existing file. A failure is logged and leaves no partial copy behind.
     */
    public static void copyFile(String sourcePath, String destDir, String destFileName) {
        File dir = new File(destDir);
        File dest = new File(dir, destFileName);
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create directory " + dir);
            }
            in = new FileInputStream(sourcePath);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Closed inside the try so that an error while closing is caught and logged and copied
            // stays false; the quiet close in finally then only repeats it.
            out.close();
            copied = true;
        } catch (IOException e) {
            Log.e(TAG, "Copy of " + sourcePath + " to " + dest + " failed", e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            // out is non-null only once the destination was opened, so a missing source or an
            // uncreatable directory leaves any existing destination file untouched.
            if (out != null && !copied) {
                dest.delete();
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
