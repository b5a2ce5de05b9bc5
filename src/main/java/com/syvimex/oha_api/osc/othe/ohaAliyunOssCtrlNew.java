/*
 * Uploads local files from the app's data directory to one fixed object-storage bucket through a
 * single lazily built OSS client, then deletes the local copies. Each upload method stores the
 * caller's Context in a static field before it may build the client, so initOss runs with a
 * Context set, and the client is then shared by all later calls. Object keys join a
 * caller-supplied folder, often a yyyyMMdd folder from the device clock, and a file name. The
 * methods differ mainly on upload failure: most still delete the local file, while
 * writeTextFileStrict and uploadFolderFiles keep it for a later attempt.
 */
package com.syvimex.oha_api.osc.othe;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.utility.DroidShellCtrl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ohaAliyunOssCtrlNew {
    /**
     * Assigned only by initOss, and only while null, so it is built once and never rebuilt; later
     * changes to the timeout fields do not reach it.
     */
    private static OSS ossClient;

    /**
     * Overwritten by every call that gets past its input checks; initOss reads it, so it must be
     * set before initOss runs.
     */
    static Context context;
    /**
     * The endpoint and key pair come from these native methods; initOss calls
     * DroidShellCtrl.loadLib before reading them.
     */
    private static native String getSecretId();
    private static native String getKeyId();
    private static native String getEndPoint();

    /**
     * Seconds; initOss multiplies by 1000 because ClientConfiguration takes milliseconds, so 3
     * becomes 3000 ms.
     */
    static int connectTimeout = 3;
    static int socketTimeout = 3;
    static String iniFilePath = "";

    /**
     * Scratch paths per method: the D pair is set by writeTextFile, E by writeTextFileStrict and F
     * by writeTextFileLenient, so each method overwrites only its own pair.
     */
    static String textDirD = "";
    static String textDirF = "";
    static String textFilePathD;
    static String textFilePathF;
    /**
     * Set by uploadOkDeviceInfo to the file it uploads and then deletes.
     */
    static String otgFilePath = "";


    static String textDirE = "";
    static String textFilePathE;

    /**
     * Set by uploadNotgDeviceInfo from its strFileNamePath argument.
     */
    static String notgFilePath = "";

    /**
     * Builds the shared client with the native endpoint and key pair, at most 5 concurrent
     * requests and 2 retries after an error. It passes the application Context so the client does
     * not keep the caller's own Context alive.
     */
    private static void initOss() {
        DroidShellCtrl.loadLib(context, "SecurityAPI");
        String endpoint=getEndPoint();
        String test_accessKeyId = getKeyId();
        String test_secretKeyId =getSecretId();
        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(test_accessKeyId, test_secretKeyId);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(connectTimeout * 1000);
        conf.setSocketTimeout(socketTimeout * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        ossClient = new OSSClient(context.getApplicationContext(), endpoint, credentialProvider, conf);
    }
    /**
     * Uploads the file at the static iniFilePath under UserBehavior/<yyyyMMdd>/strJson. It then
     * deletes that local file whether or not the upload worked, and returns strJson unchanged.
     */
    public static String uploadIniFile(Context c, String dir, String strJson, String Key) {
        context = c;
        if (ossClient == null) {
            if (Defaults.debugLog) {

                Log.d("sentIniFileToServer", "sentIniFileToServer initOss start ");
            }
            initOss();
            if (Defaults.debugLog) {

                Log.d("sentIniFileToServer", "sentIniFileToServer initOss start end");
            }
        }
        String ossDir = "UserBehavior";
        // The eight-digit day comes from the device clock in its default time zone, so two calls
        // either side of local midnight land in different folders.
        String strFolder = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
        // 创建上传请求
        PutObjectRequest put = new PutObjectRequest("omass-data2",ossDir + "/" + strFolder + "/"+strJson, iniFilePath);

        try {
            // putObject blocks until the upload ends; client and service failures are caught and
            // logged, so they still reach the delete below.
            PutObjectResult putResult = ossClient.putObject(put);
            if (Defaults.debugLog) {

                Log.d("PutObject", "sentIniFileToServer:UploadSuccess"+iniFilePath);
                Log.d("ETag", "sentIniFileToServer:" + putResult.getETag());
                Log.d("RequestId", "sentIniFileToServer:" + putResult.getRequestId());

            }
        } catch (ClientException e) {
            // Request exception
            e.printStackTrace();
        } catch (ServiceException serviceException) {
            // Service exception
            Log.e("RequestId", "WriteTextFile:" + serviceException.getRequestId());
            Log.e("ErrorCode", "WriteTextFile:" + serviceException.getErrorCode());
            Log.e("HostId", "WriteTextFile:" + serviceException.getHostId());
            Log.e("RawMessage", "WriteTextFile:" + serviceException.getRawMessage());
            serviceException.printStackTrace();
        }
        // 判断是否删除成功，没有删除也只能放着
        boolean blnResult=(new File(iniFilePath)).delete();
        if (Defaults.debugLog) {
            Log.d("test", blnResult ? "sentIniFileToServer:" + String.format("delete file:%s = ok", "onFailure") : "sentIniFileToServer:" + String.format("delete file:%s = nok", "onFailure"));

        }
        return strJson;
    }
    /**
     * Uploads strFileNamePath and returns strUploadServer. Blnhost true picks the WithoutOtg
     * prefix and false the WithOtgNonHost one. Both prefixes end in a slash, so strUploadServer is
     * appended directly: false and "a.txt" give Android_Fail_Device_WithOtgNonHost/a.txt.
     */
    public static String uploadNotgDeviceInfo(Context c, boolean Blnhost, String strFileNamePath,String strUploadServer) {
        context = c;
        if (ossClient == null) {
            initOss();
        }
        String ossDir = "Android_Fail_Device_WithOtgNonHost/";
        notgFilePath=strFileNamePath;
        if(Blnhost){
            ossDir = "Android_Fail_Device_WithoutOtg/";
        }
        // 创建上传请求
        PutObjectRequest put = new PutObjectRequest("omass-data2",ossDir + strUploadServer, notgFilePath);

        try {
            if (Defaults.debugLog) {

                Log.d("PutObject", "ohaAliyunOssCtrlNew.SentNotgDeviceInfo:start mstrFileNamePathNotgDevice="+notgFilePath);
                Log.d("ETag", "ohaAliyunOssCtrlNew.SentNotgDeviceInfo: strOSSPagh=" + ossDir);
            }
            PutObjectResult putResult = ossClient.putObject(put);
            if (Defaults.debugLog) {

                Log.d("PutObject", "ohaAliyunOssCtrlNew.SentNotgDeviceInfo:UploadSuccess");
                Log.d("ETag", "ohaAliyunOssCtrlNew.SentNotgDeviceInfo:" + putResult.getETag());
                Log.d("RequestId", "ohaAliyunOssCtrlNew.SentNotgDeviceInfo:" + putResult.getRequestId());
            }
        } catch (ClientException e) {
            // Request exception
            Log.e("RequestId", "ohaAliyunOssCtrlNew.SentNotgDeviceInfo:"+e.toString());
            e.printStackTrace();
        } catch (ServiceException serviceException) {
            // Service exception
            Log.e("RequestId", "ohaAliyunOssCtrlNew.SentNotgDeviceInfo:"+serviceException.getRequestId());
            Log.e("ErrorCode", "ohaAliyunOssCtrlNew.SentNotgDeviceInfo:"+serviceException.getErrorCode());
            Log.e("HostId", "ohaAliyunOssCtrlNew.SentNotgDeviceInfo:"+serviceException.getHostId());
            Log.e("RawMessage", "ohaAliyunOssCtrlNew.SentNotgDeviceInfo:"+serviceException.getRawMessage());
            serviceException.printStackTrace();
        }
        // 判断是否删除成功，没有删除也只能放着
        boolean blnResult=(new File(notgFilePath)).delete();
        if (Defaults.debugLog) {
            Log.d("test", blnResult?"ohaAliyunOssCtrlNew.SentNotgDeviceInfo:"+String.format("delete file:%s = ok",  "onFailure"):"ohaAliyunOssCtrlNew.SentNotgDeviceInfo:"+String.format("delete file:%s = nok",  "onFailure"));
        }

        return strUploadServer;
    }


    /**
     * Uploads the file named key in the app data directory to AndroidOkDevice_otg/key. It deletes
     * the local file afterwards and always returns an empty string.
     */
    public static String uploadOkDeviceInfo(Context c, String key, String DeviceID) {
        context = c;
        if (ossClient == null) {
            initOss();
        }

        // getFilesDir().getParent() is the app's own data directory, one level above files/. key
        // is joined to it as a relative name.
        otgFilePath=context.getFilesDir().getParent() + "/" + key;
        // 创建上传请求
        PutObjectRequest put = new PutObjectRequest("omass-data2","AndroidOkDevice_otg/" + key, otgFilePath);
        try {
            PutObjectResult putResult = ossClient.putObject(put);
            if (Defaults.debugLog) {

                Log.d("PutObject", "ohaAliyunOssCtrlNew.SentOkDeviceInfo:UploadSuccess");
                Log.d("ETag", "ohaAliyunOssCtrlNew.SentOkDeviceInfo:" + putResult.getETag());
                Log.d("RequestId", "ohaAliyunOssCtrlNew.SentOkDeviceInfo:" + putResult.getRequestId());

            }
            // Reached only when putObject returns without throwing, so DeviceID is recorded only
            // for a completed upload; the file is deleted either way below.
            AppPreferences.setSentOkDeviceInfo(DeviceID);
        } catch (ClientException e) {
            // Request exception
            e.printStackTrace();
        } catch (ServiceException serviceException) {
            // Service exception
            Log.e("RequestId", "ohaAliyunOssCtrlNew.SentOkDeviceInfo:" + serviceException.getRequestId());
            Log.e("ErrorCode", "ohaAliyunOssCtrlNew.SentOkDeviceInfo:" + serviceException.getErrorCode());
            Log.e("HostId", "ohaAliyunOssCtrlNew.SentOkDeviceInfo:" + serviceException.getHostId());
            Log.e("RawMessage", "ohaAliyunOssCtrlNew.SentOkDeviceInfo:" + serviceException.getRawMessage());
            serviceException.printStackTrace();
        }
        // 判断是否删除成功，没有删除也只能放着
        boolean blnResult=(new File(otgFilePath)).delete();
        if (Defaults.debugLog) {

            Log.d("test", blnResult?"ohaAliyunOssCtrlNew.SentOkDeviceInfo:"+String.format("delete file:%s = ok",  "onFailure"):"ohaAliyunOssCtrlNew.SentOkDeviceInfo:"+String.format("delete file:%s = nok",  "onFailure"));
        }
        return "";
    }

    /**
     * When Blnsent is true, uploads the existing file <data>/dir/strJson to key
     * dir/<yyyyMMdd>/strJson and deletes it even if the upload failed. It neither creates the
     * directory nor writes the file. With Blnsent false it only sets the D paths and returns
     * strJson.
     */
    public static String writeTextFile(Context c, String dir, String strJson, String Key, boolean Blnsent) {
        // An empty name returns null with no side effects; a null strJson throws
        // NullPointerException at this check.
        if (strJson.equals("")) {
            return null;
        } else {
            context = c;

            try {
                // For dir "logs" and strJson "a.json" this gives <data>/logs and
                // <data>/logs/a.json, and later the key logs/<yyyyMMdd>/a.json.
                textDirD = context.getFilesDir().getParent() + "/" + dir;
                textFilePathD = textDirD + "/" + strJson;

            } catch (Exception ex) {
                ex.printStackTrace();
            }


            if (Blnsent) {
                if (ossClient == null) {
                    initOss();
                }
                String strFolder = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
                PutObjectRequest put = new PutObjectRequest("omass-data2", dir + "/" + strFolder + "/" + strJson, textFilePathD);
                try {

                    PutObjectResult putResult = ossClient.putObject(put);
                    if (Defaults.debugLog) {

                        Log.d("PutObject", "WriteTextFile:UploadSuccess");
                        Log.d("ETag", "WriteTextFile:" + putResult.getETag());
                        Log.d("RequestId", "WriteTextFile:" + putResult.getRequestId());

                    }
                } catch (ClientException e) {
                    // Request exception
                    e.printStackTrace();
                } catch (ServiceException serviceException) {
                    // Service exception
                    Log.e("RequestId", "WriteTextFile:" + serviceException.getRequestId());
                    Log.e("ErrorCode", "WriteTextFile:" + serviceException.getErrorCode());
                    Log.e("HostId", "WriteTextFile:" + serviceException.getHostId());
                    Log.e("RawMessage", "WriteTextFile:" + serviceException.getRawMessage());
                    serviceException.printStackTrace();
                }
                // 判断是否删除成功，没有删除也只能放着
                boolean blnResult=(new File(textFilePathD)).delete();
                if (Defaults.debugLog) {
                    Log.d("test", blnResult?"WriteTextFile:"+String.format("delete file:%s = ok", textFilePathD):"WriteTextFile:"+String.format("delete file:%s = nok", textFilePathD));

                }

            }


            return strJson;
        }
    }
    /**
     * Follows the same flow as writeTextFile, but first makes the local directory. On a client or
     * service failure it returns before the delete, so the local file stays on disk for another
     * try.
     */
    public static String writeTextFileStrict(Context c, String dir, String strJson, String Key, boolean Blnsent) {
        if (strJson.equals("")) {
            return null;
        } else {
            context = c;

            try {
                textDirE = context.getFilesDir().getParent() + "/" + dir;
                textFilePathE = textDirE + "/" + strJson;

                // makeDir ignores its own failure, and an exception here is only printed, so the
                // code below still runs.
                makeDir(textDirE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            if (Blnsent) {
                if (ossClient == null) {
                    initOss();
                }


                String strFolder = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
                // 创建上传请求
                PutObjectRequest put = new PutObjectRequest("omass-data2",dir + "/" + strFolder + "/" + strJson, textFilePathE);
                try {

                    PutObjectResult putResult = ossClient.putObject(put);
                    if (Defaults.debugLog) {

                        Log.d("PutObject", "WriteTextFile:UploadSuccess");
                        Log.d("ETag", "WriteTextFile:" + putResult.getETag());
                        Log.d("RequestId", "WriteTextFile:" + putResult.getRequestId());

                    }
                } catch (ClientException e) {
                    // Request exception; the file is kept
                    e.printStackTrace();
                    // The early return skips the delete. Failure returns strJson just as success
                    // does, so the result alone does not show whether the upload happened.
                    return strJson;
                } catch (ServiceException serviceException) {
                    // Service exception; the file is kept
                    Log.e("RequestId", "WriteTextFile:" + serviceException.getRequestId());
                    Log.e("ErrorCode", "WriteTextFile:" + serviceException.getErrorCode());
                    Log.e("HostId", "WriteTextFile:" + serviceException.getHostId());
                    Log.e("RawMessage", "WriteTextFile:" + serviceException.getRawMessage());
                    serviceException.printStackTrace();
                    return strJson;
                }
                // 判断是否删除成功，没有删除也只能放着
                boolean blnResult=(new File(textFilePathE)).delete();
                if (Defaults.debugLog) {

                    Log.d("test", blnResult?"WriteTextFile:"+String.format("delete file:%s = ok", textFilePathE):"WriteTextFile:"+String.format("delete file:%s = nok", textFilePathE));
                }



            }


            return strJson;
        }
    }

    /**
     * Builds paths and the directory like writeTextFileStrict, but has no empty-name check. It
     * drops client failures without a log, and it deletes the local file after any caught failure.
     */
    public static String writeTextFileLenient(Context c, String dir, String strJson, String Key, boolean Blnsent) {

        context = c;

        try {
            textDirF = context.getFilesDir().getParent() + "/" + dir;
            textFilePathF = textDirF + "/" + strJson;

            makeDir(textDirF);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        if (Blnsent) {

            if (ossClient == null) {
                initOss();
            }


            String strFolder = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
            // 创建上传请求
            PutObjectRequest put = new PutObjectRequest("omass-data2",dir + "/" + strFolder + "/" + strJson, textFilePathF);
            try {
                PutObjectResult putResult = ossClient.putObject(put);
                if (Defaults.debugLog) {

                    Log.d("PutObject", "WriteTextFile:UploadSuccess");
                    Log.d("ETag", "WriteTextFile:" + putResult.getETag());
                    Log.d("RequestId", "WriteTextFile:" + putResult.getRequestId());

                }
            } catch (ClientException e) {
                // Request exception is ignored
            } catch (ServiceException serviceException) {
                // Service exception
                Log.e("RequestId", "WriteTextFile:" + serviceException.getRequestId());
                Log.e("ErrorCode", "WriteTextFile:" + serviceException.getErrorCode());
                Log.e("HostId", "WriteTextFile:" + serviceException.getHostId());
                Log.e("RawMessage", "WriteTextFile:" + serviceException.getRawMessage());
                serviceException.printStackTrace();
            }
            // 判断是否删除成功，没有删除也只能放着
            boolean blnResult=(new File(textFilePathF)).delete();
            if (Defaults.debugLog) {

                Log.d("test", blnResult?"WriteTextFile:"+String.format("delete file:%s = ok", textFilePathF):"WriteTextFile:"+String.format("delete file:%s = nok", textFilePathF));
            }

        }

        return strJson;
    }

    /**
     * Uploads up to five files from fileDir under the app data directory, then deletes each file
     * it uploaded. An empty fileDir returns at once.
     */
    public static void uploadFolderFiles(Context c, String fileDir) {
        // An empty fileDir returns before the static context or the client is touched.
        if (fileDir.equals("")) {
            return;
        }
        else {
            context = c;
        }
        String pathname = null;// dir地址
        try {
            pathname = context.getFilesDir().getParent() + "/" + fileDir;
            File file = new File(pathname);
            File[] files = file.listFiles();
            // listFiles returns null when the path is missing or is not a directory; the method
            // then ends without building the client.
            if (files == null) {
                return;
            }
            int length = files.length;
            if (length <= 0) {
                return;
            }
            // 初始化 ossClient
            if (ossClient == null) {
                initOss();
            }
            // Caps the loop index, not the number of uploads. Each skipped entry raises the cap by
            // one, so skips do not use up slots, but failed uploads do. Example: seven files with
            // the first two skipped lifts the cap to 7, so indices 0 to 6 are examined and five
            // uploads are tried.
            int intSentCount = 5;

            // 文件日期夹名
            String strFolder = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());

            // 遍历 决定上传文件个数
            for(int i=0;i<length && i<intSentCount;i++) {
                // Entries are taken in listFiles order, which Java does not define, so which files
                // go first can vary between calls.
                String strPath = files[i].getAbsolutePath();
                String strName = files[i].getName();

                // Takes the text after the last underscore in the absolute path and keeps as many
                // characters as a yyyyMMdd stamp has, so "log_12345678xyz" gives "12345678". If
                // fewer characters remain, the entry is skipped and stays on disk.
                String strDateFolderName = strPath.substring(strPath.lastIndexOf("_") + 1);
                if (strDateFolderName.length() < strFolder.length()) {
                    intSentCount = intSentCount+1;
                    continue;
                }
                // Only the length of strFolder matters here, 8 for yyyyMMdd; its value is not used
                // in this method.
                strDateFolderName = strDateFolderName.substring(0,strFolder.length());
                if (Defaults.debugLog) {

                    Log.i("SentFolderFiles", "ohaAliyunOssCtrlNew.SentFolderFiles: strPath=" + strPath);
                    Log.i("SentFolderFiles", "ohaAliyunOssCtrlNew.SentFolderFiles: strName=" + strName);
                    Log.i("SentFolderFiles", "ohaAliyunOssCtrlNew.SentFolderFiles: strDateFolderName="+strDateFolderName);
                }
                // A slash anywhere in the slice means the underscore was in a directory name, or
                // the path had none, so this entry has no usable date and is skipped.
                if (strDateFolderName.indexOf("/") >= 0) {

                    if (Defaults.debugLog) {

                        Log.i("SentFolderFiles","ohaAliyunOssCtrlNew.SentFolderFiles: return strDateFolderName="+strDateFolderName);
                    }
                    // 跳过一个
                    intSentCount = intSentCount+1;

                    continue;
                }

                // The key uses the date cut from the file name, not today's date. For fileDir
                // "logs" and file x_12345678.txt it is logs/12345678/x_12345678.txt.
                PutObjectRequest put = new PutObjectRequest("omass-data2",fileDir + "/" + strDateFolderName + "/" + files[i].getName(), strPath);
                try {
                    PutObjectResult putResult = ossClient.putObject(put);
                    if (Defaults.debugLog) {

                        Log.d("PutObject", "ohaAliyunOssCtrlNew.SentFolderFiles:UploadSuccess");
                        Log.d("ETag", "ohaAliyunOssCtrlNew.SentFolderFiles:" + putResult.getETag()); // 唯一码
                        Log.d("RequestId", "ohaAliyunOssCtrlNew.SentFolderFiles:" + putResult.getRequestId()); //服务端请求ID
                    }
                } catch (ClientException e) {
                    // Request exception; the file is kept for a later call
                    e.printStackTrace();
                    // continue skips the delete, and this attempt still counts toward the cap.
                    continue;
                } catch (ServiceException serviceException) {
                    // Service exception; the file is kept for a later call
                    Log.e("RequestId", "ohaAliyunOssCtrlNew.SentFolderFiles:" + serviceException.getRequestId());
                    Log.e("ErrorCode", "ohaAliyunOssCtrlNew.SentFolderFiles:" + serviceException.getErrorCode());
                    Log.e("HostId", "ohaAliyunOssCtrlNew.SentFolderFiles:" + serviceException.getHostId());
                    Log.e("RawMessage", "ohaAliyunOssCtrlNew.SentFolderFiles:" + serviceException.getRawMessage());
                    serviceException.printStackTrace();
                    continue;
                }
                // 判断是否删除成功，没有删除也只能放着
                    boolean blnResult = files[i].delete();
                    if (Defaults.debugLog) {

                        Log.d("test", blnResult ?"ohaAliyunOssCtrlNew.SentFolderFiles:"+ String.format("delete file:%s = ok", strPath) : "ohaAliyunOssCtrlNew.SentFolderFiles:"+String.format("delete file:%s = nok", strPath));
                    }

            }
        }
        catch (Exception e) {
            // Any other exception, for example from a null Context, ends the whole batch; files
            // already handled stay uploaded and deleted.
            e.printStackTrace();
        }


    }

    /**
     * Creates pathName only when it is absent. mkdir makes just the last level and its result is
     * ignored, so the parent must already exist.
     */
    public static void makeDir(String pathName){
        File file = new File(pathName);
        if (!file.exists()) {
            file.mkdir();
        }
    }
}
