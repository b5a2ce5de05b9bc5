package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.StartedHomes;
import com.syvimex.home.PageManager;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;

/**
 * One device page (FragmentOhaWebCtrl) made by Home.createWebCtrl and shown in Home: the page's
 * oha:// commands (onWebClick, as OhaWebViewCtrl hands them over) and the app's calls into the page.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentOhaWebCtrlTest {
	static final String SOFT = "http://www.vendor.example/OHA/OHA_API/oMass/";
	LocalWebServer server;
	Home home;
	FragmentOhaWebCtrl page;

	@Before
	public void setUp() throws Exception {
		server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = server.getBaseUrl();
		home = StartedHomes.start();
		idle();
		page = showPage(1, 3, true);
	}

	/** A device page made by Home.createWebCtrl for tab listIndex and page id pageId, then shown. */
	FragmentOhaWebCtrl showPage(int listIndex, int pageId, boolean controllerOn) throws Exception {
		PageManager.PageInfo info = new PageManager.PageInfo();
		info.modelName = "oMass-A1";
		info.title = "Mass";
		info.subtitle = "Pad";
		info.strSoftwareUrl = SOFT;
		info.strConfigUrl = SOFT + "Config.html";
		info.ohaListIndex = listIndex;
		info.ohaPageIndex = pageId;
		info.isApiEnabled = controllerOn;
		Method create = Home.class.getDeclaredMethod("createWebCtrl", PageManager.PageInfo.class, boolean.class, boolean.class);
		create.setAccessible(true);
		FragmentOhaWebCtrl made = (FragmentOhaWebCtrl) create.invoke(home, info, false, false);
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, made).commitNow();
		idle();
		return made;
	}

	@After
	public void tearDown() {
		StartedHomes.destroyAll();
		// useLocalServer stays on: worker threads still running must not reach outside hosts
		server.stop();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** Lays the device UI view out at 1000 x 2000 and lets the page measure it. */
	void measure() {
		page.mainWebView.setRight(1000);
		page.mainWebView.setBottom(2000);
		idle();
	}

	ViewGroup.MarginLayoutParams margins() {
		return (ViewGroup.MarginLayoutParams) page.mainWebView.getLayoutParams();
	}

	/** What the app ran in the device UI view last. */
	String lastJs() {
		return shadowOf(page.mainWebView).getLastEvaluatedJavascript();
	}

	/** Runs an app→page call off the main looper, as Home does, idling the looper meanwhile. */
	void fromWorker(String cmd, String... params) throws Exception {
		Thread t = new Thread(() -> {
			try {
				page.runJavaCmd2(cmd, params);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		while (t.isAlive()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		idle();
	}

	void waitForJs(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while ((lastJs() == null || !lastJs().startsWith(prefix)) && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
	}

	String click(String cmd) {
		String r = page.onWebClick(false, page.pageId2, "", "", cmd);
		idle();
		return r;
	}

	@Test
	public void bodySizeCommandsLayTheDeviceViewOut() {
		measure();
		click("oha://bodySize_corner_30_40");
		assertEquals(800, margins().leftMargin);
		assertEquals(1600, margins().topMargin);
		click("oha://bodySize_topBar_30");
		assertEquals(0, margins().topMargin);
		assertEquals(1400, margins().bottomMargin);
		click("oha://bodySize_leftBar_25");
		assertEquals(750, margins().rightMargin);
		click("oha://bodySize_rightBar_25");
		assertEquals(750, margins().leftMargin);
		click("oha://bodySize_full");
		assertEquals(0, margins().leftMargin);
		assertEquals(0, margins().topMargin);
	}

	@Test
	public void bodySizeBeforeMeasureIsAppliedOnceMeasured() {
		click("oha://bodySize_corner_30_40");
		assertEquals(0, margins().topMargin);
		measure();
		assertEquals(1600, margins().topMargin);
	}

	@Test
	public void cookiesAreKeptPerPage() {
		assertEquals("none", click("oha://cookie_read_color_none"));
		click("oha://cookie_write_color_red");
		assertEquals("red", click("oha://cookie_read_color_none"));
		click("oha://cookie_remove_color");
		assertEquals("none", click("oha://cookie_read_color_none"));
		click("oha://cookie_write_size_9");
		click("oha://cookie_removeAll");
		assertEquals("0", click("oha://cookie_read_size_0"));
	}

	@Test
	public void showToastShowsTheDecodedText() {
		click("oha://showToast_Hello%20page");
		assertEquals("Hello page", ShadowToast.getTextOfLatestToast());
	}

	/** The page's QR link opens the scanner screen; the text it scans comes back to the page. */
	/** A device page of Home's pager (page id 6, third tab), as a plug-in adds it. */
	FragmentOhaWebCtrl devicePage(String model) throws Exception {
		Method create = Home.class.getDeclaredMethod("createWebCtrl", PageManager.PageInfo.class, boolean.class, boolean.class);
		create.setAccessible(true);
		PageManager.PageInfo info = new PageManager.PageInfo();
		info.modelName = model;
		info.strSoftwareUrl = SOFT;
		info.strConfigUrl = SOFT + "Config.html";
		info.ohaListIndex = 2;
		info.ohaPageIndex = 6;
		FragmentOhaWebCtrl page = (FragmentOhaWebCtrl) create.invoke(home, info, false, true);
		home.fragmentAdapter.notifyDataSetChanged();
		idle();
		return page;
	}

	@Test
	public void qrLinkOpensTheScannerAndTheTextReachesThePage() throws Exception {
		shadowOf(home.getApplication()).checkActivities(true);
		shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		FragmentOhaWebCtrl current = devicePage("");
		current.onWebClick(false, current.pageId2, "", "", "oha://qrcode");
		idle();
		Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
		ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
		assertNotNull(scanner.get().findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
		scanner.pause().stop().destroy();
		Result code = new Result("HELLO-QR", null, null, BarcodeFormat.QR_CODE);
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, CaptureManager.resultIntent(new BarcodeResult(code, null), null));
		String js = "oha_api.QRCODE(\"HELLO-QR\")";
		for (long end = System.currentTimeMillis() + 5000; !js.equals(shadowOf(current.mainWebView).getLastEvaluatedJavascript())
				&& System.currentTimeMillis() < end; Thread.sleep(20)) idle();
		assertEquals(js, shadowOf(current.mainWebView).getLastEvaluatedJavascript());
	}

	/** shareTitle_ and shareMsg_ set the share; shareRun opens the chooser with them. */
	@Test
	public void shareCommandsOpenTheChooserWithTheTitleAndText() {
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
		assertEquals("OK", click("oha://shareTitle_My%20page"));
		click("oha://shareMsg_Look%20at%20this");
		assertNull(shadowOf(home).getNextStartedActivity());
		click("oha://shareRun");
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("My page", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void orientationCommandLetsThePageRotate() {
		home.displayMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		click("oha://orientation_true");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, home.getRequestedOrientation());
		click("oha://orientation_false");
		page.checkOrientation();
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
	}

	@Test
	public void lockStopsThePageCommandsUntilUnlock() throws Exception {
		fromWorker("OHA_Lock");
		assertNull(click("oha://showToast_locked"));
		assertFalse(ShadowToast.showedToast("locked"));
		fromWorker("OHA_Unlock");
		click("oha://showToast_open");
		assertEquals("open", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void subDevReadyAndDevOffReachThePage() throws Exception {
		fromWorker("OHA_SubDevReady", "D5", "SoLink-B");
		assertEquals("OHA_SubDevReady(5, \"oLink-B\")", lastJs());
		fromWorker("OHA_DevOff", "D5");
		assertEquals("OHA_DevOff(5)", lastJs());
	}

	/** A sub-device plugged into the current device (OhaCtrl's report) reaches its multi-device page, and its plug-out too. */
	@Test
	public void subDevicePlugInAndOutReachTheCurrentPage() throws Exception {
		FragmentOhaWebCtrl current = devicePage("oMass-A1");
		current.pageKey = OhaOptions.multiDevPageKey;
		home.homeManager.currentDeviceId = 1;
		home.homeManager.currentOhaIndex = 6;
		home.homeManager.availdevCount = 1;
		com.syvimex.oha_api.API.CommandSink plug = (com.syvimex.oha_api.API.CommandSink)
				com.syvimex.OHA.OhaCtrlTest.field(com.syvimex.OHA.OhaCtrlTest.field(home.homeManager, "pageProvider"), "ohaPlugListener");
		plug.onRequest("oLink-B", "1", SOFT + "Config.html", "5", "", "");
		String js = "OHA_SubDevReady(10, \"oLink-B\")";
		long end = System.currentTimeMillis() + 5000;
		while (!js.equals(shadowOf(current.mainWebView).getLastEvaluatedJavascript()) && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(js, shadowOf(current.mainWebView).getLastEvaluatedJavascript());
		plug.onSend("oLink-B", "1", SOFT + "Config.html");
		end = System.currentTimeMillis() + 5000;
		while (!"OHA_SubDevOff(10)".equals(shadowOf(current.mainWebView).getLastEvaluatedJavascript()) && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		assertEquals("OHA_SubDevOff(10)", shadowOf(current.mainWebView).getLastEvaluatedJavascript());
	}

	/** A controller page ("&" model) gets OHA_DevReady with the plugged device and the page folder. */
	@Test
	public void devReadySendsThePluggedDeviceToTheControllerPage() throws Exception {
		AppConfig.useSoftUrlParam = true;
		page.pageKey = "&oMass-A1";
		home.homeManager.plugInDevId = 7;
		home.homeManager.appUrl = SOFT;
		page.triggerDevReady();
		waitForJs("OHA_DevReady(");
		AppConfig.useSoftUrlParam = false;
		assertTrue(lastJs(), lastJs().startsWith("OHA_DevReady(7, \"" + SOFT + "\", \"http://www.vendor.example/OHA/OHA_API/oMass"));
	}
	/** window.OhaJsInterface on the device UI view: CMD loops back or goes to the page commands. */
	@Test
	public void jsBridgeRoutesThePageCalls() throws Exception {
		WebBridge bridge = (WebBridge) shadowOf(page.mainWebView).getJavascriptInterface("OhaJsInterface");
		// the page calls the bridge on the WebView's JS thread, not on the main looper
		FutureTask<String> echo = new FutureTask<>(() -> bridge.CMD("oha://loopback_echo"));
		new Thread(echo).start();
		assertEquals("echo", echo.get());
		idle();
		assertEquals("OHA_TEST(\"echo\")", lastJs());
		// test data stays one string argument whatever quotes it holds
		FutureTask<Void> quoted = new FutureTask<>(() -> bridge.OHA_TEST("say \"hi\""), null);
		new Thread(quoted).start();
		quoted.get();
		idle();
		assertEquals("OHA_TEST(\"say \\\"hi\\\"\")", lastJs());
		FutureTask<String> toast = new FutureTask<>(() -> bridge.CMD("oha://showToast_from%20bridge"));
		new Thread(toast).start();
		toast.get();
		idle();
		assertEquals("from bridge", ShadowToast.getTextOfLatestToast());
		// no device 9 is plugged: the read gives nothing, the write is refused inside
		assertEquals("", bridge.OHA_CMDR(9, (byte) 1, (byte) 3, 8));
		bridge.OHA_CMDW(9, new byte[]{1, 2});
	}

	/** config.js of the page folder read from the server stand-in. */
	@Test
	public void configJsIsReadFromTheServer() {
		OhaConfig.ConfigInfo info = new OhaConfig(home, SOFT, "config.js").loadConfigNew(SOFT, false);
		// DateCode stands for the version
		assertEquals("20240301", info.version);
		assertEquals("oMass-A1", info.models[0]);
		assertEquals("Massage", info.models[1]);
		assertEquals("background", info.updateMode);
		assertTrue(info.loadUiOnPlug);
	}

	/** A controller page whose options file never loaded (no UI JSON) still gets OHA_DevReady, with "" for it. */
	@Test
	public void devReadyWithoutOptionsFileReachesThePage() throws Exception {
		page.pageKey = "&oMass-A1";
		home.homeManager.plugInDevId = 7;
		home.homeManager.appUrl = SOFT;
		page.triggerDevReady();
		waitForJs("OHA_DevReady(");
		assertTrue(lastJs(), lastJs().startsWith("OHA_DevReady(7, \"" + SOFT + "\", \"\""));
	}

	/** Asks the client for a resource as the WebView does, on another thread; the body, or null. */
	static String intercept(WebViewClient client, WebView view, String url) throws Exception {
		FutureTask<WebResourceResponse> ask = new FutureTask<>(() -> client.shouldInterceptRequest(view, url));
		new Thread(ask).start();
		WebResourceResponse r = ask.get();
		return r == null || r.getData() == null ? null : new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
	}

	static String served(String path) throws Exception {
		return new String(Files.readAllBytes(new File(LocalWebServer.defaultFolder(), path).toPath()), StandardCharsets.UTF_8);
	}

	/** The device view's resources: a miss downloads into the page's cache on disk, a hit is served from there. */
	@Test
	public void resourcesAreCachedOnDiskPerPage() throws Exception {
		WebViewClient client = shadowOf(page.mainWebView).getWebViewClient();
		String css = SOFT + "style.css";
		File cached = new File(home.getFilesDir(), "OhaPage_3/Cur/Cache/www.vendor.example/OHA/OHA_API/oMass/style.css");
		assertFalse(((OhaWebViewClient) client).isCached(css));
		assertEquals(served("www.vendor.example/OHA/OHA_API/oMass/style.css"), intercept(client, page.mainWebView, css));
		assertTrue(((OhaWebViewClient) client).isCached(css));
		Files.write(cached.toPath(), "body{}".getBytes(StandardCharsets.UTF_8));
		assertEquals("body{}", intercept(client, page.mainWebView, css));
		// missing on the server: nothing is served and nothing stays on disk
		assertNull(intercept(client, page.mainWebView, SOFT + "missing.css"));
		assertFalse(new File(cached.getParentFile(), "missing.css").exists());
	}

	/** A cached default page that says "Object Moved" is dropped and its folder loaded from the network. */
	@Test
	public void objectMovedPageIsDroppedAndItsFolderReloaded() throws Exception {
		File moved = new File(home.getFilesDir(), "OhaPage_3/Cur/Cache/www.vendor.example/OHA/OHA_API/oMass/_oha_default.html");
		moved.getParentFile().mkdirs();
		Files.write(moved.toPath(), "<h2>Object Moved</h2>".getBytes(StandardCharsets.UTF_8));
		WebViewClient client = shadowOf(page.mainWebView).getWebViewClient();
		client.onPageStarted(page.mainWebView, SOFT + "_oha_default.html", null);
		client.onPageFinished(page.mainWebView, SOFT + "_oha_default.html");
		long end = System.currentTimeMillis() + 5000;
		while (!SOFT.equals(shadowOf(page.mainWebView).getLastLoadedUrl()) && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(SOFT, shadowOf(page.mainWebView).getLastLoadedUrl());
		assertFalse(moved.exists());
		// the reload finishes: the loader's worker is let go
		client.onPageStarted(page.mainWebView, SOFT, null);
		client.onPageFinished(page.mainWebView, SOFT);
		idle();
	}

	/**
	 * Pull-to-refresh of a page with the controller off whose device view shows the page: the page
	 * is fetched again (the loader's hidden view is played by the test), the fresh copy becomes the
	 * page's cache, the old one is kept as Prev, and the spinner stops.
	 */
	@Test
	public void pullToRefreshFetchesThePageAgain() throws Exception {
		FragmentOhaWebCtrl plain = showPage(2, 5, false);
		plain.mainWebView.loadUrl(SOFT + "default.html");
		File old = new File(home.getFilesDir(), "OhaPage_5/Cur/old.txt");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		plain.swipeRefresh.setRefreshing(true);
		plain.onRefresh();
		java.lang.reflect.Field f = OhaMiniWebLoader.class.getDeclaredField("webView");
		f.setAccessible(true);
		WebView loader = (WebView) f.get(plain.downloader);
		long end = System.currentTimeMillis() + 5000;
		while (!(SOFT + "default.html").equals(shadowOf(loader).getLastLoadedUrl()) && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		WebViewClient client = shadowOf(loader).getWebViewClient();
		client.onPageStarted(loader, SOFT + "default.html", null);
		intercept(client, loader, SOFT + "style.css");
		client.onPageFinished(loader, SOFT + "default.html");
		File fresh = new File(home.getFilesDir(), "OhaPage_5/Cur/Cache/www.vendor.example/OHA/OHA_API/oMass/style.css");
		for (end = System.currentTimeMillis() + 5000; !fresh.isFile() && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
		assertEquals(served("www.vendor.example/OHA/OHA_API/oMass/style.css"), new String(Files.readAllBytes(fresh.toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(home.getFilesDir(), "OhaPage_5/Prev/old.txt").isFile());
		idle();
		idle();
		assertFalse(plain.swipeRefresh.isRefreshing());
	}
}
