/*
 * Finds USB devices whose vendor and product IDs match configured pairs, asks the user for access,
 * opens a claimed interface and streams its interrupt input to a UsbHostListener. A broadcast
 * receiver is built in initUsbCtrl and registered by start2. It turns system attach and detach
 * broadcasts, plus the package's own permission-result broadcast, into listener calls, while
 * onResume and a polling attach watch cover devices that are already plugged in. For each device,
 * openInterface starts a pair of threads: one blocks on 8-byte interrupt requests and fills a
 * queue, the other drains that queue every 20 ms and hands the joined reports to onDataReceived.
 * Several flags are static and so shared by every instance, two are persisted in
 * SharedPreferences, and feature reports go through setFeature and getFeature, which serialize on
 * one lock.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.utility.DebugLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class UsbHostCtrl {
	/**
	 * Static, so a tag passed to either constructor replaces it for every instance.
	 */
	private static String TAG = UsbHostConfig.tag;
	private static boolean logEnabled = UsbHostConfig.enabled;
	private Object lock = new Object();
	private UsbManager usbManager;
	private Context context;
	/**
	 * stopped, destroyed and attachState are static, so stopChecking or onDestroy on one instance
	 * ends the attach watch or the interrupt loops of every instance. attachState is -1 while
	 * waiting for a device and 2 once an attach or permission event has been seen; the attach
	 * watch polls only while it is -1.
	 */
	private static boolean stopped = false;
	private static boolean destroyed = false;
	private static int attachState = -1;
	private SharedPreferences prefs;
	private Editor prefsEditor;
	private boolean receiverRegistered = false;
	/**
	 * Mirrors the preference under hostApiOkKey; an attach broadcast for a supported device writes
	 * 0 to both.
	 */
	private static int savedDeviceId = -1;
	/**
	 * Persisted under attachedOkKey; once true, startAttachWatch returns at once, also in later
	 * runs, because it rereads the flag from preferences.
	 */
	private static boolean attachWatched = false;
	private Thread checkThread;

	/**
	 * Runs onDeviceAttached off the receiver's thread for an attach broadcast; a non-legacy detach
	 * and onDestroy interrupt it.
	 */
	private Thread certThread = null;
	/**
	 * The default listener does nothing, so events raised before setListener are dropped.
	 */
	private UsbHostListener listener = new UsbHostListener() {
		@Override
		public void onDataReceived(UsbDevice device, UsbInterface usbInterface, UsbEndpoint endpoint, byte[] data) {
		}

		@Override
		public void onPermissionResult(boolean connected) {
		}

		@Override
		public void onStatusChanged(int deviceId) {
		}

		@Override
		public void onDeviceAttached(UsbDevice device) {
		}

		@Override
		public void onDeviceDetached(UsbDevice device) {
		}
	};
	private BroadcastReceiver usbReceiver;
	
	/**
	 * Cleared by the attach-watch thread once it has found a supported device or attachState has
	 * left -1.
	 */
	private boolean checking = false;
	/**
	 * Replaced by each IntCheckRunnable constructor; an IntrRunnable copies whatever queue is here
	 * when it is built, which is how the two threads of one device share a queue.
	 */
	private LinkedList<ByteData> eventQueue = null;
	private PendingIntent permissionIntent;
	private boolean permissionPending;
	private ArrayList<Integer> vendorIds;
	private ArrayList<Integer> productIds;
	private IntentFilter filter;
	/**
	 * Set by requestPermission when it sends a request and cleared only by the permission-result
	 * broadcast.
	 */
	private boolean permissionRequested = false;
	/**
	 * Device the posted permission request asks for; onResume also stores the device it found
	 * here.
	 */
	private UsbDevice pendingDevice = null;
	private UsbEndpoint intrEndpoint = null;
	private Handler handler; // Give chance to let the UI thread to show up the
								// permission dialog
	private SparseArray<UsbDeviceConnection> connections;
	/**
	 * Both arrays are keyed by UsbDevice.getDeviceId(); interruptThreads has an entry only for
	 * devices whose interface had an interrupt endpoint.
	 */
	private SparseArray<InterruptThreads> interruptThreads;
	/**
	 * Keeps non-legacy mode from reporting the same device to onDeviceAttached twice;
	 * handleDetach, a refused permission and requestPermission reset it.
	 */
	private boolean permissionGranted = false;

	final private static char hexArray[] = "0123456789ABCDEF".toCharArray();

	/**
	 * The & 0x0f masks drop the sign bits a negative byte gets when shifted: (byte)0xF3 >> 4 is
	 * -1, masked to 15, giving 'F'.
	 */
	private static void appendHex(StringBuffer sb, byte b) {
		sb.append(hexArray[(b >> 4) & 0x0f]).append(hexArray[b & 0x0f]);
	}

	/**
	 * Two uppercase digits per byte with no separators, so {0x0A, (byte)0xF3} gives "0AF3"; null
	 * gives an empty string.
	 */
	public static String toHexString(byte[] buffer) {
		if (buffer == null) {
			return "";
		}

		StringBuffer sb = new StringBuffer(buffer.length * 2);
		for (int i = 0; i < buffer.length; i++)
			appendHex(sb, buffer[i]);
		return sb.toString();
	}

	/**
	 * Unregisters the receiver if it is still registered when the object is collected, that is,
	 * when stop was not called.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (logEnabled)
			Log.i(TAG, "UsbHostCtrl.finalize()");
		if (receiverRegistered) {
			context.unregisterReceiver(usbReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Single-ID constructor; unlike the array form it also loads the persisted device ID and
	 * attach-watched flag. The receiver is built here but not registered until start2.
	 */
	public UsbHostCtrl(Context ctx, int vendorId, int productId, String tag) {
		super();
		context = ctx;
		if (Defaults.debugLog) Log.i(Defaults.logTag, "UsbHostCtrl constructor");
		handler = new Handler();
		vendorIds = new ArrayList<Integer>();
		productIds = new ArrayList<Integer>();
		if (tag != null)
			TAG = tag;

		connections = new SparseArray<UsbDeviceConnection>();
		interruptThreads = new SparseArray<InterruptThreads>();
		prefs = context.getSharedPreferences(UsbHostConfig.prefName,Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		savedDeviceId = prefs.getInt(UsbHostConfig.hostApiOkKey, -1);
		attachWatched = prefs.getBoolean(UsbHostConfig.attachedOkKey, false);

		vendorIds.add(vendorId);
		productIds.add(productId);

		initUsbCtrl();
	}
	
	/**
	 * Pairs vendorIdArray[i] with productIdArray[i], so a device matches only when both values at
	 * the same index match. It throws before building the receiver when the lengths differ, and it
	 * does not reload the persisted flags.
	 */
	public UsbHostCtrl(Context ctx, int[] vendorIdArray, int[] productIdArray, String tag) throws Exception {
		context = ctx;
		handler = new Handler();
		vendorIds = new ArrayList<Integer>();
		productIds = new ArrayList<Integer>();
		connections = new SparseArray<UsbDeviceConnection>();
		interruptThreads = new SparseArray<InterruptThreads>();
		prefs = context.getSharedPreferences(UsbHostConfig.prefName, Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		if (tag != null)
			TAG = tag;

		if (vendorIdArray.length != productIdArray.length) {
			throw new Exception("Error!!_vendorIdArray length must be the same as _productIdArray.");
		}

		for (int i = 0; i < vendorIdArray.length; i++) {
			vendorIds.add(vendorIdArray[i]);
			productIds.add(productIdArray[i]);
		}

		initUsbCtrl();
	}

	/**
	 * The two worker threads that openInterface started for one device.
	 */
	private class InterruptThreads {
		Thread checkThread;
		Thread requestThread;
	}

	/**
	 * The thread entry is removed before the interrupts, so the check thread, which tests for that
	 * entry, returns instead of draining again. Any exception is printed and swallowed, so
	 * handleDetach always goes on to notify the listener.
	 */
	private void closeConnection(int id) {
		try {
			InterruptThreads t = interruptThreads.get(id);

			interruptThreads.remove(id);
			if (t != null && t.requestThread != null) {
				t.requestThread.interrupt();
			}
			if (t != null && t.checkThread != null) {
				t.checkThread.interrupt();
			}

			if (connections.get(id) != null)
				connections.get(id).close();
			connections.remove(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call starts a new thread that polls every 500 ms for a supported device while
	 * attachState is -1. If the device lacks permission, it waits another 500 ms and then requests
	 * it. Polling stops once a device is found, whether or not it had permission. A broadcast that
	 * sets attachState ends the loop too.
	 */
	private void startAttachWatch() {
		if (Defaults.debugLog) Log.i(Defaults.logTag, "OmassCtrl.repeateCheckingAttachedEvent start");

		attachWatched = prefs.getBoolean(UsbHostConfig.attachedOkKey, false);
		if (attachWatched) {
			if (Defaults.debugLog) Log.i(Defaults.logTag, "OmassCtrl.repeateCheckingAttachedEvent USB attached event is watched before, quit");
			return;
		}
		
		this.checkThread = new Thread(new Runnable() {

			public void run() {
				checking = true;
				while (!stopped && checking) {
					if (attachState == -1) {
						UsbDevice found = findAttachedDevice();
						if (found != null) {
							if (!usbManager.hasPermission(found)) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								if (!stopped) {
									requestPermission(found);
									attachState = 2;
								}
							}
							checking = false;
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						checking = false;
					}
				}

				if (Defaults.debugLog) Log.i(Defaults.logTag, "OmassCtrl.repeateCheckingAttachedEvent end");
			}
		});
		checkThread.start();
	}
	
	/**
	 * Checks the configured pairs in index order. One fixed vendor/product pair is also accepted,
	 * but only inside the loop, so with empty lists nothing matches.
	 */
	private boolean isSupportedDevice(UsbDevice device) {
		int pid = device.getProductId();
		int vid = device.getVendorId();
		boolean supported = false;

		for (int i = 0; i < vendorIds.size(); i++) {
			if (pid == productIds.get(i) && vid == vendorIds.get(i)) {
				supported = true;
				break;
			} else if (device.getVendorId() == 9025
					&& device.getProductId() == 32822) {
				supported = true;
			}
		}

		return supported;
	}
	
	/**
	 * Carries the device into the anonymous Runnable that certThread runs.
	 */
	private abstract class AttachedDeviceTask implements Runnable {
		UsbDevice device;

		public AttachedDeviceTask(UsbDevice d) {
			this.device = d;
		}
	}

	/**
	 * Resets the static destroyed flag and attach state, then builds the intent filter and
	 * receiver; registration is left to start2.
	 */
	private void initUsbCtrl() {
		if (Defaults.debugLog) Log.i(TAG, "UsbHostCtrl.initUsbCtrl");
		destroyed = false;
		attachState = -1;
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction("othe.Attach.USB");

		receiverRegistered = false;
		// Runs on the thread that delivers the broadcast. An attach persists the watched flag and
		// reports devices that already have permission. A detach tears down a matching device. The
		// package's own action carries the result of requestPermission.
		usbReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(logEnabled) Log.i(TAG, "mUsbReceiver: " + intent.getAction());
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					attachState = 2;
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// For a supported device the watched flag is written and committed, so
					// startAttachWatch stops polling from then on.
					if (isSupportedDevice(device)) {
						listener.onDeviceDetached(device);
						// reset the saved device ID to 0
						savedDeviceId = 0;
						prefsEditor.putInt(UsbHostConfig.hostApiOkKey, savedDeviceId);
						attachWatched = true;
						prefsEditor.putBoolean(UsbHostConfig.attachedOkKey, true);
						prefsEditor.commit();

						// No permission is requested here; the attach is reported only when
						// permission already exists. Legacy mode reports each such broadcast,
						// while other modes report only until permissionGranted is set.
						if (!usbManager.hasPermission(device)) {
							permissionGranted = false;
						} else {
							try {
								if (Defaults.debugLog) Log.i(TAG, "UsbHostCtr.onUsbPermissionGranted(0)");
								if (Defaults.legacyMode) {
									certThread = new Thread(new AttachedDeviceTask(device) {
										@Override
										public void run() {
											listener.onDeviceAttached(this.device);
										}
									});
									certThread.start();
								} else {
									if(!permissionGranted){
										permissionGranted = true;
										certThread = new Thread(new AttachedDeviceTask(device) {
											@Override
											public void run() {
												listener.onDeviceAttached(this.device);
											}
										});
										certThread.start();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					DebugLog.logInfo("UsbHostCtrl.USBDetach. ACTION_USB_DEVICE_DETACHED:" + action);

					// Detach matching checks only the configured pairs, not the extra pair that
					// isSupportedDevice accepts.
					if (Defaults.legacyMode) {
						UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						boolean supported = false;
						int i = 0;
						for (i = 0; i < vendorIds.size(); i++) {
							if (device.getProductId() == productIds.get(i) &&
									device.getVendorId() == vendorIds.get(i)) {
								supported = true;
								break;
							}
						}
						if (supported) {
							detachDevice(device);
						}
					} else {
						attachState = -1; // then can watch for new attached
													// event

						// quit certification for the old device
						if (certThread != null) {
							DebugLog.logInfo("UsbHostCtrl.initUsbCtrl(), tUsbCertification.interrupt");
							certThread.interrupt();
						}

						UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if(logEnabled) Log.i(TAG, "mUsbReceiver: ACTION_USB_DEVICE_DETACHED");
						boolean supported = false;
						int i = 0;
						for (i = 0; i < vendorIds.size(); i++) {
							if (device.getProductId() == productIds.get(i) && device.getVendorId() == vendorIds.get(i)) {
								supported = true;
								break;
							}
						}
						DebugLog.logInfo("UsbHostCtrl.USBDetach. ACTION_USB_DEVICE_DETACHED:CP0");
						if (supported) {
							detachDevice(device);
						}
					}
				} else if ("othe.Attach.USB".equals(action)) {
					// Clearing permissionRequested lets requestPermission send again. The extras
					// must contain the device, it must be granted and the device must really have
					// permission; anything else counts as refused and resets permissionGranted.
					if(logEnabled) Log.i(TAG, "ACTION_USB_ATTACH_PERMISSION");
					attachState = 2;
					permissionRequested = false;
					Bundle extras = intent.getExtras();
					// getExtras may return null, so the lookup is guarded, and extras is read
					// again only when the device is non-null.
					UsbDevice device = extras != null ? (UsbDevice) extras.get(UsbManager.EXTRA_DEVICE) : null;
					if (device != null && extras.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)
							&& usbManager.hasPermission(device)) {
						if(!permissionGranted){
							permissionGranted = true;
							if (Defaults.debugLog) Log.i(TAG, "UsbHostCtr.onUsbPermissionGranted(1)");
							listener.onDeviceAttached(device);	
						}

					} else {
						permissionGranted = false;
						Toast.makeText(context, "Error!! Usb permission is not allowed.",Toast.LENGTH_SHORT).show();
					}
					permissionPending = false;
				}
			}
		};
	}

	/**
	 * Sets the static destroyed flag, which ends every IntrRunnable and IntCheckRunnable loop at
	 * its next check, then closes all connections and interrupts the worker threads. The receiver
	 * stays registered until stop is called.
	 */
	public void onDestroy() {
		DebugLog.logInfo("UsbHostCtrl.onDestroy()");
		destroyed = true;
		InterruptThreads tmpThr = null;
		// quit certification if the thread is live
		if (certThread != null) {
			DebugLog.logInfo("UsbHostCtrl.onDestroy(), tUsbCertification.interrupt");
			certThread.interrupt();
		}
		for (int i = 0; i < connections.size(); i++) {
			connections.valueAt(i).close();
		}
		for (int i = 0; i < interruptThreads.size(); i++) {
			tmpThr = interruptThreads.valueAt(i);
			if (tmpThr.checkThread != null)
				tmpThr.checkThread.interrupt();
			if (tmpThr.requestThread != null)
				tmpThr.requestThread.interrupt();
		}
		DebugLog.logInfo("UsbHostCtrl.onDestroy() end");
	}

	/**
	 * Returns the first supported device in the map's iteration order, or null when none is
	 * attached.
	 */
	private UsbDevice findAttachedDevice() {
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		for (UsbDevice device : deviceList.values()) {
			if (isSupportedDevice(device)) {
				return device;
			}
		}

		return null;
	}

	/**
	 * Ends the attach-watch loop; onResume sets the flag back to false.
	 */
	public void stopChecking() {
		stopped = true;
	}

	/**
	 * Legacy mode handles every attached device, supported or not: those without permission get a
	 * request, the rest go straight to onDeviceAttached. In other modes only the first supported
	 * device is handled, and only while permissionGranted is false; if no device is found, the
	 * attach watch starts.
	 */
	public void onResume() {
		DebugLog.logInfo("UsbHostCtrl.onResume()");

		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		stopped = false;
		destroyed = false;

		if (Defaults.legacyMode) {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			Iterator<UsbDevice> deviceIt = deviceList.values().iterator();
			while (deviceIt.hasNext()) {
				UsbDevice device = deviceIt.next();
				if (!usbManager.hasPermission(device)) {
					DebugLog.logInfo("UsbHostrCtrl.onResume, find device with ID="
										+ device.getDeviceId() + " without Permission");
					requestPermission(device);
				} else {
					DebugLog.logInfo("UsbHostrCtrl.onResume, find device with ID=" + device.getDeviceId() + " has Permission");
					listener.onDeviceAttached(device);
				}
			}
		} else {
			UsbDevice device = findAttachedDevice();
			pendingDevice = device;
			if (device != null) {
				if(!permissionGranted){					
					if (!usbManager.hasPermission(device)) {
						requestPermission(pendingDevice);
					} else {
						permissionGranted = true;
						if (Defaults.debugLog) Log.i(TAG,"UsbHostCtr.onUsbPermissionGranted(2)");						
						listener.onDeviceAttached(pendingDevice);
					}
				}
			} else {
				startAttachWatch();
			}
		}
	}

	/**
	 * Registers the receiver on the first call and skips registration afterwards, then reports the
	 * connection state with useRealSupport false.
	 */
	public void start2() {
		if (Defaults.debugLog) Log.i(TAG, "UsbHostCtrl.start(), _isRegisterReceiver = " + receiverRegistered);
		if (!receiverRegistered) {
			// The USB actions are system broadcasts and the permission result comes from this
			// package's own PendingIntent, so the receiver need not be exported (flag required
			// from API 34).
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(usbReceiver, filter);
			}
		}
		receiverRegistered = true;

		// check the usb connection state
		notifyConnectionState(false);
	}

	/**
	 * A second call does nothing, because receiverRegistered is already false.
	 */
	public void stop() {
		if (Defaults.debugLog) Log.i(TAG, "UsbHostCtrl.stop(), _isRegisterReceiver = " + receiverRegistered);
		if (receiverRegistered) {
			context.unregisterReceiver(usbReceiver);
		}
		receiverRegistered = false;
	}

	/**
	 * Tears down a device by ID along the same path as a detach broadcast.
	 */
	public void detachById(int deviceId) {
		handleDetach(deviceId);
	}

	private void detachDevice(UsbDevice device) {
		handleDetach(device.getDeviceId());
	}

	/**
	 * The connection and threads go first. The flag reset lets the next attach or resume report
	 * the device again, and then the listener is told. In non-legacy mode the attach watch is
	 * restarted, but it returns at once if the watched flag is already persisted.
	 */
	private void handleDetach(int deviceId) {
		closeConnection(deviceId);
		permissionGranted = false;
		DebugLog.logInfo("UsbHostCtrl.USBDetach");
		listener.onStatusChanged(deviceId);
		if (!Defaults.legacyMode) {
			startAttachWatch();
		}
	}

	public void requestPermission(UsbDevice device) {
		// Only one request is outstanding at a time; the flag is cleared only when the permission
		// broadcast arrives, so until then later calls do nothing. It is set only when a request is
		// sent: a device that already has permission (the attach watch asks 500 ms after it saw the
		// device) gets no broadcast, which would block every later request.
		if(permissionRequested){
			return;
		}
		
		if (!usbManager.hasPermission(device)) {
			permissionRequested = true;
			// The action matches the third filter entry, and setPackage makes this an explicit
			// broadcast to this package only.
			Intent permissionResult = new Intent("othe.Attach.USB");
			permissionResult.setPackage(context.getPackageName());
			// The system fills in the device and the result, so the intent must be mutable (API 31+).
			permissionIntent = PendingIntent.getBroadcast(context, 0, permissionResult,
					Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
				
			pendingDevice = device;
			if (Defaults.debugLog) Log.i(Defaults.logTag, "UsbHostCtrl.checkAttachedEvent cp0");
			// Posted to the Handler made in the constructor, which runs on the looper of the
			// thread that built this object, so the request is not made from the attach-watch
			// thread.
			handler.post(new Runnable() {

				public void run() {
					if (Defaults.debugLog) Log.i(Defaults.logTag, "UsbHostCtrl.checkAttachedEvent cp1");
					usbManager.requestPermission(pendingDevice,	permissionIntent);
				}
			});
			permissionGranted = false;
		}
	}
	
	/**
	 * Reports through onPermissionResult whether any USB device is present. An empty list with
	 * useRealSupport false on a host-capable device returns silently, while an empty list with
	 * true reports false. strictMode suppresses the report entirely.
	 */
	public void notifyConnectionState(boolean useRealSupport) {
		if(Defaults.strictMode)
			return;
		
		boolean connected = false;
		if(usbManager.getDeviceList().isEmpty()){
			if(!useRealSupport){
				if(context.getPackageManager().hasSystemFeature(
					      PackageManager.FEATURE_USB_HOST)) {
					return;
				}
			}
			connected = false;
		}
		else{
			connected = true;
		}
		
		listener.onPermissionResult(connected);
	}

	/**
	 * Uses the first interrupt endpoint of interface id, if there is one; intrEndpoint is a shared
	 * field that each call overwrites. On success the connection is stored under the device ID
	 * and, when an interrupt endpoint exists, that device's two threads start.
	 */
	public void openInterface(UsbDevice device, int id) throws Exception {
		if (!usbManager.hasPermission(device)) {
			throw new Exception("setConnection error because the USB permission is not granted.");
		}

		if (device == null) {
			throw new Exception("setConnection error because the device is null.");
		}

		UsbInterface usbIf = device.getInterface(id);

		UsbEndpoint endpoint;
		int epCount = usbIf.getEndpointCount();
		intrEndpoint = null;
		int i;
		for (i = 0; i < epCount; i++) {
			endpoint = usbIf.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
				intrEndpoint = endpoint;
				break;
			}
		}

		UsbDeviceConnection connection = null;
		boolean success = false;
		int tryCount = 0;
		while (!success) {
			connection = usbManager.openDevice(device);
			// claimInterface(usbIf, true) forces any kernel driver off the interface; a failed
			// claim closes the connection before the retry.
			if (connection != null && connection.claimInterface(usbIf, true)) {
				this.connections.put(device.getDeviceId(), connection);

				// Using on Interrupt input
				if (intrEndpoint != null) {
					InterruptThreads t = new InterruptThreads();
					// The check runnable must be built before the request thread starts, because
					// its constructor creates the eventQueue that IntrRunnable locks on. Each
					// device's pair keeps its own queue.
					t.checkThread = new Thread(
							new IntCheckRunnable(device, usbIf, intrEndpoint, connection));
					t.checkThread.start();
					t.requestThread = new Thread(
							new IntrRunnable(device, usbIf, intrEndpoint, connection));
					t.requestThread.start();
					interruptThreads.put(device.getDeviceId(), t);
				}
				success = true;
			} else {
				if (connection != null)
					connection.close();
				Thread.sleep(100);
				// The manager is fetched again after a 100 ms pause, before the next attempt.
				usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
				Log.w(Defaults.logTag, "USB connection error!!(" + tryCount + ")");
			}
			// give up after three failed attempts
			if (!success && ++tryCount == 3) {
				// tryCount counts failures: after the first and second the loop retries, and the
				// third failure makes tryCount 3 and throws, so openDevice is tried at most three
				// times.
				if (logEnabled) Log.w(TAG, "USB connection open FAIL");
				throw new Exception("USB connection open FAIL");
			}
		}
	}

	/**
	 * Sends a HID class SET_REPORT request (0x21, 0x09) whose wValue 0x0300 selects a Feature
	 * report with report ID 0, with id sent as wIndex. Both the method monitor and lock serialize
	 * it with getFeature across threads.
	 */
	public synchronized int setFeature(UsbDeviceConnection connection, int id, byte[] data) throws Exception {
		int rv = 0;
		synchronized (lock) {
			for (int i = 0; i < 3; i++) {
				try {
					// An exception is rethrown at once; only a non-positive return is retried.
					// Three non-positive results (i = 0, 1, 2) throw on i == 2, and each attempt
					// waits up to 1000 ms.
					rv = connection.controlTransfer(0x21, 0x09, 0x0300, id, data, data.length, 1000);
				} catch (Exception e) {
					e.printStackTrace();
					DebugLog.logError("UsbHostCtrl.setFeature, Exception =" + e.toString());
					throw new Exception("UsbHostCtrl.setFeature  error!!(" + e.toString() + ")");
				}
				if (rv > 0)
					break;
				DebugLog.logInfo("UsbHostCtrl.setFeature, retry(" + i + "), data=" + toHexString(data) + ", return(" + rv + ")");
				if (i == 2) {
					Log.e(Defaults.ownerLabel, "UsbHostCtrl.setFeature time-out error!!(" + rv + ")");
					throw new Exception("UsbHostCtrl.setFeature time-out error!!(" + rv + ")");
				}
			}

			// A 5 ms pause, held under the lock, spaces out consecutive feature transfers.
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}

	/**
	 * Issues GET_REPORT (0xA1, 0x01) for the Feature report into a buffer of size bytes, and bytes
	 * the device does not send stay zero. A return of 0 is accepted here, unlike in setFeature. An
	 * interrupted sleep propagates as the thrown Exception.
	 */
	public synchronized byte[] getFeature(UsbDeviceConnection connection, int id, int size) throws Exception {
		byte[] data = new byte[size];
		synchronized (lock) {
			for (int i = 0; i < 3; i++) {
				int rv = connection.controlTransfer(0xA1, 0x01, 0x0300, id, data, data.length, 1000);
				if (rv >= 0)
					break;
				if (i == 2) {
					throw new Exception(String.format("Get feature time-out(%d) ", rv));
				}
			}

			Thread.sleep(5);
		}
		return data;
	}
	
	/**
	 * Writes the same report to every open connection; a failure on one is printed and the rest
	 * still receive it.
	 */
	public void setFeatureAll(int id, byte[] data) {
		for (int i = 0; i < connections.size(); i++) {
			try {
				setFeature(connections.valueAt(i), id, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Threads that are already running read this field at each callback, so they use the new
	 * listener from then on.
	 */
	public void setListener(UsbHostListener listener) {
		this.listener = listener;
	}

	/**
	 * Producer thread that keeps one 8-byte interrupt request queued and copies each completed
	 * report into the shared queue.
	 */
	private class IntrRunnable implements Runnable {
		/**
		 * Captured at construction, so it is the queue that the matching IntCheckRunnable has just
		 * created.
		 */
		private LinkedList<ByteData> eventQueue = UsbHostCtrl.this.eventQueue;
		private UsbDeviceConnection connection = null;
		private UsbEndpoint endpoint;
		private UsbDevice device;

		public IntrRunnable(UsbDevice d, UsbInterface i, UsbEndpoint ep, UsbDeviceConnection c) {
			device = d;
			endpoint = ep;
			connection = c;
		}

		@Override
		public void run() {
			ByteBuffer[] byteBuffers = new ByteBuffer[1];
			UsbRequest[] usbRequests = new UsbRequest[1];
			byte[] buffer = new byte[8];
			try {
				long now = 0, last = -1;
				System.currentTimeMillis();
				DebugLog.logInfo("UsbHostCtrl.IntrRunnable start");
				// A single request whose client data is {0} lets the result of requestWait be
				// matched back to its buffer; if queueing fails, the slot is left null so the
				// cleanup below skips it.
				for (int n = 0; n < 1; n++) {
					usbRequests[n] = new UsbRequest();
					usbRequests[n].initialize(connection, endpoint);
					usbRequests[n].setClientData(new int[] { n });
					byteBuffers[n] = ByteBuffer.allocate(8);
					if (!usbRequests[n].queue(byteBuffers[n], 8)) {
						Log.e(Defaults.logTag, "Error!!, request queue fail, i=" + n);
						usbRequests[n] = null;
						break;
					}
				}

				UsbRequest rawdataRequest = null;
				// Runs until onDestroy sets destroyed or the device loses permission.
				while (!destroyed && usbManager.hasPermission(device)) {
					now = System.currentTimeMillis();
					if(Defaults.debugLog) if(last != -1) Log.i(Defaults.ownerLabel, "IntrRunnable cp0: requestWait t=" + (now-last));
					// requestWait blocks until a request on this connection completes; a null
					// result ends the thread through the exception path.
					rawdataRequest = connection.requestWait();
					last = System.currentTimeMillis();
					if(Defaults.debugLog) Log.i(Defaults.ownerLabel, "IntrRunnable cp1: requestWait t=" + (last-now));
					if (rawdataRequest == null) { // should never be null
						throw new Exception("Usb request wait is fail");
					}
					int[] intArr = (int[]) (rawdataRequest.getClientData());
					if (intArr == null)
						break;

					if (intArr[0] >= 0 && intArr[0] < 1) // should always be true
					{
						if (rawdataRequest == usbRequests[intArr[0]]) {
							// A buffer still at position 0 after completion ends the loop.
							if (byteBuffers[intArr[0]].position() == 0)
								break;
							// clear resets the position to 0 so that get copies the first 8 bytes,
							// and the request is queued again before the report is stored, so a
							// new transfer is already pending.
							byteBuffers[intArr[0]].clear();
							byteBuffers[intArr[0]].get(buffer);
							if (!usbRequests[intArr[0]].queue(byteBuffers[intArr[0]], 8)) {
								Log.e(Defaults.logTag, "Usb request is fail");
								break;
							}
							synchronized (eventQueue) {
								// The queue is capped at 1000 reports; later reports are dropped
								// until the consumer drains it.
								if (eventQueue.size() < 1000) {
									eventQueue.add(new ByteData(buffer));
								}
							}
						}
					}
				}
				DebugLog.logInfo("UsbHostCtrl.IntrRunnable quit");
			} catch (Exception e) {
				e.printStackTrace();
				if(Defaults.debugLog) Log.e(Defaults.logTag, "UsbHostCtrl.IntrRunnable exception!!");
			}

			// However the loop ended, the outstanding request is cancelled and released.
			for (int n = 0; n < 1; n++) {
				if (usbRequests[n] != null) {
					usbRequests[n].cancel();
					usbRequests[n].close();
				}
			}
			if(Defaults.debugLog) Log.w(Defaults.logTag, "IntrRunnable quit");
		}
	}

	// delivers the queued interrupt input to the listener
	private class IntCheckRunnable implements Runnable {
		private LinkedList<ByteData> eventQueue;
		private UsbDevice device;
		private UsbInterface usbInterface;
		private UsbEndpoint endpoint;

		/**
		 * Creates the queue and publishes it in the outer field, which is how the IntrRunnable
		 * built next for this device gets the same queue.
		 */
		public IntCheckRunnable(UsbDevice d, UsbInterface i, UsbEndpoint ep, UsbDeviceConnection c) {
			this.device = d;
			this.usbInterface = i;
			this.endpoint = ep;
			eventQueue = UsbHostCtrl.this.eventQueue = new LinkedList<ByteData>();
		}

		@Override
		public void run() {
			DebugLog.logInfo("UsbHostCtrl.IntCheckRunnable start");
			// Uses the same stop conditions as the producer, polling every 20 ms.
			while (!destroyed && usbManager.hasPermission(device)) {
				while (eventQueue.size() > 0) {
					DebugLog.logInfo("UsbHostCtrl.IntCheckRunnable loop cp0");
					// quit once the threads of this device have been removed
					if (interruptThreads.get(device.getDeviceId()) == null)
						return;

					// The size is read once so the batch is fixed: with 3 reports waiting, buffer
					// is 24 bytes and report j fills offsets j*8 to j*8+7, while reports added
					// meanwhile wait for the next pass.
					int evCount = eventQueue.size();
					byte[] buffer = new byte[evCount * 8];
					synchronized (eventQueue) {
						for (int j = 0; j < evCount; j++) {
							byte[] report = eventQueue.poll().getData();
							for (int i = 0; i < 8; i++) {
								buffer[j * 8 + i] = report[i];
							}
						}
					}

					DebugLog.logInfo("UsbHostCtrl.IntCheckRunnable loop cp1");
					// A listener exception is logged and draining continues.
					try {
						listener.onDataReceived(device, usbInterface, endpoint,
								buffer);
					} catch (Exception e) {
						DebugLog.logError("UsbHostCtrl.IntCheckRunnable Exception:" + e.toString());
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// interrupted by closeConnection or onDestroy
					break;
				}
			}

			DebugLog.logInfo("UsbHostCtrl.IntCheckRunnable quit");
		}
	}

	/**
	 * Returns the connection that openInterface stored under this device ID, or null.
	 */
	public UsbDeviceConnection getConnection(int id) {
		return connections.get(id);
	}

	/**
	 * Same lookup, keyed by device.getDeviceId().
	 */
	public UsbDeviceConnection getConnectionFor(UsbDevice device) {
		return connections.get(device.getDeviceId());
	}
}
