/*
 * Callback interface for Bluetooth adapter state changes and discovered devices.
 */
package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothCallback {
    void onStateChanged(boolean enabled);
    void onDeviceFound(BluetoothDevice device);


}
