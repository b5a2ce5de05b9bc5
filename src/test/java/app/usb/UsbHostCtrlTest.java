package app.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.usb.HidUsbDevice;
import standin.usb.ShadowHidUsbDeviceConnection;
import standin.usb.ShadowHidUsbManager;
import standin.usb.ShadowHidUsbRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHidUsbManager.class, ShadowHidUsbDeviceConnection.class, ShadowHidUsbRequest.class})
public class UsbHostCtrlTest {
	private UsbHostCtrl ctrl;

	@After
	public void tearDown() {
		ctrl.stop();
	}

	/**
	 * The attach watch asks for permission 500 ms after it saw the device; if the attach broadcast
	 * got it meanwhile, that ask sends nothing and must not hold up the next device's request.
	 */
	@Test
	public void askingForADeviceThatHasPermissionDoesNotBlockTheNextRequest() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ctrl = new UsbHostCtrl(activity, HidUsbDevice.VENDOR_ID, HidUsbDevice.PRODUCT_ID, null);
		ctrl.start2();
		HidUsbDevice dev = new HidUsbDevice("/dev/bus/usb/001/004");
		dev.attach(activity);
		ctrl.requestPermission(dev.device);
		shadowOf(Looper.getMainLooper()).idle();
		UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		assertEquals(1, dev.permissionRequests());
		// the late ask of the watch
		ctrl.requestPermission(dev.device);
		shadowOf(Looper.getMainLooper()).idle();

		dev.detach(activity);
		dev.attach(activity);
		shadowOf(Looper.getMainLooper()).idle();
		ctrl.requestPermission(dev.device);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, dev.permissionRequests());
		assertTrue(usb.hasPermission(dev.device));
	}
}
