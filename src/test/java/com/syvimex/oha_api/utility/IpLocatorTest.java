/*
 * Tests IpLocator's handling of two geo reply formats and one full lookup. In the parse test, each
 * reply writes only the keys it carries, so fields set earlier stay when a reply lacks them. The
 * lookup test serves files from a temporary folder through LocalWebServer and waits for the
 * listener to receive the country. Both tests rely on static state in AppPreferences, and the
 * second also on OhaOptions.
 */
package com.syvimex.oha_api.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.stub.LocalWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The geo replies are scanned for keys; a key that is missing keeps the earlier value. */
@RunWith(RobolectricTestRunner.class)
public class IpLocatorTest {

    @Test
    public void missingKeysKeepTheirValues() {
        // AppPreferences statics, including inChina checked below, are loaded from the Robolectric
        // application before the locator is built.
        AppPreferences.loadPreferences(RuntimeEnvironment.getApplication());
        IpLocator locator = new IpLocator();
        // A do-nothing listener is registered before the parse calls run.
        locator.setListener(info -> { });
        // Latitude and city are seeded because the first reply lacks both, so the asserts can show
        // they survive.
        locator.ipInfo.latitude = "1.5";
        locator.ipInfo.city = "Old";

        // The reply has lon as the number 3.25 and no lat or city, and zip is an extra key;
        // longitude must end up as the string "3.25".
        locator.parseFirstSource("{\"status\":\"success\",\"country\":\"Sampleland\",\"lon\":3.25,\"zip\":\"12\"}");
        assertEquals("1.5", locator.ipInfo.latitude);
        assertEquals("3.25", locator.ipInfo.longitude);
        assertEquals("Old", locator.ipInfo.city);
        assertEquals("Sampleland", locator.ipInfo.country);
        // A success reply whose country is "Sampleland" must leave inChina false.
        assertFalse(AppPreferences.inChina);

        // The second format uses geoplugin_-prefixed keys: latitude 7.5 replaces 1.5, longitude
        // and city stay, and the unknown key "x" changes nothing.
        locator.parseSecondSource("{\"geoplugin_countryName\":\"Other\",\"geoplugin_latitude\":\"7.5\",\"x\":\"y\"}");
        assertEquals("7.5", locator.ipInfo.latitude);
        assertEquals("3.25", locator.ipInfo.longitude);
        assertEquals("Old", locator.ipInfo.city);
    }

    /** The name scraped from the first page goes into the ip-api path encoded, spaces and all. */
    @Test
    public void nameWithSpacesAndNonAsciiStillReachesTheListener() throws Exception {
        AppPreferences.loadPreferences(RuntimeEnvironment.getApplication());
        // The folder is laid out as host/path, so the local server answers each request with the
        // file at that host and path.
        File folder = Files.createTempDirectory("www").toFile();
        File page = new File(folder, "www.cz88.net/ip/viewip778.aspx");
        // The file name holds a space and non-ASCII characters, matching the span text on the
        // first page exactly, so the request only finds it if the encoded path decodes back to
        // this name.
        File json = new File(folder, "ip-api.com/json/1.2.3.4 \u5317\u4eac");
        page.getParentFile().mkdirs();
        json.getParentFile().mkdirs();
        // The page is written as UTF-8 so the non-ASCII characters reach the locator intact.
        Files.write(page.toPath(), "<span id=\"IPMessage\">1.2.3.4 \u5317\u4eac</span>".getBytes(StandardCharsets.UTF_8));
        Files.write(json.toPath(), "{\"status\":\"success\",\"country\":\"Sampleland\",\"lat\":1.5}".getBytes());
        // Port 0 lets the server take any free port; the base URL is then read back from it.
        LocalWebServer server = new LocalWebServer(folder, 0);
        OhaOptions.useLocalServer = true;
        OhaOptions.baseUrl = server.getBaseUrl();
        // The queue carries the country from whatever thread calls the listener; poll waits up to
        // 10 seconds and returns null on timeout, which fails the assert instead of hanging.
        LinkedBlockingQueue<String> countries = new LinkedBlockingQueue<>();
        try {
            IpLocator locator = new IpLocator();
            locator.setListener(info -> countries.add(info.country));
            locator.locateByIpApi();
            assertEquals("Sampleland", countries.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when the assert fails.
            server.stop();
        }
    }
}
