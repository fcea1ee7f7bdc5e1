/*
 * Creates a file's missing parent folders before the file is written.
 */
package com.bravazo.sharedlibrary;

import java.io.File;

public class PhotoStorageUtils {

    /**
     * Creates the folders above file that are missing.
     */
    public static void ensureParentDirectory(File file) {
        File parent = file.getParentFile();
        // A folder that another thread or process made in the meantime is not logged as a failure.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
            Logger.log("Unable to create folder " + parent.getAbsolutePath());
    }
}
