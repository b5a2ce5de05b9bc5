/*
 * Drives connected Bluetooth output devices by turning the per-device settings held in DeviceInfo
 * into hex command strings with the prefixes 1905, 190b, 190d and 190e, which it hands to the
 * inherited sendCommand or sendValue. Public setters update a device's fields and, when the device
 * is running and connected, resend through sendOutputCmd, sendPatternTable or a pattern task.
 * startOutput and the stop methods choose the command family from mode, recordMode, hasAlert and
 * the Defaults switches. One worker is tracked in outputThread; before replacing it, the code sets
 * stopRequested, releases sendSemaphore and setDataSemaphore, polls for about one second and then
 * interrupts it. Multi-packet uploads hold the static sendLock and wait on setDataSemaphore after
 * each packet, with a delayed timeout task posted to uiHandler around each wait, while
 * sendDisconnectCmd runs the read-and-certify sequence on readDeviceThread.
 */
package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import app.bluetooth.control.StringRes;

import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.oMass.LookupTables;
import com.syvimex.oha_api.utility.DebugLog;

import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Builds on BluetoothMultiCtrl, which supplies the device list, SEND_LOCK, the semaphores,
 * uiHandler, listener and the low-level send calls used everywhere below. This subclass adds the
 * output protocol, the pattern workers and the read-and-certify sequence on top of them.
 */
public class BluetoothMultiCtrl2 extends BluetoothMultiCtrl {
    /**
     * Static, so one lock is shared by every instance of this class. It serialises whole command
     * sequences so that their packets never interleave: a pattern upload with its closing start
     * command, a record-mode start, a stop command or one user-pattern step. It is a different
     * monitor from the inherited SEND_LOCK, and holding one does not exclude holders of the other.
     */
    private static Object sendLock = new Object();

    /**
     * The one worker this controller tracks: a pattern task, a record-mode start sequence or a
     * stop sequence. Starters interrupt or wait for it before replacing it. Stop paths with
     * enableVibrate store their stop thread here, so the next starter waits for that stop to go
     * out.
     */
    private Thread outputThread;

    /**
     * Cooperative stop flag shared by all pattern tasks. Each task clears it when it starts, and
     * the looping tasks leave their loop when they find it set. stopOutputInternal sets it before
     * polling outputThread for its end.
     */
    private boolean stopRequested = false;

    /**
     * Bounds two things in sendDisconnectCmd: the number of verification rounds, and the number of
     * tries for each of the three reads inside a round. It is set to 2 there when
     * Defaults.skipVerify is on and stays 2 for later reads on this instance.
     */
    int retryCount = 3;

    /**
     * When true, setStrength, setStrength190d2 and setParam1905 (in modes 0 and 2) store the new
     * values without sending them to the device.
     */
    private boolean slowSetOn = false;

    String logTag = "BluetoothMultiCtrl_New";

    /**
     * Timeout fallback for the reads in sendDisconnectCmd. It is posted before each request and
     * removed after the acquire returns. If it runs, it releases ackSemaphore, so the blocked
     * acquire returns and the read is judged from whatever device fields are present at that
     * moment.
     */
    Runnable semaphoreReleaseTask = new Runnable() {
        @Override
        public void run() {
            if (null != ackSemaphore) {
                ackSemaphore.release();
                if (Defaults.debugLog) {
                    Log.i(Defaults.logTag, "Bluetooth :RW mohaGetSemaphore.release(); timeout");
                }
            }
        }
    };

