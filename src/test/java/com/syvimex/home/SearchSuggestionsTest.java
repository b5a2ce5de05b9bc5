package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.oha.happydoit.R;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Home's search suggestions: the two web searches, then matches from the manual database (cures
 * and points) and the search history.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionsTest {

    @After
    public void tearDown() {
        StartedHomes.destroyAll();
        OhaOptions.useLocalServer = false;
        AppPreferences.inChina = false;
    }

    @Test
    public void webSearchesThenManualMatchesThenHistory() throws Exception {
        // nothing may leave the machine: server URLs go to a closed loopback port
        OhaOptions.useLocalServer = true;
        OhaOptions.baseUrl = "http://127.0.0.1:9/OHA";
        FreshStores.load(RuntimeEnvironment.getApplication());
        Home home = StartedHomes.start();
        shadowOf(Looper.getMainLooper()).idle();
        home.userManualFragment.searchHistory.addSearchText("tired eyes");

        String google = home.getString(R.string.google_search);
        String baidu = home.getString(R.string.baidu_search);

        ArrayList<String> list = home.homePrefs.getSuggestions("TIRED", true);
        // the web searches first, then the manual's cures (case-insensitive), then the history
        assertTrue(list.subList(0, 2).containsAll(Arrays.asList(google, baidu)));
        assertEquals(Arrays.asList("Tired legs", "tired eyes"), list.subList(2, list.size()));
        // history matches are not counted
        assertEquals(3, home.homePrefs.resultCount);

        // points are matched by name too
        Object[] all = home.homePrefs.getSuggestionArray("zu", true);
        assertEquals(Arrays.asList("Zusanli"), Arrays.asList(all).subList(2, all.length));
        // without cures only the history is searched
        assertEquals(2, home.homePrefs.getSuggestions("zu", false).size());

        // in China Baidu comes first
        AppPreferences.inChina = true;
        assertEquals(baidu, home.homePrefs.getSuggestions("x", false).get(0));
    }
}
