/*
 * Checks AdminConfigLoader under Robolectric. Each test builds a loader from one "@adm:" command
 * and calls judgeAdminBurn with a model and a page URL. It then reads the boolean result, plus
 * either the wrModel and wrUrl the loader records or the errorMessage it sets. An expired command
 * is expected to throw instead of returning false.
 */
package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.oha.happydoit.R;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The admin command "@adm:<cmd>" fetched from the local server stand-in, and its checks. */
@RunWith(RobolectricTestRunner.class)
public class AdminConfigLoaderTest {
	static final String PAGE = "http://www.vendor.example/OHA/OHA_API/oMass";
	LocalWebServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		// The static options are set after the server exists, because baseUrl is read from it, and
		// before any test builds a loader.
		server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = server.getBaseUrl();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// useLocalServer stays on: worker threads still running must not reach outside hosts
		server.stop();
	}

	@Test
	public void validCommandLetsTheBurnGoAhead() {
		AdminConfigLoader loader = new AdminConfigLoader(app, "@adm:burn");
		// The argument is oMass-B2 but wrModel is expected to be oMass-A1, so the recorded model
		// is not the one passed in; wrUrl keeps the trailing slash given.
		assertTrue(loader.judgeAdminBurn("oMass-B2", PAGE + "/"));
		assertEquals("oMass-A1", loader.wrModel);
		assertEquals(PAGE + "/", loader.wrUrl);
	}

	@Test
	public void wrongModelOrUrlIsRefusedWithItsMessage() {
		AdminConfigLoader loader = new AdminConfigLoader(app, "@adm:burn");
		assertFalse(loader.judgeAdminBurn("oMass-C3", PAGE));
		// errorMessage is checked after each call because the next refusal replaces it.
		assertEquals(app.getString(R.string.AdminModelNameErr), loader.errorMessage);
		assertFalse(loader.judgeAdminBurn("oMass-A1", "http://www.vendor.example/OHA/OHA_API/other"));
		assertEquals(app.getString(R.string.AdminUrlErr), loader.errorMessage);
	}

	@Test
	public void missingCommandIsRefused() {
		AdminConfigLoader loader = new AdminConfigLoader(app, "@adm:none");
		assertFalse(loader.judgeAdminBurn("oMass-A1", PAGE));
		assertEquals(app.getString(R.string.AdminNull), loader.errorMessage);
	}

	@Test
	public void pastValidDateIsRefused() {
		AdminConfigLoader loader = new AdminConfigLoader(app, "@adm:old");
		try {
			loader.judgeAdminBurn("oMass-A1", PAGE);
			// fail throws AssertionError, which is an Error, so the catch below does not swallow
			// it; only an Exception carrying the out-of-date text passes.
			fail("an expired command must not pass");
		} catch (Exception e) {
			assertEquals(app.getString(R.string.AdminOutOfDate), e.getMessage());
		}
	}
}
