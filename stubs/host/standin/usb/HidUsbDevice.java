package standin.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the oMass USB HID device and the O-Link sub-device behind it (not the maker's
 * firmware), on Robolectric's USB shadows (use with ShadowHidUsbManager,
 * ShadowHidUsbDeviceConnection and ShadowHidUsbRequest in @Config(shadows = ...)).
 *
 * Device: vendor 0x22F5, product 0x7168, one HID interface with an 8-byte interrupt IN endpoint.
 * - SET_REPORT (0x21, 0x09, Feature): every report is recorded (received()). Read commands queue
 *   the GET_REPORT answers: 0103 URL, 0106 model, 1908 firmware, 1901 customer text (each as
 *   8-byte reports [index, 7 ASCII bytes], the text ended by 0x00), 0104 UUID (one 9-byte report
 *   [8, 8 bytes]), 190C status ([19 0C running strength 0...]). 1905/190D set the output state.
 *   An O-Link frame (FF FE, size = payload length) is answered on the interrupt pipe.
 * - GET_REPORT (0xA1, 0x01, Feature): the next queued answer, else zeros.
 * - Interrupt IN: O-Link replies "FF FD size [~size] pktId data ckL ckH" (data = model or URL
 *   text + 0x00 for the reads 01 06 / 01 03), and while a sub-device is plugged a connection
 *   control packet "FF FC 00 00 state 00 00" every 200 ms with a rolling state (0..63).
 *   Robolectric's UsbRequest hands a report to the app once the next one arrives; the periodic
 *   control packets push replies through.
 */
public class HidUsbDevice {
	public static final int VENDOR_ID = 0x22F5;
	public static final int PRODUCT_ID = 0x7168;
	private static final int CTRL_PERIOD_MS = 200;
	private static final Map<String, HidUsbDevice> devices = new ConcurrentHashMap<String, HidUsbDevice>();

