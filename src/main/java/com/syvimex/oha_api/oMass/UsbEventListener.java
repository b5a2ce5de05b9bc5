/*
 * Callback set for Android USB events: incoming data with its device, interface and endpoint,
 * permission results, attach and detach, status codes and device readiness.
 */
package com.syvimex.oha_api.oMass;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public interface UsbEventListener {
    void onDataReceived(UsbDevice device, UsbInterface usbInterface, UsbEndpoint endpoint, byte[] data);

    void onPermissionResult(boolean granted);

    void onDeviceAttached(UsbDevice device);

    void onDeviceDetached(UsbDevice device, String message);

    void onStatusChanged(int status);

    void onDeviceReady(UsbDevice device, String message);
}
