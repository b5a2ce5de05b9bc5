/*
 * Tests OhaCtrl as Home's start builds it. setUp puts a two-record page table into the shared
 * preferences, starts a Home, idles the main looper and takes the OhaCtrl out of the HomeManager
 * by reflection. The table tests read and change it, then build a second OhaCtrl to see what was
 * saved. The reply tests run an OhaCtrl call on a worker, wait until it has evaluated the matching
 * JavaScript function in the config WebView, then hand the reply URL to that view's WebViewClient
 * as the page would.
 */
package com.syvimex.OHA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.syvimex.home.Home;
import com.syvimex.home.StartedHomes;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * OhaCtrl as HomeManager makes it when Home starts: the stored page table and the hidden config
 * page's replies (oha://title_…, oha://version_…), which the test sends as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class OhaCtrlTest {
	/**
	 * US joins the fields of one page record and EOT ends each record, as record() uses them.
	 */
	static final String US = OhaOptions.endOfText, EOT = OhaOptions.endOfTransmit;
	static final String SOFT = "http://www.vendor.example/OHA/OHA_API/oMass/";
	LocalWebServer server;
	Home home;
	OhaCtrl oha;

	/**
	 * Walks from the object's runtime class up through its superclasses and returns the first
	 * declared field with that name, so private fields of a superclass are reached too. If no
	 * class declares the name, it throws NoSuchFieldException. The other test classes use it as
	 * well.
	 */
	public static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Field order, as the getters below read it: id, "oMass", version, model, config page,
	 * software folder, title, subtitle, folder, "1". So record(4, "&oPad", "2.0", …) gives
	 * getModelName(4) = "&oPad".
	 */
	static String record(int id, String model, String version, String title, String sub) {
		return id + US + "oMass" + US + version + US + model + US + SOFT + "Config.html" + US + SOFT + US
				+ title + US + sub + US + SOFT + US + "1" + EOT;
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port, which getBaseUrl reports.
		server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = server.getBaseUrl();
		// commit() writes synchronously, so the table is stored before Home starts and OhaCtrl
		// reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("OHAPrefName", Context.MODE_PRIVATE).edit()
				.putString("OHAPageTable", record(0, "oMass-A1", "1.0", "Mass", "Pad") + record(4, "&oPad", "2.0", "Pad", "Ctrl"))
				.commit();
		home = StartedHomes.start();
		shadowOf(Looper.getMainLooper()).idle();
		oha = (OhaCtrl) field(home.homeManager, "pageProvider");
	}

	@After
	public void tearDown() {
		StartedHomes.destroyAll();
		// useLocalServer stays on: worker threads still running must not reach outside hosts
		server.stop();
	}

	/** Runs a call that waits for the config page on a worker; the page answers with the given URL. */
	<T> T askConfigPage(Callable<T> call, String function, String reply) throws Exception {
		// The call blocks until the page answers, so it runs on its own thread while this thread
		// drives the main looper. For up to 4 s it gives 20 ms of looper time and sleeps 10 ms
		// each round, until the view's last script is function + "()", e.g. "OHA_GetTitle()". The
		// reply is sent even if that time runs out.
		WebView view = (WebView) field(oha, "configWebView");
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		long end = System.currentTimeMillis() + 4000;
		while (!(function + "()").equals(shadowOf(view).getLastEvaluatedJavascript()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, reply));
		return task.get();
	}

	@Test
	public void pageTableIsReadAndSavedByPageId() throws Exception {
		assertEquals(2, oha.getPageList().size());
		// Id 4 is the second record, so its index is 1; ids and indices differ.
		assertEquals(1, oha.getPageIdxByPageId(4));
		assertEquals("Pad", oha.getTitle(4));
		assertEquals("&oPad", oha.getModelName(4));
		assertEquals("1.0", oha.getPageVersion(0));

		File folder = new File(home.getFilesDir(), "OhaPage_0");
		assertTrue(new File(folder, "Cur").mkdirs());
		oha.setTitle(4, "Renamed");
		// Removing page 0 deletes its OhaPage_0 folder with the Cur folder made inside it.
		oha.removePage(0);
		assertFalse(folder.exists());

		// A fresh OhaCtrl reads only what was saved: one page, id 4 now at index 0, with the new
		// title and the old subtitle.
		OhaCtrl again = new OhaCtrl(home);
		assertEquals(1, again.getPageList().size());
		assertEquals(4, again.getPageId(0));
		assertEquals("Renamed", again.getTitle(4));
		assertEquals("Ctrl", again.getTitleArray(4)[1]);
	}

	@Test
	public void titleReplyIsUnescapedAndDecoded() throws Exception {
		// Trace: "@_" stays as a literal "_" in "My_Pad", the next "_" splits, "@@" becomes "@"
		// and "%20" a space, giving "Sub@x y".
		String[] title = askConfigPage(oha::GetTitle, "OHA_GetTitle", "oha://title_My@_Pad_Sub@@x%20y");
		assertArrayEquals(new String[]{"My_Pad", "Sub@x y"}, title);
	}

	/** "@@" then "_": the title ends in "@" and the subtitle follows. */
	@Test
	public void escapedAtBeforeTheSeparator() throws Exception {
		String[] title = askConfigPage(oha::GetTitle, "OHA_GetTitle", "oha://title_Me@@_Sub");
		assertArrayEquals(new String[]{"Me@", "Sub"}, title);
	}

	@Test
	public void versionReplySetsTheApiVersion() throws Exception {
		// "version_2.1_1": the call returns "2.1" and the trailing "1" goes into the static
		// OhaApiVersion.
		assertEquals("2.1", askConfigPage(oha::GetVersion, "OHA_GetVersion", "oha://version_2.1_1"));
		assertEquals(1, OhaCtrl.OhaApiVersion);
	}

	@Test(expected = Exception.class)
	public void titleWithoutSubtitleIsRefused() throws Exception {
		// With no "_" after "title_" there is no subtitle, and the command throws.
		oha.runCfgUrlCmd("oha://title_Only");
	}
}
