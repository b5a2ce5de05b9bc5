/*
 * Collects device-information and user-behaviour records and writes them locally or uploads them.
 * `Defaults.allowRoaming` picks `DeviceInfoWriter` when set and `ohaAliyunOssCtrl` otherwise.
 * `recordDevInfo` builds a header once per file, queues key=value lines and flushes them on a
 * background `UploadTask` under `lock`. The flush can end in `sendDevInfo`, which closes the file
 * and resets `devInfo` and `devInfoFileName` so the next call starts a new one. `handleWebScript`
 * turns click strings into the `pattern`, `strength`, `freq` and `width` settings. `sendBehavior`
 * formats those settings into `behaviorLines`, which `sendUserBehavior` writes out later. The
 * constructor's location lookup replaces `locInfo` asynchronously, and the coordinate checks
 * throughout depend on it.
 */
package com.syvimex.oha_api.utility;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.API.ParamList;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.osc.othe.DeviceInfoWriter;
import com.syvimex.oha_api.osc.othe.ohaAliyunOssCtrl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DataLogManager {
    /**
     * Used for the files directory, the serial number and every writer call, including those made
     * from the background threads.
     */
    Context context;
    /**
     * Coordinates are held as strings, and "0" counts as unknown. `locateCity`'s callback swaps in
     * a whole new object, so reads made before the lookup finishes see the `AppPreferences`
     * values.
     */
    IpLocator.IpInfo locInfo;

    /**
     * Overwritten by every `recordDevInfo` call and handed to the upload task as its resend flag.
     */
    boolean forceUpload;
    /**
     * When true, device-info files go into a yyyyMMdd subfolder of device_info instead of
     * device_info itself. The constructor sets it to false.
     */
    boolean datedFolder;
    /**
     * Seeds the coordinates from `AppPreferences` before the asynchronous lookup starts. The first
     * pair of debug lines therefore shows the defaults of a fresh `IpInfo`.
     */
    public DataLogManager(Context context)  {
        this.context = context;
        locInfo = new IpLocator.IpInfo();
        if (Defaults.debugLog) {
            Log.i("DataLogManager", "DataLogManager init " + AppPreferences.lon + ";" + AppPreferences.lat);
            Log.i("DataLogManager", "DataLogManager init " + locInfo.longitude + ";" + locInfo.latitude);
        }
        locInfo.longitude = AppPreferences.lon;
        locInfo.latitude = AppPreferences.lat;
        locateCity();

        datedFolder = false;
    }
    /**
     * Static form of `prepareStorage`, for callers that have only a `Context`. Both take the same
     * branch on `allowRoaming`.
     */
    static public void initStorage(Context context)   {
        if (Defaults.allowRoaming)
            DeviceInfoWriter.sendOkDeviceInfoAsync(context);
        else
            ohaAliyunOssCtrl.uploadDeviceInfoDelayed(context);

    }
    public void prepareStorage() {
        if (Defaults.allowRoaming)
            DeviceInfoWriter.sendOkDeviceInfoAsync(context);
        else
            ohaAliyunOssCtrl.uploadDeviceInfoDelayed(context);
    }
    final SimpleDateFormat stampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Header text of the file that is currently open. Empty means no header yet, and that is the
     * only state in which `recordDevInfo` builds one. `sendDevInfo` empties it again.
     */
    public String devInfo = "";
     /**
      * Has the form android_<serial>_<BT|OTG>_<yyyyMMddHHmmss>.txt. Empty means no open file, and
      * `sendDevInfo` then does nothing.
      */
     String devInfoFileName = "";
    /**
     * Lines waiting to be flushed. Each flush works on a clone, and this list is cleared on the
     * caller's thread.
     */
    ArrayList<String> devInfoLines =  new ArrayList<String> ();
    // guards the upload of the collected device info lines
    byte[] lock = new byte[0];
    /**
     * Queues one line and, when allowed, writes the header and flushes the queue. `canSent` gates
     * the flush, `forceSend` lets a header be built even with unknown coordinates, and `forceSend`
     * also makes the flush close the file through `sendDevInfo`.
     */
    public void recordDevInfo(ParamList action, String btmac, String curMac, boolean addTime, boolean canSent, boolean forceSend) {
        forceUpload = forceSend;
        Calendar cal = Calendar.getInstance();

        String strLine;
        // With `addTime` the entry spans two lines: "Time=<yyyyMMddHHmmss.SSS>" and then
        // "<btmac>=<curMac>". If formatting throws, only the second line is queued.
        if (addTime) {
            try {
                strLine = String.format("Time=%s\n%s=%s\n", formatTime(cal.getTime()), btmac, curMac);
            } catch (Exception e) {
                e.printStackTrace();
                strLine = String.format("%s=%s\n", btmac, curMac);
            }
        }
        else
            strLine = String.format("%s=%s\n",btmac,curMac);
        // The line is queued before the null checks, so calls with a null action still build up
        // lines for a later flush.
        devInfoLines.add(strLine);
        if (action == null)
            return;
        if (locInfo == null)
            return;
        String currentDateFolderName = "";
        // A header is built only while `devInfo` is empty. That needs either `canSent` with both
        // coordinates other than "0", or `forceSend` whatever the coordinates are.
        if (( devInfo.length()==0 && canSent
                && locInfo.longitude.equals("0") == false
                && locInfo.latitude.equals("0") == false  )
                ||  (devInfo.length() == 0 &&forceSend) ) {
            // `minValue` 1 marks a Bluetooth link and any other value OTG. The tag ends up in the
            // file name.
            String strConType = (action.minValue == 1 ? "BT" : "OTG");
            String strUCI = "";
            String strUD = "";
            String strUS = "";
            // Units shorter than 16 characters leave all three fields empty. For example,
            // "0112345678901234" gives UCI "01", UD "1234" and US "5678901234".
            if (action.unit != null && action.unit.length() >= 16) {
                strUCI = action.unit.substring(0, 2);
                strUD = action.unit.substring(2, 6);
                strUS = action.unit.substring(6, 16);
            }

            String strPM ;
             strPM = Build.MANUFACTURER;
            // One key=value pair per line. Here `pvVersion` is a float, so its initial 0 prints as
            // "0.0".
            devInfo = "LON=" + locInfo.longitude + "\n" +
                    "LAT=" + locInfo.latitude + "\n" +
                    "MN=" + action.command + "\n" +
                    "URL=" + action.value + "\n" +
                    "FV=" + action.label + "\n" +
                    "UCI=0x" + strUCI + "\n" +
                    "UD=" + strUD + "\n" +
                    "US=" + strUS + "\n" +
                    "PM=" + strPM + "\n" +
                    "PPM=" + Build.MODEL + "\n" +
                    "PO=" + android.os.Build.VERSION.RELEASE + "\n"  +
                    "PV=" + pvVersion + "\n"+
                    "AV=" + AppPreferences.appVersion + "(LAT=" + AppPreferences.appVersionCode + ")\n";

            devInfoFileName = "android_" + DeviceUtils.getSerialNumber(context) +
                    "_" + strConType + "_" + stampFormat.format(cal.getTime()) + ".txt";
            if (Defaults.debugLog)
                Log.d(Defaults.logTag, "RecordDevInfo mStrDevInfo = " + devInfo );
            if (Defaults.debugLog)
                Log.d(Defaults.logTag, "RecordDevInfo mStrDevInfo mIpInfo.mstr_lon= " + locInfo.longitude );
            // The folder name is set only inside this branch. Flushes that do not build a header
            // therefore pass an empty `folderName` to the task.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            currentDateFolderName = dateFormat.format(cal.getTime());
            // Writes the header only if the file is not already present under the parent of the
            // files directory, with the final flag false.
            if (Defaults.allowRoaming) {
                if (datedFolder) {
                    {
                        boolean exist = DeviceInfoWriter.fileExists(context.getFilesDir().getParent() + "/" + "device_info"
                                + "/" + currentDateFolderName + "/" + devInfoFileName);
                        if (!exist)
                            DeviceInfoWriter.appendLogToFile(context, "device_info" + "/" + currentDateFolderName, devInfoFileName, devInfo, false);
                    }
                } else {
                    {
                        boolean exist = DeviceInfoWriter.fileExists(context.getFilesDir().getParent() + "/" + "device_info"
                                + "/"  + devInfoFileName);
                        if (!exist)
                            DeviceInfoWriter.appendLogToFile(context, "device_info" , devInfoFileName, devInfo, false);
                    }
                }
            } else {
                if (datedFolder) {
                    {
                        boolean exist = ohaAliyunOssCtrl.fileExists(context.getFilesDir().getParent() + "/" + "device_info"
                                + "/" + currentDateFolderName + "/" + devInfoFileName);
                        if (!exist)
                            ohaAliyunOssCtrl.writeAndUploadTextFileChecked(context, "device_info" + "/" + currentDateFolderName, devInfoFileName, devInfo, false);
                    }
                } else {
                    {
                        boolean exist = ohaAliyunOssCtrl.fileExists(context.getFilesDir().getParent() + "/" + "device_info"
                                + "/"  + devInfoFileName);
                        if (!exist)
                            ohaAliyunOssCtrl.writeAndUploadTextFileChecked(context, "device_info" , devInfoFileName, devInfo, false);
                    }
                }
            }
        }
        // Flushes only after a header exists. The task clones `devInfoLines` in its constructor,
        // before the thread starts, so clearing the list below does not touch the task's copy.
        if (canSent && devInfo.length() != 0) {
            try {
                // The first argument sets `forceSend` to true, and `forceUpload` becomes `resend`.
                // This follows the constructor's parameter order.
                new Thread(
                        new UploadTask(true, forceUpload, devInfoLines, currentDateFolderName) {
                            @Override
                            public void run() {
                                if (Defaults.debugLog)
                                    Log.d(Defaults.logTag, "RecordDevInfo lock begin");
                                // `lines` stays null when the clone in the constructor failed.
                                if (lines == null)
                                    return;
                                // Serialises flushes from successive calls so that their writes to
                                // the same file do not interleave.
                                synchronized (lock) {
                                    if (Defaults.debugLog)
                                        Log.d(Defaults.logTag, "RecordDevInfo lock end 1: " + devInfoFileName);
                                    // This local shadows the header field and holds only the
                                    // concatenated queued lines.
                                    String devInfo = "";
                                    int size = lines.size();
                                    if (size == 0) {
                                        if (Defaults.debugLog)
                                            Log.d(Defaults.logTag, "RecordDevInfo lock end 2: size = 0 ");
                                    } else {
                                        for (int i = 0; i < size; i++) {
                                            devInfo = devInfo + lines.get(i);
                                        }
                                        if (Defaults.debugLog)
                                            Log.d(Defaults.logTag, "RecordDevInfo lock end 2: " + devInfo);
                                        if (Defaults.allowRoaming) {
                                            if (datedFolder) {
                                                DeviceInfoWriter.appendLogToFile(context, "device_info" + "/" + folderName, devInfoFileName, devInfo, false);
                                            } else {
                                                DeviceInfoWriter.appendLogToFile(context, "device_info", devInfoFileName, devInfo, false);
                                            }
                                        } else {
                                            if (datedFolder) {
                                                ohaAliyunOssCtrl.writeAndUploadTextFileChecked(context, "device_info" + "/" + folderName, devInfoFileName, devInfo, false);
                                            } else {
                                                ohaAliyunOssCtrl.writeAndUploadTextFileChecked(context, "device_info", devInfoFileName, devInfo, false);
                                            }
                                        }
                                        lines.clear();
                                        // On resend the file is closed right after its lines are
                                        // written, in the same folder they went to.
                                        if (resend) {
                                            if (datedFolder) {
                                                sendDevInfo("device_info" + "/" + folderName);
                                            } else {
                                                sendDevInfo("device_info");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                ).start();
            } catch (Exception e)  {
                e.printStackTrace();
            }
            devInfoLines.clear();
        }
    }
    /**
     * Current massage settings. `sendBehavior` prints the numbers as two-digit fields.
     */
    String pattern = "2";
    int strength = 1;
    int freq = 1;
    int width = 1;

    /**
     * While true, every settings change records a new behaviour line at once.
     */
    public boolean oMassActive = false;
    /**
     * Chooses between the live settings and zeros in the lines `sendBehavior` writes.
     */
    public boolean patternEnabled = true;
    /**
     * In auto mode lines carry `freq`. In manual mode `freq` is written as 0 and `pattern` is
     * appended.
     */
    boolean autoMode = true;
    /**
     * Lines from `sendBehavior` waiting for `sendUserBehavior`.
     */
    ArrayList<String> behaviorLines = new ArrayList<String>();
    /**
     * Handles only commands starting with "oMass" or "&oMass". The checks run in order and the
     * first matching substring wins. The method returns null only for a null action and "OK"
     * otherwise, even when parsing throws, since the exception is only logged.
     */
    public String handleWebScript(ParamList action, int btnid, String strClickValue) {
        if (action== null) {
            return null;
        }
        try {
            if (action.command.indexOf("oMass") == 0 || action.command.indexOf("&oMass") == 0 ) {
                // Start changes flags only and records no line. The first line comes with the next
                // settings change.
                if (strClickValue.contains("//start")){
                    this.autoMode = false;
                    patternEnabled = true;
                    oMassActive = true;
                    return "OK";
                }
                // The line is recorded while `patternEnabled` is still true, so it carries the
                // last settings before they are zeroed. It is then flushed at once.
                if (strClickValue.contains("//pause_") || strClickValue.contains("//stop")) {
                    sendBehavior(false);
                    patternEnabled = false;
                    try {
                        sendUserBehavior(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oMassActive = false;
                    return "OK";
                }
                if (strClickValue.contains("//pattern_")) {
                    // "//pattern_3" splits into "//pattern" and "3". Any text after a second
                    // underscore is dropped.
                    String[] as = strClickValue.split("_");
                    if (as.length < 2)
                        return "OK";
                    pattern = as[1];
                    if (oMassActive) {
                        sendBehavior(false);
                    }
                    return "OK";
                }
                if (strClickValue.contains("//str_")) {
                    String[] as = strClickValue.split("_");
                    if (as.length < 2)
                        return "OK";
                    // A non-numeric value throws, is caught below, and leaves `strength`
                    // unchanged.
                    strength = Integer.parseInt(as[1]);
                    if (oMassActive) {
                        sendBehavior(false);
                    }
                    return "OK";
                }
                if (strClickValue.contains("//freq_")) {
                    String[]  as = strClickValue.split("_");
                    if (as.length < 2)
                        return "OK";
                    freq = Integer.parseInt(as[1]);
                    if (oMassActive) {
                        sendBehavior(false);
                    }
                    return "OK";
                }
                if (strClickValue.contains("//width_")) {
                    String[]  as = strClickValue.split("_");
                    if (as.length < 2)
                        return "OK";
                    width = Integer.parseInt(as[1]);
                    if (oMassActive) {
                        sendBehavior(false);
                    }
                    return "OK";
                }

                // Modes 1 and 3 select manual, and modes 0 and 2 select auto.
                if (strClickValue.contains("//opmode_1")) {
                    this.autoMode = false;
                    return "OK";
                }
                if (strClickValue.contains("//opmode_0") || strClickValue.contains("//opmode_2")) {
                    this.autoMode = true;
                    return "OK";
                }

                if (strClickValue.contains("//opmode_3")) {
                    this.autoMode = false;
                    return "OK";
                }

                if (strClickValue.contains("//param_")) {
                    String[] as = strClickValue.split("_");
                    // The message is split on every underscore. For example "//param_3_12.5_4"
                    // gives strength=3, freq=12 (the float is truncated) and width=4. If a later parse
                    // fails, the fields already assigned keep their new values.
                    if (as.length < 4)
                        return "OK";
                    strength = Integer.parseInt(as[1]);
                    freq = (int)Float.parseFloat(as[2]);
                    width = Integer.parseInt(as[3]);
                    if (oMassActive) {
                        sendBehavior(false);
                        return "OK";
                    }

                    return "OK";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError("RecordWebScriptData Exception:" + e.toString() + ";UrlClickInfo=" + strClickValue);

        }
        return "OK";
    }
    /**
     * Builds a new formatter on every call, so concurrent callers share no formatter state.
     */
    public String formatTime(Date date) {
        SimpleDateFormat  fmtTm = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
        return fmtTm.format(date);
    }
    /**
     * Returns false and records nothing if `locInfo` is null, if either coordinate is "0", or if
     * the parameter block is too wide.
     */
    public boolean sendBehavior(boolean bNik) {
        if (locInfo == null)
            return false;
        Calendar cal = Calendar.getInstance();
        String timeStr = stampFormat.format(cal.getTime());
        String strinfo;
        String mstr_lon = locInfo.longitude;
        String mstr_lat = locInfo.latitude;
        if (mstr_lon.equals("0") || mstr_lat.equals("0")) {
            if (Defaults.debugLog)
                Log.d("debug", "sentOmassBehavior error : lon and lat are null");
            return false;
        }
        // A 14-character timestamp plus four two-digit fields puts "LON" at index 22. For example,
        // freq 5, strength 3 and width 1 give "<stamp>05030102LON…". A value of 100 widens its
        // field to three digits, which moves LON to 23, and the line is rejected below.
        if (bNik) {
            if (oMassActive) {
                strinfo = timeStr + String.format("%02d%02d%02d%02dLON%sLAT%s\n", freq, strength, width, 2,   mstr_lon, mstr_lat);
            } else {
                strinfo = timeStr + String.format("%02d%02d%02d%02dLON%sLAT%s\n", 0, 0, 0, 2, mstr_lon, mstr_lat);
            }
        }
        else if (autoMode) {
            if (patternEnabled) {
                strinfo = timeStr + String.format("%02d%02d%02d%02dLON%sLAT%s\n", freq, strength, width, 2,   mstr_lon, mstr_lat);
            } else {
                strinfo = timeStr + String.format("%02d%02d%02d%02dLON%sLAT%s\n", 0, 0, 0, 2, mstr_lon, mstr_lat);
            }
        } else {
            if (patternEnabled) {
                strinfo = timeStr + String.format("%02d%02d%02d%02dLON%sLAT%sPattern%s\n", 0, strength, width, 2,  mstr_lon, mstr_lat, pattern);
            } else {
                strinfo = timeStr + String.format("%02d%02d%02d%02dLON%sLAT%sPattern%s\n", 0, 0, 0, 2,  mstr_lon, mstr_lat, pattern);
            }
        }
        // reject lines whose parameter block is wider than expected
        if (strinfo.indexOf("LON") > 22) {
            if (Defaults.debugLog)
                Log.d(Defaults.logTag, "strinfo: return " + strinfo );
            return false;
        }
        // The line is only stored here. Nothing is written until `sendUserBehavior` runs.
        behaviorLines.add(strinfo);
        return true;

    }

    /**
     * Looks up location asynchronously. The callback replaces `locInfo` with the lookup's result
     * and then, on its own thread, records a startup line and about a second later flushes it as a
     * separate startup file.
     */
    void locateCity() {
        IpLocator locator = new IpLocator();
        locator.init();
        locator.locateCityName(new IpLocator.IpInfoListener() {
            @Override
            public void onIpInfo(IpLocator.IpInfo ipInfo) {
                if (Defaults.debugLog)
                    Log.d(Defaults.logTag, "onStart:locateCityName_2 end :contry:" + ipInfo.country);
                locInfo = ipInfo;
                if (Defaults.debugLog) {
                    Log.i("DataLogManager", "DataLogManager onGetCityFinish " + AppPreferences.lon + ";" + AppPreferences.lat);
                    Log.i("DataLogManager", "DataLogManager onGetCityFinish " + locInfo.longitude + ";" + locInfo.latitude);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If the lookup returned "0" coordinates, this records nothing. The flush
                        // that follows still writes, because with `bnik` true even an empty batch
                        // goes out.
                        sendBehavior(true);
                        try {
                            Thread.sleep(1000);
                            sendUserBehavior(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();

            }

        });
    }

    /**
     * Snapshots the given list with a shallow clone at construction, so the caller can clear its
     * list as soon as the task exists. If the clone throws, for example on a null list, `lines`
     * stays null.
     */
    abstract public class UploadTask implements Runnable {
        protected boolean resend;
        protected boolean forceSend;
        ArrayList<String> lines=null;
        String folderName;
        public  UploadTask(boolean forceSend, ArrayList<String> lines) {
            this.forceSend = forceSend;

            try {
                this.lines = (ArrayList<String>) lines.clone();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public UploadTask(boolean forceSend, boolean resend, ArrayList<String> lines, String folderName) {
            this.folderName=folderName;
            this.forceSend = forceSend;
            this.resend = resend;
            try {
                this.lines = (ArrayList<String>) lines.clone();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    public void sendUserBehavior(final boolean bnik) {
        new Thread(new UploadTask(bnik, behaviorLines) {
            @Override
            public void run() {
                Calendar cal = Calendar.getInstance();
                String strInfo = "";
                int size = lines.size();
                if (bnik == false && size == 0) {
                    lines.clear();
                    return;
                } else {
                    for (int i = 0; i < size; i++) {
                        strInfo += lines.get(i);
                    }
                    lines.clear();
                }
                // The timestamp in the file name comes from `cal`, taken before the ten-second
                // wait, so it lags the actual write by that delay.
                String mstr_serialNumber = DeviceUtils.getSerialNumber(context);
                try {
                    Thread.sleep(1000 * 10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Startup batches use the _FF_NA_NA suffix and are written as a whole file.
                // Regular batches use _00_NA_NA and pass true as the last argument.
                if (Defaults.allowRoaming) {
                    if (bnik)
                        DeviceInfoWriter.writeFile(context,"UserBehavior", "android_" + mstr_serialNumber + "_"
                                + stampFormat.format(cal.getTime()) + "_FF_NA_NA.txt", strInfo);
                    else
                        DeviceInfoWriter.appendLog(context,"UserBehavior", "android_" + mstr_serialNumber + "_"
                                + stampFormat.format(cal.getTime()) + "_00_NA_NA.txt", strInfo, true);

                } else {
                    if (bnik)
                        ohaAliyunOssCtrl.uploadUserBehaviorFile(context, "UserBehavior" , "android_" + mstr_serialNumber + "_"
                                + stampFormat.format(cal.getTime()) + "_FF_NA_NA.txt", strInfo);
                    else
                        ohaAliyunOssCtrl.writeAndUploadTextFile(context, "UserBehavior" , "android_" + mstr_serialNumber + "_"
                                + stampFormat.format(cal.getTime()) + "_00_NA_NA.txt", strInfo, true);

                }
            }
        }).start();
        behaviorLines.clear();
    }


    /**
     * Uploads the whole device_info folder on a background thread. It clears `stopped` and keeps
     * the thread in `worker` so that `interruptWorker` can reach it.
     */
    public void sendFolderFiles() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Defaults.debugLog)
                    Log.i("DataLogManager", "onPause :SentFolderFiles cp1");
                    if (Defaults.allowRoaming)
                        DeviceInfoWriter.upload(context, "device_info");
                    else
                        ohaAliyunOssCtrl.uploadFolderFiles(context, "device_info");
                if (Defaults.debugLog)
                    Log.i("DataLogManager", "onPause :SentFolderFiles cp2");
            }
        });
            stopped = false;

            worker = null;
            // `t` is a new thread, so `isAlive` is false and the thread is started.
            if (!(worker = t).isAlive())
                worker.start();

    }

    /**
     * Closes the current device-info file. It clears the queued lines and the header so the next
     * `recordDevInfo` builds a new header and file name. Once `prepareBluetooth` has set
     * `stopped`, the name is dropped without a final write.
     */
    public void sendDevInfo(String folderName) {
        if (locInfo == null)
            return;
        if (devInfoFileName.equals(""))
            return;
        if (devInfoFileName.equals(""))
            return;
        devInfoLines.clear();
        devInfo = "";
        if (Defaults.debugLog)
            Log.d(Defaults.logTag, "RecordDevInfo lock sent: " + devInfoFileName + " : ");
        if (stopped) {
            devInfoFileName="";
            if (Defaults.debugLog)
                Log.d(Defaults.logTag, "RecordDevInfo lock sent return;: " + devInfoFileName + " : ");
            return;
        }
        // Writes no content and passes true as the last argument. This final call on the file
        // takes the place of the false used for every earlier write.
        if (Defaults.allowRoaming)
            DeviceInfoWriter.appendLogToFile(context, folderName, devInfoFileName, "", true);
        else {
            ohaAliyunOssCtrl.writeAndUploadTextFileChecked(context, folderName, devInfoFileName, "", true);
        }
        devInfoFileName = "";
    }

    /**
     * Interrupts only the thread last started by `sendFolderFiles`, and only while it runs.
     */
    public void interruptWorker() {
        Thread t = worker;
        if (null != t && t.isAlive()) {
            t.interrupt();
        }
    }
    /**
     * Set by `prepareBluetooth` and cleared by `sendFolderFiles`. While set, `sendDevInfo`
     * discards the file name.
     */
    boolean stopped = false;
    Thread worker = null;
    /**
     * Sets `stopped`. Once the `chkDoneSleepMode` preference is set, later calls skip the model
     * check.
     */
    public void prepareBluetooth() {
        stopped = true;
        if (!AppPreferences.chkDoneSleepMode) {
            AppPreferences.setChkDoneSleepMode(true);
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Matching is substring containment on the whitelist text. Manufacturer "asus" with
            // model "ASUS_T00N" matches because both strings occur in it.
            if ((modelWhiteList.contains(manufacturer) && modelWhiteList.contains(model))
            || (manufacturer.contains("ASUS") || manufacturer.contains("asus")
                    || manufacturer.contains("OPPO") || manufacturer.contains("oppo")))
                AppPreferences.setSleepMode(false);
        }
    }

    /**
     * Entries have the form manufacturer:model; and are matched by `contains`, not parsed.
     */
    String modelWhiteList = "asus:ASUS_T00N;\n" +
            "asus:ASUS_T00P;";

    /**
     * Written into the header as PV.
     */
    float pvVersion = 0;
}
