/*
 * Uploads files from the app's private storage to Azure Blob Storage and then deletes the local
 * copies. Every upload method follows the same path: it stores the caller's Context in the shared
 * appContext and resolves a local file, mostly under the parent of getFilesDir(). It then gets a
 * container from getContainer, calls createIfNotExists, and streams the file into a block blob
 * with the length measured beforehand. The static path fields are written and read within the same
 * call, so overlapping calls from several threads would share them. uploadFolderFiles deletes a
 * file only after its upload succeeds; the single-file methods delete the file after the try block
 * whether or not the upload threw.
 */
package com.syvimex.oha_api.osc.othe;

import android.content.Context;
import android.util.Log;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.utility.DebugLog;
import com.syvimex.oha_api.utility.DroidShellCtrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Holds only static state and static methods, so the constructor is never needed to use it.
 */
public class ohaAzureCtrl {

    /**
     * Source path for uploadIniFile; this class never assigns it, so it must be set before that
     * call.
     */
    static String iniFilePath = "";

    /**
     * Directory and file paths computed by writeTextFile (baseDirPath, filePath) and
     * writeTextFileNonDev (the nonDev pair), then read back later in the same call.
     */
    static  String baseDirPath="";
    static String nonDevDirPath="";
    static  String filePath;
    static String nonDevFilePath;

    /**
     * Last local paths handed to the device-info uploads and writeTextFileNew; appContext is read
     * by getContainer, so every public upload method sets it first.
     */
    static String okDevicePath = "";
    static Context appContext;
    static String dirPathNew = "";
    static String filePathNew;
    static String notgDevicePath = "";

