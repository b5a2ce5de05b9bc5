/*
 * Tests the device-manager fragment in list mode, through fragment, home, events and idle from
 * DevManagerTestBase. setUp clears the static map-mode flag before starting the fragment, then
 * measures and lays out the list at 480 by 800. A ListView makes its row views only during layout,
 * so without that step getChildAt would return null. Row clicks, the long-press menu and the icon
 * bar each append one entry to events, and the tests assert on the order of those entries.
 */
package app.devlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.oha.happydoit.R;
import com.syvimex.home.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The device manager list (not map mode): row actions and the long-press menu reach Home's
 * listener under the fragment's event names.
 */
@RunWith(RobolectricTestRunner.class)
public class DevManagerListTest extends DevManagerTestBase {

    ListView list;

    @Before
    public void setUp() {
        // Static and shared across tests; the map test sets it to true and clears it again in its
        // tearDown.
        AppConfig.mapModeEnabled = false;
        startFragment();
        list = (ListView) fragment.getView().findViewById(R.id.fra_list_main);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * Child index equals list position only because the two rows fit on screen and the list is not
     * scrolled.
     */
    private View row(int i) {
        return list.getChildAt(i);
    }

    @Test
    public void rowSelectCheckFavouriteUpdateAndVersionInfo() {
        // Of the five clicks below, the click on row 1 adds no event, so four events follow in
        // click order: row, check mark, favourite and update button.
        assertEquals(2, list.getChildCount());
        row(0).performClick();
        // An unchecked page (list index below 0) does not open.
        row(1).performClick();
        row(0).findViewById(R.id.ivChecked).performClick();
        row(0).findViewById(R.id.ivFavorite).performClick();
        row(0).findViewById(R.id.btnUpdate).performClick();
        assertEquals("[selected:0, status:0, hidden:0, moved:0]", events.toString());
        // The favourite click also changes the page itself, not just the event log.
        assertTrue(home.homeManager.allPages.get(0).isFavorite);

        // The message is the localized Version_ text joined to the page's version by a semicolon.
        row(0).findViewById(R.id.ivinfo).performClick();
        assertEquals(home.getString(R.string.Version_) + ";1.5",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Long-press opens the menu dialog, then the item at that index is picked; idling runs the
     * work the click posts.
     */
    private void menu(int row, int item) {
        row(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void longPressMenuRenamesDeletesAndPassesTheRest() {
        // Item 0 renames: the dialog's two fields set title and subtitle, and OK sends both.
        menu(0, 0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editText_title)).setText("New pad");
        ((EditText) edit.findViewById(R.id.editText_SubTitle)).setText("Left arm");
        edit.findViewById(R.id.btnOkDialog).performClick();
        // Renaming is keyed by the page's OHA index (5), not its row.
        assertEquals("edited:5:New pad:Left arm", events.get(0));

        // Only user pages ("&" models) can be renamed.
        menu(1, 0);
        // Row 1 is refused with a toast and adds no event, so the count stays at 1.
        assertEquals(home.getString(R.string.title_no_edit), ShadowToast.getTextOfLatestToast());
        assertEquals(1, events.size());

        // Item 1 asks for confirmation; the negative button adds nothing and the positive one
        // sends deleted.
        menu(1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, events.size());
        menu(1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Items 2, 3 and 4 are passed on as shown, updated and added for row 0.
        menu(0, 2);
        menu(0, 3);
        menu(0, 4);
        assertEquals("[deleted:1, shown:0, updated:0, added:0]", events.subList(1, events.size()).toString());
    }

    @Test
    public void iconBarReachesHome() {
        View root = fragment.getView();
        root.findViewById(R.id.ivOtg_main_list).performClick();
        root.findViewById(R.id.ivBluetooth).performClick();
        root.findViewById(R.id.iv_www_main_list).performClick();
        // The long-press on the OTG icon is made with the bar visible and is reported as back.
        fragment.setBarVisible(true);
        root.findViewById(R.id.ivOtg_main_list).performLongClick();
        assertEquals("[connect, disconnect, page:-1, back]", events.toString());
    }
}
