/*
 * Scans for Bluetooth LE devices that advertise the service UUID, keeps them in the shared devices
 * list, connects to them through a bound OhaBluetoothService, and exchanges hex-text commands with
 * them, matching each reply against the last command sent. Outgoing data goes from sendValue,
 * getFeature or setFeature through commandQueue, CmdListRunnable or RunnableSentValue, and ends in
 * service.writeWithRetry. Replies come back as service broadcasts to ohaReceiver or through the
 * service data listener, and both end in handleReceivedData. Senders block on semaphores that
 * handleReceivedData, or a timeout task posted on uiHandler, releases, while sentValue,
 * receiveData and sentFeatureValue record the exchange in flight. startScan creates uiHandler and
 * onStart registers the receivers, so both must run before most other calls and onBluetoothStop
 * undoes them; subclasses supply sendDisconnectCmd, resetDeviceState and setDeviceFlag.
 */
package com.syvimex.oha_api.bluetooth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import app.bluetooth.control.StringRes;
import app.usb.ByteData;

import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.utility.BaseTask;
import com.syvimex.oha_api.utility.DebugLog;
import com.syvimex.oha_api.utility.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Implementing LeScanCallback lets restartScan hand this object to the pre-API-21 adapter scan,
 * whose results arrive in onLeScan; API 21 and later use scanCallback instead.
 */
@SuppressLint("NewApi")
public abstract class BluetoothMultiCtrl implements BluetoothAdapter.LeScanCallback  {
	/**
	 * Connection states are ordered by value: notifyConnected applies a state only when it is at
	 * least the current one, and notifyDisconnected only when it is at most the current one, so
	 * the numeric order decides which report wins.
	 */
	static final int STATE_BLUETOOTH_OFF = 1;
	static final int STATE_DISCONNECTED = 2;
	static final int STATE_CONNECTING = 3;
	static final int STATE_CONNECTED = 4;

	/**
	 * Commands are hex text that ByteUtils.fromHexString turns into bytes before each write;
	 * handleReceivedData picks how to treat a reply mostly by testing whether sentValue starts
	 * with, equals or contains one of these strings.
	 */
	String CMD_READ_STRING = "0103000000000000";
	static String CMD_READ_UUID = "0104000000000000";
	static String CMD_READ_PARAM_0106 = "0106000000000000";//read device's model code
	static String CMD_PREFIX_0103 = "01030000";
	static String CMD_PREFIX_0106 = "01060000";//read device's model code
	static String CMD_PREFIX_1905 = "1905";
	static String CMD_PREFIX_190B = "190b";
	/**
	 * A reply whose hex text begins with this prefix is parsed as a battery report instead of
	 * being matched against the sent command.
	 */
	static String RESPONSE_PREFIX_08190C = "08190C";//battery voltage
	static String CMD_PREFIX_190D = "190d";
	static String CMD_PREFIX_190E = "190e";
	/**
	 * These two markers are searched for in the reply decoded as UTF-8 text, not in its hex form.
	 */
	static String MSG_DISCONNECT = "DEV:PBOff";
	static String MSG_BUTTON = "DEV:BTN";
	static String CMD_BATTERY_190C = "190C";
	static String CMD_PREFIX_1907 = "1907";
	static String CMD_1901 = "1901000000000000";
	static String CMD_1902 = "1902000000000000";
	static String CMD_1908 = "1908000000000000";
	static String HEADER_55AA = "55AA";
	/**
	 * Pause between battery passes; BatteryScanRunnable also requires each device's last poll to
	 * be over 10 s old.
	 */
	private static int BATTERY_SCAN_PERIOD_MS = 10 * 1000;
	/**
	 * Sleep at the top of every CmdListRunnable iteration, which also paces how often its
	 * heartbeat is stamped.
	 */
	private static int CMD_LIST_DELAY_MS = 20;
	/**
	 * Static, so every controller instance shares them; SEND_LOCK serializes getFeature's send
	 * setup, queued sendValue calls, RunnableSentValue pages and battery polls.
	 */
	public static Object SEND_LOCK = new Object();
	public static Object RECEIVE_LOCK = new Object();
	/**
	 * Stays null until startScan creates it on the main looper; connect, send and timeout code
	 * posts to it without a null check, so startScan must have run first.
	 */
	public Handler uiHandler = null;
	int connectState;
	boolean notDiscoverable;
	/**
	 * Besides telling restartScan to stop a running scan first, this flag gates the connecting and
	 * connected toasts in postStatusToast.
	 */
	boolean scanInProgress;
	boolean hasConnections;
	Context context;
	OhaBluetoothService service;
	BluetoothDevice currentDevice;
	DeviceInfo pendingDevice;

	/**
	 * With -1000 every real RSSI passes the filter in the scan callbacks unless a caller raises
	 * it.
	 */
	int minRssi = -1000;
	BluetoothAdapter bluetoothAdapter = null;
	BluetoothLeScanner leScanner = null;
	BluetoothDeviceListener listener = null;
	/**
	 * Read by many threads; only updateDeviceList, getOrAddDevice and the removal in
	 * VisibilityThread synchronize on this controller while changing it.
	 */
	public List<DeviceInfo> devices = new ArrayList<>();
	/**
	 * Entries stay here after being written until the reply path, a timeout or the retry limit
	 * removes them; startSendThread, getFeature and setFeature wait up to 200 ms for it to drain
	 * before starting.
	 */
	public ArrayList<CommandHolder> commandQueue = new ArrayList<>();
	/**
	 * The connect loop works on the head entry and keeps it there until it connects or finally
	 * fails, so entries are served one at a time in order.
	 */
	public ArrayList<DeviceInfo> connectQueue = new ArrayList<>();
	Thread batteryThread;
	Thread valueSendThread;
	Thread connectThread;
	Thread cmdListThread;
	boolean urlTestActive = false;
	int urlTestTotal = 5000;
	String urlTestResult = "";
	String uuidResult = "";
	String modelResult = "";

	/**
	 * Per-connection threads, stored in threadMap under the id from getDeviceId; onConnectChanged
	 * fills in only dataThread.
	 */
	private class ThreadPair {
		Thread commandThread;
		Thread dataThread;
	}
	String TAG = "BluetoothMultiCtrlBase";
	Thread scanThread = null;
	public Object devicesLock = new Object();
	/**
	 * Each starts with no permits, so acquire blocks until handleReceivedData or a timeout task
	 * releases it; the send, feature and connect waits replace their semaphore with a fresh one
	 * before each exchange, which drops any permit left from an earlier reply.
	 */
	Semaphore ackSemaphore = new Semaphore(0);
	Semaphore sendSemaphore = new Semaphore(0);
	Semaphore setFeatureSemaphore = new Semaphore(0);
	Semaphore getFeatureSemaphore = new Semaphore(0);
	Semaphore dataSemaphore = new Semaphore(0);
	Semaphore setDataSemaphore = new Semaphore(0);
	Semaphore connectSemaphore = new Semaphore(0);
	/**
	 * Hex text of the payload handed to getFeature or setFeature, cleared once the wait ends;
	 * handleReceivedData tests whether the current page is part of it.
	 */
	String sentFeatureValue = "";
	public boolean enabledByApp = false;
	boolean scanRunning = false;
	Object featureLock = null;
	/**
	 * Accumulates reply data for the command in flight, as hex or as text depending on the
	 * command; the list loop clears it before each write, RunnableSentValue before each payload,
	 * and the reply path after each completed reply.
	 */
	String receiveData = "";
	/**
	 * The command or page last written; handleReceivedData ignores every non-interrupt reply while
	 * it is empty.
	 */
	String sentValue = "";
	String lastData1908 = "";
	public String featureData = "";
	String unmatchedData = "";
	/**
	 * True while RunnableSentValue waits for a page reply; handleReceivedData then skips rearming
	 * the list timeout.
	 */
	boolean sendingLoop = false;
	String asciiData = "";
	/**
	 * Raw non-echo reply arrays for the current feature exchange; assembleReceivedData joins them.
	 */
	List<byte[]> receivedChunks = new ArrayList<>();
	ExecutorService threadPool = Executors.newCachedThreadPool();

