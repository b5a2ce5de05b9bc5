/*
 * Wraps a Bluetooth multi-device controller for an Android activity. It builds a device-list
 * popup, forwards controller events to callbacks that can be swapped out, and turns
 * underscore-separated text commands into controller calls. The constructor reads the screen size.
 * When the SDK level and Defaults flags allow, it creates the controller and popup and registers
 * one listener; otherwise controller and dialog stay null. Commands go through runUrlCmdAsync onto
 * a cached pool, and each task holds cmdLock while runUrlCmd runs under this object's monitor.
 * writeCommand runs controller.setFeature on a second pool and, off the main thread, blocks on a
 * semaphore until that write finishes.
 */
package app.bluetooth.control;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.syvimex.oha_api.API.ArgsHandler;
import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.API.UsbCallback;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.bluetooth.BluetoothCallback;
import com.syvimex.oha_api.bluetooth.BluetoothMultiCtrl;
import com.syvimex.oha_api.bluetooth.BluetoothMultiCtrl.BluetoothDeviceListener;
import com.syvimex.oha_api.bluetooth.BluetoothMultiCtrl.DeviceInfo;
import com.syvimex.oha_api.bluetooth.BluetoothMultiCtrl2;
import com.syvimex.oha_api.bluetooth.DeviceListPopup;
import com.syvimex.oha_api.bluetooth.DeviceListPopup.OnDeviceActionListener;
import com.syvimex.oha_api.utility.BaseTask;
import com.syvimex.oha_api.utility.DebugLog;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import lombok.SneakyThrows;

/**
 * OMass api
 */
class BluetoothApi {
    private WindowManager windowManager;
    ArgsHandler appCmdHandler;
    /**
     * Filled once in initialize from the default display size in pixels, then used both to build
     * the popup and to resize it in showDialog.
     */
    private int screenHeight;
    private int screenWidth;
    private Context context;

    /**
     * Field initializers run before the constructor body, so this is still null when initialize
     * checks it, and a main-looper handler is always created there. It posts the delayed reconnect
     * tasks and the command timeout.
     */
    public Handler handler = null;
    private View contentView = null;

    /**
     * Stays null when the SDK or Defaults check in initialize fails; in that case initDialog is
     * never called, so dialog is null as well.
     */
    private BluetoothMultiCtrl2 controller;

    /**
     * The context must be an Activity, because initialize casts it to one to reach the window
     * decor view and runOnUiThread.
     */
    public BluetoothApi(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * 参数数目校验函数(Parameter count validation function)
     *
     * @param _currSize 取得的参数数目(Obtained parameter count)
     * @param _expSize  期待的参数数目(Expected parameter count).
     * @throws Exception - 参数数目不正确的情况(When parameter count is not correct).
     */
    private void checkArgCount(String cmd, int _currSize, int _expSize) throws Exception {
        // Only an exact match passes. For example, "stop_x" splits into 2 parts against an
        // expected 1, so that command is rejected with an Exception.
        if (_currSize != _expSize) {
            throw new Exception(
                    "oMass API exception!!Parameter number is not correct."
                            + String.format("Cmd='%s', (Expect/Read):(_expSize/%d)", cmd, _currSize));
        }
    }

    /**
     * 参数数目校验函数 2值错误(Parameter count validation function)
     *
     * @param _currSize 取得的参数数目(Obtained parameter count)
     * @param _expSize1  期待的参数数目(Expected parameter count).
     * @param _expSize2  期待的参数数目(Expected parameter count).
     * @throws Exception - 参数数目不正确的情况(When parameter count is not correct).
     */
    private void checkArgCountRange(String cmd, int _currSize, int _expSize1, int _expSize2) throws Exception {
        // Accepts either of two counts. The pattern command uses 2 or 3 here, then narrows to one
        // exact count per pattern type.
        if (_currSize != _expSize1 && _currSize != _expSize2) {
            throw new Exception(
                    "oMass API exception!!Parameter number is not correct."
                            + String.format("Cmd='%s', (Expect/Read):(_expSize/%d)", cmd, _currSize));
        }
    }

    private void initialize() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // The android.R.id.content view of the activity is the anchor that showDialog passes to
        // showAtLocation; the cast throws if the context is not an Activity.
        contentView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);

