package com.syvimex.home;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Map mode: Home's pager adapter orders the pages after the two fixed ones by the stored
 * "a:b:c" list.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPageOrderTest {

    @After
    public void tearDown() {
        AppConfig.mapModeEnabled = false;
    }

    @Test
    public void storedOrderMapsPagerPositionsAndNewPagesGoFirst() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SettingsStore.loadSettings(host);
        AppConfig.mapModeEnabled = true;
        SettingsStore.setDevManagerMapData("1:0:2");
        FragmentViewPagerAdapter adapter = new FragmentViewPagerAdapter(host.getSupportFragmentManager(),
                new OHAViewPager(host, null), new ArrayList<Fragment>());

        // positions 0 and 1 are fixed, the rest go through the stored order
        int[] expected = {0, 1, 3, 2, 4, 5};
        for (int i = 0; i < expected.length; i++)
            assertEquals("position " + i, expected[i], adapter.getMapId(i));
        assertEquals(2, adapter.getMapIndex(2));

        // a new page (tab 6) is put first and the order is saved
        adapter.updateMapData(6);
        assertEquals("4:1:0:2", SettingsStore.devManagerMapData);
        assertEquals(6, adapter.getMapId(2));

        // a plugged-in page swaps places with the first one
        adapter.pluginChangeMapId(0);
        assertEquals("0:1:4:2", SettingsStore.devManagerMapData);
        assertEquals(2, adapter.getMapId(2));
        assertEquals(6, adapter.getMapId(4));

        AppConfig.mapModeEnabled = false;
        assertEquals(4, adapter.getMapId(4));
    }
}
