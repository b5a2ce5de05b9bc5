package com.syvimex.OHA.utility;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers bound to the app's context.
 */
public class FileUtil {

	private Context context;

	public FileUtil(Context context) {
		this.context = context;
	}

	/**
	 * Copies the asset folder assetDir with everything below it into destDir, creating folders as
	 * needed and overwriting files that exist.
	 */
	public void copyAssetDirectory(String assetDir, String destDir) throws IOException {
		AssetManager assets = context.getAssets();
		String[] names = assets.list(assetDir);
		File dest = new File(destDir);
		if (names == null || names.length == 0) {
			// a file, not a folder
			File parent = dest.getParentFile();
			if (parent != null) parent.mkdirs();
			InputStream in = assets.open(assetDir);
			try {
				OutputStream out = new FileOutputStream(dest);
				try {
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return;
		}
		dest.mkdirs();
		for (String name : names) {
			copyAssetDirectory(assetDir + "/" + name, destDir + File.separator + name);
		}
	}

	/**
	 * Absolute path of folder under the app's files directory, e.g. "OhaPage_3/snap" gives
	 * "<filesDir>/OhaPage_3/snap". The folder is not created.
	 */
	public static String getFolderFilesPath(Context context, String folder) {
		return new File(context.getFilesDir(), folder).getAbsolutePath();
	}

	/**
	 * Deletes file, or folder with everything below it. Returns false if something could not be
	 * deleted; a missing file counts as deleted.
	 */
	public static boolean deleteRecursive(File file) {
		if (!file.exists()) {
			return true;
		}
		boolean ok = true;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				ok &= deleteRecursive(child);
			}
		}
		return file.delete() && ok;
	}
}
