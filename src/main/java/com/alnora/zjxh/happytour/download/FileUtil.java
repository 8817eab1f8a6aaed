/*
 * Writes a string to a file in the given encoding, either overwriting or appending, and prints I/O
 * errors instead of throwing them.
 */
package com.alnora.zjxh.happytour.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {
    public static boolean fileExist(String path) {
        // A null or empty path returns false without touching the disk.
        return path != null && !path.equals("") && new File(path).exists();
    }

    public static void createFile(String path, String content, String encoding) {
        write(path, content, encoding, false);
    }

    public static void AppendToFile(String path, String content, String encoding) {
        write(path, content, encoding, true);
    }

    private static void write(String path, String content, String encoding, boolean append) {
        // The file is created if it is absent; a missing folder causes an IOException, which is
        // caught below.
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(content.getBytes(encoding));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
