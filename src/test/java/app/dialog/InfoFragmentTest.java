/*
 * Shows InfoFragment in a plain activity for a given pair of mode flags, lays its list out at 480
 * by 800 so the rows exist as children, and taps rows through their click views. Dialogs a tap
 * opens are read back through ShadowAlertDialog, started activities through the host's shadow, and
 * settings changes through a listener that appends to events. tearDown resets the static
 * debug-menu flag that one test turns on, so it does not reach later tests.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.home.AppConfig;
import com.syvimex.home.SettingsStore;
import com.syvimex.home.used_times;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The info page: which menu each mode shows and what each row does.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    private Activity host;
    private InfoFragment info;
    private ListView list;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        AppPreferences.loadPreferences(host);
    }

    @After
    public void tearDown() {
        AppConfig.debugMenuEnabled = false;
    }

    /**
     * Flags and listener are set before commitNow, which creates the view synchronously, so
     * getView is non-null on the next line.
     */
    private void show(boolean omassMode, boolean omassVariant) {
        info = new InfoFragment();
        info.omassMode = omassMode;
        info.omassVariant = omassVariant;
        info.setSettingListener(new InfoFragment.SettingListener() {
            public void onSoundChanged() { events.add("sound:" + AppPreferences.sounds); }
            public void onOutputModeChanged(int mode) { events.add("output:" + mode); }
        });
        host.getFragmentManager().beginTransaction().add(android.R.id.content, info).commitNow();
        list = (ListView) info.getView().findViewById(R.id.info_list_main);
        // A ListView only creates child rows during layout; without measure and layout getChildAt
        // would return null in label and tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * The list is never scrolled, so the child index equals the adapter position.
     */
    private String label(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvInfoName)).getText().toString();
    }

    /**
     * Returns the latest alert dialog, which is an earlier one, or null, when the clicked row
     * opens no alert dialog.
     */
    private AlertDialog tap(int row) {
        list.getChildAt(row).findViewById(R.id.llClickView).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void normalMenuSleepAndSounds() {
        show(false, false);
        assertEquals(5, list.getChildCount());
        assertEquals(host.getResources().getStringArray(R.array.info_menu)[2], label(2));

        AlertDialog sleep = tap(2);
        assertEquals(host.getString(R.string.SleepModeTitle), shadowOf(sleep).getTitle().toString());
        // Item 1 of the sleep dialog turns sleep mode off.
        shadowOf(sleep).clickOnItem(1);
        assertFalse(AppPreferences.sleepMode);

        // Row 3 opens the sound dialog; choosing its item 2 reaches onSoundChanged, which records
        // the sound now stored in preferences.
        shadowOf(tap(3)).clickOnItem(2);
        assertEquals("[sound:crrect_answer3.ogg]", events.toString());
    }

    @Test
    public void recycledRowShowsItsNewLabel() {
        show(false, false);
        // The row built for position 0 is passed back as convertView for position 2, so the
        // adapter must reset its label rather than keep the old one.
        View row = list.getAdapter().getView(0, null, list);
        row = list.getAdapter().getView(2, row, list);
        assertEquals(host.getResources().getStringArray(R.array.info_menu)[2],
                ((TextView) row.findViewById(R.id.tvInfoName)).getText().toString());
    }

    @Test
    public void debugMenuRowsRunTheirOwnActions() {
        // With the debug menu on, labels come from info_menu_debug and the actions move: row 1
        // opens the sleep dialog and row 4 the update dialog.
        AppConfig.debugMenuEnabled = true;
        show(false, false);
        assertEquals(host.getResources().getStringArray(R.array.info_menu_debug)[1], label(1));
        assertEquals(host.getString(R.string.SleepModeTitle), shadowOf(tap(1)).getTitle().toString());
        AlertDialog update = tap(4);
        assertEquals(host.getString(R.string.UpdatMenuTitle), shadowOf(update).getTitle().toString());
        shadowOf(update).clickOnItem(0);
        assertFalse(AppPreferences.autoUpdateMode);
    }

    @Test
    public void omassVariantOpensUsageTimeAndOutputMode() {
        show(true, true);
        assertEquals(5, list.getChildCount());
        tap(0);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(used_times.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("bIsUserTimmeCharge", true));

        AlertDialog output = tap(1);
        assertEquals(host.getString(R.string.OutputModeTitle), shadowOf(output).getTitle().toString());
        shadowOf(output).clickOnItem(0);
        // The expected mode is the low byte of pulseWidth plus 256; for a pulseWidth of 0x1234
        // that is 0x34 + 256 = 308.
        assertEquals("[output:" + ((SettingsStore.pulseWidth & 0xFF) + 256) + "]", events.toString());
    }

    @Test
    public void aboutShowsTheVersionAndMailsSupport() {
        show(false, false);
        // The about row opens a popup window, not an alert dialog, so it is read from the
        // application shadow's latest popup.
        list.getChildAt(4).findViewById(R.id.llClickView).performClick();
        View about = shadowOf(host.getApplication()).getLatestPopupWindow().getContentView();
        String text = ((TextView) about.findViewById(R.id.msg_tv)).getText().toString();
        // The text itself is the failure message, so a mismatch prints what was shown.
        assertTrue(text, text.startsWith(host.getString(R.string.Version) + " : 1.0"));

        about.findViewById(R.id.tvMail).performClick();
        Intent mail = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + AppConfig.supportEmail, mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Product Model: "));
    }
}
