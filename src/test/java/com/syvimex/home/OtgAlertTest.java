/*
 * Tests Home's OTG dialog manager without starting the activity. Setup builds Home without
 * creating it, loads fresh stores, marks the terms as agreed and attaches a new HomeManager. Each
 * test then calls the manager's show methods and presses dialog buttons. Results are read from the
 * static OTG status, the latest dialog or toast, and the manager's busy flag. Because the activity
 * is never set up, the main looper is idled or stepped by hand to deliver what the buttons post.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Home's OTG dialogs (its OtgAlertManager): host error with the black-list step, the OTG check,
 * and the unknown-state dialog with its opt-out.
 */
@RunWith(RobolectricTestRunner.class)
public class OtgAlertTest {
    private Home home;
    private OtgAlertManager alerts;

    @Before
    public void setUp() throws Exception {
        // nothing may leave the machine: server URLs go to a closed loopback port
        OhaOptions.useLocalServer = true;
        OhaOptions.baseUrl = "http://127.0.0.1:9/OHA";
        // The activity is built but not created, so HomeManager is never made by Home itself and
        // is constructed below instead.
        home = Robolectric.buildActivity(Home.class).get();
        FreshStores.load(home);
        // With the terms marked as agreed, no first-run terms popup competes with the dialogs
        // under test.
        AppPreferences.setInitialTermsAgreed(true);
        home.homeManager = new HomeManager(home);
        // homeActions is the OTG dialog manager that every test drives.
        alerts = home.homeActions;
    }

    @After
    public void tearDown() {
        // useLocalServer is static and would otherwise carry into later tests.
        OhaOptions.useLocalServer = false;
    }

    private static void idle() {
        // Runs every main-looper task that is due now, with no advance of the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hostErrorConfirmedWithTheHiddenGesturePutsThePhoneOnTheBlackList() {
        // The host is first stored as OK, so the -1 that follows can only come from showHostError.
        AppPreferences.setUsbOtgHostOk(true);
        alerts.showHostError(true, true);
        assertEquals(-1, AppPreferences.usbOtgStatus);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(home.getString(R.string.otg_host_error), ((TextView) error.findViewById(R.id.msg_tv)).getText().toString());
        // a second error while one is up is not shown
        alerts.showHostError(true, true);
        // The latest dialog is still the first one, so no second error dialog was created.
        assertSame(error, ShadowDialog.getLatestDialog());

        // a third long press confirms with the box: the app asks before reporting the phone
        for (int i = 0; i < 3; i++)
            error.findViewById(R.id.btnOk).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.UpdateToServerMsg), shadowOf(ask).getMessage().toString());
        // Resetting the status to 0 lets the loop below stop as soon as the button's handler
        // stores a value.
        AppPreferences.usbOtgStatus = 0;
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // runs the button's message only: the device-info upload it posts is left queued
        for (int i = 0; i < 500 && AppPreferences.usbOtgStatus == 0 && !shadowOf(Looper.getMainLooper()).isIdle(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // the host is stored as not OK
        assertEquals(-1, AppPreferences.usbOtgStatus);
        assertEquals(-1, AppPreferences.usbOtgStatus);
    }

    @Test
    public void hostErrorOfAnUnsupportedDeviceHonoursTheOptOut() {
        // With the opt-out off, this error shows no dialog, yet it still stores the status as -1.
        AppPreferences.setInitAppShowOtgErrorDialog(false);
        Dialog before = ShadowDialog.getLatestDialog();
        alerts.showHostError(true, false);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(-1, AppPreferences.usbOtgStatus);
    }

    @Test
    public void otgCheckReportsAWorkingHost() throws Exception {
        alerts.showOtgCheckDialog();
        // Presets the stored status to working before confirming, so the check ends in its OK
        // message.
        AppPreferences.usbOtgStatus = 1;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String shown = "";
        // Polls for up to about 3 s of real time, sleeping 10 ms and idling the looper each round,
        // until the latest dialog shows the OK text.
        for (int i = 0; i < 300 && !shown.equals(home.getString(R.string.otg_OK)); i++) {
            Thread.sleep(10);
            idle();
            TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.msg_tv);
            shown = msg == null ? "" : msg.getText().toString();
        }
        assertEquals(home.getString(R.string.otg_OK), shown);
        // The OK result dialog is still open at this point, so the manager reports itself busy.
        assertTrue(alerts.isDialogBusy);
    }

    @Test
    public void otgCheckRefusedShowsCancel() {
        alerts.showOtgCheckDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(home.getString(R.string.OtgCheckCancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownStateDialogOnceAtATimeAndOptOut() {
        AppPreferences.setInitAppShowOtgErrorDialog(false);
        Dialog before = ShadowDialog.getLatestDialog();
        // Passing true applies the configuration check, so the opt-out set above holds and no
        // dialog appears.
        alerts.showOtgUnknownDialog(true);
        assertSame(before, ShadowDialog.getLatestDialog());

        // without the configuration check the opt-out is bypassed
        alerts.showOtgUnknownDialog(false);
        Dialog unknown = ShadowDialog.getLatestDialog();
        assertNotSame(before, unknown);
        assertTrue(unknown.isShowing());
        assertEquals(home.getString(R.string.otg_Unknown), ((TextView) unknown.findViewById(R.id.msg_tv)).getText().toString());
        assertTrue(alerts.isDialogBusy);
        // Pressing OK and idling the looper clears the busy flag, which lets a later dialog show.
        unknown.findViewById(R.id.btnOk).performClick();
        idle();
        assertFalse(alerts.isDialogBusy);
    }
}
