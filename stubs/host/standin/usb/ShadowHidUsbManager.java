package standin.usb;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the system's USB service side of UsbManager (not the app's code): Robolectric's
 * ShadowUsbManager plus the permission dialog and the binding of an opened connection to its
 * HidUsbDevice. requestPermission answers like the system after the user's choice
 * (HidUsbDevice.grantOnRequest): it grants or not and sends the app's PendingIntent with
 * EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
 */
@Implements(UsbManager.class)
public class ShadowHidUsbManager extends ShadowUsbManager {

	@Resetter
	public static void reset() {
		ShadowUsbManager.reset();
	}

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		HidUsbDevice standIn = HidUsbDevice.forName(device.getDeviceName());
		boolean granted = standIn != null && standIn.grantOnRequest;
		if (standIn != null) {
			standIn.onPermissionRequested();
		}
		if (granted) {
			grantPermission(device);
		}
		Intent result = new Intent()
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, result);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	@Override
	protected UsbDeviceConnection openDevice(UsbDevice device) {
		UsbDeviceConnection connection = super.openDevice(device);
		HidUsbDevice standIn = HidUsbDevice.forName(device.getDeviceName());
		if (connection != null && standIn != null) {
			ShadowHidUsbDeviceConnection shadow = Shadow.extract(connection);
			shadow.device = standIn;
			standIn.onOpened(connection);
		}
		return connection;
	}
}
