package app.bluetooth.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.oha_api.API.CommandSink;
import com.syvimex.oha_api.API.ParamList;
import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.bluetooth.BluetoothMultiCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ble.OmassBleDevice;

@RunWith(RobolectricTestRunner.class)
public class OhaApiBleTest {
    static final String MAC = "AA:BB:CC:DD:EE:FF";
    static final int DEV_ID = 0xCDDEEFF;

    BluetoothAdapter adapter;
    OmassBleDevice device;
    Activity activity;
    final List<String> events = new ArrayList<>();
    OhaApi api;
    /** The device list of the popup. */
    ListView list;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        OmassBleDevice.installService(app);
        device = new OmassBleDevice(adapter, MAC);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppPreferences.loadPreferences(activity);
        // the preferences load once per process: each test starts with the device not remembered
        AppPreferences.setBluetoothConnectState(MAC, false);
        // a Home started by an earlier test sets the process-wide debug flag from its own config
        Defaults.debugLog = true;
    }

    /** Ends through the app's own shutdown; the controller's worker threads must all end then. */
    @After
    public void tearDown() throws InterruptedException {
        if (api != null) api.onDestroy();
        long end = System.currentTimeMillis() + 20000;
        List<String> left;
        // judged on the sample that ended the wait: a battery poll that a late event starts after
        // the stop ends by itself after its first sleep
        while (!(left = appThreads()).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals("[]", left.toString());
    }

    /** Live threads (other than this one) running code of the Bluetooth controller. */
    static List<String> appThreads() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (e.getKey() != Thread.currentThread() && f.getClassName().startsWith("com.syvimex.oha_api.bluetooth.")) {
                    out.add(e.getKey().getName() + " at " + f);
                    break;
                }
            }
        }
        return out;
    }

    OhaApi newApi() {
        api = new OhaApi(activity);
        api.setDeviceListener(new CommandSink() {
            public void onCode(int devId) { events.add("out:" + devId); }
            public void onText(int devId, String text) { events.add("certError:" + devId); }
            public void onFlag(int devIndex, boolean state) { }
            public void onDetail(int devId, String model, String version, String url) { events.add("in:" + devId + ":" + model + ":" + url); }
            public void onRequest(String a, String b, String c, String d, String e, String f) { }
            public void onSend(String a, String b, String c) { }
        });
        return api;
    }

    /** Runs the main looper; its clock goes no faster than the real one, in which the controller's
     *  threads sleep (e.g. the connect loop's second), so the app's timeouts keep their proportions. */
    void pumpUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Scan, the device listed in the popup, tap connect: certified and plugged in. */
    OhaApi connectByTap() throws Exception {
        OhaApi api = newApi();
        api.setBtScanEnabled(true);
        pumpUntil(() -> false, 200);
        assertTrue(device.advertise(adapter));
        pumpUntil(() -> false, 200);

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        list = popup.getContentView().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("oMass , -40", ((TextView) row.findViewById(R.id.tvDeviceName)).getText().toString());
        row.findViewById(R.id.pic_connect).performClick();
        pumpUntil(() -> !events.isEmpty(), 15000);
        return api;
    }

    @Test
    public void foundListedConnectedCertifiedAndCommanded() throws Exception {
        OhaApi api = connectByTap();
        assertEquals("[in:" + DEV_ID + ":oMass:http://www.vendor.example/OHA/omass]", events.toString());
        ParamList dev = api.getDevices().get(0);
        assertEquals(DEV_ID, dev.maxValue);
        assertEquals("0123456789ABCDEF", dev.unit);
        assertTrue(api.isBluetoothDevice(DEV_ID));
        assertEquals("[0103000000000000, 0106000000000000, 0104000000000000]", device.received.toString());

        api.runUrlCmd2(DEV_ID, 0, "omass://start");
        pumpUntil(() -> device.received.contains("190D0600000A0004"), 5000);
        api.runUrlCmd2(DEV_ID, 0, "omass://stop");
        pumpUntil(() -> device.received.contains("190D000000000000"), 5000);
        assertEquals("[190D0600000A0004, 190D000000000000]", device.receivedStartingWith("19").toString());
    }

    @Test
    public void badUrlIsRefusedAndDisconnected() throws Exception {
        device.url = "ftp://www.vendor.example/OHA/omass";
        OhaApi api = connectByTap();
        pumpUntil(() -> !device.isConnected(), 5000);
        assertEquals("[certError:" + DEV_ID + "]", events.toString());
        assertTrue(api.getDevices().isEmpty());
        assertFalse(device.isConnected());
    }

    @Test
    public void emptyModelIsRefused() throws Exception {
        device.model = "";
        OhaApi api = connectByTap();
        pumpUntil(() -> !device.isConnected(), 5000);
        assertEquals("[certError:" + DEV_ID + "]", events.toString());
        assertTrue(api.getDevices().isEmpty());
    }

    /** param_P_F_S_L while running: strength, period LE16 and width with the channel in bit 6. */
    @Test
    public void paramCommandBecomesFrame() throws Exception {
        OhaApi api = connectByTap();
        api.runUrlCmd2(DEV_ID, 0, "omass://start");
        pumpUntil(() -> device.received.contains("190D0600000A0004"), 5000);
        api.runUrlCmd2(DEV_ID, 0, "omass://param_50_1000_8_L");
        api.runUrlCmd2(DEV_ID, 0, "omass://param_50_3000_8_L");
        pumpUntil(() -> false, 1500);
        assertEquals("[190D0600000A0004, 190D320000E80348]", device.receivedStartingWith("19").toString());
    }

    /** Without the echo the frame is sent again, at most 5 more times. */
    @Test
    public void unechoedFrameIsResent() throws Exception {
        OhaApi api = connectByTap();
        device.echo = false;
        api.runUrlCmd2(DEV_ID, 0, "omass://start");
        pumpUntil(() -> false, 4000);
        int sent = device.receivedStartingWith("190D0600000A0004").size();
        assertTrue("sent " + sent, sent >= 2 && sent <= 6);
    }

    @Test
    public void deviceEventsReachTheApp() throws Exception {
        OhaApi api = connectByTap();
        // the connect loop retries by itself a link lost within a second of connecting: PBOff later
        pumpUntil(() -> false, 1500);
        final List<String> cmds = new ArrayList<>();
        api.setCommandListener((cmd, args) -> cmds.add(cmd + ":" + args[0]));

        device.sendText("DEV:BTN1");
        pumpUntil(() -> !cmds.isEmpty(), 3000);
        assertEquals("[oha_api.runAppCmd:SDEV:BTN1]", cmds.toString());

        device.sendText("DEV:TIMEOUT");
        pumpUntil(() -> false, 500);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.syvimex.home.Home", started.getComponent().getClassName());

        device.sendText("DEV:PBOff");
        pumpUntil(() -> events.contains("out:" + DEV_ID), 5000);
        assertTrue(events.contains("out:" + DEV_ID));
    }

    /** The tap stored "connect": the link drops, the device stays away until the scan list forgets it
     *  (12 s unseen), and when it advertises again it is reconnected. */
    @Test
    public void dropAndAutoReconnect() throws Exception {
        OhaApi api = connectByTap();
        // the connect loop retries by itself a link lost within a second of connecting: drop later
        pumpUntil(() -> false, 1500);
        device.dropLink();
        pumpUntil(() -> events.size() > 1, 5000);
        assertEquals("out:" + DEV_ID, events.get(1));

        ((BluetoothMultiCtrl.DeviceInfo) list.getAdapter().getItem(0)).lastSeenTime -= 13000; // away 13 s
        pumpUntil(() -> list.getAdapter().getCount() == 0, 3000);
        assertTrue(device.advertise(adapter));
        pumpUntil(() -> events.size() > 2, 15000);
        assertEquals("in:" + DEV_ID + ":oMass:http://www.vendor.example/OHA/omass", events.get(2));
        assertEquals(1, api.getDevices().size());
    }

    /** A write the controller fails, here to a device it doesn't know, returns -1, not the last result. */
    @Test
    public void failedWriteReturnsMinusOne() throws Exception {
        BluetoothApi bt = new BluetoothApi(activity);
        FutureTask<Integer> write = new FutureTask<>(() -> bt.writeCommand(0x7654321, new byte[]{0x19, 0x05}));
        new Thread(write).start();
        assertEquals(-1, (int) write.get(5, TimeUnit.SECONDS));
        bt.stop();
    }

    /** After stop the write executor refuses tasks: a write from a worker returns, freeing the shared lock. */
    @Test
    public void writeAfterStopReturns() throws Exception {
        BluetoothApi bt = new BluetoothApi(activity);
        bt.stop();
        for (int i = 0; i < 2; i++) {
            FutureTask<Integer> write = new FutureTask<>(() -> bt.writeCommand(DEV_ID, new byte[]{0x19, 0x05}));
            new Thread(write).start();
            write.get(3, TimeUnit.SECONDS);
        }
    }

    @Test
    public void deviceIdIsTheLastSevenHexDigitsOfTheMac() {
        BluetoothApi api = new BluetoothApi(activity);
        assertEquals(0xCDDEEFF, api.getDeviceId("AA:BB:CC:DD:EE:FF"));
        assertEquals(0x1020304, api.getDeviceId("00:00:01:02:03:04"));
        assertEquals(-1, api.getDeviceId("AA:BB:CC:DD:EE:GG"));
    }
}
