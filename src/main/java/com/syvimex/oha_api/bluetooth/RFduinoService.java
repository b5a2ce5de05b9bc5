/*
 * Android Service bound through an empty LocalBinder. It holds an RFduino GATT connection and its
 * service, builds a GATT callback that turns connection, discovery and characteristic events into
 * app-local broadcasts, and closes the connection when unbound. In that callback, connecting
 * starts service discovery. Successful discovery enables notifications on the receive
 * characteristic and announces a connection. Incoming or read characteristic values are forwarded
 * as data broadcasts.
 */
package com.syvimex.oha_api.bluetooth;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.syvimex.oha_api.API.Defaults;

import java.util.UUID;

/**
 * Bound locally; forwards RFduino GATT events as broadcasts that only this app's package receives,
 * and only when it holds the BLUETOOTH permission.
 */
@TargetApi(18)
public class RFduinoService extends Service {
    private final static String TAG = RFduinoService.class.getSimpleName();

    /**
     * toUuid keeps the low 16 bits of the value and expands them into a full UUID using
     * BleScanParser.uuidFormat.
     */
    public final static UUID SERVICE_UUID =           BleScanParser.toUuid(0x2220);
    public final static UUID CHARACTERISTIC_UUID =    BleScanParser.toUuid(0x2221);

    static {
        BleScanParser.toUuid(0x2222);
        BleScanParser.toUuid(0x2223);
    }

    /**
     * The descriptor of the receive characteristic that gets the enable-notification value written
     * to it.
     */
    public static final UUID DESCRIPTOR_UUID =        BleScanParser.toUuid(0x2902);

    private BluetoothGatt gatt;
    /**
     * Set in onServicesDiscovered, and only after a successful discovery.
     */
    private BluetoothGattService gattService;

    private final IBinder binder;


    // The callback is created but never handed to a connection.
    {
        // Events pass through in order: connected, then discoverServices, then
        // onServicesDiscovered, which enables notifications and broadcasts ACTION_CONNECTED; later
        // value changes become ACTION_DATA_AVAILABLE.
        new BluetoothGattCallback() {
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                if ( Defaults.debugLog){
                    Log.i(TAG,"Bluetooth :onReadRemoteRssi"+ rssi);
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                    int newState) {
                // discoverServices only starts discovery, and its boolean result is logged; the
                // result arrives later in onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "Bluetooth :Connected to RFduino.");
                    Log.i(TAG, "Bluetooth :Attempting to start service discovery:" +
                            gatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "Bluetooth :Disconnected from RFduino.");
                    broadcastAction("com.rfduino.ACTION_DISCONNECTED");
                } else if (newState == BluetoothAdapter.STATE_TURNING_OFF) {
                    Log.i(TAG, "Bluetooth :BluetoothAdapter.STATE_TURNING_OFF from RFduino.");
                    broadcastAction("com.rfduino.ACTION_DISCONNECTED");
                }

                if ( Defaults.debugLog){
                    Log.i(TAG,"Bluetooth :BluetoothGattCallback newState :"+ newState);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // A failed discovery returns without any broadcast, so listeners never receive
                // ACTION_CONNECTED.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "onServicesDiscovered received: " + status);
                    return;
                }

                gattService = gatt.getService(SERVICE_UUID);
                // A device without the service also returns before any broadcast.
                if (gattService == null) {
                    Log.e(TAG, "Bluetooth :OHA GATT service not found!");
                    return;
                }

                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(CHARACTERISTIC_UUID);
                // A missing characteristic or descriptor is only logged; ACTION_CONNECTED is still
                // sent below, but no notifications will arrive.
                if (characteristic == null) {
                    Log.e(TAG, "RFduino receive characteristic not found!");
                } else {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
                    if (descriptor == null) {
                        Log.e(TAG, "Bluetooth :RFduino receive config descriptor not found!");
                    } else {
                        // Both steps are needed: setCharacteristicNotification enables delivery on
                        // the phone, and the descriptor write asks the peripheral to send
                        // notifications.
                        gatt.setCharacteristicNotification(characteristic, true);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }

                broadcastAction("com.rfduino.ACTION_CONNECTED");
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                broadcastCharacteristic("com.rfduino.ACTION_DATA_AVAILABLE", characteristic);
                if ( Defaults.debugLog){
                    Log.i(TAG,"Bluetooth :onCharacteristicChanged");
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Failed reads are dropped without a broadcast.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastCharacteristic("com.rfduino.ACTION_DATA_AVAILABLE", characteristic);
                }
            }
        };
    }

    /**
     * The intent carries only the action and no extras.
     */
    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent, "android.permission.BLUETOOTH");
    }

    /**
     * Values from any characteristic other than CHARACTERISTIC_UUID are dropped. The extra holds
     * the characteristic's raw value bytes.
     */
    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        if (CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            Intent intent = new Intent(action);
            intent.putExtra("com.rfduino.EXTRA_DATA", characteristic.getValue());
            intent.setPackage(getPackageName());
            sendBroadcast(intent, "android.permission.BLUETOOTH");
        }
    }

    public class LocalBinder extends Binder {
    }

    public RFduinoService() {
        super();
        binder = new LocalBinder();
    }

    /**
     * Setting gatt to null after close makes repeated calls return early.
     */
    public void closeGatt() {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Closes the GATT connection when clients unbind, before returning the superclass result.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        closeGatt();
        return super.onUnbind(intent);
    }
}
