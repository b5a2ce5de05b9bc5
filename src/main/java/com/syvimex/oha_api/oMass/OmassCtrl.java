package com.syvimex.oha_api.oMass;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.syvimex.oha_api.utility.DebugLog;
import com.syvimex.oha_api.utility.UsbCounter;

import java.util.concurrent.CopyOnWriteArrayList;

import app.usb.UsbHostCtrl;
import app.usb.UsbHostListener;

/**
 * USB oMass controller. It owns the HID connection through UsbHostCtrl (accepted ids: the
 * parallel pairs LookupTables.codeTable / idTable, i.e. 0x22F5 with 0x7168, 0x7169, 0x0800),
 * certifies a device whose permission is granted by reading its URL, model and UUID, and sends
 * the output settings as 8-byte feature reports laid out like the BLE frames (1905, 190b, 190d,
 * 190e). A frame for a device id without a USB connection goes to the transport hook instead.
 * Output state (strength, period, width, direction) is kept for the one device that is driven.
 */
public class OmassCtrl {
    private static final int REPORT_SIZE = 8;
    private static final int MAX_TEXT_REPORTS = 16;
    private static final int POLL_INTERVAL_MS = 5000;
    private static final int SLOW_STEP_MS = 100;

    private static final byte[] CMD_READ_URL = new byte[]{0x01, 0x03, 0, 0, 0, 0, 0, 0};
    private static final byte[] CMD_READ_UUID = new byte[]{0x01, 0x04, 0, 0, 0, 0, 0, 0};
    private static final byte[] CMD_READ_MODEL = new byte[]{0x01, 0x06, 0, 0, 0, 0, 0, 0};
    private static final byte[] CMD_READ_CUSTOMER = new byte[]{0x19, 0x01, 0, 0, 0, 0, 0, 0};
    private static final byte[] CMD_READ_FIRMWARE = new byte[]{0x19, 0x08, 0, 0, 0, 0, 0, 0};
    private static final byte[] CMD_READ_STATUS = new byte[]{0x19, 0x0C, 0, 0, 0, 0, 0, 0};

    /**
     * 0 direct, 1 pattern, 2 direct (refresh while running), 3 pattern (refresh while running).
     */
    public int opMode = 0;
    /**
     * Customer text read from the device ("X", "L" or "R" selects the output direction).
     */
    public String productInfo = "";

    private Context context;
    private UsbManager usbManager;
    private UsbHostCtrl usbHost;
    private CopyOnWriteArrayList<UsbEventListener> listeners = new CopyOnWriteArrayList<UsbEventListener>();
    private TransferCodec transport;
    private Codec rawCommandSink;
    private ResultListener errorReporter;

    private int strengthStep = 0;
    private int strengthValue = LookupTables.levelTable[0];
    private int period = periodOf(0);
    private int width = 0;
    private int direction = 0;
    private int patternType = 0;
    private String userPattern = "";
    private boolean slowSetMode = false;
    private boolean use1905 = false;
    private volatile boolean running = false;
    private boolean enabled = true;

    private UsbDevice device = null;
    private int pollDeviceId = -1;
    private String modelName = "";
    private String url = "";
    private String uuid = "";
    private String firmwareVersion = "N/A";
    private Thread pollingThread = null;
    private Thread rampThread = null;
    public final Object reportLock = new Object();

    public OmassCtrl(Context ctx) {
        context = ctx;
        usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        try {
            usbHost = new UsbHostCtrl(ctx, LookupTables.codeTable, LookupTables.idTable, null);
        } catch (Exception e) {
            // Only thrown for arrays of different lengths; the tables are parallel.
            throw new IllegalStateException(e);
        }
        // UsbHostListener's names are scrambled: see each method for the event it carries.
        usbHost.setListener(new UsbHostListener() {
            // A supported device was attached.
            @Override
            public void onDeviceDetached(UsbDevice d) {
                DebugLog.logInfo("OmassCtrl.attached " + d.getDeviceName());
                UsbCounter.incrementPlugIn();
                for (UsbEventListener l : listeners) {
                    l.onDeviceAttached(d);
                }
                // UsbHostCtrl reports a device that already has permission by itself; asking
                // again for such a device would block later requests.
                if (enabled && !usbManager.hasPermission(d)) {
                    usbHost.requestPermission(d);
                }
            }

            // Permission is granted: the device can be opened.
            @Override
            public void onDeviceAttached(UsbDevice d) {
                startCertification(d);
            }

            // The device with this id was detached; its connection is already closed.
            @Override
            public void onStatusChanged(int deviceId) {
                DebugLog.logInfo("OmassCtrl.detached " + deviceId);
                if (device != null && device.getDeviceId() == deviceId) {
                    running = false;
                    stopPolling();
                    device = null;
                    modelName = "";
                    firmwareVersion = "N/A";
                    productInfo = "";
                }
                UsbCounter.incrementPlugOut();
                for (UsbEventListener l : listeners) {
                    l.onStatusChanged(deviceId);
                }
            }

            // Whether the USB host API sees any device.
            @Override
            public void onPermissionResult(boolean granted) {
                for (UsbEventListener l : listeners) {
                    l.onPermissionResult(granted);
                }
            }

            @Override
            public void onDataReceived(UsbDevice d, UsbInterface intf, UsbEndpoint epIn, byte[] data) {
                for (UsbEventListener l : listeners) {
                    l.onDataReceived(d, intf, epIn, data);
                }
            }
        });
    }

