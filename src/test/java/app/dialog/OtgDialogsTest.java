/*
 * Drives each OTG dialog against a Home activity that is built but not created, recording listener
 * callbacks in events as "name:arg" strings and reading controls from the latest dialog shown.
 * Several tests change static state such as the build manufacturer, preference flags and
 * OhaOptions; tearDown resets only useLocalServer. The help-page test starts a LocalWebServer on
 * port 0, points OhaOptions at it, waits for the fetched result while idling the looper, and stops
 * the server in a finally block.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.OHA.utility.AppContext;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The OTG dialogs (first run, OTG OK, host error, unknown) and the OTG help pages.
 */
@RunWith(RobolectricTestRunner.class)
public class OtgDialogsTest {

    private Home home;
    /**
     * Filled by each dialog's listener; the assertions read it by position or through toString.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        home = Robolectric.buildActivity(Home.class).get();
        AppPreferences.loadPreferences(home);
    }

    @After
    public void tearDown() {
        OhaOptions.useLocalServer = false;
    }

    /**
     * Always searches the most recently shown dialog, so after a second show() it finds the new
     * dialog's views.
     */
    private View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void firstRunDialogOffersOtgHelpOnAnOppoPhone() {
        // The manufacturer is set before the dialog is built, so the dialog's OTG text is expected
        // to match AppContext.getOtgNote for this device.
        ShadowBuild.setManufacturer("OPPO");
        AppPreferences.setInitAppShowUserInfo(true);
        InitDialog dialog = new InitDialog(home, true, -1);
        dialog.show(new InitDialog.InitDialogListener() {
            public void onConfirm(boolean saveOnly) { events.add("confirm:" + saveOnly); }
            public void onCancel2() { events.add("cancel"); }
            public void onCheckChanged(boolean isChecked) { events.add("check:" + isChecked); }
            public void onOtg() { events.add("otg"); }
            public void onBle() { events.add("ble"); }
            public void onSelect(String path) { events.add("select:" + path); }
            public void onInfo() { events.add("info"); }
        }, "USB", "Welcome", "Do not show again", false);

        assertEquals(AppContext.getOtgNote(home), ((TextView) dialogView(R.id.tvOtg)).getText().toString());
        CheckBox box = (CheckBox) dialogView(R.id.cb1);
        assertFalse(box.isChecked());
        box.performClick();
        dialogView(R.id.image_ble).performClick();
        dialogView(R.id.btnOtgInfo).performClick();
        // Queued work from the clicks runs here, before the event order and the dismissal are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The checkbox started unchecked, so the click reports true; the BLE image then reports
        // "ble", and the OTG info button reports the OTG device path and closes the dialog.
        assertEquals("check:true", events.get(0));
        assertEquals("ble", events.get(1));
        assertEquals("select:" + AppContext.getOtgDevice(), events.get(2));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void otgOkDialogConfirmsAndThirdLongPressSavesOnly() {
        MsgDialog ok = new MsgDialog(home, false, R.drawable.otg_warning_gray);
        MsgDialog.MsgDialogListener listener = new MsgDialog.MsgDialogListener() {
            public void onConfirm(boolean saveOnly) { events.add("confirm:" + saveOnly); }
            public void onCancel3() { }
            public void onCheckChanged(boolean isChecked) { }
        };
        ok.show(listener, "OTG", "OTG works", "");
        // This dialog shows only the OK button; a plain click on it gives confirm:false.
        assertEquals(View.GONE, dialogView(R.id.btnCancel).getVisibility());
        dialogView(R.id.btnOk).performClick();

        // The same dialog is shown again on the same listener; the OK long presses are counted, so
        // the first two add nothing and only the third adds confirm:true.
        ok.show(listener, "OTG", "OTG works", "");
        View button = dialogView(R.id.btnOk);
        button.performLongClick();
        button.performLongClick();
        assertEquals(1, events.size());
        button.performLongClick();
        assertEquals("[confirm:false, confirm:true]", events.toString());
    }

    @Test
    public void hostErrorDialogOpensTheLinkAndOffersBlacklisting() {
        // The stored preference is false while the last configure argument is true, and the
        // checkbox is expected to start checked.
        AppPreferences.setInitAppShowOtgErrorDialog(false);
        OtgErrorDialog error = new OtgErrorDialog(home, true, R.drawable.otg_warning_red);
        error.configure(new OtgErrorDialog.OtgErrorListener() {
            public void onDismissed() { events.add("dismissed"); }
            public void onConfirm(boolean check) { events.add("confirm:" + check); }
            public void onCheckChanged(boolean check) { events.add("check:" + check); }
            public void onLinkOpen() { events.add("link"); }
        }, "USB host", "No USB host", "Do not show again", true);

        assertTrue(((CheckBox) dialogView(R.id.cb1)).isChecked());
        dialogView(R.id.btnOpenLink).performClick();
        View ok = dialogView(R.id.btnOk);
        // As in the OTG OK dialog, only the third long press confirms, reporting the checkbox's
        // checked state.
        ok.performLongClick();
        ok.performLongClick();
        ok.performLongClick();
        assertEquals("link", events.get(0));
        assertEquals("confirm:true", events.get(1));
    }

    @Test
    public void unknownOtgDialogDismissesOnce() {
        OtgErrorAltDialog unknown = new OtgErrorAltDialog(home, true, R.drawable.otg_warning_gray);
        unknown.configure(new OtgErrorAltDialog.OtgErrorAltListener() {
            public void onDismissed() { events.add("dismissed"); }
            public void onConfirm(boolean check) { }
            public void onCheckChanged(boolean check) { }
            public void onLinkOpen() { }
        }, "OTG", "Unknown state", "", false);
        // This dialog hides the link button.
        assertEquals(View.GONE, dialogView(R.id.btnOpenLink).getVisibility());
        assertTrue(unknown.isShowing());
        unknown.dismiss();
        // A second dismiss finds nothing showing and tells the listener nothing more.
        unknown.dismiss();
        assertFalse(unknown.isShowing());
        assertEquals("[dismissed]", events.toString());
    }

    @Test
    public void helpPagesAskTheStandInAndStepThroughThePages() throws Exception {
        // Port 0 is passed to the server, and its base URL is routed through OhaOptions so the
        // help view's fetch reaches the local folder.
        LocalWebServer server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
        OhaOptions.useLocalServer = true;
        OhaOptions.baseUrl = server.getBaseUrl();
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            // The help view adds itself to this parent; after close the parent is expected to be
            // empty again.
            FrameLayout parent = new FrameLayout(host);
            host.setContentView(parent);
            OtgHelpView help = new OtgHelpView(home);
            help.setListener(new OtgHelpView.OtgHelpListener() {
                public void onClosed() { events.add("closed"); }
                public void onCheckUsbHost() { events.add("usbhost"); }
            });
            help.show(parent, "OTG help");
            // The pager puts its pages in at the first layout.
            shadowOf(Looper.getMainLooper()).idle();

            TextView result = (TextView) parent.findViewById(R.id.tvResult);
            // Polls up to 100 times with 50 ms sleeps, about five seconds, while the result still
            // reads "..."; each idle lets the result posted back from the fetch reach the view.
            for (int i = 0; i < 100 && result.getText().toString().equals("..."); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The leading space is part of the expected text built from the served data.
            assertEquals(" 12", result.getText().toString());
            TextView next = (TextView) parent.findViewById(R.id.tvSupportOtgNext);
            assertEquals(View.VISIBLE, next.getVisibility());

            // Next jumps the pager straight to item 2.
            next.performClick();
            ViewPager pager = (ViewPager) parent.findViewById(R.id.myviewpager);
            assertEquals(2, pager.getCurrentItem());
            parent.findViewById(R.id.btnChkUsbHost).performClick();
            // Back returns false here and moves the pager from item 2 to item 1.
            assertFalse(help.onBackPressed());
            assertEquals(1, pager.getCurrentItem());
            parent.findViewById(R.id.action_close).performClick();

            // Checking the USB host and closing are reported in that order, and close also clears
            // the shown flag.
            assertEquals("[usbhost, closed]", events.toString());
            assertFalse(help.shown);
            assertEquals(0, parent.getChildCount());
        } finally {
            server.stop();
        }
    }
}
