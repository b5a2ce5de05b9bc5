package com.syvimex.OHA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.home.FreshStores;
import com.syvimex.home.Home;
import com.syvimex.home.StartedHomes;
import com.syvimex.home.PageUpdateDb;
import com.syvimex.oha_api.API.CommandSink;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

/**
 * A device plugged in, as OhaCtrl's device listener hands it to the plug listener that HomeManager
 * registers: Home switches to the device's page or has OhaCtrl load it (loadPageByPlugIn), with the
 * version check against config.js on the server stand-in and the background download of a newer
 * page (PageLoader). The hidden loader WebView's side is played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class OhaPlugInTest {
	static final String US = OhaOptions.endOfText, EOT = OhaOptions.endOfTransmit;
	static final String SOFT = "http://www.vendor.example/OHA/OHA_API/oMass/";
	static final String CACHED = "Cache/www.vendor.example/OHA/OHA_API/oMass/";
	LocalWebServer server;
	Home home;
	OhaCtrl oha;

	@Before
	public void setUp() throws Exception {
		server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = server.getBaseUrl();
		// the first-run terms were agreed before: plug-ins go ahead
		RuntimeEnvironment.getApplication().getSharedPreferences("omassage", Context.MODE_PRIVATE).edit()
				.putBoolean("mbIsInitialTermsAgree", true).commit();
	}

	@After
	public void tearDown() {
		StartedHomes.destroyAll();
		// useLocalServer stays on: worker threads still running must not reach outside hosts
		server.stop();
	}

	void startHome(String pageTable) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("OHAPrefName", Context.MODE_PRIVATE).edit()
				.putString("OHAPageTable", pageTable).commit();
		// the stores load once per process: bind them to this test's preferences (terms agreed)
		FreshStores.load(RuntimeEnvironment.getApplication());
		home = StartedHomes.start();
		shadowOf(Looper.getMainLooper()).idle();
		oha = (OhaCtrl) OhaCtrlTest.field(home.homeManager, "pageProvider");
	}

	/** The device with model and software URL is plugged in (OhaApi's report, off the main thread). */
	void plugIn(String model, String soft) throws Exception {
		CommandSink plug = (CommandSink) OhaCtrlTest.field(oha, "ohaPlugListener");
		new Thread(() -> plug.onDetail(0, model, "1.06", soft)).start();
	}

	/**
	 * Runs the main looper until done; meanwhile runs the downloads (icons) that the app hands to
	 * OhaDownloadService, as Android would run the started service.
	 */
	static void pumpUntil(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null && OhaDownloadService.class.getName().equals(started.getComponent().getClassName())) {
				Robolectric.buildIntentService(OhaDownloadService.class, started).create().get().onHandleIntent(started);
			}
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static String served(String path) throws Exception {
		return new String(Files.readAllBytes(new File(LocalWebServer.defaultFolder(), "www.vendor.example/OHA/OHA_API/oMass/" + path).toPath()), StandardCharsets.UTF_8);
	}

	static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** What a call to the config page waits on (OhaCtrl.startJsCmd). */
	Semaphore jsWait() {
		try {
			return (Semaphore) OhaCtrlTest.field(oha, "jsFuncSemaphore");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The page loader's hidden WebView, once it was told to load url. */
	WebView loaderView(String url) throws Exception {
		WebView view = (WebView) OhaCtrlTest.field(OhaCtrlTest.field(oha, "ohaLoadPageBg"), "webView");
		pumpUntil(() -> url.equals(shadowOf(view).getLastLoadedUrl()), 10000);
		return view;
	}

	/** The web view of the device page shown, or null. */
	WebView shownPage() {
		FragmentOhaWebCtrl page = home.fragmentAdapter.getCurrentWebCtrl();
		return page == null ? null : page.mainWebView;
	}

	@Test
	public void newDeviceGetsItsPageFromTheServerConfig() throws Exception {
		startHome("");
		plugIn("oMass-A1", SOFT);
		// the new page enters the pager and is shown; its load ends as the page's would
		pumpUntil(() -> shownPage() != null && SOFT.equals(shadowOf(shownPage()).getLastLoadedUrl()), 30000);
		shadowOf(shownPage()).getWebViewClient().onPageFinished(shownPage(), SOFT);
		// the page table is saved once the new page is complete
		pumpUntil(() -> home.getSharedPreferences("OHAPrefName", Context.MODE_PRIVATE).getString("OHAPageTable", "").contains("20240301"), 15000);
		assertEquals(1, oha.getPageList().size());
		int id = oha.getPageId(0);
		assertEquals("oMass-A1", oha.getModelName(id));
		// DateCode of config.js stands for the version; the title in the phone's language
		assertEquals("20240301", oha.getPageVersion(id));
		assertEquals("Massage controller", oha.getTitle(id));
		assertTrue(new File(home.getFilesDir(), "OhaPage_" + id + "/Cur/_dateInfo").isFile());
	}

	/** A known device whose page is older than the server's: the newer page is loaded in the background and kept as an update. */
	@Test
	public void olderPageIsDownloadedInTheBackground() throws Exception {
		startHome(2 + US + "Massage" + US + "20240101" + US + "oMass-A1" + US + SOFT + "Config.html" + US + SOFT + US
				+ "Mass" + US + "Pad" + US + "" + US + "0" + EOT);
		plugIn("oMass-A1", SOFT);
		WebView view = loaderView(SOFT);
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, SOFT, null);
		client.shouldInterceptRequest(view, SOFT + "style.css");
		client.shouldInterceptRequest(view, SOFT + "app.js");
		client.onPageFinished(view, SOFT);
		PageUpdateDb updates = (PageUpdateDb) OhaCtrlTest.field(home.homeManager, "downloader");
		pumpUntil(() -> "20240301".equals(updates.getNewVersion("oMass-A1", SOFT)), 10000);
		File fresh = new File(home.getFilesDir(), "OhaPage_2/New/" + CACHED);
		assertEquals(served("style.css"), text(new File(fresh, "style.css")));
		assertEquals(served("app.js"), text(new File(fresh, "app.js")));
		assertEquals(served("config.js"), text(new File(fresh, "config.js")));
		// the page in use keeps its version until the update is taken
		assertEquals("20240101", oha.getPageVersion(2));
		// Home opened the page by its id (2), not by its place in the list (0)
		assertEquals(2, home.homeManager.ohaPageId);
	}

	/** A known device whose pending update names a config URL the page no longer has: the update fails, the page stays. */
	@Test
	public void failedUpdateKeepsTheKnownPage() throws Exception {
		startHome(2 + US + "Massage" + US + "20240101" + US + "oMass-A1" + US + SOFT + "Config.html" + US + SOFT + US
				+ "Mass" + US + "Pad" + US + "" + US + "0" + EOT);
		PageUpdateDb updates = (PageUpdateDb) OhaCtrlTest.field(home.homeManager, "downloader");
		updates.insertPageUpdate("oMass-A1", "Massage", SOFT + "old/Config.html", SOFT, "20240101", "20240201", "Mass", "Pad");
		plugIn("oMass-A1", SOFT);
		// the load ends in its failure (posted to the main thread before the loader thread is let go)
		pumpUntil(() -> {
			try {
				return OhaCtrlTest.field(oha, "threadException") != null && OhaCtrlTest.field(oha, "loadPageThread") == null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 20000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, oha.getPageList().size());
		assertEquals("oMass-A1", oha.getModelName(2));
		assertTrue(home.getSharedPreferences("OHAPrefName", Context.MODE_PRIVATE).getString("OHAPageTable", "").contains("oMass-A1"));
	}

	/** A controller page ("&" model) is preloaded from its UI.zip into the shared cache and unzipped there. */
	@Test
	public void controllerPageUiZipIsPreloadedAndUnzipped() throws Exception {
		startHome("");
		ItemRecord page = new ItemRecord();
		page.index = 4;
		page.checksum = "&oMass-A1";
		page.version = "Massage";
		page.title = "20240101";
		page.path = SOFT + "Config.html";
		page.url = SOFT;
		page.note = "Mass";
		page.extra = "Pad";
		page.enabled = true;
		// OhaCtrl queues it from its loader threads
		com.syvimex.OHA.WebCtrl.PageLoader loader = (com.syvimex.OHA.WebCtrl.PageLoader) OhaCtrlTest.field(oha, "ohaLoadPageBg");
		Thread add = new Thread(() -> loader.addPage("20240301", page));
		add.start();
		add.join();
		// the zip is downloaded without the hidden WebView (AppConfig.bgZipDownload)
		File fresh = new File(home.getFilesDir(), "OhaCache/New/" + CACHED);
		pumpUntil(() -> new File(fresh, "img/readme.txt").isFile() && !new File(fresh, "UI.zip").exists(), 10000);
		assertEquals(served("style.css"), text(new File(fresh, "style.css")));
		assertTrue(new File(fresh, "default.html").isFile());
		// the zip's own config.js does not replace the one read from the server
		assertEquals(served("config.js"), text(new File(fresh, "config.js")));
	}

	/**
	 * A known device whose config.js asks for a "direct" update: the update dialog shows while the
	 * newer page loads, then the page takes the new version and its files from the pending update.
	 */
	@Test
	public void directUpdateGoesThroughTheDialog() throws Exception {
		String pad = "http://www.vendor.example/OHA/OHA_API/oPad/";
		startHome(3 + US + "Pad" + US + "20240101" + US + "oPad-B2" + US + pad + "Config.html" + US + pad + US
				+ "Pad" + US + "Old" + US + "" + US + "0" + EOT);
		plugIn("oPad-B2", pad);
		WebView view = loaderView(pad);
		TextView newVersion = ShadowDialog.getLatestDialog().findViewById(R.id.tvNewVer);
		assertEquals("20240301", newVersion.getText().toString());
		PageUpdateDb updates = (PageUpdateDb) OhaCtrlTest.field(home.homeManager, "downloader");
		// The download is reported under UpdateObject's lock: held while the main looper runs, the
		// update goes on only once the test stops idling it (Home.updateOldPage, which HomeManager
		// posts after the update, waits on the main thread).
		synchronized (OhaCtrlTest.field(oha, "UpdateObject")) {
			shadowOf(view).getWebViewClient().onPageStarted(view, pad, null);
			shadowOf(view).getWebViewClient().onPageFinished(view, pad);
			pumpUntil(() -> "20240301".equals(updates.getNewVersion("oPad-B2", pad)), 10000);
		}
		File taken = new File(home.getFilesDir(), "OhaPage_3/Cur/Cache/www.vendor.example/OHA/OHA_API/oPad/config.js");
		for (long end = System.currentTimeMillis() + 10000; !taken.isFile() && System.currentTimeMillis() < end; ) Thread.sleep(20);
		assertTrue(taken.isFile());
		assertEquals("20240301", oha.getPageVersion(3));
	}

	/**
	 * A new device whose folder has no config.js (nothing is served there): the page is made from
	 * what Config.html tells in the hidden config view, whose side the test plays.
	 */
	@Test
	public void newDeviceWithoutConfigJsReadsConfigHtml() throws Exception {
		String sense = "http://www.vendor.example/OHA/OHA_API/oSense/";
		startHome("");
		plugIn("oSense-C3", sense);
		WebView config = (WebView) OhaCtrlTest.field(oha, "configWebView");
		pumpUntil(() -> String.valueOf(shadowOf(config).getLastLoadedUrl()).startsWith(sense + "Config.html"), 10000);
		shadowOf(config).getWebViewClient().onPageFinished(config, shadowOf(config).getLastLoadedUrl());
		// the page answers each OHA_GetTitle() it is asked; LoadConfigUrl asks twice
		Semaphore answered = null;
		for (int i = 0; i < 2; i++) {
			Semaphore before = answered;
			pumpUntil(() -> jsWait() != before && jsWait().hasQueuedThreads()
					&& "OHA_GetTitle()".equals(shadowOf(config).getLastEvaluatedJavascript()), 10000);
			answered = jsWait();
			assertTrue(shadowOf(config).getWebViewClient().shouldOverrideUrlLoading(config, "oha://title_Sensor_Sample%20sensor"));
		}
		// the version and model questions that the page leaves unanswered time out after 5 s each
		pumpUntil(() -> oha.getPageList().size() == 1, 20000);
		assertArrayEquals(new String[]{"Sensor", "Sample sensor"}, oha.getTitleArray(oha.getPageId(0)));
	}
}
