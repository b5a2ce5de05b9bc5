package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;

import com.syvimex.oha_api.bluetooth.OhaBluetoothService;

import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * STAND-IN, not app code: a Bluetooth LE massage device ("oMass", RFduino-style GATT) for
 * Robolectric's Bluetooth shadows. It advertises (flags, service 0x2220, manufacturer data with
 * company id 0xFFFF and its name) to the app's scan callbacks while not connected, and serves GATT
 * service 0x2220 with the notify characteristic 0x2221 (+ CCC 0x2902) and the write characteristic
 * 0x2222. Every frame written to 0x2222 is recorded (hex, upper case, in {@link #received}) and
 * echoed as [length]+frame; the reads 0103 (URL), 0104 (UUID), 0106 (model) and 190C (battery)
 * are answered from its fields. {@link #sendText} sends device notices such as "DEV:BTN1".
 */
public class OmassBleDevice {
	public static final UUID SERVICE_UUID = uuid16(0x2220);
	public static final UUID NOTIFY_UUID = uuid16(0x2221);
	public static final UUID CCC_UUID = uuid16(0x2902);
	public static final UUID WRITE_UUID = uuid16(0x2222);

	public final String mac;
	public final BluetoothDevice device;
	/** Advertised name (manufacturer data of company 0xFFFF). */
	public String name = "oMass";
	/** Answer to 0103; the app certifies only an empty URL or one starting with "http". */
	public String url = "http://www.vendor.example/OHA/omass";
	/** Answer to 0106; the app refuses an empty model. */
	public String model = "oMass";
	/** Answer to 0104: 8 binary bytes, read by the app as upper-case hex. */
	public byte[] uuid = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
	/** Battery voltage in mV for the 190C answer. */
	public int batteryMv = 3900;
	public int rssi = -40;
	/** false: the device stops echoing frames (the app then resends them). */
	public volatile boolean echo = true;
	/** Every frame the app wrote, as upper-case hex, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notifyChar;
	private volatile boolean connected;
	private final java.util.concurrent.ExecutorService radio = java.util.concurrent.Executors.newSingleThreadExecutor();

	public OmassBleDevice(BluetoothAdapter adapter, String mac) {
		this.mac = mac;
		// getRemoteDevice caches the instance, so connectGatt later runs on this one
		this.device = adapter.getRemoteDevice(mac);
		shadowOf(device).setGattConnectionInterceptor(g -> {
			BluetoothGattService s = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NOTIFY_UUID,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
			n.addDescriptor(new BluetoothGattDescriptor(CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
			// the shadow wants the WRITE property to accept writes
			BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(WRITE_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			s.addCharacteristic(n);
			s.addCharacteristic(w);
			shadowOf(g).addDiscoverableService(s);
			gatt = g;
			notifyChar = n;
			app = shadowOf(g).getGattCallback();
			shadowOf(g).setGattCallback(new Peer());
		});
	}

	/**
	 * Makes the app's OhaBluetoothService bindable under Robolectric (bindService returns it).
	 */
	public static OhaBluetoothService installService(Application application) {
		OhaBluetoothService svc = Robolectric.setupService(OhaBluetoothService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, OhaBluetoothService.class), svc.onBind(null));
		return svc;
	}

	public static UUID uuid16(int id) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
	}

	public byte[] advertisement() {
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		byte[] adv = new byte[3 + 4 + 4 + n.length];
		int i = 0;
		adv[i++] = 2; adv[i++] = 0x01; adv[i++] = 0x06;
		adv[i++] = 3; adv[i++] = 0x03; adv[i++] = 0x20; adv[i++] = 0x22;
		adv[i++] = (byte) (3 + n.length); adv[i++] = (byte) 0xFF; adv[i++] = (byte) 0xFF; adv[i++] = (byte) 0xFF;
		System.arraycopy(n, 0, adv, i, n.length);
		return adv;
	}

	/**
	 * One advertisement to every running scan of the adapter; none while connected (a real device
	 * stops advertising then). Returns whether a scan saw it.
	 */
	public boolean advertise(BluetoothAdapter adapter) {
		if (connected) return false;
		ScanResult r = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, System.nanoTime());
		boolean seen = false;
		for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
			cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
			seen = true;
		}
		return seen;
	}

	public boolean isConnected() {
		return connected;
	}

	/** Frames received whose hex starts with prefix (case-insensitive). */
	public List<String> receivedStartingWith(String prefix) {
		List<String> out = new ArrayList<>();
		synchronized (received) {
			for (String f : received)
				if (f.startsWith(prefix.toUpperCase(Locale.ROOT))) out.add(f);
		}
		return out;
	}

	/** A notice from the device, e.g. "DEV:BTN1", "DEV:TIMEOUT", "DEV:PBOff". */
	public void sendText(String text) {
		notifyApp(text.getBytes(StandardCharsets.US_ASCII));
	}

	/** The device drops the link (switched off, out of range). */
	public void dropLink() {
		connected = false;
		if (app != null) app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
	}

	private void notifyApp(byte[] value) {
		notifyChar.setValue(value);
		app.onCharacteristicChanged(gatt, notifyChar);
	}

	private void onFrame(byte[] frame) {
		StringBuilder hex = new StringBuilder();
		for (byte b : frame) hex.append(String.format("%02X", b & 0xFF));
		String h = hex.toString();
		received.add(h);
		if (!echo) return;
		// echo: [length] + frame
		byte[] copy = new byte[frame.length + 1];
		copy[0] = (byte) frame.length;
		System.arraycopy(frame, 0, copy, 1, frame.length);
		notifyApp(copy);
		if (h.startsWith("0103")) {
			sendString(url);
		} else if (h.startsWith("0106")) {
			sendString(model);
		} else if (h.startsWith("0104")) {
			byte[] r = new byte[uuid.length + 1];
			r[0] = (byte) uuid.length;
			System.arraycopy(uuid, 0, r, 1, uuid.length);
			notifyApp(r);
		} else if (h.startsWith("190C")) {
			int mv = batteryMv;
			notifyApp(new byte[]{0x08, 0x19, 0x0C, 0, 0, (byte) (mv >> 8), (byte) mv, 0, 0});
		}
	}

	/** Text answer: chunks of [count] + up to 19 bytes, ended by a 0x00. */
	private void sendString(String s) {
		byte[] text = s.getBytes(StandardCharsets.US_ASCII);
		byte[] all = new byte[text.length + 1];
		System.arraycopy(text, 0, all, 0, text.length);
		for (int pos = 0; pos < all.length; pos += 19) {
			int n = Math.min(19, all.length - pos);
			byte[] chunk = new byte[n + 1];
			chunk[0] = (byte) n;
			System.arraycopy(all, pos, chunk, 1, n);
			notifyApp(chunk);
		}
	}

	/** Stands between the shadow and the app's callback: sees the writes, forwards the rest. */
	private class Peer extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			connected = newState == BluetoothProfile.STATE_CONNECTED;
			// a real link comes up or goes down a little later, on the stack's thread, not inside
			// connect()/disconnect() (the shadow calls back at once, on the caller's thread)
			radio.execute(() -> app.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			app.onCharacteristicRead(g, ch, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			app.onCharacteristicWrite(g, ch, status);
			if (WRITE_UUID.equals(ch.getUuid()) && ch.getValue() != null) {
				final byte[] frame = ch.getValue().clone();
				// a real device answers a little later, not inside the write call
				radio.execute(() -> {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
					onFrame(frame);
				});
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorRead(g, d, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			app.onMtuChanged(g, mtu, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
			app.onReadRemoteRssi(g, value, status);
		}
	}
}