    /**
     * Posted three seconds after sendDisconnectCmd starts, it wakes any thread waiting on
     * devicesLock. It has to enter the monitor itself, because notifyAll may only be called by the
     * thread that holds the lock.
     */
    Runnable readInfoTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (null != devicesLock) {
                synchronized (devicesLock) {
                    devicesLock.notifyAll();
                    if (Defaults.debugLog) {
                        Log.i(Defaults.logTag, "Bluetooth : mBluetoothReadInfoObj.notifyAll(); timeout");
                    }
                }
            }
        }
    };
    /**
     * Bounds the caller's wait in stopOutputInternal. It is posted 200 ms before
     * dataSemaphore.acquire and releases dataSemaphore if the stop thread has not already done so.
     * A stuck stop command therefore keeps the caller waiting for about 200 ms rather than
     * indefinitely.
     */
    Runnable stopOutputTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (null != dataSemaphore) {
                dataSemaphore.release();
                if (Defaults.debugLog) {
                    Log.i(Defaults.logTag, "Bluetooth :RW mohaStopOutputSemaphore.release();.._timeOutRSetFeature");
                }
            }
        }
    };

    /**
     * One-shot skip for sendPatternTable: when the flag is set, the next call clears it and
     * returns without sending. setOpMode sets it, and UserPatternVerTask keeps it set for the
     * whole of its upload and clears it at the end.
     */
    boolean suppressNextSend = false;

    /**
     * Debug-only counters for the log lines in sendDisconnectCmd. They count entering the call,
     * taking devicesLock and running the read thread, and they are reset to zero when a read run
     * completes.
     */
    int readStartCount = 0;
    int readLockCount = 0;
    int readRunCount = 0;
    /**
     * Thread of the latest sendDisconnectCmd read run. disconnectDevice and onConnectChanged
     * release ackSemaphore and interrupt this thread, so a read blocked in acquire ends when the
     * link drops.
     */
    Thread readDeviceThread = null;

    /**
     * Latest record-mode uploader created by startUserPatternVer. Its fastMode is set between its
     * creation and the start of its thread.
     */
    UserPatternVerTask userPatternVerTask = null;
    /**
     * Selects the protocol family. When true, 190e sequences upload the pattern and let the device
     * play it. When false, 1905 or 190d settings are sent step by step from a timed loop in this
     * process. startOutput, setParam1905, setOutputType and every stop path branch on it.
     */
    public boolean recordMode = true;
    /**
     * Timed user-pattern loop, used when recordMode is false. setParam1905 reads the step it is
     * currently on (strength offset and pulsePeriod) to resend that step at a new base strength.
     */
    UserPatternTask userPatternTask = null;


    /**
     * Takes the default adapter and, on API 21 or later where getBluetoothLeScanner exists, the LE
     * scanner. It then hands over to onStart from the base class.
     */
    public BluetoothMultiCtrl2(Context context) {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (Build.VERSION.SDK_INT >= 21) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        onStart();
    }
    /**
     * Sends the three stored thresholds as one 190b command. Any exception is printed and
     * swallowed, so the thread started by setAdjustParam ends normally either way.
     */
    private void sendAdjustCmd(DeviceInfo info) {
        try {
            sendCmd190b(info.device, info.thresholdA, info.thresholdB, info.thresholdC);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Builds a 1905 command in this order: the strength byte, a fixed 00, the low byte and then
     * the high byte of c, the low byte of d, and a flag byte that is 1 only when d exceeds 256.
     * Example: a=50, c=0x0123, d=16 gives 1905 32 00 23 01 10 00, which is sent as
     * 1905320023011000.
     */
    private void sendCmd1905(BluetoothDevice info, int a, int b, int c, int d) {
        // Negative strengths are raised to zero. Values above 255 are not clamped, and only their
        // low byte survives the cast below.
        if (a < 0) {
            a = 0;
        }

        byte byteA = (byte) a;
        byte byteB = (byte) (c >> 8);        //high byte

        byte byteC = (byte) (c & 0x00FF);    //low byte
        byte byteD = (byte) d;

        int byteE = d > 256 ? 1 : 0;

        String strOutputCommand = "";

        // All-zero arguments form the stop command, 1905 followed by twelve zero digits. It is
        // sent through sendValue with true instead of sendCommand, and the stop paths in this
        // class call it this way.
        if ((a == 0) && (b == 0) && (c == 0) && (d == 0)) {
            strOutputCommand = String.format("1905%02X00%02X%02X%02X%02X", 0, 0, 0, 0, 0);
            sendValue(info, strOutputCommand, true);
        } else {
            // Byte arguments print as two unsigned hex digits with %02X, so a strength of 200
            // becomes C8 and not a negative number. The low byte of c is placed before the high
            // byte.
            strOutputCommand = String.format("1905%02X00%02X%02X%02X%02X", byteA, byteC, byteB, byteD, byteE);
            sendCommand(info, strOutputCommand);
        }
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth : sendCmd1905..." + strOutputCommand);
        }

    }

    /**
     * Same layout as sendCmd1905, with two differences. The fourth byte comes from
     * LookupTables.indexTable, indexed by the low eight bits of d. The stop branch depends only on
     * the strength byte. The pattern tasks pass their width setting as d, so 16 selects
     * indexTable[16].
     */
    private void sendCmd1905Table(BluetoothDevice info, int strength, int a, int c, int d) {
        if (strength < 0) {
            strength = 0;
        }

        byte byteA = (byte) strength;
        byte byteB = (byte) (c >> 8);        //high byte

        byte byteC = (byte) (c & 0x00FF);    //low byte
        int index = d & 0xFF;
        byte byteD = (byte) LookupTables.indexTable[index];

        int byteE = d > 256 ? 1 : 0;

        String strOutputCommand = "";

        // The test is made on the cast byte. A strength whose low byte is zero, such as 256,
        // therefore also sends the stop command.
        if (byteA == 0) {
            strOutputCommand = String.format("1905%02x00%02x%02x%02x%02x", 0, 0, 0, 0, 0);
            sendValue(info, strOutputCommand, true);
        } else {
            strOutputCommand = String.format("1905%02X00%02X%02X%02X%02X", byteA, byteC, byteB, byteD, byteE);
            sendCommand(info, strOutputCommand);
        }
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth : sendCmd1905..." + strOutputCommand);
        }

    }


    /**
     * Short 190e form: the mode byte, then the timeout in seconds as low byte and high byte.
     * Example: useLoop=1 with 600 s (0x0258) gives 190e015802. Mode 1 starts an uploaded pattern
     * with timeoutSec, and sendMode6Cmd uses mode 6.
     */
    private void sendCmd190e(BluetoothDevice info, int useLoop, int nTimeoutSec) {
        String strOutputCommand = String.format("190e%02X%02X%02X",
                useLoop, (byte) (nTimeoutSec & 0xff), (byte) (nTimeoutSec >> 8));
        sendCommand(info, strOutputCommand);
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth : sendCmd190e..." + strOutputCommand + " done");
        }
    }

    /**
     * Full 190e packet with twelve bytes after the prefix: mode, id, strength, count low/high,
     * period in microseconds as three bytes from low to high, (direction<<6)+pulseWidth, opTime
     * low/high and gapTime. Example: retryLimit 50 gives periodUs 50000 = 0x00C350, sent as 50 C3
     * 00. Direction 1 with width 16 gives 0x50, and opTime 36000 = 0x8CA0 is sent as A0 8C.
     */
    private void sendCmd190eFull(BluetoothDevice info, int useLoop, int id, int strength, int count, int periodUs,
                                 int pulseWidth, int direction, int opTime, int gapTime) {
        if (strength < 0) {
            strength = 0;
        }
        byte periodB = (byte) (periodUs >> 16);
        byte periodM = (byte) ((periodUs >> 8) & 0xFF);

        byte periodL = (byte) (periodUs & 0xFF);
        // Count and opTime are split the same way as the period: the low byte is placed first in
        // the packet.
        byte countH = (byte) (count >> 8);
        byte countL = (byte) (count & 0xff);
        byte opTimeH = (byte) (opTime >> 8);        //high byte

        byte opTimeL = (byte) (opTime & 0x00FF);    //low byte
        int widthDirection = (direction << 6) + pulseWidth;

        String strOutputCommand = "";

        // Mode 0 is the stop form: all twelve bytes are zero and it goes through sendValue with
        // true, like the 1905 stop. Every other mode goes through sendCommand with the encoded
        // fields.
        if (useLoop == 0) {
            strOutputCommand = String.format("190e%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

            sendValue(info, strOutputCommand, true);

        } else {
            strOutputCommand = String.format("190e%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
                    useLoop, id, (byte) strength, countL,
                    countH, periodL,
                    periodM, periodB,
                    widthDirection, opTimeL,
                    opTimeH, gapTime);

            sendCommand(info, strOutputCommand);
        }

        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth : sendCmd190e..." + strOutputCommand + " done");
        }
    }

    /**
     * Packs the pattern text in deviceInfo.lastData into 190e mode-4 packets and sends them one at
     * a time on a new thread, waiting on setDataSemaphore after each. Each entry is the line index
     * followed by a level built from packetLenRx and the line's change field, and six entries fill
     * one packet.
     */
    private void sendPatternTable(final DeviceInfo deviceInfo) {
        // Consumes the one-shot flag set by setOpMode or by a running UserPatternVerTask. The call
        // that finds it set is dropped, and the next call goes through.
        if (suppressNextSend) {
            suppressNextSend = false;
            return;
        }
        // SEND_LOCK is held only while the thread is created and started. The packets themselves
        // go out later, under sendLock, inside the thread.
        synchronized (SEND_LOCK) {
            new Thread(new ActionTask(deviceInfo) {
                @Override
                public void run() {
                    // Lines are separated by ';' and fields by ','. The third field carries the
                    // level change, written as V=+5v, V=-3v, +5v or -3v.
                    String[] lines = deviceInfo.lastData.split(";");
                    final int lineCount = lines.length;

                    String command = String.format("190e%02X", 4);

                    // Levels accumulate from line to line, starting at the device's current
                    // packetLenRx. Each line's change therefore applies to the previous line's
                    // result, not to the base.
                    int levelTmp = deviceInfo.packetLenRx;
                    // One packet per six lines, rounded up: 8 lines need ceil(8/6) = 2 packets.
                    final String[] fCommands = new String[(int) (Math.ceil((double) lineCount / (double) 6))];

                    int currentCommand = 0;
                    for (int i = 0; i < lineCount; ++i) {
                        String[] parts = lines[i].split(",");
                        String mode = "";
                        if (parts.length > 1) {
                            mode = parts[2];
                        }

                        int delta = 0;
                        // Only the sign and the number are kept. 'V=+5v' becomes 5 once the
                        // three-character prefix and the trailing v are removed. Text with none of
                        // the four prefixes leaves delta at 0, which keeps the previous level.
                        if (mode.indexOf("V=+") == 0) {
                            delta = Integer.parseInt(mode.substring(3, mode.length()).replace("v", ""));
                        } else if (mode.indexOf("V=-") == 0) {
                            delta = -Integer.parseInt(mode.substring(3, mode.length()).replace("v", ""));
                        } else if (mode.indexOf("+") == 0) {
                            delta = Integer.parseInt(mode.substring(1, mode.length()).replace("v", ""));
                        } else if (mode.indexOf("-") == 0) {
                            delta = -Integer.parseInt(mode.substring(1, mode.length()).replace("v", ""));
                        }

                        // An increase that would reach 100 or more adds only 2, and a decrease
                        // stops at 0. Example: level 95 with +10 gives 97, level 95 with +3 gives
                        // 98, and level 4 with -9 gives 0.
                        if (delta > 0) {
                            if ((delta + levelTmp) >= 100) {
                                levelTmp += 2;
                            } else {
                                levelTmp += delta;
                            }
                        } else if (delta + levelTmp <= 0) {
                            levelTmp = 0;
                        } else {
                            levelTmp += delta;
                        }

                        // Each entry adds four hex digits, the index and then the level, to the
                        // six-character 190e04 header. Six entries therefore bring the string to
                        // exactly 30 characters.
                        command = command + String.format("%02X%02X", i, levelTmp);

                        // each packet carries up to 6 entries, padded with "0000"
                        if (command.length() >= 30 && currentCommand < fCommands.length) {
                            // The currentCommand bound keeps every write inside fCommands. After a
                            // full packet is stored, the next line starts a fresh 190e04 header.
                            fCommands[currentCommand] = command + "0000";
                            command = String.format("190e%02X", 4);
                            currentCommand += 1;
                        } else {
                            // The last, partly filled packet is stored only when the final line is
                            // reached. Example with 8 lines: packet 0 closes at index 5, and at
                            // index 7 the header plus two entries (14 characters) is stored with
                            // 0000 appended.
                            if (command.length() < 30 && i + 1 == lineCount && currentCommand < fCommands.length) {
                                fCommands[currentCommand] = command + "0000";
                            }
                        }
                    }

                    if (Defaults.debugLog) {
                        Log.i(logTag, "Bluetooth :synchronized_syncObj. cp2 start ");
                    }
                    // sendLock keeps this upload from interleaving with a user-pattern step, a
                    // stop sequence or a record-mode start sequence running on another thread.
                    synchronized (sendLock) {

                        // The timeout is armed before each packet and removed after its
                        // acknowledgement, so it covers every wait.
                        uiHandler.removeCallbacks(setDataTimeoutTask);
                        uiHandler.postDelayed(setDataTimeoutTask, 2000L);

                        // A fresh zero-permit semaphore for this upload, so the first acquire
                        // below cannot pass on a permit left on an earlier instance. Stop and
                        // restart paths release this field to free a blocked upload.
                        setDataSemaphore = new Semaphore(0);
                        for (int i = 0; i < fCommands.length; ++i) {
                            if (fCommands[i] != null) {
                                if (Defaults.debugLog) {
                                    Log.i(logTag, "Bluetooth : sendCmd190e...mohaSetDataSemaphore start");
                                }
                                uiHandler.removeCallbacks(setDataTimeoutTask);
                                uiHandler.postDelayed(setDataTimeoutTask, 2000L);
                                sendCommand(deviceInfo.device, fCommands[i]);
                                try {
                                    // Blocks until setDataSemaphore is released. The next packet
                                    // is not sent until then, so packets go out strictly one at a
                                    // time. An exception here is printed and the loop moves on to
                                    // the next packet.
                                    setDataSemaphore.acquire();
                                } catch (Exception ign) {
                                    ign.printStackTrace();
                                }
                                uiHandler.removeCallbacks(setDataTimeoutTask);
                                if (Defaults.debugLog) {
                                    Log.i(logTag, "Bluetooth : sendCmd190e...mohaSetDataSemaphore done: " + fCommands[i]);
                                }
                            }
                        }
                        try {
                            // A 10 ms pause still inside sendLock, so the next sequence that takes
                            // the lock starts at least 10 ms after the last packet's wait ended.
                            Thread.sleep(10);
                        } catch (Exception ign) {
                            ign.printStackTrace();
                        }

                    }
                    if (Defaults.debugLog) {
                        Log.i(logTag, "Bluetooth :synchronized_syncObj. cp2 end ");
                    }
                }
            }).start();
        }
    }

    /**
     * Three threshold bytes after the 190b prefix, followed by three zero bytes. Example: 10, 20,
     * 30 gives 190b0A141E000000.
     */
    private void sendCmd190b(BluetoothDevice info, int a1, int b1, int c1) {
        String strOutputCommand = String.format("190b%02X%02X%02X000000",
                a1, b1, c1);
        sendCommand(info, strOutputCommand);
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth : sendCmd190b..." + strOutputCommand);
        }
    }


    /**
     * Shortcut with direction 0. Every call in this class passes all zeros, which makes it the
     * 190d stop command 190d000000000000.
     */
    private void sendCmd190dDefault(BluetoothDevice info, int strength, int onTime, int pulsePeriod, int pulseWidth) {
        sendCmd190d(info, strength, onTime, pulsePeriod, pulseWidth, 0);
    }

    /**
     * Encodes the strength, the 16-bit pulsePeriod with its low byte first, and one byte that puts
     * direction at bit 6 and pulseWidth below it. Example: strength 40, period 1000 (0x03E8),
     * width 16 and direction 1 give 190d 28 0000 E8 03 50.
     */
    private void sendCmd190d(BluetoothDevice info, int strength, int onTime, int pulsePeriod, int pulseWidth, int direction) {
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth : sendCmd190d...start");
        }
        if (strength < 0) {
            strength = 0;
        }
        byte byteA = (byte) strength;
        byte byteB = (byte) (pulsePeriod >> 8);        //high byte
        byte byteC = (byte) (pulsePeriod & 0x00FF);    //low byte
        // pulsePeriod is reused to hold the combined byte. This is only valid because its two
        // bytes were already taken above, so keep this assignment after those two lines.
        pulsePeriod = (direction << 6) + pulseWidth;

        String strOutputCommand = String.format("190d%02X0000%02X%02X%02X",
                byteA, byteC, byteB, pulsePeriod);
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth : sendCmd190d...start strOutputCommand=" + strOutputCommand);
        }
        sendCommand(info, strOutputCommand);
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth : sendCmd190d...end" + strOutputCommand);
        }
    }

    /**
     * Replaces the current worker: a live outputThread is interrupted but not waited for, and
     * SlowPatternTask starts on a new thread.
     */
    private void startSlowPattern(long deviceId, int outputType) {
        if (null != outputThread) {
            if (outputThread.isAlive()) outputThread.interrupt();
        }
        outputThread = new Thread(new SlowPatternTask(deviceId, outputType));
        outputThread.start();
    }

    /**
     * Sends the device's continuous output settings in the form its state calls for. In dryRun
     * that is a 190d; in recordMode a two-step 190e sequence on a new thread, returning at once;
     * otherwise a single 190d or 1905 chosen by hasAlert, sent on the caller's thread before
     * running is set. Exceptions are printed and dropped.
     */
    private void sendOutputCmd(final DeviceInfo deviceInfo) {
        try {
            if (Defaults.debugLog) {
                Log.i(logTag, "Bluetooth :sendOutputCmd start ");
            }
            if (Defaults.dryRun) {

                // sendFlag is false after setStrength and true after setParam1905 or
                // setStrength190d2. Only when it is false is the level rebuilt from packetLen as
                // (packetLen+1)*100/16, with a floor of 10. Example: packetLen 7 gives 8*100/16 =
                // 50, and packetLen 0 gives 6, which is raised to 10.
                if (!deviceInfo.sendFlag) {
                    int value = (((int) deviceInfo.packetLen + 1) * 100) / 16;
                    if (value < 10) {
                        value = 10;
                    }
                    deviceInfo.packetLenRx = (byte) value;
                }
                // retryLimit is passed as the pulse period, txLevel as the width and errorCount as
                // the direction. The output commands in this class read these three fields in
                // these roles throughout.
                sendCmd190d(deviceInfo.device, deviceInfo.packetLenRx, 0, deviceInfo.retryLimit, deviceInfo.txLevel, deviceInfo.errorCount);
            } else {
                if (Defaults.debugLog) {
                    Log.i(logTag, "Bluetooth :sendOutputCmd start cp1");
                }
                if (recordMode) {
                    if (Defaults.debugLog) {
                        Log.i(logTag, "Bluetooth :synchronized_syncObj. cp6 start ");
                    }
                    // With enableVibrate the new sequence becomes the tracked outputThread, so a
                    // previous worker is first asked to finish. Without it, the sequence runs on a
                    // thread that nothing else waits for.
                    if (Defaults.enableVibrate) {
                        if (null != outputThread) {
                            if (outputThread.isAlive()) {
                                // Without enableSound, the semaphores are released right away, so
                                // a worker blocked in acquire wakes up and can finish. With
                                // enableSound, this path does not release them.
                                if (!Defaults.enableSound) {
                                    if (null != sendSemaphore) {
                                        sendSemaphore.release();
                                    }
                                    if (null != setDataSemaphore) {
                                        setDataSemaphore.release();
                                    }
                                }

                                // Polls every 10 ms for up to 101 rounds, about one second, before
                                // giving up and interrupting the old worker.
                                int nWaitCount = 0;
                                while (outputThread.isAlive() && nWaitCount <= 100) {
                                    DebugLog.logInfo("Bluetooth : sendUserDefinePatternVerE wait thread finish nWaitCount(" + nWaitCount + ")");
                                    nWaitCount += 1;
                                    try {
                                        Thread.sleep(10);
                                    } catch (Exception ign) {
                                        ign.printStackTrace();
                                    }
                                }
                                if (nWaitCount > 100) {
                                    outputThread.interrupt();
                                    DebugLog.logError("Bluetooth : sendUserDefinePatternVerE wait fail thread finish nWaitCount(" + nWaitCount + ")");
                                }

                            }
                        }
                        outputThread = new Thread(new ActionTask(deviceInfo) {
                            @Override
                            public void run() {
                                try {
                                    if (Defaults.debugLog) {
                                        Log.i(logTag, "Bluetooth :synchronized_syncObj. cp7 start ");
                                    }
                                    synchronized (sendLock) {
                                        if (Defaults.debugLog) {
                                            Log.i(logTag, "Bluetooth :synchronized_syncObj. cp7.0 start ");
                                        }
                                        // Arms the 2000 ms timeout and creates a fresh
                                        // setDataSemaphore before the first packet, so the wait
                                        // below belongs to this packet alone.
                                        uiHandler.removeCallbacks(setDataTimeoutTask);
                                        uiHandler.postDelayed(setDataTimeoutTask, 2000L);
                                        setDataSemaphore = new Semaphore(0);
                                        // running picks the loop mode byte: 5 for a device that is
                                        // already running, 3 for a fresh start. The packet carries
                                        // strength packetLenRx, period retryLimit*1000
                                        // microseconds, width txLevel, direction errorCount and
                                        // opTime 36000, with count and gap both zero.
                                        if (deviceInfo.running) {
                                            sendCmd190eFull(deviceInfo.device, 5, 0, deviceInfo.packetLenRx,
                                                    0, deviceInfo.retryLimit * 1000, deviceInfo.txLevel, deviceInfo.errorCount, 36000, 0);
                                        } else {
                                            sendCmd190eFull(deviceInfo.device, 3, 0, deviceInfo.packetLenRx,
                                                    0, deviceInfo.retryLimit * 1000, deviceInfo.txLevel, deviceInfo.errorCount, 36000, 0);
                                        }

                                        if (Defaults.debugLog) {
                                            Log.i(logTag, "Bluetooth : sendCmd190e...mohaSetDataSemaphore start");
                                        }
                                        try {
                                            setDataSemaphore.acquire();
                                        } catch (Exception ign) {
                                            ign.printStackTrace();
                                            if (Defaults.debugLog) {
                                                Log.e(logTag, "Bluetooth : sendCmd190e...mohaSetDataSemaphore fail:" + ign.toString());
                                            }
                                        }
                                        uiHandler.removeCallbacks(setDataTimeoutTask);

                                        // The second step depends on the same flag. A running
                                        // device gets the 5/64 packet with zero settings. A
                                        // stopped one gets the short 190e mode-1 start with
                                        // timeoutSec and is marked running here, because
                                        // sendOutputCmd has already returned before its own
                                        // assignment.
                                        if (deviceInfo.running) {
                                            sendCmd190eFull(deviceInfo.device, 5, 64, 0,
                                                    0, 0, 0, 0, 0, 0);
                                        } else {
                                            sendCmd190e(deviceInfo.device, 1, deviceInfo.timeoutSec);
                                            deviceInfo.running = true;
                                        }
                                    }

                                    if (Defaults.debugLog) {
                                        Log.i(logTag, "Bluetooth :synchronized_syncObj. cp7 end ");
                                    }
                                } catch (Exception ign) {
                                    ign.printStackTrace();
                                }
                            }
                        });
                        outputThread.start();
                    } else {
                        // Same two-step sequence as above, but the thread is not stored in
                        // outputThread. Later starters and stop calls therefore neither wait for
                        // it nor interrupt it, and SEND_LOCK covers only its creation.
                        synchronized (SEND_LOCK) {
                            new Thread(new ActionTask(deviceInfo) {
                                @Override
                                public void run() {
                                    try {
                                        if (Defaults.debugLog) {
                                            Log.i(logTag, "Bluetooth :synchronized_syncObj. cp7 start ");
                                        }
                                        synchronized (sendLock) {
                                            if (Defaults.debugLog) {
                                                Log.i(logTag, "Bluetooth :synchronized_syncObj. cp7.0 start ");
                                            }
                                            uiHandler.removeCallbacks(setDataTimeoutTask);
                                            uiHandler.postDelayed(setDataTimeoutTask, 2000L);
                                            setDataSemaphore = new Semaphore(0);
                                            if (deviceInfo.running) {
                                                sendCmd190eFull(deviceInfo.device, 5, 0,
                                                        deviceInfo.packetLenRx, 0, deviceInfo.retryLimit * 1000,
                                                        deviceInfo.txLevel, deviceInfo.errorCount, 36000, 0);
                                            } else {
                                                sendCmd190eFull(deviceInfo.device, 3, 0,
                                                        deviceInfo.packetLenRx, 0, deviceInfo.retryLimit * 1000,
                                                        deviceInfo.txLevel, deviceInfo.errorCount, 36000, 0);
                                            }
                                            if (Defaults.debugLog) {
                                                Log.i(logTag, "Bluetooth : sendCmd190e...mohaSetDataSemaphore start");
                                            }
                                            try {
                                                setDataSemaphore.acquire();
                                            } catch (Exception ign) {
                                                ign.printStackTrace();
                                                if (Defaults.debugLog) {
                                                    Log.e(logTag, "Bluetooth : sendCmd190e...mohaSetDataSemaphore fail:" + ign.toString());
                                                }
                                            }
                                            uiHandler.removeCallbacks(setDataTimeoutTask);
                                            if (deviceInfo.running) {
                                                sendCmd190eFull(deviceInfo.device, 5, 64, 0,
                                                        0, 0, 0, 0, 0, 0);
                                            } else {
                                                sendCmd190e(deviceInfo.device, 1, deviceInfo.timeoutSec);
                                                deviceInfo.running = true;
                                            }
                                        }
                                        if (Defaults.debugLog) {
                                            Log.i(logTag, "Bluetooth :synchronized_syncObj. cp7 end ");
                                        }
                                    } catch (Exception ign) {
                                        ign.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                    if (Defaults.debugLog) {
                        Log.i(logTag, "Bluetooth :synchronized_syncObj. cp6 end ");
                    }
                    // Returns before the running assignment at the end of the method. The
                    // record-mode threads set running themselves when they send the start command.
                    return;
                } else {
                    if (Defaults.debugLog) {
                        Log.i(logTag, "Bluetooth :sendOutputCmd start cp2");
                    }
                    // Output outside record mode and outside dryRun. hasAlert devices get a 190d
                    // that includes the direction. Others get a 1905 in which retryLimit fills the
                    // period bytes and txLevel the d byte.
                    if (deviceInfo.hasAlert) {
                        sendCmd190d(deviceInfo.device, deviceInfo.packetLenRx, 0,
                                deviceInfo.retryLimit, deviceInfo.txLevel, deviceInfo.errorCount);
                    } else {
                        sendCmd1905(deviceInfo.device, deviceInfo.packetLenRx, 0,
                                deviceInfo.retryLimit, deviceInfo.txLevel);
                    }
                }
            }
            deviceInfo.running = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Maps strength 1 to 12 onto the same outputType and any other value to 0, and marks the
     * device running. It then starts the worker chosen by deviceInfo.counter: 0 cycle, 1 slow, 2
     * pound, 0xFE user pattern. Any other counter starts nothing but still leaves running set. The
     * id must belong to a known device, as startOutput ensures.
     */
    private void dispatchOutputMode(long deviceId, int strength) {
        int outputType = 0;

        switch (strength) {
            case 1:
                outputType = 1;
                break;
            case 2:
                outputType = 2;
                break;
            case 3:
                outputType = 3;
                break;
            case 4:
                outputType = 4;
                break;
            case 5:
                outputType = 5;
                break;
            case 6:
                outputType = 6;
                break;
            case 7:
                outputType = 7;
                break;
            case 8:
                outputType = 8;
                break;
            case 9:
                outputType = 9;
                break;
            case 10:
                outputType = 10;
                break;
            case 11:
                outputType = 11;
                break;
            case 12:
                outputType = 12;
                break;
        }
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        deviceInfo.running = true;
        switch (deviceInfo.counter) {
            case 0:
                startPatternCycle(deviceId, outputType);
                break;
            case 1:
                startSlowPattern(deviceId, outputType);
                break;
            case 2:
                startPoundPattern(deviceId, outputType);
                break;
            case 0xfe:
                // User patterns follow recordMode: either the device-side upload through
                // startUserPatternVer in its normal, non-fast form, or the timed loop in
                // UserPatternTask.
                if (recordMode) {
                    startUserPatternVer(deviceId, false);
                } else {
                    startUserPatternV2(deviceId);
                }
                break;
        }
    }

    /**
     * Interrupts a live worker without waiting for it, then starts PoundPatternTask, which resends
     * the stored strength once a second.
     */
    private void startPoundPattern(long deviceId, int outputType) {
        if (Defaults.debugLog) {
            Log.i(logTag, " sendPoundPattern_start(" + outputType + ")");
        }
        if (null != outputThread) {
            if (outputThread.isAlive()) outputThread.interrupt();
        }
        outputThread = new Thread(new PoundPatternTask(deviceId, outputType));
        outputThread.start();
    }

    /**
     * Same replacement as startSlowPattern, but starts PatternCycleTask, which alternates two
     * burst settings with pauses in between.
     */
    private void startPatternCycle(long deviceId, int outputType) {
        if (null != outputThread) {
            if (outputThread.isAlive()) outputThread.interrupt();
        }
        outputThread = new Thread(new PatternCycleTask(deviceId, outputType));
        outputThread.start();
    }

    /**
     * Interrupts a live worker, then keeps the new UserPatternTask in userPatternTask so
     * setParam1905 can read the step it is on.
     */
    private void startUserPatternV2(long deviceId) {
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth : sendUserDefinePatternVer2 _deviceId(" + deviceId + ")");
        }
        if (null != outputThread) {
            if (outputThread.isAlive()) outputThread.interrupt();
        }
        userPatternTask = (new UserPatternTask(deviceId));
        outputThread = new Thread(userPatternTask);
        outputThread.start();
    }


    /**
     * Ends a device's output. With enableVibrate it first winds down the tracked worker: stop
     * flag, semaphore releases, up to about one second of polling, then an interrupt. It then
     * starts a thread that sends the stop command under sendLock and releases dataSemaphore. With
     * bIsWait, a caller off the main looper waits on dataSemaphore until the stop thread or the
     * 200 ms timeout releases it.
     */
    public void stopOutputInternal(final BluetoothDevice info, final boolean bIsWait) {
        if (Defaults.debugLog) {
            Log.i(Defaults.logTag, String.format("Bluetooth : StopOutput:cp0:") + info.getAddress());
        }
        Thread local;
        Thread thread;
        if (bIsWait) {
            if (Defaults.debugLog) {
                Log.i(Defaults.logTag, String.format("Bluetooth : StopOutput:cp1:_bIsWait=" + bIsWait) + info.getAddress());
            }
            // A fresh zero-permit semaphore for each stop call, so the caller's acquire waits for
            // this call's stop thread or its timeout rather than for an older permit.
            Semaphore nameEquals = new Semaphore(0);
            dataSemaphore = nameEquals;
            if (Defaults.enableVibrate) {
                local = outputThread;
                if (null != local) {
                    if (outputThread.isAlive()) {
                        // Set before the releases, so a pattern task woken from its wait finds the
                        // flag at its next loop check and exits instead of sending again.
                        stopRequested = true;
                        if (!Defaults.enableSound) {
                            if (null != sendSemaphore) {
                                sendSemaphore.release();
                            }
                            if (null != setDataSemaphore) {
                                setDataSemaphore.release();
                            }
                        }
                        int nWaitCount = 0;
                        while (outputThread.isAlive() && nWaitCount <= 100) {
                            DebugLog.logInfo("Bluetooth : sendUserDefinePatternVerE wait thread finish nWaitCount(" + nWaitCount + ")");
                            nWaitCount += 1;
                            try {
                                Thread.sleep(10);
                            } catch (Exception ign) {
                                ign.printStackTrace();
                            }
                        }
                        // Reaching the limit means the worker stayed alive through all 101 polls.
                        // With enableSound, the semaphore releases happen only at this point, and
                        // then the worker is interrupted.
                        if (nWaitCount > 100) {
                            if (Defaults.enableSound) {
                                if (null != sendSemaphore) {
                                    sendSemaphore.release();
                                }
                                if (null != setDataSemaphore) {
                                    setDataSemaphore.release();
                                }
                            }
                            outputThread.interrupt();
                            DebugLog.logError("Bluetooth : sendUserDefinePatternVerE wait fail thread finish nWaitCount(" + nWaitCount + ")");
                        }
                    }
                }
                // The stop command runs on its own thread holding sendLock, so it waits for any
                // sequence in progress instead of cutting into it. A device that is no longer in
                // the list makes the thread return without releasing dataSemaphore, which leaves
                // the caller to the timeout.
                thread = new Thread(new ActionTask(info) {
                    public void run() {
                        DeviceInfo deviceInfo = findDevice(info);
                        if (null == deviceInfo) {
                            return;
                        }
                        try {
                            if (Defaults.debugLog) {
                                Log.i(Defaults.logTag, String.format("Bluetooth :stopOutput sendCmd1905 start bIsRecordMode=" + recordMode));
                            }
                            synchronized (sendLock) {
                                if (Defaults.debugLog) {
                                    Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd1905 start cp2"));
                                }
                                // Stop form, chosen like the start forms: dryRun uses the zero
                                // 190d, recordMode the mode-0 190eFull, and otherwise the zero
                                // 190d or the zero 1905 according to hasAlert.
                                if (Defaults.dryRun) {
                                    sendCmd190dDefault(info, 0, 0, 0, 0);
                                } else {
                                    if (recordMode) {
                                        sendCmd190eFull(deviceInfo.device, 0, 0, 0,
                                                0, 0, 0, 0, 0, 0);
                                    } else {
                                        if (deviceInfo.hasAlert) {
                                            if (Defaults.debugLog) {
                                                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd190d start "));
                                            }
                                            sendCmd190dDefault(info, 0, 0, 0, 0);
                                            if (Defaults.debugLog) {
                                                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd190d end "));
                                            }
                                        } else {
                                            sendCmd1905(info, 0, 0, 0, 0);
                                        }
                                    }
                                }
                            }
                            // Logged under ownerLabel whether or not debugLog is on, recording
                            // whether the release comes from the main looper thread.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                Log.i(Defaults.ownerLabel, "Bluetooth :StopOutput mohaStopOutputSemaphore release before in main thread = true");
                            } else {
                                Log.i(Defaults.ownerLabel, "Bluetooth :StopOutput mohaStopOutputSemaphore release before in main thread = false");
                            }
                            if (Defaults.debugLog) {
                                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput mohaStopOutputSemaphore release"));
                            }
                            dataSemaphore.release();
                            if (Defaults.debugLog) {
                                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd1905 done"));
                            }
                        } catch (Exception ign) {
                            ign.printStackTrace();
                        }

                    }
                });
                // Stored as the worker, so the next start or stop in vibrate mode waits for this
                // stop to be sent before replacing it.
                outputThread = thread;
            } else {
                // Without enableVibrate, the tracked worker is left as it is and only the stop
                // thread runs; outputThread keeps its previous value.
                thread = new Thread(new ActionTask(info) {
                    public void run() {
                        DeviceInfo deviceInfo = findDevice(info);
                        if (null == deviceInfo) {
                            return;
                        }
                        try {
                            if (Defaults.debugLog) {
                                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd1905 start bIsRecordMode=" + recordMode));
                            }
                            synchronized (sendLock) {
                                if (Defaults.debugLog) {
                                    Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd1905 start cp2"));
                                }
                                if (Defaults.dryRun) {
                                    sendCmd190dDefault(info, 0, 0, 0, 0);
                                } else {
                                    if (recordMode) {
                                        sendCmd190eFull(deviceInfo.device, 0, 0, 0,
                                                0, 0, 0, 0, 0, 0);
                                    } else {
                                        if (deviceInfo.hasAlert) {
                                            if (Defaults.debugLog) {
                                                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd190d start "));
                                            }
                                            sendCmd190dDefault(info, 0, 0, 0, 0);

                                            if (Defaults.debugLog) {
                                                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd190d end "));
                                            }
                                        } else {
                                            sendCmd1905(info, 0, 0, 0, 0);
                                        }
                                    }
                                }
                            }
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                Log.i(Defaults.ownerLabel, "Bluetooth :StopOutput mohaStopOutputSemaphore release before in main thread = true");
                            } else {
                                Log.i(Defaults.ownerLabel, "Bluetooth :StopOutput mohaStopOutputSemaphore release before in main thread = false");
                            }
                            if (Defaults.debugLog) {
                                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput mohaStopOutputSemaphore release"));
                            }
                            dataSemaphore.release();
                            if (Defaults.debugLog) {
                                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd1905 done"));
                            }
                        } catch (Exception ign) {
                            ign.printStackTrace();
                        }

                    }
                });
            }
            thread.start();
            // On the main looper the wait is skipped, and the call returns right after starting
            // the stop thread. Elsewhere stopOutputTimeoutTask is posted first, so the acquire can
            // be released after 200 ms if the stop thread has not released it yet.
            if (bIsWait && Looper.getMainLooper() != Looper.myLooper()) {
                uiHandler.removeCallbacks(stopOutputTimeoutTask);
                uiHandler.postDelayed(stopOutputTimeoutTask, 200L);
                try {

                    if (Defaults.debugLog) {
                        Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput mohaStopOutputSemaphore acquire Looper.myLooper() == Looper.getMainLooper()=" + (Looper.myLooper() == Looper.getMainLooper())));
                    }
                    dataSemaphore.acquire();
                    uiHandler.removeCallbacks(stopOutputTimeoutTask);

                    if (Defaults.debugLog) {
                        Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput mohaStopOutputSemaphore acquire done"));
                    }
                } catch (Exception ign) {
                    ign.printStackTrace();
                }
            }

        } else {
            // Same sequence as the waiting branch, but carried out while holding SEND_LOCK. The
            // wind-down polling of the old worker, which can take about one second, therefore also
            // runs under that lock.
            synchronized (SEND_LOCK) {
                if (Defaults.debugLog) {
                    Log.i(Defaults.logTag, String.format("Bluetooth : StopOutput:cp1: isSentBtCmdByLoopt=" + Defaults.enableVibrate) + info.getAddress());
                }
                Semaphore nameEquals = new Semaphore(0);
                dataSemaphore = nameEquals;

                if (Defaults.enableVibrate) {
                    if (Defaults.debugLog) {
                        Log.i(Defaults.logTag, String.format("Bluetooth : StopOutput:cp2:") + info.getAddress());
                    }
                    local = outputThread;
                    if (null != local) {
                        if (outputThread.isAlive()) {
                            if (Defaults.debugLog) {
                                Log.i(Defaults.logTag, String.format("Bluetooth : StopOutput:cp3:") + info.getAddress());
                            }
                            stopRequested = true;
                            if (!Defaults.enableSound) {
                                if (null != sendSemaphore) {
                                    sendSemaphore.release();
                                }
                                if (null != setDataSemaphore) {
                                    setDataSemaphore.release();
                                }
                            }
                            int nWaitCount = 0;
                            while (outputThread.isAlive() && nWaitCount <= 100) {
                                DebugLog.logInfo("Bluetooth : sendUserDefinePatternVerE wait thread finish nWaitCount(" + nWaitCount + ")");
                                nWaitCount += 1;
                                try {
                                    Thread.sleep(10);
                                } catch (Exception ign) {
                                    ign.printStackTrace();
                                }
                            }
                            if (nWaitCount > 100) {
                                if (Defaults.enableSound) {
                                    if (null != sendSemaphore) {
                                        sendSemaphore.release();
                                    }
                                    if (null != setDataSemaphore) {
                                        setDataSemaphore.release();
                                    }
                                }
                                outputThread.interrupt();
                                DebugLog.logError("Bluetooth : sendUserDefinePatternVerE wait fail thread finish nWaitCount(" + nWaitCount + ")");
                            }
                        }
                    }
                    thread = new Thread(new ActionTask(info) {
                        public void run() {
                            DeviceInfo deviceInfo = findDevice(info);
                            if (null == deviceInfo) {
                                return;
                            }
                            try {
                                if (Defaults.debugLog) {
                                    Log.i(Defaults.logTag, String.format("Bluetooth :stopOutput sendCmd1905 start bIsRecordMode=" + recordMode));
                                }
                                synchronized (sendLock) {
                                    if (Defaults.debugLog) {
                                        Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd1905 start cp2"));
                                    }
                                    if (Defaults.dryRun) {
                                        sendCmd190dDefault(info, 0, 0, 0, 0);
                                    } else {
                                        if (recordMode) {
                                            sendCmd190eFull(deviceInfo.device, 0, 0, 0,
                                                    0, 0, 0, 0, 0, 0);
                                        } else {
                                            if (deviceInfo.hasAlert) {
                                                if (Defaults.debugLog) {
                                                    Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd190d start "));
                                                }
                                                sendCmd190dDefault(info, 0, 0, 0, 0);
                                                if (Defaults.debugLog) {
                                                    Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd190d end "));
                                                }
                                            } else {
                                                sendCmd1905(info, 0, 0, 0, 0);
                                            }
                                        }
                                    }
                                }
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    Log.i(Defaults.ownerLabel, "Bluetooth :StopOutput mohaStopOutputSemaphore release before in main thread = true");
                                } else {
                                    Log.i(Defaults.ownerLabel, "Bluetooth :StopOutput mohaStopOutputSemaphore release before in main thread = false");
                                }
                                if (Defaults.debugLog) {
                                    Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput mohaStopOutputSemaphore release"));
                                }
                                dataSemaphore.release();
                                if (Defaults.debugLog) {
                                    Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd1905 done"));
                                }
                            } catch (Exception ign) {
                                ign.printStackTrace();
                            }

                        }
                    });
                    outputThread = thread;
                } else {
                    thread = new Thread(new ActionTask(info) {
                        public void run() {
                            DeviceInfo deviceInfo = findDevice(info);
                            if (null == deviceInfo) {
                                return;
                            }
                            try {
                                if (Defaults.debugLog) {
                                    Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd1905 start bIsRecordMode=" + recordMode));
                                }
                                synchronized (sendLock) {
                                    if (Defaults.debugLog) {
                                        Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd1905 start cp2"));
                                    }
                                    if (Defaults.dryRun) {
                                        sendCmd190dDefault(info, 0, 0, 0, 0);
                                    } else {
                                        if (recordMode) {
                                            sendCmd190eFull(deviceInfo.device, 0, 0, 0,
                                                    0, 0, 0, 0, 0, 0);
                                        } else {
                                            if (deviceInfo.hasAlert) {
                                                if (Defaults.debugLog) {
                                                    Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd190d start "));
                                                }
                                                sendCmd190dDefault(info, 0, 0, 0, 0);

                                                if (Defaults.debugLog) {
                                                    Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd190d end "));
                                                }
                                            } else {
                                                sendCmd1905(info, 0, 0, 0, 0);
                                            }
                                        }
                                    }
                                }
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    Log.i(Defaults.ownerLabel, "Bluetooth :StopOutput mohaStopOutputSemaphore release before in main thread = true");
                                } else {
                                    Log.i(Defaults.ownerLabel, "Bluetooth :StopOutput mohaStopOutputSemaphore release before in main thread = false");
                                }
                                if (Defaults.debugLog) {
                                    Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput mohaStopOutputSemaphore release"));
                                }
                                dataSemaphore.release();
                                if (Defaults.debugLog) {
                                    Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd1905 done"));
                                }
                            } catch (Exception ign) {
                                ign.printStackTrace();
                            }

                        }
                    });
                }
                thread.start();
                if (bIsWait && Looper.getMainLooper() != Looper.myLooper()) {
                    uiHandler.removeCallbacks(stopOutputTimeoutTask);
                    uiHandler.postDelayed(stopOutputTimeoutTask, 200L);
                    try {

                        if (Defaults.debugLog) {
                            Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput mohaStopOutputSemaphore acquire Looper.myLooper() == Looper.getMainLooper()=" + (Looper.myLooper() == Looper.getMainLooper())));
                        }
                        dataSemaphore.acquire();
                        uiHandler.removeCallbacks(stopOutputTimeoutTask);

                        if (Defaults.debugLog) {
                            Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput mohaStopOutputSemaphore acquire done"));
                        }
                    } catch (Exception ign) {
                        ign.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Walks the device list by index and acts only on devices that are both connected and marked
     * running. For each, it clears running and, when the model name contains the fixed marker
     * checked below, sends the stop command synchronously through stopOutputDirect. No worker is
     * interrupted and no lock is taken.
     */
    public void stopAllOutputDirect() {
        if (Defaults.debugLog) {
            Log.i(Defaults.logTag, String.format("Bluetooth :StopOutputAllDirect"));
        }
        int nSize = devices.size();
        if (Defaults.debugLog) {
            Log.i(Defaults.logTag, String.format("Bluetooth :StopOutputAllDirect nSize=" + nSize));
        }
        DeviceInfo bluetoothDevice;
        for (int nPos = 0; nPos < nSize; nPos++) {
            bluetoothDevice = devices.get(nPos);
            if (Defaults.debugLog) {
                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutputAllDirect bluetoothDevice.bIsConnected=" + bluetoothDevice.connected));
            }
            if (!bluetoothDevice.connected) {
                continue;
            }
            if (Defaults.debugLog) {
                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutputAllDirect bluetoothDevice.bIsRunning=" + bluetoothDevice.running));
            }
            if (!bluetoothDevice.running) {
                continue;
            }
            // Cleared before the stop command, so a pattern loop on another thread that checks
            // running stops resending after its current step.
            bluetoothDevice.running = false;
            if (Defaults.debugLog) {
                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutputAllDirect bluetoothDevice.strModeName=" + bluetoothDevice.modelName));
            }
            if (bluetoothDevice.modelName.indexOf("oMass") >= 0) {
                stopOutputDirect(bluetoothDevice.device);
            }
        }
        if (Defaults.debugLog) {
            Log.i(Defaults.logTag, String.format("Bluetooth :StopOutputAllDirect done"));
        }
    }

    /**
     * Sends the stop command on the caller's thread, with no lock and no wait, choosing its form
     * the same way as the stop thread in stopOutputInternal. An unknown device returns without
     * sending anything.
     */
    public void stopOutputDirect(BluetoothDevice info) {
        if (Defaults.debugLog) {
            Log.i(Defaults.logTag, String.format("Bluetooth :StopOutputDiretct"));
        }
        DeviceInfo deviceInfo = findDevice(info);
        if (null == deviceInfo) {
            if (Defaults.debugLog) {
                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput StopOutputDiretct start"));
            }
            return;
        }
        try {
            if (Defaults.debugLog) {
                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput StopOutputDiretct start"));
            }
            if (Defaults.dryRun) {
                sendCmd190dDefault(info, 0, 0, 0, 0);
            } else {
                if (recordMode) {
                    sendCmd190eFull(deviceInfo.device, 0, 0, 0,
                            0, 0, 0, 0, 0, 0);
                } else {
                    if (deviceInfo.hasAlert) {
                        sendCmd190dDefault(info, 0, 0, 0, 0);
                    } else {
                        sendCmd1905(info, 0, 0, 0, 0);
                    }
                }
            }
            if (Defaults.debugLog) {
                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput StopOutputDiretct done"));
            }
            if (Defaults.debugLog) {
                Log.i(Defaults.logTag, String.format("Bluetooth :StopOutput sendCmd1905 done"));
            }
        } catch (Exception ign) {
            ign.printStackTrace();
        }
    }

    /**
     * Sends the short 190e form with mode 6 and the device's timeoutSec. startOutput uses it for a
     * device already running in mode 3, or in mode 2 with recordMode. Exceptions are printed and
     * swallowed.
     */
    void sendMode6Cmd(DeviceInfo deviceInfo) {
        try {
            sendCmd190e(deviceInfo.device, 6, deviceInfo.timeoutSec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops output and sends the stop command, by delegating with isRunning set to true.
     */
    @Override
    public void resetDeviceState(DeviceInfo deviceInfo) {
        setDeviceFlag(deviceInfo, true);
    }

    /**
     * Clears the device's running state by mode, and isRunning decides whether a stop command is
     * also sent. A null device, or one whose model name lacks the marker, is ignored. Modes 1 and
     * 3 also tear down the worker, unless enableTrace is on: the send timeout is cancelled, the
     * executor is replaced and outputThread is interrupted. Modes 0 and 2 send the stop without
     * waiting.
     */
    @Override
    public void setDeviceFlag(DeviceInfo deviceInfo, boolean isRunning) {

        if (Defaults.debugLog) {
            Log.i(Defaults.logTag, String.format("Bluetooth :stopOutput"));
        }
        if (null == deviceInfo) return;
        if (deviceInfo.modelName.indexOf("oMass") == -1) return;

        switch (deviceInfo.mode) {
            case 1:
            case 3: {
                if (!Defaults.enableTrace) {
                    if (null != outputThread) {
                        uiHandler.removeCallbacks(sendTimeoutTask);
                        if (null != sendSemaphore) {
                            if (Defaults.debugLog) {
                                Log.i(Defaults.logTag, "Bluetooth :RW mohaSendSemaphore.release(); StopOutput");
                            }
                        }

                        if (Defaults.debugLog) {
                            Log.i(Defaults.logTag, "Bluetooth :stopOutputBluetooth :stopOutput cp0 1");
                        }
                        // shutdownNow attempts to stop the tasks of the old executor. A new cached
                        // pool is assigned right away, so later submissions to executor still find
                        // a live pool.
                        executor.shutdownNow();

                        executor = Executors.newCachedThreadPool();
                        if (Defaults.debugLog) {
                            Log.i(Defaults.logTag, "Bluetooth :StopOutput 2");
                        }
                        outputThread.interrupt();
                    }
                }
                if (deviceInfo.running) {
                    if (deviceInfo.connected) {
                        if (Defaults.debugLog) {
                            Log.i(Defaults.logTag, "Bluetooth :StopOutput 3");
                        }
                        // The stop is sent only when isRunning is true. running is cleared first,
                        // so a pattern loop that polls it leaves at its next check. A disconnected
                        // device just has running cleared below.
                        if (isRunning) {
                            deviceInfo.running = false;
                            stopOutputAndWait(deviceInfo.device);
                        }

                        if (Defaults.debugLog) {
                            Log.i(Defaults.logTag, "Bluetooth :StopOutput 4");
                        }
                    }

                    deviceInfo.running = false;
                }
            }
                break;
            // Direct modes: running is cleared, and stopOutputInternal runs without the caller's
            // wait; exceptions are printed and ignored.
            case 0:
            case 2:
                try {
                    deviceInfo.running = false;
                    if (isRunning) {

                        if (Defaults.debugLog) {
                            Log.i(Defaults.logTag, String.format("Bluetooth :stopOutput cp0"));
                        }
                        stopOutputInternal(deviceInfo.device, false);
                    }
                } catch (Exception ign) {

                    ign.printStackTrace();
                }
                break;

        }

    }

    /**
     * After the base class handles the change, a disconnect also ends a live read run. Releasing
     * ackSemaphore frees an acquire in progress, and the interrupt then ends the read thread's
     * next sleep or acquire, after which the thread returns.
     */
    @Override
    void onConnectChanged(String strAddress, boolean isConnect) {
        super.onConnectChanged(strAddress, isConnect);

        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth :RUpdateDeviceListConnectStatus..." + strAddress + "; isconnect =" + isConnect);
        }
        if (!isConnect) {
            if (null != readDeviceThread) {
                if (readDeviceThread.isAlive()) {
                    ackSemaphore.release();
                    readDeviceThread.interrupt();
                }
            }
        }
    }

    /**
     * Returns the stored mode, or -1 when no device matches the id.
     */
    public byte getOpMode(final long deviceId) {
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null != deviceInfo) {
            return deviceInfo.mode;
        } else {
            return -1;
        }
    }

    /**
     * False both for a stopped device and for an unknown id.
     */
    public boolean isRunning(final long deviceId) {
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null != deviceInfo) {
            return deviceInfo.running;
        } else {
            return false;
        }
    }

    /**
     * Replaces the worker with a UserPatternVerTask that uploads the whole pattern to the device.
     * fastMode picks mode-5 packets and the 5/64 closing packet instead of mode-3 packets and a
     * timed 190e start. Unlike the simple starters, it waits up to about one second for the old
     * worker.
     */
    public void startUserPatternVer(long deviceId, boolean fastMode) {
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth : sendUserDefinePatternVerE _deviceId(" + deviceId + ")");
        }
        if (null != outputThread) {
            if (outputThread.isAlive()) {
                int nWaitCount = 0;
                // Without enableSound, both semaphores are released before polling, so a worker
                // blocked in acquire can finish on its own.
                if (!Defaults.enableSound) {
                    if (null != sendSemaphore) {
                        sendSemaphore.release();
                    }
                    if (null != setDataSemaphore) {
                        setDataSemaphore.release();
                    }
                }

                while (outputThread.isAlive() && nWaitCount <= 100) {
                    DebugLog.logInfo("Bluetooth : sendUserDefinePatternVerE wait thread finish nWaitCount(" + nWaitCount + ")");
                    nWaitCount += 1;
                    try {
                        Thread.sleep(10);
                    } catch (Exception ign) {
                        ign.printStackTrace();
                    }
                }
                // On timeout both semaphores are released whatever enableSound says, and the old
                // worker is interrupted before the new one starts.
                if (nWaitCount > 100) {
                    if (null != sendSemaphore) {
                        sendSemaphore.release();
                    }
                    if (null != setDataSemaphore) {
                        setDataSemaphore.release();
                    }
                    outputThread.interrupt();
                    DebugLog.logError("Bluetooth : sendUserDefinePatternVerE wait fail thread finish nWaitCount(" + nWaitCount + ")");
                }
            }
        }

        userPatternVerTask = (new UserPatternVerTask(deviceId));
        userPatternVerTask.fastMode = fastMode;
        outputThread = new Thread(userPatternVerTask);
        outputThread.start();
    }

    /**
     * Sends 190701 when isRecordMode is true and 190700 otherwise; the recordMode field is not
     * changed here.
     */
    public void sendRecordModeCmd(BluetoothDevice info, boolean isRecordMode) {
        sendCommand(info, isRecordMode ? "190701" : "190700");
    }


    /**
     * Stores the three thresholds as bytes. They are sent at once only for a connected device that
     * is not running; otherwise they are only stored. The send runs on a new thread holding
     * SEND_LOCK.
     */
    public void setAdjustParam(long deviceId, int channelA, int channelB, int channelC) {
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null == deviceInfo) {
            return;
        }
        if (Defaults.debugLog) {
            Log.i(logTag, String.format("Bluetooth :setAdjustParam:%d_%d", channelA, channelB));
        }
        // The casts keep only the low byte, so a channel value of 300 is stored as 44.
        deviceInfo.thresholdA = (byte) channelA;
        deviceInfo.thresholdB = (byte) channelB;
        deviceInfo.thresholdC = (byte) channelC;
        if (!deviceInfo.running) {
            if (deviceInfo.connected) {
                new Thread(new ActionTask(deviceId) {
                    @Override
                    public void run() {
                        DeviceInfo deviceInfo = findDeviceById(delayMs);
                        if (null == deviceInfo) {
                            return;
                        }
                        synchronized (SEND_LOCK) {
                            sendAdjustCmd(deviceInfo);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Changes txLevel by the isFast choice and, for a running connected device, resends the
     * continuous output through sendOutputCmd.
     */
    public void setWidthMode(int deviceId, boolean isFast) {
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null == deviceInfo) {
            return;
        }
        if (Defaults.debugLog) {
            Log.i(logTag, String.format("Bluetooth :SetWidth:%d", deviceInfo.txLevel));
        }
        deviceInfo.txLevel = (byte) (isFast ? deviceInfo.txLevel & 0xFF : deviceInfo.txLevel | 0x100);
        if (deviceInfo.running) {
            if (deviceInfo.connected) {
                sendOutputCmd(deviceInfo);
            }
        }
    }

    /**
     * Before the base disconnect, a live read thread is released from ackSemaphore and
     * interrupted, so it stops requesting data over a closing link.
     */
    @Override
    public void disconnectDevice(DeviceInfo deviceInfo) {
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth : onDisConnecting..." + currentDevice.getAddress());
        }
        if (Defaults.compressData) {
            if (deviceInfo.running) {
                if (Defaults.debugLog) {
                    Log.i(logTag, "Bluetooth : onDisConnecting...stopoutput start" + currentDevice.getAddress());
                }
                if (Defaults.debugLog) {
                    Log.i(logTag, "Bluetooth : onDisConnecting...stop output done" + currentDevice.getAddress());
                    Log.i(logTag, "Bluetooth : onDisConnecting...StopOutputDiretct start" + currentDevice.getAddress());
                }
                if (Defaults.debugLog) {
                    Log.i(logTag, "Bluetooth : onDisConnecting...StopOutputDiretct done" + currentDevice.getAddress());
                }

            }
        }
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth : onDisConnecting...start" + currentDevice.getAddress());
        }
        if (null != readDeviceThread) {
            if (readDeviceThread.isAlive()) {
                ackSemaphore.release();
                readDeviceThread.interrupt();
            }
        }
        super.disconnectDevice(deviceInfo);
    }

    /**
     * Treats freq as an index into pairs of LookupTables.pairTable and stores it as pollInterval.
     * It builds retryLimit by printing both entries in hex back to back and parsing the result.
     * Example: entries 1 and 0xF4 print as 1f4, giving retryLimit 500. A running connected device
     * then gets the new period through sendOutputCmd.
     */
    public void setFrequency(long deviceId, int freq) {
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null == deviceInfo) {
            return;
        }
        byte index = (byte) freq;
        deviceInfo.pollInterval = index;
        // Entry index*2 supplies the leading hex digits and index*2+1 the trailing ones.
        int value1 = LookupTables.pairTable[index * 2];
        int value2 = LookupTables.pairTable[index * 2 + 1];
        deviceInfo.retryLimit = Integer.parseInt((String.format("%x%x", value1, value2)), 16);

        if (deviceInfo.running) {
            if (deviceInfo.connected) {
                sendOutputCmd(deviceInfo);
            }
        }
    }


    /**
     * Resends the current settings and refreshes the listener's list, but only for a connected
     * device; running is not checked.
     */
    public void restartOutput(DeviceInfo deviceInfo) {
        if (deviceInfo.connected) {
            sendOutputCmd(deviceInfo);
            listener.onListChanged();
        }
    }

    /**
     * Besides storing the mode as a byte, sets suppressNextSend so the next sendPatternTable call
     * is skipped. The flag is set even when the id is unknown.
     */
    public void setOpMode(long deviceId, int opMode) {
        if (Defaults.debugLog) {
            Log.i(Defaults.logTag, String.format("Bluetooth : setOpMode:" + opMode));
        }
        suppressNextSend = true;
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null != deviceInfo) {
            deviceInfo.mode = (byte) opMode;
        }
    }

    /**
     * Stores raw values for an explicit setting: frequency as retryLimit, width as txLevel,
     * strength directly as packetLenRx and direction as errorCount. sendFlag true stops
     * sendOutputCmd from rebuilding packetLenRx from packetLen in dryRun. A running connected
     * device then gets the new values at once, by a route that depends on mode and recordMode.
     */
    public void setParam1905(int deviceId, int strength, int frequency, int width, int nDirection) {
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth :setParam1905.setStrength count(" + strength + ")");
            Log.i(logTag, "Bluetooth :setParam1905.setFrequency value(" + frequency + ")");
            Log.i(logTag, "Bluetooth :setParam1905.nWidth value(" + width + ")");
            Log.i(logTag, "Bluetooth :setParam1905._nDirection value(" + nDirection + ")");
        }
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null == deviceInfo) {
            return;
        }
        deviceInfo.retryLimit = frequency;
        deviceInfo.txLevel = (byte) width;
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth :setParam1905.setPulseWidth(" + width + ")(" + deviceInfo.running + ")(" + deviceInfo.connected + ")");
        }

        deviceInfo.packetLenRx = (byte) strength;
        deviceInfo.sendFlag = true;
        deviceInfo.errorCount = nDirection;
        if (deviceInfo.running) {
            if (deviceInfo.connected) {
                if (Defaults.debugLog) {
                    Log.i(logTag, "Bluetooth :setParam1905.setPulseWidth cp0");
                }
                // Modes 0 and 2 are the direct modes, resent through sendOutputCmd unless
                // slowSetOn holds them back. Modes 1 and 3 are the pattern modes handled below.
                if (deviceInfo.mode == 0 || deviceInfo.mode == 2) {
                    if (Defaults.debugLog) {
                        Log.i(logTag, "Bluetooth :setParam1905.setPulseWidth cp0 _isSlowSetOn(" + slowSetOn + ")");
                    }
                    if (!slowSetOn) sendOutputCmd(deviceInfo);
                } else {
                    try {
                        // In record mode the pattern table is uploaded again with the new base
                        // level, unless suppressNextSend drops this one call.
                        if (recordMode) {
                            sendPatternTable(deviceInfo);
                        } else {
                            if (Defaults.debugLog) {
                                Log.i(logTag, "Bluetooth :synchronized_syncObj. cp1 start ");
                            }
                            synchronized (sendLock) {
                                // Outside record mode the active step of the timed loop is resent
                                // at once, with that step's offset added to the new base, and
                                // setParams then records the base. Example: a new strength of 30
                                // on a step written V=-5v sends level 25.
                                if (deviceInfo.hasAlert) {
                                    sendCmd190d(deviceInfo.device, strength + userPatternTask.strength,
                                            0, userPatternTask.pulsePeriod, deviceInfo.txLevel, deviceInfo.errorCount);
                                } else {
                                    sendCmd1905(deviceInfo.device, strength + userPatternTask.strength,
                                            0, userPatternTask.pulsePeriod, deviceInfo.txLevel);
                                }
                            }
                            if (Defaults.debugLog) {
                                Log.i(logTag, "Bluetooth :synchronized_syncObj. cp1 end ");
                            }
                            userPatternTask.setParams(strength, userPatternTask.pulseWidth,
                                    userPatternTask.pulsePeriod);
                        }


                    } catch (Exception ign) {
                        ign.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Stores the pattern text read by sendPatternTable and by both user-pattern tasks. Nothing is
     * sent here, and a task that is already running keeps the lines it split when it started.
     */
    public void setPatternData(long deviceId, String data) {
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null != deviceInfo) {
            deviceInfo.lastData = data;
        }
    }

    /**
     * Stores the pattern choice in counter and, if the device is running, switches at once. In
     * record mode it uploads through startUserPatternVer in fast form, whatever the counter says.
     * Otherwise the device is stopped without a stop command and started again through
     * startOutput, which picks the new worker.
     */
    public void setOutputType(long deviceId, final int outputType) {
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null != deviceInfo) {
            deviceInfo.counter = outputType;
        }
        if (isRunning(deviceId)) {
            if (recordMode) {
                startUserPatternVer(deviceId, true);
            } else {
                stopDeviceOutputFlag(deviceId, false);
                startOutput(deviceId);
            }
        }
    }

    /**
     * Stores the width as txLevel, keeping only its low byte, and resends for a running connected
     * device.
     */
    public void setPulseWidth(long deviceId, int pulseWidth) {
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null == deviceInfo) {
            return;
        }
        if (Defaults.debugLog) {
            Log.i(logTag, String.format("Bluetooth :SetWidth:%d", deviceInfo.txLevel));
        }
        deviceInfo.txLevel = (byte) pulseWidth;
        if (deviceInfo.running) {
            if (deviceInfo.connected) {
                sendOutputCmd(deviceInfo);
            }
        }
    }

    /**
     * Finds the entry whose address equals the device's and accepts it only if three things hold.
     * The model name must be non-empty printable ASCII without spaces. The uuid must be non-empty
     * and differ from the name. The firmwareVersion string must be empty, or start with http and
     * differ from both. On success the listener gets onCertified; no matching entry returns false.
     */
    boolean checkCertificate(BluetoothDevice device) {
        int size = devices.size();
        for (int i = 0; i < size; i++) {
            DeviceInfo deviceInfo = devices.get(i);
            String address = device.getAddress();
            String name = deviceInfo.modelName;
            if (Defaults.debugLog) {
                Log.i(logTag, "Bluetooth :RW ReadDeviceInfo CheckCert start ... strAddress:" + address);
                Log.i(logTag, "Bluetooth :RW ReadDeviceInfo CheckCert start ... strModelName:" + name);
            }
            if (address.equals(deviceInfo.device.getAddress())) {
                if (name.length() == 0) {
                    if (Defaults.debugLog)
                        Log.i(logTag, "Bluetooth :RW ReadDeviceInfo CheckCert ... modelname fail");
                    return false;
                } else {

                    // [!-~] spans the characters 0x21 to 0x7E. A name such as 'AB 1' therefore
                    // fails because of its space, and so does any non-ASCII character.
                    if (name.matches("[!-~]*")) {

                    } else {
                        if (Defaults.debugLog)
                            Log.e(logTag, "Bluetooth :RW ReadDeviceInfo CheckCert ... modelname fail:" + name);
                        return false;
                    }
                }
                // Case is ignored, so a uuid that equals the model name in any letter case is
                // rejected.
                if (deviceInfo.uuid.length() == 0 || name.equalsIgnoreCase(deviceInfo.uuid)) {
                    if (Defaults.debugLog)
                        Log.i(logTag, "Bluetooth :RW ReadDeviceInfo CheckCert ... strUUID fail" + deviceInfo.uuid);
                    if (Defaults.debugLog)
                        Log.i(logTag, "Bluetooth :RW ReadDeviceInfo CheckCert ... strUUID fail+strModelName" + name);
                    return false;
                }
                // An empty string passes this block unchecked. A non-empty one must start with
                // http and must not repeat the name or the uuid, compared without regard to case.
                if (deviceInfo.firmwareVersion.length() != 0) {
                    if (deviceInfo.firmwareVersion.indexOf("http") != 0) {
                        if (Defaults.debugLog)
                            Log.i(logTag, "Bluetooth :RW ReadDeviceInfo CheckCert ... URL fail:" + deviceInfo.firmwareVersion);

                        return false;
                    } else {
                        if (name.equalsIgnoreCase(deviceInfo.firmwareVersion) || deviceInfo.uuid.equalsIgnoreCase(deviceInfo.firmwareVersion)) {
                            if (Defaults.debugLog)
                                Log.i(logTag, "Bluetooth :RW ReadDeviceInfo CheckCert ... URL fail:" + deviceInfo.firmwareVersion);
                            return false;
                        }
                    }
                }
                if (Defaults.debugLog)
                    Log.i(logTag, String.format("Bluetooth :RW ReadDeviceInfo CheckCert start(%s)(%s)(%s)(%s):", address, deviceInfo.firmwareVersion, name, deviceInfo.uuid));
                listener.onCertified(address, name);

                return true;
            }
        }
        if (Defaults.debugLog)
            Log.i(logTag, "Bluetooth :RW ReadDeviceInfo CheckCert ...  fail");
        return false;
    }

    /**
     * Only stores timeoutSec. It is sent later as the 190e timeout when record-mode output starts
     * or when sendMode6Cmd runs.
     */
    public void setRunPeriod(long deviceId, int timeoutSec) {
        if (Defaults.debugLog) {
            Log.i(Defaults.logTag, String.format("Bluetooth : setRunPeriod:" + timeoutSec));
        }
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null != deviceInfo) {
            deviceInfo.timeoutSec = timeoutSec;
        }
    }

    /**
     * Matches by substring: the id is printed as unpadded uppercase hex and searched for in the
     * address with its colons removed. Example: address 00:1A:7D:DA:71:13 becomes 001A7DDA7113,
     * which contains 7DDA7113 for id 0x7DDA7113. The first match wins, and null is returned when
     * nothing matches.
     */
    public String getModelName(long address) {
        String formated = String.format("%X", new Object[]{address});
        int nSize = devices.size();
        for (int nPos = 0; nPos < nSize; nPos++) {
            DeviceInfo bluetoothDevice = devices.get(nPos);
            if (bluetoothDevice.device.getAddress().replace(":", "").indexOf(formated) != -1) {
                return bluetoothDevice.modelName;
            }
        }
        return null;
    }

    /**
     * Takes a level index: packetLen keeps it, and packetLenRx becomes levelTable[strength] or,
     * for hasAlert devices, (strength+1)*100/16 with a floor of 10. Example: 15 gives 100, and 0
     * gives 6, which is raised to 10. sendFlag false marks the value as derived. It is resent only
     * for a running connected device outside mode 1 with slowSetOn off.
     */
    public void setStrength(long deviceId, int strength) {
        if (Defaults.debugLog) {
            Log.i(logTag, "OmassCtrl.setStrength(" + strength + ")");
        }
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null == deviceInfo) {
            return;
        }
        deviceInfo.packetLen = (byte) strength;
        deviceInfo.packetLenRx = (byte) LookupTables.levelTable[strength];
        int value;
        if (deviceInfo.hasAlert) {
            value = (((int) deviceInfo.packetLen + 1) * 100) / 16;
            if (value < 10) value = 10;
        } else {
            value = LookupTables.levelTable[strength];
        }
        deviceInfo.packetLenRx = (byte) value;
        deviceInfo.sendFlag = false;
        if (deviceInfo.running) {
            if (deviceInfo.connected) {
                if (deviceInfo.mode != 1 && !slowSetOn) {
                    sendOutputCmd(deviceInfo);
                }
            }
        }
    }

    /**
     * Same hex-substring lookup as getModelName, returning the uuid string instead.
     */
    public String getUuid(long deviceId) {
        String formated = String.format("%X", new Object[]{deviceId});
        int nSize = devices.size();
        for (int nPos = 0; nPos < nSize; nPos++) {
            DeviceInfo deviceInfo = devices.get(nPos);
            if (deviceInfo.device.getAddress().replace(":", "").indexOf(formated) != -1) {
                return deviceInfo.uuid;
            }
        }
        return null;
    }

    /**
     * Takes an already computed level, stores it directly in packetLenRx with sendFlag true, and
     * sends it as a 190d on the caller's thread rather than through sendOutputCmd. recordMode and
     * hasAlert therefore do not change the command used.
     */
    public void setStrength190d2(long deviceId, int strength) {
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth :.setStrength190d(" + strength + ")");
        }
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null == deviceInfo) {
            return;
        }
        deviceInfo.packetLenRx = (byte) strength;
        deviceInfo.sendFlag = true;
        if (deviceInfo.running) {
            if (deviceInfo.connected) {
                if (deviceInfo.mode != 1 && !slowSetOn) {
                    try {
                        sendCmd190d(deviceInfo.device, deviceInfo.packetLenRx, 0,
                                deviceInfo.retryLimit, deviceInfo.txLevel, deviceInfo.errorCount);
                    } catch (Exception ign) {
                        ign.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Same lookup as getModelName, returning the firmwareVersion string, which the read sequence
     * checks after each URL request.
     */
    public String getUrl(long address) {
        String formated = String.format("%X", new Object[]{address});
        int nSize = devices.size();
        for (int nPos = 0; nPos < nSize; nPos++) {
            DeviceInfo deviceInfo = devices.get(nPos);
            if (deviceInfo.device.getAddress().replace(":", "").indexOf(formated) != -1) {
                return deviceInfo.firmwareVersion;
            }
        }
        return null;
    }


    /**
     * Starts a connected device according to its mode. Mode 0 sends direct output. Modes 1 and 3
     * hand over to dispatchOutputMode, which maps packetLenRx as the strength. A device already
     * running in mode 3, or in mode 2 with recordMode, gets only the mode-6 command. Only modes 0
     * and 2 reach the list refresh at the end.
     */
    public void startOutput(long deviceId) {
        if (Defaults.debugLog) {
            Log.i(Defaults.logTag, String.format("Bluetooth : startOutput"));
        }
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null != deviceInfo) {
            if (deviceInfo.connected) {
                switch (deviceInfo.mode) {
                    // Every path that starts a worker or sends output sets hasAlert first, so the
                    // later sends use 190d rather than 1905.
                    case 0:
                        if (Defaults.debugLog) {
                            Log.i(Defaults.logTag, String.format("Bluetooth : startOutput OpModeDirect"));
                        }
                        deviceInfo.hasAlert = true;
                        sendOutputCmd(deviceInfo);
                        break;
                    case 1:
                        if (Defaults.debugLog) {
                            Log.i(Defaults.logTag, String.format("Bluetooth : startOutput OpModePattern"));
                        }
                        deviceInfo.hasAlert = true;
                        dispatchOutputMode(deviceId, deviceInfo.packetLenRx);

                        return;
                    case 2:
                        // Outside record mode, a running mode-2 device only gets hasAlert set,
                        // because the send is guarded by !running and so happens only on the
                        // stopped branch.
                        if (deviceInfo.running) {
                            if (recordMode) {
                                sendMode6Cmd(deviceInfo);
                                return;
                            } else {
                                if (Defaults.debugLog) {
                                    Log.i(Defaults.logTag, String.format("Bluetooth : startOutput OpModeDirectV"));
                                }
                                deviceInfo.hasAlert = true;
                                if (!deviceInfo.running) sendOutputCmd(deviceInfo);
                            }
                        } else {
                            if (Defaults.debugLog) {
                                Log.i(Defaults.logTag, String.format("Bluetooth : startOutput OpModeDirectV"));
                            }
                            deviceInfo.hasAlert = true;
                            if (!deviceInfo.running) sendOutputCmd(deviceInfo);
                        }
                        break;
                    case 3:
                        if (deviceInfo.running) {
                            sendMode6Cmd(deviceInfo);
                        } else {
                            if (Defaults.debugLog) {
                                Log.i(Defaults.logTag, String.format("Bluetooth : startOutput OpModePatternV"));
                            }
                            deviceInfo.hasAlert = true;
                            dispatchOutputMode(deviceId, deviceInfo.packetLenRx);
                        }
                        return;
                    default:
                        return;

                }
                listener.onListChanged();
            }
        }

    }

    /**
     * Unless enableVibrate is on, clears receiveData and sentValue and then sends
     * CMD_READ_PARAM_0106. The read sequence in sendDisconnectCmd calls it and then waits on
     * ackSemaphore.
     */
    public void requestModelName(BluetoothDevice info) {
        if (!Defaults.enableVibrate) {
            receiveData = "";
            sentValue = "";
        }
        sendCommand(info, CMD_READ_PARAM_0106);
    }

    /**
     * Flips output for a connected device that is still in the list. A running device is stopped
     * and waited for. A stopped one is sent its settings and then marked running, which record
     * mode needs because sendOutputCmd returns there before setting the flag. The listener is told
     * in both cases.
     */
    public void toggleOutput(DeviceInfo deviceInfo) {
        if (Defaults.debugLog) {
            Log.i(Defaults.logTag, String.format("Bluetooth :startOutput"));
        }
        if (deviceInfo.connected) {
            if (devices.indexOf(deviceInfo) != -1) {
                if (deviceInfo.running) {
                    deviceInfo.running = false;
                    stopOutputAndWait(deviceInfo.device);
                } else {
                    sendOutputCmd(deviceInfo);
                    deviceInfo.running = true;
                }
                listener.onListChanged();
            }
        }
    }

    /**
     * Starts the read-and-certify sequence on readDeviceThread: optional URL test reads first,
     * then up to retryCount rounds. Each round reads the URL string, model name and UUID, with up
     * to retryCount tries each, and ends in checkCertificate. A certified device continues to
     * onDeviceInfoReady; otherwise the listener gets onConnectError and onDisconnected and the
     * device is disconnected.
     */
    @Override
    public void sendDisconnectCmd(BluetoothDevice info) {
        if (Defaults.debugLog) {
            Log.i(logTag, "Bluetooth :ReadDeviceInfo start 1 count ..." + readStartCount++);
        }
        synchronized (devicesLock) {
            if (Defaults.debugLog) {
                Log.i(logTag, "Bluetooth : ReadDeviceInfo 2 count ..." + readLockCount++);
            }
            // readInfoTimeoutTask is re-armed for three seconds to wake waiters on devicesLock.
            // The lock itself is held only while the thread is created and started.
            uiHandler.removeCallbacks(readInfoTimeoutTask);
            uiHandler.postDelayed(readInfoTimeoutTask, 3000);
            readDeviceThread = new Thread(new ActionTask(info) {
                public void run() {
                    if (Defaults.debugLog) {
                        Log.i(logTag, "Bluetooth : ReadDeviceInfo 3 count ..." + readRunCount++);
                    }
                    // URL test mode repeats the UUID, URL and model-name requests urlTestTotal
                    // times, with pauses of 200, 500, 500 and 200 ms (about 1.4 s per round),
                    // without waiting for any reply.
                    if (urlTestActive) {
                        for (int i = 0; i < urlTestTotal; i++) {
                            if (Defaults.debugLog) {
                                Log.i(logTag, "Bluetooth :ReadURL_Test ... : " + (i + 1));
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            requestUuid(info);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            requestUrl(info);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            requestModelName(info);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (Defaults.skipVerify) {
                        retryCount = 2;
                    }
                    int nCount = 0;
                    boolean bIsVerified = false;
                    // A round repeats only when checkCertificate fails. With retryCount 3 that
                    // allows 3 rounds of up to 3 tries for each of the three reads, 27 requests at
                    // most.
                    while (nCount < retryCount && !bIsVerified) {
                        if (Defaults.debugLog) {
                            Log.i(logTag, "Bluetooth :ReadDeviceInfo count ..." + nCount);
                            Log.i(logTag, "Bluetooth :ReadDeviceInfo ReadURL...");
                        }
                        synchronized (SEND_LOCK) {
                            int nTry = 0;
                            boolean bIsRead = false;
                            while (nTry < retryCount && !bIsRead) {
                                // Each try gets a new zero-permit ackSemaphore and a 5 s
                                // semaphoreReleaseTask, so no single wait lasts past the timeout
                                // even if no reply arrives.
                                ackSemaphore = new Semaphore(0);
                                uiHandler.removeCallbacks(semaphoreReleaseTask);
                                uiHandler.postDelayed(semaphoreReleaseTask, 5000);
                                requestUrl(info);
                                try {
                                    if (Defaults.debugLog) {
                                        Log.i(logTag, "Bluetooth :ReadDeviceInfo ReadURL begin...mohaGetSemaphore.acquire ");
                                    }
                                    ackSemaphore.acquire();
                                    uiHandler.removeCallbacks(semaphoreReleaseTask);
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    uiHandler.removeCallbacks(semaphoreReleaseTask);
                                    return;
                                }
                                if (Defaults.debugLog) {
                                    Log.i(logTag, "Bluetooth :ReadDeviceInfo ReadURL done...mohaGetSemaphore.release done ");
                                }

                                DeviceInfo deviceInfo = findDevice(info);
                                if (null == deviceInfo) {
                                    if (Defaults.debugLog)
                                        Log.i(logTag, "Bluetooth :ReadDeviceInfo ReadDeviceInfo CheckCert ... ReadstrUrl fail:BluetoothDeviceHolderTemp null nCount" + nTry);
                                    bIsRead = false;

                                } else {
                                    if (deviceInfo.firmwareVersion != null) {
                                        // An empty string counts as read, as does one that starts
                                        // with http, so a device without such a string still
                                        // passes. Any other text causes another try.
                                        if (deviceInfo.firmwareVersion.length() == 0 || deviceInfo.firmwareVersion.indexOf("http") == 0) {
                                            bIsRead = true;
                                        } else {
                                            bIsRead = false;
                                            if (Defaults.debugLog)
                                                Log.e(logTag, "Bluetooth :ReadDeviceInfo CheckCert ... ReadstrUrl fail:" + deviceInfo.firmwareVersion + " nCount" + nTry);
                                        }
                                    } else {
                                        bIsRead = false;
                                        if (Defaults.debugLog)
                                            Log.i(logTag, "Bluetooth :ReadDeviceInfo CheckCert ... ReadstrUrl fail:null; nCount" + nTry);
                                    }
                                }
                                nTry++;
                            }
                        }

                        if (Defaults.debugLog)
                            Log.i(logTag, "Bluetooth :ReadDeviceInfo model name cp0...");
                        synchronized (BluetoothMultiCtrl.SEND_LOCK) {
                            if (Defaults.debugLog)
                                Log.i(logTag, "Bluetooth :ReadDeviceInfo model name cp1...");
                            int nTry = 0;
                            boolean bIsRead = false;
                            // The model name must be a non-empty printable ASCII value, and each
                            // wait here is bounded at 3 s. The pattern check runs after the empty
                            // check and can turn a true result back to false.
                            while (nTry < retryCount && !bIsRead) {
                                ackSemaphore = new Semaphore(0);
                                uiHandler.removeCallbacks(semaphoreReleaseTask);
                                uiHandler.postDelayed(semaphoreReleaseTask, 3000);
                                requestModelName(info);
                                try {
                                    if (Defaults.debugLog) {
                                        Log.i(logTag, "Bluetooth :ReadDeviceInfo ReadModeName...mohaGetSemaphore.acquire start");
                                    }
                                    ackSemaphore.acquire();
                                    if (Defaults.debugLog) {
                                        Log.i(logTag, "Bluetooth :ReadDeviceInfo ReadModeName...mohaGetSemaphore.acquire done");
                                    }
                                    uiHandler.removeCallbacks(semaphoreReleaseTask);
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    uiHandler.removeCallbacks(semaphoreReleaseTask);
                                    return;
                                }
                                DeviceInfo deviceInfo = findDevice(info);
                                if (null == deviceInfo) {
                                    if (Defaults.debugLog)
                                        Log.e(logTag, "Bluetooth :ReadDeviceInfo CheckCert ... modelname fail BluetoothDeviceHolderTemp null:" + nTry);
                                    bIsRead = false;
                                } else {
                                    if (deviceInfo.modelName != null) {
                                        if (deviceInfo.modelName.length() == 0) {
                                            if (Defaults.debugLog) {
                                                Log.e(logTag, "Bluetooth :ReadDeviceInfo CheckCert ... modelname fail:" + nTry);
                                            }
                                            bIsRead = false;
                                        } else {
                                            bIsRead = true;
                                        }
                                        if (deviceInfo.modelName.matches("[!-~]*")) {

                                        } else {
                                            bIsRead = false;
                                            if (Defaults.debugLog)
                                                Log.e(logTag, "Bluetooth :ReadDeviceInfo CheckCert ... modelname fail:" + nTry);
                                        }
                                    } else {
                                        bIsRead = false;
                                        if (Defaults.debugLog)
                                            Log.e(logTag, "Bluetooth :ReadDeviceInfo CheckCert ... modelname fail null:" + nTry);
                                    }
                                }
                                nTry++;
                            }
                        }
                        if (Defaults.debugLog)
                            Log.i(logTag, "Bluetooth :ReadDeviceInfo modelname done...");
                        if (Defaults.debugLog)
                            Log.i(logTag, "Bluetooth :ReadDeviceInfo ReadUUID cp0 ...");

                        synchronized (BluetoothMultiCtrl.SEND_LOCK) {
                            if (Defaults.debugLog)
                                Log.i(logTag, "Bluetooth :ReadDeviceInfo ReadUUID cp1 ...");
                            int nTry = 0;
                            boolean bIsRead = false;
                            // UUID tries wait up to 2 s. Any non-empty value is accepted, and an
                            // empty one passes only when it equals defaultUuid.
                            while (nTry < retryCount && !bIsRead) {
                                ackSemaphore = new Semaphore(0);
                                uiHandler.removeCallbacks(semaphoreReleaseTask);
                                uiHandler.postDelayed(semaphoreReleaseTask, 2000);
                                requestUuid(info);
                                try {
                                    if (Defaults.debugLog) {
                                        Log.i(logTag, "Bluetooth :ReadDeviceInfo ReadUUID...mohaGetSemaphore.acquire start");
                                    }
                                    ackSemaphore.acquire();
                                    if (Defaults.debugLog) {
                                        Log.i(logTag, "Bluetooth :ReadDeviceInfo ReadUUID...mohaGetSemaphore.acquire done");
                                    }
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    uiHandler.removeCallbacks(semaphoreReleaseTask);
                                    return;
                                }
                                DeviceInfo deviceInfo = findDevice(info);
                                if (null == deviceInfo) {
                                    if (Defaults.debugLog)
                                        Log.i(logTag, "Bluetooth :ReadDeviceInfo CheckCert ... strUUID fail:BluetoothDeviceHolderTemp=null;" + nTry);
                                    bIsRead = false;
                                } else {
                                    if (deviceInfo.uuid != null) {
                                        if (deviceInfo.uuid.length() != 0 || deviceInfo.uuid.equals(defaultUuid)) {
                                            bIsRead = true;
                                        } else {
                                            bIsRead = false;
                                            if (Defaults.debugLog)
                                                Log.e(logTag, "Bluetooth :RW ReadDeviceInfo CheckCert ... strUUID fail:" + nTry + "; error uuid=" + deviceInfo.uuid);
                                        }
                                    } else {
                                        bIsRead = false;
                                        if (Defaults.debugLog)
                                            Log.i(logTag, "Bluetooth :ReadDeviceInfo CheckCert ... strUUID fail:" + nTry);
                                    }
                                }
                                nTry++;
                            }
                        }

                        if (Defaults.debugLog)
                            Log.i(logTag, "Bluetooth :ReadDeviceInfo CheckCert ...");
                        // Certification judges the values just read, so a failure here repeats all
                        // three reads in the next round.
                        bIsVerified = checkCertificate(info);
                        ++nCount;
                    }
                    if (bIsVerified) {
                        int supportOBA = (findDevice(info).modelName.indexOf("oMass") == -1 ? 0 : 1) & 0;
                        if (supportOBA != 0) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            stopOutputInternal(info, false);
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        onDeviceInfoReady();
                    } else {
                        // On failure the error text comes from the app's string resources. The
                        // listener is told first, then the device is disconnected, and finally
                        // onDisconnected is reported.
                        listener.onConnectError(info.getAddress(), context.getString(StringRes.Bluetooth_connect_err));
                        if (Defaults.debugLog)
                            Log.i(logTag, "Bluetooth :ReadDeviceInfo DisConnectBluetooth...ReadDeviceInfo()");
                        disconnectDevice(findDevice(info));
                        listener.onDisconnected(info.getAddress());
                    }
                    // Reset when a run completes, so the next run's log counts start from zero.
                    readStartCount = 0;
                    readLockCount = 0;
                    readRunCount = 0;
                }
            });
            readDeviceThread.start();
        }
    }


    /**
     * Runs once a connected device is certified: starts the battery poll (190C) and refreshes the
     * device list.
     */
    void onDeviceInfoReady() {
        startBatteryScan();
        listener.onListChanged();
    }

    public void stopDeviceOutput(long deviceId) {
        stopDeviceOutputFlag(deviceId, true);
    }
    /**
     * flag is passed on as isRunning: true also sends a stop command, while false only clears
     * state, which is how setOutputType uses it before restarting.
     */
    public void stopDeviceOutputFlag(long deviceId, boolean flag) {
        DeviceInfo deviceInfo = findDeviceById(deviceId);
        if (null != deviceInfo) {
            setDeviceFlag(deviceInfo, flag);
        }
    }


    /**
     * Blocking form of stopOutputInternal. A caller off the main looper waits until the stop is
     * sent or about 200 ms pass.
     */
    public void stopOutputAndWait(BluetoothDevice info) {
        stopOutputInternal(info, true);
    }

    public void requestUuid(BluetoothDevice info) {
        if (!Defaults.enableVibrate) {
            receiveData = "";
            sentValue = "";
        }
        sendCommand(info, CMD_READ_UUID);
    }

    public void requestUrl(BluetoothDevice info) {
        if (!Defaults.enableVibrate) {
            receiveData = "";
            sentValue = "";
        }
        sendCommand(info, CMD_READ_STRING);
    }

    /**
     * Timed playback of the pattern text when recordMode is false. Each line is sent as one 190d
     * or 1905 setting and held for its OpTime; if its GapTime is positive, a stop and a pause
     * follow. The whole list repeats while running stays set.
     */
    private class UserPatternTask implements Runnable {
        public int pulseWidth;
        private long deviceId = -1L;
        private int baseLevel = 1;
        public int pulsePeriod;
        public int strength = 0;

        public UserPatternTask(long nDeviceID) {
            deviceId = nDeviceID;
        }

        /**
         * Called by setParam1905 after a live resend. pulseWidth and pulsePeriod are overwritten
         * again by the next line parsed in run.
         */
        public void setParams(int count, int width, int period) {
            pulseWidth = width;
            baseLevel = count;
            pulsePeriod = period;
        }

        public void run() {
            stopRequested = true;
            stopRequested = false;
            try {
                // The lines are split once here, so a later setPatternData call takes effect only
                // in a new task.
                DeviceInfo deviceInfo = findDeviceById(deviceId);

                deviceInfo.running = true;

                String[] lines = deviceInfo.lastData.split(";");
                int lineCount = lines.length;

                // stopRequested and running are checked only once per full pass over the lines. A
                // stop therefore ends playback after the current pass, unless an interrupt arrives
                // during one of the sleeps first.
                while (deviceInfo.running) {
                    if (stopRequested) break;
                    for (int i = 0; i < lineCount; ++i) {
                        // Each line starts again from the current base packetLenRx, so offsets do
                        // not build up across lines here, unlike in sendPatternTable.
                        int levelValue = (int) deviceInfo.packetLenRx;
                        String[] parts = lines[i].split(",");
                        // Field format: Period=<ms>,Width=<us>,<level change>,<x or
                        // s>,OpTime=<s>,GapTime=<s>. A fractional period such as 12.5ms is cut to
                        // 12. A line with fewer fields or non-numeric text throws, and the generic
                        // catch prints it, which ends playback.
                        pulsePeriod = (int) Double.parseDouble(parts[0].replace("Period=", "").replace("ms", ""));
                        pulseWidth = Integer.parseInt(parts[1].replace("Width=", "").replace("us", ""), 10);
                        strength = 0;

                        String mode = parts[2];
                        if (mode.indexOf("V=+") == 0) {
                            strength = Integer.parseInt(mode.substring(3, mode.length()).replace("v", ""));
                        } else if (mode.indexOf("V=-") == 0) {
                            strength = -Integer.parseInt(mode.substring(3, mode.length()).replace("v", ""));
                        } else if (mode.indexOf("+") == 0) {
                            strength = Integer.parseInt(mode.substring(1, mode.length()).replace("v", ""));
                        } else if (mode.indexOf("-") == 0) {
                            strength = -Integer.parseInt(mode.substring(1, mode.length()).replace("v", ""));
                        }

                        // Same level rule as sendPatternTable: an increase that would reach 100
                        // adds only 2, and a decrease stops at 0. Example: base 98 with +5 sends
                        // 100.
                        if (strength > 0) {
                            if ((strength + levelValue) >= 100) {
                                levelValue += 2;
                            } else {
                                levelValue += strength;
                            }
                        } else if (strength + levelValue <= 0) {
                            levelValue = 0;
                        } else {
                            levelValue += strength;
                        }

                        String directionCode = parts[3];
                        // A direction code of s gives 1, while x or anything else gives 0. It is
                        // stored in errorCount, the field the senders read as direction.
                        deviceInfo.errorCount = directionCode.equalsIgnoreCase("x") ? 0 : (directionCode.equalsIgnoreCase("s") ? 1 : 0);

                        double duration = Double.parseDouble(parts[4].replace("OpTime=", "").replace("s", ""));
                        double cooldown = Double.parseDouble(parts[5].replace("GapTime=", "").replace("s", ""));

                        if (Defaults.debugLog) {
                            Log.i(logTag, "Bluetooth :synchronized_syncObj. cp3 start ");
                        }
                        if (Defaults.dryRun) {

                            synchronized (sendLock) {
                                sendCmd190d(deviceInfo.device, levelValue, 0, pulsePeriod,
                                        pulseWidth, deviceInfo.errorCount);
                            }
                        } else {

                            synchronized (sendLock) {
                                if (deviceInfo.hasAlert) {
                                    sendCmd190d(deviceInfo.device, levelValue, 0, pulsePeriod,
                                            pulseWidth, deviceInfo.errorCount);
                                } else {
                                    // Devices without hasAlert get the table form, with
                                    // pulsePeriod as the period bytes and pulseWidth looked up in
                                    // indexTable.
                                    sendCmd1905Table(deviceInfo.device, levelValue, 0, pulsePeriod, pulseWidth);
                                }
                            }
                        }
                        if (Defaults.debugLog) {
                            Log.i(logTag, "Bluetooth :synchronized_syncObj. cp3 end ");
                        }

                        // OpTime is in seconds, so 1.5 sleeps 1500 ms. An interrupt during a sleep
                        // leaves the task through the InterruptedException handler.
                        if (duration > 0) {
                            Thread.sleep((long) (1000 * duration));
                        }
                        // The gap step sends the same stop forms as stopOutputInternal uses
                        // outside record mode, and the device then rests for GapTime seconds.
                        if (cooldown > 0) {
                            if (Defaults.debugLog) {
                                Log.i(logTag, "Bluetooth :synchronized_syncObj. cp4 start ");
                            }
                            synchronized (sendLock) {
                                if (Defaults.dryRun) {

                                    sendCmd190dDefault(deviceInfo.device, 0, 0, 0, 0);
                                } else {

                                    if (!deviceInfo.hasAlert) {
                                        sendCmd1905(deviceInfo.device, 0, 0, 0, 0);
                                    } else {
                                        sendCmd190dDefault(deviceInfo.device, 0, 0, 0, 0);
                                    }
                                }
                            }
                            if (Defaults.debugLog) {
                                Log.i(logTag, "Bluetooth :synchronized_syncObj. cp4 end ");
                            }
                            Thread.sleep((long) (1000 * cooldown));
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();

            }

        }
    }


    /**
     * Record-mode upload in a single pass with no loop. Every line goes out as a 190e packet under
     * sendLock, with a wait on setDataSemaphore after each, and a closing command then starts
     * playback on the device. fastMode picks mode-5 packets with count 0 and the 5/64 closing
     * packet; otherwise mode-3 packets carry a pulse count and the close is a 190e mode-1 start
     * with timeoutSec.
     */
    private class UserPatternVerTask implements Runnable {
        public int pulseWidth;
        private long deviceId = -1L;
        public int pulsePeriod;
        public int strength = 0;
        public boolean fastMode = false;

        public UserPatternVerTask(long nDeviceID) {
            deviceId = nDeviceID;
        }


        public void run() {
            stopRequested = true;
            if (Defaults.debugLog) {
                Log.i(logTag, "Bluetooth : sendCmd190e...runnableUserDefinePatternVerE start ");
            }
            stopRequested = false;
            try {
                DeviceInfo deviceInfo = findDeviceById(deviceId);

                int direction = 0;

                // Unlike UserPatternTask, direction stays local here and deviceInfo.errorCount is
                // left unchanged.
                String[] lines = deviceInfo.lastData.split(";");
                int lineCount = lines.length;
                // Kept set for the whole upload, so one sendPatternTable call made in the meantime
                // is dropped instead of sending the mode-4 table again after this upload.
                suppressNextSend = true;
                if (Defaults.debugLog) {
                    Log.i(logTag, "Bluetooth : sendCmd190e...runnableUserDefinePatternVerE start1;" + deviceInfo.device.getAddress());
                }
                if (Defaults.debugLog) {
                    Log.i(logTag, "Bluetooth :synchronized_syncObj. cp5 start ");
                }
                synchronized (sendLock) {
                    if (Defaults.debugLog) {
                        Log.i(logTag, "Bluetooth : sendCmd190e...runnableUserDefinePatternVerE start2");
                    }
                    for (int i = 0; i < lineCount; ++i) {
                        // Same per-line rule as UserPatternTask: the base packetLenRx plus the
                        // line's offset, +2 when the sum would reach 100, and a floor of 0.
                        int levelValue = (int) deviceInfo.packetLenRx;
                        String[] parts = lines[i].split(",");
                        pulsePeriod = (int) Double.parseDouble(parts[0].replace("Period=", "").replace("ms", ""));
                        pulseWidth = Integer.parseInt(parts[1].replace("Width=", "").replace("us", ""), 10);
                        strength = 0;

                        String mode = parts[2];
                        if (mode.indexOf("V=+") == 0) {
                            strength = Integer.parseInt(mode.substring(3, mode.length()).replace("v", ""));
                        } else if (mode.indexOf("V=-") == 0) {
                            strength = -Integer.parseInt(mode.substring(3, mode.length()).replace("v", ""));
                        } else if (mode.indexOf("+") == 0) {
                            strength = Integer.parseInt(mode.substring(1, mode.length()).replace("v", ""));
                        } else if (mode.indexOf("-") == 0) {
                            strength = -Integer.parseInt(mode.substring(1, mode.length()).replace("v", ""));
                        }

                        if (strength > 0) {
                            if ((strength + levelValue) >= 100) {
                                levelValue += 2;
                            } else {
                                levelValue += strength;
                            }
                        } else if (strength + levelValue <= 0) {
                            levelValue = 0;
                        } else {
                            levelValue += strength;
                        }

                        String directionCode = parts[3];
                        direction = directionCode.equalsIgnoreCase("x") ? 0 : (directionCode.equalsIgnoreCase("s") ? 1 : 0);

                        double duration = Double.parseDouble(parts[4].replace("OpTime=", "").replace("s", ""));
                        double cooldown = Double.parseDouble(parts[5].replace("GapTime=", "").replace("s", ""));

                        // Times are sent in tenths of a second, and the pulse count is OpTime
                        // divided by the period. Example: OpTime 2.5 s with Period 50 ms gives
                        // opTime 25 and a count of 2500/50 = 50. A zero period throws
                        // ArithmeticException, which ends the upload.
                        int opTime = (int) (duration * 10);
                        int gapTime = (int) (cooldown * 10);
                        int period = (int) (duration * 1000) / pulsePeriod;
                        setDataSemaphore = new Semaphore(0);
                        uiHandler.removeCallbacks(setDataTimeoutTask);
                        // enableSound shortens the timeout to 1000 ms and drops the 10 ms and 25
                        // ms pauses. Otherwise each packet gets 2000 ms and short gaps before and
                        // after sending.
                        if (Defaults.enableSound) {
                            uiHandler.postDelayed(setDataTimeoutTask, 1000L);
                        } else {
                            uiHandler.postDelayed(setDataTimeoutTask, 2000L);
                            Thread.sleep(10);
                        }
                        if (fastMode) {
                            // The line index i goes in the id byte, so the device receives the
                            // steps numbered from 0 in text order.
                            sendCmd190eFull(deviceInfo.device, 5, i, levelValue,
                                    0, pulsePeriod * 1000, pulseWidth, direction, opTime, gapTime);
                        } else {
                            sendCmd190eFull(deviceInfo.device, 3, i, levelValue,
                                    period, pulsePeriod * 1000, pulseWidth, direction, opTime, gapTime);
                        }
                        // Set as soon as the first packet is sent, before any acknowledgement, so
                        // startOutput and the stop paths treat the device as running during the
                        // upload.
                        deviceInfo.running = true;
                        if (!Defaults.enableSound) {
                            if (duration > 0) {
                                Thread.sleep(25);
                            }
                        }
                        if (Defaults.debugLog) {
                            Log.i(logTag, "Bluetooth : sendCmd190e...mohaSetDataSemaphore start");
                        }
                        try {
                            // Each packet waits for its release before the next is built. An
                            // exception is printed and the upload continues with the next line.
                            setDataSemaphore.acquire();
                        } catch (Exception ign) {
                            ign.printStackTrace();
                            if (Defaults.debugLog) {
                                Log.e(logTag, "Bluetooth : sendCmd190e...mohaSetDataSemaphore fail:" + ign.toString());
                            }
                        }
                        uiHandler.removeCallbacks(setDataTimeoutTask);


                        if (Defaults.debugLog) {
                            Log.i(logTag, "Bluetooth : sendCmd190e...mohaSetDataSemaphore done");
                        }

                    }
                    // The closing command reuses the setDataSemaphore left by the last line, with
                    // the timeout re-armed for it.
                    uiHandler.removeCallbacks(setDataTimeoutTask);
                    if (Defaults.enableSound) {
                        uiHandler.postDelayed(setDataTimeoutTask, 1000L);
                    } else {
                        uiHandler.postDelayed(setDataTimeoutTask, 2000L);
                    }
                    if (fastMode) {
                        sendCmd190eFull(deviceInfo.device, 5, 64, 0,
                                0, 0, 0, 0, 0, 0);
                    } else {
                        sendCmd190e(deviceInfo.device, 1, deviceInfo.timeoutSec);
                    }


                    if (Defaults.debugLog) {
                        Log.i(logTag, "Bluetooth : sendCmd190e...mohaSetDataSemaphore start");
                    }
                    try {
                        setDataSemaphore.acquire();
                    } catch (Exception ign) {
                        ign.printStackTrace();
                        if (Defaults.debugLog) {
                            Log.e(logTag, "Bluetooth : sendCmd190e...mohaSetDataSemaphore fail:" + ign.toString());
                        }
                    }
                    uiHandler.removeCallbacks(setDataTimeoutTask);
                    if (Defaults.debugLog) {
                        Log.i(logTag, "Bluetooth : sendCmd190e...mohaSetDataSemaphore done");
                    }

                    // Pause before clearing suppressNextSend and releasing sendLock: 20 ms with
                    // enableSound, 200 ms otherwise.
                    if (Defaults.enableSound) {
                        Thread.sleep(20);
                    } else {
                        Thread.sleep(200);
                    }
                    suppressNextSend = false;
                }
                if (Defaults.debugLog) {
                    Log.i(logTag, "Bluetooth :synchronized_syncObj. cp5 end ");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();

            }

        }
    }

    /**
     * After a 200 ms delay, resends the current strength every 3.5 s at period 10 and width 16. It
     * continues until running is cleared, stopRequested is set or the thread is interrupted.
     */
    private class SlowPatternTask implements Runnable {
        private long deviceId = -1L;

        public SlowPatternTask(long nDeviceID, int mode) {
            deviceId = nDeviceID;
        }

        public void run() {
            stopRequested = false;
            try {
                Thread.sleep(200);
                DeviceInfo deviceInfo = findDeviceById(deviceId);

                deviceInfo.running = true;

                while (deviceInfo.running) {
                    if (stopRequested) break;
                    // packetLenRx is read on every send, so a changed strength reaches the device
                    // within one 3.5 s cycle without restarting the task.
                    synchronized (BluetoothMultiCtrl.SEND_LOCK) {
                        if (Defaults.dryRun) {
                            sendCmd190d(deviceInfo.device, deviceInfo.packetLenRx, 0, 10, 16, deviceInfo.errorCount);
                        } else {
                            if (deviceInfo.hasAlert) {
                                sendCmd190d(deviceInfo.device, deviceInfo.packetLenRx, 0, 10, 16, deviceInfo.errorCount);
                            } else {
                                sendCmd1905Table(deviceInfo.device, deviceInfo.packetLenRx, 0, 10, 16);
                            }
                        }
                    }


                    Thread.sleep(3500);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeating 12 s cycle: 4.5 s at period 30, 1.5 s off, 4.5 s at period 50, 1.5 s off. Each
     * step runs under SEND_LOCK, and stopRequested is checked only at the top of each cycle.
     */
    private class PatternCycleTask implements Runnable {
        private long deviceId = -1L;

        public PatternCycleTask(long nDeviceID, int mode) {
            deviceId = nDeviceID;
        }

        public void run() {
            stopRequested = false;
            try {
                Thread.sleep(200);
                DeviceInfo deviceInfo = findDeviceById(deviceId);

                deviceInfo.running = true;

                // running and stopRequested are rechecked only once per 12 s cycle; an interrupt
                // is the way to end it mid-cycle.
                while (deviceInfo.running) {
                    if (stopRequested) return;
                    synchronized (BluetoothMultiCtrl.SEND_LOCK) {
                        if (Defaults.dryRun) {
                            sendCmd190d(deviceInfo.device, deviceInfo.packetLenRx, 0, 30, 16, deviceInfo.errorCount);
                        } else {
                            if (deviceInfo.hasAlert) {
                                sendCmd190d(deviceInfo.device, deviceInfo.packetLenRx, 0, 30, 16, deviceInfo.errorCount);
                            } else {
                                sendCmd1905Table(deviceInfo.device, deviceInfo.packetLenRx, 0, 30, 16);
                            }
                        }
                    }
                    Thread.sleep(4500);

                    // Off steps use the same stop forms as stopOutputInternal uses outside record
                    // mode.
                    synchronized (BluetoothMultiCtrl.SEND_LOCK) {
                        if (Defaults.dryRun) {

                            sendCmd190dDefault(deviceInfo.device, 0, 0, 0, 0);
                        } else {
                            if (!deviceInfo.hasAlert) {
                                sendCmd1905(deviceInfo.device, 0, 0, 0, 0);
                            } else {
                                sendCmd190dDefault(deviceInfo.device, 0, 0, 0, 0);
                            }
                        }
                    }
                    Thread.sleep(1500);
                    synchronized (BluetoothMultiCtrl.SEND_LOCK) {
                        if (Defaults.dryRun) {
                            sendCmd190d(deviceInfo.device, deviceInfo.packetLenRx, 135, 50, 16, deviceInfo.errorCount);
                        } else {
                            if (!deviceInfo.hasAlert) {
                                sendCmd1905Table(deviceInfo.device, deviceInfo.packetLenRx, 135, 50, 16);
                            } else {
                                sendCmd190d(deviceInfo.device, deviceInfo.packetLenRx, 135, 50, 16, deviceInfo.errorCount);
                            }
                        }
                    }

                    Thread.sleep(4500);

                    synchronized (BluetoothMultiCtrl.SEND_LOCK) {
                        if (Defaults.dryRun) {

                            sendCmd190dDefault(deviceInfo.device, 0, 0, 0, 0);
                        } else {
                            if (!deviceInfo.hasAlert) {
                                sendCmd1905(deviceInfo.device, 0, 0, 0, 0);
                            } else {
                                sendCmd190dDefault(deviceInfo.device, 0, 0, 0, 0);
                            }
                        }
                    }
                    Thread.sleep(1500);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Resends the current strength every second at period 1000 and width 16. The strength given at
     * construction is kept only for the log lines.
     */
    private class PoundPatternTask implements Runnable {
        long deviceId = -1L;
        private int level = 0;

        public PoundPatternTask(long nDeviceID, int strength) {
            deviceId = nDeviceID;
            level = strength;
        }

        public void run() {
            stopRequested = true;
            stopRequested = false;
            if (Defaults.debugLog) {
                Log.i(logTag, " runnablePoundPattern_begin(" + level + "," + level + ")");
            }
            try {
                Thread.sleep(200);
                DeviceInfo deviceInfo = findDeviceById(deviceId);

                deviceInfo.running = true;
                // The loop ends when running is cleared or stopRequested is set, each checked
                // before a send, or when an interrupt hits the one-second sleep.
                while (deviceInfo.running) {
                    if (stopRequested) break;
                    synchronized (BluetoothMultiCtrl.SEND_LOCK) {
                        if (Defaults.dryRun) {
                            sendCmd190d(deviceInfo.device, deviceInfo.packetLenRx, 0, 1000, 16, deviceInfo.errorCount);
                        } else {
                            if (!deviceInfo.hasAlert) {
                                sendCmd1905Table(deviceInfo.device, deviceInfo.packetLenRx, 0, 1000, 16);
                            } else {
                                sendCmd190d(deviceInfo.device, deviceInfo.packetLenRx, 0, 1000, 16, deviceInfo.errorCount);
                            }
                        }
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Defaults.debugLog) {
                Log.i(logTag, " runnablePoundPattern_end(" + level + ")");
            }

        }
    }
}
