package app.bluetooth.control;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.oha_api.API.ArgsHandler;
import com.syvimex.oha_api.API.CommandSink;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.ParamList;
import com.syvimex.oha_api.API.UsbCallback;
import com.syvimex.oha_api.bluetooth.BluetoothCallback;
import com.syvimex.oha_api.bluetooth.ByteUtils;
import com.syvimex.oha_api.oMass.OmassCtrl;
import com.syvimex.oha_api.oMass.ResultListener;
import com.syvimex.oha_api.oMass.TransferCodec;
import com.syvimex.oha_api.utility.DataLogManager;

import app.oha.olink.OLinkCtrl;
import app.oha.olink.OLinkInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Device facade of the app: owns the Bluetooth LE controller (BluetoothApi) and keeps the list of
 * certified devices as ParamLists (maxValue = device id, command = model, value = software URL,
 * group = config URL, unit = UUID, label = firmware version, hint = serial, modified = lock,
 * minValue = 1 for Bluetooth). Plug-in, plug-out, certification errors and device messages go out
 * through the listeners its callers hand in; page commands ("omass://...") go to the device.
 */
public class OhaApi {
	/**
	 * Reads of an O-Link sub-device, as {command, parameter}: model name and URL, the same codes
	 * as the Bluetooth reads 0106 and 0103.
	 */
	public static byte[] INFO_CODES = new byte[]{0x01, 0x06};
	public static byte[] URL_CODES = new byte[]{0x01, 0x03};

	/**
	 * minValue of a device reached over Bluetooth LE.
	 */
	static final int TYPE_BLUETOOTH = 1;
	/**
	 * minValue of an O-Link sub-device; maxValue is the id of the USB device it hangs on.
	 */
	static final int TYPE_OLINK = 2;
	static final String OMASS_SCHEME = "omass://";
	/**
	 * A USB device's commands and reads are 8-byte HID feature reports.
	 */
	static final int USB_REPORT_SIZE = 8;

	private Context context;
	private BluetoothApi bluetoothApi;
	private LaserController laserController;
	// USB oMass/laser controller and O-Link sub-devices ("Device layer, part 2"): created here next
	// to bluetoothApi, their plug events reported through the same listeners.
	private ArrayList<ParamList> devices = new ArrayList<ParamList>();
	private boolean pollingEnabled = false;
	/**
	 * OhaCtrl's page list: page states are reported with a page's place in it.
	 */
	private List<ItemRecord> pageList = new ArrayList<ItemRecord>();
	/**
	 * Device log: events and page commands of the listed devices, kept in files and sent to the
	 * log storage. Made on the first resume (it starts a location lookup).
	 */
	private DataLogManager dataLog = null;

	private CommandSink deviceListener = new CommandSink() {
		@Override
		public void onCode(int devId) {
		}

		@Override
		public void onText(int devId, String message) {
		}

		@Override
		public void onFlag(int devIndex, boolean state) {
		}

		@Override
		public void onDetail(int devId, String modelName, String version, String softwareUrl) {
		}

		@Override
		public void onRequest(String modelName, String version, String configUrl, String attr1, String attr2, String attr3) {
		}

		@Override
		public void onSend(String modelName, String version, String configUrl) {
		}
	};
	private ArgsHandler commandListener = new ArgsHandler() {
		@Override
		public void onArgs(String cmd, String[] args) {
		}
	};
	private NoticeCallback appInterface = new NoticeCallback() {
		@Override
		public void onNotice(int type, String[] args) {
		}
	};
	private DevEventListener apiInterface = new DevEventListener() {
		@Override
		public void onDevPlugIn(int devId, String name, String version) {
		}

		@Override
		public void onDevPlugOut(int devId) {
		}

		@Override
		public void onDevMessage(int devId, String message) {
		}
	};
	private StateListener omassInterface = new StateListener() {
		@Override
		public void onStateChanged(int pageIdx, boolean running) {
		}
	};
	private BluetoothCallback bleInterface = new BluetoothCallback() {
		@Override
		public void onStateChanged(boolean enabled) {
		}

		@Override
		public void onDeviceFound(BluetoothDevice device) {
		}
	};