        Point outSize = new Point();
        windowManager.getDefaultDisplay().getSize(outSize);
        screenHeight = outSize.y;
        screenWidth = outSize.x;
        // The SDK string is parsed to an int, and API level 18 is the first with the platform
        // Bluetooth LE APIs. The controller is created only when that level is met and both
        // Defaults flags are set.
        int sdkInt = Integer.parseInt(android.os.Build.VERSION.SDK);
        if (sdkInt >= 18
                && Defaults.sendReport
                && Defaults.enableBluetooth == true) {
            controller = new BluetoothMultiCtrl2(context);
            // Must follow controller creation, because the popup is given the controller. It also
            // comes before setListener, so the listener callbacks below find dialog assigned.
            initDialog();


            controller.setListener(new BluetoothDeviceListener() {

                @Override
                public void onDeviceRemoved(BluetoothDevice device) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.refreshDeviceList();
                        }
                    });
                }

                @Override
                public void onConnected(String mac) {
                    dialog.refreshDeviceList();
                    // After a connect, the list is refreshed first and the popup is closed if it
                    // is open.
                    if (dialog.isShowing()) dialog.dismiss();
                }

                @Override
                public void onListChanged() {
                    if (dialog != null) dialog.refreshDeviceList();
                }

                @Override
                public void onConnectError(String mac, String msg) {
                    // Connect errors reach the public callback as warnings, keyed by the id
                    // derived from the MAC in getDeviceId.
                    callback.onWarning(getDeviceId(mac), msg);
                }

                @Override
                public void onDeviceStatus(final DeviceInfo devInfo, boolean isSuccess) {

                    // Auto-reconnect applies only when the scan status succeeded and the stored
                    // connect state for this address contains bluetoothConnectValue. indexOf != -1
                    // is a substring test, not an equality test.
                    if (isSuccess && AppPreferences.getBluetoothConnectState(devInfo.device.getAddress()).indexOf(AppPreferences.bluetoothConnectValue) != -1) {
                        // The connected count is checked now and again inside the task 500 ms
                        // later, because other connects can complete during the delay. Either
                        // check can skip the connect once the count reaches Defaults.maxRetries.
                        if (controller.getConnectedCount() >= Defaults.maxRetries) {
                            return;
                        }
                        // The task is built with devInfo, and run() passes the task's deviceInfo
                        // to onConnectClick on the main-looper handler.
                        handler.postDelayed(new BluetoothMultiCtrl.ActionTask(devInfo) {
                            @Override
                            public void run() {
                                if (controller.getConnectedCount() >= Defaults.maxRetries) {
                                    return;
                                }
                                controller.onConnectClick(deviceInfo);
                            }
                        }, 500);
                    }
                    DebugLog.logInfo("Bluetooth : BlueToothApi ScanReturnDevice:" + devInfo.name);
                    // listener stays null until setListener is called. When set, it hears of every
                    // device status, whether or not isSuccess is true.
                    if (listener != null) {
                        listener.onDeviceFound(devInfo.device);
                    }
                }

                @Override
                public void onButtonClick(String mac, String strMsg) {
                    if (Defaults.debugLog) {
                        Log.e(Defaults.logTag, "BlueToothApi.onBtnClick() _StrMsg: " + strMsg);
                    }
                    // The button message gets an "S" prefix and is passed as a single argument
                    // under the key "oha_api.runAppCmd". Any exception the handler throws is
                    // printed and goes no further.
                    String[] app = {"S" + strMsg};
                    try {
                        appCmdHandler.onArgs("oha_api.runAppCmd", app);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onDataReceived(String address, byte[] value) {
                    long startTime = System.currentTimeMillis();
                    int deviceId = getDeviceId(address);
                    // The elapsed time logged here covers only the getDeviceId lookup, which is
                    // usually a cache hit for the same address.
                    Log.i("TAG", "Bluetooth : onInterruptIn cp b: " + (System.currentTimeMillis() - startTime) + "," + deviceId);
                    // Raw received bytes go to the public callback unchanged, keyed by the derived
                    // numeric id rather than the MAC.
                    callback.onBytes(deviceId, value);
                }

                @Override
                public void onTestLog(String log) {
                    dialog.appendLog(log);
                }

                @Override
                public void onCertified(String mac, String str) {
                    // Certification text reaches the public callback as info for the derived
                    // device id.
                    callback.onInfo(getDeviceId(mac), str);
                }

                @Override
                public void onDisconnected(String mac) {
                    if (Defaults.debugLog) {
                        Log.e(Defaults.logTag, "OmassApi.BluetoothDetach() start: ");
                    }
                    // On disconnect, the list is refreshed first. Then both statusCallback.onError
                    // and callback.onError receive the derived id and getAddress(id), which is the
                    // controller's model name. An exception from either call is logged and stops
                    // the rest.
                    dialog.refreshDeviceList();
                    if (Defaults.debugLog) {
                        Log.i(Defaults.logTag, "OmassApi.BluetoothDetach() : UpdateDeviceList done");
                    }
                    int nDevID = getDeviceId(mac);
                    if (Defaults.debugLog) {
                        Log.i(Defaults.logTag, "OmassApi.UsbDetach() : GetDeviceIdByAddress nDevID=" + nDevID);
                    }
                    try {
                        statusCallback.onError((Integer.valueOf(nDevID)), getAddress(nDevID));
                        if (Defaults.debugLog) {
                            Log.e(Defaults.logTag, "OmassApi.UsbDetach() : ohaIntf.detached done");
                        }

                        callback.onError((Integer.valueOf(nDevID)), getAddress(nDevID));
                        if (Defaults.debugLog) {
                            Log.e(Defaults.logTag, "OmassApi.UsbDetach() : ohaInterface.detached done");
                        }
                    } catch (Exception e) {
                        if (Defaults.debugLog) {
                            Log.e(Defaults.logTag, "OmassApi.UsbDetach() Exception: '" + e.toString() + "'");
                        }
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * A no-op default, so controller events arriving before setCallback are simply dropped;
     * setCallback replaces it.
     */
    private UsbCallback callback = new UsbCallback() {


        @Override
        public void onUsbData(UsbDevice usbDevice, UsbInterface usbInterface, UsbEndpoint endpoint, byte[] data) {

        }

        @Override
        public void onInfo(int devId, String msg) {

        }

        @Override
        public void onError(int devId, String msg) {

        }

        @Override
        public void onMessage(String key, String value) {

        }

        @Override
        public void onBytes(int devId, byte[] bytes) {

        }

        @Override
        public void onState(boolean state) {

        }

        @Override
        public void onWarning(int devId, String path) {

        }

    };

    /**
     * lastAddress and lastDeviceId form a one-entry cache for getDeviceId. Only a successful parse
     * updates them.
     */
    String lastAddress = "";

    long lastDeviceId = 0;

    /**
     * Returns the controller's model name for the id, not a MAC address.
     */
    public String getAddress(long devId) {
        String address = controller.getModelName(devId);
        return address;
    }

    public String getDeviceUuid(long devId) {

        // Delegates to the controller's UUID lookup and logs the value returned.
        String address = controller.getUuid(devId);

        DebugLog.logInfo("Bluetooth : BlueApi.GetDevUUID=" + address);

        return address;

    }

    public String getDeviceName(long devId) {
        // Returns the controller's URL value for the id.
        String address = controller.getUrl(devId);

        return address;
    }

    int getDeviceId(String address) {
        // A repeat of the last address returns the cached id without parsing; compareTo == 0 means
        // the strings are equal.
        if (lastAddress.compareTo(address) == 0) {
            return (int) lastDeviceId;
        }
        long deviceId = 0;

        try {
            String sId = address.replace(":", "");
            // Colons are removed and the last 7 hex digits are parsed. For example,
            // AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, then CDDEEFF = 215871231. Seven digits stay
            // at or below 0xFFFFFFF = 268435455, so the int cast is never negative.
            deviceId = Long.parseLong(sId.substring(sId.length() - 7, sId.length()), 16);
        } catch (NumberFormatException ex) {
            System.out.println(" parse int error!! " + ex);
            // On a parse error, -1 is returned and the cache keeps its previous entry.
            return -1;
        }

        lastAddress = address;
        lastDeviceId = deviceId;
        return (int) deviceId;
    }

    public boolean checkReady() {
        try {
            // Any exception from the controller, including one from a null controller, ends up as
            // false.
            return controller.hasConnectedDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public byte[] readRawData(int id, int len) {
        // Delegates directly; the id and length are passed to the controller unchanged.
        return controller.readReceivedBytes(id, len);
    }

    public byte[] writeRawData(int id, byte[] buf) {
        // Sends buf through the controller's getFeature and returns the bytes it yields. Unlike
        // writeCommand, no executor or semaphore is involved.
        return controller.getFeature(id, buf);
    }

    public void initDialog() {
        // The popup gets the screen size and the controller. Its user actions are mapped onto
        // controller calls by the listener below.
        dialog = new DeviceListPopup(context, screenWidth, screenHeight, controller);

        dialog.setActionListener(new OnDeviceActionListener() {

            @Override
            public void onConnect(BluetoothMultiCtrl.DeviceInfo device) {
                if (controller != null) {
                    String mac;
                    boolean connected;
                    // The stored state is the opposite of the current one, that is, the state the
                    // click asks for. onDeviceStatus later reads this value for the address to
                    // decide on auto-reconnect.
                    if (device.connected) {
                        mac = device.device.getAddress();
                        connected = false;
                    } else {
                        mac = device.device.getAddress();
                        connected = true;
                    }
                    AppPreferences.setBluetoothConnectState(mac, connected);
                    controller.onConnectClick(device);//connect//disconnect
                }
            }

            @Override
            public void onRun(BluetoothMultiCtrl.DeviceInfo device) {
                if (controller != null) {
                    // Output is toggled only for a connected device; for a disconnected one,
                    // nothing but a debug log happens.
                    if (device.connected) {
                        if (Defaults.debugLog) {
                            Log.i(Defaults.logTag, "Bluetooth mBluetoothMultiCtrl.getIsConnect()(ok)");
                        }
                        controller.toggleOutput(device);
                    } else {
                        if (Defaults.debugLog) {
                            Log.i(Defaults.logTag, "Bluetooth mBluetoothMultiCtrl.getIsConnect()(disconnect)");
                        }
                    }
                }

            }

            @Override
            public void onParamChanged(BluetoothMultiCtrl.DeviceInfo device) {
                if (controller != null) {
                    controller.restartOutput(device);
                }
            }

            @Override
            public void onLedToggled(BluetoothDevice device, boolean isRecordMode) {
                // Forwards the record-mode flag for this device to the controller as a command.
                controller.sendRecordModeCmd(device, isRecordMode);
            }

            @Override
            public void onClose() {
                // Scanning stops when the popup closes unless Defaults.keepScanOnClose is set.
                if (!Defaults.keepScanOnClose) {
                    if (controller != null) controller.stopScan();
                }
            }

            @Override
            public void onRefresh() {
                // The popup's refresh action restarts the controller scan.
                controller.restartScan();
            }

            @Override
            public void onFloatToggled(boolean isRun) {
                // The floating run state goes straight to the BluetoothCallback listener.
                listener.onStateChanged(isRun);
            }

        });

    }

    /**
     * Assigned only by initDialog, so it stays null whenever initialize skipped creating the
     * controller.
     */
    private DeviceListPopup dialog;

    private void showDialog() {
        if (!dialog.isShowing() && dialog != null && contentView != null) {
            try {
                // The popup is shown centred over the content view, then made focusable and
                // resized to the full screen size. Any failure is printed and logged under the
                // "Bluetooth" tag.
                dialog.showAtLocation(contentView, Gravity.CENTER, 0, 0);
                dialog.setFocusable(true);
                dialog.update(screenWidth, screenHeight);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Bluetooth", "showBluetoothDialog:" + ex.toString());
            }
        }
    }


    /**
     * URL 同期化処理(URL synchronization process)
     *
     * @This function is called at threads except Main thread to prevent multiple command entries.
     */
    private boolean runUrlCmd(int nId, String _strUrl) throws Exception {//同期化(Synchronization).
        // Commands are split on "_". The first token's prefix picks a branch, and startsWith order
        // matters: "start1905" is tested before "start" and "str190d" before "str". An unknown
        // prefix falls through and still returns true. Only adjustParam with a wrong count returns
        // false. Bad counts or ranges throw, and parseInt errors propagate.
        synchronized (this) {
            if (Defaults.debugLog) {
                Log.i(Defaults.logTag, "Bluetooth runUrlCmd :id=" + nId + ";Cmd=" + _strUrl + ";Begin");
            }

            final String url = "omass://" + _strUrl;
            // String.split drops trailing empty strings, so "str_" gives one part and fails the
            // count check for 2.
            String[] valueStr = _strUrl.split("_");
            int posNum = valueStr.length;//Parameter number.
            String strParam = "";//Parameter string.

            if (_strUrl.startsWith("start1905")) {
                checkArgCount(url, posNum, 1);

                controller.startOutput(nId);
                statusCallback.onState(true);

            } else if (_strUrl.startsWith("start")) {
                // With one part, record mode is off. With three parts, a period is read. Any other
                // count leaves recordMode as it was, yet output still starts.
                if (posNum == 1) {
                    checkArgCount(url, posNum, 1);
                    controller.recordMode = false;
                } else if (posNum == 3) {
                    strParam = valueStr[1];
                    // A negative period is rejected. For example, "start_x_1" turns record mode
                    // off, while "start_x_30" turns it on and sets a 30 period before starting.
                    int period = LaserController.parseIntSafe(valueStr[2]);
                    if (period < 0) {
                        throw new Exception("Bluetooth API error! illegal parameter is found(" + url + ")");
                    }
                    int slowUpIndex = strParam.indexOf("slowUp");
                    int directIndex = strParam.indexOf("direct");
                    if (period == 1) {
                        controller.recordMode = false;
                    } else {
                        controller.recordMode = true;
                        controller.setRunPeriod(nId, period);
                    }
                }
                controller.startOutput(nId);
                statusCallback.onState(true);
            } else if (_strUrl.startsWith("pause")) {
                // Pause stops output like stop does but does not report onState(false) to
                // statusCallback.
                checkArgCount(url, posNum, 1);

                controller.stopDeviceOutput(nId);
            } else if (_strUrl.startsWith("stop")) {
                checkArgCount(url, posNum, 1);

                controller.stopDeviceOutput(nId);
                statusCallback.onState(false);
            } else if (_strUrl.startsWith("opmode")) {
                checkArgCount(url, posNum, 2);

                int nOpMode = Integer.parseInt(valueStr[1]);
                boolean bNeedReStart = false;
                if (controller.isRunning(nId)) {
                    if (Defaults.debugLog)
                        Log.i(Defaults.logTag, "Bluetoothapi opmode isRunning=true ;New_opMode=" + nOpMode + ";Cur_opMode=" + controller.getOpMode(nId));
                    // A running device is restarted when the mode changes, except for a move from
                    // mode 3 to mode 2. For example, 1→3 restarts, 3→2 does not, and 2→2 does not.
                    if (nOpMode != controller.getOpMode(nId) && (3 != controller.getOpMode(nId) || nOpMode != 2)) {
                        bNeedReStart = true;
                    }
                    if (bNeedReStart) {
                        controller.stopDeviceOutputFlag(nId, false);
                    }
                }
                if (Defaults.debugLog)
                    Log.i(Defaults.logTag, "Bluetoothapi bNeedReStart cp1:" + bNeedReStart);

                // Only modes 0–3 are accepted, each passed on as a byte. The restart check above
                // has already run by this point.
                switch (nOpMode) {
                    case 0:
                        controller.setOpMode(nId, (byte) 0);
                        break;
                    case 1:
                        controller.setOpMode(nId, (byte) 1);
                        break;
                    case 2:
                        controller.setOpMode(nId, (byte) 2);
                        break;
                    case 3:
                        controller.setOpMode(nId, (byte) 3);
                        break;
                    default:
                        throw new Exception("Omass API error!!Opmode is out of bound(" + url + ")");
                }
                if (bNeedReStart) {
                    controller.startOutput(nId);
                }
            } else if (_strUrl.startsWith("pattern")) {
                // Types 0, 1 and 2 need exactly 2 parts. Types 254 and 255 need 3, and the data at
                // index 2 is stored before the type is set. For example, "pattern_255_abc" passes
                // "abc".
                checkArgCountRange(url, posNum, 2, 3);

                int nType = Integer.parseInt(valueStr[1]);
                switch (nType) {
                    case 0:
                        checkArgCount(url, posNum, 2);

                        controller.setOutputType(nId, 0);

                        break;
                    case 1:
                        checkArgCount(url, posNum, 2);

                        controller.setOutputType(nId, 1);
                        break;
                    case 2:
                        checkArgCount(url, posNum, 2);

                        controller.setOutputType(nId, 2);
                        break;
                    case 254:
                        checkArgCount(url, posNum, 3);

                        controller.setPatternData(nId, valueStr[2]);
                        controller.setOutputType(nId, 254);
                        break;
                    case 255:
                        checkArgCount(url, posNum, 3);

                        controller.setPatternData(nId, valueStr[2]);
                        controller.setOutputType(nId, 255);
                        break;
                    default:
                        throw new Exception("Omass API error!!Pattern type is out of bound(" + url + ")");
                }
            } else if (_strUrl.startsWith("OHAPattern")) {
                checkArgCount(url, posNum, 2);


                // Always uses type 255 with the data at index 1. If the device is running, output
                // is stopped and restarted so the new pattern is sent.
                controller.setOutputType(nId, 255);
                controller.setPatternData(nId, valueStr[1]);
                if (controller.isRunning(nId)) {//如果已经开始输出则发送暂停和开始输出CC指令
                    controller.stopDeviceOutput(nId);
                    controller.startOutput(nId);
                }

            } else if (_strUrl.startsWith("dual")) {
                checkArgCount(url, posNum, 2);

                // Comparison is case-insensitive. Locale.ENGLISH keeps lower-casing independent of
                // the device locale, so a value like "ON" always matches "on".
                if (valueStr[1].toLowerCase(Locale.ENGLISH).compareTo("on") == 0) {
                    controller.setWidthMode(nId, true);
                } else if (valueStr[1].toLowerCase(Locale.ENGLISH).compareTo("off") == 0) {
                    controller.setWidthMode(nId, false);
                } else {
                    throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
                }
            } else if (_strUrl.startsWith("param1905") || _strUrl.startsWith("param")) {
                // Both "param" and "param1905" land here. Four or five parts are accepted: power
                // 0–100, freq 0–2000 and size 0–32.
                posNum = valueStr.length;
                if (posNum != 4 && posNum != 5) {
                    throw new Exception("oMass API exception!!Parameter number is not correct."
                            + "Cmd=" + url + " (Expect/Read):(_expSize" + posNum + ")");
                }

                int power = LaserController.parseIntSafe(valueStr[1]);
                if (power > 100 || power < 0) {
                    throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
                }
                int freq = LaserController.parseIntSafe(valueStr[2]);
                if (freq > 2000 || freq < 0) {
                    throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
                }

                int size = LaserController.parseIntSafe(valueStr[3]);
                if (size > 32 || size < 0) {
                    throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
                }
                if (posNum == 5) {
                    int channel = 0;
                    try {
                        String device = valueStr[4];
                        // The optional fifth part picks a channel: X→0, L→1, R→2, and any other
                        // text stays 0. For example, "param_50_1000_16_L" calls setParam1905(id,
                        // 50, 1000, 16, 1).
                        if (device.equals("X")) {
                            channel = 0;
                        } else if (device.equals("L")) {
                            channel = 1;
                        } else if (device.equals("R")) {
                            channel = 2;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        channel = 0;
                    }
                    controller.setParam1905(nId, power, freq, size, channel);
                } else {
                    controller.setParam1905(nId, power, freq, size, 0);
                }
            } else if (_strUrl.startsWith("str190d")) {
                checkArgCount(url, posNum, 2);

                int strength = Integer.parseInt(valueStr[1]);
                // Strength for this command must be 10–100, unlike the 0–15 range of plain "str".
                if (strength < 10 || strength > 100) {
                    throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
                }
                controller.setStrength190d2(nId, strength);
                if (controller.isRunning(nId)) {
                    // This thread already holds this monitor from runUrlCmd. Java monitors are
                    // reentrant, so this block does not wait.
                    synchronized (BluetoothApi.this) {
                        if (Defaults.debugLog)
                            Log.i(Defaults.logTag, String.format("Bluetooth : ApiCmd Strength change stop output start"));
                        // A running device is stopped and restarted so the new strength takes
                        // effect; stopDeviceOutputFlag is called with false.
                        controller.stopDeviceOutputFlag(nId, false);
                        if (Defaults.debugLog)
                            Log.i(Defaults.logTag, String.format("Bluetooth : ApiCmd Strength change stop output done"));
                        controller.startOutput(nId);
                        if (Defaults.debugLog)
                            Log.i(Defaults.logTag, String.format("Bluetooth : ApiCmd Strength change startOutput done"));
                    }
                }
            } else if (_strUrl.startsWith("str")) {
                checkArgCount(url, posNum, 2);

                int value = Integer.parseInt(valueStr[1]);
                // Plain strength accepts 0–15 and restarts output when the device is running.
                if (value > 15 || value < 0) {
                    throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
                }
                controller.setStrength(nId, value);
                if (controller.isRunning(nId)) {
                    synchronized (BluetoothApi.this) {
                        if (Defaults.debugLog)
                            Log.i(Defaults.logTag, String.format("Bluetooth : ApiCmd Strength change stop output start"));
                        controller.stopDeviceOutputFlag(nId, false);
                        if (Defaults.debugLog)
                            Log.i(Defaults.logTag, String.format("Bluetooth : ApiCmd Strength change stop output done"));
                        controller.startOutput(nId);
                        if (Defaults.debugLog)
                            Log.i(Defaults.logTag, String.format("Bluetooth : ApiCmd Strength change startOutput done"));
                    }
                }
            } else if (_strUrl.startsWith("freq")) {
                checkArgCount(url, posNum, 2);

                int value = Integer.parseInt(valueStr[1]);
                // Frequency accepts 0–15. Unlike strength, it is stored without restarting a
                // running output.
                if (value > 15 || value < 0) {
                    throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
                }
                controller.setFrequency(nId, value);
            } else if (_strUrl.startsWith("width")) {
                checkArgCount(url, posNum, 2);

                int value = Integer.parseInt(valueStr[1]);
                // Pulse width accepts 0–15 and is likewise stored without a restart.
                if (value > 15 || value < 0) {
                    throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
                }
                controller.setPulseWidth(nId, value);
            } else if (_strUrl.startsWith("adjustParam")) {

                // Each value defaults to 100. Three parts set A and B only, and four parts set all
                // three. For example, "adjustParam_50_80" gives (50, 80, 100). Every value must
                // then be within 5–100.
                int A = 100, B = 100, C = 100;
                if (posNum == 3) {
                    A = Integer.parseInt(valueStr[1]);
                    B = Integer.parseInt(valueStr[2]);
                } else if (posNum == 4) {
                    A = Integer.parseInt(valueStr[1]);
                    B = Integer.parseInt(valueStr[2]);
                    C = Integer.parseInt(valueStr[3]);
                } else {
                    // A wrong part count returns false instead of throwing, the only branch that
                    // does so.
                    return false;
                }
                if (A > 100 || A < 5) {
                    throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
                }
                if (B > 100 || B < 5) {
                    throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
                }
                if (C > 100 || C < 5) {
                    throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
                }
                controller.setAdjustParam(nId, A, B, C);
            } else if (_strUrl.startsWith("notice")) {
                checkArgCount(url, posNum, 1);
                // notice maps to type 3 and settings to type 4, both with null args.
                noticeCallback.onNotice(3, null);
            } else if (_strUrl.startsWith("settings")) {
                checkArgCount(url, posNum, 1);
                noticeCallback.onNotice(4, null);
            }
            if (Defaults.debugLog) {
                Log.i(Defaults.logTag, "Bluetooth runUrlCmd :id=" + nId + ";Cmd=" + _strUrl + ";done");
            }
            return true;
        }
    }

    // Receives the "notice" and "settings" commands.
    private NoticeCallback noticeCallback = new NoticeCallback() {

        @Override
        public void onNotice(int type, String[] args) {

        }
    };

    /**
     * Null until setListener is called. onDeviceStatus checks for null, but onFloatToggled calls
     * it directly.
     */
    BluetoothCallback listener;

    public void setCallback(UsbCallback callback) {
        // Replaces the no-op default; the controller listener reads this field at each event.
        this.callback = callback;
    }

    void setAppCmdHandler(ArgsHandler appCmdHandler) {
        this.appCmdHandler = appCmdHandler;
    }

    public void setListener(BluetoothCallback listener) {
        this.listener = listener;
    }

    void setNoticeListener(NoticeCallback noticeCallback) {
        this.noticeCallback = noticeCallback;
    }

    /**
     * Threads are created on demand and every task then contends for cmdLock. Java monitors are
     * not fair, so commands submitted back to back are not promised to run in submission order.
     */
    ExecutorService cmdExecutor = Executors.newCachedThreadPool();

    public void resume() {

        // Resume restarts the controller only outside Defaults.strictMode and only when a
        // controller exists.
        if (!Defaults.strictMode && controller != null) {
            controller.onStart();
        }
    }

    public void reset(boolean showDialogVisible) {

        if (controller == null) return;

        // Starts a new scan and, if requested, also shows the device popup.
        controller.startScan();

        if (showDialogVisible) {
            showDialog();
        }
    }

    /**
     * Held by each async command for its whole run, and notified by timeoutRunnable.
     */
    Object cmdLock = new Object();

    Runnable timeoutRunnable = new Runnable() {
        public void run() {
            // Runs on the main-looper handler one second after a command starts, unless removed
            // first, and wakes any thread waiting on cmdLock.
            if (cmdLock != null) {
                synchronized (cmdLock) {
                    cmdLock.notifyAll();
                }
                if (Defaults.debugLog) {
                    Log.i(Defaults.logTag, "Bluetooth :BlueToothApi _timeOutRunUrlCmd.notify();");
                }
            }
        }
    };

    public void runUrlCmdAsync(final int _id, final String incomeMsg) {
        BaseTask task = new BaseTask(_id, incomeMsg) {
            @Override
            public void run() {

                // BaseTask carries the device id in level and the command text in label, and they
                // are read back here.
                int deviceId = this.level;
                String _incomeMsg = this.label;
                try {
                    if (Defaults.debugLog) {
                        Log.i(Defaults.logTag, "Bluetooth runUrlCmd :synchronized start id=" + this.level + ";Cmd=" + _incomeMsg + ";Begin");
                    }
                    synchronized (cmdLock) {
                        if (Defaults.debugLog) {
                            Log.i(Defaults.logTag, "Bluetooth runUrlCmd :synchronized cp0 id=" + this.level + ";Cmd=" + _incomeMsg + ";Begin");
                        }
                        handler.removeCallbacks(timeoutRunnable);
                        // Removing before posting leaves at most one pending timeout, restarted at
                        // one second for this command.
                        handler.postDelayed(timeoutRunnable, 1000);

                        runUrlCmd(deviceId, _incomeMsg);
                        // When runUrlCmd throws, this removal is skipped, so the timeout still
                        // fires about a second later.
                        handler.removeCallbacks(timeoutRunnable);
                    }//synchronized (cmdLock)
                } catch (Exception ex) {
                    // Validation errors from runUrlCmd are only printed; the caller of
                    // runUrlCmdAsync gets no result or error.
                    ex.printStackTrace();
                }
            }
        };
        cmdExecutor.execute(task);
    }

    /**
     * Starts with zero permits. Each writeCommand replaces it with its own semaphore, so stop()
     * releases the most recent writer's.
     */
    Semaphore writeSemaphore = new Semaphore(0);

    public void stop() {
        if (controller != null) {
            if (writeSemaphore != null) {
                // One permit frees a thread blocked in writeCommand's acquire. That caller then
                // reads cmd.result, which is still 0 if its task never ran.
                writeSemaphore.release();
                if (Defaults.debugLog)
                    Log.i(Defaults.logTag, "Bluetooth :btSemaphore.release(); BlueToothApi:stop()");
            }
            // After shutdown this executor refuses new tasks and is not recreated here, so a later
            // writeCommand gets an exception from execute(), which is caught there and returns.
            writeExecutor.shutdown();
            // After the executor shutdown, output on all devices is stopped directly and Bluetooth
            // is stopped in the controller.
            controller.stopAllOutputDirect();
            controller.onBluetoothStop();
        }
    }

    /**
     * Lombok's SneakyThrows lets the InterruptedException from acquire propagate without a throws
     * clause.
     */
    @SneakyThrows
    public int writeCommand(int devId, byte[] payload) {
        if (Defaults.debugLog) {
            Log.i(Defaults.logTag, String.format("Bluetooth : writeCommand Begin"));
        }
        int ret;
        // Writers in this class run one at a time under RECEIVE_LOCK, and they keep holding it
        // through the wait below.
        synchronized (BluetoothMultiCtrl.RECEIVE_LOCK) {
            final Semaphore done = new Semaphore(0);
            // Published so stop() can release a caller blocked on this write.
            writeSemaphore = done;
            CommandTask cmd = new CommandTask(devId, payload) {

                @Override
                public void run() {
                    if (Defaults.debugLog) {
                        Log.i(Defaults.logTag, String.format("Bluetooth : writeCommand Begin thread"));
                    }
                    // result starts as the last stored writeResult before setFeature overwrites
                    // it.
                    result = writeResult;
                    try {
                        // writeResult is shared across writes. A throw stores -1 both here and in
                        // this task's result.
                        writeResult = result = controller.setFeature(this.deviceId, this.payload);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        writeResult = result = -1;
                    }
                    if (Defaults.debugLog) {
                        Log.i(Defaults.logTag, String.format("Bluetooth : writeCommand done thread"));
                    }
                    // The release comes after the try/catch, so a setFeature that throws still
                    // wakes the waiting caller, with -1 as the result.
                    done.release();
                }
            };
            try {
                writeExecutor.execute(cmd);
            } catch (Exception ex) {
                ex.printStackTrace();
                // a refused task never releases: let the caller go instead of waiting under the lock
                writeSemaphore.release();
                if (Defaults.debugLog) {
                    Log.e(Defaults.logTag, String.format("Bluetooth : writeCommand Exception:" + ex.toString()));
                }
            }
            if (Defaults.debugLog) {
                Log.i(Defaults.logTag, String.format("Bluetooth : writeCommand wait begin"));
            }
            // Only block when not on the main thread.
            if (!skipWait && Looper.getMainLooper() != Looper.myLooper()) {
                done.acquire();
                // After acquire, this task's own result is returned: the setFeature value, or -1.
                ret = cmd.result;
            } else {
                // On the main thread, or with skipWait set, there is no wait. The value returned
                // is whatever the last completed write stored, which can be an earlier command's
                // result if this task has not run yet.
                ret = writeResult;
            }
            if (Defaults.debugLog) {
                Log.i(Defaults.logTag, String.format("Bluetooth : writeCommand wait done "));
            }
        }
        return ret;
    }

    /**
     * When true, writeCommand never blocks and returns the shared writeResult.
     */
    public boolean skipWait = false;

    /**
     * Last result stored by any write task; -1 after a setFeature exception.
     */
    int writeResult = 0;

    /**
     * Shut down by stop(); after that, execute() throws and writeCommand releases its own
     * semaphore.
     */
    ExecutorService writeExecutor = Executors.newCachedThreadPool();

    /**
     * Carries the device id and payload into the pool thread. run() fills result, which the caller
     * reads once done is acquired.
     */
    private abstract class CommandTask implements Runnable {

        int deviceId = 0;
        byte[] payload;
        /**
         * Defaults to 0 until run() assigns it.
         */
        int result;

        public CommandTask(int _deviceId, byte[] _payload) {
            this.deviceId = _deviceId;
            this.payload = _payload;
        }
    }

    // Output state and device detach call back.
    private UsbCallback statusCallback = new UsbCallback() {


        @Override
        public void onUsbData(UsbDevice usbDevice, UsbInterface usbInterface, UsbEndpoint endpoint, byte[] data) {

        }

        @Override
        public void onInfo(int devId, String path) {

        }

        @Override
        public void onError(int devId, String path) {

        }

        @Override
        public void onMessage(String type, String message) {

        }

        @Override
        public void onBytes(int key, byte[] message) {

        }

        @Override
        public void onState(boolean param) {

        }

        @Override
        public void onWarning(int devId, String errorCode) {

        }

    };

}
