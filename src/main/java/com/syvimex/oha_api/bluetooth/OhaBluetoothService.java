/*
 * Keeps Bluetooth LE GATT connections to one or more devices inside a bound Android service, turns
 * on notifications for one characteristic, writes messages to another, and hands incoming bytes to
 * a listener or to app-local broadcasts. connect() opens a gatt. gattCallback then waits, starts
 * service discovery and, once notifications are enabled, adds the gatt to gattList, which the
 * write, lookup and disconnect methods search by address. isConnecting, activeGatt and
 * discoveringAddress are shared by connect(), the callback and the disconnect helpers so that
 * attempts do not overlap. Disconnect and close work is posted to the main thread, and
 * disconnectDeviceAndWait uses a semaphore with a 3-second timeout to finish cleanup after the
 * disconnect callback. initialize() must succeed before connect() or the disconnect methods act,
 * and setDataListener must be called before header-marked data arrives.
 */
package com.syvimex.oha_api.bluetooth;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Process;
import android.util.Log;

import com.syvimex.oha_api.API.Defaults;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
@TargetApi(18)
public class OhaBluetoothService extends Service {
    private final static String TAG = OhaBluetoothService.class.getSimpleName();

    /**
     * Service looked up after discovery; the notify and write characteristics are both fetched
     * from inside it.
     */
    public static final UUID SERVICE_UUID = BleScanParser.toUuid(0x2220);
    /**
     * Notifications are enabled on this characteristic in onServicesDiscovered, and
     * broadcastUpdate only assembles frames for values read from it.
     */
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = BleScanParser.toUuid(0x2221);
    /**
     * writeCharacteristic2 writes outgoing messages here with the no-response write type.
     */
    public static final UUID WRITE_CHARACTERISTIC_UUID = BleScanParser.toUuid(0x2222);

    static {
        BleScanParser.toUuid(0x2223);
    }

    /**
     * Its value is set to ENABLE_NOTIFICATION_VALUE and written, so that the peripheral starts
     * sending notifications for NOTIFY_CHARACTERISTIC_UUID.
     */
    public static final UUID DESCRIPTOR_UUID = BleScanParser.toUuid(0x2902);

    /**
     * Same 16-bit value as SERVICE_UUID, wrapped as a ParcelUuid.
     */
    public static final ParcelUuid SERVICE_PARCEL_UUID = BleScanParser.toParcelUuid(0x2220);

