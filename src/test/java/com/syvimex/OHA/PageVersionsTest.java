package com.syvimex.OHA;

import static com.syvimex.OHA.OhaPlugInTest.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.home.FreshStores;
import com.syvimex.home.Home;
import com.syvimex.home.PageUpdateDb;
import com.syvimex.oha_api.API.CommandSink;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Page versions from the start: a newer config.js on the server becomes a pending update that the
 * device manager's update button applies; an offline start; a controller device's UI. The server
 * serves a copy of stubs/www in a temp folder, so a test can put a newer config.js there. The
 * page views' side (onPageFinished, asking for the device) is played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PageVersionsTest {
	/** The page folder as the BLE oMass names it (no trailing "/"). */
	static final String SOFT = "http://www.vendor.example/OHA/OHA_API/oMass";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File www;
	LocalWebServer server;
	ActivityController<Home> controller;
	Home home;
	OhaCtrl oha;

	@Before
	public void setUp() throws Exception {
		www = folder.newFolder("www");
		Path from = LocalWebServer.defaultFolder().toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = www.toPath().resolve(from.relativize(f).toString());
				if (!Files.isDirectory(f, LinkOption.NOFOLLOW_LINKS)) Files.copy(f, to, LinkOption.NOFOLLOW_LINKS);
				else Files.createDirectories(to);
			}
		}
		server = new LocalWebServer(www, 0);
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = server.getBaseUrl();
		// the first-run terms were agreed before: plug-ins go ahead
		RuntimeEnvironment.getApplication().getSharedPreferences("omassage", Context.MODE_PRIVATE).edit()
				.putBoolean("mbIsInitialTermsAgree", true).commit();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		if (server != null) server.stop();
	}

	void startHome() throws Exception {
		FreshStores.load(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(Home.class).setup();
		home = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		oha = (OhaCtrl) OhaCtrlTest.field(home.homeManager, "pageProvider");
	}

	void plugIn(String model, String soft) throws Exception {
		CommandSink plug = (CommandSink) OhaCtrlTest.field(oha, "ohaPlugListener");
		new Thread(() -> plug.onDetail(0, model, "1.06", soft)).start();
	}

	void serveDateCode(String dateCode) throws Exception {
		File config = new File(www, "www.vendor.example/OHA/OHA_API/oMass/config.js");
		String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		Files.write(config.toPath(), text.replace("20240301", dateCode).getBytes(StandardCharsets.UTF_8));
	}

	/** The page loader's hidden WebView gets to the end of loading the page's folder. */
	void finishLoaderPage() throws Exception {
		WebView view = (WebView) OhaCtrlTest.field(OhaCtrlTest.field(oha, "ohaLoadPageBg"), "webView");
		pumpUntil(() -> String.valueOf(shadowOf(view).getLastLoadedUrl()).startsWith(SOFT), 30000);
		String url = shadowOf(view).getLastLoadedUrl();
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
	}

	@Test
	public void newerConfigIsKeptAndTheUpdateButtonAppliesIt() throws Exception {
		startHome();
		plugIn("oMass-A1", SOFT);
		pumpUntil(() -> oha.getPageList().size() == 1, 30000);
		int id = oha.getPageId(0);
		finishLoadsUntil(id, () -> home.getSharedPreferences("OHAPrefName", Context.MODE_PRIVATE).getString("OHAPageTable", "").contains("20240301"));
		serveDateCode("20240415");
		// the next plug-in finds the newer version and loads it in the background
		plugIn("oMass-A1", SOFT);
		finishLoaderPage();
		PageUpdateDb updates = (PageUpdateDb) OhaCtrlTest.field(home.homeManager, "downloader");
		pumpUntil(() -> "20240415".equals(updates.getNewVersion("oMass-A1", SOFT + "/")), 30000);
		assertEquals("20240301", oha.getPageVersion(id));
		// the device manager's row shows the update; its button applies it
		ListView list = home.devManagerFragment.getView().findViewById(R.id.fra_list_main);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		int row = home.homeManager.allPages.indexOf(home.homeManager.getPageInfoByOhaId(id));
		View update = list.getChildAt(row).findViewById(R.id.btnUpdate);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		// the page takes the new version just before its new files move into Cur
		File config = new File(home.getFilesDir(), "OhaPage_" + id + "/Cur/Cache/www.vendor.example/OHA/OHA_API/oMass/config.js");
		pumpUntil(() -> "20240415".equals(oha.getPageVersion(id)) && config.exists(), 30000);
		assertEquals(OhaPlugInTest.text(new File(www, "www.vendor.example/OHA/OHA_API/oMass/config.js")),
				OhaPlugInTest.text(config));
		// the row's menu switches to the previous version and back to the next one
		assertEquals("20240301", versionAfterMenu(list, row, "Previous version"));
		assertEquals("20240415", versionAfterMenu(list, row, "Next version"));
	}

	/** The second start finds the server stopped: the page view loads the page from its cache. */
	@Test
	public void secondStartOfflineLoadsTheCachedPage() throws Exception {
		startHome();
		plugIn("oMass-A1", SOFT);
		pumpUntil(() -> oha.getPageList().size() == 1, 30000);
		int id = oha.getPageId(0);
		finishLoadsUntil(id, () -> home.getSharedPreferences("OHAPrefName", Context.MODE_PRIVATE).getString("OHAPageTable", "").contains("20240301"));
		controller.pause().stop().destroy();
		server.stop();
		server = null;
		startHome();
		plugIn("oMass-A1", SOFT);
		pumpUntil(() -> loaded(id), 30000);
	}

	/** A controller device ("&" model): its UI.zip comes from the server and its page gets the device's URL. */
	@Test
	public void controllerDeviceGetsItsUiZipAndItsUrl() throws Exception {
		startHome();
		plugIn("&oMass", SOFT);
		pumpUntil(() -> oha.getPageList().size() == 1, 30000);
		int id = oha.getPageId(0);
		File ui = new File(home.getFilesDir(), "OhaCache/New/Cache/www.vendor.example/OHA/OHA_API/oMass/img/readme.txt");
		finishLoadsUntil(id, ui::isFile);
		// the page asks for the device: OHA_DevReady(device id, the device's URL, ...)
		page(id).triggerDevReady();
		pumpUntil(() -> String.valueOf(shadowOf(pageView(id)).getLastEvaluatedJavascript()).startsWith("OHA_DevReady("), 10000);
		assertTrue(shadowOf(pageView(id)).getLastEvaluatedJavascript().startsWith("OHA_DevReady(0, \"" + SOFT + "\""));
	}

	/** Runs the main looper until done; meanwhile the page view of page id gets to the end of each load, as its renderer would. */
	void finishLoadsUntil(int id, java.util.function.BooleanSupplier done) throws InterruptedException {
		String[] finished = {null};
		pumpUntil(() -> {
			String url = pageViewUrl(id);
			if (url != null && !url.equals(finished[0])) {
				finished[0] = url;
				shadowOf(pageView(id)).getWebViewClient().onPageFinished(pageView(id), url);
			}
			return done.getAsBoolean();
		}, 30000);
	}

	boolean loaded(int id) {
		return SOFT.equals(pageViewUrl(id)) || (SOFT + "/").equals(pageViewUrl(id));
	}

	/** The page of page id in the pager, or null. */
	FragmentOhaWebCtrl page(int id) {
		try {
			for (Object f : (java.util.List<?>) OhaCtrlTest.field(home, "fragments"))
				if (f instanceof FragmentOhaWebCtrl && ((FragmentOhaWebCtrl) f).pageId2 == id)
					return (FragmentOhaWebCtrl) f;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	WebView pageView(int id) {
		return page(id) == null ? null : page(id).mainWebView;
	}

	/** What the page view of page id was last told to load, or null. */
	String pageViewUrl(int id) {
		return pageView(id) == null ? null : shadowOf(pageView(id)).getLastLoadedUrl();
	}

	String versionAfterMenu(ListView list, int row, String item) throws Exception {
		list.getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		int at = -1;
		for (int i = 0; i < items.getAdapter().getCount(); i++) if (item.equals(items.getAdapter().getItem(i))) at = i;
		shadowOf(menu).clickOnItem(at);
		shadowOf(Looper.getMainLooper()).idle();
		return oha.getPageVersion(oha.getPageId(0));
	}
}
