package com.syvimex.webctrl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.oha.happydoit.R;
import com.syvimex.home.FreshStores;
import com.syvimex.home.Home;
import com.syvimex.home.StartedHomes;
import com.syvimex.home.PageManager;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The web panel Home opens over its pages for a help link (here the OTG note's info button on an
 * OPPO phone): it shows the page from the (local stand-in) server with back and forward, and
 * back closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchWebPanelTest {

	private LocalWebServer server;

	@Before
	public void startServer() throws Exception {
		server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = server.getBaseUrl();
		// statics outlive a test: an earlier test's plugged-in device (a Home never destroyed)
		// leaves sIsFirstLaunch set, which hides the OTG info button; stores bound to this test's
		// fresh preferences
		PageManager.sIsFirstLaunch = false;
		PageManager.sIsUpdating = false;
		FreshStores.load(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		StartedHomes.destroyAll();
		// useLocalServer stays on: Home's worker threads that outlive the test then meet a closed
		// loopback port, never an outside address
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void otgInfoButtonShowsTheHelpPageInThePanelAndBackClosesIt() throws Exception {
		ShadowBuild.setManufacturer("OPPO");
		Home home = StartedHomes.start();
		idle();
		home.checkOtgSetting();
		home.findViewById(R.id.btnOtgInfo).performClick();
		idle();
		ViewGroup panel = (ViewGroup) home.findViewById(R.id.rlwebDisplay_content);
		assertEquals(View.VISIBLE, panel.getVisibility());
		WebView content = (WebView) panel.findViewById(R.id.webView_ctrl_bg);
		for (int i = 0; i < 300 && content.getUrl() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals("http://www.vendor.example/Support/OTG/OPPO/", content.getUrl());
		// no oha_controller_options.txt beside that page: the controller view stays hidden
		assertEquals(View.INVISIBLE, panel.findViewById(R.id.webView_ctrl).getVisibility());
		home.onBackPressed();
		idle();
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}
}
