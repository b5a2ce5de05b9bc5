/*
 * A plain JUnit test of OhaOptions.serverUrl, which leaves URLs untouched while useLocalServer is
 * off and rewrites remote ones under baseUrl when it is on.
 */
package com.syvimex.oha_api.API;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The one switch that sends server URLs to the local stand-in. */
public class ServerUrlTest {
	@After
	public void tearDown() {
		OhaOptions.useLocalServer = false;
	}

	@Test
	public void serverUrlsGoToTheLocalServerOnlyWhenSwitchedOn() {
		String url = "https://www.vendor.example:8080/OHA/OHA_API/oMass/config.js?aaccbb=1";
		assertEquals(url, OhaOptions.serverUrl(url));
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = "http://127.0.0.1:9/";
		assertEquals("http://127.0.0.1:9/www.vendor.example/OHA/OHA_API/oMass/config.js?aaccbb=1", OhaOptions.serverUrl(url));
		assertEquals("http://127.0.0.1:9/203.0.113.10", OhaOptions.serverUrl("http://203.0.113.10"));
		assertEquals("http://127.0.0.1:5/x", OhaOptions.serverUrl("http://127.0.0.1:5/x"));
		assertEquals("file:///android_asset/a.html", OhaOptions.serverUrl("file:///android_asset/a.html"));
	}
}
