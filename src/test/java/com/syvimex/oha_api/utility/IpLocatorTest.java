package com.syvimex.oha_api.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syvimex.oha_api.bluetooth.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The geo replies are scanned for keys; a key that is missing keeps the earlier value. */
@RunWith(RobolectricTestRunner.class)
public class IpLocatorTest {

    @Test
    public void missingKeysKeepTheirValues() {
        AppPreferences.loadPreferences(RuntimeEnvironment.getApplication());
        IpLocator locator = new IpLocator();
        locator.setListener(info -> { });
        locator.ipInfo.latitude = "1.5";
        locator.ipInfo.city = "Old";

        locator.parseFirstSource("{\"status\":\"success\",\"country\":\"Sampleland\",\"lon\":3.25,\"zip\":\"12\"}");
        assertEquals("1.5", locator.ipInfo.latitude);
        assertEquals("3.25", locator.ipInfo.longitude);
        assertEquals("Old", locator.ipInfo.city);
        assertEquals("Sampleland", locator.ipInfo.country);
        assertFalse(AppPreferences.inChina);

        locator.parseSecondSource("{\"geoplugin_countryName\":\"Other\",\"geoplugin_latitude\":\"7.5\",\"x\":\"y\"}");
        assertEquals("7.5", locator.ipInfo.latitude);
        assertEquals("3.25", locator.ipInfo.longitude);
        assertEquals("Old", locator.ipInfo.city);
    }
}