    public void addListener(UsbEventListener listener) {
        listeners.add(listener);
    }

    public void setTransport(TransferCodec transport) {
        this.transport = transport;
    }

    public void setRawCommandSink(Codec sink) {
        this.rawCommandSink = sink;
    }

    public void setErrorReporter(ResultListener reporter) {
        this.errorReporter = reporter;
    }

    /**
     * Registers the USB receiver, reports whether the host sees any device, then looks for a
     * supported device (asking for permission, or certifying it when permission is held).
     */
    public void resetConnection() {
        usbHost.start2();
        usbHost.onResume();
    }

    public void releaseConnection() {
        running = false;
        stopPolling();
        usbHost.stopChecking();
        usbHost.stop();
        usbHost.onDestroy();
    }

    public void onResume() {
        usbHost.onResume();
    }

    /**
     * Selects the device id that polling reads.
     */
    public void setConnectionMode(int deviceId) {
        pollDeviceId = deviceId;
    }

    /**
     * Enabling looks for a device again unless one is certified; disabling stops the attach
     * watch.
     */
    public void setOmassEnabled(boolean enable) {
        enabled = enable;
        if (enable) {
            if (device == null) {
                usbHost.onResume();
            }
        } else {
            usbHost.stopChecking();
        }
    }

    private void startCertification(final UsbDevice d) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int id = d.getDeviceId();
                try {
                    usbHost.openInterface(d, 0);
                    if (!certifyByDeviceId(id)) {
                        reportError(id, "USB certification fail");
                        return;
                    }
                    device = d;
                    pollDeviceId = id;
                    UsbCounter.incrementCertOk();
                    DebugLog.logInfo("OmassCtrl.certified " + modelName + ", " + url);
                    // onDeviceDetached carries "certified" (see LaserController).
                    for (UsbEventListener l : listeners) {
                        l.onDeviceDetached(d, modelName);
                    }
                    for (UsbEventListener l : listeners) {
                        l.onDeviceReady(d, modelName);
                    }
                    startPolling();
                } catch (Exception e) {
                    e.printStackTrace();
                    reportError(id, "USB open fail: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Reads URL, model and UUID and applies the BLE certificate rules: the model is printable
     * ASCII without spaces, the UUID is non-empty and differs from it, and the URL is empty or
     * starts with "http" and equals neither. On success the firmware version is read too.
     */
    public boolean certifyByDeviceId(int id) {
        String readUrl = readText(id, CMD_READ_URL);
        String readModel = readText(id, CMD_READ_MODEL);
        String readUuid = readUuid(id);
        if (readModel.length() == 0 || !readModel.matches("[!-~]*")) {
            return false;
        }
        if (readUuid.length() == 0 || readUuid.equals(readModel)) {
            return false;
        }
        if (readUrl.length() > 0 && (!readUrl.startsWith("http") || readUrl.equals(readModel) || readUrl.equals(readUuid))) {
            return false;
        }
        modelName = readModel;
        url = readUrl;
        uuid = readUuid;
        String version = readText(id, CMD_READ_FIRMWARE);
        firmwareVersion = version.length() > 0 ? version : "N/A";
        return true;
    }

    /**
     * Sends a read command, then collects GET_REPORT replies: the first byte of each is dropped,
     * the rest is ASCII up to the first 0x00 (the BLE text-read rule). Spaces are removed.
     */
    private String readText(int id, byte[] cmd) {
        synchronized (reportLock) {
            StringBuilder text = new StringBuilder();
            if (setFeature(id, cmd) <= 0) {
                return "";
            }
            for (int n = 0; n < MAX_TEXT_REPORTS; n++) {
                byte[] reply = readFeatureWithLength(id, REPORT_SIZE);
                if (reply == null) {
                    break;
                }
                for (int i = 1; i < reply.length; i++) {
                    if (reply[i] == 0) {
                        return text.toString().replace(" ", "");
                    }
                    text.append((char) (reply[i] & 0xFF));
                }
            }
            return text.toString().replace(" ", "");
        }
    }

    /**
     * The UUID reply is one 9-byte report; the UUID is the uppercase hex of the bytes after the
     * first.
     */
    private String readUuid(int id) {
        byte[] reply;
        synchronized (reportLock) {
            if (setFeature(id, CMD_READ_UUID) <= 0) {
                return "";
            }
            reply = readFeatureWithLength(id, REPORT_SIZE + 1);
        }
        if (reply == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 1; i < reply.length; i++) {
            hex.append(String.format("%02X", reply[i] & 0xFF));
        }
        return hex.toString();
    }

    public String readCustomerInfo(int id) {
        productInfo = readText(id, CMD_READ_CUSTOMER);
        return productInfo;
    }

    public String getUrl() {
        return url;
    }

    public String getUuid() {
        return uuid;
    }

    public String getFirmwareVersionText() {
        return firmwareVersion;
    }

    public float scaleValue(int value) {
        return LookupTables.scaleTable[value];
    }

    /**
     * SET_REPORT to the device's USB connection; for an id without one, transport.send. Returns
     * the transfer result, or -1 after reporting the failure.
     */
    public int setFeature(int id, byte[] data) {
        synchronized (reportLock) {
            try {
                UsbDeviceConnection connection = usbHost.getConnection(id);
                if (connection == null) {
                    return transport.send(id, data);
                }
                return usbHost.setFeature(connection, 0, data);
            } catch (Exception e) {
                e.printStackTrace();
                reportError(id, "setFeature fail: " + e.getMessage());
                return -1;
            }
        }
    }

    /**
     * GET_REPORT of length bytes; for an id without a USB connection, transport.receive. Returns
     * null after reporting a failure.
     */
    public byte[] readFeatureWithLength(int id, int length) {
        try {
            UsbDeviceConnection connection = usbHost.getConnection(id);
            if (connection == null) {
                return transport.receive(id, new byte[length]);
            }
            return usbHost.getFeature(connection, 0, length);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(id, "getFeature fail: " + e.getMessage());
            return null;
        }
    }

    private void reportError(int id, String message) {
        DebugLog.logError("OmassCtrl: " + message);
        if (errorReporter != null) {
            errorReporter.notify(id, modelName, message, false, false, false);
        }
    }

    private static byte[] frame(int... values) {
        byte[] report = new byte[REPORT_SIZE];
        for (int i = 0; i < values.length; i++) {
            report[i] = (byte) values[i];
        }
        return report;
    }

    /**
     * pairTable holds each period (ms) as a high and a low byte: step 0 is 2000, step 15 is 30.
     */
    private static int periodOf(int step) {
        return (LookupTables.pairTable[step * 2] << 8) | LookupTables.pairTable[step * 2 + 1];
    }

    /**
     * "190d SS 00 00 PL PH WD" (WD = width + direction << 6), or after startOutput1905 the
     * "1905 SS 00 PL PH WW 00" frame.
     */
    private void sendOutput(int id, int strength) {
        if (use1905) {
            setFeature(id, frame(0x19, 0x05, strength, 0, period & 0xFF, period >> 8, width, 0));
        } else {
            setFeature(id, frame(0x19, 0x0D, strength, 0, 0, period & 0xFF, period >> 8, (direction << 6) + width));
        }
    }

    private boolean isRamping() {
        return rampThread != null && rampThread.isAlive();
    }

    /**
     * A change reaches the device only while output runs; during a slow ramp only when forced
     * (the ramp ends on the current values).
     */
    private void resend(int id, boolean force) {
        if (running && (force || !isRamping())) {
            sendOutput(id, strengthValue);
        }
    }

    public void setOpMode(int mode) {
        opMode = mode;
    }

    public void setSlowSetMode(boolean slow) {
        slowSetMode = slow;
    }

    public void setPatternType(int type) {
        patternType = type;
    }

    public void setUserPattern(String pattern) {
        userPattern = pattern;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Strength step 0..15 through LookupTables.levelTable.
     */
    public void setStrength(int id, int step, boolean force) {
        strengthStep = step;
        strengthValue = LookupTables.levelTable[step];
        resend(id, force);
    }

    /**
     * Strength given directly, 0..100.
     */
    public void setStrengthCount(int id, int value, boolean force) {
        strengthValue = value;
        resend(id, force);
    }

    /**
     * Frequency step 0..15 through LookupTables.pairTable.
     */
    public void setFrequency(int id, int step, boolean force) {
        period = periodOf(step);
        resend(id, force);
    }

    /**
     * Pulse period given directly, 0..2000.
     */
    public void setFrequencyValue(int id, int value, boolean force) {
        period = value;
        resend(id, force);
    }

    public void setPulseWidth(int id, int step, boolean force) {
        width = step;
        resend(id, force);
    }

    /**
     * Stores the width (0..32) for the next frame without sending.
     */
    public void setPulseWidthOnly(int id, int value) {
        width = value;
    }

    /**
     * "dual on" drives both directions (direction bit 1), "off" one.
     */
    public void setDirection(int id, boolean dual, boolean force) {
        direction = dual ? 1 : 0;
        resend(id, force);
    }

    /**
     * The "param" command: strength 0..100, period 0..2000, width 0..32 and direction 0..2 at
     * once.
     */
    public void setStrengthVoltage(int id, int strength, int pulsePeriod, int pulseWidth, int dir, boolean force) {
        strengthValue = strength;
        period = pulsePeriod;
        width = pulseWidth;
        direction = dir;
        resend(id, force);
    }

    /**
     * "190b AA BB CC": the three adjust percentages, sent at once.
     */
    public void setStrengthScale(int id, int mainPercent, int fixedPercent, int secondScale) {
        setFeature(id, frame(0x19, 0x0B, mainPercent, fixedPercent, secondScale));
    }

    /**
     * Starts output with the 190d frame. In slow-set mode the strength climbs through the
     * levelTable steps up to the current one, SLOW_STEP_MS apart, on a worker thread. Pattern
     * modes (1, 3) drive the same direct output over USB.
     */
    public void startOutputMode(final int id, boolean force) {
        stopRamp();
        use1905 = false;
        running = true;
        if (!slowSetMode) {
            sendOutput(id, strengthValue);
            return;
        }
        rampThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int step = 0; step < strengthStep && running; step++) {
                        if (LookupTables.levelTable[step] >= strengthValue) {
                            break;
                        }
                        sendOutput(id, LookupTables.levelTable[step]);
                        Thread.sleep(SLOW_STEP_MS);
                    }
                    if (running) {
                        sendOutput(id, strengthValue);
                    }
                } catch (InterruptedException e) {
                    DebugLog.logInfo("OmassCtrl slow start stopped");
                }
            }
        });
        rampThread.start();
    }

    public void startOutput1905(int id, boolean force) {
        stopRamp();
        use1905 = true;
        running = true;
        sendOutput(id, strengthValue);
    }

    /**
     * Applies each of strength step, frequency step and width that is not negative, starts the
     * output and, for a time above 0, sends the run period "190e 01 TL TH" in seconds.
     */
    public void startOutput(int id, int strength, int frequency, int pulseWidth, boolean slowUp, int time, boolean force) {
        if (strength >= 0) {
            strengthStep = strength;
            strengthValue = LookupTables.levelTable[strength];
        }
        if (frequency >= 0) {
            period = periodOf(frequency);
        }
        if (pulseWidth >= 0) {
            width = pulseWidth;
        }
        slowSetMode = slowUp;
        startOutputMode(id, force);
        if (time > 0) {
            setFeature(id, frame(0x19, 0x0E, 0x01, time & 0xFF, time >> 8));
        }
    }

    /**
     * Stops output with the all-zero frame of the running kind.
     */
    public void stopOutput(int id, boolean force) {
        running = false;
        stopRamp();
        setFeature(id, frame(0x19, use1905 ? 0x05 : 0x0D));
    }

    private void stopRamp() {
        if (isRamping()) {
            rampThread.interrupt();
            try {
                rampThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the laser's on-time (seconds, from "olaser:time:N") through the error reporter.
     */
    public void reportLaserStrength(int time) {
        if (errorReporter != null) {
            errorReporter.notify(time, modelName, "olaser:time", running, false, false);
        }
    }

    /**
     * Reads the device status ("190C") now and hands the reply to the raw command sink.
     */
    public void sendPollingNow() {
        int id = pollDeviceId;
        byte[] reply;
        synchronized (reportLock) {
            if (setFeature(id, CMD_READ_STATUS) <= 0) {
                return;
            }
            reply = readFeatureWithLength(id, REPORT_SIZE);
        }
        if (reply != null && rawCommandSink != null) {
            try {
                rawCommandSink.process(id, reply);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void startPolling() {
        stopPolling();
        pollingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        Thread.sleep(POLL_INTERVAL_MS);
                        sendPollingNow();
                    }
                } catch (InterruptedException e) {
                    DebugLog.logInfo("OmassCtrl polling stopped");
                }
            }
        });
        pollingThread.start();
    }

    public synchronized void stopPolling() {
        if (pollingThread != null) {
            pollingThread.interrupt();
            pollingThread = null;
        }
    }
}
