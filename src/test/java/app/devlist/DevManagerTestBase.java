/*
 * Builds a Home activity with freshly loaded settings and a new HomeManager holding two pages,
 * then attaches a DevManagerFragment made from them to a separate FragmentActivity and runs the
 * main looper until idle. The fragment's listener turns every callback into a short string in
 * events, so a subclass calls startFragment and then compares the recorded sequence. The home and
 * fragment fields stay null until startFragment has run.
 */
package app.devlist;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.syvimex.home.Home;
import com.syvimex.home.HomeManager;
import com.syvimex.home.PageManager;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts a DevManagerFragment made for Home (its context and page list) on screen, with a listener
 * that records what reaches Home.
 */
abstract class DevManagerTestBase {

    Home home;
    DevManagerFragment fragment;
    /**
     * Entries are "name:args" in callback order; for example onItemEdited(1, "a", "b") is recorded
     * as "edited:1:a:b" and onRefresh as "refresh".
     */
    final List<String> events = new ArrayList<>();

    /**
     * Every text field is derived from title and ohaIndex; for example page("&MyPad", "Pad", 2, 5)
     * gives subtitle "Pad sub", pageVersion "1.5", createdAt "202401011205" and iconPath "icon5",
     * and both URLs end with the title. Each page is marked as having an update available.
     */
    static PageManager.PageInfo page(String model, String title, int listIndex, int ohaIndex) {
        PageManager.PageInfo info = new PageManager.PageInfo();
        info.modelName = model;
        info.title = title;
        info.subtitle = title + " sub";
        info.strSoftwareUrl = "http://www.vendor.example/OHA/OHA_API/" + title + "/";
        info.strConfigUrl = "http://www.vendor.example/OHA/OHA_API/" + title + "/Config.html";
        info.ohaListIndex = listIndex;
        info.ohaPageIndex = ohaIndex;
        info.pageVersion = "1." + ohaIndex;
        info.createdAt = "20240101120" + ohaIndex;
        info.iconPath = "icon" + ohaIndex;
        info.isUpdateAvailable = true;
        return info;
    }

    void startFragment() {
        // get() without setup() returns the activity without running its lifecycle, so Home serves
        // only as a context and a holder for homeManager.
        home = Robolectric.buildActivity(Home.class).get();
        AppPreferences.loadPreferences(home);
        // SettingsStore loads once per process; each test starts as a new one (no stored map).
        try {
            // The field is looked up by name; if it is renamed, getDeclaredField throws and the
            // RuntimeException fails every test that uses this base.
            Field prefs = SettingsStore.class.getDeclaredField("prefs");
            prefs.setAccessible(true);
            prefs.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        SettingsStore.loadSettings(home);
        // The fresh manager's page list gets the two pages below, which differ in list index (2
        // and -1) and page index (5 and 6).
        home.homeManager = new HomeManager(home);
        home.homeManager.allPages.add(page("&MyPad", "Pad", 2, 5));
        home.homeManager.allPages.add(page("oMass", "Mass", -1, 6));

        fragment = DevManagerFragment.newInstance(home, home.homeManager);
        fragment.setListener(new DevManagerFragment.DevManagerListener() {
            public void onItemSelected(int index) { events.add("selected:" + index); }
            public void onItemEdited(int index, String name, String detail) { events.add("edited:" + index + ":" + name + ":" + detail); }
            public void onRefresh() { events.add("refresh"); }
            public void onConnect() { events.add("connect"); }
            public void onDisconnect() { events.add("disconnect"); }
            public void onItemDeleted(int index) { events.add("deleted:" + index); }
            public void onItemMoved(int index) { events.add("moved:" + index); }
            public void onItemAdded(int index) { events.add("added:" + index); }
            public void onPageChanged(int offset) { events.add("page:" + offset); }
            public void onNameChanged(String name) { events.add("map:" + name); }
            // Back is recorded and reported as handled by returning true.
            public boolean onBackPressed() { events.add("back"); return true; }
            public void onItemStatus(int index) { events.add("status:" + index); }
            public void onItemUpdated(int index) { events.add("updated:" + index); }
            public void onItemShown(int index) { events.add("shown:" + index); }
            public void onItemHidden(int index) { events.add("hidden:" + index); }
        });
        // The fragment needs a host that has been set up, which Home here is not; commitNow
        // attaches it synchronously and idle then runs any work it posted.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
    }

    /**
     * Runs every task queued on the main looper, including ones those tasks post.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
