package standin.usb;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the platform's native part of UsbDevice (not the app's code): as on a phone, a
 * device's id comes from its name /dev/bus/usb/BBB/AAA as bus * 1000 + address (0 for another
 * name); Robolectric has no native part, so every device had id 0.
 */
@Implements(UsbDevice.class)
public class ShadowHidUsbDevice {

	@Implementation
	protected static int native_get_device_id(String name) {
		String[] parts = name.split("/");
		try {
			return Integer.parseInt(parts[4]) * 1000 + Integer.parseInt(parts[5]);
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
