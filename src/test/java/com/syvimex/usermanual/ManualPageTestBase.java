package com.syvimex.usermanual;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.WebBridge;
import com.syvimex.home.Home;
import com.syvimex.home.StartedHomes;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;

import java.util.concurrent.Callable;

/**
 * Starts Home as Android does (its manual page made by Home.initUserManual and put in the pager)
 * with the web servers on the local stand-in, and plays the manual page's side: a link tap goes
 * through the page's WebViewClient, a script call through its OhaJsInterface.
 */
abstract class ManualPageTestBase {

	LocalWebServer server;
	Home home;
	fra_user_manual_main manual;
	WebView page;
	ViewGroup overlay;

	@Before
	public void startHome() throws Exception {
		server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = server.getBaseUrl();
		home = StartedHomes.start();
		idle();
		manual = home.userManualFragment;
		page = (WebView) manual.getView().findViewById(R.id.webView_ctrl);
		overlay = (ViewGroup) manual.getView().findViewById(R.id.rRelativeLayout_us);
	}

	@After
	public void stopServer() {
		StartedHomes.destroyAll();
		// useLocalServer stays on: Home's worker threads that outlive the test then meet a closed
		// loopback port, never an outside address
		server.stop();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (work handed over by worker threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.call());
	}

	/** The user taps a link of the manual page. */
	void tap(String url) {
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
	}

	/** The page's script calls OhaJsInterface.CMD(command). */
	String script(String command) {
		return ((WebBridge) shadowOf(page).getJavascriptInterface("OhaJsInterface")).CMD(command);
	}

	/** Taps a home link and waits until the overlay shows the panel. */
	void open(final String link) throws Exception {
		tap("oha://home_" + link);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return overlay.getVisibility() == View.VISIBLE && overlay.getChildCount() > 0;
			}
		});
	}

	/** The back key, as Home hands it to the manual page. */
	void back() {
		home.onBackPressed();
		idle();
	}
}
