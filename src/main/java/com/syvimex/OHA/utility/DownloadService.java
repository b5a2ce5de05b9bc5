/*
 * Downloads the URL in the intent's "url" extra into a fixed html.zip path under the device data
 * directory and reports percentages to the ResultReceiver in the "receiver" extra, always under
 * result code 8344. IntentService runs onHandleIntent on a worker thread and handles one intent at
 * a time.
 */
package com.syvimex.OHA.utility;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = new Bundle();
        String sUrl = intent.getStringExtra("url");
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        URLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;

        try {
            URL url = new URL(sUrl);
            connection = url.openConnection();
            connection.connect();

            // getContentLength returns -1 when the server sends no length; in that case no
            // intermediate progress is sent, only the final 100.
            int fileLength = connection.getContentLength();

            input = new BufferedInputStream(connection.getInputStream());
            String dirPath = getExternalFilesDir(null).toString();
            output = new FileOutputStream(Environment.getDataDirectory() + "/data/com.oha.happydoit/html.zip");

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                Bundle resultData = new Bundle();
                if (fileLength > 0) {
                    // Multiplying the long total before dividing keeps the fraction, e.g. 1024 of
                    // 4096 bytes gives 100*1024/4096 = 25.
                    int nProcess = (int)((100 * total)/fileLength);
                    resultData.putInt("progress", nProcess);
                    receiver.send(8344, resultData);
                }
                output.write(data, 0, count);
            }

            // These streams are closed again in the finally block through closeQuietly; closing an
            // already closed stream has no effect.
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A malformed URL also lands here, since MalformedURLException is an IOException; the
            // finally block still runs before returning.
            return;
        } finally {
            closeQuietly(output);
            closeQuietly(input);
            // Only HTTP connections have a disconnect, which releases the underlying connection.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        // Sent only after the whole file is written; a failed download ends without it.
        bundle.putInt("progress", 100);
        receiver.send(8344, bundle);
    }

    /**
     * Ignores null and logs a failing close instead of throwing, so cleanup in finally never masks
     * the original outcome.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