    ///////////////////////////////////////////////////////////////////////////
    //FOR read Async Control
    public static final class AsyncReader {
        /**
         * One lowest-priority looper thread shared by the whole process; posted tasks run one at a
         * time in order, so read results reach broadcastUpdate's frame state from this thread
         * only.
         */
        private static final HandlerThread readThread = new HandlerThread("oha_bt_AsyncHandlerRead", Process.THREAD_PRIORITY_LOWEST);
        private static final Handler readHandler ;
        static {
            // start() must come before getLooper(), which returns null for a thread that has not
            // been started.
            readThread.start();
            readHandler = new Handler(readThread.getLooper());
        }
        /**
         * Queues the runnable at the back of readThread's queue and returns at once.
         */
        public static void post(Runnable runnable){
            readHandler.post(runnable);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private BluetoothManager bluetoothManager;
    /**
     * Set by initialize(); connect(), clearGatt, disconnectDeviceAndWait and disconnectConnecting
     * all treat null as not initialized and return early.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Overwritten by both onServicesDiscovered and each writeCharacteristic2 call, so it holds the
     * service of whichever device was handled last.
     */
    private BluetoothGattService gattService;
    /**
     * Upper bound on attempts in writeWithRetry.
     */
    int retryCount = 3;

    /**
     * Gatts that finished discovery with notifications enabled. The getGattByAddress checks in the
     * callback keep at most one entry per address, and every lookup goes through the device
     * address.
     */
    List<BluetoothGatt> gattList = new ArrayList<BluetoothGatt>();
    /**
     * At most one waiting thread started by disconnectDeviceAndWait; a newer call or close2
     * releases and interrupts the old one before replacing it.
     */
    Thread reconnectThread = null;

    /**
     * Used to run gatt disconnect and close calls, and reconnect attempts, on the main thread
     * instead of the Binder callback thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Carries a gatt and/or an address into anonymous tasks as fields instead of captured finals,
     * so run() can reset gatt to null and timeOutReconnectTask can have its gatt assigned from
     * outside.
     */
    abstract class GattTask implements Runnable {
        public GattTask() {
        }

        public BluetoothGatt gatt = null;

        public GattTask(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        String address = null;

        public GattTask(String strAddress) {
            address = strAddress;
        }

        public GattTask(BluetoothGatt gatt, String strAddress) {
            this.address = strAddress;
            this.gatt = gatt;
        }



    }

    /**
     * Captures the characteristic and the device address when a read result is posted, for use
     * later on the AsyncReader thread.
     */
    abstract class CharacteristicTask implements Runnable {
        public CharacteristicTask(BluetoothGattCharacteristic characteristic, String address) {
            this.characteristic = characteristic;
            this.address = address;
        }
        BluetoothGattCharacteristic characteristic = null;
        String address = null;



    }
    /**
     * Address whose service discovery is under way; an empty string means none. A second CONNECTED
     * event for this address is ignored while it is set.
     */
    public String discoveringAddress = "";

    /**
     * Starts with zero permits. The disconnect callbacks, timeoutRunnable and close2 release it,
     * and reconnectThread acquires it to learn that a disconnect has finished.
     */
    Semaphore disconnectSemaphore = new Semaphore(0);

    /**
     * Posted 3000 ms after a waiting disconnect begins; releasing the semaphore lets
     * reconnectThread go on even if no disconnect callback ever arrives.
     */
    Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {

            if (disconnectSemaphore != null) {
                disconnectSemaphore.release();
                if(Defaults.debugLog) Log.i(Defaults.logTag,"Bluetooth :RW mohaDisConnectSemaphore.release(); timeout");

            }

        }
    };

    /**
     * When run, tears down the gatt stored in its field and then reconnects that address;
     * onConnectionStateChange and onServicesDiscovered cancel it with removeCallbacks.
     */
    GattTask timeOutReconnectTask = new GattTask() {

        @Override
        public void run() {
            // No gatt has been recorded yet, so there is nothing to tear down.
            if(gatt == null){
                return;
            }
            // Teardown runs on a new thread; only the reconnect is posted back to the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    String strAddress = gatt.getDevice().getAddress();
                    if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange _timeOutReconnect Disconnected from Bluetooth Device." + strAddress);
                    disconnectDevice(strAddress);
                    clearGatt(strAddress);
                    if (gatt != null) {
                        gatt.close();
                    }

                    mainHandler.post(new GattTask(strAddress) {
                        @Override
                        public void run() {

                            // Reconnects in autoConnect mode on the main thread, after the old
                            // gatt is closed.
                            connect(address, true);
                        }

                    });


                }
            }).start();


        }

    };

    /**
     * When true, failed discovery starts and failed connections schedule connect(address, true)
     * again; in the failed-connection path this replaces the DISCONNECTED broadcast and the
     * semaphore release.
     */
    boolean autoReconnect =false;
    /**
     * One callback object serves every connection; each method tells devices apart by
     * gatt.getDevice().getAddress().
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {


        // Only logs; the MTU value is not stored or used.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onMtuChanged cp1  true.");


        }

        // Raises the calling thread's priority to urgent-audio and does not restore it, then hands
        // the notified value to broadcastData. The outer catch logs any exception, such as a
        // packet that is too short, so it does not leave the callback.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                if(Defaults.debugLog) {
                    // Debug-only logging of the same value, first as hex and then decoded as UTF-8
                    // text.
                    Log.i(TAG, "Bluetooth :" + "onCharacteristicChanged cp1:" + ByteUtils.toHexUpper(characteristic.getValue()));


                    try {
                        String strAscii = new String(characteristic.getValue(), "UTF-8");
                        Log.i(TAG, "Bluetooth :" + "onCharacteristicChanged strAscii cp0:" + strAscii);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }


                // Notifications go through broadcastData, which tests bytes 1 and 2 directly. Only
                // read results go through broadcastUpdate's multi-packet assembly.
                broadcastData("com.rfduino.ACTION_DATA_AVAILABLE", characteristic.getValue(), gatt.getDevice().getAddress());


                if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onCharacteristicChanged 2 end");
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "Bluetooth :" + "onCharacteristicChanged execption :" + ex.toString());
            }
        }

        // Only successful reads are forwarded, and they are handled on the AsyncReader thread;
        // failed reads are dropped without a log.
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         final int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + " onConnectionStateChange onCharacteristicRead! sent OhaBluetoothReceiver");
                AsyncReader.post(new CharacteristicTask(characteristic, gatt.getDevice().getAddress()) {
                    @Override
                    public void run() {

                        broadcastUpdate("com.rfduino.ACTION_DATA_AVAILABLE", characteristic, address);

                    }
                });

            }

        }


        // Success statuses drive the normal connect and disconnect flow. Any other status tears
        // the connection down and may reconnect, and every such status clears isConnecting.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange." + "status:" + status);
            if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange." + "newState:" + newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:

                        // LOCK is held for the whole connected branch, including the sleeps below,
                        // so CONNECTED events on different gatts are handled one at a time.
                        synchronized (LOCK) {
                            if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange Connect to Bluetooth Device.");
                            if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange Attempting to start service discovery: ");
                            final String strAddress = gatt.getDevice().getAddress();


                            // The device is already listed, so this is a repeated CONNECTED event
                            // and is ignored.
                            BluetoothGatt mBluetoothGatt_Temp = getGattByAddress(strAddress);
                            if (mBluetoothGatt_Temp != null) {
                                if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange Connect to Bluetooth Device. return--already have gatt");
                                return;
                            }
                            // Discovery has already started for this device; starting it twice is
                            // avoided.
                            if(discoveringAddress.equals(strAddress)){
                                if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange Connect to Bluetooth Device. return--already go to discover");
                                return;

                            }
                            try {
                                // Waits 1000 ms before discovery. In that time a disconnect or
                                // failure path can clear isConnecting, which the next check
                                // catches.
                                Thread.sleep(1000);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The attempt was cancelled while this thread slept, so discovery is
                            // not started.
                            if(isConnecting == false){
                                if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange Connect to Bluetooth Device. return--bIsConnecting already set to false");
                                return;
                            }
                            // Cancels any pending timeout task, then points the task at this gatt
                            // so that, if run, it tears down this connection.
                            mainHandler.removeCallbacks(timeOutReconnectTask);

                            timeOutReconnectTask.gatt = gatt;

                            // Set before discoverServices so that a second CONNECTED event during
                            // discovery is dropped by the check above.
                            discoveringAddress = gatt.getDevice().getAddress();
                            // The discovery result arrives in onServicesDiscovered.
                            if (gatt.discoverServices()) {
                                if(Defaults.debugLog) Log.i(TAG,"Bluetooth :onConnectionStateChange discoverServices true.");
                            } else {
                                // Discovery could not start: the markers are cleared, the link is
                                // dropped and closed, and a reconnect follows if autoReconnect is
                                // set.
                                discoveringAddress = "";
                                mainHandler.removeCallbacks(timeOutReconnectTask);
                                if(Defaults.debugLog) Log.e(TAG, "Bluetooth :onConnectionStateChange discoverServices false.");
                                final String address = gatt.getDevice().getAddress();

                                if(Defaults.debugLog) Log.i(TAG,"Bluetooth :" + "Disconnected from Bluetooth Device." + "cp1 cp1: "+ address);

                                // disconnectDevice returns false when the address is not in
                                // gattList, which is usual here because listing happens only after
                                // discovery, so gatt.disconnect is posted directly.
                                if (!disconnectDevice(address) && gatt != null) {
                                    if(Defaults.debugLog)Log.i(TAG, "Bluetooth :" + "onConnectionStateChange " + "Disconnected from Bluetooth Device." + "cp1 cp2:"+ address);
                                    mainHandler.post(new GattTask(gatt) {
                                        @Override
                                        public void run() {


                                            gatt.disconnect();
                                        }
                                    });

                                }
                                // clearGatt closes and removes a listed entry, and gatt.close()
                                // covers this gatt when it was never listed.
                                clearGatt(address);
                                if (gatt != null) {
                                    gatt.close();
                                }
                                if(autoReconnect) {

                                    try {
                                        // Sleeps 700 ms on the callback thread, still holding
                                        // LOCK, before queueing the reconnect.
                                        Thread.sleep(700);

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    mainHandler.post(new GattTask(address) {
                                        @Override
                                        public void run() {
                                            connect(address, true);

                                        }
                                    });
                                }
                                // Cleared so that later connect() calls are not turned away by
                                // connect's isConnecting check.
                                isConnecting = false;
                                if(Defaults.debugLog) Log.i(TAG,"Bluetooth :bIsConnecting:cp1 " + isConnecting);

                                return;
                            }

                        }


                        break;
                    // Normal disconnect: the listing and gatt are closed, DISCONNECTED is
                    // broadcast, and the semaphore is released for any thread waiting in
                    // disconnectDeviceAndWait.
                    case BluetoothProfile.STATE_DISCONNECTED:
                        isConnecting = false;
                        if(Defaults.debugLog) Log.i(TAG,"Bluetooth :bIsConnecting:cp2 " + isConnecting);
                        final String strAddress = gatt.getDevice().getAddress();
                        discoveringAddress = "";
                        //Disconnected from the remote device. So lets close this bluetooth gatt
                        if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange Disconnected from Bluetooth Device."  + strAddress);
                        // clearGatt closes the listed copy; the close() after it also covers a
                        // gatt that dropped before discovery listed it.
                        clearGatt(strAddress);
                        gatt.close();
                        broadcastAction("com.rfduino.ACTION_DISCONNECTED", strAddress);

                        // If nothing is waiting, the permit stays on this semaphore.
                        // disconnectDeviceAndWait installs a fresh one, so a leftover permit
                        // cannot end a later wait early.
                        disconnectSemaphore.release();

                        break;

                    default:

                        break;


                }
            } else {
                // Error status, logged even with debug logging off.
                Log.d(TAG, "Bluetooth :"+ "onConnectionStateChange " + "received: " + status +"..fail:" + isConnecting);

                // Failure while connecting, or a CONNECTED state with an error status: teardown
                // runs on the main thread, followed by a reconnect or a DISCONNECTED broadcast.
                if (newState == BluetoothProfile.STATE_CONNECTED
                        || isConnecting == true) {
                    Log.d(TAG, "Bluetooth :"+ "onConnectionStateChange " + "received: " + status +"..bIsConnecting");
                    final String strAddress = gatt.getDevice().getAddress();

                    mainHandler.post(new GattTask(gatt, strAddress) {
                        @Override
                        public void run() {
                            if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange " + "Disconnected from Bluetooth Device." + "cp3;" + strAddress);
                            // disconnectDevice returns true only for a listed gatt, and it then
                            // issues the disconnect itself; otherwise this gatt is disconnected
                            // directly.
                            if (!disconnectDevice(strAddress) && gatt != null) {
                                if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange " + "Disconnected from Bluetooth Device." + "cp4;"+ strAddress);
                                gatt.disconnect();
                            }
                            clearGatt(strAddress);
                            if (gatt != null) {
                                gatt.close();
                                // Clears only this task's field, which the GattTask field makes
                                // possible.
                                gatt = null;
                            }

                            // Closes activeGatt if it belongs to this address, which covers a gatt
                            // created by connect() but never listed.
                            disconnectConnecting(strAddress);
                            discoveringAddress = "";
                            isConnecting = false;


                            if(Defaults.debugLog) Log.i(TAG,"Bluetooth :bIsConnecting:cp3 " + isConnecting);

                            if(autoReconnect) {
                                try {
                                    // This sleep runs on the main thread, holding its looper for
                                    // 1000 ms before the reconnect is queued.
                                    Thread.sleep(1000);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                mainHandler.post(new GattTask(strAddress) {
                                    @Override
                                    public void run() {
                                        connect(strAddress, true);
                                    }
                                });
                            } else {
                                if(Defaults.debugLog)Log.i(TAG, "Bluetooth :" + "broadcastUpdate:ACTION_DISCONNECTED com.rfduino.ACTION_DISCONNECTED");
                                broadcastAction("com.rfduino.ACTION_DISCONNECTED", strAddress);


                                // The semaphore is released only when no reconnect follows, so a
                                // waiting disconnect finishes only on a real end of connection.
                                disconnectSemaphore.release();

                            }

                        }
                    });

                }else if (newState == BluetoothProfile.STATE_CONNECTING) {
                    if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange   Device STATE_CONNECTING");

                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                    if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange   Device STATE_DISCONNECTING");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                        || newState == 8) {
                    // Disconnected with an error: the listing is removed, DISCONNECTED is
                    // broadcast, any matching activeGatt is closed, and waiters are released.
                    discoveringAddress = "";
                    final String strAddress = gatt.getDevice().getAddress();
                    //Disconnected from the remote device. So lets close this bluetooth gatt
                    if(Defaults.debugLog) Log.i(TAG, "Bluetooth :onConnectionStateChange Disconnected from Bluetooth Device CP4:" + strAddress);
                    clearGatt(strAddress);
                    broadcastAction("com.rfduino.ACTION_DISCONNECTED", strAddress);

                    disconnectConnecting(strAddress);
                    disconnectSemaphore.release();

                }
                // Reached for every non-success status, including the CONNECTING and DISCONNECTING
                // states that are only logged.
                isConnecting = false;
                if(Defaults.debugLog) Log.i(TAG,"Bluetooth :bIsConnecting:cp4 " +  isConnecting);
            }


        }

        // Only logs; the RSSI is not stored or passed on.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {


            if(Defaults.debugLog) Log.d(TAG, "Bluetooth :"+ "onReadRemoteRssi!" + rssi + "status:" + status);
        }

        // On success it either enables notifications and lists the gatt, or closes it when the
        // service, characteristic or descriptor is missing. On failure it drops the link without a
        // broadcast.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Discovery has finished, so the pending timeout teardown is cancelled whatever
                // happens next.
                mainHandler.removeCallbacks(timeOutReconnectTask);

                gattService = gatt.getService(SERVICE_UUID);
                // Service missing: DISCONNECTED is broadcast, then the gatt is disconnected and
                // closed on the main thread.
                if (gattService == null) {


                    Log.e(TAG, "Bluetooth :OHA GATT " + "onServicesDiscovered " + "getService not found!");
                    isConnecting = false;
                    discoveringAddress = "";
                    if(Defaults.debugLog) Log.i(TAG,"Bluetooth :bIsConnecting:cp5 " + isConnecting);
                    if(gatt != null) {
                        mainHandler.post(new GattTask(gatt) {
                            @Override
                            public void run() {
                                broadcastAction("com.rfduino.ACTION_DISCONNECTED", gatt.getDevice().getAddress());
                                gatt.disconnect();
                                gatt.close();
                                gatt = null;

                            }
                        });
                    }
                    return;
                }


                // Already listed for this address, so this gatt is left as it is.
                BluetoothGatt mBluetoothGatt_Temp = getGattByAddress(gatt.getDevice().getAddress());
                if (mBluetoothGatt_Temp != null) {
                    if(Defaults.debugLog) Log.e(TAG, "Bluetooth :" + "onConnectionStateChange add " + "mBluetoothGatt_Temp return--already have gatt");
                    return;
                }

                BluetoothGattCharacteristic ch = gattService.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);

                if (ch != null) {
                    BluetoothGattDescriptor desc = ch.getDescriptor(DESCRIPTOR_UUID);
                    if (desc != null) {
                        // Both steps are needed: setCharacteristicNotification only turns on local
                        // delivery, and the descriptor write asks the peripheral to send
                        // notifications.
                        gatt.setCharacteristicNotification(ch, true);
                        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(desc);

                        if (mBluetoothGatt_Temp == null) {
                            if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange " + "add " + "mBluetoothGatt_Temp add ok");
                            // The gatt joins gattList, and CONNECTED is broadcast, only when both
                            // the notify characteristic and its descriptor exist. Otherwise an
                            // error is logged, and the connection is closed without being
                            // listed.
                            gattList.add(gatt);

                        } else {
                            if(Defaults.debugLog)Log.i(TAG, "Bluetooth :" + "onConnectionStateChange " + "add " + "mBluetoothGatt_Temp return--already have gatt");
                        }

                        // CONNECTED is broadcast as soon as the descriptor write is queued,
                        // without waiting for the write to complete.
                        broadcastAction("com.rfduino.ACTION_CONNECTED", gatt.getDevice().getAddress());

                        // The success path ends the attempt, so connect() accepts new requests
                        // again.
                        isConnecting = false;


                    } else {

                        Log.e(TAG, "Bluetooth :" + "Bluetooth Device receive config descriptor not found!");
                        // Descriptor missing: the gatt is closed without a DISCONNECTED broadcast.
                        closeUnlistedGatt(gatt);

                    }

                } else {
                    Log.e(TAG, "Bluetooth :" + "Bluetooth Device receive characteristic not found!");
                    closeUnlistedGatt(gatt);

                }
                if(Defaults.debugLog) Log.d(TAG, "Bluetooth :"+ "RFduino onServicesDiscovered_1!");


            } else {
                // Discovery failed: disconnect and close are posted to the main thread, and no
                // broadcast is sent.
                Log.e(TAG, "Bluetooth :"+ "onServicesDiscovered received: " + status);
                if(gatt != null){
                    mainHandler.post(new GattTask(gatt) {
                        @Override
                        public void run() {


                            gatt.disconnect();
                            gatt.close();
                            gatt = null;
                        }
                    });
                }

            }
            // Reached by every path except the early returns above.
            discoveringAddress = "";
            if(Defaults.debugLog) Log.i(TAG,"Bluetooth :bIsConnecting:cp6 " + isConnecting);
        }

    };

    /**
     * Clears isConnecting, then disconnects and closes a gatt that was never added to gattList, on
     * the main thread; no DISCONNECTED broadcast is sent.
     */
    private void closeUnlistedGatt(BluetoothGatt gatt) {
        isConnecting = false;
        mainHandler.post(new GattTask(gatt) {
            @Override
            public void run() {
                gatt.disconnect();
                gatt.close();
            }
        });
    }

    /**
     * Closes and removes the first listed gatt whose address matches exactly, then stops. Because
     * the loop breaks, removing at index i cannot skip an entry. It does nothing when the adapter
     * is missing or the list is empty, and null entries are skipped.
     */
    void clearGatt(String strAddress) {

        if (bluetoothAdapter == null|| gattList.size() == 0) {
            if(Defaults.debugLog) Log.w(TAG, "Bluetooth :"+ "clear disconnect () " + "BluetoothAdapter not initialized" + strAddress);
            return;
        }
        int nSize = gattList.size();
        for (int i = 0; i < nSize; i++) {

            BluetoothGatt mBluetoothGatt_temp = gattList.get(i);

            if(mBluetoothGatt_temp == null){
                continue;
            }

            if (strAddress.equals(mBluetoothGatt_temp.getDevice().getAddress())) {

                if(Defaults.debugLog) Log.w(TAG, "Bluetooth : "+ "clear disconnect () " + strAddress);
                if (mBluetoothGatt_temp != null) {

                    mBluetoothGatt_temp.close();

                    try {
                        gattList.remove(i);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                    // Clears any discovery marker as well, since that connection is gone.
                    discoveringAddress = "";

                }
                break;
            }

        }

    }


    /**
     * Compares addresses with colons removed, so "12:34:56:78:9A:BC" and "123456789ABC" match; the
     * comparison stays case-sensitive. Only listed devices are found, and otherwise it returns
     * null.
     */
    public BluetoothDevice findDevice(String strAddress) {
        int nSize = gattList.size();
        for (int i = 0; i < nSize; i++) {

            BluetoothGatt mBluetoothGatt_temp = gattList.get(i);
            String strFindTemp = mBluetoothGatt_temp.getDevice().getAddress().replace(":", "");
            strAddress = strAddress.replace(":", "");
            if (mBluetoothGatt_temp != null && strFindTemp.equals(strAddress)) {
                return mBluetoothGatt_temp.getDevice();

            }


        }
        return null;
    }


    /**
     * Exact, case-sensitive match on the address including colons, unlike findDevice; returns null
     * when the address is not listed.
     */
    BluetoothGatt getGattByAddress(String strAddress) {


        int nSize = gattList.size();
        for (int i = 0; i < nSize; i++) {

            BluetoothGatt mBluetoothGatt_temp = gattList.get(i);
            String strFindTemp = mBluetoothGatt_temp.getDevice().getAddress();
            if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange " + "BluetoothGattTemp add :" + strFindTemp);
            if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange " + "address  :" + strAddress);
            if (strFindTemp.equals(strAddress)) {

                if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "onConnectionStateChange " + "GetGattByList is same  :" + strAddress);
                return mBluetoothGatt_temp;
            }


        }
        return null;
    }


    /**
     * Binder for in-process clients; getService is package-private, so only same-package callers
     * reach the service instance.
     */
    public class LocalBinder extends Binder {
        OhaBluetoothService getService() {
            return OhaBluetoothService.this;
        }
    }

    /**
     * Every bind gets the same binder.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    /**
     * Closes all listed connections when clients unbind. super.onUnbind returns false, so onRebind
     * is not requested.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if(Defaults.debugLog)Log.i(TAG,"Bluetooth :onUnbind");


        close2();
        return super.onUnbind(intent);
    }


    /**
     * Created once per service instance and returned from onBind.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Static, so it is shared by all instances; in this class it is only held in the CONNECTED
     * branch of onConnectionStateChange.
     */
    public static Object LOCK = new Object();

    /**
     * Stops any waiting disconnect thread first, then closes every listed gatt and empties the
     * list. activeGatt, isConnecting and discoveringAddress are left unchanged, and nothing is
     * broadcast.
     */
    public void close2() {
        if(Defaults.debugLog)Log.d(TAG, "Bluetooth :"+ "close()!");

        if(reconnectThread != null && reconnectThread.isAlive()){

            // Releases the semaphore and interrupts the thread so a waiter blocked in acquire()
            // wakes up, and cancels its 3-second timeout.
            disconnectSemaphore.release();

            mainHandler.removeCallbacks(timeoutRunnable);
            reconnectThread.interrupt();
            reconnectThread = null;
        }


        int nSize = gattList.size();
        for (int i = 0; i < nSize; i++) {

            BluetoothGatt mBluetoothGatt_temp = gattList.get(i);
            if (mBluetoothGatt_temp != null) {


                mBluetoothGatt_temp.close();
            }

        }
        gattList.clear();


    }


    /**
     * True from the start of connect() until discovery succeeds or a failure or disconnect path
     * clears it; while it is true, connect() starts nothing.
     */
    boolean isConnecting = false;
    /**
     * The gatt from the latest connectGatt call; disconnectConnecting closes it when the address
     * matches.
     */
    BluetoothGatt activeGatt = null;

    /**
     * Synchronized on the service instance, not on LOCK. A call made while another attempt is
     * pending returns true without starting anything, just as a fresh start does. A listed gatt
     * for the same address is closed and removed before a new one is opened.
     */
    public synchronized boolean connect(final String address, boolean autoConnect) {

        if(Defaults.debugLog) Log.i(TAG, "Bluetooth :connect CP1");
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "Bluetooth : BluetoothAdapter not initialized or unspecified address.");
            return false;
        }


        if (isConnecting == true) {
            Log.w(TAG, "Bluetooth : bIsConnecting return");
            return isConnecting;
        }

        if(Defaults.debugLog) Log.i(TAG, "Bluetooth :connect CP2");
        isConnecting = true;


        /////////////////////////////////////////////////////
        activeGatt = null;
        activeGatt = getGattByAddress(address);

        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address.
        final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);

        if (activeGatt != null && bluetoothDevice != null) {
            if(Defaults.debugLog) Log.i(TAG, "Bluetooth :" + "Trying to use an existing mBluetoothGatt for connection.");
            activeGatt.close();
            gattList.remove(activeGatt);
            activeGatt.disconnect();
            activeGatt = null;

        }


        // With autoConnect false the stack tries a direct connection now; with true it connects
        // whenever the device becomes available.
        activeGatt = bluetoothDevice.connectGatt(this, autoConnect, gattCallback);

        // Asks for the service cache to be refreshed, through refreshDeviceCache, before discovery
        // runs.
        refreshDeviceCache(activeGatt);


        Log.i(TAG, "Bluetooth :" + "Trying to create a new connection." + address);


        if (activeGatt == null){
            Log.i(TAG, "Bluetooth :Trying to create a new connection.fail");
            isConnecting = false;
            return false;
        }

        // connect() on the gatt that connectGatt just returned. Failure here closes that gatt,
        // clears isConnecting and returns false.
        if (activeGatt.connect() == false) {
            disconnectConnecting(address);
            return false;
        }


        return true;
    }

    /**
     * The three actions this class broadcasts; receivers also need the BLUETOOTH permission to get
     * them.
     */
    public static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rfduino.ACTION_CONNECTED");
        intentFilter.addAction("com.rfduino.ACTION_DISCONNECTED");
        intentFilter.addAction("com.rfduino.ACTION_DATA_AVAILABLE");


        return intentFilter;
    }


    /**
     * Issues the disconnect without waiting; returns true only if the address is listed.
     */
    public boolean disconnectDevice(String strAddress) {
        return disconnectDeviceAndWait(strAddress, false);
    }

    /**
     * With no adapter or an empty list, it broadcasts DISCONNECTED at once and returns false.
     * Otherwise it disconnects the first listed match. When bConnectedAutoConnect is true, it
     * starts a thread that waits for the disconnect callback or a 3000 ms timeout and then tears
     * down anything still listed; that thread never calls connect().
     */
    public boolean disconnectDeviceAndWait(final String address, boolean bConnectedAutoConnect) {
        if (bluetoothAdapter == null || gattList.size() == 0) {
            if(Defaults.debugLog) Log.w(TAG, "Bluetooth :"+"service disconnect () " + "BluetoothAdapter not initialized"+ address + ";mlistBluetoothGatt.size()=" + gattList.size());
            broadcastAction("com.rfduino.ACTION_DISCONNECTED", address);
            return false;
        }


        int nSize = gattList.size();
        for (int i = 0; i < nSize; i++) {
            if (gattList.get(i) != null && address.equals(gattList.get(i).getDevice().getAddress())) {
                if(Defaults.debugLog) Log.w(TAG, "Bluetooth :"+"service disconnect () " + address);


                isConnecting = false;
                if(Defaults.debugLog) Log.i(TAG,"Bluetooth :bIsConnecting:cp7 " +  isConnecting);
                // The previous semaphore is kept so an older waiter can still be released. The new
                // one starts with zero permits, so leftover releases from earlier disconnects
                // cannot end this wait early.
                Semaphore previousSemaphore = disconnectSemaphore;
                disconnectSemaphore = new Semaphore(0);
                // On the main thread the disconnect is called directly; from any other thread it
                // is posted there.
                if(Looper.getMainLooper() == Looper.myLooper()){
                    gattList.get(i).disconnect();

                }else{
                    mainHandler.post(new GattTask(gattList.get(i)) {
                        @Override
                        public void run() {
                            gatt.disconnect();

                        }
                    });
                }

                if(Defaults.debugLog) Log.w(TAG, "Bluetooth :"+"service disconnect () " + "done");

                if (bConnectedAutoConnect == false) {
                    return true;
                }

                if(reconnectThread != null && reconnectThread.isAlive()){

                    previousSemaphore.release();

                    mainHandler.removeCallbacks(timeoutRunnable);
                    reconnectThread.interrupt();
                    reconnectThread = null;
                }
                // After 3000 ms without a disconnect callback, timeoutRunnable releases the
                // semaphore.
                mainHandler.postDelayed(timeoutRunnable, 3000);

                // The thread reads disconnectSemaphore when it calls acquire(), so it waits on the
                // fresh semaphore installed above.
                reconnectThread = new Thread(new GattTask(address) {
                    @Override
                    public void run() {

                        try {
                            disconnectSemaphore.acquire();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        mainHandler.removeCallbacks(timeoutRunnable);
                        if(Defaults.debugLog) Log.w(TAG, "Bluetooth :"+"service disconnect () " + "mohaDisConnectSemaphore done");

                        // If the callback already removed the entry, nothing matches. If the entry
                        // is still listed, as after a timeout, the cache is refreshed, and
                        // disconnect, close and the DISCONNECTED broadcast are posted to the main
                        // thread.
                        for (int n = 0; n < gattList.size(); n++) {
                            BluetoothGatt mBluetoothGatt_Temp = gattList.get(n);
                            if (mBluetoothGatt_Temp != null && address.equals(mBluetoothGatt_Temp.getDevice().getAddress())) {
                                if (n < gattList.size()) {
                                    String strAddress = mBluetoothGatt_Temp.getDevice().getAddress();
                                    refreshDeviceCache(mBluetoothGatt_Temp);
                                    if(Defaults.debugLog)Log.i(TAG, "Bluetooth :service disconnect " + "_timeOutReconnect Disconnected from Bluetooth Device."  + strAddress);

                                    mainHandler.post(new GattTask(mBluetoothGatt_Temp) {
                                        @Override
                                        public void run() {

                                            final String strAddress = gatt.getDevice().getAddress();

                                            gatt.disconnect();
                                            clearGatt(strAddress);
                                            if (gatt != null) {
                                                gatt.close();
                                            }

                                            broadcastAction("com.rfduino.ACTION_DISCONNECTED", strAddress);


                                        }
                                    });


                                }
                            }

                        }
                    }
                });
                reconnectThread.start();
                return true;

            }
        }

        if(Defaults.debugLog) Log.w(TAG, "Bluetooth :"+"service disconnect () " + "fail" + address);

        // No listed gatt has this address; in this case no broadcast is sent.
        return false;
    }

    /**
     * Clears isConnecting whenever activeGatt exists, but closes it only when its address equals
     * strAddress; it then refreshes the cache and drops the reference.
     */
    public void disconnectConnecting(String strAddress) {
        if (bluetoothAdapter == null || activeGatt == null) {
            Log.w(TAG, "Bluetooth : disconnectWitchConnecting  return.");
            return;
        }

        isConnecting = false;
        if(Defaults.debugLog) Log.i(TAG,"Bluetooth :bIsConnecting:cp8 " +  isConnecting + ";strAdd=" + strAddress);
        String address = activeGatt.getDevice().getAddress();
        if (strAddress.equals(address)) {
            activeGatt.close();
            activeGatt.disconnect();
            discoveringAddress = "";

            refreshDeviceCache(activeGatt);
            activeGatt = null;

        }

    }

    /**
     * Must succeed before connect() does anything. The manager is cached across calls, while the
     * adapter is fetched again each time.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Bluetooth :Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Bluetooth :Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Calls a public no-argument method named "refresh" on the gatt's class through reflection and
     * returns its result. A missing method or a failed call is logged and yields false, as does a
     * null gatt.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {


        if(gatt == null) return false;
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                boolean result = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
                return result;
            }
        } catch (Exception localException) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }



    /**
     * Makes up to retryCount (3) immediate attempts with no delay between them. For example, fail,
     * fail, succeed returns true after three calls, while three failures return false. Each
     * attempt looks the gatt up again.
     */
    public boolean writeWithRetry(BluetoothDevice bleDevice, byte[] message) {
        boolean writeSuccess = false;
        for (int index = 0; index < retryCount; index++) {
            writeSuccess = writeCharacteristic2(bleDevice, message);

            if (writeSuccess) {
                break;
            }
        }
        return writeSuccess;
    }


    /**
     * Finds the listed gatt by exact address, fetches the write characteristic, and queues the
     * message as a no-response write. It returns false if the device is not listed or the
     * characteristic is missing; otherwise it returns whether the stack accepted the write.
     */
    public boolean writeCharacteristic2(BluetoothDevice device,  byte[] message) {
        //Check mBluetoothGatt is available
        int nSize = gattList.size();
        BluetoothGatt mBluetoothGatt = null;
        int i;
        for (i =0; i < nSize; i++) {

            mBluetoothGatt = gattList.get(i);

            if ( mBluetoothGatt != null && device.getAddress().equals( mBluetoothGatt.getDevice().getAddress())) {
                break;
            }

        }
        // i reaches nSize only when the loop found no match; an empty list gives 0 == 0.
        if (i == nSize) {
            Log.w(TAG, "Bluetooth : BluetoothGatt not initialized");
            return false;
        }
        gattService = mBluetoothGatt.getService(SERVICE_UUID);

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);

        if (characteristic == null) {
            Log.w(TAG, "Bluetooth :Send characteristic not found");
            return false;
        }
        characteristic.setValue(message);
        // A no-response write is not acknowledged by the peripheral, so true only means the write
        // was queued.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        if(Defaults.debugLog) Log.w(TAG, "Bluetooth :Send characteristic mlistBluetoothGatt address:"  + device.getAddress());
        // Same object as mBluetoothGatt, since the loop broke at index i.
        return gattList.get(i).writeCharacteristic(characteristic);
    }

    public void setDataListener(DataListener dataListenerListener) {
        this.dataListener = dataListenerListener;
    }

    /**
     * Called directly by broadcastData and broadcastUpdate, so it must be set before header-marked
     * data arrives.
     */
    DataListener dataListener;

    /**
     * Gets the device address with either a single header-marked packet or an assembled
     * multi-packet frame.
     */
    public interface DataListener {
        void onData(String macAddress, byte[] value);
    }
    private void broadcastAction(String action, String address) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.rfduino.EXTRA_DATA", address);
        // Only this app's receivers, holding the BLUETOOTH permission, get it; the address travels
        // in EXTRA_DATA.
        intent.setPackage(getPackageName());
        sendBroadcast(intent, "android.permission.BLUETOOTH");

        if(Defaults.debugLog) Log.d(TAG, "Bluetooth :"+"broadcastUpdate!" + action + address);
    }


    /**
     * When bytes 1 and 2 equal 0x55 and 0xAA, the value goes straight to the listener without
     * frame assembly; any other value is broadcast with the address in Address_DATA and the bytes
     * in EXTRA_DATA. A value shorter than 3 bytes throws here, and onCharacteristicChanged catches
     * and logs it.
     */
    private void broadcastData(final String action, final byte[] data, String strAddress) {
        if(data[1] == 0x55  && data[2] == (byte)0xAA) {
            dataListener.onData(strAddress, data);

        }else {
            final Intent intent = new Intent(action);


            intent.putExtra("com.rfduino.Address_DATA", strAddress);

            intent.putExtra("com.rfduino.EXTRA_DATA", data);
            intent.setPackage(getPackageName());
            sendBroadcast(intent, "android.permission.BLUETOOTH");
        }



    }

    /**
     * Frame assembly buffer, allocated once for the first multi-packet frame and reused
     * afterwards; between frames only its payload bytes are cleared.
     */
    byte[] interBuffer = null;//interrupt  in data
    /**
     * With 1, each header-marked packet is delivered as it is; with a larger value, that many
     * packets are joined into one frame.
     */
    int packetsPerFrame = 1;    //Muliti pack frame Interrypt
    /**
     * Number of packets already copied into the current frame; reset to 0 when the frame is
     * delivered.
     */
    int packetIndex = 0;
    /**
     * Handles only values of the notify characteristic; values of any other characteristic are
     * ignored. Header-marked values go to the listener, either directly or assembled into frames,
     * and all others are broadcast.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic, String address) {
        // This is special handling for NOTIFY CHARACTERISTIC measurement.
        if (NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            final String strData = ByteUtils.toHexUpper(characteristic.getValue());
            // The header must begin at character 2 of the hex text, which the substring(0, 2)
            // length parse below treats as the end of the first byte.
            if(strData.indexOf(BluetoothMultiCtrl.HEADER_55AA) ==2 ){

                // A short value is only logged; handling goes on with it.
                if(characteristic.getValue().length <= 4){

                    if(Defaults.debugLog)Log.e(TAG,"Bluetooth :"+ "broadcastUpdate onInterruptIn :data= null");
                }

                if(packetsPerFrame == 1){
                    dataListener.onData(address, characteristic.getValue());
                    return;
                }

                /////Muliti pack frame Interrypt
                int oneDataLenght = (int)Long.parseLong(strData.substring(0,2), 16) - 3;
                // Each packet carries its first byte minus its 3 header bytes as payload. For
                // example, a first byte of 0x14 (20) with packetsPerFrame 4 gives 17 bytes per
                // packet and a frame of 17 * 4 + 3 = 71 bytes.
                int nTotalDataLenght = oneDataLenght * packetsPerFrame + 3;
                try {



                    // Allocated only once, sized from the first packet seen, with the total length
                    // in byte 0 and the header after it.
                    if(interBuffer == null && packetIndex == 0){

                        interBuffer = new byte[nTotalDataLenght];
                        interBuffer[0] = (byte)interBuffer.length;
                        interBuffer[1] = 0x55;
                        interBuffer[2] = (byte)0xAA;

                        if(Defaults.debugLog)Log.i(TAG,"Bluetooth :"+ "broadcastUpdate :nTotalDataLenght=" + nTotalDataLenght);
                    }

                    // Copies the payload after the packet's 3-byte header into its slot; with
                    // 17-byte payloads, packet 0 fills bytes 3 to 19 and packet 1 fills bytes 20
                    // to 36. If the copy throws, packetIndex is not advanced.
                    System.arraycopy(characteristic.getValue(),3,interBuffer, packetIndex*oneDataLenght+3,oneDataLenght);
                    packetIndex++;
                    if(Defaults.debugLog)Log.i(TAG,"Bluetooth :"+ "broadcastUpdate :_dataInter_" +packetIndex  + ":"+ ByteUtils.toHexUpper(interBuffer));
                    if(packetIndex == packetsPerFrame){
                        packetIndex = 0;
                        // The listener gets a copy, because the buffer is reused; its payload is
                        // zeroed and its header kept for the next frame.
                        byte[] frame =   interBuffer.clone();
                        Arrays.fill(interBuffer,3,nTotalDataLenght,(byte)0);

                        dataListener.onData(address, frame);
                        if(Defaults.debugLog)Log.i(TAG,"Bluetooth :"+ "broadcastUpdate :_dataInter_done:"+ ByteUtils.toHexUpper(frame));

                    }

                }catch (Exception ex){
                    ex.printStackTrace();
                    if(Defaults.debugLog)Log.i(TAG,"Bluetooth :"+ "broadcastUpdate :_dataInter:"+ ex.toString());
                }

            } else {
                // A value without the header is broadcast raw, with the address and the bytes as
                // extras.
                final Intent intent = new Intent(action);
                intent.putExtra("com.rfduino.Address_DATA", address);
                intent.putExtra("com.rfduino.EXTRA_DATA", characteristic.getValue());
                intent.setPackage(getPackageName());
                sendBroadcast(intent, "android.permission.BLUETOOTH");
            }

        }
    }


}
