/*
 * Robolectric tests that start Home with an oMass Pro tab stored, attach a simulated HID USB
 * device and press the Pro fragment's controls, then check the frames the device received, the
 * static settings, the LED rows and the recorded runs. setUp sets the static preferences before
 * Home starts, lets the main looper run for a second, attaches the device, and holds until
 * HomeManager.omassStatus reads "1.06", so no test begins before that status is reported. The
 * tests share statics that outlive a single test in one JVM (SettingsStore, AppPreferences,
 * HomeManager.lockState, fraHome_Pro.runState), so setUp and tearDown reset the flags that matter.
 * Asynchronous results are awaited with waitFor, which alternately runs the main looper and
 * sleeps.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.oMass.LookupTables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSeekBar;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import standin.usb.HidUsbDevice;
import standin.usb.ShadowHidUsbDeviceConnection;
import standin.usb.ShadowHidUsbManager;
import standin.usb.ShadowHidUsbRequest;

/**
 * The oMass Pro screen as Home creates it (homeManager.initFragment when an oMass Pro tab is
 * stored), driving the USB device stand-in through HomeManager and OmassCtrl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHidUsbManager.class, ShadowHidUsbDeviceConnection.class, ShadowHidUsbRequest.class})
public class ProScreenTest {
    private Application app;
    // Frames written to the device come back from receivedHex as hex strings, and lastFrame treats
    // the final entry as the latest one.
    private HidUsbDevice dev;
    private Home home;
    private HomeManager hm;
    private fraHome_Pro pro;

    @Before
    public void setUp() throws Exception {
        // nothing may leave the machine: server URLs go to a closed loopback port
        OhaOptions.useLocalServer = true;
        OhaOptions.baseUrl = "http://127.0.0.1:9/OHA";
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // an oMass Pro tab is stored, the terms are agreed and the phone's USB host works
        FreshStores.load(app);
        // These preferences are set before StartedHomes.start because Home reads the stored tab
        // while it is being created.
        AppPreferences.setOmassProOwned(true);
        AppPreferences.setTabOmassProIndex(2);
        AppPreferences.setInitialTermsAgreed(true);
        AppPreferences.setUsbOtgHostOk(true);
        // A run flag left on or a status left at "1.06" by the previous test would let this test's
        // waits pass too early.
        fraHome_Pro.runState.running = false;
        HomeManager.omassStatus = "N/A";
        dev = new HidUsbDevice("/dev/bus/usb/001/002");
        home = StartedHomes.start();
        hm = home.homeManager;
        pro = hm.homeFragment;
        // idleFor moves the looper clock forward one second and runs whatever Home posted with
        // delays inside that window, before the device appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dev.attach(app);
        waitFor(() -> "1.06".equals(HomeManager.omassStatus));
    }

    @After
    public void tearDown() {
        // The timer is stopped before the activities are destroyed, so no tick reaches a fragment
        // that is being torn down.
        hm.stopTimer();
        StartedHomes.destroyAll();
        fraHome_Pro.runState.running = false;
        OhaOptions.useLocalServer = false;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Polls at most 500 times with a 10 ms sleep each, giving a condition roughly 5 s plus looper
    // time. The looper runs before every check so that work posted from other threads is handled
    // first. A timeout fails with the frames received so far.
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        fail("timed out; frames=" + dev.receivedHex());
    }

    // Returns "" when nothing has been received, so startsWith and equals checks are just false
    // instead of throwing on an empty list.
    private String lastFrame() {
        List<String> frames = dev.receivedHex();
        return frames.isEmpty() ? "" : frames.get(frames.size() - 1);
    }

    /** The 190D output frame for strength step s, frequency step f and width step w. */
    private static String outputFrame(int s, int f, int w) {
        int period = (LookupTables.pairTable[f * 2] << 8) | LookupTables.pairTable[f * 2 + 1];
        return HidUsbDevice.hex(new byte[]{0x19, 0x0D, (byte) LookupTables.levelTable[s], 0, 0,
                (byte) (period & 0xff), (byte) (period >> 8), (byte) w});
    }

    private View view(int id) {
        return pro.getView().findViewById(id);
    }

    private String timeText() {
        return ((TextView) view(R.id.large_min_sec)).getText().toString();
    }

    // Counts the visible views among the ids prefix00 to prefix15, looked up by name; "rightled",
    // for example, checks rightled00 through rightled15. In these tests level n lights n + 1 LEDs,
    // so frequency 5 and strength 5 each light 6.
    private int visibleLeds(String prefix) {
        int n = 0;
        for (int i = 0; i < 16; i++) {
            int id = home.getResources().getIdentifier(String.format("%s%02d", prefix, i), "id", home.getPackageName());
            if (view(id).getVisibility() == View.VISIBLE)
                n++;
        }
        return n;
    }

    // Places the event at x 10 and y rawY, with the current uptime as both down time and event
    // time. It is dispatched straight to the view, then recycled because obtain takes it from a
    // shared pool.
    private void touch(View v, int action, float rawY) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, rawY, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void powerButton() throws Exception {
        view(R.id.powerbot).performClick();
        idle();
    }

    // The range reaches far past any test date, so every recorded run counts, whatever today's
    // date is.
    private Cursor runs() {
        UserBehaviorDb db = new UserBehaviorDb(app).open();
        return db.queryUsageByDateRange("2000-01-01", "2100-01-01");
    }

    @Test
    public void plusMinusThenPowerStartsAndStopsTheDevice() throws Exception {
        // Plus raises frequency 4 to 5 and minus lowers strength 6 to 5, so both stores read 5 and
        // each LED row shows 6.
        pro.setFrequency(4);
        pro.setStrength(6);
        view(R.id.freqp).performClick();
        view(R.id.strgm).performClick();
        idle();
        assertEquals(5, SettingsStore.frequency);
        assertEquals(5, SettingsStore.intensity);
        assertEquals(6, visibleLeds("leftled"));
        assertEquals(6, visibleLeds("rightled"));
        // nothing is sent while the output is off
        assertEquals("1908000000000000", lastFrame());

        // The mask keeps the width in 0..255 to match the unsigned byte in the frame; seconds is
        // the timer length, for example 0 h and 20 min give 1200.
        int width = fraHome_Pro.pulseWidth & 0xff;
        int seconds = (SettingsStore.hour * 60 + SettingsStore.min) * 60;
        powerButton();
        waitFor(() -> lastFrame().startsWith("190E"));
        List<String> frames = dev.receivedHex();
        // Starting sends the output frame and then the start frame. The start frame carries
        // seconds low byte first in bytes 3 and 4, so 1200 (0x04B0) goes out as B0 04.
        assertEquals(outputFrame(5, 5, width), frames.get(frames.size() - 2));
        assertEquals(HidUsbDevice.hex(new byte[]{0x19, 0x0E, 1, (byte) (seconds & 0xff), (byte) (seconds >> 8), 0, 0, 0}), lastFrame());
        // the Pro screen's run state is the one Home reads
        assertTrue(HomeManager.lockState.running);
        assertTrue(dev.isRunning());

        // A second press ends the run: the output frame is zeroed, the run state clears and
        // exactly one run is stored.
        powerButton();
        waitFor(() -> lastFrame().equals("190D000000000000"));
        assertFalse(HomeManager.lockState.running);
        Cursor c = runs();
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void levelsAbove15AreIgnored() throws Exception {
        // Frequency 3 lights 4 left LEDs and strength 5 lights 6 right ones. The later calls with
        // 16 are rejected, so both rows and the strength text keep these values.
        pro.setFrequency(3);
        pro.setStrength(5);
        pro.setFrequency(16);
        pro.setStrength(16);
        assertEquals(4, visibleLeds("leftled"));
        assertEquals(6, visibleLeds("rightled"));
        assertEquals("50%", ((TextView) view(R.id.StrShowContent)).getText().toString());
    }

    @Test
    public void draggingTheStrengthBarDuringARunChangesTheOutput() throws Exception {
        // The frequency is set on the screen and in SettingsStore alike, so the expected frame at
        // the end can be built with step 2.
        pro.setFrequency(2);
        SettingsStore.setFrequency(2);
        powerButton();
        waitFor(() -> lastFrame().startsWith("190E"));

        View bar = view(R.id.strgbut);
        // Move events go down in 2-pixel steps from y 0, at most to 3000, and stop once 8 right
        // LEDs are visible, which by the n + 1 rule is level 7.
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        // drags down from the top until the bar shows level 7
        for (int y = 0; y < 3000 && visibleLeds("rightled") != 8; y += 2)
            touch(bar, MotionEvent.ACTION_MOVE, y);
        assertEquals(8, visibleLeds("rightled"));
        touch(bar, MotionEvent.ACTION_UP, 0);
        idle();

        assertEquals(7, SettingsStore.intensity);
        // The run is still on, so the changed level is sent as an output frame with level 7,
        // frequency 2 and the unchanged width.
        waitFor(() -> lastFrame().equals(outputFrame(7, 2, fraHome_Pro.pulseWidth & 0xff)));
    }

    @Test
    public void pulseWidthSeekBarStoresAndSendsTheWidth() throws Exception {
        powerButton();
        waitFor(() -> lastFrame().startsWith("190E"));
        SeekBar seek = (SeekBar) view(R.id.seekBar1);
        // setProgress does not finish a touch, so the test calls onStopTrackingTouch itself, as
        // lifting a finger would.
        seek.setProgress(5);
        ShadowSeekBar shadow = shadowOf(seek);
        shadow.getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();

        // Bar position 5 is stored as width 6, one above the position, and labelled "300us"; the
        // last frame then ends in that width byte.
        assertEquals("300us", ((TextView) view(R.id.progressNo)).getText().toString());
        assertEquals(6, fraHome_Pro.pulseWidth & 0xff);
        assertEquals(6, SettingsStore.pulseWidth & 0xff);
        waitFor(() -> lastFrame().endsWith("06"));
        assertEquals(outputFrame(SettingsStore.intensity, SettingsStore.frequency, 6), lastFrame());
    }

    @Test
    public void timerDialogSetsTheMinutesAndTheEndAlerts() throws Exception {
        // The timer starts at 0 h 20 min. The vibrate flag is read first so that the check below
        // only needs the click to flip it, whatever its starting value.
        pro.setTimerValues(0, 20);
        boolean vibrate = AppPreferences.endVibrateEnabled;
        view(R.id.timerbot).performClick();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View up10 = dialog.findViewById(R.id.setminp);
        View down1 = dialog.findViewById(R.id.setminm_micro);
        touch(up10, MotionEvent.ACTION_DOWN, 0);   // 20 -> 30
        touch(down1, MotionEvent.ACTION_DOWN, 0);  // 30 -> 29
        dialog.findViewById(R.id.setIsVibrate).performClick();
        dialog.findViewById(R.id.btnOk).performClick();
        idle();

        // OK applies the dialog's 29 minutes to SettingsStore and to the time label, which shows
        // minutes and seconds as "29=00 " with a trailing space.
        assertEquals(29, SettingsStore.min);
        assertEquals("29=00 ", timeText());
        assertEquals(!vibrate, AppPreferences.endVibrateEnabled);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void countdownEndRecordsTheRunAndStopsTheDevice() throws Exception {
        // A one-minute timer: 59 ticks leave one second, shown as "00=01 ", with the run still on,
        // and the 60th tick ends it.
        pro.setTimerValues(0, 1);
        powerButton();
        waitFor(() -> lastFrame().startsWith("190E"));
        // Home's 1 s timer is replaced by explicit ticks
        hm.stopTimer();
        for (int i = 0; i < 59; i++)
            pro.tick();
        idle();
        assertEquals("00=01 ", timeText());
        assertTrue(HomeManager.lockState.running);

        // The final tick stops the device and stores one run holding the current frequency, the
        // current strength and running_status 0.
        pro.tick();
        idle();
        waitFor(() -> lastFrame().equals("190D000000000000"));
        assertFalse(HomeManager.lockState.running);
        Cursor c = runs();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(SettingsStore.frequency, c.getInt(c.getColumnIndex("use_frequency")));
        assertEquals(SettingsStore.intensity, c.getInt(c.getColumnIndex("use_strength")));
        assertEquals(0, c.getInt(c.getColumnIndex("running_status")));
        c.close();
    }

    @Test
    public void longPressOnPowerCancelsWithoutARecord() throws Exception {
        powerButton();
        waitFor(() -> lastFrame().startsWith("190E"));
        // A long press on the second power view stops the output like a normal stop, but no run is
        // stored.
        view(R.id.powerbotx).performLongClick();
        idle();
        waitFor(() -> lastFrame().equals("190D000000000000"));
        assertFalse(HomeManager.lockState.running);
        Cursor c = runs();
        assertEquals(0, c.getCount());
        c.close();
    }
}
