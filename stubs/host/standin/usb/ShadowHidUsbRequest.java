package standin.usb;

import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;

/**
 * Stand-in for the kernel side of an interrupt request (not the app's code): Robolectric's
 * ShadowUsbRequest, except that, like the platform, a queued request fills the buffer from its
 * start whatever its position (the platform's queue writes the array from offset 0 and leaves
 * the position at the bytes read). Robolectric's shadow appends at the position instead, which
 * overflows a reused 8-byte buffer.
 */
@Implements(UsbRequest.class)
public class ShadowHidUsbRequest extends ShadowUsbRequest {

	@Implementation
	@Override
	protected boolean queue(ByteBuffer buffer, int length) {
		buffer.clear();
		return super.queue(buffer, length);
	}
}
