package com.syvimex.oha_api.osc.othe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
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

/**
 * The writer used while Defaults.allowRoaming is off: the same files as DeviceInfoWriter, in the
 * parent of the files directory, always uploaded through Aliyun OSS (ohaAliyunOssCtrlNew) whatever
 * AppPreferences.inChina says. All members are static; each call replaces the stored context.
 */
public class ohaAliyunOssCtrl {
    static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    /**
     * Writes android$<serial>$<version>$<maker>$<model>$<release>.txt once and uploads it to the
     * fail-device folder chosen by v (true: without OTG, false: OTG non-host). Returns the file
     * name, or "" when the file already exists.
     */
    public static String uploadNoOtgDeviceInfo(Context ctx, boolean v) {
        context = ctx;
        String phoneModel;
        String androidVersion = null;

        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            androidVersion = pInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        String strModel = androidVersion + "$" + Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.VERSION.RELEASE;
        phoneModel = DeviceUtils.getSerialNumber(ctx);
        // In debug mode a timestamp-based test identity replaces the real one, as in DeviceInfoWriter
        if (Defaults.debugLog) {
            String mDatetime = new SimpleDateFormat("ddHHmmss").format(Calendar.getInstance().getTime());
            phoneModel = "test" + mDatetime;
            strModel = "test" + mDatetime + "$test$test" + mDatetime + "$" + mDatetime;
        }

        String fileName = "android$" + phoneModel + "$" + strModel.replace(" ", "") + ".txt";
        String path = ctx.getFilesDir().getParent() + "/" + fileName;
        if (fileExists(path)) {
            DebugLog.logError("ohaAliyunOssCtrl.uploadNoOtgDeviceInfo: exists " + path);
            return "";
        }
        writeText(path, strModel, false);
        ohaAliyunOssCtrlNew.uploadNotgDeviceInfo(ctx, v, path, fileName);
        return fileName;
    }

    /**
     * Returns at once. After 10 seconds a new thread writes and uploads the OK-device file, unless
     * AppPreferences.sentOkDeviceInfo already holds this device's info string.
     */
    public static void uploadDeviceInfoDelayed(Context ctx) {
        context = ctx;
        DebugLog.logInfo("ohaAliyunOssCtrl.uploadDeviceInfoDelayed:cp0");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String androidVersion = null;
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    androidVersion = pInfo.versionName;
                    int pos = androidVersion.indexOf(" ");
                    if (pos > 0) {
                        androidVersion = androidVersion.substring(0, pos);
                    }
                } catch (NameNotFoundException e) {
                    DebugLog.logError("ohaAliyunOssCtrl.uploadDeviceInfoDelayed: " + e.toString());
                }

                String strInfo = androidVersion + "$" + Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.VERSION.RELEASE;
                String phoneModel = DeviceUtils.getSerialNumber(context);
                if (AppPreferences.sentOkDeviceInfo.equals(strInfo)) {
                    DebugLog.logError("ohaAliyunOssCtrl.uploadDeviceInfoDelayed: already sent");
                    return;
                }
                String fileName = "android$" + phoneModel + "$" + strInfo.replace(" ", "") + ".txt";
                String path = context.getFilesDir().getParent() + "/" + fileName;
                if (fileExists(path)) {
                    DebugLog.logError("ohaAliyunOssCtrl.uploadDeviceInfoDelayed: exists " + path);
                    return;
                }
                writeText(path, strInfo, false);
                ohaAliyunOssCtrlNew.uploadOkDeviceInfo(context, fileName, strInfo);
            }
        }).start();
    }

    public static boolean fileExists(String path) {
        return (new File(path)).exists();
    }

    /**
     * Appends actionString as one line to <files parent>/bName/fName. When isVerbose, the file is
     * uploaded under bName/<today>/fName and deleted only if the upload succeeded.
     */
    public static String writeAndUploadTextFileChecked(Context ctx, String bName, String fName, String actionString, boolean isVerbose) {
        if (fName.equals("")) {
            return null;
        }
        appendLine(ctx, bName, fName, actionString);
        return isVerbose ? ohaAliyunOssCtrlNew.writeTextFileStrict(ctx, bName, fName, actionString, true) : fName;
    }

    /**
     * Same append; when isVerbose the file is uploaded and then deleted whatever the outcome.
     */
    public static String writeAndUploadTextFile(Context ctx, String bName, String fName, String actionString, boolean isVerbose) {
        if (fName.equals("")) {
            return null;
        }
        appendLine(ctx, bName, fName, actionString);
        return isVerbose ? ohaAliyunOssCtrlNew.writeTextFile(ctx, bName, fName, actionString, true) : fName;
    }

    /**
     * Same append; upload errors are ignored and fName is always returned.
     */
    public static String writeAndUploadTextFileQuietly(Context ctx, String bName, String fName, String actionString, boolean isVerbose) {
        if (fName.equals("")) {
            return null;
        }
        appendLine(ctx, bName, fName, actionString);
        if (isVerbose) {
            ohaAliyunOssCtrlNew.writeTextFileLenient(ctx, bName, fName, actionString, true);
        }
        return fName;
    }

    /**
     * Overwrites <files parent>/bName/fName with actionString and uploads it at once under
     * UserBehavior/<today>/fName.
     */
    public static String uploadUserBehaviorFile(Context ctx, String bName, String fName, String actionString) {
        context = ctx;
        String appDirectory = ctx.getFilesDir().getParent() + "/" + bName;
        DeviceInfoWriter.ensureDirectory(appDirectory);
        String filePath = new File(appDirectory, fName).getPath();
        writeText(filePath, actionString, false);
        ohaAliyunOssCtrlNew.iniFilePath = filePath;
        ohaAliyunOssCtrlNew.uploadIniFile(ctx, bName, fName, actionString);
        return fName;
    }

    /**
     * Uploads up to five files of <files parent>/bonderName; an empty name does nothing.
     */
    public static void uploadFolderFiles(Context ctx, String bonderName) {
        if (bonderName.equals("")) {
            return;
        }
        context = ctx;
        ohaAliyunOssCtrlNew.uploadFolderFiles(ctx, bonderName);
    }

    static void appendLine(Context ctx, String bName, String fName, String actionString) {
        context = ctx;
        String dirPath = ctx.getFilesDir().getParent() + "/" + bName;
        DeviceInfoWriter.ensureDirectory(dirPath);
        writeText(dirPath + "/" + fName, actionString, true);
    }

    static void writeText(String path, String text, boolean append) {
        try {
            BufferedWriter work = new BufferedWriter(new FileWriter(path, append));
            try {
                work.write(text);
                work.newLine();
            } finally {
                work.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (Defaults.debugLog) {
                Log.e("ohaAliyunOssCtrl", "write " + path + ": " + e.toString());
            }
        }
    }
}
