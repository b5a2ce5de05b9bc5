/*
 * Downloads a file through OhaDownloadService, blocking the calling thread until the file is
 * saved, and extracts zip archives. downloadFile builds the intent and attaches a
 * DownloadResultReceiver whose listener records the outcome and releases a semaphore. It then
 * starts the service and waits on that semaphore. Directories are resolved under the app's files
 * directory.
 */
package com.syvimex.OHA;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OhaDownloader {
	private Context context = null;
	private Handler handler = null;
	private Semaphore semaphore;
	private String outputDir = "";
	private Intent intent;
	private DownloadResultReceiver receiver;
	/**
	 * downloadOk, lastError and file are written by the listener and read once semaphore.acquire()
	 * returns.
	 */
	protected boolean downloadOk;
	protected Exception lastError;
	protected File file;
	private String filesDir;
	
	/**
	 * Used as both the read buffer size and the output buffer size in unzip2.
	 */
	static int bufferSize = 128;

	public OhaDownloader(Context context) {
		this.context = context;
		handler = new Handler(Looper.getMainLooper());
		semaphore = new Semaphore(0);
		filesDir = context.getFilesDir().getPath();
	}

	/**
	 * Must not run on the main thread: the receiver delivers results through a main-looper
	 * handler, so waiting there would block the release. synchronized keeps one download at a
	 * time, since each call replaces the shared semaphore, receiver and result fields.
	 */
	public synchronized File downloadFile(String url, String dir, final String filename, boolean notify) throws Exception {
		outputDir = resolvePath(dir);
		new File(outputDir).mkdirs();
		intent = new Intent(context, OhaDownloadService.class);
		intent.putExtra("url", url);
		intent.putExtra("outputPath", outputDir);
		intent.putExtra("fileName", filename);

		downloadOk = false;
		semaphore = new Semaphore(0);
		receiver = new DownloadResultReceiver(context, handler, notify);
		receiver.setListener(new DownloadListener2() {
			@Override
			public void onError(String filename, String errorStr) {
				if (AppConfig.verboseLogging) Log.i("TENS", "OhaUrlDownLoad.DownLoadFileToDir.onError(" + errorStr + ")");
				downloadOk = false;
				lastError = new Exception(filename + " download error!!(" + errorStr + ")");
				semaphore.release();
			}
			@Override
			public void onReceived(String receivedName) {
				file = new File(outputDir + "/" + receivedName);
				if (AppConfig.verboseLogging) Log.i("TENS", "OhaUrlDownLoad.DownLoadFileToDir.onReceived");
				downloadOk = true;
				semaphore.release();
			}
		});
		intent.putExtra("receiver", receiver);
		
		context.startService(intent);
		if (AppConfig.verboseLogging) Log.i("TENS", "OhaUrlDownLoad.DownLoadFileToDir(0), isFileDownloadOK=" + downloadOk);
		semaphore.acquire();

		if (AppConfig.verboseLogging) Log.i("TENS", "OhaUrlDownLoad.DownLoadFileToDir(1), isFileDownloadOK=" + downloadOk);
		// On failure this rethrows the error built in onError, which names the file and carries
		// the service's message.
		if(!downloadOk) throw lastError;

		return file;
	}
	
	/**
	 * Example: a files dir of /data/x/files and a path of "dl" give /data/x/files/dl.
	 */
	public String resolvePath(String path) {
		return filesDir + "/" + path;
	}
	
	/**
	 * @param zipname name of the zip file
	 * @param outputPath directory that holds the zip file
	 * @param unZipPath directory the entries are extracted into
	 */
	public void unzip2(String zipname ,String outputPath ,String unZipPath){
		File file;
		FileOutputStream fileOutputStream;

		try {
			byte[] bytes = new byte[bufferSize];
			ZipEntry zipEntry;

			File dirFile = new File(outputPath);
			File baseDir = new File(unZipPath + "/");
			ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(new FileInputStream(outputPath + "/" + zipname), 128));

			try {
				while ((zipEntry = zipInput.getNextEntry()) != null) {
					String path = unZipPath + "/"+ zipEntry.getName();
					// Each entry is checked before it is written. The first one outside unZipPath
					// throws and ends the extraction, leaving earlier entries on disk, and the
					// exception is only logged below.
					if (!isInside(baseDir, new File(path))) {
						throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
					}

					// Only logs whether the folder holding a Config.html entry already exists.
					if( path.contains("Config.html")){
						Log.i(OhaOptions.logTag, "unzip(Config.html)");
						File dir = new File(path).getParentFile();
						if(dir.exists()) {
							Log.i(OhaOptions.logTag, "unzip(Config root exist(" + dir.getPath()+ ")");
						}
					}
					
					file = new File(path);
					if (zipEntry.isDirectory()) {
						if (!file.isDirectory()) {
							file.mkdirs();
						}
					} else {
						File parentDir = file.getParentFile();
						if ((parentDir != null) && !parentDir.isDirectory()) {
							parentDir.mkdirs();
						}

						int count;
						// An existing file is overwritten, not appended to.
						fileOutputStream = new FileOutputStream(file ,false);
						BufferedOutputStream outputStream =  new BufferedOutputStream(fileOutputStream, bufferSize);
						try {
							while ((count = zipInput.read(bytes, 0, bufferSize)) != -1) {
								outputStream.write(bytes, 0, count);
							}
							zipInput.closeEntry();
						} finally {
							outputStream.flush();
							outputStream.close();
						}
					}
				}
			} finally {
				zipInput.close();
			}

		} catch (Exception e) {
			Log.e("test", "Unzip exception",e);
		}

	}

	/**
	 * Compares canonical paths, so .. and symbolic links are resolved first. The separator is
	 * appended to the base so that a base of /a/out does not accept /a/outer/f.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
}
