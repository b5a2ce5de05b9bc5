/*
 * Checks NetLoader's URL helpers on fixed strings. It also checks NetLoader's plain fetch against
 * a local web server, which answers a request for any host from a subfolder of a temporary
 * directory named after that host. The static OhaOptions switches route requests to that server
 * and stay set between tests.
 */
package com.syvimex.OHA.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The URL rules page loading rests on, and the plain fetch behind the device-list counts. */
@RunWith(RobolectricTestRunner.class)
public class NetLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only the fetch test starts a server; the other tests leave this null, which tearDown allows
     * for.
     */
    private LocalWebServer server;

    @After
    public void tearDown() {
        // useLocalServer stays on: worker threads still running must not reach outside hosts
        if (server != null) server.stop();
    }

    @Test
    public void pageFolderRules() throws Exception {
        String page = "http://www.vendor.example/OHA/OHA_API/oMass/Config.html?aaccbb=1";
        String dir = "http://www.vendor.example/OHA/OHA_API/oMass";
        // icons and caches live in the page's folder
        assertEquals(dir + "/", NetLoader.ensureTrailingSlash(page));
        // A URL with no file name counts as the folder itself, so it gains a slash instead of
        // losing its last segment.
        assertEquals(dir + "/", NetLoader.ensureTrailingSlash(dir));
        assertEquals("http://www.vendor.example/", NetLoader.ensureTrailingSlash("http://www.vendor.example"));
        // a folder is loaded as folder/, a file as it is, the query stays behind the slash
        assertEquals(dir + "/?x=1", NetLoader.appendSlashIfNoFile(dir + "?x=1"));
        // A URL ending in a file is left untouched, query included.
        assertEquals(page, NetLoader.appendSlashIfNoFile(page));
        assertEquals("file:///android_asset/html/default/", NetLoader.appendSlashIfNoFile("file:///android_asset/html/default"));
        assertFalse(NetLoader.hasFileName("http://www.vendor.example"));
        // The last segment oMass is not taken for a file name, while Config.html in page is.
        assertFalse(NetLoader.hasFileName("http://www.vendor.example/app/oMass"));
        assertTrue(NetLoader.hasFileName(page));
        // two URLs are one page when their folders match
        assertTrue(NetLoader.isSameUrl(page, dir + "/default.html"));
        // The folder URL without its trailing slash is not the same page as a file inside it,
        // although ensureTrailingSlash gives both the same folder.
        assertFalse(NetLoader.isSameUrl(page, dir));
    }

    @Test
    public void hostOnlyPagesOnOtherHostsAreNotTheSamePage() {
        assertEquals("http://www.vendor.example/", NetLoader.getWebLoadUrlLastSlash("http://www.vendor.example"));
        // Both host-only URLs gain only a root slash, so the comparison must still tell the two
        // hosts apart.
        assertFalse(NetLoader.isSameUrl("http://www.vendor.example", "http://www.mirror.example"));
    }

    @Test
    public void bundledApiPagesMapToTheServerCopy() {
        String asset = "file:///android_asset/ohaApi/oMass/default.html";
        assertTrue(SettingsStore.canConvertUrl(asset));
        // Only asset pages under ohaApi convert: the asset prefix becomes the server's OHA/OHA_API
        // folder and the rest of the path is kept. Other URLs come back unchanged.
        assertEquals("http://www.vendor.example/OHA/OHA_API/oMass/default.html", NetLoader.toNetworkUrl(asset));
        String other = "file:///android_asset/html/default/index.html";
        assertFalse(SettingsStore.canConvertUrl(other));
        assertEquals(other, NetLoader.toNetworkUrl(other));
    }

    @Test
    public void loadReturnsTheBodyOrEmpty() throws Exception {
        File host = new File(folder.getRoot(), "203.0.113.10/oMass");
        host.mkdirs();
        Files.write(new File(host, "count.txt").toPath(), "42\n".getBytes(StandardCharsets.UTF_8));
        server = new LocalWebServer(folder.getRoot(), 0);
        OhaOptions.useLocalServer = true;
        OhaOptions.baseUrl = server.getBaseUrl();

        String body = new NetLoader(RuntimeEnvironment.getApplication(), "http://203.0.113.10/oMass/count.txt", "").load();
        // The stored file ends in a newline, yet the body comes back as 42, so load drops the
        // trailing line break and the result passes as numeric.
        assertEquals("42", body);
        assertTrue(NumberUtil.isNumeric(body));
        // A file the server does not hold yields an empty string, not null or an exception.
        assertEquals("", new NetLoader(RuntimeEnvironment.getApplication(), "http://203.0.113.10/oMass/none.txt", "").load());
    }
}
