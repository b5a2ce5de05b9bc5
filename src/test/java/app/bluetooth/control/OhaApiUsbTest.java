/*
 * Tests OhaApi's USB path from attach to detach, for a HidUsbDevice that can carry a sub-device.
 * Each CommandSink callback is logged as a string, which waitFor polls for: onDetail as plugIn,
 * onCode as plugOut, onText as error, onRequest as subPlugIn and onSend as subPlugOut. Every test
 * ends with onDestroy, so the device count starts at zero in the next one.
 */
package app.bluetooth.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.syvimex.oha_api.API.CommandSink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.usb.HidUsbDevice;
import standin.usb.ShadowHidUsbDeviceConnection;
import standin.usb.ShadowHidUsbManager;
import standin.usb.ShadowHidUsbRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHidUsbManager.class, ShadowHidUsbDeviceConnection.class, ShadowHidUsbRequest.class})
public class OhaApiUsbTest {
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private Activity activity;
	private OhaApi api;
	private HidUsbDevice dev;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		dev = new HidUsbDevice("/dev/bus/usb/001/003");
		api = new OhaApi(activity);
		api.setDeviceListener(new CommandSink() {
			public void onCode(int devId) { events.add("plugOut:" + devId); }
			public void onText(int devId, String message) { events.add("error:" + message); }
			public void onFlag(int devIndex, boolean state) { }
			public void onDetail(int devId, String model, String version, String url) { events.add("plugIn:" + model + ":" + url); }
			public void onRequest(String model, String version, String url, String a1, String a2, String a3) { events.add("subPlugIn:" + model + ":" + url); }
			public void onSend(String model, String version, String url) { events.add("subPlugOut:" + model); }
		});
	}

	@After
	public void tearDown() {
		api.onDestroy();
	}

	// Counts only the 10 ms sleeps against ms, so the real wait is longer by the time spent idling
	// the looper.
	private void waitFor(Callable<Boolean> condition, long ms) throws Exception {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out; events=" + events + ", frames=" + dev.receivedHex());
	}

	@Test
	public void usbDeviceAndItsOLinkSubDeviceArePluggedInAndOut() throws Exception {
		// The sub-device is set up before attach and is reported later, after the host's plugIn.
		dev.plugSubDevice("&oMass", "http://www.vendor.example/OHA/oMass");
		dev.attach(activity);
		// The host's url ends in lower-case omass, while the sub-device keeps the case it was
		// given.
		waitFor(() -> events.contains("plugIn:oMass:http://www.vendor.example/OHA/omass"), 5000);
		int id = dev.device.getDeviceId();
		// runUrlCmd2 answers OK at once; the frame reaches the device later, so the next step
		// waits for it.
		assertEquals("OK", api.runUrlCmd2(id, 0, "omass://start_direct"));
		waitFor(() -> dev.receivedHex().contains("190D050000D00700"), 3000);

		waitFor(() -> events.contains("subPlugIn:&oMass:http://www.vendor.example/OHA/oMass"), 8000);
		dev.unplugSubDevice();
		waitFor(() -> events.contains("subPlugOut:&oMass"), 6000);

		dev.detach(activity);
		waitFor(() -> events.contains("plugOut:" + id), 3000);
		// After plugOut the API no longer counts the device.
		assertEquals(0, api.getDeviceCount());
	}

	// Only the host is detached, without unplugSubDevice; its sub-device must still be reported
	// out by the time plugOut arrives.
	@Test
	public void detachingTheHostTakesItsSubDeviceOut() throws Exception {
		dev.plugSubDevice("&oMass", "http://www.vendor.example/OHA/oMass");
		dev.attach(activity);
		waitFor(() -> events.contains("subPlugIn:&oMass:http://www.vendor.example/OHA/oMass"), 8000);
		dev.detach(activity);
		waitFor(() -> events.contains("plugOut:" + dev.device.getDeviceId()), 3000);
		assertTrue(events.contains("subPlugOut:&oMass"));
		assertEquals(0, api.getDeviceCount());
	}
}