	public final UsbDevice device;
	public String model = "oMass";
	public String url = "http://www.vendor.example/OHA/omass";
	public String firmware = "1.06";
	public String customerInfo = "";
	public byte[] uuid = new byte[]{0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
	/** Whether the "user" allows access when the app asks for permission. */
	public boolean grantOnRequest = true;

	private final List<byte[]> received = new ArrayList<byte[]>();
	private final LinkedList<byte[]> featureReplies = new LinkedList<byte[]>();
	private int failingSetReports = 0;
	private boolean running = false;
	private int strength = 0;
	private int permissionRequests = 0;

	private volatile UsbDeviceConnection connection;
	private final LinkedBlockingQueue<byte[]> interruptOut = new LinkedBlockingQueue<byte[]>();
	private volatile Thread interruptThread;
	private volatile String subModel = null;
	private volatile String subUrl = null;
	private int linkState = 0;

	public HidUsbDevice(String name) {
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10);
		UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
		hid.setEndpoints(new Parcelable[]{in});
		UsbConfiguration config = new UsbConfiguration(1, "default", 0x80, 50);
		config.setInterfaces(new Parcelable[]{hid});
		device = new UsbDevice.Builder(name, VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Maker", "oMass", "1.00",
				new UsbConfiguration[]{config}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
	}

	static HidUsbDevice forName(String name) {
		return devices.get(name);
	}

	private static ShadowUsbManager usbShadow(Context ctx) {
		return Shadow.extract(ctx.getSystemService(Context.USB_SERVICE));
	}

	/**
	 * Plugs the device in: it is listed by UsbManager (without permission) and ATTACHED is sent. A
	 * device just plugged in has no answers left from before it was pulled out.
	 */
	public void attach(Context ctx) {
		synchronized (this) {
			featureReplies.clear();
		}
		devices.put(device.getDeviceName(), this);
		usbShadow(ctx).addOrUpdateUsbDevice(device, false);
		ctx.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/** Pulls the device out: no longer listed, DETACHED is sent, the interrupt pipe stops. */
	public void detach(Context ctx) {
		usbShadow(ctx).removeUsbDevice(device);
		devices.remove(device.getDeviceName());
		stopInterrupts();
		ctx.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	public void plugSubDevice(String model, String url) {
		subUrl = url;
		subModel = model;
	}

	public void unplugSubDevice() {
		subModel = null;
	}

	/** The next n SET_REPORT transfers transfer nothing (return 0). */
	public synchronized void failNextSetReports(int n) {
		failingSetReports = n;
	}

	/** Copies of the SET_REPORT payloads received so far. */
	public synchronized List<byte[]> received() {
		return new ArrayList<byte[]>(received);
	}

	/** The received reports as upper-case hex. */
	public synchronized List<String> receivedHex() {
		List<String> out = new ArrayList<String>();
		for (byte[] b : received) {
			out.add(hex(b));
		}
		return out;
	}

	public synchronized int permissionRequests() {
		return permissionRequests;
	}

	synchronized void onPermissionRequested() {
		permissionRequests++;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized int strength() {
		return strength;
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}

	/** Called by ShadowHidUsbManager when the app opens the device. */
	void onOpened(UsbDeviceConnection c) {
		connection = c;
		stopInterrupts();
		interruptThread = new Thread(this::runInterrupts, "HidUsbDevice-interrupt");
		interruptThread.setDaemon(true);
		interruptThread.start();
	}

	private void stopInterrupts() {
		Thread t = interruptThread;
		interruptThread = null;
		if (t != null) {
			t.interrupt();
		}
	}

	/** Called by ShadowHidUsbDeviceConnection for every control transfer. */
	synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
		if (requestType == 0x21 && request == 0x09 && (value >> 8) == 0x03) {
			if (failingSetReports > 0) {
				failingSetReports--;
				return 0;
			}
			byte[] report = Arrays.copyOf(buffer, length);
			received.add(report);
			onSetReport(report);
			return length;
		}
		if (requestType == 0xA1 && request == 0x01 && (value >> 8) == 0x03) {
			Arrays.fill(buffer, 0, length, (byte) 0);
			byte[] reply = featureReplies.poll();
			if (reply != null) {
				System.arraycopy(reply, 0, buffer, 0, Math.min(length, reply.length));
			}
			return length;
		}
		return -1;
	}

	private void onSetReport(byte[] r) {
		int c0 = r[0] & 0xFF;
		int c1 = r.length > 1 ? r[1] & 0xFF : 0;
		if (c0 == 0xFF && c1 == 0xFE) {
			onOLinkFrame(r);
		} else if (c0 == 0x01 && c1 == 0x03) {
			queueText(url);
		} else if (c0 == 0x01 && c1 == 0x06) {
			queueText(model);
		} else if (c0 == 0x19 && c1 == 0x08) {
			queueText(firmware);
		} else if (c0 == 0x19 && c1 == 0x01) {
			queueText(customerInfo);
		} else if (c0 == 0x01 && c1 == 0x04) {
			byte[] reply = new byte[9];
			reply[0] = 8;
			System.arraycopy(uuid, 0, reply, 1, 8);
			featureReplies.add(reply);
		} else if (c0 == 0x19 && c1 == 0x0C) {
			featureReplies.add(new byte[]{0x19, 0x0C, (byte) (running ? 1 : 0), (byte) strength, 0, 0, 0, 0});
		} else if (c0 == 0x19 && (c1 == 0x0D || c1 == 0x05)) {
			strength = r[2] & 0xFF;
			running = strength != 0;
		}
	}

	private void queueText(String text) {
		byte[] bytes = (text + "\0").getBytes();
		for (int i = 0, n = 0; i < bytes.length; i += 7, n++) {
			byte[] report = new byte[8];
			report[0] = (byte) n;
			System.arraycopy(bytes, i, report, 1, Math.min(7, bytes.length - i));
			featureReplies.add(report);
		}
	}

	/**
	 * "FF FE L H [~ ~] pktId payload ckL ckH" where L H is the payload length; the payload is
	 * [cmd, sub]: 01 06 reads the sub-device's model, 01 03 its URL.
	 */
	private void onOLinkFrame(byte[] f) {
		int n = (f[2] & 0xFF) | (f[3] & 0xFF) << 8;
		int pos = n > 32 ? 6 : 4;
		if (n < 0 || pos + 1 + n > f.length) {
			return;
		}
		byte pktId = f[pos];
		byte[] payload = Arrays.copyOfRange(f, pos + 1, pos + 1 + n);
		String model = subModel;
		if (model == null || payload.length < 2 || payload[0] != 0x01) {
			return;
		}
		String text = payload[1] == 0x06 ? model : payload[1] == 0x03 ? subUrl : null;
		if (text == null) {
			return;
		}
		queueInterrupt(oLinkPacket(0xFD, pktId, (text + "\0").getBytes()));
	}

	/** An O-Link packet as the device sends it: size is the data length. */
	public static byte[] oLinkPacket(int type, byte pktId, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xFF);
		out.write(type);
		out.write(data.length & 0xFF);
		out.write(data.length >> 8);
		if (data.length > 32) {
			out.write(~data.length & 0xFF);
			out.write(~(data.length >> 8) & 0xFF);
		}
		out.write(pktId);
		out.write(data, 0, data.length);
		int sum = 0;
		for (byte b : data) {
			sum = (sum + (b & 0xFF)) & 0xFFFF;
		}
		int ck = (0x10000 - sum) & 0xFFFF;
		out.write(ck & 0xFF);
		out.write(ck >> 8);
		return out.toByteArray();
	}

	private void queueInterrupt(byte[] bytes) {
		for (int i = 0; i < bytes.length; i += 8) {
			interruptOut.add(Arrays.copyOfRange(bytes, i, i + 8));
		}
	}

	private void runInterrupts() {
		long nextCtrl = 0;
		try {
			while (Thread.currentThread() == interruptThread) {
				byte[] report = interruptOut.poll(20, TimeUnit.MILLISECONDS);
				if (report == null && subModel != null && System.currentTimeMillis() >= nextCtrl) {
					nextCtrl = System.currentTimeMillis() + CTRL_PERIOD_MS;
					linkState = (linkState + 1) & 0x3F;
					report = Arrays.copyOf(oLinkPacket(0xFC, (byte) linkState, new byte[0]), 8);
				}
				if (report != null) {
					send(report);
				}
			}
		} catch (InterruptedException e) {
			// unplugged
		}
	}

	private void send(byte[] report) throws InterruptedException {
		ShadowUsbDeviceConnection pipe = Shadow.extract(connection);
		while (Thread.currentThread() == interruptThread) {
			try {
				pipe.writeIncomingData(report);
				return;
			} catch (IllegalStateException e) {
				// the app has not queued its interrupt request yet
				Thread.sleep(10);
			}
		}
	}
}