	/**
	 * The context must be an Activity: BluetoothApi places its device popup over its content view.
	 */
	public OhaApi(Context context) {
		this.context = context;
		bluetoothApi = new BluetoothApi(context);
		bluetoothApi.setCallback(bluetoothEvents);
		bluetoothApi.setListener(new BluetoothCallback() {
			@Override
			public void onStateChanged(boolean enabled) {
				bleInterface.onStateChanged(enabled);
			}

			@Override
			public void onDeviceFound(BluetoothDevice device) {
				bleInterface.onDeviceFound(device);
			}
		});
		bluetoothApi.setAppCmdHandler(new ArgsHandler() {
			@Override
			public void onArgs(String cmd, String[] args) {
				commandListener.onArgs(cmd, args);
			}
		});
		bluetoothApi.setNoticeListener(new NoticeCallback() {
			@Override
			public void onNotice(int type, String[] args) {
				appInterface.onNotice(type, args);
			}
		});
		laserController = new LaserController(context);
		laserController.setStatusListener(usbEvents);
		// a device without a USB connection is a Bluetooth one: its frames go through BluetoothApi
		laserController.setDataHandler(new TransferCodec() {
			@Override
			public int send(int id, byte[] data) {
				return bluetoothApi.writeCommand(id, data);
			}

			@Override
			public byte[] receive(int id, byte[] data) {
				return bluetoothApi.writeRawData(id, data);
			}
		});
		laserController.setNoticeListener(new NoticeCallback() {
			@Override
			public void onNotice(int type, String[] args) {
				appInterface.onNotice(type, args);
			}
		});
		laserController.setEventListener(new ResultListener() {
			@Override
			public void notify(int devId, String model, String message, boolean running, boolean p5, boolean p6) {
				AppLog.info("OhaApi.usbEvent(" + devId + ", " + model + ") " + message);
				deviceListener.onText(devId, message);
			}
		});
	}

	/**
	 * Events of the Bluetooth devices: certified = plug-in, detached = plug-out.
	 */
	private UsbCallback bluetoothEvents = new UsbCallback() {
		@Override
		public void onState(boolean connected) {
		}

		@Override
		public void onMessage(String title, String message) {
		}

		@Override
		public void onWarning(int devId, String message) {
			AppLog.info("OhaApi.onDevCertificationError(" + devId + ") " + message);
			deviceListener.onText(devId, message);
		}

		@Override
		public void onError(int devId, String model) {
			plugOut(devId, model);
		}

		@Override
		public void onInfo(int devId, String model) {
			ParamList dev = findDevice(devId);
			if (dev == null) {
				dev = new ParamList();
				dev.maxValue = devId;
				dev.minValue = TYPE_BLUETOOTH;
				synchronized (devices) {
					devices.add(dev);
				}
			}
			dev.command = model;
			dev.value = bluetoothApi.getDeviceName(devId);
			dev.group = dev.value;
			dev.unit = bluetoothApi.getDeviceUuid(devId);
			AppLog.info("OhaApi.onDevPlugIn(" + devId + ", " + model + ") " + dev.value + ";" + dev.unit);
			deviceListener.onDetail(devId, dev.command, dev.label, dev.value);
			apiInterface.onDevPlugIn(devId, dev.command, dev.label);
		}

		@Override
		public void onBytes(int devId, byte[] data) {
			apiInterface.onDevMessage(devId, ByteUtils.toHexUpper(data));
		}

		@Override
		public void onUsbData(UsbDevice device, UsbInterface iface, UsbEndpoint endpoint, byte[] data) {
		}
	};

