/*
 * Tests HomeManager's page list, built from item records that the test adds straight to the
 * manager's page provider, plus the Pro page controlled by stored preferences. Setup mirrors how
 * Home creates its manager. A listener records added and changed events in order so that tests can
 * check which notifications fired. Each test seeds packs and preferences and calls reloadPages or
 * a single edit method. It then reads the rebuilt list of PageInfo entries, the provider's list,
 * the stored tab indexes and the update store. The last test calls the static page-matching rule
 * directly, including its strict mode.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The page list of HomeManager (made as Home makes it) over the packs its OhaCtrl holds and the
 * oMass Pro page.
 */
@RunWith(RobolectricTestRunner.class)
public class PageListTest {
    /**
     * Every pack's software URL is this prefix followed by its folder name and a slash. The config
     * URL appends Config.html.
     */
    private static final String BASE = "http://www.vendor.example/OHA/OHA_API/";

    private Home home;
    private HomeManager hm;
    /**
     * The list is synchronized because refreshTitles delivers its event while the test is only
     * sleeping, not running the looper.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // The activity is never created, so the manager is built here and attached to Home by
        // hand.
        home = Robolectric.buildActivity(Home.class).get();
        FreshStores.load(home);
        hm = new HomeManager(home);
        home.homeManager = hm;
        hm.setListener(new PageManager.PageListener() {
            public void onPageAdded() { events.add("added"); }
            public void onDataChanged() { events.add("changed"); }
        });
    }

    @After
    public void tearDown() {
        // Map mode is a static switch and is put back off for the other tests.
        AppConfig.mapModeEnabled = false;
    }

    /** A pack as OhaCtrl keeps it (the model name is held in checksum, the version in title). */
    private void pack(int id, String model, String name, String title, String version, boolean hasTab) {
        // The version field holds the folder name and the note holds the title, with "<title> sub"
        // as the subtitle. The index doubles as the page id used by the lookups in these tests.
        ItemRecord r = new ItemRecord();
        r.index = id;
        r.checksum = model;
        r.url = BASE + name + "/";
        r.path = BASE + name + "/Config.html";
        r.note = title;
        r.extra = title + " sub";
        r.version = name;
        r.title = version;
        hm.pageProvider.getPageList().add(r);
        // Only packs with a tab index stored under their model and software URL get a list index
        // when the pages are reloaded.
        if (hasTab)
            AppPreferences.savePageIndexWithSub(model, r.url, id, 0);
    }

    /**
     * Finds the first page whose software URL is built from this folder name or whose page name
     * equals it. Returns null when no page matches, for example after a removal.
     */
    private PageManager.PageInfo page(String name) {
        for (PageManager.PageInfo p : hm.allPages)
            if (p.strSoftwareUrl.equals(BASE + name + "/") || p.pageName.equals(name))
                return p;
        return null;
    }

    @Test
    public void reloadListsTheOmassPageAndThePacksWithTabs() {
        AppPreferences.setOmassProOwned(true);
        AppPreferences.setTabOmassProIndex(2);
        pack(3, "Pad", "pad", "Pad", "1.0", true);
        pack(4, "Lamp", "lamp", "Lamp", "2.0", true);
        pack(5, "Fan", "fan", "Fan", "1.1", false);

        hm.reloadPages();

        // Four entries: the owned Pro page plus all three packs. The fan pack is listed even
        // though it has no tab.
        assertEquals(4, hm.allPages.size());
        assertEquals("oMass", hm.allPages.get(0).modelName);
        // The Pro page is marked by page index -2 and takes the stored tab index 2.
        assertEquals(-2, hm.allPages.get(0).ohaPageIndex);
        assertEquals(2, hm.allPages.get(0).ohaListIndex);
        // packs with a stored tab follow the home, device manager and oMass tabs; one without
        // has none
        assertEquals(3, page("pad").ohaListIndex);
        assertEquals(4, page("lamp").ohaListIndex);
        assertEquals(-1, page("fan").ohaListIndex);
        assertEquals("Lamp", page("lamp").title);
        assertEquals("2.0", page("lamp").pageVersion);
        // The Pro page lives only in HomeManager's list, so the provider's list still holds just
        // the three packs.
        assertEquals(hm.pageProvider.getPageList().size(), 3);
    }

