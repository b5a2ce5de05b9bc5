/*
 * Packs a cache directory from the app's internal files area into a zip file in the public
 * Downloads directory. zipGlobalCache and zipPageCache each build a source directory and a target
 * file, optionally delete an existing target, then step through numbered names until one is free,
 * and pass both to zipFolder. zipFolder opens the zip stream and hands it to addToZip, which walks
 * the tree recursively. pageZipCounter is static, so page zip numbering carries over between calls
 * for the life of the process.
 */
package com.syvimex.OHA.utility;

import android.content.Context;
import android.os.Environment;

import com.syvimex.oha_api.API.OhaOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CacheZipper {

    static String pageCacheName = "OhaPage_0";
    static int pageZipCounter = 0;

    /**
     * Errors while opening or writing are caught and logged here, so callers only get an
     * IOException thrown by close; closing the zip stream also closes the buffered and file
     * streams it wraps.
     */
    private static void zipFolder(File srcFolder, File zipFile) throws IOException {
        ZipOutputStream zip = null;
        FileOutputStream fileWriter = null;

        try {
            fileWriter = new FileOutputStream(zipFile);
            zip = new ZipOutputStream(new BufferedOutputStream(fileWriter));
            addToZip(srcFolder, zip);
        } catch (Exception ec) {
            ec.printStackTrace();
            DebugLog.logError("DebugUtility.genZipFile, Exception:" + ec.toString());
        } finally {

            if (zip != null)
                zip.close();
        }
    }

    /**
     * Directories add no entry of their own, only the files beneath them; anything that is neither
     * a file nor a directory is skipped.
     */
    private static void addToZip(File srcFile, ZipOutputStream zip) throws IOException {

        if (srcFile.isDirectory()) {
            File[] files = srcFile.listFiles();

            for (int i = 0; i < files.length; i++) {

                addToZip(files[i], zip);
            }
        } else if (srcFile.isFile()) {
            // The entry name is the path as built from the source File, so with the absolute files
            // directory each entry carries its full absolute path.
            ZipEntry entry = new ZipEntry(srcFile.getPath());
            zip.putNextEntry(entry);
            FileInputStream in = new FileInputStream(srcFile);
            BufferedInputStream origin = new BufferedInputStream(in, 2048);

            try {
                int count;
                // Copies in 2048-byte chunks; the open entry is closed implicitly by the next
                // putNextEntry or by closing the zip stream.
                byte[] data = new byte[2048];
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    zip.write(data, 0, count);
                }
            } finally {
                origin.close();
            }
        }
    }

    public static void zipGlobalCacheDefault(Context context) throws IOException {

        zipGlobalCache(context, true);
    }

    /**
     * With overwrite false the names tried are cacheDirName.zip, then cacheDirName(1).zip,
     * cacheDirName(2).zip and so on, and the first that does not exist is used.
     */
    public static void zipGlobalCache(Context context, boolean overwrite) throws IOException {

        File globalDir = new File(context.getFilesDir(), OhaOptions.cacheDirName + File.separator + OhaOptions.curCacheDir);
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File outputFile = new File(downloadDir, OhaOptions.cacheDirName + ".zip");
        DebugLog.logInfo("DebugUtility.zipGlobalCache, global cache dir=" + globalDir.getAbsolutePath());

        // If the delete fails, the loop below still moves on to a numbered name instead of writing
        // over the old file.
        if (overwrite && outputFile.exists()) {

            outputFile.delete();
        }

        int i = 1;
        while (outputFile.exists()) {

            outputFile = new File(downloadDir, OhaOptions.cacheDirName + "(" + i + ").zip");
            i++;
        }

        DebugLog.logInfo("DebugUtility.zipGlobalCache, output zip file=" + outputFile.getAbsolutePath());

        zipFolder(globalDir, outputFile);
    }

    // Pack page cache. This page cache is stored in the app's files directory under OhaPage_0.
    public static void zipPageCache(Context context, boolean overwrite) throws IOException {

        File pageDir = new File(context.getFilesDir(), File.separator + pageCacheName);
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File outputFile = new File(downloadDir, File.separator + pageCacheName + ".zip");
        DebugLog.logInfo("DebugUtility.zipPageCache,  cache dir=" + pageDir.getAbsolutePath());

        // If overwrite is true, the same page zip file is overwritten.
        if (overwrite && outputFile.exists()) {

            outputFile.delete();
        }

        // If the same page zip file exists, we change file's name.
        //      for example) OhaPage_0(0).zip, OhaPage_0(1).zip ...
        while (outputFile.exists()) {

            outputFile = new File(downloadDir, pageCacheName + "(" + pageZipCounter + ").zip");
            pageZipCounter++;
        }

        DebugLog.logInfo("DebugUtility.zipPageCache, output zip file=" + outputFile.getAbsolutePath());

        zipFolder(pageDir, outputFile);
    }
}
