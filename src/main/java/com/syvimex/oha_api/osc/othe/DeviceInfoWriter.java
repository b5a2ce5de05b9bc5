/*
 * Writes app and device details or log text into files under the parent of the app's files
 * directory, then hands them to ohaAliyunOssCtrlNew when AppPreferences.inChina is set and to
 * ohaAzureCtrl otherwise. writeDeviceInfo and saveOnce write a marker file only once and skip
 * everything when that file already exists. The append methods add one line per call and forward
 * it only when isVerbose is true. The public write methods keep their Context and computed paths
 * in shared static fields that later calls overwrite. writeDeviceInfo and appendAndUpload hand the
 * whole job to ohaAliyunOssCtrl when Defaults.allowRoaming is false.
 */
package com.syvimex.oha_api.osc.othe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Build.VERSION;
import android.util.Log;

import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.utility.DebugLog;
import com.syvimex.oha_api.utility.DeviceUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DeviceInfoWriter {
    /**
     * Set only by writeFile, to the path of the file it last wrote; empty until then.
     */
    static String filePath = "";
    /**
     * Last Context passed to any writing method. The thread in sendOkDeviceInfoAsync reads this
     * field after its delay, so a call made in between changes which Context it uses.
     */
    static Context context;
    /**
     * Directory of the last appendLog call; logFilePath holds the file inside it.
     */
    static String dirPath = "";

    public DeviceInfoWriter() {
    }

    /**
     * Forwards the whole folder named bonderName for upload. An empty name returns before anything
     * changes, context included, and a null name throws NullPointerException from equals.
     */
    public static void upload(Context ctx, String bonderName) {
        if (bonderName.equals("")) {
            return;
        }
        context = ctx;
        if (AppPreferences.inChina) {
            ohaAliyunOssCtrlNew.uploadFolderFiles(ctx, bonderName);
        } else {
            ohaAzureCtrl.uploadFolderFiles(ctx, bonderName);
        }

    }

    /**
     * appendAndUpload keeps its directory and file in baseDirPath and logFile, appendLogToFile in
     * logDirPath and logPath, saveOnce in deviceFilePath and writeDeviceInfo in
     * deviceInfoFilePath; each method overwrites only its own fields.
     */
    static String baseDirPath = "";
    static String logFile;
    static String logFilePath;
    static String deviceFilePath = "";
    static String logDirPath = "";
    static String logPath;
    static String deviceInfoFilePath = "";

    /**
     * Builds version$manufacturer$model$release, stores it in a marker file named after the device
     * serial, and forwards it once. It returns the file name when it forwarded, and an empty
     * string when the marker already existed or could not be checked. The boolean is passed
     * through unchanged to the upload call.
     */
    public static String writeDeviceInfo(Context ctx, boolean v) {
        // With roaming disallowed, ohaAliyunOssCtrl owns the whole job, return value included, and
        // nothing below runs.
        if (!Defaults.allowRoaming) {
            return ohaAliyunOssCtrl.uploadNoOtgDeviceInfo(ctx, v);
        }
        context = ctx;
        String phoneModel = null;
        String androidVersion = null;

        try {
            // Flag 0 requests no extra package details; only versionName is read. If the lookup
            // fails, androidVersion stays null and the text below contains the word null in its
            // place.
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            androidVersion = pInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // For version 1.2, manufacturer Maker, model Model 7 and release 10 this gives
        // 1.2$Maker$Model 7$10; the spaces are kept in the file contents.
        String strModel = androidVersion + "$" + Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.VERSION.RELEASE;
        if (Defaults.debugLog) {
            Log.d("SentNotgDeviceInfo", "ohaLogCtrl.SentNotgDeviceInfo: ok" + strModel);
        }

        // Below API 9, phoneModel stays null, so the file name carries null where the serial would
        // be.
        if (VERSION.SDK_INT >= 9) {
            phoneModel = DeviceUtils.getSerialNumber(ctx);
            // In debug mode a timestamp-based test identity replaces the real one
            if (Defaults.debugLog) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("ddHHmmss");
                Date mDateTime = Calendar.getInstance().getTime();
                String mDatetime = dateFormatter.format(mDateTime);
                phoneModel = "test" + mDatetime;
                strModel = "test" + mDatetime + "$test$test" + mDatetime + "$" + mDatetime;
            }
        }

        // Continuing the example with serial S1, the name is android$S1$1.2$Maker$Model7$10.txt.
        // Only spaces are removed, so any other characters in the model pass into the file name.
        String fileName = "android$" + phoneModel + "$" + strModel.replace(" ", "") + ".txt";
        // getParent of the files directory is the app's own data directory, so the file sits
        // beside files rather than inside it.
        deviceInfoFilePath = ctx.getFilesDir().getParent() + "/" + fileName;
        if (Defaults.debugLog) {
            Log.d("SentNotgDeviceInfo", "ohaLogCtrl.SentNotgDeviceInfo: mstrFileNamePathNotgDevice=" + deviceInfoFilePath);
        }

        // The file's existence is the only record that this identity was already sent. A change in
        // version, model, release or serial gives a new name and a new upload.
        File firstUsed = new File(deviceInfoFilePath);

        try {
            if (firstUsed.exists()) {
                if (Defaults.debugLog) {
                    Log.e("SentNotgDeviceInfo", "ohaLogCtrl.SentNotgDeviceInfo: cp0");
                }

                return "";
            }
        } catch (Exception e) {
            if (Defaults.debugLog) {
                Log.e("SentNotgDeviceInfo", "ohaLogCtrl.SentNotgDeviceInfo: cp1" + e.toString());
            }

            return "";
        }

        try {
            // false overwrites the file. A write failure is only printed, and the upload below
            // still runs.
            FileWriter saveFile = new FileWriter(deviceInfoFilePath, false);
            BufferedWriter work = new BufferedWriter(saveFile);
            try {
                work.write(strModel);
                work.newLine();
            } finally {
                work.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (AppPreferences.inChina) {
            if (Defaults.debugLog) {
                Log.d("SentNotgDeviceInfo", "ohaLogCtrl.SentNotgDeviceInfo: mstrFileNamePathNotgDevice mbIsInChina = true");
            }

            ohaAliyunOssCtrlNew.uploadNotgDeviceInfo(ctx, v, deviceInfoFilePath, fileName);
        } else {
            if (Defaults.debugLog) {
                Log.d("SentNotgDeviceInfo", "ohaLogCtrl.SentNotgDeviceInfo: mstrFileNamePathNotgDevice mbIsInChina = false");
            }

            ohaAzureCtrl.uploadNotgDeviceInfo(ctx, v, deviceInfoFilePath, fileName);
        }

        return fileName;
    }

    /**
     * Same once-only pattern as writeDeviceInfo, for a caller-supplied file name and contents. The
     * return value is an empty string on every path, so callers cannot tell a skip from an upload.
     * The upload call receives the text itself rather than the local path.
     */
    public static String saveOnce(Context ctx, String fileName, String strModel) {
        context = ctx;
        deviceFilePath = ctx.getFilesDir().getParent() + "/" + fileName;
        DebugLog.logInfo("ohaLogCtrl.SentOkDeviceInfo: :mstrFileNamePathDevice=" + deviceFilePath);
        File firstUsed = new File(deviceFilePath);

        try {
            if (firstUsed.exists()) {
                DebugLog.logError("ohaLogCtrl.SentOkDeviceInfo: :firstUsed.exists return");
                return "";
            }
        } catch (Exception e) {
            DebugLog.logError("ohaLogCtrl.SentOkDeviceInfo: :firstUsed.exists return");
            return "";
        }

        try {
            FileWriter saveFile = new FileWriter(deviceFilePath, false);
            BufferedWriter work = new BufferedWriter(saveFile);
            try {
                work.write(strModel);
                work.newLine();
            } finally {
                work.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.logError("ohaLogCtrl.SentOkDeviceInfo: IOException:" + e.toString());
        }

        if (AppPreferences.inChina) {
            ohaAliyunOssCtrlNew.uploadOkDeviceInfo(ctx, fileName, strModel);
        } else {
            ohaAzureCtrl.uploadOkDeviceInfo(ctx, fileName, strModel);
        }

        return "";
    }

    /**
     * Returns at once. The work runs on a new thread that waits 10 seconds before reading the
     * version and device details, so the result depends on the static context at that moment.
     */
    public static void sendOkDeviceInfoAsync(Context ctx) {
        context = ctx;
        DebugLog.logInfo("SentOkDeviceInfo:cp0");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DebugLog.logInfo("SentOkDeviceInfo:cp0.0");

                try {
                    // An interrupted sleep is only printed; the thread carries on at once.
                    Thread.sleep(10000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                DebugLog.logInfo("SentOkDeviceInfo:cp0.1");
                String androidVersion = null;

                try {
                    PackageInfo pInfo = DeviceInfoWriter.context.getPackageManager().getPackageInfo(DeviceInfoWriter.context.getPackageName(), 0);
                    androidVersion = pInfo.versionName;
                    // Keeps the text before the first space, so 2.3 beta becomes 2.3. A space at
                    // position 0 is not trimmed, because pos must be greater than 0.
                    int pos = androidVersion.indexOf(" ");
                    if (pos > 0) {
                        androidVersion = androidVersion.substring(0, pos);
                    }
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                    DebugLog.logError("SentOkDeviceInfo: NameNotFoundException=" + e.toString());
                }

                DebugLog.logInfo("SentOkDeviceInfo:cp1");
                String strInfo = androidVersion + "$" + Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.VERSION.RELEASE;
                String strInfoNew = strInfo.replace(" ", "");
                String phoneModel = DeviceUtils.getSerialNumber(DeviceInfoWriter.context);
                DebugLog.logInfo("SentOkDeviceInfo:cp2.0 :App_Settings.mStrSentOkDeviceInfo=" + AppPreferences.sentOkDeviceInfo);
                DebugLog.logInfo("SentOkDeviceInfo:cp2.1 :strInfo=" + strInfo);
                // The comparison uses the text with spaces, while the file name uses the spaceless
                // form. When the info equals AppPreferences.sentOkDeviceInfo, nothing is written;
                // otherwise saveOnce still skips if the marker file exists.
                if (AppPreferences.sentOkDeviceInfo.equals(strInfo)) {
                    DebugLog.logError("SentOkDeviceInfo:cp2.1 :strInfo=equals");
                } else {
                    DeviceInfoWriter.saveOnce(DeviceInfoWriter.context, "android$" + phoneModel + "$" + strInfoNew + ".txt", strInfo);
                }
            }
        });
        thread.start();
    }

    /**
     * Appends actionString as one line to bName/fName under the app data directory. It returns
     * null for an empty fName, fName when isVerbose is false, and otherwise whatever the regional
     * writeTextFile returns.
     */
    public static String appendLog(Context ctx, String bName, String fName, String actionString, boolean isVerbose) {
        if (fName.equals("")) {
            return null;
        }
        context = ctx;

        try {
            dirPath = ctx.getFilesDir().getParent() + "/" + bName;
            logFilePath = dirPath + "/" + fName;
            // ensureDirectory makes only a single level, which is enough when bName is one name
            // under the app data directory. If bName has nested parts that do not exist,
            // FileWriter fails, and the IOException is only printed.
            ensureDirectory(dirPath);
            // true opens the file in append mode, so repeated calls build it up line by line.
            FileWriter saveFile = new FileWriter(logFilePath, true);
            BufferedWriter work = new BufferedWriter(saveFile);
            try {
                work.append(actionString);
                work.newLine();
            } finally {
                work.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!isVerbose) {
            return fName;
        } else {
            return AppPreferences.inChina ? ohaAliyunOssCtrlNew.writeTextFile(ctx, bName, fName, actionString, isVerbose) : ohaAzureCtrl.writeTextFile(ctx, bName, fName, actionString, isVerbose);
        }
    }

    /**
     * Same local append as appendLog, but with its own path fields. Any Exception is caught, and
     * the verbose path goes to writeTextFileStrict or writeTextFileNew.
     */
    public static String appendLogToFile(Context ctx, String bName, String fName, String actionString, boolean isVerbose) {
        if (fName.equals("")) {
            return null;
        }
        context = ctx;

        try {
            logDirPath = ctx.getFilesDir().getParent() + "/" + bName;
            logPath = logDirPath + "/" + fName;
            ensureDirectory(logDirPath);
            FileWriter saveFile = new FileWriter(logPath, true);
            BufferedWriter work = new BufferedWriter(saveFile);
            try {
                work.append(actionString);
                work.newLine();
            } finally {
                work.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!isVerbose) {
            return fName;
        } else {
            return AppPreferences.inChina ? ohaAliyunOssCtrlNew.writeTextFileStrict(ctx, bName, fName, actionString, isVerbose) : ohaAzureCtrl.writeTextFileNew(ctx, bName, fName, actionString, isVerbose);
        }
    }

    /**
     * Unlike the other append methods, a verbose call here ignores the regional writer's result
     * and always returns fName.
     */
    public static String appendAndUpload(Context ctx, String bName, String fName, String actionString, boolean isVerbose) {
        if (fName.equals("")) {
            return null;
        }
        // With roaming disallowed, ohaAliyunOssCtrl both writes and forwards, and its result is
        // returned as is.
        if (!Defaults.allowRoaming) {
            return ohaAliyunOssCtrl.writeAndUploadTextFileQuietly(ctx, bName, fName, actionString, isVerbose);
        } else {
            context = ctx;

            try {
                baseDirPath = ctx.getFilesDir().getParent() + "/" + bName;
                logFile = baseDirPath + "/" + fName;
                ensureDirectory(baseDirPath);
                FileWriter saveFile = new FileWriter(logFile, true);
                BufferedWriter work = new BufferedWriter(saveFile);
                try {
                    work.append(actionString);
                    work.newLine();
                } finally {
                    work.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!isVerbose) {
                return fName;
            } else if (AppPreferences.inChina) {
                ohaAliyunOssCtrlNew.writeTextFileLenient(ctx, bName, fName, actionString, isVerbose);
                return fName;
            } else {
                ohaAzureCtrl.writeTextFileNonDev(ctx, bName, fName, actionString, isVerbose);
                return fName;
            }
        }
    }

    /**
     * Uses mkdir rather than mkdirs and ignores its result, so a missing parent leaves the folder
     * absent with no error raised here.
     */
    public static void ensureDirectory(String folder) {
        File folderFile = new File(folder);
        if (!folderFile.exists()) {
            folderFile.mkdir();
        }

    }

    public static boolean fileExists(String path) {
        return (new File(path)).exists();
    }

    /**
     * Overwrites bName/fName with actionString, records the path in filePath and in the regional
     * class's iniFilePath, then calls uploadIniFile. It always returns fName, even if writing
     * failed.
     */
    public static String writeFile(Context ctx, String bName, String fName, String actionString) {
        context = ctx;

        try {
            // getParentFile returns a File, whose string form is its path, so this joins paths the
            // same way as the getParent calls elsewhere.
            String appDirectory = ctx.getFilesDir().getParentFile() + "/" + bName;
            ensureDirectory(appDirectory);
            File myFile = new File(appDirectory, fName);
            // filePath is set before the write, so it holds the path even if writing fails.
            filePath = myFile.getPath();
            FileWriter saveFile = new FileWriter(filePath, false);
            BufferedWriter work = new BufferedWriter(saveFile);
            try {
                work.write(actionString);
                work.newLine();
            } finally {
                work.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (AppPreferences.inChina) {
            // iniFilePath is assigned before uploadIniFile, so the path is already in place when
            // that call runs.
            ohaAliyunOssCtrlNew.iniFilePath = filePath;
            ohaAliyunOssCtrlNew.uploadIniFile(ctx, bName, fName, actionString);
        } else {
            ohaAzureCtrl.iniFilePath = filePath;
            ohaAzureCtrl.uploadIniFile(ctx, bName, fName, actionString);
        }

        return fName;
    }
}
