/*
 * Runs DownloadService against a local web server whose root is an empty temporary folder, so the
 * requested zip does not exist. It records every progress value the service reports through its
 * ResultReceiver, and the test expects none at all.
 */
package com.syvimex.OHA.utility;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.syvimex.stub.LocalWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /** A download the server refuses ends without the final 100 that tells a finished one. */
    @Test
    public void failedDownloadSendsNoFinalProgress() throws Exception {
        LocalWebServer server = new LocalWebServer(Files.createTempDirectory("www").toFile(), 0);
        final ArrayList<Integer> progress = new ArrayList<>();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
            intent.putExtra("url", server.getBaseUrl() + "/html.zip");
            // With a null Handler, ResultReceiver calls onReceiveResult directly on the sending
            // thread, so every report is already in the list once onHandleIntent returns.
            intent.putExtra("receiver", new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    progress.add(resultData.getInt("progress"));
                }
            });
            // onHandleIntent is called directly on the test thread rather than on the service's
            // worker, so the download has ended before the assertion runs.
            Robolectric.buildIntentService(DownloadService.class, intent).create().get().onHandleIntent(intent);
        } finally {
            server.stop();
        }
        // An empty list is stricter than lacking a final 100: a refused download must report no
        // progress whatsoever.
        assertEquals(new ArrayList<Integer>(), progress);
    }
}