	/**
	 * Releases the connect wait after connectTimeoutMs when no state report did, so a silent
	 * attempt still counts as one try.
	 */
	Runnable connectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (connectSemaphore != null) {
				connectSemaphore.release();
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, "Bluetooth :RW mohaBtConnectSemaphore.release(); timeout");
				}
			}
		}
	};
	/**
	 * Rearmed 800 ms after every scan result, so it runs only when results stop arriving; it then
	 * restarts the scan unless scanIdle is set.
	 */
	Runnable scanTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (scanIdle) return;
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, "Bluetooth :_timeOutSceanReset;");
			}
			restartScan();
		}
	};
	/**
	 * Bounds setFeature's wait: posted for 3000 ms, it releases the semaphore when the send thread
	 * has not.
	 */
	Runnable setFeatureTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (setFeatureSemaphore != null) {
				setFeatureSemaphore.release();
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, "Bluetooth :RW mohaSetFeatureSemaphore.release();.._timeOutRSetFeature");
				}
			}
		}
	};
	/**
	 * Bounds getFeature's wait: posted for 2000 ms, it releases the semaphore when no complete
	 * reply arrived.
	 */
	Runnable getFeatureTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (getFeatureSemaphore != null) {
				getFeatureSemaphore.release();
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, "Bluetooth :RW mohaGetFeatureSemaphore.release();.._timeOutRGetFeature");
				}
			}
		}
	};
	/**
	 * Releases setDataSemaphore, the same semaphore handleReceivedData releases when a 190e
	 * command is echoed.
	 */
	Runnable setDataTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (setDataSemaphore != null) {
				setDataSemaphore.release();
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, "Bluetooth :RW mohaSetDataSemaphore.release();.._timeOutRSetData");
				}
			}
		}
	};
	/**
	 * Posted for 2000 ms around each battery poll and removed once a send completes; when it fires
	 * it wakes any thread waiting on this task object's monitor.
	 */
	Runnable batteryTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (batteryTimeoutTask != null) {
				synchronized (batteryTimeoutTask) {
					batteryTimeoutTask.notifyAll();
				}
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, "Bluetooth : _timeOutBatteryScan.notifyAll();.._timeOutBatteryScan");
				}
			}
		}
	};
	/**
	 * Adapter on and off changes feed the ordered state rules: turning on reports DISCONNECTED,
	 * which only rises from BLUETOOTH_OFF, and turning off reports BLUETOOTH_OFF, which always
	 * applies because it is the lowest state.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth : bluetoothStateReceiver...");
			}
			// A missing extra gives 0, which matches neither branch, so the broadcast is ignored.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			if (state == BluetoothAdapter.STATE_ON) {
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth : bluetoothStateReceiver...STATE_ON");
				}
				notifyConnected(STATE_DISCONNECTED, "");
				if (Build.VERSION.SDK_INT >= 21) {
					// The LE scanner can be null while the adapter is off, so it is fetched again
					// once the adapter reports on.
					if (leScanner == null) {
						leScanner = bluetoothAdapter.getBluetoothLeScanner();
					}
				}
			} else if (state == BluetoothAdapter.STATE_OFF) {
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth : bluetoothStateReceiver...STATE_OFF");
				}
				notifyDisconnected(STATE_BLUETOOTH_OFF, "");
			}
		}
	};
	private final BroadcastReceiver scanModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth : scanModeReceiver...");
			}
			// notDiscoverable ends up true for every scan mode except NONE, and scanInProgress is
			// cleared when the mode is NONE; the status refresh posted next uses an empty address,
			// which onConnectChanged ignores, but unless the state is CONNECTING it still releases
			// connectSemaphore.
			notDiscoverable = bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_NONE;
			scanInProgress &= notDiscoverable;
			postStatusToast("");
		}
	};
	private ServiceConnection serviceConnection = null;
	/**
	 * Registered in onStart with workHandler, so onReceive runs on the oha_bt HandlerThread rather
	 * than the main thread; connected and disconnected broadcasts carry the address in one extra,
	 * while data broadcasts carry it in another and the payload in the data extra.
	 */
	private final BroadcastReceiver ohaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth :RW OhaBluetoothReceiver. onReceive" + action);
			}
			if ("com.rfduino.ACTION_CONNECTED".equals(action)) {
				String deviceId = intent.getStringExtra("com.rfduino.EXTRA_DATA");
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :RW OhaBluetoothReceiver...STATE_CONNECTED " + deviceId);
				}
				notifyConnected(STATE_CONNECTED, deviceId);
			} else if ("com.rfduino.ACTION_DISCONNECTED".equals(action)) {
				String deviceId = intent.getStringExtra("com.rfduino.EXTRA_DATA");
				notifyDisconnected(STATE_DISCONNECTED, deviceId);
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :RW OhaBluetoothReceiver...STATE_DISCONNECTED " + deviceId);
				}
			} else if ("com.rfduino.ACTION_DATA_AVAILABLE".equals(action)) {
				String deviceId = intent.getStringExtra("com.rfduino.Address_DATA");
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :RW OhaBluetoothReceiver...EXTRA_DATA" + deviceId);
				}
				onDataReceived(deviceId, intent.getByteArrayExtra("com.rfduino.EXTRA_DATA"));
			}
		}
	};
	/**
	 * scanEnabled gates the connect toasts; autoConnect enables the idle checks in
	 * updateDeviceList; noRetry skips the second connect pass and the retry dialog.
	 */
	boolean scanEnabled = false;
	private ScanCallback scanCallback = null;
	boolean connectLoopRunning = false;
	boolean autoConnect = true;
	boolean noRetry = false;
	/**
	 * Starting values only; connectDevice sets both from the SDK level or noRetry before each
	 * connect.
	 */
	int connectTimeoutMs = 10000;
	int maxConnectTries = 1;
	AlertDialog retryDialog = null;
	boolean batteryScanPaused = false;
	boolean onlyOmassDevices = false;
	BatteryScanRunnable batteryScanTask = null;
	boolean commandLoopEnabled = true;
	CmdListRunnable cmdListTask = null;
	boolean cmdListRunning = false;
	/**
	 * Heartbeat stamped by CmdListRunnable; startCmdListThread treats a stamp over 3 s old as a
	 * stuck loop.
	 */
	long nScanCmdListLastTime = System.currentTimeMillis();
	boolean started = false;
	/**
	 * Started in onStart; its looper backs workHandler, which receives the service broadcasts.
	 */
	HandlerThread handlerThread = new HandlerThread("oha_bt");
	Looper looper = null;
	Handler workHandler = null;
	private boolean hasConnectedDevice = false;
	Thread visibilityThread = null;
	boolean scanIdle = true;
	/**
	 * Posted for 1 s by the plain sendValue path: it drops every queued command already marked
	 * sent and releases the sender blocked on sendSemaphore.
	 */
	Runnable sendTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (sendSemaphore != null) {
				removeCommand(sentValue, "Timeout");
				sendSemaphore.release();
				if (Defaults.debugLog) {
					Log.e(Defaults.logTag, "Bluetooth :RW mohaSendSemaphore.release(); timeout");
				}
			}
		}
	};
	int sendWaitCount = 0;
	/**
	 * While reply data is still arriving it pushes itself back 100 ms, up to five times, before
	 * releasing the waiting sender. Example: posted for 350 ms with receiveData never empty, the
	 * release comes at 350 + 5 × 100 = 850 ms; with an empty buffer it releases at 350 ms.
	 */
	Runnable cmdListTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (sendSemaphore != null) {
				if (receiveData.length() > 0 && sendWaitCount < 5) {
					DebugLog.logError("Bluetooth : _timeOutRCmdList : reset wait count = " + sendWaitCount);
					sendWaitCount++;
					uiHandler.postDelayed(cmdListTimeoutTask, 100);
					return;
				}
				sendWaitCount = 0;
				sendSemaphore.release();
				if (Defaults.debugLog) {
					Log.e(Defaults.logTag, "Bluetooth : sendValue CmdList mohaSendSemaphore.release(); _timeOutRCmdList timeout");
				}
			}
		}
	};
	ExecutorService executor = Executors.newCachedThreadPool();
	int urlTestOk = 0;
	int urlTestFail = 0;
	String failLog = "";
	/**
	 * SparseArray keyed by the int from getDeviceId, holding each connection's threads.
	 */
	private SparseArray<ThreadPair> threadMap = new SparseArray<>();
	/**
	 * Drained by IntCheckRunnable, which joins all queued arrays into one and hands them to the
	 * listener.
	 */
	private LinkedList<ByteData> interruptQueue = new LinkedList<>();
	/**
	 * Initial uuid for every new DeviceInfo until a read replaces it.
	 */
	String defaultUuid = "0102030405060708";

	/**
	 * Clearing running makes the loop exit at its next check, and the interrupt cuts short
	 * whichever sleep it is in.
	 */
	private void stopBatteryThread() {
		if (batteryThread != null && batteryThread.isAlive()) {
			batteryScanTask.running = false;
			batteryThread.interrupt();
		}
	}

	/**
	 * A null name makes updateDeviceList fall back to the platform device name; synchronized on
	 * the same monitor as updateDeviceList.
	 */
	private synchronized DeviceInfo getOrAddDevice(BluetoothDevice device, int rssi) {
		return updateDeviceList(device, rssi, null);
	}

	/**
	 * Looks the device up by address: a hit refreshes the existing entry and returns it,
	 * discarding the freshly built candidate, while a miss appends the candidate and notifies the
	 * listener. Synchronized on this controller, the same monitor VisibilityThread takes when
	 * removing entries. listener must be set before any scan result arrives, since it is called
	 * without a null check.
	 */
	private synchronized DeviceInfo updateDeviceList(BluetoothDevice device, int rssi, String gapName) {
		if (Defaults.debugLog) {
			Log.i(TAG, "Bluetooth :UpdateDeviceList : " + device.getAddress());
		}
		DeviceInfo info = new DeviceInfo();
		if (gapName != null) {
			info.name = gapName;
		} else {
			info.name = device.getName();
		}
		info.device = device;
		info.lastSeenTime = System.currentTimeMillis();
		info.connecting = false;
		info.rssi = rssi;
		int deviceCount = devices.size();
		for (int index = 0; index < deviceCount; index += 1) {
			DeviceInfo existing = devices.get(index);
			if (existing.device.getAddress().equals(device.getAddress())) {
				existing.lastSeenTime = System.currentTimeMillis();
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :CheckVisibility " + info.device.getAddress() + ";CP0=" + info.lastSeenTime);
				}
				// RSSI is stored only when it moves by more than 3, which keeps small jitter from
				// redrawing the list. Example: stored -60, new -62 gives delta 2 and nothing
				// changes; new -65 gives delta 5 and -65 is stored.
				if (existing.rssi != rssi) {
					int delta = Math.abs(rssi - existing.rssi);
					if (delta > 3) {
						existing.rssi = rssi;
						listener.onListChanged();
					}
				}
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :UpdateDeviceList already find: " + device.getAddress() + ":" + devices.get(index).lastSeenTime);
				}
				// lastSeenTime was just set to now, so idleTime is the time since the last connect
				// change. Example: connected at t = 0 and seen again in an advert at 9000 ms gives
				// 9000 > 8000, so the device is disconnected.
				if (autoConnect) {
					long idleTime = Math.abs(existing.lastSeenTime - existing.lastConnectTime);
					if (existing.connected && idleTime > 8000) {
						if (Defaults.debugLog) {
							Log.i(TAG, "Bluetooth : DisConnectBluetooth...UpdateDeviceList() ");
						}
						listener.onListChanged();
						disconnectDevice(existing);
					}
					else {
						if (Defaults.debugLog) {
							idleTime = Math.abs(existing.lastSeenTime - existing.lastConnectTime);
							Log.i(TAG, "Bluetooth :UpdateDeviceList already find bIsPowerOn cp0: " + gapName + ";" + System.currentTimeMillis() + ";" + idleTime + ";" + (existing.lastSeenTime) + ";" + (existing.lastConnectTime) + ";" + (idleTime > 1000));
						}
						// An unconnected device seen again with a non-null name from a scan
						// callback, more than 1 s after its last connect change, has its uuid
						// cleared so it is read again; a disconnect sets lastConnectTime to 0,
						// which makes this difference large on the next sighting.
						if (!existing.connected && gapName != null) {
							idleTime = Math.abs(existing.lastSeenTime - existing.lastConnectTime);
							if (idleTime > 1000) {
								if (Defaults.debugLog) {
									Log.i(TAG, "Bluetooth :UpdateDeviceList already find bIsPowerOn: " + rssi
											+ ";" + device.getAddress() + ":" + devices.get(index).lastSeenTime);
								}
								existing.uuid = "";
								listener.onListChanged();
							}
						}
					}
				}
				return existing;
			}
		}
		if (Defaults.debugLog) {
			Log.i(TAG, "Bluetooth :UpdateDeviceList add " + info.lastSeenTime);
		}
		// New entries go at the end; the listener gets both a list change and a device status with
		// isSelf true.
		devices.add(info);
		listener.onListChanged();
		notifyDeviceChanged(info, true);
		return info;
	}

	/**
	 * The status text and the alert flag change only when the text differs; an address not in the
	 * list still triggers a list refresh.
	 */
	private void updateDeviceStatus(String deviceId, final String status) {
		int nSize = devices.size();
		for (int nIndex = 0; nIndex < nSize; nIndex++) {
			if (devices.get(nIndex).device.getAddress().equals(deviceId)) {
				devices.get(nIndex).lastSeenTime = System.currentTimeMillis();
				if (!devices.get(nIndex).statusText.equals(status)) {
					devices.get(nIndex).statusText = status;
					devices.get(nIndex).hasAlert = true;
					listener.onListChanged();
				}
				return;
			}
		}
		listener.onListChanged();
	}

	/**
	 * Matches on address only, so a different BluetoothDevice object for the same hardware address
	 * counts as present.
	 */
	private boolean containsDevice(BluetoothDevice device) {
		DeviceInfo DeviceInfoTemp = new DeviceInfo();
		DeviceInfoTemp.device = device;
		int nSize = devices.size();
		for (int nIndex = 0; nIndex < nSize; nIndex++) {
			if (devices.get(nIndex).device.getAddress().equals(device.getAddress())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * sent marks an entry already written; retries counts CmdListRunnable writes, and that loop
	 * drops the entry once it reaches 5.
	 */
	public class CommandHolder {
		public BluetoothDevice device = null;
		public String command = "";
		public boolean sent = false;
		public int retries = 0;
	}

	/**
	 * Only lowers or keeps the state. Example: CONNECTED (4) then DISCONNECTED (2) applies;
	 * BLUETOOTH_OFF (1) then DISCONNECTED (2) is ignored, so a late device broadcast does not hide
	 * that the adapter is off.
	 */
	private void notifyDisconnected(int nMode, String deviceId) {
		if (nMode <= connectState) {
			setConnectState(nMode, deviceId);
		}
	}

	private void notifyDeviceChanged(DeviceInfo info, boolean isSelf) {
		listener.onDeviceStatus(info, isSelf);
	}

	/**
	 * The entry leaves threadMap before the interrupts, so an IntCheckRunnable that checks
	 * threadMap sees null and exits even when the interrupt lands outside its sleep.
	 */
	private void stopDeviceThreads(int queueId) {
		try {
			ThreadPair pair = threadMap.get(queueId);
			if (pair == null) {
				return;
			}
			threadMap.remove(queueId);
			if (pair.commandThread != null) {
				pair.commandThread.interrupt();
			}
			if (pair.dataThread != null) {
				pair.dataThread.interrupt();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The posted status task reads connectState when it runs, not when it was posted, so two quick
	 * changes can both report the later state.
	 */
	private void setConnectState(int nMode, String value) {
		connectState = nMode;
		postStatusToast(value);
	}

	/**
	 * Does nothing until uiHandler exists. On the UI thread, every state except CONNECTING
	 * releases connectSemaphore, which is what wakes a connect loop after a result, and then
	 * passes the address to onConnectChanged.
	 */
	private void postStatusToast(String deviceId) {
		if (uiHandler == null) {
			return;
		}
		uiHandler.post(new ActionTask(deviceId) {
			@Override
			public void run() {
				String msgText;
				String deviceId = text;
				// Any state above BLUETOOTH_OFF counts as having connections.
				hasConnections = connectState > STATE_BLUETOOTH_OFF;
				if (connectState == STATE_CONNECTING) {
					msgText = "Connecting...";
					if (scanInProgress && scanEnabled) {
						Toast.makeText(context,
								"Bluetooth " + msgText, Toast.LENGTH_SHORT).show();
					}
				} else if (connectState == STATE_CONNECTED) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth : Connect...mohaBtConnectSemaphore release " + " STATE_CONNECTED");
					}
					connectSemaphore.release();
					// findDeviceByAddress falls back to the last list entry when nothing matches
					// and gives null only for an empty list.
					DeviceInfo deviceInfo = findDeviceByAddress(deviceId);
					if (deviceInfo != null) {
						msgText = deviceInfo.name + " Connected";
					}
					else {
						msgText = "Connected";
					}
					onConnectChanged(deviceId, true);
					if ((scanInProgress && scanEnabled) && !msgText.equals("")) {
						Toast.makeText(context, "Bluetooth " + msgText, Toast.LENGTH_SHORT).show();
					}
				} else if (connectState == STATE_BLUETOOTH_OFF) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth : Connect...mohaBtConnectSemaphore release " + " STATE_BLUETOOTH_OFF");
					}
					connectSemaphore.release();
					onConnectChanged(deviceId, false);
					msgText = "STATE_BLUETOOTH_OFF";
				} else if (connectState == STATE_DISCONNECTED) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth : Connect... mohaBtConnectSemaphore release  STATE_DISCONNECTED");
					}
					connectSemaphore.release();
					onConnectChanged(deviceId, false);
					msgText = "disconnect";
				} else {
					connectSemaphore.release();
					onConnectChanged(deviceId, false);
					msgText = "Disconnected";
				}
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :update connect status " + msgText);
				}
			}
		});
	}

	/**
	 * Only raises or keeps the state. Example: BLUETOOTH_OFF (1) then CONNECTING (3) applies;
	 * CONNECTED (4) then CONNECTING (3) for a second device is ignored.
	 */
	private void notifyConnected(int nMode, String deviceId) {
		if (nMode >= connectState) {
			setConnectState(nMode, deviceId);
		}
	}

	private void notifyDeviceRemoved(BluetoothDevice device) {
		listener.onDeviceRemoved(device);
	}

	/**
	 * Runs on the calling thread, inside getFeature's or setFeature's monitor: it waits up to 20 ×
	 * 10 ms = 200 ms for commandQueue to drain, then replaces any running send thread with a new
	 * RunnableSentValue.
	 */
	private void startSendThread(BluetoothDevice device, String value) {
		int nWaitCount = 0;
		while (commandQueue.size() > 0 && nWaitCount < 20) {
			try {
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, String.format("Bluetooth : SentValue nWaitCount= " + nWaitCount));
				}
				nWaitCount++;
				Thread.sleep(10);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Interrupting the old thread ends only its current semaphore wait; the new thread then
		// blocks on SEND_LOCK until the old one has left its page loop.
		if (valueSendThread != null && valueSendThread.isAlive()) {
			valueSendThread.interrupt();
		}
		try {
			valueSendThread = new Thread(new RunnableSentValue(device, value));
			valueSendThread.start();
		} catch (Exception ex) {
			System.out.println("Exception from main");
		}
	}

	/**
	 * At most one loop thread is created, since connectThread is built only while null. Each pass
	 * takes the head of connectQueue without removing it, makes up to maxConnectTries attempts and
	 * then, unless noRetry is set, one more attempt with an 8 s timeout; a device still not
	 * connected gets the retry dialog and leaves the queue, and an empty queue is polled once a
	 * second.
	 */
	public void startConnectLoop() {
		if (connectThread == null) {
			connectLoopRunning = true;
			connectThread = new Thread(
					new ActionTask() {
						@Override
						public void run() {
							while (connectLoopRunning) {
								// A fresh semaphore per pass drops permits left by status changes
								// that arrived while no attempt was waiting.
								connectSemaphore = new Semaphore(0);
								int size = connectQueue.size();
								deviceInfo = null;
								if (size > 0) {
									deviceInfo = connectQueue.get(0);
								}
								if (deviceInfo == null) {
									try {
										Thread.sleep(1000);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									continue;
								}
								int nCount = 0;
								while (!deviceInfo.connected && nCount < maxConnectTries) {
									uiHandler.removeCallbacks(connectTimeoutTask);
									uiHandler.postDelayed(connectTimeoutTask, connectTimeoutMs);
									// The first attempts pass false as the isUserAction argument
									// to service.connect; the second pass passes true.
									uiHandler.post(new ActionTask(deviceInfo, false) {
										@Override
										public void run() {
											boolean isUserAction = flag;
											String address = deviceInfo.device.getAddress();
											if (Defaults.debugLog) {
												Log.i(TAG, "Bluetooth : Connect_1...begin..,that is connecting...." + address);
											}
											// Defaults.maxRetries serves here as the cap on
											// simultaneously connected devices; at the cap the
											// attempt is abandoned, the wait released and the
											// device dropped from the queue.
											if (getConnectedCount() < Defaults.maxRetries) {
												if (service.connect(address, isUserAction)) {
													notifyConnected(STATE_CONNECTING, address);
													if (!DeviceUtils.isProgressShowing()) {
														uiHandler.post(new ActionTask(deviceInfo) {
															@Override
															public void run() {
																DeviceUtils.showProgress(context, deviceInfo.name + "\n" + "Connecting");
															}
														});
													}
												} else {
													if (Defaults.debugLog) {
														Log.i(TAG, "Bluetooth : Connect_1...fail,that is connecting...." + address);
													}
												}
											} else {
												if (Defaults.debugLog) {
													Log.i(TAG, "Bluetooth : Connect_2  GetConnectedSize() over...." + getConnectedCount());
												}
												connectSemaphore.release();
												removeFromConnectQueue(deviceInfo);
											}
										}
									});
									if (Defaults.debugLog) {
										Log.i(TAG, String.format("Bluetooth : Connect...mohaBtConnectSemaphore acquire, "));
										Log.i(TAG, String.format("Bluetooth : Connect...try again(%d), ", nCount));
									}
									try {
										// Woken by postStatusToast on any state other than
										// CONNECTING, or by connectTimeoutTask; postStatusToast
										// releases before it calls onConnectChanged, so the 1 s
										// sleep lets deviceInfo.connected be set before it is
										// read.
										connectSemaphore.acquire();
										Thread.sleep(1000);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									// onBluetoothStop clears connectLoopRunning, so the thread
									// exits here once its wait ends.
									if (!connectLoopRunning) return;
									uiHandler.removeCallbacks(connectTimeoutTask);
									nCount++;
									if (!deviceInfo.connected) {
										service.discoveringAddress = "";
										continue;
									}
									removeFromConnectQueue(deviceInfo);
								}
								if (Defaults.debugLog) {
									Log.i(TAG, String.format("Bluetooth : Connect...done count(%d), ", nCount));
								}
								uiHandler.removeCallbacks(connectTimeoutTask);
								// Second pass: the UI task first drops the pending attempt with
								// disconnectConnecting, then starts a fresh connect with
								// isUserAction true, and the loop waits under an 8 s timeout.
								if (!noRetry) {
									uiHandler.postDelayed(connectTimeoutTask, 8000);
									if (!deviceInfo.connected) {
										uiHandler.post(new ActionTask(deviceInfo) {
											@Override
											public void run() {
												if (deviceInfo.connected) {
													return;
												}
												String address = deviceInfo.device.getAddress();
												if (Defaults.debugLog) {
													Log.i(TAG, "Bluetooth : Connect_2...begin..,that is connecting...." + address);
												}
												service.disconnectConnecting(address);
												if (getConnectedCount() >= Defaults.maxRetries) {
													connectSemaphore.release();
													if (Defaults.debugLog) {
														Log.i(TAG, "Bluetooth : Connect_size cp 4 over");
													}
													return;
												}
												if (service.connect(address, true)) {
													notifyConnected(STATE_CONNECTING, address);
												} else {
													deviceInfo.connecting = false;
													if (Defaults.debugLog) {
														Log.i(TAG, "Bluetooth : Connect_2...fail,that is connecting...." + address);
													}
												}
											}
										});
										if (Defaults.debugLog) {
											Log.i(TAG, String.format("Bluetooth : Connect3...mohaBtConnectSemaphore acquire, "));
										}
										try {
											connectSemaphore.acquire();
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										if (!connectLoopRunning) return;
										uiHandler.removeCallbacks(connectTimeoutTask);
									} else {
										DeviceUtils.dismissProgress();
									}
								}
								if (Defaults.debugLog) {
									Log.i(TAG, String.format("Bluetooth : Connect3...skip "));
								}
								// Final failure: the UI task aborts the pending attempt, closes
								// the progress dialog, drops the device from the queue and shows
								// the retry dialog; if the device connected meanwhile nothing
								// happens, and if the cap is reached it is only dropped from the
								// queue.
								if (!deviceInfo.connected) {
									uiHandler.post(new ActionTask(deviceInfo) {
										@Override
										public void run() {
											if (deviceInfo.connected) {
												return;
											}
											if (getConnectedCount() >= Defaults.maxRetries) {
												if (Defaults.debugLog) {
													Log.i(TAG, "Bluetooth : Connect_size cp 5 over");
												}
												removeFromConnectQueue(deviceInfo);
												return;
											}
											String address = deviceInfo.device.getAddress();
											if (Defaults.debugLog) {
												Log.i(TAG, "Bluetooth : Connect_3...begin..,that is disconnect...." + address);
											}
											service.disconnectConnecting(address);
											DeviceUtils.dismissProgress();
											removeFromConnectQueue(deviceInfo);
											showRetryDialog(deviceInfo);
										}
									});
									continue;
								}
								// A connected device leaves the queue so the next pass moves on to
								// the following entry.
								removeFromConnectQueue(deviceInfo);
							}
						}
					});
			connectThread.start();
		}
	}

	/**
	 * While scanRunning, wakes once a second and removes the first unconnected entry that has not
	 * been seen for over 12 s and is not connecting. The break after the first stale entry means
	 * at most one device leaves per tick, and a stale entry that is still connecting also ends
	 * that tick. Example: last seen at t = 0 and checked at 13000 ms gives 13000 > 12000, so it is
	 * removed and onDeviceRemoved is called.
	 */
	class VisibilityThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (scanRunning) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				long now = System.currentTimeMillis();
				int nSize = devices.size();
				for (int index = 0; index < nSize; index++) {
					DeviceInfo info = devices.get(index);
					if (info.connected) continue;
					long unseenMs = Math.abs(info.lastSeenTime - now);
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :CheckVisibility " + info.device.getAddress() + ";" + info.lastSeenTime);
					}
					if (unseenMs > 12000) {
						if (info.connected) {
							if (Defaults.debugLog) {
								Log.i(TAG, "Bluetooth :RemoveDevice list and disconnect");
							}
							disconnectDevice(info);
						}
						else if (!info.connecting) {
							synchronized (BluetoothMultiCtrl.this) {
								devices.remove(info);
							}
							notifyDeviceRemoved(info.device);
							if (Defaults.debugLog) {
								Log.i(TAG, "Bluetooth :RemoveDevice  only list" + info.device.getAddress());
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Brings one device's flags in line with a connect or disconnect report and starts or stops
	 * its per-connection work. An empty address, as in adapter and service-loss reports, changes
	 * nothing. An address missing from the list but known to the service is first added with RSSI
	 * -50.
	 */
	void onConnectChanged(String deviceId, boolean connected) {
		if (deviceId.equals("")) return;
		int deviceCount = devices.size();
		boolean found = true;
		if (Defaults.debugLog) {
			// With debug logging on, a dialog also shows the time of each report.
			String sNow = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm").format(Calendar.getInstance().getTime());
			if (Defaults.debugLog) {
				Log.i(Defaults.ownerLabel, "Bluettooth :StopOutputAllDirect bluetoothDevice.bIsRus=" + interruptQueue.size()
						+ ", data=" + sNow);
			}
			if (connected) {
				hasConnectedDevice = true;
				sNow += "..connected";
			}
			new AlertDialog.Builder(context).setTitle("bt status")
					.setMessage(sNow).show();
		}
		DeviceInfo info = null;
		boolean matched = false;
		// Other entries still connected keep hasConnectedDevice set and have their connecting flag
		// cleared.
		for (int index = 0; index < deviceCount; index += 1) {
			info = devices.get(index);
			if (!info.device.getAddress().equals(deviceId)) {
				if (info.connected) {
					hasConnectedDevice = true;
					info.connecting = false;
				}
				continue;
			}
			info.lastSeenTime = System.currentTimeMillis();
			info.connecting = false;
			info.connected = connected;
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth :UpdateDeviceList bIsConnecting =false ");
			}
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth :UpdateDeviceList already find " + info.lastSeenTime);
			}
			// Stamped on both connect and disconnect; the idle checks in updateDeviceList measure
			// from it, and a disconnect later resets it to 0.
			info.lastConnectTime = System.currentTimeMillis();
			if (connected) {
				info.connecting = false;
				hasConnectedDevice = true;
				info.lastConnectTime = System.currentTimeMillis();
				DeviceUtils.dismissProgress();
			}
			matched = true;
			break;
		}
		BluetoothDevice device;
		if (!matched && service != null && (device = service.findDevice(deviceId)) != null) {
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth :UpdateDeviceList note found then add it : " + deviceId);
			}
			info = getOrAddDevice(device, -50);
			info.connected = connected;
			info.lastConnectTime = System.currentTimeMillis();
		}
		else {
			found = matched;
		}
		// Recomputed from every entry, since IntCheckRunnable loops only while any device is
		// connected.
		updateConnectionFlag();
		if (found && info != null) {
			info.connecting = false;
			if (connected) {
				// Commands left for this address from an earlier connection are dropped before new
				// traffic starts.
				removeCommand("All", info.device.getAddress());
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :UpdateDeviceListConnectStatus bIsConnected = true");
				}
				if (listener != null) {
					listener.onConnected(deviceId);
					// sendDisconnectCmd runs on its own thread right after each connect, so the
					// subclass call does not run on the thread that delivered the status.
					new Thread(new ActionTask(info.device) {
						@Override
						public void run() {
							sendDisconnectCmd(device);
						}
					}).start();
					DeviceUtils.dismissProgress();
				}
				ThreadPair threadPair = new ThreadPair();
				// Starts the thread that forwards interrupt data for this connection; it stops
				// once stopDeviceThreads removes the threadMap entry.
				threadPair.dataThread = new Thread(new IntCheckRunnable(deviceId));
				threadPair.dataThread.start();
				int nDevId = getDeviceId(deviceId);
				threadMap.put(nDevId, threadPair);
			}
			else {
				// Zero makes the next updateDeviceList sighting see a large idle time, which
				// clears the uuid for a fresh read.
				info.lastConnectTime = 0;
				info.statusText = "";
				// With compressData the subclass resets the device state; otherwise only the
				// running flag is cleared.
				if (Defaults.compressData) {
					resetDeviceState(info);
				}
				else {
					info.running = false;
				}
				removeCommand("All", info.device.getAddress());
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :UpdateDeviceListConnectStatus bIsConnected = false");
				}
				if (listener != null) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :UpdateDeviceListConnectStatus bIsConnected = false BluetoothDetach start");
					}
					listener.onDisconnected(deviceId);
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :UpdateDeviceListConnectStatus bIsConnected = false BluetoothDetach done");
					}
				}
				stopDeviceThreads(getDeviceId(deviceId));
			}
		}
	}

	/**
	 * Broadcast data takes the non-interrupt path, where replies are matched against sentValue.
	 */
	void onDataReceived(String deviceId, byte[] rawBytes) {
		handleReceivedData(deviceId, rawBytes, false);
	}

	/**
	 * Two modes. Interrupt data from the service data listener is unwrapped and handed to the
	 * listener on Sent2UiHandler's thread. Other data is matched against sentValue as an echo of
	 * the command, a battery report, a text marker, or reply content buffered in receiveData until
	 * a length or terminator shows it is complete, at which point the waiting semaphores are
	 * released and the result is stored on the device.
	 */
	void handleReceivedData(String strAddress, final byte[] bArray, boolean _bIsIntr) {
		if (_bIsIntr) {
			if (Defaults.debugLog) {
				Log.e(TAG, "Bluetooth :RW onInterruptIn :_bIsIntr=" + _bIsIntr);
			}
			// Arrays of 4 bytes or fewer are dropped.
			if (bArray.length <= 4) {
				if (Defaults.debugLog) {
					Log.e(TAG, "Bluetooth :RW onInterruptIn :data= null");
				}
				return;
			}
			// The first byte gives the total length and the payload starts at offset 3. Example: a
			// first byte of 7 gives 7 - 3 = 4 payload bytes, copied from offsets 3 to 6. Because
			// byte is signed, a first byte of 0x80 or above is negative and the array is dropped.
			byte nSentData = bArray[0];
			int nDataLength = nSentData - 3;
			if (nDataLength <= 0) {
				if (Defaults.debugLog) {
					Log.e(TAG, "Bluetooth :RW onInterruptIn :data= nSentData nDataLength:" + (int) nSentData);
				}
				return;
			}
			byte[] data = new byte[nDataLength];
			try {
				System.arraycopy(bArray, 3, data, 0, nDataLength);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				Sent2UiHandler.post(new ActionTask(strAddress, data) {
					@Override
					public void run() {
						if (Defaults.debugLog) {
							Log.i(Defaults.ownerLabel, "onInterruptIn cp 0,  data=" + ByteUtils.toHexUpper(payload));
						}
						listener.onDataReceived(text, payload);
						if (Defaults.debugLog) {
							Log.i(Defaults.ownerLabel, "onInterruptIn cp 1, end ");
						}
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
				if (Defaults.debugLog) {
					Log.e(TAG, "Bluetooth :mexecIntrIn" + ex.toString());
				}
			}
			return;
		}
		String StringByteToHex = ByteUtils.toHexUpper(bArray);
		if (Defaults.debugLog) {
			Log.i(TAG, "Bluetooth :RW BroadcastReceiver(StringByteToHex):" + StringByteToHex + ";strAddress:" + strAddress);
		}
		boolean bIsCommand;
		// Without a sent command there is nothing to match, so the reply is ignored.
		if (sentValue == null || sentValue.equals("")) return;
		// The last character of the sent command is left out of the echo match below.
		String strSendData = sentValue.substring(0, sentValue.length() - 1);
		if (Defaults.debugLog) {
			Log.i(TAG, "Bluetooth :RW BroadcastReceiver:strSendData:" + strSendData);
		}
		boolean bIsHaveEnd = false;
		try {
			asciiData = new String(bArray, "UTF-8");
			if (Defaults.debugLog && asciiData != null) {
				Log.i(TAG, "Bluetooth :RW BroadcastReceiver strAscii cp0:" + asciiData);
			}
			if (asciiData != null) {
				DebugLog.logInfo("Bluetooth : strAscii=" + asciiData);
				// The timeout marker brings the activity named in callAppToForeground to the front
				// and, for a device that is running, calls the subclass setDeviceFlag with true.
				if (asciiData.indexOf("DEV:TIMEOUT") != -1) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :CallAppToForeground start strAscii:" + asciiData);
						Log.i(TAG, "Bluetooth : strAscii=" + "DEV:TIMEOUT");
						Log.i(TAG, "Bluetooth : CallAppToForeground start");
					}
					callAppToForeground(0);
					DeviceInfo info = findDeviceByAddress(strAddress);
					DebugLog.logInfo("Bluetooth : " + strAddress + ";bIsRunning=" + info.running);
					if (info.running) {
						setDeviceFlag(info, true);
					}
				} else {
					DebugLog.logInfo("Bluetooth : strAscii !=DEV:TIMEOUT " + asciiData);
				}
				// Everything from the button marker to the end of the text goes to the listener as
				// the button command.
				int nButtonPos = asciiData.indexOf(MSG_BUTTON);
				if (nButtonPos >= 0) {
					String cmd = asciiData.substring(nButtonPos, asciiData.length());
					DebugLog.logInfo("Bluetooth : strAscii onBtnClick command = " + cmd);
					listener.onButtonClick(strAddress, cmd);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (StringByteToHex.indexOf(" ") < 0) {
			StringByteToHex = StringByteToHex.replace(" ", "");
		}
		if (Defaults.debugLog) {
			Log.i(TAG, "Bluetooth :BroadcastReceiver:bIsCommand judge  start StringByteToHex:" + StringByteToHex);
			Log.i(TAG, "Bluetooth :BroadcastReceiver:bIsCommand judge start strSendData:" + strSendData);
		}
		// A reply whose hex contains the sent command, ignoring case and its last character, is an
		// echo unless it is a battery report. Example: sentValue 1901000000000000 gives
		// 190100000000000, so a reply whose hex holds 1901 followed by eleven zeros counts as the
		// echo.
		if ( (StringByteToHex.toLowerCase().indexOf(strSendData.toLowerCase()) != -1)
				&& (StringByteToHex.indexOf(RESPONSE_PREFIX_08190C) != 0) ){
			if (strSendData.toLowerCase().indexOf("190e") == 0) {
				setDataSemaphore.release();
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :RW BroadcastReceiver:mohaSetDataSemaphore release:" + strSendData);
				}
			}
			bIsCommand = true;
		}
		else  {
			unmatchedData = unmatchedData + StringByteToHex;
			bIsCommand = false;
		}
		if (Defaults.debugLog) {
			Log.i(TAG, "Bluetooth :RW BroadcastReceiver:bIsCommand :" + bIsCommand + ";strSendData=" + strSendData);
		}
		// Battery report, parsed on the UI thread: hex characters 6 to 9 and 10 to 13 are two
		// readings whose first decimal digit becomes the units, 14 to 15 a level, and the rest a
		// percentage; only the second reading, cut to two decimals, reaches the device status.
		// Example: 08190C0FA00C800364 gives 0FA0 = 4000 as 4.000, 0C80 = 3200 as 3.200, level 3
		// and percent 100, so the status becomes 3.20 V.
		if (StringByteToHex.indexOf(RESPONSE_PREFIX_08190C) == 0) {
			uiHandler.post(new BaseTask(StringByteToHex, strAddress) {
				@Override
				public void run() {
					// Replies over 18 hex characters are skipped, and ones under 17 throw on a
					// missing field and are caught, so only 17- or 18-character reports reach the
					// status.
					if (value.length() > 18) {
						return;
					}
					try {
						String sOxVol = String.format("%d", Integer.parseInt(value.substring(6, 10), 16));
						sOxVol = String.format("%s.%s", sOxVol.substring(0, 1), sOxVol.substring(1));
						String sBatteryVol = String.format("%d", Integer.parseInt(value.substring(10, 14), 16));
						sBatteryVol = String.format("%s.%s", sBatteryVol.substring(0, 1), sBatteryVol.substring(1));
						int nColourLevel = Integer.parseInt(value.substring(14, 16), 16);
						int nBatteryPercent = Integer.parseInt(value.substring(16), 16);
						String strMsg = String.format("%s:%s:%d:%d", sOxVol, sBatteryVol, nColourLevel, nBatteryPercent);
						if (Defaults.debugLog) {
							Log.i(TAG, "Bluetooth :190C :strMsg" + strMsg);
						}
						int nPos = sBatteryVol.indexOf(".");
						if (nPos > 0) {
							int nLen = sBatteryVol.length();
							if (nLen >= (nPos + 3)) {
								sBatteryVol = sBatteryVol.substring(0, nPos + 3);
								updateDeviceStatus(label, sBatteryVol + " V");
							}
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth :RW BroadcastReceiver strAsciiEnd:mohaGetSemaphore.release()String data:;" + receiveData);
			}
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth :RW BroadcastReceiver mohaSendSemaphore data:;" + receiveData);
			}
			// The report completes the exchange: the buffer is cleared, the queued command removed
			// and the acknowledgement released, plus the send wait when enableVibrate is set.
			receiveData = "";
			removeCommand(sentValue, strAddress);
			ackSemaphore.release();
			if (Defaults.enableVibrate) {
				sendSemaphore.release();
			}
		}
		else if (asciiData.indexOf(MSG_DISCONNECT) != -1) {
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth :RW DisConnectBluetooth:" + MSG_DISCONNECT);
			}
			disconnectByAddress(strAddress);
		}
		byte[] AsciiDy = {0};
		try {
			asciiData = new String(bArray, "UTF-8");
			// a single zero byte marks the end of an ASCII response
			String strAsciiEnd = new String(AsciiDy, "UTF-8");
			if (asciiData != null) {
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :BroadcastReceiver strAscii:" + asciiData + ";strAscii size_1=" + asciiData.length());
					Log.i(TAG, "Bluetooth :BroadcastReceiver StringByteToHex:" + StringByteToHex + ";StringByteToHex size_1=" + StringByteToHex.length());
				}
				// The first character of the text form is dropped and spaces are removed before it
				// is buffered.
				asciiData = asciiData.substring(1, asciiData.length());
				asciiData = asciiData.replace(" ", "");
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :BroadcastReceiver strAscii:" + asciiData + ";strAscii size_2=" + asciiData.length());
				}
				// For the UUID read, only non-echo chunks whose text starts with the digit run
				// 123456789 are buffered as text.
				if (sentValue.indexOf(CMD_READ_UUID) == 0) {
					if (asciiData.indexOf("123456789") == 0 && !bIsCommand) {
						receiveData += asciiData;
						if (Defaults.debugLog) {
							Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrReceiverData +=strAscii:" + receiveData);
						}
					}
				}
				else {
					if (!bIsCommand) {
						// Chooses hex or text for the buffer: hex without its first byte is used
						// for 190100 and 190800 reads and for non-0103 pages of the current
						// feature payload, text for everything else, and a 1903 command always
						// takes text. Example: sentValue 1908000000000000 contains 190800, so a
						// reply 0A1B2C is buffered as 1B2C.
						if ((sentValue.indexOf("1903") == -1)
								&& ((sentValue.indexOf("190100") >= 0) || (sentValue.indexOf("190800") >= 0)
								|| ((sentValue.indexOf(CMD_PREFIX_0103) == -1)
								&& (sentFeatureValue.indexOf(sentValue.replace("00", "")) >= 0)))) {
							StringByteToHex = StringByteToHex.substring(2);
							receiveData += StringByteToHex;
							if (Defaults.debugLog) {
								Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrReceiverData +=StringByteToHex:" + receiveData);
							}
						}
						else {
							receiveData += asciiData;
							if (Defaults.debugLog) {
								Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrReceiverData +=strAscii:" + receiveData);
							}
						}
					}
				}
			}
			// The UUID read also buffers the hex form with its first character removed, on top of
			// any text appended above.
			if (sentValue.indexOf(CMD_READ_UUID) == 0) {
				DebugLog.logInfo("Bluetooth :RW BroadcastReceiver mStrReadUUID");
				StringByteToHex = StringByteToHex.substring(1, StringByteToHex.length());
				StringByteToHex = StringByteToHex.replace(" ", "");
				if (!bIsCommand) {
					receiveData += StringByteToHex;
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrReceiverData +=StringByteToHex:" + receiveData);
					}
				}
			}
			DebugLog.logInfo("Bluetooth :RW BroadcastReceiver   judge bIsCommand=" + bIsCommand);
			// Every non-echo array is kept in receivedChunks, then the buffer is checked for
			// completeness; a complete reply sets bIsHaveEnd and releases getFeature's wait.
			if (!bIsCommand) {
				DebugLog.logInfo("Bluetooth :RW BroadcastReceiver   judge " + receiveData.length() + ";mstrSentFactureValue=" + sentFeatureValue);
				DebugLog.logInfo("Bluetooth :RW BroadcastReceiver   judge " + sentValue.length() + ";mstrSentValue=" + sentValue);
				receivedChunks.add(bArray);
				if (sentValue.indexOf("190100") >= 0) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :RW BroadcastReceiver  1901 judge " + receiveData.length());
					}
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :RW BroadcastReceiver 1901 mArraysReceiver.add:" + receivedChunks.size());
					}
					featureData = receiveData;
					// A 1901 read is complete at 48 buffered characters, that is 24 bytes written
					// as hex. Example: at 44 characters the wait goes on; at 48 it is released.
					if (receiveData.length() >= 1 * 48) {
						if (Defaults.debugLog) {
							Log.i(TAG, "Bluetooth :RW BroadcastReceiver 1901 mStrGetFeatureData:" + featureData);
							Log.i(TAG, "Bluetooth :RW BroadcastReceiver 1901 mohaGetFeatureSemaphore release");
						}
						getFeatureSemaphore.release();
						bIsHaveEnd = true;
					}
				} else if (sentFeatureValue.indexOf("190800") >= 0 && sentFeatureValue.indexOf(sentValue.replace("00", "")) >= 0
						&& sentFeatureValue.length() != sentValue.length() - 2) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :RW BroadcastReceiver  1908 judge " + receiveData.length());
					}
					featureData = receiveData;
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :RW BroadcastReceiver 1908 mArraysReceiver.add:" + receivedChunks.size());
					}
					if (receiveData.length() >= 1 * 16) {
						if (Defaults.debugLog) {
							Log.i(TAG, "Bluetooth :RW BroadcastReceiver 1908 mStrGetFeatureData:" + featureData);
							Log.i(TAG, "Bluetooth :RW BroadcastReceiver 1908 mohaGetFeatureSemaphore release");
						}
						getFeatureSemaphore.release();
						bIsHaveEnd = true;
					}
				} else if (asciiData.indexOf(strAsciiEnd) != -1
						|| (receiveData.indexOf(strAsciiEnd) != -1 && receiveData.length() > 0)) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :RW BroadcastReceiver mstrSentValue=" + sentValue + ";strAsciiEnd:" + strAsciiEnd);
					}
					if (receiveData.indexOf(strAsciiEnd) != -1) {
						receiveData = receiveData.substring(0, receiveData.indexOf(strAsciiEnd));
					}
					featureData = receiveData;
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrGetFeatureData mArraysReceiver.add:" + receivedChunks.size());
						Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrGetFeatureData:" + featureData);
						Log.i(TAG, "Bluetooth :RW BroadcastReceiver mohaGetFeatureSemaphore release");
					}
					getFeatureSemaphore.release();
					bIsHaveEnd = true;
				} else if (StringByteToHex.indexOf("0") != -1 && receiveData.indexOf("0") != -1 && receiveData.length() > 0) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :RW BroadcastReceiver StringByteToHex:" + StringByteToHex);
					}
					if (sentValue.indexOf(CMD_READ_UUID) == 0) {
						receiveData = receiveData.substring(1, receiveData.length());
						featureData = receiveData;
						if (Defaults.debugLog) {
							Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrGetFeatureData mStrReadUUID mArraysReceiver.add:" + receivedChunks.size());
						}
						if (Defaults.debugLog) {
							Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrGetFeatureData:" + featureData);
							Log.i(TAG, "Bluetooth :RW BroadcastReceiver mohaGetFeatureSemaphore release mStrReadUUID");
						}
						getFeatureSemaphore.release();
						bIsHaveEnd = true;
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Only while no page loop is waiting, the reply is incomplete, sentValue is none of the
		// listed commands and is not a partial feature page, does a non-echo reply under
		// enableVibrate just push the list timeout out to 200 ms so more chunks can arrive. Every
		// other case falls to the else branch, which finishes by command type.
		if (!sendingLoop && (sendSemaphore == null || !bIsHaveEnd) &&
				(sentValue.indexOf(CMD_PREFIX_1905) != 0) &&
				(sentValue.indexOf(CMD_PREFIX_190B) != 0) &&
				(sentValue.indexOf(CMD_PREFIX_190D) != 0) &&
				(sentValue.indexOf(CMD_PREFIX_190E) != 0) &&
				(sentValue.indexOf(CMD_BATTERY_190C) != 0) &&
				(sentValue.indexOf(CMD_PREFIX_1907) != 0) &&
				(sentValue.indexOf(CMD_1901) != 0) &&
				(sentValue.indexOf(CMD_1908) != 0) &&
				((sentFeatureValue.indexOf(sentValue.replace("00", "")) < 0) || sentFeatureValue.length() == sentValue.length() - 2)
				) {
			if (!bIsCommand) {
				DebugLog.logInfo("Bluetooth : reset _timeOutRCmdList ");
				if (Defaults.enableVibrate && receiveData.length() > 0) {
					uiHandler.removeCallbacks(cmdListTimeoutTask);
					uiHandler.postDelayed(cmdListTimeoutTask, 200);
				}
			}
		}
		else {
			// For an echo, a page of a payload starting with 01F100 or 01F180 releases the send
			// wait at once; reads, 0103, 0106 and 190C commands and partial feature pages return
			// because their data comes in later replies, and other commands are finished by the
			// shared tail below.
			if (bIsCommand) {
				String strSendDataNew = sentValue.replace("00", "");
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :bIsCommand RETURN judge start: " + sentValue + ":" + receiveData + ":" + asciiData + ":" + strSendDataNew);
				}
				if ((sentFeatureValue.startsWith("01F100") || sentFeatureValue.startsWith("01F180"))
						&& strSendDataNew.length() != 0
						&& (sentFeatureValue.indexOf(strSendDataNew) >= 0) && sentFeatureValue.length() != sentValue.length() - 2
						) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :mohaSendSemaphore mohaSendSemaphore RELEASE : " + sentValue + ":" + receiveData + ":" + asciiData + ":" + sentFeatureValue + ":" + strSendDataNew);
					}
					sendSemaphore.release();
				}
				if (CMD_READ_STRING.equals(sentValue)
						|| CMD_READ_PARAM_0106.equals(sentValue)
						|| CMD_READ_UUID.equals(sentValue)
						|| CMD_BATTERY_190C.equals(sentValue)
						|| CMD_1901.equals(sentValue)
						|| CMD_1902.equals(sentValue)
						|| CMD_1908.equals(sentValue)
						|| (strSendDataNew.length() != 0 && (sentFeatureValue.indexOf(strSendDataNew) >= 0) && sentFeatureValue.length() != sentValue.length() - 2)
						) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :bIsCommand RETURN : " + sentValue + ":" + receiveData + ":" + asciiData + ":" + sentFeatureValue + ":" + strSendDataNew);
					}
					return;
				}
				if (sentValue.indexOf(CMD_PREFIX_0103) == 0
						|| sentValue.indexOf(CMD_PREFIX_0106) == 0
						|| sentValue.indexOf(CMD_BATTERY_190C) == 0
						) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth :bIsCommand RETURN : " + sentValue);
					}
					return;
				}
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :RW BroadcastReceiver strAsciiEnd:mohaSendSemaphore.release()sent data is command:;" + sentValue + ":" + receiveData);
				}
			}
			else if (urlTestActive) {
				if (CMD_READ_STRING.equals(sentValue)) {
					urlTestResult = receiveData;
				}
				else if (CMD_READ_PARAM_0106.equals(sentValue)) {
					modelResult = receiveData;
				}
				else if (CMD_READ_UUID.equals(sentValue)) {
					uuidResult = receiveData;
				}
				removeCommand(sentValue, strAddress);
				receiveData = "";
				sendSemaphore.release();
				if (urlTestResult.equals("") || uuidResult.equals("") || modelResult.equals("")) {
					return;
				}
				if (urlTestResult.equals("http://www.vendor.example/OHA/omass")
						&& uuidResult.equals("0123456789abcdef")
						&& modelResult.equals("oMass")) {
					urlTestOk++;
					String msg = "Bluetooth :ReadURL_Test ok :" + urlTestOk;
					listener.onTestLog(msg);
					Log.i(TAG, msg);
				}
				else {
					urlTestFail++;
					String msg = "Bluetooth :ReadURL_Test fail :" + urlTestFail + " : " + urlTestFail + " : " + urlTestResult + ":" + modelResult + ":" + uuidResult;
					listener.onTestLog(msg);
					Log.i(TAG, msg);
					failLog += urlTestResult + ":" + modelResult + ":" + uuidResult;
					failLog += " :: ";
				}
				urlTestResult = "";
				uuidResult = "";
				modelResult = "";
				if (urlTestOk + urlTestFail == urlTestTotal) {
					String summary = String.format("Test done : \n Ok : %d\nFail : %d\n%s",
							urlTestOk, urlTestFail, failLog);
					listener.onTestLog(summary);
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(context).setCancelable(true)
									.setTitle("bluetooth read test")
									.setMessage(summary)
									.setPositiveButton(context.getString(StringRes.backMsg), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
										}
									})
									.create().show();
						}
					});
				}
			}
			else if ((!CMD_READ_STRING.equals(sentValue) && sentValue.indexOf(CMD_PREFIX_0103) != 0) || !bIsHaveEnd) {
				if ((CMD_READ_STRING.equals(sentValue) || sentValue.indexOf(CMD_PREFIX_0103) == 0) && !bIsHaveEnd) {
					DebugLog.logInfo("Bluetooth : read url = bIsHaveEnd=" + bIsHaveEnd);
					return;
				}
				if (CMD_READ_PARAM_0106.equals(sentValue) || sentValue.indexOf(CMD_PREFIX_0106) == 0) {
					setDeviceModel(strAddress, receiveData);
					receiveData = "";
					removeCommand(sentValue, strAddress);
					if (Defaults.enableVibrate) {
						sendSemaphore.release();
					}
					ackSemaphore.release();
				} else if (CMD_READ_UUID.equals(sentValue)) {
					DebugLog.logInfo("Bluetooth : read uuid = " + receiveData);
					setDeviceUuid(strAddress, receiveData);
					receiveData = "";
					removeCommand(sentValue, strAddress);
					if (Defaults.enableVibrate) {
						sendSemaphore.release();
					}
					ackSemaphore.release();
				} else if (CMD_1901.equals(sentValue) || sentValue.indexOf(CMD_1901) == 0) {
					DebugLog.logInfo("Bluetooth : mStr1901 = " + receiveData + ";size=" + receiveData.length());
					lastData1908 = receiveData;
					if (lastData1908.length() < 1 * 48) {
						DebugLog.logInfo("Bluetooth : ; mStr1901  get = " + receiveData.length());
						DebugLog.logInfo("Bluetooth : reset _timeOutRCmdList ");
						return;
					}
					DebugLog.logInfo("Bluetooth : ; mStr1901  return = " + lastData1908.length());
					receiveData = "";
					removeCommand(sentValue, strAddress);
					if (Defaults.enableVibrate) {
						sendSemaphore.release();
					}
					ackSemaphore.release();
				} else if (CMD_1908.equals(sentValue) || sentValue.indexOf(CMD_1908) == 0 || (sentFeatureValue.indexOf(sentValue.replace("00", "")) >= 0 && sentFeatureValue.length() != sentValue.length() - 2)) {
					DebugLog.logInfo("Bluetooth : mStr1908 = " + receiveData + ";size=" + receiveData.length());
					lastData1908 = receiveData;
					if (lastData1908.length() < 1 * 16) {
						DebugLog.logInfo("Bluetooth : ; mStr1908  get = " + receiveData.length());
						DebugLog.logInfo("Bluetooth : reset _timeOutRCmdList ");
						return;
					}
					DebugLog.logInfo("Bluetooth : ; mStr1908  return = " + lastData1908.length());
					receiveData = "";
					removeCommand(sentValue, strAddress);
					if (Defaults.enableVibrate) {
						sendSemaphore.release();
					}
					ackSemaphore.release();
				}
			}
			else {
				setDeviceFirmware(strAddress, receiveData);
				receiveData = "";
				removeCommand(sentValue, strAddress);
				if (Defaults.enableVibrate) {
					sendSemaphore.release();
				}
				ackSemaphore.release();
			}
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth :RW BroadcastReceiver strAsciiEnd:mohaSendSemaphore.release()sent data:;" + sentValue + ":" + receiveData);
			}
			// Every path that does not return ends here, so plain commands echoed by the device
			// are removed from the queue and their waits released.
			removeCommand(sentValue, strAddress);
			ackSemaphore.release();
			if (Defaults.enableVibrate) {
				sendSemaphore.release();
			}
		}
	}

	/**
	 * indexOf uses DeviceInfo's inherited equals, which is identity, so a second object for the
	 * same address would be queued again.
	 */
	public void addToConnectQueue(DeviceInfo info) {
		int size = connectQueue.size();
		if (connectQueue.indexOf(info) == -1) {
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth : Add2WaitConnectList..." + "nSize=" + size + ";" + (info.device.getAddress()));
			}
			connectQueue.add(info);
			if (!Defaults.debugLog) {
				return;
			}
			size = connectQueue.size();
			Log.i(TAG, "Bluetooth : Add2WaitConnectList...add done " + "nSize=" + size + ";" + (info.device.getAddress()));
		}
		else {
			if (!Defaults.debugLog) {
				return;
			}
			Log.i(TAG, "Bluetooth : Add2WaitConnectList...already had " + "nSize=" + size + ";" + (info.device.getAddress()));
		}
	}

	/**
	 * Skips a command already queued for the same address with the same text, so repeated
	 * identical requests collapse into one entry.
	 */
	void addCommand(CommandHolder commandHolder) {
		int nSize = commandQueue.size();
		boolean bIsFind = false;
		for (int index = 0; index < nSize; index += 1) {
			CommandHolder queued = commandQueue.get(index);
			if (queued.device.getAddress().equals(commandHolder.device.getAddress())
					&& queued.command.equals(commandHolder.command)) {
				bIsFind = true;
			}
		}
		if (!bIsFind) {
			commandQueue.add(commandHolder);
		}
	}

	/**
	 * Hands out and clears whatever is buffered, as bytes in the platform default charset; the
	 * result does not depend on queueId or maxLength.
	 */
	public synchronized byte[] readReceivedBytes(int queueId, int maxLength) {
		String data;
		if (featureLock == null) {
			featureLock = new Object();
		}
		synchronized (featureLock) {
			data = receiveData;
		}
		receiveData = "";
		return data.getBytes();
	}

	/**
	 * Sends a feature payload and blocks the caller until a complete reply or a 2 s timeout, then
	 * returns the joined reply chunks, or null when none arrived. queueId must name a listed
	 * device, since the result of findDeviceById is dereferenced. Synchronized, so feature calls
	 * on one controller run one at a time.
	 */
	public synchronized byte[] getFeature(int queueId, byte[] data) {
		DeviceInfo info = findDeviceById(queueId);
		if (featureLock == null) {
			featureLock = new Object();
		}
		if (Defaults.debugLog) {
			Log.i(Defaults.logTag, String.format("Bluetooth : getFeature Begin"));
		}
		int nWaitCount = 0;
		while (commandQueue.size() > 0 && nWaitCount < 20) {
			try {
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, String.format("Bluetooth : getFeature nWaitCount= " + nWaitCount));
				}
				nWaitCount++;
				Thread.sleep(10);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		uiHandler.removeCallbacks(getFeatureTimeoutTask);
		// A fresh semaphore is made before the timeout is posted, so the timeout releases this
		// wait and not an old one.
		getFeatureSemaphore = new Semaphore(0);
		uiHandler.postDelayed(getFeatureTimeoutTask, 2000);
		// sentFeatureValue is set inside SEND_LOCK before the send thread starts, and that thread
		// takes SEND_LOCK too, so no page goes out before the payload is recorded.
		synchronized (SEND_LOCK) {
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, String.format("Bluetooth : getFeature Begin:") + ByteUtils.toHexUpper(data));
			}
			receivedChunks.clear();
			featureData = "";
			sentFeatureValue = ByteUtils.toHexUpper(data);
			startSendThread(info.device, sentFeatureValue);
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, String.format("Bluetooth : getFeature wait"));
			}
		}
		try {
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, String.format("Bluetooth : getFeature wait"));
			}
			getFeatureSemaphore.acquire();
			// Clearing sentFeatureValue ends feature matching in handleReceivedData.
			sentFeatureValue = "";
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, String.format("Bluetooth : getFeature wait done"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			synchronized (featureLock) {
				uiHandler.removeCallbacks(getFeatureTimeoutTask);
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, "Bluetooth : getFeature : wait done 1:" + receiveData);
					Log.i(Defaults.logTag, "Bluetooth : getFeature : wait done 2:" + featureData);
				}
				return assembleReceivedData();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			sentFeatureValue = "";
		}
		return null;
	}

	/**
	 * Brings the fixed activity named in the intent to the front after nDelay ms, marking the
	 * launch as coming from the service; NEW_TASK is needed because the start comes from the
	 * application context.
	 */
	public void callAppToForeground(int nDelay) {
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					DebugLog.logInfo("CallAppToForeground start:" + context.getPackageName());
					Intent launchIntent = new Intent(Intent.ACTION_MAIN);
					ComponentName cn = new ComponentName(context.getPackageName(), "com.syvimex.home.Home");
					launchIntent.setComponent(cn);
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					Bundle bundle = new Bundle();
					bundle.putBoolean("IsCallByService", true);
					launchIntent.putExtras(bundle);
					context.getApplicationContext().startActivity(launchIntent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, nDelay);
	}

	/**
	 * Undoes onStart, startScan and the connections; the teardown runs only when started, which
	 * also keeps the receiver unregistering matched to onStart's registration. Blocked senders are
	 * released first so their threads can finish.
	 */
	public void onBluetoothStop() {
		if (Defaults.debugLog) {
			Log.i(Defaults.logTag, "Bluetooth :onBluetoothStop 1");
		}
		stopScan();
		if (started) {
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, "Bluetooth :onBluetoothStop 2");
			}
			if (sendSemaphore != null) {
				sendSemaphore.release();
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, "Bluetooth :RW mohaSendSemaphore.release(); onBluetoothStop");
				}
			}
			if (setFeatureSemaphore != null) {
				setFeatureSemaphore.release();
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, "Bluetooth :RW mohaSetFeatureSemaphore.release();..onBluetoothStop");
				}
			}
			if (valueSendThread != null && valueSendThread.isAlive()) {
				valueSendThread.interrupt();
				valueSendThread = null;
			}
			if (connectThread != null) {
				connectLoopRunning = false;
				if (connectThread.isAlive()) {
					connectThread.interrupt();
					connectThread = null;
				}
			}
			if (scanThread != null && scanThread.isAlive()) {
				scanThread.interrupt();
				scanThread = null;
			}
			stopBatteryThread();
			// After shutdown the pool accepts no more tasks.
			threadPool.shutdown();
			int size = devices.size();
			for (int index = 0; index < size; index += 1) {
				DeviceInfo info = devices.get(index);
				if (info.connected) {
					disconnectDevice(info);
				}
			}
			scanInProgress = false;
			unbindDeviceService();
			started = false;
			// unregisterReceiver throws for a receiver that is not registered, so these calls rely
			// on the started gate above.
			context.unregisterReceiver(scanModeReceiver);
			context.unregisterReceiver(stateReceiver);
			context.unregisterReceiver(ohaReceiver);
			if (uiHandler != null && scanTimeoutTask != null) {
				uiHandler.removeCallbacks(scanTimeoutTask);
			}
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, "Bluetooth :onBluetoothStop 3");
			}
			for (int index = 0; index < threadMap.size(); index += 1) {
				ThreadPair threadPair = threadMap.valueAt(index);
				if (threadPair.dataThread != null) {
					threadPair.dataThread.interrupt();
				}
				if (threadPair.commandThread != null) {
					threadPair.commandThread.interrupt();
				}
			}
		}
		if (visibilityThread != null && !visibilityThread.isInterrupted()) {
			visibilityThread.interrupt();
			visibilityThread = null;
		}
		if (cmdListThread != null && !cmdListThread.isInterrupted()) {
			cmdListRunning = false;
			cmdListThread.interrupt();
			cmdListThread = null;
		}
		if (Defaults.debugLog) {
			Log.i(Defaults.logTag, "Bluetooth :onBluetoothStop 4");
		}
		if (!handlerThread.isAlive()) {
			handlerThread.start();
		}
	}

	/**
	 * Recomputes hasConnectedDevice from every entry; IntCheckRunnable threads loop only while it
	 * is true.
	 */
	void updateConnectionFlag() {
		int size = devices.size();
		hasConnectedDevice = false;
		for (int index = 0; index < size; index += 1) {
			DeviceInfo info = devices.get(index);
			if (info.connected) {
				hasConnectedDevice = true;
				break;
			}
		}
		DebugLog.logInfo("Bluetooth : UpdateDeviceListConnectStatus() mbIsHaveConnectBluetoothDev=" + hasConnectedDevice);
	}

	/**
	 * The handler thread, its looper and workHandler are created in this order because ohaReceiver
	 * is registered with workHandler, and getLooper waits for the started thread. The initial
	 * state is then set directly from the adapter, bypassing the ordered rules of notifyConnected
	 * and notifyDisconnected.
	 */
	public void onStart() {
		if (Defaults.debugLog) {
			Log.i(Defaults.logTag, "Bluetooth :onStart");
		}
		if (!handlerThread.isAlive()) {
			handlerThread.start();
		}
		if (looper == null) {
			looper = handlerThread.getLooper();
		}
		if (workHandler == null) {
			workHandler = new Handler(looper);
		}
		// Already started (the constructor starts, resume() starts again): the receivers stay
		// registered once.
		if (!started) {
			// The adapter receivers run on the main thread, while ohaReceiver below runs on
			// workHandler.
			context.registerReceiver(this.scanModeReceiver,
					new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
			context.registerReceiver(this.stateReceiver,
					new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			// the service's broadcasts are the app's own: Android 14 wants that said
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(this.ohaReceiver, OhaBluetoothService.makeIntentFilter(),
						null, workHandler, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(this.ohaReceiver, OhaBluetoothService.makeIntentFilter(),
						null, workHandler);
			}
		}
		started = true;
		setConnectState(bluetoothAdapter.isEnabled() ? STATE_DISCONNECTED : STATE_BLUETOOTH_OFF, "");
	}

	/**
	 * Skipped when resetOnStart is set. A Thread cannot be started twice, so a finished checker is
	 * replaced; the first one runs on the scanRunning value set by restartScan, while a
	 * replacement sets it itself.
	 */
	public synchronized void startVisibilityCheck() {
		if (Defaults.resetOnStart) {
			return;
		}
		if (visibilityThread == null) {
			visibilityThread = new VisibilityThread();
		}
		else if (visibilityThread.isAlive()) {
			return;
		}
		else {
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, String.format("Bluetooth : mThreadCheckVisibility.isAlive() cp4;"));
			}
			visibilityThread = new VisibilityThread();
			scanRunning = true;
		}
		visibilityThread.start();
	}

	/**
	 * Polls every 100 ms while any device is connected and joins all queued interrupt arrays into
	 * one delivery, taking each to be as long as the first. Example: three queued arrays of 20
	 * bytes become one 60-byte array. It exits when its id leaves threadMap or when it is
	 * interrupted during its sleep.
	 */
	private class IntCheckRunnable implements Runnable {
		int queueId  = -1;
		String address;
		public IntCheckRunnable(String strAddress) {
			address = strAddress;
			queueId = getDeviceId(strAddress);
		}
		@Override
		public void run() {
			while (hasConnectedDevice) {
				while (interruptQueue.size() > 0) {
					if (threadMap.get(queueId) == null) {
						return;
					}
					int nSize = interruptQueue.size(), nLength = 0;
					if (nSize > 0) nLength = interruptQueue.getFirst().getData().length;
					byte[] data = new byte[nSize * nLength];
					synchronized (interruptQueue) {
						for (int index = 0; index < nSize; index++) {
							try {
								byte[] element = interruptQueue.poll().getData();
								for (int index2 = 0; index2 < nLength; index2++) {
									data[index * nLength + index2] = element[index2];
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								Log.e(Defaults.ownerLabel, "IntCheckRunnable(intrDataQueue): " + ex.toString());
								break;
							}
						}
					}
					listener.onDataReceived(address, data);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * Per-device record kept in devices; cachedId stays -1 until getDeviceId parses the address,
	 * and uuid starts as defaultUuid.
	 */
	public class DeviceInfo {
		public String name = "";
		public BluetoothDevice device = null;
		public long cachedId = -1;
		public long lastConnectTime = 0;
		public long lastSeenTime = 0;
		public long lastBatteryTime = 0;
		public boolean connected = false;
		public boolean connecting = false;
		public boolean running = false;

		public byte pollInterval = 4;
		public int retryLimit = 10;
		public byte packetLen = 6;
		public byte packetLenRx = 6;
		public boolean sendFlag = false;

		public byte txLevel = 4;
		public byte thresholdA = 100;
		public byte thresholdB = 100;
		public byte thresholdC = 100;

		public int errorCount = 0;
		public int rssi = -50;
		public String firmwareVersion = "";
		public String modelName = "";
		public String uuid = defaultUuid;
		public byte mode = 0;

		public int timeoutSec = 600;
		public int counter = 0;

		public String lastData = "";
		public String statusText = "";

		public boolean hasAlert;
		public boolean pendingReconnect = false;
	}

	/**
	 * Called on its own thread right after each connect.
	 */
	abstract void sendDisconnectCmd(BluetoothDevice bluetoothDevice);

	/**
	 * Queues a device for connecting after two guards: the connected count must be below
	 * Defaults.maxRetries and the retry dialog must not be showing. With enableNotify the shared
	 * loop serves the queue; otherwise a thread per call runs the same attempts for this device
	 * alone, started only when no connect thread is alive.
	 */
	public void connectDevice(DeviceInfo deviceInfo) {
		if (Defaults.debugLog) {
			Log.i(TAG, "Bluetooth : Connect..." + currentDevice.getAddress());
		}
		int size = getConnectedCount();
		if (size >= Defaults.maxRetries) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, context.getText(StringRes.BtSupportMaxMu),
							Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		if (retryDialog != null && retryDialog.isShowing()) {
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth : Connect...return mAlertDialogRetry is showing:" + currentDevice.getAddress());
			}
			return;
		}
		else {
			int nCount;
			// Per-attempt timeout and attempt count by SDK level; other levels keep the previous
			// values, and noRetry overrides both. Example on API 21 and later in the per-call
			// thread, for a device that never answers: 3 attempts of 3000 ms plus a 100 ms pause,
			// then the 8000 ms second pass, about 17.3 s before the retry dialog.
			if (Build.VERSION.SDK_INT >= 21) {
				connectTimeoutMs = 3000;
				nCount = 3;
				maxConnectTries = nCount;
			}
			else if (Build.VERSION.SDK_INT == 19) {
				connectTimeoutMs = 5000;
				nCount = 2;
				maxConnectTries = nCount;
			}
			if (noRetry) {
				connectTimeoutMs = 5000;
				maxConnectTries = 1;
			}
			addToConnectQueue(deviceInfo);
			if (Defaults.enableNotify) {
				startConnectLoop();
			}
			else {
				deviceInfo.connecting = true;
				if (connectThread == null || !connectThread.isAlive()) {
					connectThread = new Thread(
							new ActionTask(deviceInfo) {
								@Override
								public void run() {
									connectSemaphore = new Semaphore(0);
									boolean bIsConnecting;
									int nCount = 0;
									if (getConnectedCount() >= Defaults.maxRetries) {
										bIsConnecting = false;
									} else {
										bIsConnecting = true;
									}
									// The loop also ends once the connected count reaches the cap,
									// since another device may connect in between.
									while (!deviceInfo.connected && nCount < maxConnectTries && bIsConnecting) {
										uiHandler.removeCallbacks(connectTimeoutTask);
										uiHandler.postDelayed(connectTimeoutTask, connectTimeoutMs);
										uiHandler.post(new ActionTask(deviceInfo, false) {
											@Override
											public void run() {
												if (getConnectedCount() >= Defaults.maxRetries) {
													try {
														connectSemaphore.release();
														if (Defaults.debugLog) {
															Log.i(TAG, "Bluetooth : Connect_size over");
														}
													} catch (Exception ex) {
														ex.printStackTrace();
													}
													return;
												}
												boolean isUserAction = flag;
												String address = deviceInfo.device.getAddress();
												if (Defaults.debugLog) {
													Log.i(TAG, "Bluetooth : Connect_1...begin..,that is connecting...." + address);
												}
												if (service.connect(address, isUserAction)) {
													notifyConnected(STATE_CONNECTING, address);
													if (!DeviceUtils.isProgressShowing()) {
														uiHandler.post(new ActionTask(deviceInfo) {
															@Override
															public void run() {
																DeviceUtils.showProgress(context, deviceInfo.name + "\n" + "Connecting");
															}
														});
													}
												} else {
													if (Defaults.debugLog) {
														Log.i(TAG, "Bluetooth : Connect_1...fail,that is connecting...." + address);
													}
												}
											}
										});
										if (Defaults.debugLog) {
											Log.i(TAG, String.format("Bluetooth : Connect...mohaBtConnectSemaphore acquire, "));
										}
										try {
											connectSemaphore.acquire();
											Thread.sleep(100);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										uiHandler.removeCallbacks(connectTimeoutTask);
										if (Defaults.debugLog) {
											Log.i(TAG, String.format("Bluetooth : Connect...try again(%d), ", nCount));
										}
										nCount++;
										if (!deviceInfo.connected) {
											service.discoveringAddress = "";
										}
										if (getConnectedCount() >= Defaults.maxRetries) {
											bIsConnecting = false;
										}
									}
									if (Defaults.debugLog) {
										Log.i(TAG, String.format("Bluetooth : Connect...done count(%d), ", nCount));
									}
									uiHandler.removeCallbacks(connectTimeoutTask);
									if (!noRetry) {
										uiHandler.postDelayed(connectTimeoutTask, 8000);
										if (!deviceInfo.connected) {
											uiHandler.post(new ActionTask(deviceInfo) {
												@Override
												public void run() {
													if (getConnectedCount() >= Defaults.maxRetries) {
														try {
															connectSemaphore.release();
															if (Defaults.debugLog) {
																Log.i(TAG, "Bluetooth : Connect_size cp2 over");
															}
														} catch (Exception ex) {
															ex.printStackTrace();
														}
														return;
													}
													if (deviceInfo.connected) {
														return;
													}
													String address = deviceInfo.device.getAddress();
													if (Defaults.debugLog) {
														Log.i(TAG, "Bluetooth : Connect_2...begin..,that is connecting...." + address);
													}
													service.disconnectConnecting(address);
													if (service.connect(address, true)) {
														notifyConnected(STATE_CONNECTING, address);
													} else {
														deviceInfo.connecting = false;
														if (Defaults.debugLog) {
															Log.i(TAG, "Bluetooth : Connect_2...fail,that is connecting...." + address);
														}
													}
												}
											});
											if (Defaults.debugLog) {
												Log.i(TAG, String.format("Bluetooth : Connect3...mohaBtConnectSemaphore acquire, "));
											}
											try {
												connectSemaphore.acquire();
											} catch (Exception ex) {
												ex.printStackTrace();
											}
											uiHandler.removeCallbacks(connectTimeoutTask);
										} else {
											DeviceUtils.dismissProgress();
										}
									}
									if (Defaults.debugLog) {
										Log.i(TAG, String.format("Bluetooth : Connect3...skip "));
									}
									if (!deviceInfo.connected) {
										uiHandler.post(new ActionTask(deviceInfo) {
											@Override
											public void run() {
												if (deviceInfo.connected) {
													return;
												}
												if (getConnectedCount() >= Defaults.maxRetries) {
													try {
														if (Defaults.debugLog) {
															Log.i(TAG, "Bluetooth : Connect_size cp3 over");
														}
													} catch (Exception ex) {
														ex.printStackTrace();
													}
													return;
												}
												String address = deviceInfo.device.getAddress();
												if (Defaults.debugLog) {
													Log.i(TAG, "Bluetooth : Connect_3...begin..,that is disconnect...." + address);
												}
												service.disconnectConnecting(address);
												DeviceUtils.dismissProgress();
												showRetryDialog(deviceInfo);
											}
										});
									}
								}
							});
					connectThread.start();
				}
			}
		}
	}

	/**
	 * The first click binds the service, and the connect happens once the binding is up; later
	 * clicks toggle, disconnecting a connected device and connecting one that is neither connected
	 * nor connecting. Clicks made while the binding is pending are ignored.
	 */
	public void onConnectClick(DeviceInfo deviceInfo) {
		if (!autoConnect) {
			stopScan();
		}
		if (Defaults.debugLog) {
			Log.i(TAG, "Bluetooth : connect click...");
			if (Defaults.resetOnStart) {
				stopScan();
			}
		}
		// The listed DeviceInfo is preferred so flags set by the connect path land on the object
		// the list shows.
		DeviceInfo info = findDevice(deviceInfo.device);
		if (info != null) {
			currentDevice = info.device;
			deviceInfo = info;
		}
		else {
			currentDevice = deviceInfo.device;
		}
		if (serviceConnection == null) {
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth : onServiceConnected_1..." + componentName.getClassName()
								+ ";" + componentName.getPackageName() + ";" + componentName.getShortClassName());
					}
					OhaBluetoothService.LocalBinder localBinder = (OhaBluetoothService.LocalBinder) iBinder;
					service = localBinder.getService();
					// Only after a successful initialize is the device connected and the data
					// listener installed.
					if (service.initialize()) {
						DeviceInfo info = findDevice(currentDevice);
						if (info == null) {
							info = getOrAddDevice(currentDevice, -50);
						}
						connectDevice(info);
						service.setDataListener(new OhaBluetoothService.DataListener() {
							@Override
							public void onData(String deviceId, byte[] rawBytes) {
								if (Defaults.debugLog) {
									Log.i(TAG, "Bluetooth : OhaBtCallBack..." + ByteUtils.toHexUpper(rawBytes));
								}
								// Service data moves to AsyncHandler's thread and is handled in
								// interrupt mode, so the service callback returns at once.
								AsyncHandler.post(new ActionTask(deviceId, rawBytes) {
									@Override
									public void run() {
										handleReceivedData(text, payload, true);
									}
								});
							}
						});
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth : onServiceDisconnected_1..." + componentName.getClassName()
								+ ";" + componentName.getPackageName() + ";" + componentName.getShortClassName());
					}
					// An empty address makes onConnectChanged ignore the report, so device flags
					// stay as they were while the state drops.
					service = null;
					notifyDisconnected(STATE_DISCONNECTED, "");
				}
			};
			Intent gattServiceIntent = new Intent(context, OhaBluetoothService.class);
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later on
			// the main thread, which is why the connect is deferred to it.
			context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			if (service == null) {
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth :  ConnectBluetooth(),mOhaBluetoothService" + currentDevice.getAddress());
				}
				return;
			}
			if (deviceInfo.connected) {
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth : DisConnectBluetooth...ConnectBluetooth()" + currentDevice.getAddress());
				}
				disconnectDevice(deviceInfo);
			}
			else {
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth : DisConnectBluetooth...ConnectBluetooth()" + currentDevice.getAddress());
				}
				if (!deviceInfo.connecting) {
					connectDevice(deviceInfo);
				}
			}
		}
	}

	/**
	 * Always takes the queued path, never the immediate write.
	 */
	public void sendCommand(BluetoothDevice device, String msg) {
		sendValue(device, msg, false);
	}

	/**
	 * Retry sits on the negative button and cancel on the positive one. Retry runs connectDevice
	 * again for the stored device; cancel clears its connecting flag and records it as not
	 * connected in AppPreferences.
	 */
	void showRetryDialog(DeviceInfo bluetoothDevice) {
		pendingDevice = bluetoothDevice;
		retryDialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(StringRes.BtConnectTimeOut_Title))
				.setMessage(context.getString(StringRes.Bluetooth_connect_timeout_err))
				.setNegativeButton(context.getString(StringRes.Retry) ,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (Defaults.debugLog) {
							Log.i(TAG, "Bluetooth : Connect_4 retry...begin......");
						}
						retryDialog.dismiss();
						connectDevice(pendingDevice);
					}})
				.setPositiveButton(context.getString(StringRes.Cancel) ,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						pendingDevice.connecting = false;
						AppPreferences.setBluetoothConnectState(pendingDevice.device.getAddress(), false);
					}})
				.create();
		retryDialog.show();
	}

	/**
	 * Queues the battery command; BatteryScanRunnable calls this at most once per device per pass.
	 */
	void sendBatteryCmd(BluetoothDevice deviceInfo) {
		if (Defaults.debugLog && batteryScanPaused) {
			return;
		}
		String strCmd = String.format(CMD_BATTERY_190C);
		sendCommand(deviceInfo, strCmd);
		if (Defaults.debugLog) {
			Log.i(TAG, "Bluetooth : sendCmd190C..." + strCmd);
		}
	}

	/**
	 * Three paths: an immediate write straight to the service, with no queueing or waiting; with
	 * enableVibrate, queueing and making sure CmdListRunnable runs; otherwise queueing and an
	 * executor task that writes one command and waits up to 1 s on sendSemaphore. Devices not in
	 * the list are ignored.
	 */
	public void sendValue(BluetoothDevice device, String value, boolean bIsImmediately) {
		if (Defaults.debugLog) {
			Log.i(Defaults.logTag, "Bluetooth : sendValue: start :" + value + ";add=" + device.getAddress());
		}
		if (!containsDevice(device)) {
			if (Defaults.debugLog) {
				Log.e(Defaults.logTag, "Bluetooth : sendValue: devis null" + device.getAddress() + "data : " + value);
			}
			return;
		}
		if (bIsImmediately) {
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, "Bluetooth : sendValue:" + value);
			}
			currentDevice = device;
			sentValue = value;
			CommandHolder commandHolder = new CommandHolder();
			commandHolder.device = device;
			commandHolder.command = sentValue;
			if (service != null && currentDevice != null) {
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, "Bluetooth :RW.minnerObj mstrSentValue:" + sentValue);
				}
				service.writeWithRetry(commandHolder.device, ByteUtils.fromHexString(commandHolder.command));
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, "Bluetooth :RW.minnerObj mstrSentValue:done" + sentValue);
				}
			}
		} else {
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, "Bluetooth : sendValue: start cp0:" + value + ";by:" + device.getAddress());
			}
			synchronized (SEND_LOCK) {
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, "Bluetooth : sendValue: start cp1:" + value + ";by:" + device.getAddress());
				}
				currentDevice = device;
				CommandHolder commandHolder = new CommandHolder();
				commandHolder.device = device;
				commandHolder.command = value;
				addCommand(commandHolder);
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, "Bluetooth : sendValue: add comd cp1:" + value + ";by:" + device.getAddress());
				}
				if (Defaults.enableVibrate) {
					if (Defaults.debugLog) {
						Log.i(Defaults.logTag, "Bluetooth : sendValue: start cp1:" + value);
					}
					startCmdListThread();
					return;
				}
				sentValue = value;
				// The 1 s timeout is posted and the fresh semaphore made before the task is
				// submitted, so even a task that runs at once waits on the right semaphore.
				uiHandler.removeCallbacks(sendTimeoutTask);
				uiHandler.postDelayed(sendTimeoutTask, 1*1000);
				sendSemaphore = new Semaphore(0);
				ActionTask task = new ActionTask(commandHolder) {
					@Override
					public void run() {
						if (service != null && currentDevice != null) {
							boolean isOk = false;
							CommandHolder commandHolder = this.command;
							if (!Defaults.enableVibrate) {
								DebugLog.logInfo("Bluetooth : sendValue: nSize=" + commandQueue.size());
								// Writes the first queued entry not yet marked sent, which can be
								// older than the command just added; if every entry is already
								// sent, the variable holds the last entry examined and that one is
								// written.
								for (int index = 0; index < commandQueue.size(); index += 1) {
									commandHolder = commandQueue.get(index);
									if (!commandHolder.sent) {
										commandHolder.sent = true;
										isOk = true;
										break;
									}
								}
							}
							else {
								commandHolder.sent = true;
								isOk = true;
							}
							if (isOk) {
								sentValue = commandHolder.command;
							}
							if (Defaults.debugLog) {
								Log.i(Defaults.logTag, "Bluetooth : sendValue mstrSentValue:" + sentValue + ";Real command:" + commandHolder.command);
							}
							service.writeWithRetry(commandHolder.device, ByteUtils.fromHexString(commandHolder.command));
							if (Defaults.debugLog) {
								Log.i(Defaults.logTag, "Bluetooth : sendValue mstrSentValue:done" + sentValue);
							}
							if (Defaults.debugLog) {
								Log.i(Defaults.logTag, String.format("Bluetooth : sendValue mohaSendSemaphore acquire :mstrSentValue=" + sentValue));
							}
							if (Looper.myLooper() == Looper.getMainLooper()) {
								Log.i(Defaults.ownerLabel, "Bluetooth : sendValue mohaSendSemaphore acquire in main thread = true");
							}
							else {
								Log.i(Defaults.ownerLabel, "Bluetooth : sendValue mohaSendSemaphore acquire in main thread = false");
							}
							try {
								sendSemaphore.acquire();
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
							if (Defaults.debugLog) {
								Log.i(Defaults.logTag, String.format("Bluetooth : sendValue mohaSendSemaphore acquire done ;mstrSentValue=" + sentValue));
							}
							uiHandler.removeCallbacks(sendTimeoutTask);
						}
					}
				};
				executor.execute(task);
			}
		}
	}

	/**
	 * When the device is running, its queued commands are dropped, and with only one device listed
	 * the battery poll stops. The service call always runs on the main looper: directly when
	 * already there, otherwise posted to uiHandler, which startScan creates on that looper.
	 */
	public void disconnectDevice(final DeviceInfo bluetoothDevice) {
		if (Defaults.debugLog) {
			Log.i(TAG, "Bluetooth : base onDisConnecting..." + currentDevice.getAddress());
		}
		if (bluetoothDevice.running) {
			if (devices.size() == 1) {
				stopBatteryThread();
			}
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth :base onDisConnecting...stopoutput start" + currentDevice.getAddress());
			}
			removeCommand("All", bluetoothDevice.device.getAddress());
		}
		if (Defaults.debugLog) {
			Log.i(TAG, "Bluetooth :base onDisConnecting...start:" + currentDevice.getAddress());
		}
		if (Looper.getMainLooper() == Looper.myLooper()) {
			service.disconnectDeviceAndWait(bluetoothDevice.device.getAddress(), true);
		}
		else {
			uiHandler.post(new ActionTask(bluetoothDevice) {
				@Override
				public void run() {
					if (Defaults.debugLog) {
						Log.i(Defaults.logTag,
								"Bluetooth : disconnect, MainThread=" + (Looper.getMainLooper() == Looper.myLooper()));
					}
					service.disconnectDeviceAndWait(deviceInfo.device.getAddress(), true);
				}
			});
		}
	}

	/**
	 * Writes a feature payload page by page and blocks until RunnableSentValue has sent the last
	 * page, or 3 s pass, then returns 0. The reply buffer and chunks are cleared first so the
	 * reply starts empty; the joined result is built but not returned.
	 */
	public synchronized int setFeature(int queueId, byte[] data) {
		int nWaitCount = 0;
		while (commandQueue.size() > 0 && nWaitCount < 20) {
			try {
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, String.format("Bluetooth : setFeature nWaitCount= " + nWaitCount));
				}
				nWaitCount++;
				Thread.sleep(10);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		receiveData = "";
		receivedChunks.clear();
		DeviceInfo info = findDeviceById(queueId);
		setFeatureSemaphore = new Semaphore(0);
		if (featureLock == null) {
			featureLock = new Object();
		}
		uiHandler.removeCallbacks(setFeatureTimeoutTask);
		uiHandler.postDelayed(setFeatureTimeoutTask, 3000);
		if (Defaults.debugLog) {
			Log.i(Defaults.logTag, String.format("Bluetooth : setFeature Begin"));
		}
		if (Defaults.debugLog) {
			Log.i(Defaults.logTag, String.format("Bluetooth : setFeature Begin:") + ByteUtils.toHexUpper(data));
			Log.i(Defaults.logTag, String.format("Bluetooth : setFeature bytesToAsciiMaybe 1:") + ByteUtils.bytesToUtf8(data));
			Log.i(Defaults.logTag, String.format("Bluetooth : setFeature bytesToAsciiMaybe 2:") + ByteUtils.toHexString(data));
		}
		sentFeatureValue = ByteUtils.toHexUpper(data);
		startSendThread(info.device, ByteUtils.toHexUpper(data));
		try {
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, String.format("Bluetooth : setFeature wait"));
			}
			setFeatureSemaphore.acquire();
			sentFeatureValue = "";
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, String.format("Bluetooth : setFeature wait done"));
			}
			uiHandler.removeCallbacks(setFeatureTimeoutTask);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		receiveData.getBytes();
		if (Defaults.debugLog) {
			Log.i(Defaults.logTag, "Bluetooth : setFeature : wait done 1:" + receiveData);
			Log.i(Defaults.logTag, "Bluetooth : setFeature : wait done 2:" + featureData);
		}
		assembleReceivedData();
		return 0;
	}

	/**
	 * Disconnects the first entry whose address equals deviceId exactly, and only when it is
	 * connected.
	 */
	public void disconnectByAddress(final String deviceId) {
		int size = devices.size();
		for (int index = 0; index < size; index += 1) {
			DeviceInfo info = devices.get(index);
			if (deviceId.equals(info.device.getAddress())) {
				if (info.connected) {
					if (Defaults.debugLog) {
						Log.i(TAG, "Bluetooth : DisConnectBluetooth...DisConnectBluetooth()" + info.device.getAddress());
					}
					disconnectDevice(info);
				}
				break;
			}
		}
	}

	public void setListener(BluetoothDeviceListener listener) {
		this.listener = listener;
	}

	public interface BluetoothDeviceListener {
		void onConnected(String deviceId);
		void onDisconnected(String deviceId);
		void onDeviceStatus(DeviceInfo info, boolean isCurrent);
		void onDeviceRemoved(BluetoothDevice bluetoothDevice);
		void onButtonClick(String deviceId, String msg);
		void onListChanged();
		void onCertified(String deviceId, String model);
		void onTestLog(String msg);
		void onDataReceived(String deviceId, byte[] data);
		void onConnectError(String deviceId, String msg);
	}

	/**
	 * serviceConnection is nulled so the next onConnectClick binds again.
	 */
	public void unbindDeviceService() {
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	/**
	 * A running list thread is left alone if its heartbeat nScanCmdListLastTime is under 3 s old.
	 * An older heartbeat counts as stuck, and that thread and its CmdListRunnable are stopped and
	 * replaced. Otherwise the same CmdListRunnable object is reused with running set again.
	 */
	void startCmdListThread() {
		// With debug logging on and the command loop disabled, no loop is started.
		if (Defaults.debugLog && !commandLoopEnabled) {
			return;
		}
		if (cmdListThread != null && cmdListThread.isAlive() && cmdListRunning && cmdListTask.running) {
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, String.format("Bluetooth : sendValue runnableSentByCmdList return cp0:"
						+ cmdListThread.isAlive() + ";" + cmdListRunning + ";" + cmdListTask.running));
			}
			long currentTimeMillis = System.currentTimeMillis();
			if (Math.abs(nScanCmdListLastTime - currentTimeMillis) < 3000) {
				return;
			}
			if (Defaults.debugLog) {
				Log.e(Defaults.logTag, String.format("Bluetooth : sendValue runnableSentByCmdList restart _lsystime:"
						+ currentTimeMillis + ";mlScanCmdListLastTime=" + nScanCmdListLastTime));
			}
			// cmdListTask is nulled before the interrupt, so the old runnable's exit code, which
			// clears cmdListRunning only while it is still cmdListTask, leaves the new loop's flag
			// alone.
			cmdListRunning = false;
			cmdListTask.running = false;
			cmdListTask = null;
			cmdListThread.interrupt();
			cmdListThread = null;
		}
		if (Defaults.debugLog) {
			Log.i(Defaults.logTag, String.format("Bluetooth : sendValue runnableSentByCmdList start"));
		}
		if (cmdListTask == null) {
			cmdListTask = new CmdListRunnable();
		} else {
			cmdListTask.running = true;
		}
		cmdListRunning = true;
		cmdListThread = new Thread(cmdListTask);
		cmdListThread.start();
	}

	/**
	 * Serves commandQueue one command at a time. Each 20 ms tick it stamps the heartbeat, takes
	 * the first usable entry, marks it sent, counts a retry, writes it and waits on sendSemaphore
	 * with a 350 ms timeout that cmdListTimeoutTask can stretch while data arrives. Entries stay
	 * queued until the reply path removes them, so an unanswered command is written again;
	 * counting from 0, it is written at most five times and dropped at the next check.
	 */
	private class CmdListRunnable implements Runnable {
		public boolean running = true;
		public CmdListRunnable() {
		}
		@Override
		public void run() {
			CommandHolder commandHolder;
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, String.format("Bluetooth : sendValue CmdList Begin:before synchronized"));
			}
			try {
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, String.format("Bluetooth : sendValue CmdList mbIsScanOn=" + running + ";mbIsScanCmdList=" + cmdListRunning));
				}
				while (running && cmdListRunning) {
					nScanCmdListLastTime = System.currentTimeMillis();
					Thread.sleep(CMD_LIST_DELAY_MS);
					int DevSize = devices.size();
					// Without a service, a current device or any listed device, the tick is
					// skipped.
					if (service == null || currentDevice == null || DevSize <= 0) {
						continue;
					}
					int nSize = commandQueue.size();
					BluetoothDevice Device = null;
					commandHolder = null;
					for (int index = 0; index < nSize; index += 1) {
						try {
							nScanCmdListLastTime = System.currentTimeMillis();
							commandHolder = commandQueue.get(index);
						} catch (Exception ex) {
							ex.printStackTrace();
							DebugLog.logError("Bluetooth : sendValue CmdList : error=" + ex.toString());
							commandHolder = null;
						}
						if (commandHolder == null) {
							DebugLog.logError("Bluetooth : sendValue CmdList : get = null ,continue");
							continue;
						}
						if (commandHolder.retries >= 5) {
							DebugLog.logError("Bluetooth : sendValue CmdList : RemoveCmd=" + commandHolder.retries + ";cmd="
									+ commandHolder.command + ";dev=" + commandHolder.device.getAddress());
							removeCommand(commandHolder.command, commandHolder.device.getAddress());
							continue;
						}
						DebugLog.logInfo("Bluetooth : sendValue CmdList : BluetoothCommandHolderTemp=" + commandHolder.command
								+ ";dev=" + commandHolder.device.getAddress());
						commandHolder.sent = true;
						commandHolder.retries += 1;
						sentValue = commandHolder.command;
						Device = commandHolder.device;
						DebugLog.logInfo("Bluetooth : sendValue CmdList : mstrSentValue=" + sentValue + ";dev=" + commandHolder.device.getAddress());
						// A rewrite first waits up to 5 × 100 ms for the buffer to empty, then up
						// to 250 ms for a late reply; if data had been pending and has now
						// drained, the loop moves to the next entry instead of rewriting this one.
						if (commandHolder.retries > 1) {
							DebugLog.logError("Bluetooth : sendValue CmdList : reset nSentCount >1= " + commandHolder.retries + ";mStrReceiverData=" + receiveData);
							int nResetCount = 0;
							while (receiveData.length() > 0 && nResetCount < 5) {
								DebugLog.logError("Bluetooth : sendValue CmdList : reset wait count = " + nResetCount);
								Thread.sleep(100);
								nResetCount++;
							}
							DebugLog.logError("Bluetooth : sendValue CmdList : nSentCount >1=" + commandHolder.retries + ";cmd=" + commandHolder.command + ";dev=" + commandHolder.device.getAddress());
							uiHandler.removeCallbacks(cmdListTimeoutTask);
							uiHandler.postDelayed(cmdListTimeoutTask, 250);
							if (Defaults.debugLog) {
								Log.i(Defaults.logTag, "Bluetooth : sendValue CmdList reset " + sentValue);
								Log.i(Defaults.logTag, String.format("Bluetooth : sendValue CmdList reset mohaSendSemaphore acquire := " + sentValue));
							}
							try {
								sendSemaphore.acquire();
							} catch (Exception ex) {
								ex.printStackTrace();
								if (Defaults.debugLog) {
									Log.e(Defaults.logTag, String.format("Bluetooth : sendValue CmdList reset mohaSendSemaphore acquire Exception =" + ex.toString()));
								}
							}
							uiHandler.removeCallbacks(cmdListTimeoutTask);
							if (Defaults.debugLog) {
								Log.i(Defaults.logTag, String.format("Bluetooth : sendValue CmdList reset mohaSendSemaphore acquire done ;=" + sentValue));
							}
							if (receiveData.length() == 0 && nResetCount != 0) {
								if (Defaults.debugLog) {
									Log.i(Defaults.logTag, String.format("Bluetooth : sendValue CmdList reset continue;"));
								}
								continue;
							}
							break;
						}
						break;
					}
					// Nothing selected means the queue is empty, so the loop idles 200 ms.
					if (Device == null || sentValue == null) {
						Thread.sleep(200);
						continue;
					}

					// The extension counter of cmdListTimeoutTask starts over for each write.
					sendWaitCount = 0;
					uiHandler.removeCallbacks(cmdListTimeoutTask);
					sendSemaphore = new Semaphore(0);
					uiHandler.postDelayed(cmdListTimeoutTask, 350);
					if (Defaults.debugLog) {
						Log.i(Defaults.logTag, "Bluetooth : sendValue CmdList  mstrSentValue:begin" + sentValue + ";Real command:" + commandHolder.command);
					}
					// The buffer is emptied right before the write, so it holds only this
					// command's reply.
					receiveData = "";
					service.writeWithRetry(commandHolder.device, ByteUtils.fromHexString(commandHolder.command));
					if (Defaults.debugLog) {
						Log.i(Defaults.logTag, "Bluetooth : sendValue CmdList  mstrSentValue:done:" + sentValue);
						Log.i(Defaults.logTag, String.format("Bluetooth : sendValue CmdList mohaSendSemaphore acquire := " + sentValue));
					}
					try {
						sendSemaphore.acquire();
					} catch (Exception ex) {
						ex.printStackTrace();
						if (Defaults.debugLog) {
							Log.e(Defaults.logTag, String.format("Bluetooth : sendValue CmdList mohaSendSemaphore acquire Exception =" + ex.toString()));
						}
						uiHandler.removeCallbacks(cmdListTimeoutTask);
					}
					uiHandler.removeCallbacks(cmdListTimeoutTask);
					if (Defaults.debugLog) {
						Log.i(Defaults.logTag, String.format("Bluetooth : sendValue CmdList mohaSendSemaphore acquire done ;=" + sentValue));
					}
				}
				// On every exit the shared flag is cleared only when this runnable is still
				// cmdListTask.
				running = false;
				if (cmdListTask == this) cmdListRunning = false;
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, String.format("Bluetooth : sendValue CmdList loop done"));
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				if (Defaults.debugLog) {
					Log.e(Defaults.logTag, String.format("Bluetooth : runnableSentByCmdList Exception cp0:" + e.toString()));
				}
				running = false;
				if (cmdListTask == this) cmdListRunning = false;
			} catch (Exception ex) {
				ex.printStackTrace();
				running = false;
				if (cmdListTask == this) cmdListRunning = false;
				if (Defaults.debugLog) {
					Log.e(Defaults.logTag, String.format("Bluetooth : runnableSentByCmdList Exception cp1:" + ex.toString()));
				}
			}
		}
	}

	/**
	 * Every entry with the address is updated, not only the first.
	 */
	void setDeviceModel(String deviceId, String model) {
		int deviceCount = devices.size();
		DeviceInfo info;
		for (int index = 0; index < deviceCount; index += 1) {
			info = devices.get(index);
			if (deviceId.equals(info.device.getAddress())) {
				info.modelName = model;
			}
		}
	}

	void setDeviceUuid(String deviceId, String uuid) {
		DebugLog.logInfo("Bluetooth : SetDevUUID = " + uuid);
		int deviceCount = devices.size();
		DeviceInfo info;
		for (int index = 0; index < deviceCount; index += 1) {
			info = devices.get(index);
			if (deviceId.equals(info.device.getAddress())) {
				info.uuid = uuid;
			}
		}
	}

	void setDeviceFirmware(String deviceId, String firmware) {
		int deviceCount = devices.size();
		DeviceInfo info;
		for (int index = 0; index < deviceCount; index += 1) {
			info = devices.get(index);
			if (deviceId.equals(info.device.getAddress())) {
				info.firmwareVersion = firmware;
			}
		}
	}

	/**
	 * Called on disconnect when Defaults.compressData is set.
	 */
	abstract void resetDeviceState(DeviceInfo info);

	/**
	 * Called with true when a running device sends the timeout marker.
	 */
	abstract void setDeviceFlag(DeviceInfo info, boolean flag);

	/**
	 * Clearing scanRunning also ends the VisibilityThread loop and stops the scan callbacks from
	 * rearming scanTimeoutTask; with the adapter off only the flag changes.
	 */
	public void stopScan() {
		if (bluetoothAdapter.isEnabled()) {
			if (Build.VERSION.SDK_INT >= 21) {
				if (leScanner != null && scanCallback != null) {
					leScanner.stopScan(scanCallback);
				}
			} else {
				if (bluetoothAdapter != null) {
					bluetoothAdapter.stopLeScan(this);
				}
			}
		}
		scanRunning = false;
	}

	/**
	 * Creates uiHandler on the main looper, asks the adapter to enable until one request succeeds,
	 * builds the API 21 scan callback once, and replaces any running scan thread. That thread
	 * waits up to 10 × 500 ms = 5 s for the LE scanner, which can stay null while the adapter is
	 * still turning on, before calling restartScan and the visibility check.
	 */
	public void startScan() {
		if (uiHandler == null) {
			uiHandler = new Handler(Looper.getMainLooper());
		}
		scanEnabled = true;
		if (!enabledByApp) {
			// BluetoothAdapter.enable returns true when turning on has started or the adapter is
			// already on; enabledByApp then stops later calls from asking again.
			enabledByApp = bluetoothAdapter.enable();
			if (Build.VERSION.SDK_INT >= 21) {
				leScanner = bluetoothAdapter.getBluetoothLeScanner();
			}
			if (enabledByApp) {
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth : Enabling bluetooth...");
				}
			}
			else {
				if (Defaults.debugLog) {
					Log.i(TAG, "Bluetooth : Enable failed!");
				}
				Toast.makeText(context, "Bluetooth Enable failed!", Toast.LENGTH_LONG).show();
			}
		}
		if (Build.VERSION.SDK_INT >= 21) {
			if (scanCallback == null) {
				scanCallback = new ScanCallback() {
					@Override
					public void onBatchScanResults(List<ScanResult> results) {
						super.onBatchScanResults(results);
					}

					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						super.onScanResult(callbackType, result);
						BluetoothDevice device = result.getDevice();
						int nRssi = result.getRssi();
						ScanRecord scanRecord = result.getScanRecord();
						String strManufacturer = "";
						try {
							// Manufacturer data under manufacturer id 0xFFFF is read as UTF-8;
							// when absent, the decode throws and the text stays empty, which the
							// check below turns into the device name.
							strManufacturer = new String(scanRecord.getManufacturerSpecificData(0xFFFF), "UTF-8");
							Log.d(TAG, "Bluetooth :Record strManufacturerName: " + strManufacturer);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// [!-~] covers 0x21 to 0x7E, so empty text, or text with spaces or non-ASCII
						// characters, falls back to the device name.
						if (!strManufacturer.matches("[!-~]+")) {
							if (Defaults.debugLog) {
								Log.e(TAG, "Bluetooth :onLeScan StrManufacturer:null" + strManufacturer);
							}
							strManufacturer = device.getName();
						}
						else if (Defaults.debugLog) {
							Log.i(TAG, "Bluetooth :onLeScan StrManufacturer:" + strManufacturer);
						}
						if (Defaults.debugLog) {
							Log.d(TAG, "Bluetooth :Device name: " + device.getName());
							Log.d(TAG, "Bluetooth :Device address: " + device.getAddress());
							Log.d(TAG, "Bluetooth :Device service UUIDs: " + device.getUuids());
							Log.d(TAG, "Bluetooth :Device rssi: " + nRssi);
							Log.d(TAG, "Bluetooth :Record advertise flags: 0x" + Integer.toHexString(scanRecord.getAdvertiseFlags()));
							Log.d(TAG, "Bluetooth :Record Tx power level: " + scanRecord.getTxPowerLevel());
							Log.d(TAG, "Bluetooth :Record device name: " + scanRecord.getDeviceName());
							Log.d(TAG, "Bluetooth :Record service UUIDs: " + scanRecord.getServiceUuids());
							Log.d(TAG, "Bluetooth :Record service data: " + scanRecord.getServiceData());
							Log.d(TAG, "Bluetooth :Record toString: " + scanRecord.toString());
						}
						// Devices at or below minRssi are not added or refreshed, but they still
						// rearm the scan timeout below.
						if (nRssi > minRssi) {
							updateDeviceList(device, nRssi, strManufacturer);
						}
						// Each result pushes the timeout 800 ms out, so it fires only after 800 ms
						// without results.
						if (scanRunning) {
							uiHandler.removeCallbacks(scanTimeoutTask);
							uiHandler.postDelayed(scanTimeoutTask, 800);
						}
					}
				};
			}
		}
		if (scanThread != null) {
			stopScan();
			scanThread.interrupt();
			scanThread = null;
		}
		if (scanThread == null) {
			scanThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (Defaults.debugLog) {
						Log.i(Defaults.logTag, String.format("Bluetooth : mBluetoothLeScanner==null check"));
					}
					if (Build.VERSION.SDK_INT >= 21) {
						int nCount = 0;
						while (leScanner == null && nCount < 10) {
							try {
								Thread.sleep(500);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							nCount++;
							if (Defaults.debugLog) {
								Log.i(Defaults.logTag, String.format("Bluetooth : mBluetoothLeScanner==null..." + nCount));
							}
						}
						if (leScanner != null) {
							if (Defaults.debugLog) {
								Log.i(Defaults.logTag, String.format("Bluetooth : mBluetoothLeScanner!=null..." + nCount));
							}
							restartScan();
						}
					} else {
						restartScan();
					}
					startVisibilityCheck();
				}
			});
		}
		scanThread.start();
	}

	/**
	 * Leaves a live thread with a running task alone; otherwise the old thread is interrupted and
	 * a new one started, reusing the task object only while its running flag is still set.
	 */
	void startBatteryScan() {
		if (Defaults.debugLog && batteryScanPaused) {
			return;
		}
		if (batteryThread != null) {
			if (batteryThread.isAlive() && batteryScanTask.running) {
				return;
			}
			batteryThread.interrupt();
		}
		if (batteryScanTask == null || !batteryScanTask.running) {
			batteryScanTask = new BatteryScanRunnable();
		}
		batteryThread = new Thread(batteryScanTask);
		batteryThread.start();
	}

	/**
	 * Synchronized, so the scan thread and scanTimeoutTask cannot interleave a stop and a start. A
	 * running scan is stopped first, with a pause of 100 ms on API 21 and later or 500 ms on the
	 * older path; the new scan filters on the service UUID, in low-power mode on the newer API. A
	 * failed start clears scanInProgress.
	 */
	public synchronized void restartScan() {
		if (!bluetoothAdapter.isEnabled()) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 21) {
			if (scanInProgress) {
				if (leScanner != null && scanCallback != null) {
					leScanner.stopScan(scanCallback);
				}
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			scanInProgress = true;
			List<ScanFilter> filters = new ArrayList<>();
			filters.add(new ScanFilter.Builder().setServiceUuid(OhaBluetoothService.SERVICE_PARCEL_UUID).build());
			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
			if (leScanner != null && scanCallback != null) {
				try {
					leScanner.startScan(filters, settings, scanCallback);
					scanRunning = true;
				} catch (Exception ex) {
					ex.printStackTrace();
					scanInProgress = false;
				}
			}
		} else {
			if (scanInProgress) {
				bluetoothAdapter.stopLeScan(this);
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			scanInProgress = true;
			bluetoothAdapter.startLeScan(new UUID[] { OhaBluetoothService.SERVICE_UUID }, this);
			scanRunning = true;
		}
	}

	/**
	 * Finds the entry whose colon-free address contains the id written as uppercase hex without
	 * leading zeros, the reverse of getDeviceId. Example: an address ending in 3C4D5E6 gives id
	 * 0x3C4D5E6 = 63231462, which formats back to 3C4D5E6 and matches.
	 */
	DeviceInfo findDeviceById(long deviceId) {
		String address = String.format("%X", deviceId);
		DeviceInfo info;
		int deviceCount = devices.size();
		for (int index = 0; index < deviceCount; index += 1) {
			info = devices.get(index);
			if (info.device.getAddress().replace(":", "").indexOf(address) != -1) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Pre-API-21 scan results: the advertised manufacturer text becomes the name when present and
	 * made only of printable non-space ASCII, otherwise the device name is used; the RSSI filter
	 * and the timeout rearm follow the newer callback.
	 */
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (Defaults.debugLog) {
			Log.i(TAG, "Bluetooth :onLeScan " + BleScanParser.describeScanResult(device, rssi, scanRecord));
		}
		String strManufacturer = BleScanParser.getManufacturerText(scanRecord);
		if (strManufacturer == null || !strManufacturer.matches("[!-~]+")) {
			if (Defaults.debugLog) {
				Log.e(TAG, "Bluetooth :onLeScan StrManufacturer:null" + strManufacturer);
			}
			strManufacturer = device.getName();
		}
		else if (Defaults.debugLog) {
			Log.i(TAG, "Bluetooth :onLeScan StrManufacturer:" + strManufacturer);
		}
		if (rssi > minRssi) {
			updateDeviceList(device, rssi, strManufacturer);
		}
		if (scanRunning) {
			uiHandler.removeCallbacks(scanTimeoutTask);
			uiHandler.postDelayed(scanTimeoutTask, 800);
		}
	}

	/**
	 * Matches a listed address that starts with the given one, which for full addresses of equal
	 * length means equal.
	 */
	DeviceInfo findDevice(BluetoothDevice device) {
		String deviceMac = device.getAddress();
		int deviceCount = devices.size();
		DeviceInfo info;
		for (int index = 0; index < deviceCount; index += 1) {
			info = devices.get(index);
			if (info.device.getAddress().indexOf(deviceMac) == 0) {
				return info;
			}
		}
		return null;
	}

	// returns the matching device, or the last one in the list when none matches
	public DeviceInfo findDeviceByAddress(String strAddress) {
		// Because each iteration overwrites info before the match test, the loop ends holding
		// either the match or the last entry.
		int deviceCount = devices.size();
		DeviceInfo info = null;
		for (int index = 0; index < deviceCount; index += 1) {
			info = devices.get(index);
			if (info.device.getAddress().indexOf(strAddress) == 0) {
				break;
			}
		}
		return info;
	}

	/**
	 * Counts connected entries; connect paths compare this with Defaults.maxRetries as the cap.
	 */
	public int getConnectedCount() {
		int size = devices.size(), nCount = 0;
		for (int index = 0; index < size; index += 1) {
			if (devices.get(index).connected) {
				nCount++;
			}
		}
		return nCount;
	}

	/**
	 * Turns an address into an int id from its last seven hex digits and caches it on the device
	 * entry. Seven hex digits are at most 0xFFFFFFF, so the cast to int stays positive. Example: a
	 * colon-free address ending in 3C4D5E6 gives 63231462. An empty address gives -1, as does a
	 * parse failure.
	 */
	public int getDeviceId(String strAddress) {
		if (strAddress.length() <= 0) {
			return -1;
		}
		DeviceInfo info = findDeviceByAddress(strAddress);
		long id = info.cachedId;
		if (id != -1) {
			return (int) id;
		}
		try {
			String address = strAddress.replace(":", "");
			address = address.substring(address.length() - 7, address.length());
			id = Long.parseLong(address, 16);
			info.cachedId = id;
		} catch (NumberFormatException ex) {
			System.out.println(" parse int error!! " + ex);
			return -1;
		}
		return (int) id;
	}

	public boolean hasConnectedDevice() {
		return hasConnectedDevice;
	}

	/**
	 * Joins the kept reply arrays, dropping the first byte of each. Example: chunks of 20 and 5
	 * bytes give 19 + 4 = 23 bytes. Returns null when the total is zero, as with no chunks, and
	 * also on any exception.
	 */
	byte[] assembleReceivedData() {
		try {
			byte[] data;
			int length = 0, size, destPos = 0;
			size = receivedChunks.size();
			for (int nCount = 0; nCount < size; nCount++) {
				byte[] chunk = receivedChunks.get(nCount);
				length += chunk.length - 1;
			}
			if (length == 0) {
				DebugLog.logError("Bluetooth : JudgeReceiveData return null;");
				return null;
			}
			data = new byte[length];
			for (int nCount = 0; nCount < size; nCount++) {
				byte[] chunk = receivedChunks.get(nCount);
				System.arraycopy(chunk, 1, data, destPos, chunk.length - 1);
				destPos += chunk.length - 1;
				if (destPos > length) {
					DebugLog.logError("Bluetooth : JudgeReceiveData return nDestPos" + destPos + ";nLength=" + length);
					break;
				}
			}
			DebugLog.logInfo("Bluetooth : JudgeReceiveData=" + new String(data, "UTF-8"));
			return data;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			DebugLog.logError("Bluetooth : JudgeReceiveData return null;Exception=" + ex.toString());
			return null;
		}
	}

	/**
	 * Three modes: the command All removes every entry of the given address, the address Timeout
	 * removes every entry already sent, and any other pair removes only the head entry, and only
	 * when it is sent and matches both command and address. Exceptions are logged and swallowed.
	 */
	public void removeCommand(String Command, String strDeviceAddress) {
		try {
			int nSize = commandQueue.size();
			DebugLog.logInfo("Bluetooth : sendValue CmdList RemoveCmd start nSize = " + nSize + ";cmd = " + Command);
			if (Command.equals("All")) {
				// Each removal shifts the indices, so the scan starts over from the head until a
				// full pass removes nothing.
				while (true) {
					boolean bIsDeleted = false;
					int nCount = commandQueue.size();
					for (int index = 0; index < nCount; index += 1) {
						CommandHolder queued = commandQueue.get(index);
						if (queued == null) {
							DebugLog.logError("Bluetooth : sendValue CmdList RemoveCmd BluetoothCommandHolderTemp =null ");
							break;
						}
						if (queued.device.getAddress().equals(strDeviceAddress)) {
							DebugLog.logError("Bluetooth : sendValue CmdList RemoveCmd add= " + queued.device.getAddress());
							commandQueue.remove(queued);
							bIsDeleted = true;
							break;
						}
					}
					if (!bIsDeleted) break;
				}
				return;
			}
			if (strDeviceAddress.equals("Timeout")) {
				while (true) {
					boolean bIsDeleted = false;
					int nCount = commandQueue.size();
					for (int index = 0; index < nCount; index += 1) {
						CommandHolder queued = commandQueue.get(index);
						if (queued == null) {
							DebugLog.logError("Bluetooth : sendValue CmdList RemoveCmd BluetoothCommandHolderTemp =null ");
							break;
						}
						if (queued.sent) {
							DebugLog.logError("Bluetooth : sendValue CmdList RemoveCmd add= " + queued.device.getAddress());
							commandQueue.remove(queued);
							bIsDeleted = true;
							break;
						}
					}
					if (!bIsDeleted) break;
				}
				return;
			}
			if (nSize > 0) {
				CommandHolder queued = commandQueue.get(0);
				if (queued == null) {
					DebugLog.logError("Bluetooth : sendValue CmdList RemoveCmd BluetoothCommandHolderTemp =null ");
					return;
				}
				if (queued.sent && queued.command.equals(Command) && queued.device.getAddress().equals(strDeviceAddress)) {
					DebugLog.logInfo("Bluetooth : sendValue CmdList RemoveCmd index = 0;cmd = " + Command);
					commandQueue.remove(queued);
					DebugLog.logInfo("Bluetooth : sendValue CmdList RemoveCmd size = " + commandQueue.size());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			DebugLog.logError("Bluetooth : sendValue CmdList RemoveCmd Exception: " + ex.toString());
		}
	}

	/**
	 * Removes by identity, like the lookup in addToConnectQueue.
	 */
	public void removeFromConnectQueue(DeviceInfo info) {
		int size = connectQueue.size();
		if (connectQueue.indexOf(info) != -1) {
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth : RemoveConnectList..." + "nSize=" + size + ";" + (info.device.getAddress()));
			}
			connectQueue.remove(info);
			if (Defaults.debugLog) {
				size = connectQueue.size();
				Log.i(TAG, "Bluetooth : RemoveConnectList...remove done " + "nSize=" + size + ";" + (info.device.getAddress()));
			}
		}
		else {
			if (Defaults.debugLog) {
				Log.i(TAG, "Bluetooth : RemoveConnectList...already had=" + (info.device.getAddress()));
			}
		}
	}

	/**
	 * Runs posted tasks in order on one lowest-priority background thread, not the main thread,
	 * started when the class is first used.
	 */
	public static final class Sent2UiHandler {
		private static final HandlerThread thread = new HandlerThread("oha_bt_Sent2UiHandler", android.os.Process.THREAD_PRIORITY_LOWEST);
		private static final Handler handler;
		static {
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		public static void post(Runnable r) {
			handler.post(r);
		}
	}

	/**
	 * Carries constructor arguments into anonymous tasks; fields a constructor does not set keep
	 * their defaults.
	 */
	public static abstract class ActionTask implements Runnable {
		public ActionTask() {
		}
		public ActionTask(BluetoothDevice device) {
			this.device = device;
		}
		public ActionTask(long delay) {
			this.delayMs = delay;
		}
		public ActionTask(DeviceInfo info) {
			deviceInfo = info;
		}
		public ActionTask(DeviceInfo info, boolean flag) {
			deviceInfo = info;
			this.flag = flag;
		}
		long delayMs = 0;
		public DeviceInfo deviceInfo;

		String text;
		boolean flag;
		byte[] payload;
		BluetoothDevice device;
		CommandHolder command;
		public ActionTask(String text) {
			this.text = text;
		}
		public ActionTask(CommandHolder command) {
			this.command = command;
		}
		public ActionTask(String text, byte[] payload) {
			this.text = text;
			this.payload = payload;
		}
	}

	/**
	 * Same pattern on a separate thread, so interrupt handling and the listener delivery on
	 * Sent2UiHandler do not queue behind each other.
	 */
	public static final class AsyncHandler {
		private static final HandlerThread thread = new HandlerThread("oha_bt_AsyncHandler", android.os.Process.THREAD_PRIORITY_LOWEST);
		private static final Handler handler;
		static {
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		public static void post(Runnable r) {
			handler.post(r);
		}
	}

	/**
	 * Holds SEND_LOCK for the whole payload, so pages from different payloads never interleave.
	 */
	private class RunnableSentValue implements Runnable {
		BluetoothDevice device = null;
		private String value = "";
		public RunnableSentValue(BluetoothDevice device, String value) {
			this.device = device;
			this.value = value;
		}
		@Override
		public void run() {
			synchronized (SEND_LOCK) {
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, "Bluetooth : runnableSentValue start :" + value);
				}
				currentDevice = device;
				// Spaces are stripped, the text is capped at 272 hex characters, 00 is appended
				// and the result is split into 32-character pages. Example: 40 characters become
				// 42, and ceil(42 / 32) = 2 pages of 32 and 10; at the cap, 274 characters give 9
				// pages, the last of 18.
				value = value.replace(" ", "");
				double length = value.length();
				if (length >= 34 * 8) {
					if (Defaults.debugLog) {
						Log.i(Defaults.logTag, String.format("Bluetooth : runnableSentValue length over(%f,%f):", length, length - 128 - 16) + value);
					}
					value = value.substring(0, 34 * 8);
					length = value.length();
				}
				value += "00";
				length = length + 2;
				// the value is sent in pages of 32 hex characters
				int nPageSize = (int) Math.ceil(length / 32);
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, String.format("Bluetooth : runnableSentValue length(%f)(%d):", length, nPageSize) + value);
				}
				receiveData = "";
				// The previous command is removed before the first page, which happens only when
				// it is the head entry, already sent, and for this device.
				removeCommand(sentValue, device.getAddress());
				for (int nPage = 0; nPage < nPageSize; nPage++) {
					// Set for each page so handleReceivedData does not rearm the list timeout
					// during the wait.
					sendingLoop = true;
					int nEnd = (nPage + 1) * 32;
					if (value.length() < nEnd) {
						nEnd = value.length();
					}
					sentValue = value.substring(nPage * 32, nEnd);
					if (Defaults.debugLog) {
						Log.i(Defaults.logTag, String.format("Bluetooth : runnableSentValue(%d):", nPage) + sentValue);
					}

					CommandHolder commandHolder = new CommandHolder();
					commandHolder.device = device;
					commandHolder.command = sentValue;
					if (!Defaults.enableVibrate) {
						commandQueue.add(commandHolder);
					}
					// With forceOffline the previous semaphore object is kept and no timeout is
					// posted, so the wait ends only through a release from the reply path or
					// another caller.
					if (!Defaults.forceOffline) {
						uiHandler.removeCallbacks(cmdListTimeoutTask);
						sendSemaphore = new Semaphore(0);
						uiHandler.postDelayed(cmdListTimeoutTask, 1 * 200);
					}
					if (service != null && currentDevice != null) {
						commandHolder.sent = true;
						if (Defaults.debugLog) {
							Log.i(Defaults.logTag, "Bluetooth : runnableSentValue:" + sentValue);
						}
						service.writeWithRetry(commandHolder.device, ByteUtils.fromHexString(commandHolder.command));
						if (Defaults.debugLog) {
							Log.i(Defaults.logTag, "Bluetooth : runnableSentValue send done" + sentValue);
						}
					}
					if (Defaults.debugLog) {
						Log.i(Defaults.logTag, String.format("Bluetooth : runnableSentValue mohaSendSemaphore WAIT"));
					}
					try {
						sendSemaphore.acquire();
						Thread.sleep(20);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					sendingLoop = false;
					uiHandler.removeCallbacks(cmdListTimeoutTask);
					if (Defaults.debugLog) {
						Log.i(Defaults.logTag, String.format("Bluetooth : runnableSentValue mohaSendSemaphore WAIT DONE"));
					}
				}
				if (Defaults.debugLog) {
					Log.i(Defaults.logTag, String.format("Bluetooth : runnableSentValue mohaSetFeatureSemaphore.release();"));
				}
				// Releasing after the last page is what ends setFeature's wait.
				setFeatureSemaphore.release();
				try {
					Thread.sleep(20);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Polls the battery of connected devices. It exits at once if the list is empty when it
	 * starts, and after any pass that finds it empty; with onlyOmassDevices set, only devices
	 * whose model name contains the model marker are asked. Each device visit ends with a 1 s
	 * pause. Example: with two connected devices a pass takes about 10 + 2 × 1 = 12 s.
	 */
	private class BatteryScanRunnable implements Runnable {
		public boolean running = true;
		public BatteryScanRunnable() {
		}

		@Override
		public void run() {
			// Skipped only when debug logging is on and polling is paused.
			if (Defaults.debugLog && batteryScanPaused) {
				return;
			}
			if (Defaults.debugLog) {
				Log.i(Defaults.logTag, String.format("Bluetooth : runnableBatteryScan Begin:before synchronized"));
			}
			try {
				int nSize = devices.size();
				long nLastJudgeTime = System.currentTimeMillis();
				while (running && nSize != 0) {
					Thread.sleep(BATTERY_SCAN_PERIOD_MS);
					// a poll started while the controller stopped ends with it
					if (!started) break;
					nSize = devices.size();
					for (int index = 0; index < nSize; index += 1) {
						DeviceInfo info = devices.get(index);
						if (!info.connected) {
							if (Defaults.debugLog) {
								Log.i(Defaults.logTag, String.format("Bluetooth : runnableBatteryScan is disconnect return:" + info.uuid));
							}
							continue;
						}
						if (onlyOmassDevices && info.modelName.indexOf("oMass") == -1) {
							if (Defaults.debugLog) {
								Log.i(Defaults.logTag, String.format("Bluetooth : runnableBatteryScan is not oMass return:" + info.modelName + ";model name=" + info.modelName));
							}
							continue;
						}
						if (Defaults.debugLog) {
							Log.i(Defaults.logTag, String.format("Bluetooth : runnableBatteryScan Begin:" + info.modelName));
						}
						// The 2 s battery timeout is armed before waiting for SEND_LOCK and
						// removed after a send, so it fires only when the lock wait or the send
						// runs past 2 s, or when the device is skipped.
						uiHandler.removeCallbacks(batteryTimeoutTask);
						uiHandler.postDelayed(batteryTimeoutTask, 2000);
						synchronized (SEND_LOCK) {
							long nCurTime = System.currentTimeMillis();
							// Each device keeps its own last-send time, which must be over 10 s
							// old, so every connected device is asked once per pass.
							if (running && info.connected && Math.abs(nCurTime - info.lastBatteryTime) > 10 * 1000) {
								try {
									sendBatteryCmd(info.device);
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
								info.lastBatteryTime = System.currentTimeMillis();
								uiHandler.removeCallbacks(batteryTimeoutTask);
							} else {
								if (Defaults.debugLog) {
									Log.i(Defaults.logTag, String.format("Bluetooth : runnableBatteryScan skip:nLastJudgeTime-nCurTime)>10*1000" + info.uuid));
								}
							}
						}
						Thread.sleep(1000);
						if (Defaults.debugLog) {
							Log.i(Defaults.logTag, String.format("Bluetooth : runnableBatteryScan done -" + info.uuid));
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
