package com.syvimex.OHA;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.UpdateDialog;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.OhaBleInterface;

import app.bluetooth.control.OhaApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class OhaCtrl {
    private String SwSubtitle;
    private String SwTitle;
    private SharedPreferences pref;
    private SharedPreferences.Editor pref_edit;
    UpdateDialog _dialog_update_page;

    private OhaDownloader _ohaUrlDownload;
    private PageVersionManager verMgr;

    private String SoftwareVersion;
    private String ConfigUrl;
    private String SoftwareUrl;

    private String curApiVer;

    private OhaCallback ohaLoadIntf;
    private ArrayList<ItemRecord> pageList;
    private Context context;

    private OhaApi ohaApi;
    OhaBleInterface mOhaBleInterface;
    private Runnable rLoadConfigByZipFile;

    /**
     * Only the copy under curDirName is written; write and close errors are printed, not thrown.
     * The quality argument has no effect for PNG, which is lossless.
     */
    public void SetIconDrawable(int pageId, Bitmap drawable) {
        String strLocalDir = _ohaUrlDownload.resolvePath(getDirName(pageId));

        String strLocalPath = strLocalDir + "/img/icon.png";

        String strLocalPath2 = strLocalDir + OhaOptions.curDirName + "/img/icon.png";

        File file_org = new File(strLocalPath);
        Bitmap resIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.omass);

        //Save to NEW

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(strLocalPath2);
            drawable.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void SetOhaBleInterface(OhaBleInterface mOhaBleInterface) {
        this.mOhaBleInterface = mOhaBleInterface;
    }

    public String GetPageTable() {
        if(pageList != null){
            // May return null if the table was never saved. The fixed text below is returned
            // whenever pageList is null.
            return pref.getString("OHAPageTable", null);
        }
        return "pagelsit null";
    }

    /**
     * Drops the last segment, e.g. "a/b/c.zip" gives "a/b". A url with no "/" makes lastIndexOf
     * return -1, and substring throws.
     */
    public String GetUrlRoot(String strUrl) {
        return strUrl.substring(0, strUrl.lastIndexOf("/"));
    }

    public void LoadPageByZipFile(String strUrl) {
        LoadPageByZipFile(strUrl, "/default.html");
    }


    /**
     * Splits the url at its last "/", e.g. "/x/y/page.zip" gives path "/x/y" and name "page.zip".
     */
    public void LoadPageByZipFile(String strUrl, String softUrl) {
        int idx = strUrl.lastIndexOf("/");
        String strPath = strUrl.substring(0, idx);
        String strZipName = strUrl.substring(idx + 1);
        String des = _ohaUrlDownload.resolvePath("unzip");
        File file = new File(des);
        // The unzip folder is emptied first so that files from an earlier zip cannot mix with this
        // one.
        removeDir(file);
        _ohaUrlDownload.unzip2(strZipName, strPath, des);
        // Config is read from the unzipped folder, and loading continues on a new thread, so this
        // method returns before loading ends.
        ConfigUrl = "file://" + des + "/Config.html";
        SoftwareUrl = softUrl;
        new Thread(rLoadConfigByZipFile).start();
    }

    public void LoadPageByApp(int pageId) {
        if (com.syvimex.home.AppConfig.verboseLogging) {
            Log.i("TENS", "LoadPageByApp, start..._pageId = " + pageId);
        }
        // Negative page ids are ignored. Only a failure to start the thread is rethrown; errors
        // inside LoadPageTask do not reach the caller.
        if (pageId >= 0) {
            try {
                new Thread(new LoadPageTask(pageId)).start();
            }
            catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    public boolean bIsBdDevice(int idx) {
        return ohaApi.isBluetoothDevice(idx);
    }

    public boolean bIsHaveBdDevice() {
        return ohaApi.isFirstDeviceBt();
    }

    public boolean bIsHaveDevice() {
        return ohaApi.hasDevices();
    }

    public boolean bIsHavePage() {
        // Assumes pageList has been set; a null list throws here.
        return pageList.size() > 0;
    }

    public void SimOhaPlug(int pageId, String scriptId) {
        ohaApi.onDeviceToggle(pageId, scriptId);
    }

    public void UpdateConfigOptions(int pageId, boolean enabled) {
        ItemRecord _holder = getPageHolder(pageId);
        if (_holder == null) {
            AppLog.info("OhaCtrl.UpdateConfigOptions _holder = null return");
            return;
        }
        if (_holder.enabled && !enabled) {
            AppLog.info("OhaCtrl.UpdateConfigOptions org ConfigUrl" + _holder.path);
            AppLog.info("OhaCtrl.UpdateConfigOptions org SoftwareUrl" + _holder.url);
            // The path must be built from the old url before the next line overwrites url. Both
            // are rebuilt only when the page goes from enabled to disabled.
            _holder.path = OhaConfig.buildConfigUrl(_holder.url, _holder.checksum, false);
            _holder.url = OhaConfig.buildSoftUrl(_holder.url, _holder.checksum, false);
            AppLog.info("OhaCtrl.UpdateConfigOptions updatedone ConfigUrl" + _holder.path);
            AppLog.info("OhaCtrl.UpdateConfigOptions updatedone SoftwareUrl" + _holder.url);
        }
        _holder.enabled = enabled;
    }

    public String[] GetTitle() throws Exception {
        String[] _title;
        _title = new String[2];
        // Both fields are reset before the command so that a value left by an earlier call is
        // never returned; if the command leaves them unset, the check below throws.
        SwTitle = "undefined";
        SwSubtitle = "undefined";
        AppLog.info("GetTitle start");
        startJsCmd("OHA_GetTitle");
        _title[0] = SwTitle;
        _title[1] = SwSubtitle;

        // A real title or subtitle equal to "undefined" is also rejected here.
        if ((_title[0].compareTo("undefined") == 0)
                || (_title[1].compareTo("undefined") == 0)) {

            String strError = "GetTitle _title[0]=" + _title[0] + ";_title[1]"
                    + _title[1];

            AppLog.error(strError);
            throw new Exception("Error!!Title/SubTitle can not be read!!");
        }
        return _title;

    }

    public String GetVersion() throws Exception {
        // Reset to null so that a version left by an earlier call is never mistaken for a fresh
        // reply.
        SoftwareVersion = null;
        startJsCmd("OHA_GetVersion");

        if (SoftwareVersion == null) {
            throw new Exception("Error!!Version can not be read!!");
        }

        return SoftwareVersion;
    }

    public String OHA_CMDR(int pageId, byte bType, byte bCmd, int bBufLen) {
        byte bRet[];
        // type 4 with command 0 is read as command 5
        if (bType == 4 && bCmd == 0) {
            bRet = ohaApi.readCustCmd(pageId, bType, (byte) 5, bBufLen);
        } else {
            bRet = ohaApi.readCustCmd(pageId, bType, bCmd, bBufLen);
        }

        String sRet = "";
        for (int i = 0; i < bRet.length; i++) {
            if (i != 0) {
                sRet += ":";
            }
            // Masking with 0xFF keeps negative bytes from sign-extending, so -1 gives "ff", not
            // "ffffffff". Digits are not zero-padded: bytes {0x0A, 0xFF, 0x01} give "a:ff:1". An
            // empty reply gives "".
            sRet += Integer.toHexString(bRet[i] & 0xFF);
        }

        return sRet;

    }

    public void OHA_CMDW(int pageId, byte[] bvaule) throws Exception {
        ohaApi.sendCustomCmd(pageId, bvaule);
    }

    public void RecordDevInfo(int iCon, String strTitle, String strUrl, boolean bBackcheck) {
        // Defaults: bRecord_un is true and bTop is false.
        RecordDevInfo(iCon, strTitle, strUrl, bBackcheck, true);
    }

    public void RecordDevInfo(int iCon, String strTitle, String strUrl, boolean bBackcheck, boolean bRecord_un) {
        RecordDevInfo(iCon, strTitle, strUrl, bBackcheck, bRecord_un, false);
    }

    public void RecordDevInfo(int iCon, String strTitle, String strUrl, boolean bBackcheck, boolean bRecord_un, boolean bTop) {
        ohaApi.notifyDeviceEvent(iCon, strTitle, strUrl, bBackcheck, bRecord_un, bTop);
    }

    public void RecordNonDevInfo(String strTitle, String strUrl) {

    }

    public int UpdatePage(ItemRecord device) throws Exception {
        String str_ver = device.title;
        String _chkt = device.checksum;
        String _softUrl = device.url;
        String _configUrl = device.path;

        AppLog.info("OhaCtrl.UpdatePage start, version=" + str_ver + _chkt + ";_softUrl=" + _softUrl + ";_configUrl=" + _configUrl);

        int iIndex = -1;


        // Checksums that isNewApi accepts are matched by checksum and urls; all others are matched
        // by config url alone.
        if (isNewApi(_chkt)) {
            iIndex = isDeviceExist(_chkt, _softUrl, _configUrl);
        }
        else {
            iIndex = GetIdxByConfigUrl(_configUrl);
        }

        // An unknown page throws before anything is cached, saved or locked.
        if(iIndex < 0){
            if(OhaOptions.logEnabled){
                Log.i(OhaOptions.logTag, "Update a page that cannot be found in pageList" +  _chkt + "_softUrl" + _softUrl + "_configUrl" + _configUrl);
            }
            throw new Exception("Update a page that cannot be found in pageList");
        }

        try {
            // This repeats the same lookup and throws on its own if the page is missing. Steps
            // then run in a fixed order: cache, status, save table, mark ready, lock.
            UpdatePageCache(device);

            ohaLoadIntf.onStatus(iIndex, true, false);

            AppLog.info("UpdatePage cp(1)");

            SavePageTable();

            AppLog.info("UpdatePage cp(2)");

            setDeviceReady(iIndex);

            setPageLock(iIndex);

            return iIndex;
        } catch (Exception e) {
            Log.e(com.syvimex.home.AppConfig.logTag,
                    "UpdatePage exception(" + e.getMessage() + ")");
            throw e;
        }
    }


    public int UpdatePage(String _chkt, String reserved, String _configUrl,
                          String _softUrl, String str_ver, String title, String subTitle) throws Exception {

        AppLog.info("OhaCtrl.UpdatePage start, version=" + str_ver + _chkt + ";_softUrl=" + _softUrl + ";_configUrl=" + _configUrl);

        int iIndex = -1;

        if(isNewApi(_chkt)){
            iIndex = isDeviceExist(_chkt, _softUrl, _configUrl);
        }
        else{
            iIndex = GetIdxByConfigUrl(_configUrl);
        }

        if(iIndex < 0){
            if(OhaOptions.logEnabled){
                Log.i(OhaOptions.logTag, "Update a page that cannot be found in pageList" +  _chkt + "_softUrl" + _softUrl + "_configUrl" + _configUrl);
            }
            throw new Exception("Update a page that cannot be found in pageList");
        }

        try {
            UpdatePageCache(_chkt, reserved, _configUrl, _softUrl, str_ver, title, subTitle);

            ohaLoadIntf.onStatus(iIndex, true, false);

            AppLog.info("UpdatePage cp(1)");

            ItemRecord _holder = getPageHolder(getPageIdByList(iIndex));
            // curApiVer follows the page version only when the new API is enabled, the checksum
            // starts with "&" and the page is enabled.
            if(com.syvimex.home.AppConfig.newApiEnabled && _chkt.startsWith("&") && _holder != null && _holder.enabled){
                AppLog.info("OhaCtrl.UpdatePage curApiVer=" + curApiVer + ";new = " + str_ver);
                curApiVer = str_ver;
            }

            SavePageTable();

            AppLog.info("UpdatePage cp(2)");

            setDeviceReady(iIndex);

            setPageLock(iIndex);

            return iIndex;
        } catch (Exception e) {
            Log.e(com.syvimex.home.AppConfig.logTag,
                    "UpdatePage exception(" + e.getMessage() + ")");
            throw e;
        }
    }

    public int UpdatePageByeNet(ItemRecord device, OhaConfig.ConfigInfo info) throws Exception {
        String _chkt = device.checksum;
        String str_ver = device.version;
        String _configUrl = device.path;
        String _softUrl = device.url;

        // The title comes from info.titles[0] and the subtitle from [1], so the array must hold at
        // least two entries. The stored version is taken from the config info, not from the device
        // record.
        String str_ver_cfg = info.version;
        String[] _title = info.titles;

        String title = _title[0];
        String subtitle = _title[1];

        AppLog.info("OhaCtrl.UpdatePage start, version=" + str_ver_cfg + ";_softUrl=" + _softUrl + ";_configUrl=" + _configUrl);

        int iIndex = -1;

        String _chkt_new = device.checksum;
        String str_ver_new = device.version;

        if (isNewApi(_chkt)) {
            iIndex = isDeviceExist(_chkt, _softUrl, _configUrl);
        }
        else {
            iIndex = GetIdxByConfigUrl(_configUrl);
        }

        if(iIndex < 0){
            if(OhaOptions.logEnabled){
                Log.i(OhaOptions.logTag, "Update a page that cannot be found in pageList" +  _chkt + "_softUrl" + _softUrl + "_configUrl" + _configUrl);
            }
            throw new Exception("Update a page that cannot be found in pageList");
        }

        ItemRecord _page = pageList.get(iIndex);

        AppLog.info("OhaCtrl.UpdatePage cp0, _page.Version=" + _page.title);

        // The old version, title and subtitle are committed synchronously before the page is
        // overwritten, so they survive even if the steps below throw.
        pref_edit.putString("PrevVer", _page.title);
        pref_edit.putString("PrevTitle", _page.note);
        pref_edit.putString("PrevSubtitle", _page.extra);
        pref_edit.commit();

        try {
            _page.title = str_ver_cfg;
            if (title != null) {
                _page.note = title;
            }
            if (subtitle != null) {
                _page.extra = subtitle;
            }
            if (_configUrl != null) {
                _page.path = _configUrl;
            }


            pageList.set(iIndex, _page);

            /*
             * rotate folders!
             */

            File _newFile = null;
            File _pageCurFile = null;
            // Only a checksum starting with "&" on an enabled page uses the shared cache folders.
            // Every other page uses its own folders, e.g. index 3 gives "OhaPage_3" followed by
            // the new or current dir name.
            if(_chkt_new.startsWith("&") && _page.enabled){
                _newFile = new File(context.getFilesDir(), OhaOptions.cacheDirName + OhaOptions.newDirName);
                _pageCurFile = new File(context.getFilesDir(), OhaOptions.cacheDirName + OhaOptions.curDirName);
            }
            else{
                _newFile = new File(context.getFilesDir(), "OhaPage_" + _page.index + OhaOptions.newDirName);
                _pageCurFile = new File(context.getFilesDir(), "OhaPage_" + _page.index + OhaOptions.curDirName);
            }



            int pageId = getPageId(iIndex);
            VersionInfo version = verMgr.getUiInfo(pageList.get(iIndex));
            // The previous folder is keyed by the old version, e.g. oldVersion "1.0" gives
            // prevDirName + "_1.0".
            File _pagePreFile = new File(verMgr.getUiRootDir(_page), OhaOptions.prevDirName + "_" + version.oldVersion);


            // The stale previous folder is removed first so that the rename below has a free
            // target.
            if (_pagePreFile.exists()) {
                removeDir(_pagePreFile);
            }

            // Here the current folder is moved aside even when no new folder exists.
            // UpdatePageCache only rotates when the new folder is present.
            _pageCurFile.renameTo(_pagePreFile);

            AppLog.info("OhaCtrl.UpdatePage cp3, _pagePreFile exist?" + _pagePreFile.exists() + ", _pageCurFile exist?" + _pageCurFile.exists());
            AppLog.info("_pagePrevFile=" + _pagePreFile.getAbsolutePath());

            if (_newFile.exists()) {
                _newFile.renameTo(_pageCurFile);
                AppLog.info("OhaCtrl.UpdatePage, after rename, _newFile exist?" + _newFile.exists());
            }

            ohaLoadIntf.onStatus(iIndex, false, false);

            AppLog.info("UpdatePage cp(1)");

            SavePageTable();

            AppLog.info("UpdatePage cp(2)");

            setDeviceReady(iIndex);

            setPageLock(iIndex);

            return iIndex;
        } catch (Exception e) {
            Log.e(com.syvimex.home.AppConfig.logTag,
                    "UpdatePage exception(" + e.getMessage() + ")");
            // On failure, any open update dialog and progress popup are closed before rethrowing.
            if (_dialog_update_page != null) {
                _dialog_update_page.dismissDialog();
            }
            PopupUtil.dismissProgress();
            throw e;
        }
    }


    public int UpdatePageCache(ItemRecord device) throws Exception {
        String str_ver = device.title;
        String _chkt = device.checksum;
        String _softUrl = device.url;
        String _configUrl = device.path;
        String title = device.note;
        String subtitle = device.extra;

        AppLog.info("OhaCtrl.UpdatePageCache start, version=" + str_ver + _chkt + ";_softUrl=" + _softUrl + ";_configUrl=" + _configUrl);

        String str_ver_new = device.version;

        int iIndex = -1;


        if (isNewApi(_chkt)) {
            iIndex = isDeviceExist(_chkt, _softUrl, _configUrl);
        }
        else {
            iIndex = GetIdxByConfigUrl(_configUrl);
        }

        if(iIndex < 0){
            if(OhaOptions.logEnabled){
                Log.i(OhaOptions.logTag, "UpdatePageCache a page that cannot be found in pageList" +  _chkt + "_softUrl" + _softUrl + "_configUrl" + _configUrl);
            }
            throw new Exception("UpdatePageCache a page that cannot be found in pageList");
        }

        ItemRecord _page = pageList.get(iIndex);

        AppLog.info("OhaCtrl.UpdatePageCache cp0, _page.Version=" + _page.title);

        pref_edit.putString("PrevVer", _page.title);
        pref_edit.putString("PrevTitle", _page.note);
        pref_edit.putString("PrevSubtitle", _page.extra);
        pref_edit.commit();

        try {
            _page.title = str_ver;
            if (title != null) {
                _page.note = title;
            }
            if (subtitle != null) {
                _page.extra = subtitle;
            }
            if (_configUrl != null) {
                _page.path = _configUrl;
            }


            pageList.set(iIndex, _page);

            /*
             * rotate folders!
             */

            File _newFile = null;
            File _pageCurFile = null;
            if(_chkt.startsWith("&") && _page.enabled){
                _newFile = new File(context.getFilesDir(), OhaOptions.cacheDirName + OhaOptions.newDirName);
                _pageCurFile = new File(context.getFilesDir(), OhaOptions.cacheDirName + OhaOptions.curDirName);
            }
            else{
                _newFile = new File(context.getFilesDir(), "OhaPage_" + _page.index + OhaOptions.newDirName);
                _pageCurFile = new File(context.getFilesDir(), "OhaPage_" + _page.index + OhaOptions.curDirName);
            }



            int pageId = getPageId(iIndex);
            VersionInfo version = verMgr.getUiInfo(pageList.get(iIndex));
            File _pagePreFile = new File(verMgr.getUiRootDir(_page), OhaOptions.prevDirName + "_" + version.oldVersion);


            // Folders rotate only when a new folder exists. Otherwise the current folder is left
            // in place and only the table is saved.
            if (_newFile.exists()) {

                if (_pagePreFile.exists()) {
                    removeDir(_pagePreFile);
                }

                _pageCurFile.renameTo(_pagePreFile);

                AppLog.info("OhaCtrl.UpdatePageCache cp3, _pagePreFile exist?" + _pagePreFile.exists() + ", _pageCurFile exist?" + _pageCurFile.exists());
                AppLog.info("_pagePrevFile=" + _pagePreFile.getAbsolutePath());


                _newFile.renameTo(_pageCurFile);
                AppLog.info("OhaCtrl.UpdatePageCache, after rename, _newFile exist?" + _newFile.exists());
            }

            SavePageTable();

            AppLog.info("OhaCtrl.UpdatePageCache  cp(2)");

            return iIndex;
        } catch (Exception e) {
            Log.e(com.syvimex.home.AppConfig.logTag,
                    "UpdatePageCache exception(" + e.getMessage() + ")");
            throw e;
        }
    }

    public int UpdatePageCache(String _chkt, String reserved, String _configUrl, String _softUrl, String str_ver, String title, String subTitle) throws Exception {

        AppLog.info("OhaCtrl.UpdatePageCache start, version=" + str_ver + _chkt + ";_softUrl=" + _softUrl + ";_configUrl=" + _configUrl);

        int iIndex = -1;


        if (isNewApi(_chkt)) {
            iIndex = isDeviceExist(_chkt, _softUrl, _configUrl);
        }
        else {
            iIndex = GetIdxByConfigUrl(_configUrl);
        }

        if(iIndex < 0){
            if(OhaOptions.logEnabled){
                Log.i(OhaOptions.logTag, "UpdatePageCache a page that cannot be found in pageList" +  _chkt + "_softUrl" + _softUrl + "_configUrl" + _configUrl);
            }
            throw new Exception("UpdatePageCache a page that cannot be found in pageList");
        }

        ItemRecord _page = pageList.get(iIndex);

        AppLog.info("OhaCtrl.UpdatePageCache cp0, _page.Version=" + _page.title);

        pref_edit.putString("PrevVer", _page.title);
        pref_edit.putString("PrevTitle", _page.note);
        pref_edit.putString("PrevSubtitle", _page.extra);
        pref_edit.commit();

        try {
            _page.title = str_ver;
            if (title != null) {
                _page.note = title;
            }
            if (subTitle != null) {
                _page.extra = subTitle;
            }
            if (_configUrl != null) {
                _page.path = _configUrl;
            }


            pageList.set(iIndex, _page);

            /*
             * rotate folders!
             */

            File _newFile = null;
            File _pageCurFile = null;
            if(_chkt.startsWith("&") && _page.enabled){
                _newFile = new File(context.getFilesDir(), OhaOptions.cacheDirName + OhaOptions.newDirName);
                _pageCurFile = new File(context.getFilesDir(), OhaOptions.cacheDirName + OhaOptions.curDirName);
            }
            else{
                _newFile = new File(context.getFilesDir(), "OhaPage_" + _page.index + OhaOptions.newDirName);
                _pageCurFile = new File(context.getFilesDir(), "OhaPage_" + _page.index + OhaOptions.curDirName);
            }



            int pageId = getPageId(iIndex);
            VersionInfo version = verMgr.getUiInfo(pageList.get(iIndex));
            File _pagePreFile = new File(verMgr.getUiRootDir(_page), OhaOptions.prevDirName + "_" + version.oldVersion);


            if (_newFile.exists()) {

                if (_pagePreFile.exists()) {
                    removeDir(_pagePreFile);
                }

                _pageCurFile.renameTo(_pagePreFile);

                AppLog.info("OhaCtrl.UpdatePageCache cp3, _pagePreFile exist?" + _pagePreFile.exists() + ", _pageCurFile exist?" + _pageCurFile.exists());
                AppLog.info("_pagePrevFile=" + _pagePreFile.getAbsolutePath());


                _newFile.renameTo(_pageCurFile);
                AppLog.info("OhaCtrl.UpdatePageCache, after rename, _newFile exist?" + _newFile.exists());
            }

            SavePageTable();

            AppLog.info("OhaCtrl.UpdatePageCache  cp(2)");

            return iIndex;
        } catch (Exception e) {
            Log.e(com.syvimex.home.AppConfig.logTag,
                    "UpdatePageCache exception(" + e.getMessage() + ")");
            throw e;
        }
    }
}
