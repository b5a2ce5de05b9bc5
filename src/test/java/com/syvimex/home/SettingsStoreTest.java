/*
 * Robolectric tests that store values through SettingsStore, simulate a restart with newProcess
 * and read the values back. newProcess clears the private static prefs field by reflection and
 * calls loadSettings again, so later reads come from the stored preferences rather than from
 * statics left in memory.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** What the app stores in "SETTING" comes back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private Context context;

    /** SettingsStore loads once per process; each start here is a new process. */
    private void newProcess() throws Exception {
        Field prefs = SettingsStore.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        SettingsStore.loadSettings(context);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        newProcess();
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        assertFalse(SettingsStore.autoGo2Foreground);
        SettingsStore.setAutoGo2Foreground(true);
        SettingsStore.setDevManagerMapData("3:2:4");
        // a page's UI is marked cached by its folder, whichever file of it is named
        SettingsStore.addOhaUiUrl("http://www.vendor.example/OHA/OHA_API/oMass/Config.html");
        // The field is reset directly, without the setter, so reading true after the restart shows
        // that the value came from storage.
        SettingsStore.autoGo2Foreground = false;

        newProcess();

        assertTrue(SettingsStore.autoGo2Foreground);
        assertEquals("3:2:4", SettingsStore.devManagerMapData);
        // Only Config.html was added, yet default.html and the bare folder also match, while a
        // sibling folder does not.
        assertTrue(SettingsStore.getUrlCacheSaveFlag("http://www.vendor.example/OHA/OHA_API/oMass/default.html"));
        assertTrue(SettingsStore.getUrlCacheSaveFlag("http://www.vendor.example/OHA/OHA_API/oMass/"));
        assertFalse(SettingsStore.getUrlCacheSaveFlag("http://www.vendor.example/OHA/OHA_API/oLaser/default.html"));
    }

    @Test
    public void firstSubDeviceCookieComesBack() throws Exception {
        String url = "http://www.vendor.example/OHA/OHA_API/Pad/";
        // The cookie is added for index 5 and read back after the restart with the same flag,
        // index, name, device and URL.
        assertTrue(SettingsStore.addSubDevCookie(false, 5, "token", "abc", "Pad", url));

        newProcess();

        assertEquals("abc", SettingsStore.getSubDevCookie(false, 5, "token", "Pad", url));
    }
}
