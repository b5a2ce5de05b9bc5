/*
 * Callbacks for USB host status changes, device attach and detach, incoming endpoint data and
 * permission results.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public interface UsbHostListener {
    void onStatusChanged(int n);
    void onDeviceAttached(UsbDevice d);
    void onDeviceDetached(UsbDevice d);
    void onDataReceived(UsbDevice usbDevice, UsbInterface intf, UsbEndpoint epIn, byte[] data);
    void onPermissionResult(boolean granted);
}
