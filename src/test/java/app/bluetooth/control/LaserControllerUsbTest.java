/*
 * Drives LaserController against a HidUsbDevice under Robolectric, with the USB manager,
 * connection and request classes replaced by shadows. setUp turns on the USB host feature, builds
 * the controller and registers two listeners. Both listeners turn each callback into a string in
 * one shared events list. Each test then attaches the device and polls until an expected event or
 * last received frame shows up, and asserts on that. The device records every frame it is sent as
 * hex, so each command's effect is checked by the exact bytes that arrived.
 */
package app.bluetooth.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Looper;

import com.syvimex.oha_api.API.UsbCallback;
import com.syvimex.oha_api.oMass.ResultListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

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
public class LaserControllerUsbTest {
	// Synchronized because waitFor reads it while the controller's callbacks add to it; entries
	// look like "prefix:value" and the tests match on whole strings.
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private Application app;
	private LaserController laser;
	private HidUsbDevice dev;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		dev = new HidUsbDevice("/dev/bus/usb/001/002");
		laser = new LaserController(app);
		// The prefixes name what the tests expect each callback to mean, not the callback itself:
		// onWarning is logged as certified, onError as detached and onInfo as ready.
		laser.setStatusListener(new UsbCallback() {
			public void onState(boolean running) { events.add("state:" + running); }
			public void onMessage(String title, String message) { events.add("message:" + message); }
			public void onWarning(int id, String model) { events.add("certified:" + model); }
			public void onError(int id, String model) { events.add("detached:" + model); }
			public void onInfo(int id, String model) { events.add("ready:" + model); }
			public void onBytes(int id, byte[] data) { }
			public void onUsbData(UsbDevice d, UsbInterface i, UsbEndpoint e, byte[] data) { }
		});
		// Logs code and detail only; a setFeature failure arrives here with the device id as code,
		// and a time command with the time as code.
		laser.setEventListener(new ResultListener() {
			public void notify(int code, String text, String detail, boolean a, boolean b, boolean c) {
				events.add("event:" + code + ":" + detail);
			}
		});
	}

	@After
	public void tearDown() {
		// Shutdown then reset after every test, failed ones included, so a controller left running
		// does not carry into the next test.
		laser.shutdown();
		laser.reset();
	}

	// Up to 500 rounds of running queued main-looper tasks, checking and sleeping 10 ms, so at
	// least about 5 s pass before it fails with the events and frames seen so far.
	private void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out; events=" + events + ", frames=" + dev.receivedHex());
	}

	private void waitForEvent(final String event) throws Exception {
		waitFor(() -> events.contains(event));
	}

	// Only the newest frame counts, so a match that was followed by another frame does not end the
	// wait.
	private void waitForLastFrame(final String hex) throws Exception {
		waitFor(() -> {
			List<String> frames = dev.receivedHex();
			return !frames.isEmpty() && frames.get(frames.size() - 1).equals(hex);
		});
	}

	// Returns the id the controller uses to address this device in commands; the wait ends only
	// after the ready event.
	private int certify() throws Exception {
		dev.attach(app);
		waitForEvent("ready:oMass");
		return dev.device.getDeviceId();
	}

	@Test
	public void attachedDeviceIsPermittedCertifiedDrivenAndDetached() throws Exception {
		int id = certify();
		assertEquals(1, dev.permissionRequests());
		// The certified event must come before the ready event.
		assertTrue(events.indexOf("certified:oMass") < events.indexOf("ready:oMass"));
		assertEquals("1.06", laser.getVersionText());

		// The olaser: commands and the short runCommand strings reach the same device.
		laser.handleLaserCommand(id, "olaser:poweron", false);
		waitForLastFrame("190D4000001E0000");
		assertTrue(dev.isRunning());
		laser.runCommand(id, "str_8");
		waitForLastFrame("190D1B00001E0000");
		laser.runCommand(id, "freq_3");
		waitForLastFrame("190D1B00009B0200");
		laser.runCommand(id, "width_5");
		waitForLastFrame("190D1B00009B0205");
		// Stop sends a frame of zeros after the header and leaves the device not running.
		laser.runCommand(id, "stop");
		waitForLastFrame("190D000000000000");
		assertFalse(dev.isRunning());

		// Start resends the settings from before the stop, so the frame equals the one seen before
		// stop.
		laser.runCommand(id, "start");
		waitForLastFrame("190D1B00009B0205");
		laser.handleLaserCommand(id, "olaser:time:120", false);
		laser.handleLaserCommand(id, "olaser:poweroff", false);
		waitForLastFrame("190D000000000000");
		// The time command is reported with the time as code and the command name as detail.
		assertTrue(events.contains("event:120:olaser:time"));

		dev.detach(app);
		waitForEvent("detached:oMass");
	}

	@Test
	public void slowStartClimbsThroughTheLevelTable() throws Exception {
		int id = certify();
		laser.runCommand(id, "str_3");
		laser.runCommand(id, "start_slowUp");
		// The waited frame ends a climb; the three frames before it are checked in order.
		waitForLastFrame("190D0C0000D00700");
		List<String> frames = dev.receivedHex();
		assertEquals("190D050000D00700", frames.get(frames.size() - 4));
		assertEquals("190D080000D00700", frames.get(frames.size() - 3));
		assertEquals("190D0A0000D00700", frames.get(frames.size() - 2));
	}

	@Test
	public void startWithTimeSendsTheRunPeriod() throws Exception {
		int id = certify();
		laser.runCommand(id, "start_2_3_4_direct_600");
		// The run-period frame comes last, right after the settings frame built from the start
		// arguments.
		waitForLastFrame("190E015802000000");
		List<String> frames = dev.receivedHex();
		assertEquals("190D0A00009B0204", frames.get(frames.size() - 2));
	}

	@Test
	public void featureReportIsRetriedThreeTimesThenReported() throws Exception {
		int id = certify();
		byte[] frame = new byte[]{0x19, 0x0B, 50, 60, 70, 0, 0, 0};
		// Two failures then a success: sendData returns the 8 bytes written.
		dev.failNextSetReports(2);
		assertEquals(8, laser.sendData(id, frame));
		// Three failures use up the attempts: sendData returns -1 and a setFeature fail event is
		// sent.
		dev.failNextSetReports(3);
		assertEquals(-1, laser.sendData(id, frame));
		assertTrue(events.toString(), events.get(events.size() - 1).startsWith("event:" + id + ":setFeature fail"));
		assertEquals("190B323C46000000", dev.receivedHex().get(dev.receivedHex().size() - 1));
	}

	@Test
	public void deviceWithBadModelIsNotCertified() throws Exception {
		// An empty model must fail certification and never reach ready.
		dev.model = "";
		dev.attach(app);
		waitFor(() -> events.toString().contains("USB certification fail"));
		assertFalse(events.contains("ready:"));
	}

	// A second device on another bus path that fails certification must not disturb the first when
	// it is pulled out.
	@Test
	public void pullingAnUncertifiedSecondDeviceKeepsTheFirstOneRunning() throws Exception {
		int id = certify();
		laser.runCommand(id, "start");
		waitForLastFrame("190D050000D00700");
		HidUsbDevice other = new HidUsbDevice("/dev/bus/usb/001/003");
		other.model = "";
		other.attach(app);
		waitFor(() -> events.toString().contains("USB certification fail"));
		other.detach(app);
		waitForEvent("detached:oMass");
		laser.runCommand(id, "str_8");
		waitForLastFrame("190D1B0000D00700");
		assertTrue(dev.isRunning());
	}

	@Test
	public void refusedPermissionIsShownAndNothingIsOpened() throws Exception {
		// With permission refused, the controller shows a toast and sends the device no frame.
		dev.grantOnRequest = false;
		dev.attach(app);
		waitFor(() -> "Error!! Usb permission is not allowed.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dev.received().isEmpty());
	}

	@Test
	public void commandsOutOfRangeAreRejectedBeforeReachingTheDevice() throws Exception {
		// Bad values and malformed commands; id 5 names no attached device, so rejection must
		// happen before any lookup or send.
		String[] bad = {"str_16", "str_-1", "freq_16", "width_16", "str1905_101", "freq1905_2001", "width1905_33",
				"start_16_0_0_direct_0", "start_0_0_0_fast_0", "param_101_100_10", "param_50_2001_10", "param_50_100_33",
				"adjustParam_4_50", "opmode_4", "dual_maybe", "stop_now"};
		for (String cmd : bad) {
			try {
				laser.runCommand(5, cmd);
				// fail throws an AssertionError, an Error rather than an Exception, so the catch
				// below does not swallow it.
				fail(cmd + " was accepted");
			} catch (Exception expected) {
				// rejected
			}
		}
		assertTrue(dev.received().isEmpty());
	}
}
