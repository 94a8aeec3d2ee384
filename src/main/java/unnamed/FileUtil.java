/*
 * File helpers for the app's storage: recursive deletion, a scan that imports leftover .odm files
 * from the media folder, and UTF-8 text reading and writing, which the device.xml code uses.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

public final class FileUtil {
    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteRecursive(File file) {
        // listFiles gives null for a plain file or an unreadable folder, so a plain file skips the
        // loop and is deleted at once.
        File[] children = file.listFiles();

        if (children != null) {
            for (File child : children) {
                // A child's result is ignored; if a child is left behind, the folder's own delete
                // below fails and returns false.
                deleteRecursive(child);
            }
        }

        return file.delete();
    }

    /**
     * Imports the .odm files found in folders of the media folder that no title in the database
     * uses, such as folders left from an earlier install.
     */
    public static void scanFolder(Context context, String mediaFolder, String bannerDirectory, UUID deviceId, MediaDatabase db) throws Exception {
        File[] folders = new File(mediaFolder).listFiles();

        // A missing or unreadable media folder leaves nothing to import.
        if (folders == null) {
            return;
        }

        for (File folder : folders) {
            File[] files = folder.listFiles();

            // Plain files (listFiles null) and folders already stored as a title's media path are
            // skipped.
            if (files == null || db.hasMediaPath(folder.getPath())) {
                continue;
            }

            for (File file : files) {
                if (file.getName().toLowerCase(Locale.US).endsWith(".odm")) {
                    try {
                        MediaHashes.loadMedia(context, file.getPath(), deviceId, db, mediaFolder, bannerDirectory, null);
                    } catch (Exception e) {
                        // A failing .odm is logged under code 1099 and the scan goes on with the
                        // next file.
                        ErrorLogger.log(1099, e);
                    }
                }
            }
        }
    }

    public static String readText(File file) throws Exception {
        return StreamUtil.readText(new FileInputStream(file));
    }

    public static void writeText(File file, String text) throws Exception {
        OutputStream output = null;

        try {
            // Missing parent folders are created before the file is opened.
            file.getParentFile().mkdirs();
            output = new FileOutputStream(file);
            output.write(text.getBytes("UTF-8"));
        } finally {
            StreamUtil.closeQuietly(output);
        }
    }
}