    @Test
    public void addedPageGetsItsIconAndAMatchingPageIsRefused() {
        // A 4 by 4 bitmap filled solid green serves as the icon that addPage must save.
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff00ff00);
        BitmapDrawable icon = new BitmapDrawable(home.getResources(), bmp);

        assertTrue(hm.addPage((byte) 2, (byte) 2, (byte) 0, "Pad", "pad", "Pad", "sub", BASE + "pad/Config.html",
                BASE + "pad/", (byte) 7, icon, null, null));
        assertEquals("[added]", events.toString());
        assertEquals(2, hm.findPageIndex("Pad", BASE + "pad/", BASE + "pad/Config.html"));
        // The icon is written to a file under the path for icon id 7, the byte passed to addPage.
        assertTrue(new File(hm.getIconPath(7)).exists());
        assertTrue(hm.hasCustomIcon(7));
        assertEquals(hm.getIconPath(7), hm.allPages.get(0).iconPath);

        // the same model at the software URL's default.html is the same page
        assertFalse(hm.addPage((byte) 3, (byte) 2, (byte) 0, "Pad", "pad", "Pad", "sub", "",
                BASE + "pad/default.html", (byte) 8, icon, null, null));
        assertEquals(1, hm.allPages.size());

        hm.deletePageIcon(7);
        assertFalse(hm.hasCustomIcon(7));
    }

    @Test
    public void removingPacksAndTheOmassPage() {
        AppPreferences.setOmassProOwned(true);
        AppPreferences.setTabOmassProIndex(2);
        pack(3, "Pad", "pad", "Pad", "1.0", true);
        pack(4, "Lamp", "lamp", "Lamp", "2.0", true);
        hm.reloadPages();

        // Removing a page also drops its record from the provider and erases its stored tab index,
        // leaving -1.
        hm.removePageAt(hm.allPages.indexOf(page("pad")));
        assertNull(page("pad"));
        assertEquals(-1, hm.pageProvider.getPageIdxByPageId(3));
        assertEquals(-1, AppPreferences.getPageIndexWithSub("Pad", BASE + "pad/", 3));

        // Page index -2 selects the Pro page; deleting it clears the owned flag as well.
        hm.deletePageByOhaIndex(0, -2);
        assertFalse(AppPreferences.omassProOwned);
        assertEquals(1, hm.allPages.size());
        assertEquals("Lamp", hm.allPages.get(0).modelName);
        // the lamp moves into the slot the oMass tab left
        assertEquals(2, hm.allPages.get(0).ohaListIndex);
    }

    @Test
    public void oneFavouritePerModel() {
        pack(3, "Pad", "pad", "Pad", "1.0", true);
        pack(4, "Pad", "pad2", "Pad 2", "1.1", true);
        pack(5, "Lamp", "lamp", "Lamp", "2.0", true);
        hm.reloadPages();
        // the first page of a model claims it
        assertTrue(page("pad").isFavorite);
        assertFalse(page("pad2").isFavorite);
        assertTrue(page("lamp").isFavorite);

        // Syncing the second pad's version makes it the favourite for its model, and the choice
        // survives the reload that follows.
        hm.syncPageVersion(hm.allPages.indexOf(page("pad2")));
        assertFalse(page("pad").isFavorite);
        assertTrue(page("pad2").isFavorite);
        assertTrue(page("lamp").isFavorite);

        hm.reloadPages();
        assertFalse(page("pad").isFavorite);
        assertTrue(page("pad2").isFavorite);
    }

    @Test
    public void userPageTitlesAreKeptAcrossReloads() throws Exception {
        // A model starting with "&" marks a user page, the only kind whose edited title and
        // subtitle survive a reload.
        pack(3, "&MyPad", "pad", "Pad", "1.0", true);
        pack(4, "Lamp", "lamp", "Lamp", "2.0", true);
        hm.reloadPages();
        assertEquals("Pad", page("pad").title);

        // Titles are set by page id, 3 for the pad and 4 for the lamp. The lamp's new title is
        // lost on reload.
        hm.setTitleAndSubtitle(3, "Left arm", "evening");
        hm.updateTitle(4, "Desk");
        hm.reloadPages();
        assertEquals("Left arm", page("pad").title);
        assertEquals("evening", page("pad").subtitle);
        // only user pages ("&" models) keep a title of their own
        assertEquals("Lamp", page("lamp").title);

        hm.refreshTitles();
        // Waits up to about 2 s of real time, in 10 ms sleeps, for the single changed event from
        // refreshTitles.
        for (int i = 0; i < 200 && events.isEmpty(); i++)
            Thread.sleep(10);
        assertEquals("[changed]", events.toString());
        assertEquals("Left arm", page("pad").title);
        assertEquals("Lamp", page("lamp").title);
    }

    @Test
    public void storedUpdateFlagsThePageUntilItIsUpdated() {
        pack(3, "Pad", "pad", "Pad", "1.0", true);
        pack(4, "Lamp", "lamp", "Lamp", "2.0", true);
        // The stored update moves the pad from 1.0 to 1.2. Since 1.0 is the installed version, the
        // pad is flagged with 1.2 as its new version.
        hm.downloader.insertPageUpdate("Pad", "pad", BASE + "pad/Config.html", BASE + "pad/", "1.0", "1.2", "Pad", "");
        // a stored version equal to the installed one is dropped
        hm.downloader.insertPageUpdate("Lamp", "lamp", BASE + "lamp/Config.html", BASE + "lamp/", "1.9", "2.0", "Lamp", "");
        hm.reloadPages();

        assertTrue(page("pad").isUpdateAvailable);
        assertEquals("1.2", page("pad").newVersion);
        assertFalse(page("lamp").isUpdateAvailable);
        // The lamp's stored entry carried 2.0, the installed version, so reloading removed it from
        // the update store.
        assertFalse(hm.downloader.exists("Lamp", BASE + "lamp/"));

        // Marking page id 3 as updated clears its flag at once, fires one changed event, and keeps
        // the flag cleared after a reload.
        hm.updatePageState(3, true);
        assertFalse(page("pad").isUpdateAvailable);
        assertEquals("[changed]", events.toString());
        hm.reloadPages();
        assertFalse(page("pad").isUpdateAvailable);
    }

    @Test
    public void pageMatchingRules() {
        // The arguments are software URL, config URL and model for the first page, then the same
        // three for the second.
        String soft = BASE + "pad";
        // same model and software URL; the config URL plays no part
        assertTrue(PageManager.matchesPage(soft, "a", "Pad", soft, "b", "Pad"));
        // ".../default.html" is the folder itself, on either side
        assertTrue(PageManager.matchesPage(soft + "/default.html", "", "Pad", soft, "", "Pad"));
        assertTrue(PageManager.matchesPage(soft, "", "Pad", soft + "/default.html", "", "Pad"));
        assertFalse(PageManager.matchesPage(soft, "", "Pad", soft, "", "Lamp"));
        assertFalse(PageManager.matchesPage(soft, "", "Pad", BASE + "lamp", "", "Pad"));
        // model variants "m:n" match only with strict matching on
        assertFalse(PageManager.matchesPage(soft, "", "Pad:1", soft, "", "Pad:2"));
        // strictPageMatch is static, so the finally block resets it even if the assertion fails.
        AppConfig.strictPageMatch = true;
        try {
            assertTrue(PageManager.matchesPage(soft, "", "Pad:1", soft, "", "Pad:2"));
        } finally {
            AppConfig.strictPageMatch = false;
        }
    }
}
