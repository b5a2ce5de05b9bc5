package standin.usb;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the kernel side of a USB connection (not the app's code): Robolectric's
 * ShadowUsbDeviceConnection with control transfers answered by the HidUsbDevice that the
 * connection was opened for (see ShadowHidUsbManager). Without a device, transfers fail (-1).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowHidUsbDeviceConnection extends ShadowUsbDeviceConnection {
	volatile HidUsbDevice device;

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		HidUsbDevice d = device;
		return d == null ? -1 : d.controlTransfer(requestType, request, value, index, buffer, length);
	}

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
		HidUsbDevice d = device;
		if (d == null) {
			return -1;
		}
		byte[] part = new byte[length];
		System.arraycopy(buffer, offset, part, 0, length);
		int rv = d.controlTransfer(requestType, request, value, index, part, length);
		System.arraycopy(part, 0, buffer, offset, length);
		return rv;
	}
}