	/**
	 * Events of the USB device in LaserController's meanings: onWarning = certified, onInfo = ready
	 * (plug-in, with an OLinkCtrl for its sub-devices), onError = detached; interrupt data feeds the
	 * O-Link.
	 */
	private UsbCallback usbEvents = new UsbCallback() {
		@Override
		public void onState(boolean running) {
		}

		@Override
		public void onMessage(String title, String message) {
			apiInterface.onDevMessage(-1, message);
		}

		@Override
		public void onWarning(int devId, String model) {
			AppLog.info("OhaApi.usbCertified(" + devId + ", " + model + ")");
		}

		@Override
		public void onError(int devId, String model) {
			ParamList dev = findDevice(devId);
			if (dev != null && dev.listener != null) {
				dev.listener.onDestroy();
			}
			// a sub-device still plugged goes out with its host (the stopped O-Link reports nothing)
			try {
				oLinkEvents.subDevPlugOut(devId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			plugOut(devId, model);
		}

		@Override
		public void onInfo(int devId, String model) {
			ParamList dev = new ParamList();
			dev.maxValue = devId;
			dev.command = model;
			dev.value = laserController.getController().getUrl();
			dev.group = dev.value;
			dev.unit = laserController.getController().getUuid();
			dev.label = laserController.getVersionText();
			dev.listener = new OLinkCtrl(devId, oLinkEvents);
			synchronized (devices) {
				devices.add(dev);
			}
			AppLog.info("OhaApi.onDevPlugIn(" + devId + ", " + model + ") " + dev.value + ";" + dev.unit);
			deviceListener.onDetail(devId, dev.command, dev.label, dev.value);
			apiInterface.onDevPlugIn(devId, dev.command, dev.label);
		}

		@Override
		public void onBytes(int devId, byte[] data) {
		}

		@Override
		public void onUsbData(UsbDevice device, UsbInterface iface, UsbEndpoint endpoint, byte[] data) {
			ParamList dev = findDevice(device.getDeviceId());
			if (dev != null && dev.listener != null) {
				dev.listener.onRxBytes(data);
			}
		}
	};

	/**
	 * O-Link sub-devices behind a USB device: packets go out as feature reports, commands are
	 * {cmd, parameter...}; a sub-device is listed with its model and URL while plugged.
	 */
	private OLinkInterface oLinkEvents = new OLinkInterface() {
		@Override
		public void sendPacket(int devId, byte[] packet) {
			laserController.sendData(devId, packet);
		}

		@Override
		public byte[] encodeCmd(byte cmdId, byte[] payload) {
			byte[] cmd = new byte[payload.length + 1];
			cmd[0] = cmdId;
			System.arraycopy(payload, 0, cmd, 1, payload.length);
			return cmd;
		}

		@Override
		public void subDevPlugIn(int devId, String model, String url) throws Exception {
			ParamList host = findDevice(devId);
			ParamList sub = new ParamList();
			sub.maxValue = devId;
			sub.minValue = TYPE_OLINK;
			sub.command = model;
			sub.value = url;
			sub.group = url;
			sub.listener = host == null ? null : host.listener;
			synchronized (devices) {
				devices.add(sub);
			}
			AppLog.info("OhaApi.onSubDevPlugIn(" + devId + ", " + model + ") " + url);
			deviceListener.onRequest(model, sub.label, url, "" + devId, "", "");
		}

		@Override
		public void subDevPlugOut(int devId) throws Exception {
			ParamList sub = null;
			synchronized (devices) {
				for (int i = 0; i < devices.size(); i++) {
					if (devices.get(i).maxValue == devId && devices.get(i).minValue == TYPE_OLINK)
						sub = devices.get(i);
				}
				devices.remove(sub);
			}
			if (sub != null) {
				AppLog.info("OhaApi.onSubDevPlugOut(" + devId + ", " + sub.command + ")");
				deviceListener.onSend(sub.command, sub.label, sub.value);
			}
		}
	};

	private void plugOut(int devId, String model) {
		ParamList dev = findDevice(devId);
		if (dev == null) {
			// never certified: nothing was plugged in
			return;
		}
		AppLog.info("OhaApi.onDevPlugOut(" + devId + ") " + model);
		// still listed while the listener runs: OhaCtrl finds it and tells its page
		deviceListener.onCode(devId);
		synchronized (devices) {
			devices.remove(dev);
		}
		apiInterface.onDevPlugOut(devId);
	}

	private ParamList findDevice(int devId) {
		synchronized (devices) {
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).maxValue == devId)
					return devices.get(i);
			}
		}
		return null;
	}

	public List<ParamList> getDevices() {
		return devices;
	}

	/**
	 * The USB oMass controller that the LaserController owns (the one with the transport hooks).
	 */
	public OmassCtrl getOmassCtrl() {
		return laserController.getController();
	}

	public int getDeviceCount() {
		return devices.size();
	}

	public boolean hasDevices() {
		return devices.size() > 0;
	}

	/**
	 * Number of Bluetooth devices in the list.
	 */
	public int countType1Devices() {
		int count = 0;
		synchronized (devices) {
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).minValue == TYPE_BLUETOOTH)
					count++;
			}
		}
		return count;
	}

	public boolean isBluetoothDevice(int devId) {
		ParamList dev = findDevice(devId);
		return dev != null && dev.minValue == TYPE_BLUETOOTH;
	}

	public boolean isFirstDeviceBt() {
		synchronized (devices) {
			return devices.size() > 0 && devices.get(0).minValue == TYPE_BLUETOOTH;
		}
	}

	/**
	 * True when another listed device hangs on the same O-Link board as dev.
	 */
	public boolean hasSameBoardDevice(ParamList dev) {
		synchronized (devices) {
			for (int i = 0; i < devices.size(); i++) {
				ParamList other = devices.get(i);
				if (other != dev && dev.listener != null && other.listener == dev.listener)
					return true;
			}
		}
		return false;
	}

	/**
	 * True while a Bluetooth device is connected.
	 */
	public boolean isPollingEnabled() {
		return bluetoothApi.checkReady();
	}

	public void pollIfEnabled(boolean isStart) {
		pollingEnabled = isStart;
		if (isStart) {
			laserController.sendPolling();
		}
	}

	/**
	 * Rescans for Bluetooth devices; true also shows the device list popup.
	 */
	public void setBtScanEnabled(boolean isStart) {
		bluetoothApi.reset(isStart);
	}

	/**
	 * Simulated plug: plugs a device with this id and model out if it is listed, else in.
	 */
	public void onDeviceToggle(int devId, String modelName) {
		if (findDevice(devId) != null) {
			plugOut(devId, modelName);
		} else {
			ParamList dev = new ParamList();
			dev.maxValue = devId;
			dev.command = modelName;
			synchronized (devices) {
				devices.add(dev);
			}
			deviceListener.onDetail(devId, dev.command, dev.label, dev.value);
			apiInterface.onDevPlugIn(devId, dev.command, dev.label);
		}
	}

	/**
	 * Runs a page command on one device (devId) and reports start/stop of the output for the page.
	 */
	public String runUrlCmd2(int devId, int pageIdx, String cmd) throws Exception {
		AppLog.log("OhaApi.runUrlCmd2(" + devId + ", " + pageIdx + ", " + cmd + ")");
		if (!cmd.startsWith(OMASS_SCHEME)) {
			throw new Exception("OHA API error! unknown command(" + cmd + ")");
		}
		String shortCmd = cmd.substring(OMASS_SCHEME.length());
		if (isBluetoothDevice(devId)) {
			bluetoothApi.runUrlCmdAsync(devId, shortCmd);
		} else if (findDevice(devId) != null) {
			// USB oMass devices take the same commands; "olaser:..." drives a laser.
			if (shortCmd.startsWith("olaser:")) {
				laserController.handleLaserCommand(devId, shortCmd, false);
			} else {
				laserController.runUrlCmd(devId, shortCmd, false);
			}
		} else {
			throw new Exception("OHA API error! device " + devId + " can not be found(" + cmd + ")");
		}
		if (dataLog != null) {
			dataLog.handleWebScript(findDevice(devId), pageIdx, cmd);
		}
		if (shortCmd.startsWith("start")) {
			omassInterface.onStateChanged(pageIdx, true);
		} else if (shortCmd.startsWith("stop")) {
			omassInterface.onStateChanged(pageIdx, false);
		}
		return "OK";
	}

	/**
	 * Runs a page command on every device whose model is the page's model.
	 */
	public String runUrlCmdFor(ItemRecord page, String cmd, int devId) throws Exception {
		String ret = "";
		ArrayList<ParamList> list;
		synchronized (devices) {
			list = new ArrayList<ParamList>(devices);
		}
		for (int i = 0; i < list.size(); i++) {
			ParamList dev = list.get(i);
			if (page.checksum != null && page.checksum.equals(dev.command)) {
				ret = runUrlCmd2(dev.maxValue, pageList.indexOf(page), cmd);
			}
		}
		return ret;
	}

	/**
	 * Sends {type, cmd} to the device and returns its reply. Off the main thread only. Over USB
	 * the read is the {type, cmd} report followed by GET_REPORTs; as over Bluetooth, each reply's
	 * first byte is dropped and the rest joined, up to len bytes or the 0x00 that ends a text.
	 */
	public byte[] readCustCmd(int devId, byte type, byte cmd, int len) {
		ParamList dev = findDevice(devId);
		if (dev == null) {
			return new byte[0];
		}
		if (dev.minValue != TYPE_BLUETOOTH) {
			synchronized (laserController.getController().reportLock) {
				if (laserController.sendData(devId, Arrays.copyOf(new byte[]{type, cmd}, USB_REPORT_SIZE)) <= 0) {
					return new byte[0];
				}
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				while (reply.size() < len) {
					byte[] report = laserController.readData(devId, USB_REPORT_SIZE);
					if (report == null) {
						break;
					}
					for (int i = 1; i < report.length && reply.size() < len; i++) {
						reply.write(report[i]);
						if (report[i] == 0) {
							return reply.toByteArray();
						}
					}
				}
				return reply.toByteArray();
			}
		}
		byte[] reply = bluetoothApi.writeRawData(devId, new byte[]{type, cmd});
		return reply == null ? new byte[0] : reply;
	}

	/**
	 * Over USB the bytes go as one feature report (padded to 8 bytes).
	 */
	public void sendCustomCmd(int devId, byte[] data) throws Exception {
		ParamList dev = findDevice(devId);
		if (dev == null) {
			throw new Exception("OHA API error! device " + devId + " can not be found");
		}
		if (dev.minValue != TYPE_BLUETOOTH) {
			laserController.sendData(devId, Arrays.copyOf(data, Math.max(data.length, USB_REPORT_SIZE)));
			return;
		}
		bluetoothApi.writeCommand(devId, data);
	}

	/**
	 * Device event log.
	 */
	public void notifyDeviceEvent(int devId, String title, String text, boolean addTime, boolean canSend, boolean forceSend) {
		ParamList dev = findDevice(devId);
		AppLog.info("OhaApi.event(" + devId + (dev == null ? "" : "," + dev.command) + ") " + title + "=" + text);
		if (dataLog != null) {
			dataLog.recordDevInfo(dev, title, text, addTime, canSend, forceSend);
		}
	}

	/**
	 * A page was removed: the devices are no longer locked to it.
	 */
	public void setDeviceFlag(int pageIdx) {
		synchronized (devices) {
			for (int i = 0; i < devices.size(); i++) {
				devices.get(i).modified = false;
			}
		}
	}

	/**
	 * A new URL was burnt for this model: listed devices with the old URL take the new one.
	 */
	public void updateDeviceUrl(String modelName, String oldUrl, String newUrl) {
		synchronized (devices) {
			for (int i = 0; i < devices.size(); i++) {
				ParamList dev = devices.get(i);
				if (dev.command.equals(modelName) && dev.value.equals(oldUrl)) {
					dev.value = newUrl;
					dev.group = newUrl;
				}
			}
		}
	}

	public String getDeviceId(int devId) {
		ParamList dev = findDevice(devId);
		return dev == null ? "" : dev.command;
	}

	public String getDeviceData(int devId) {
		ParamList dev = findDevice(devId);
		return dev == null ? "" : dev.value;
	}

	/**
	 * Burning model and URL goes through the USB controller; Bluetooth devices have no write for
	 * them.
	 */
	public void setDeviceId(int devId, String model) throws Exception {
		throw new Exception("OHA API error! device " + devId + " can not write its model");
	}

	public void setDeviceData(int devId, String url) throws Exception {
		throw new Exception("OHA API error! device " + devId + " can not write its URL");
	}

	public void setDeviceListener(CommandSink listener) {
		deviceListener = listener;
	}

	public void setCommandListener(ArgsHandler listener) {
		commandListener = listener;
	}

	public void setAppInterface(NoticeCallback listener) {
		appInterface = listener;
	}

	public void setApiInterface(DevEventListener listener) {
		apiInterface = listener;
	}

	public void setPageList(List<ItemRecord> pages) {
		pageList = pages;
	}

	public void setOmassInterface(StateListener listener) {
		omassInterface = listener;
	}

	public void setBleInterface(BluetoothCallback listener) {
		bleInterface = listener;
	}

	public void onPause() {
		// the device log files left behind go to the log storage
		if (dataLog != null) {
			dataLog.sendFolderFiles();
		}
	}

	public void onResume() {
		if (dataLog == null) {
			dataLog = new DataLogManager(context);
		}
		bluetoothApi.resume();
		// looks for a USB device again (LaserController.stop resumes its OmassCtrl)
		laserController.stop();
	}

	public void onDestroy() {
		bluetoothApi.stop();
		laserController.shutdown();
		laserController.reset();
		synchronized (devices) {
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).listener != null && devices.get(i).minValue != TYPE_OLINK)
					devices.get(i).listener.onDestroy();
			}
		}
	}
}