    public ohaAzureCtrl() {

    }
    /**
     * Uploads up to five dated files from the folder named by mstrGUID under the parent of
     * getFilesDir(). An empty GUID, a missing directory (listFiles returns null) or an empty
     * directory returns without uploading. Each file's exceptions are logged and the loop moves
     * on, and any other exception is swallowed by the outer catch.
     */
    public static  void uploadFolderFiles(Context caller, String mstrGUID) {
        if (mstrGUID.equals("")) {
            return;
        }
        appContext = caller;

        try {
            String strDirPath = appContext.getFilesDir().getParent() + "/" + mstrGUID;

            File searchDir = new File(strDirPath);
            File[] fileList = searchDir.listFiles();
            if(fileList == null){
                return ;
            }
            if (fileList.length <= 0){
                return;
            }
            int nSize = fileList.length;

            // 現在日時を指定フォーマットで取得
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // Today's stamp is used only for its length (8) when cutting the date folder, and for
            // logging.
            String strDataInfo = sdf.format(Calendar.getInstance().getTime());

            // Upload at most five files; skipped entries raise the limit
            int nCount = 5;
            //OSS処理
            for (int i = 0; i < nSize && i < nCount ; i++) {
                String strPath= fileList[i].getAbsolutePath();
                String strName = fileList[i].getName();

                // The date folder is the part after the last underscore in the full path, cut to
                // the length of the "yyyyMMdd" stamp (8 characters). For a file named "log_"
                // followed by a 14-digit timestamp, it keeps the first 8 digits. If fewer than 8
                // characters follow the underscore, the entry is skipped and stays on disk.
                String strDateFolderName =strPath.substring(strPath.lastIndexOf("_") + 1);
                if (strDateFolderName.length() < strDataInfo.length()) {
                    nCount = nCount + 1;
                    continue;
                }
                // Keeps exactly 8 characters; the length check above guarantees the substring
                // stays in range.
                strDateFolderName = strDateFolderName.substring(0,strDataInfo.length());

                if( Defaults.debugLog ) {
                    Log.i("SentFolderFiles", "ohaAzureCtrl.SentFolderFiles: strPath=" + strPath);
                    Log.i("SentFolderFiles", "ohaAzureCtrl.SentFolderFiles: strName=" + strName);
                    Log.i("SentFolderFiles", "ohaAzureCtrl.SentFolderFiles: strDateFolderName=" + strDateFolderName);
                }

                // When the file name has no underscore, lastIndexOf can land on an underscore in
                // the directory path, or on none, so the 8 characters contain a slash. Such
                // entries are skipped.
                if ( strDateFolderName .indexOf("/") >= 0 ) {
                    if(Defaults.debugLog){
                        Log.i("SentFolderFiles","ohaAzureCtrl.SentFolderFiles: return strDateFolderName="+strDateFolderName);
                    }
                    nCount = nCount + 1;
                    continue;
                }

                String strFileNamePath = strPath;
                // The length is measured before opening the stream and passed to upload as the
                // exact blob size.
                long nFileLenght = fileList[i].length();

                try{
                    DebugLog.logInfo("ohaAzureCtrl.SentFolderFiles strDataInfo:" + strDataInfo);
                    DebugLog.logInfo("ohaAzureCtrl.SentFolderFiles strDateFolderName:" + strDateFolderName);
                    // Reassigning the parameter is harmless across iterations because removing
                    // underscores and lowercasing twice gives the same result, e.g. "AB_12"
                    // becomes "ab12". getContainer normalizes the name again anyway.
                    mstrGUID = mstrGUID.replace("_","").toLowerCase();
                    // A new client and container reference are built for every file, and
                    // createIfNotExists is called every time.
                    CloudBlobContainer container = getContainer(mstrGUID);
                    container.createIfNotExists();

                    // The blob name is the date folder, one backslash, then the original file
                    // name, e.g. date folder "yyyyMMdd" and file "log_x" give "yyyyMMdd\log_x".
                    String folderOSSPath = strDateFolderName +"\\"+ strName;
                    CloudBlockBlob blob = container.getBlockBlobReference(folderOSSPath);
                    InputStream in = new FileInputStream(fileList[i]);
                    // The finally closes the file stream even when upload throws, so the later
                    // delete is not blocked by an open handle.
                    try {
                        blob.upload(in,nFileLenght);
                    } finally {
                        in.close();
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logError("ohaAzureCtrl.SentFolderFiles Exception:" + e.toString());
                    continue;
                }
                // The file is deleted only after a successful upload, so a failed file stays for
                // a later call.
                boolean result = fileList[i].delete();
                if(Defaults.debugLog) {
                    if (result) {
                        Log.d("test", "ohaAzureCtrl.SentFolderFiles:" + String.format("delete file:%s = ok", strFileNamePath));
                    } else {
                        Log.d("test", "ohaAzureCtrl.SentFolderFiles:" + String.format("delete file:%s = nok", strFileNamePath));
                    }
                }
            }

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads one file given by its full caller-supplied path, not a path under the data
     * directory. isFailUseOTG picks one of two fixed containers, and the blob is named OSSFileName
     * with no date folder. Returns OSSFileName whether or not the upload succeeded.
     */
    public static String uploadNotgDeviceInfo (Context caller, boolean isFailUseOTG,  String mstrFileNamePathNotgDevice, String OSSFileName){
        notgDevicePath = mstrFileNamePathNotgDevice;
        appContext = caller;
        if(Defaults.debugLog){
            Log.d("SentNotgDeviceInfo","ohaAzureCtrl.SentNotgDeviceInfo: mstrFileNamePathNotgDevice="+notgDevicePath);
        }

        String strOSSPagh = "";
        if(isFailUseOTG) {
            strOSSPagh = "androidfaildevicewithoutotg";
        }else{
            strOSSPagh = "androidfaildevicewithotgnonhost";
        }

        String strFileNamePath = notgDevicePath;

        File data = new File(strFileNamePath);
        // File.length returns 0 for a missing file. FileInputStream then throws inside the try, so
        // the error is only logged.
        long nFileLenght = data.length();

        try{
            DebugLog.logInfo("ohaAzureCtrl.SentNotgDeviceInfo mstrFileNamePathDevice:" + notgDevicePath );
            DebugLog.logInfo("ohaAzureCtrl.SentNotgDeviceInfo strOSSPagh:" + strOSSPagh);
            DebugLog.logInfo("ohaAzureCtrl.SentNotgDeviceInfo nFileLenght:" + nFileLenght);
            DebugLog.logInfo("ohaAzureCtrl.SentNotgDeviceInfo strFileName:" + OSSFileName);
            CloudBlobContainer container = getContainer(strOSSPagh);
            container.createIfNotExists();

            CloudBlockBlob blob = container.getBlockBlobReference(OSSFileName);
            InputStream in = new FileInputStream(data);
            try {
                blob.upload(in,nFileLenght);
            } finally {
                in.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError("ohaAzureCtrl.SentNotgDeviceInfo Exception:" + e.toString());
        }
        // Reached after both success and a caught failure, so the delete below always runs.
        DebugLog.logInfo("ohaAzureCtrl.SentNotgDeviceInfo upload done:");
        boolean result = data.delete();
        if(Defaults.debugLog) {
            if (result) {
                // The log label is the fixed text "onFailure", not the file path, in both
                // branches.
                Log.d("test", "ohaAzureCtrl.SentNotgDeviceInfo:" + String.format("delete file:%s = ok", "onFailure"));
            } else {
                Log.d("test", "ohaAzureCtrl.SentNotgDeviceInfo:" + String.format("delete file:%s = nok", "onFailure"));
            }
        }

        return OSSFileName;
    }

    /**
     * Uploads a file from the parent of getFilesDir() into the fixed "androidokdeviceotg"
     * container under its own name. It records strGUID in preferences only when the upload
     * completes. The local file is deleted either way, and the method always returns an empty
     * string.
     */
    public static String uploadOkDeviceInfo(Context caller, String mstrFileNameDevice,String strGUID) {
        appContext = caller;
        okDevicePath = appContext.getFilesDir().getParent() + "/" + mstrFileNameDevice;
        DebugLog.logInfo("ohaAzureCtrl.SentOkDeviceInfo mstrFileNamePathDevice:" + okDevicePath );

        String strFileName = mstrFileNameDevice;
        String strOSSPagh = "androidokdeviceotg";
        
        File data = new File(okDevicePath);
        long nFileLenght = data.length();

        try{
            DebugLog.logInfo("ohaAzureCtrl.SentOkDeviceInfo strFileName:" + strFileName);

            CloudBlobContainer container = getContainer(strOSSPagh);
            container.createIfNotExists();

            CloudBlockBlob blob = container.getBlockBlobReference(strFileName);
            InputStream in = new FileInputStream(data);
            try {
                blob.upload(in,nFileLenght);
            } finally {
                in.close();
            }

            // Sits after the upload inside the try, so a thrown upload skips this marker while the
            // file is still deleted below.
            AppPreferences.setSentOkDeviceInfo(strGUID);
        }catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError("ohaAzureCtrl.SentOkDeviceInfo Exception:" + e.toString());
        }

        boolean result = data.delete();
        if(Defaults.debugLog) {
            if (result) {
                Log.d("test", "ohaAzureCtrl.SentOkDeviceInfo:" + String.format("delete file:%s = ok", "onFailure"));
            } else {
                Log.d("test", "ohaAzureCtrl.SentOkDeviceInfo:" + String.format("delete file:%s = nok", "onFailure"));
            }
        }

        return "";
    }

    /**
     * Resolves <parent of getFilesDir()>/<mstrGUID>/<mstrFileName>. With bComplete false it only
     * returns the lowercased name, touching neither storage nor disk. With bComplete true it
     * uploads that file under "yyyyMMdd\<lowercased name>" in the mstrGUID container and deletes
     * it. An empty file name returns null before anything else.
     */
    public static String writeTextFile(Context caller, String mstrGUID, String mstrFileName, String mstrText, boolean bComplete) {
        if (mstrFileName.equals("")) {
            return null;
        }
        appContext = caller;

        // The raw GUID is passed on; getContainer strips underscores and lowercases it into a
        // valid container name.
        String mstrOSSPagh = mstrGUID;

        try {
            // If this throws, filePath keeps whatever an earlier call left in it, and that path is
            // the one uploaded and deleted below.
            baseDirPath = appContext.getFilesDir().getParent() + "/" + mstrGUID;
            filePath = baseDirPath + "/" + mstrFileName;
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        // The blob key and the returned name are lowercased; the file on disk keeps its name.
        mstrFileName = mstrFileName.toLowerCase();

        if (!bComplete) {
            return mstrFileName;
        }

        //OSS処理
        String strDataInfo = "";    // 保存先用日付
        // 現在日時を指定フォーマットで取得
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyyMMdd");
        strDataInfo = sdf.format(Calendar.getInstance().getTime());

        // filePath was built before lowercasing, so the original-case file is read while the blob
        // key uses the lowercased name.
        String strFileNamePath = filePath;
        File data = new File(strFileNamePath);
        long nFileLenght = data.length();
        try{
            DebugLog.logInfo("ohaAzureCtrl.WriteTextFile strDataInfo:" + strDataInfo);

            CloudBlobContainer container = getContainer(mstrOSSPagh);
            container.createIfNotExists();

            String folderKey = strDataInfo +"\\"+ mstrFileName;
            CloudBlockBlob blob = container.getBlockBlobReference(folderKey);
            InputStream in = new FileInputStream(data);
            try {
                blob.upload(in,nFileLenght);
            } finally {
                in.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError("ohaAzureCtrl.WriteTextFile Exception:" + e.toString());
        }

        // Deletes the local file even if the upload threw above.
        boolean result = data.delete();
        if(Defaults.debugLog) {
            if (result) {
                Log.d("test", "ohaAzureCtrl.WriteTextFile:" + String.format("delete file:%s = ok", filePath));
            } else {
                Log.d("test", "ohaAzureCtrl.WriteTextFile:" + String.format("delete file:%s = nok", filePath));
            }
        }

        return mstrFileName;
    }

    /**
     * Same flow as writeTextFile, but it also creates the folder when missing and keeps the file
     * name's case in both the blob key and the return value. An empty name returns null.
     */
    public static String writeTextFileNew(Context caller, String mstrGUID, String mstrFileName, String mstrText, boolean bComplete) {
        if (mstrFileName.equals("")) {
            return null;
        }
        appContext = caller;

        String mstrFolderName = mstrGUID;
        String strDirPath = "";

        try { // Prepare for write.
            strDirPath = appContext.getFilesDir().getParent() + "/" + mstrFolderName;

            dirPathNew = strDirPath;
            filePathNew = dirPathNew + "/" + mstrFileName;

            // Creates the GUID folder before the early return, so callers preparing a file
            // (bComplete false) get an existing directory to write into.
            ensureDirectory(dirPathNew);
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        if (!bComplete) {
            return mstrFileName;
        }

        //OSS処理
        String strDataInfo = "";    // 保存先用日付
        // 現在日時を指定フォーマットで取得
        SimpleDateFormat sdf;

        sdf = new SimpleDateFormat("yyyyMMdd");
        strDataInfo = sdf.format(Calendar.getInstance().getTime());
        String strFileNamePath = filePathNew;
        File data = new File(strFileNamePath);
        long nFileLenght = data.length();

        try{
            DebugLog.logInfo("ohaAzureCtrl.WriteTextFileNew strDataInfo:" + strDataInfo);

            CloudBlobContainer container = getContainer(mstrFolderName);
            container.createIfNotExists();

            // The original-case name is used here, unlike writeTextFile, so the blob key matches
            // the file on disk.
            String folderKey = strDataInfo +"\\"+ mstrFileName;
            CloudBlockBlob blob = container.getBlockBlobReference(folderKey);
            InputStream in = new FileInputStream(data);
            try {
                blob.upload(in,nFileLenght);
            } finally {
                in.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError("ohaAzureCtrl.WriteTextFile Exception:" + e.toString());
        }
        // Runs after any upload outcome, so a failed upload still loses the local file.
        boolean result = data.delete();
        if(Defaults.debugLog) {
            if (result) {
                Log.d("test", "ohaAzureCtrl.WriteTextFileNew:" + String.format("delete file:%s = ok", filePathNew));
            } else {
                Log.d("test", "ohaAzureCtrl.WriteTextFileNew:" + String.format("delete file:%s = nok", filePathNew));
            }
        }

        return mstrFileName;
    }

    /**
     * Variant of writeTextFileNew that uses its own path fields and has no empty-name check. The
     * container name is normalized before getContainer, which normalizes it again.
     */
    public static String writeTextFileNonDev(Context caller, String mstrGUID, String mstrFileName, String mstrText, boolean bComplete) {
        appContext = caller;

        String mstrFolderName = mstrGUID;

        try { // Prepare for write.
            nonDevDirPath = appContext.getFilesDir().getParent() + "/" + mstrFolderName;
            nonDevFilePath = nonDevDirPath + "/" + mstrFileName;
            ensureDirectory(nonDevDirPath);
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        if (!bComplete) {
            return mstrFileName;
        }

        //OSS処理
        String strDataInfo = "";    // 保存先用日付
        // 現在日時を指定フォーマットで取得
        SimpleDateFormat sdf;

        sdf = new SimpleDateFormat("yyyyMMdd");
        strDataInfo = sdf.format(Calendar.getInstance().getTime());
        String strFileNamePath = nonDevFilePath;
        File data = new File(strFileNamePath);
        long nFileLenght = data.length();

        try{
            // Removing underscores and lowercasing here changes only the container name; the local
            // path was built from the unmodified GUID.
            mstrFolderName = mstrFolderName.replace("_","").toLowerCase();
            DebugLog.logInfo("ohaAzureCtrl.WriteTextFileNonDev strDataInfo:" + strDataInfo);
            CloudBlobContainer container = getContainer(mstrFolderName);
            container.createIfNotExists();

            String folderKey = strDataInfo +"\\"+ mstrFileName;
            CloudBlockBlob blob = container.getBlockBlobReference(folderKey);
            InputStream in = new FileInputStream(data);
            try {
                blob.upload(in,nFileLenght);
            } finally {
                in.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError("ohaAzureCtrl.WriteTextFileNonDev Exception:" + e.toString());
        }
        // The file is deleted regardless of whether the upload succeeded.
        boolean result = data.delete();
        if(Defaults.debugLog) {
            if (result) {
                Log.d("test", "WriteTextFileNonDev:" + String.format("delete file:%s = ok", nonDevFilePath));
            } else {
                Log.d("test", "WriteTextFileNonDev:" + String.format("delete file:%s = nok", nonDevFilePath));
            }
        }

        return mstrFileName;
    }

    /**
     * Builds an https connection string from the natively supplied account name and key and
     * returns a container reference. The container is not created on the service here; callers
     * follow with createIfNotExists. Any parse or library error propagates to the caller's catch.
     */
    private static CloudBlobContainer getContainer(String org) throws Exception {
        // Runs before the native getters below and uses appContext, so every caller must assign
        // appContext before calling this method.
        DroidShellCtrl.loadLib(appContext, "SecurityAPI");
        String strAccessKeyId = getAccName();
        String strAccessKeySecret = getAccKey();

        DebugLog.logInfo("ohaAzureCtrl.getContainer org=" + org);
        String strBucketName = org;
        // Container names in Blob Storage must be lowercase, so underscores are dropped and case
        // is folded, e.g. "Abc_Def" becomes "abcdef".
        strBucketName = strBucketName.replace("_","").toLowerCase();
        DebugLog.logInfo("ohaAzureCtrl.getContainer change end =" + strBucketName);

        String storageConnectionString = "DefaultEndpointsProtocol=https;AccountName=" + strAccessKeyId + ";AccountKey=" + strAccessKeySecret;
        // The account key is left out of the log
        DebugLog.logInfo("ohaAzureCtrl.getContainer =" + "DefaultEndpointsProtocol=https;AccountName=" + strAccessKeyId);
        CloudStorageAccount account = CloudStorageAccount.parse(storageConnectionString);
        CloudBlobClient serviceClient = account.createCloudBlobClient();

        CloudBlobContainer container = serviceClient.getContainerReference(strBucketName);

        return container;
    }

    /**
     * Account name and key come from native methods and are only placed into the connection
     * string.
     */
    private static native String getAccName();

    private static native String getAccKey();

    //
    // Dir
    //
    public static void ensureDirectory ( String dirPath )
    {
        // mkdir creates only the last path segment and its result is ignored, so a missing parent
        // leaves the directory absent without an error here.
        File aDirectory = new File(dirPath);
        if ( !aDirectory.exists() ) {
            aDirectory.mkdir();
        }
    }

    /**
     * Uploads the file at iniFilePath into the fixed "userbehavior" container as
     * "yyyyMMdd\<fileName>". It deletes that file afterwards whether or not the upload succeeded
     * and returns fileName unchanged.
     */
    public static String uploadIniFile (Context context,String strGUID, String fileName, String UUBehavior)
    {
        appContext = context;

        String strFileName = fileName;
        DebugLog.logInfo("ohaAzureCtrl.sentIniFileToServer strFileName:" + strFileName );

        String strOSSPagh = "userbehavior";
        String strDataInfo = "";    // 保存先用日付

        // 現在日時を指定フォーマットで取得
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyyMMdd");
        strDataInfo = sdf.format(Calendar.getInstance().getTime());

        // The source path comes from the shared field, not from fileName; fileName only names the
        // blob.
        String strFileNamePath = iniFilePath;

        File data = new File(strFileNamePath);
        long nFileLenght = data.length();

        try{
            DebugLog.logInfo("ohaAzureCtrl.sentIniFileToServer strDataInfo:" + strDataInfo);

            CloudBlobContainer container = getContainer(strOSSPagh);
            container.createIfNotExists();

            String folderKey = strDataInfo +"\\"+ strFileName;

            CloudBlockBlob blob = container.getBlockBlobReference(folderKey);
            InputStream in = new FileInputStream(data);
            try {
                blob.upload(in,nFileLenght);
            } finally {
                in.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError("ohaAzureCtrl.sentIniFileToServer Exception:" + e.toString());
        }

        // Deletes the ini file even after a failed upload.
        boolean result = data.delete();
        if(Defaults.debugLog) {
            if (result) {
                Log.d("test", "ohaAzureCtrl.sentIniFileToServer:" + String.format("delete file:%s = ok", "onFailure"));
            } else {
                Log.d("test", "ohaAzureCtrl.sentIniFileToServer:" + String.format("delete file:%s = nok", "onFailure"));
            }
        }

        return fileName;
    }

}
