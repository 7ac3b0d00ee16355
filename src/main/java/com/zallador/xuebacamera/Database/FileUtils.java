package com.zallador.xuebacamera.Database;

import java.io.File;

public class FileUtils {

    /**
     * Deletes the file at path. Returns true only when a file was there and is now gone.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
