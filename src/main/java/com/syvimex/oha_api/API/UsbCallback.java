/*
 * Callbacks for USB link events: connection state, messages, coded warnings, errors and info, raw
 * bytes, and data tagged with its device, interface and endpoint.
 */
package com.syvimex.oha_api.API;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public interface UsbCallback {
    void onState(boolean connected);

    void onMessage(String title, String message);

    void onWarning(int code, String text);

    void onError(int code, String text) throws Exception;

    void onInfo(int code, String text);

    void onBytes(int code, byte[] data);

    void onUsbData(UsbDevice device, UsbInterface iface, UsbEndpoint endpoint, byte[] data);
}
