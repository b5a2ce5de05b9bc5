/*
 * Tests OhaDownloader and OhaDownloadService against the local web server and a plain JDK
 * HttpServer. downloadFile blocks on a worker while the service, started through an Intent, does
 * the transfer and answers on the main looper. download() plays Android's part: it takes the
 * started Intent from the shadow application, runs onHandleIntent by hand and idles the looper
 * until the worker's task ends. The other tests drive the service with an Intent built here, or
 * call unzip2 on a zip written by the test.
 */
package com.syvimex.OHA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.sun.net.httpserver.HttpServer;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OhaDownloaderTest {

	private Application app;
	private LocalWebServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = server.getBaseUrl();
	}

	@After
	public void tearDown() {
		// useLocalServer stays on: worker threads still running must not reach outside hosts
		server.stop();
	}

	/**
	 * Runs downloadFile on a worker thread as OhaCtrl does, plays the started service the way
	 * Android would, and idles the main looper that carries the service's answers.
	 */
	private File download(final String url, final String dir, final String name) throws Exception {
		// Each wait below allows 500 rounds of 10 ms, about 5 s. The service start is not run by
		// Robolectric itself, hence the polling for it.
		final OhaDownloader downloader = new OhaDownloader(app);
		FutureTask<File> task = new FutureTask<>(() -> downloader.downloadFile(url, dir, name, false));
		new Thread(task).start();
		Intent started = null;
		for (int i = 0; i < 500 && started == null; i++) {
			started = shadowOf(app).getNextStartedService();
			if (started == null) Thread.sleep(10);
		}
		assertNotNull("downloadFile starts OhaDownloadService", started);
		assertEquals(OhaDownloadService.class.getName(), started.getComponent().getClassName());
		OhaDownloadService service = Robolectric.buildIntentService(OhaDownloadService.class, started).create().get();
		// onHandleIntent runs on the test thread; its answers are posted to the main looper, which
		// the next loop idles so downloadFile can return.
		service.onHandleIntent(started);
		for (int i = 0; i < 500 && !task.isDone(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A failure inside downloadFile comes out as ExecutionException, which the 404 test
		// unwraps.
		return task.get(1, TimeUnit.SECONDS);
	}

	@Test
	public void serverFileIsDownloadedIntoTheFilesFolder() throws Exception {
		// The host and path of the URL map onto files under defaultFolder(), as the expected bytes
		// show. The result lands at filesDir/dir/name, compared by canonical path.
		File file = download("http://www.vendor.example/OHA/OHA_API/oMass/config.js", "OhaPage_0/Cur/img", "config.js");

		assertEquals(new File(app.getFilesDir(), "OhaPage_0/Cur/img/config.js").getCanonicalPath(), file.getCanonicalPath());
		byte[] expected = Files.readAllBytes(new File(LocalWebServer.defaultFolder(),
				"www.vendor.example/OHA/OHA_API/oMass/config.js").toPath());
		assertTrue(java.util.Arrays.equals(expected, Files.readAllBytes(file.toPath())));
	}

	@Test
	public void missingServerFileIsReportedAsError() throws Exception {
		try {
			// Nothing is stored under that path, so the server answers 404.
			download("http://www.vendor.example/OHA/OHA_API/none/icon.png", "OhaPage_1/Cur/img", "icon.png");
			fail("a 404 must end in an exception");
		} catch (ExecutionException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("icon.png download error"));
		}
	}

	@Test
	public void bodyWithoutLengthGivesNoNegativeProgress() throws Exception {
		HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		chunked.createContext("/", ex -> {
			// Length 0 makes the JDK server send a chunked body with no Content-Length, so the
			// service gets an unknown length while counting progress.
			ex.sendResponseHeaders(200, 0);
			OutputStream os = ex.getResponseBody();
			os.write(new byte[3000]);
			os.close();
		});
		chunked.start();
		try {
			final ArrayList<Integer> codes = new ArrayList<>();
			final ArrayList<Integer> progress = new ArrayList<>();
			File dir = new File(app.getFilesDir(), "dl");
			dir.mkdirs();
			Intent intent = new Intent(app, OhaDownloadService.class);
			intent.putExtra("url", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/UI.zip");
			intent.putExtra("outputPath", dir.getPath());
			intent.putExtra("fileName", "UI.zip");
			// With a null Handler, onReceiveResult runs on the sending thread, so the lists fill
			// during onHandleIntent without idling the looper.
			intent.putExtra("receiver", new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					codes.add(resultCode);
					// Only results with code 8344 carry a "progress" int.
					if (resultCode == 8344) progress.add(resultData.getInt("progress"));
				}
			});
			Robolectric.buildIntentService(OhaDownloadService.class, intent).create().get().onHandleIntent(intent);

			// The last result must be 8345, and the 3000-byte length shows the whole body was
			// written.
			assertEquals(Integer.valueOf(8345), codes.get(codes.size() - 1));
			assertFalse(progress.isEmpty());
			for (int p : progress) assertTrue("progress " + p, p >= 0);
			assertEquals(3000, new File(dir, "UI.zip").length());
		} finally {
			chunked.stop(0);
		}
	}

	@Test
	public void unzipKeepsEntriesInsideTheTargetFolder() throws Exception {
		File zipDir = new File(app.getFilesDir(), "zips");
		zipDir.mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(zipDir, "page.zip")));
		zip.putNextEntry(new ZipEntry("img/icon.png"));
		zip.write(new byte[] {1, 2, 3});
		zip.closeEntry();
		// The "../" entry would land one folder above the target if written as named.
		zip.putNextEntry(new ZipEntry("../escaped.txt"));
		zip.write(new byte[] {4});
		zip.closeEntry();
		zip.close();
		OhaDownloader downloader = new OhaDownloader(app);
		String unzipPath = downloader.resolvePath("unzip");

		// Arguments are the zip's name, the folder holding it and the target folder.
		downloader.unzip2("page.zip", zipDir.getPath(), unzipPath);

		// The normal entry keeps its img/ subfolder and its 3 bytes.
		assertEquals(3, new File(unzipPath, "img/icon.png").length());
		assertFalse(new File(app.getFilesDir(), "escaped.txt").exists());
	}
}
