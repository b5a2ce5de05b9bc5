package app.devlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.WebBridge;
import com.syvimex.OHA.utility.FileUtil;
import com.syvimex.home.AppConfig;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Map mode: the device-manager page talks to the app through ohadm:// commands, and the app
 * calls the page's functions.
 */
@RunWith(RobolectricTestRunner.class)
public class DevManagerMapTest extends DevManagerTestBase {

    WebView webView;
    WebBridge page;

    @Before
    public void setUp() {
        AppConfig.mapModeEnabled = true;
        startFragment();
        webView = (WebView) fragment.getView().findViewById(R.id.dev_webView);
        // The app loads its device-manager page once the view has been shown for a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        for (int i = 0; i < 50 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            sleep(20);
            idle();
        }
        assertEquals("file:///android_asset/html/DeviceManager/index.html", shadowOf(webView).getLastLoadedUrl());
        page = (WebBridge) shadowOf(webView).getJavascriptInterface("OhaJsInterface");
    }

    @After
    public void tearDown() {
        AppConfig.mapModeEnabled = false;
        OhaOptions.useLocalServer = false;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The page has finished loading and drawn itself, as a browser would report. */
    private void pageReady() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        page.CMD("ohadm://getMapdata");
    }

    private String evaluated(String expected) {
        for (int i = 0; i < 100 && !expected.equals(shadowOf(webView).getLastEvaluatedJavascript()); i++) {
            sleep(20);
            idle();
        }
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pageDataHasSevenFieldsPerPage() {
        String data = page.CMD("ohadm://getPagedata");
        String[] pages = data.split("\u0003");
        assertEquals(2, pages.length);
        assertEquals("&MyPad\rhttp://www.vendor.example/OHA/OHA_API/Pad/\rPad\rPad sub\r1.5\r"
                + FileUtil.getFolderFilesPath(home, "OhaPage_5" + java.io.File.separator + "snap") + "\r202401011205", pages[0]);
        assertEquals(7, pages[1].split("\r", -1).length);
    }

    @Test
    public void mapAndPageCommandsReachHome() {
        assertEquals("0:1", page.CMD("ohadm://getMapdata"));
        // Until the page has finished loading, a map update only reloads it.
        assertNull(page.CMD("ohadm://updateMap_1:0"));
        pageReady();
        assertEquals("1:0", page.CMD("ohadm://updateMap_1:0"));
        assertEquals("1:0", SettingsStore.devManagerMapData);
        // A map that does not match the page count is refused.
        assertNull(page.CMD("ohadm://updateMap_0"));
        assertEquals("OK", page.CMD("ohadm://delete_1"));
        assertEquals("OK", page.CMD("ohadm://jumpTo_0"));
        assertEquals("OK", page.CMD("ohadm://updateTitle_1\u0003Left pad\u0003Arm"));
        assertEquals("OK", page.CMD("ohadm://infoOTG"));
        assertEquals("OK", page.CMD("ohadm://infoBLE"));
        assertEquals("[map:0:1, map:1:0, deleted:1, selected:0, edited:1:Left pad:Arm, connect, disconnect]",
                events.toString());
    }

    @Test
    public void appCallsThePageFunctions() {
        pageReady();
        fragment.setAutoMode(true);
        assertEquals("updateBLE(\"OK\")", evaluated("updateBLE(\"OK\")"));
        fragment.updatePageTitle(2 + AppConfig.mapIndexOffset, "UUID-1");
        assertEquals("plugIn(2, \"UUID-1\")", evaluated("plugIn(2, \"UUID-1\")"));
        fragment.refreshPages();
        assertEquals("plugOut()", evaluated("plugOut()"));
    }

    @Test
    public void phoneCheckAsksTheStandInAndTellsThePage() throws Exception {
        LocalWebServer server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
        OhaOptions.useLocalServer = true;
        OhaOptions.baseUrl = server.getBaseUrl();
        try {
            pageReady();
            assertEquals("OK", page.CMD("ohadm://checkHW"));
            String expected = "phoneInfo(\"" + Build.MODEL + "\", 12, 12)";
            assertEquals(expected, evaluated(expected));
            assertEquals(12, SettingsStore.devUsageCount);
        } finally {
            server.stop();
        }
    }
}
