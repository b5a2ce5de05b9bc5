/*
 * Downloads one file in the background, taking the url, outputPath and fileName extras, and
 * reports to the ResultReceiver in the receiver extra. It sends 8343 before copying and 8344 with
 * a percentage after each read. When done it sends 8345 with the file name, and on any failure
 * 8346 with the file name and exception text. IntentService runs each intent in turn on a worker
 * thread.
 */
package com.syvimex.OHA;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class OhaDownloadService extends IntentService {

	public OhaDownloadService() {
		super("OhaDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(AppConfig.verboseLogging)Log.i("TENS", "onHandleIntent start");
		String url = intent.getStringExtra("url");
		String outputPath = intent.getStringExtra("outputPath");
		String fileName = intent.getStringExtra("fileName");
		ResultReceiver receiver = intent.getParcelableExtra("receiver"); 

		try {
			if(AppConfig.useHttps){
				url = url.replace("http://", "https://");
			}
			
			URL fileUrl = new URL(OhaOptions.serverUrl(url));
			String protocol = fileUrl.getProtocol();
			protocol = protocol.toLowerCase(Locale.ENGLISH);
			String filePath = fileUrl.getFile();

			InputStream input;
			int lengthOfFile;
			// A file URL under /android_asset/ is opened from the app assets with the 15-character
			// prefix cut, so /android_asset/a/b.zip opens a/b.zip; available() is taken as the
			// length.
			if(protocol.compareTo("file")==0 && filePath.startsWith("/android_asset/")){
				String assetName =filePath.substring(15);
				input = this.getAssets().open(assetName);
				lengthOfFile = input.available();
				
			}else{
				URLConnection connection = fileUrl.openConnection();
				// Fails after 2 s trying to connect, or after 8 s with no data on a read.
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(8000);
				connection.connect();

				lengthOfFile = connection.getContentLength();
				input = new BufferedInputStream(connection.getInputStream());
			}
			// download the file

			try {
			OutputStream output = new FileOutputStream(outputPath + "/" + fileName);
			try {
			byte data[] = new byte[1024];

			long total = 0;
			int count;
			receiver.send(8343, new Bundle());

			while ((count = input.read(data)) != -1) {
				total += count;

				Bundle resultData = new Bundle();
				// getContentLength() gives -1 when the length is unknown, which yields 0 here.
				// Otherwise, for 4096 bytes after 1024 read, 1024*100/4096 = 25; total is a long,
				// so the product does not overflow for ordinary sizes.
				resultData.putInt("progress" ,(int) (lengthOfFile > 0 ? total * 100 / lengthOfFile : 0));
				receiver.send(8344, resultData);

				// writing data to file
				output.write(data, 0, count);

				if(AppConfig.verboseLogging)Log.d("update" ,String.format("Update_apk:OhaDownloadService%d" ,(int)(lengthOfFile > 0 ? total * 100 / lengthOfFile : 0)));
			}

			// flushing output
			output.flush();
			// closing streams
			output.close();
			input.close();
			} finally {
				output.close();
			}
			} finally {
				input.close();
			}

			Bundle resultData = new Bundle();
			resultData.putInt("progress" ,100);
			resultData.putString("filename", fileName);

			receiver.send(8345, resultData);

		} catch (Exception e) {
			if(AppConfig.verboseLogging)Log.w("TENS", "onHandleIntent(" + e.getMessage() + ")");
			e.printStackTrace();
			Bundle resultData = new Bundle();
			resultData.putString("filename", fileName);
			resultData.putString("message", e.toString());
			receiver.send(8346, resultData);
		}
	}
}
