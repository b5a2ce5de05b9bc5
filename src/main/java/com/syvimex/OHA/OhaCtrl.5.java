package com.syvimex.OHA;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;
import com.syvimex.OHA.WebCtrl.PageEventListener;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.ArgsHandler;
import com.syvimex.oha_api.API.CommandSink;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.API.ParamList;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.bluetooth.BluetoothCallback;
import app.bluetooth.control.NoticeCallback;
import app.bluetooth.control.OhaApi;
import app.bluetooth.control.OhaCallback;
import app.bluetooth.control.StateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.Semaphore;

public class OhaCtrl {
    private Context context;
    private SharedPreferences pref;
    private SharedPreferences.Editor pref_edit;
    private String curApiVer;
    private int curPlugInDevId;
    private int currentPageIndex;
    private int curPlugOutDevId;
    private boolean isDevPlugged;
    private OhaApi ohaApi;
    private NoticeCallback ohaAppIntf;
    private OhaCallback ohaApiIntf;
    private StateListener omassApiIntf;

    private PageEventListener ohaWebInterface;
    private CommandSink ohaPlugListener;

    BluetoothCallback mOhaBleInterface;
    private Handler _h;




    private ArrayList<ItemRecord> pageList;
    private OhaDownloader _ohaUrlDownload;
    private String SoftwareUrl;
    private String HW_ModelName;
    private ConnectivityManager conMgr;



    private Semaphore webSemaphore;
    private Timer webLoadTimer;
    private DeviceIo ohaBurnInterface;


    public String getPageVersion(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        // Enabled pages whose checksum starts with "&" report the API version instead of their own
        // title.
        if ((page.checksum.startsWith("&")) && page.enabled)
            return curApiVer;
        return page.title;
    }

    public String getSubtitle(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        return page.extra;
    }

    public int getPageIndex() {
        return this.currentPageIndex;
    }

    public String getConfigUrl(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        return page.path;
    }

    public String getConfigUrlByIdx(int pageIndex)
    {
        ItemRecord page;
        // Only negative indexes return null. An index past the end of the list throws.
        if (pageIndex<0) return null;
        page = pageList.get(pageIndex);
        return page.path;
    }

    public String getSoftwareUrl(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        return page.url;
    }

    public String getModelName(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        // The model name is held in the checksum field.
        return page.checksum;
    }

    public String getTitle(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        return page.note;
    }


    public String getPageName(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        return page.version;
    }

    public String getLongUrl(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        return page.mimeType;
    }

    public boolean getIsEnableApiUi(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return false;
        return page.enabled;
    }

    public ArrayList<ItemRecord> getPageList()
    {
        // This returns the live list, so changes made by callers show up here.
        return this.pageList;
    }

    public int getPageIdxByPageId(int pageId)
    {
        for(int i = 0;i< pageList.size();i++)
        {
            if (pageList.get(i).index == pageId)
                return i;
        }
        return -1;
    }


    public int getPageIdxBySoftUrl(String softUrl)
    {
        for(int i = 0;i< pageList.size();i++)
        {
            // The match is case-insensitive, and every entry's url must be non-null.
            if (pageList.get(i).url.compareToIgnoreCase(softUrl)==0)
                return i;
        }
        return -1;
    }

    public DeviceIo getOhaBurnIntf()
    {
        return this.ohaBurnInterface;
    }

    public String[] getTitleArray(int pageId)
    {
        ItemRecord page = getPageHolder(pageId);
        if(page ==null) return null;
        return new String[]{page.note,page.extra};
    }


    public int getPageId(int pageIdx)
    {
        // -1 is returned only for a null entry. An out-of-range index throws.
        ItemRecord item = pageList.get(pageIdx);
        return (item==null) ? -1 : item.index;
    }

    public int getPageIdByList(int listIndex)
    {
        // Only the upper bound is checked, so a negative index throws.
        if(listIndex < pageList.size())
            return pageList.get(listIndex).index;
        else
            return -1;
    }

    /**
     * Both the model (checksum) and the version must match exactly and case-sensitively. The array
     * needs at least two elements, entries with a null checksum are skipped, and the result is a
     * list index, not a page id.
     */
    public int getPageByModel(String[] modelName)
    {
        ItemRecord page;
        for(int i=0; i<pageList.size(); i++) {
            page = pageList.get(i);
            if (page.checksum!=null) {
                int r1 = page.checksum.compareTo(modelName[0]);
                int r2 = page.version.compareTo(modelName[1]);
                if(r1==0 && r2==0) return i;
            }
        }
        return -1;
    }

    public boolean backToPrev(int pageId) throws Exception
    {
        int idx;
        File cacheFolder, oldCache;
        oldCache = new File(context.getFilesDir(), "OhaPage_"+pageId + OhaOptions.prevDirName);
        // Returns false with nothing changed when no previous cache folder exists. Once that
        // folder is found, a missing page id or missing previous values throws instead.
        if(!oldCache.exists()) return false;
        //get list index by page id
        idx=-1;
        for(int i=0; i<pageList.size(); i++) {
            if(pageList.get(i).index==pageId) {
                idx = i;
                break;
            }
        }
        if(idx==-1) throw new Exception("Page Id is in-correct");
        ItemRecord page = pageList.get(idx);
        //get previous version from preference
        String verStr = pref.getString("PrevVer", null);
        String fname = pref.getString("PrevTitle", null);
        String title = pref.getString("PrevSubtitle", null);
        if(verStr==null) throw new Exception("Previous Version does not exist");
        if(title==null || fname==null) throw new Exception("Previous Title/Subtitle does not exist");
        //remove preference
        pref_edit.putFloat("PrevVer", -1);
        pref_edit.putString("PrevTitle", null);
        pref_edit.putString("PrevSubtitle", null);
        //save  current version to next version
        pref_edit.putString("NextVer", page.title);
        pref_edit.putString("NextTitle", page.note);
        pref_edit.putString("NextSubtitle", page.extra);
        pref_edit.commit();
        //replace version number
        page.title = verStr;
        page.note = fname;
        page.extra = title;
        pageList.set(idx, page);
        //rename cache folder
        cacheFolder = new File(context.getFilesDir(), "OhaPage_"+pageId+OhaOptions.curDirName);
        File newCache = new File(context.getFilesDir(), "OhaPage_"+pageId + OhaOptions.nextDirName);
        if(newCache.exists()) removeDir(newCache);
        newCache.getParentFile().mkdirs();
        // The current folder is moved out to the next slot before the previous folder takes its
        // name, so the rename target is free. Doing the two renames in the other order would leave
        // the previous version where it was.
        cacheFolder.renameTo(newCache);
        oldCache.renameTo(cacheFolder);
        return true;
    }

    public boolean forwordToNext(int pageId) throws Exception
    {
        int idx;
        File cacheFolder, oldCache;
        oldCache = new File(context.getFilesDir(), "OhaPage_"+pageId + OhaOptions.nextDirName);
        if(!oldCache.exists()) return false;
        //get list index by page id
        idx=-1;
        for(int i=0; i<pageList.size(); i++) {
            if(pageList.get(i).index==pageId) {
                idx = i;
                break;
            }
        }
        if(idx==-1) throw new Exception("Page Id is in-correct");
        ItemRecord page = pageList.get(idx);
        //get next version from preference
        String verStr = pref.getString("NextVer", null);
        String fname = pref.getString("NextTitle", null);
        String title = pref.getString("NextSubtitle", null);
        if(verStr==null) throw new Exception("Next Version does not exist");
        if(title==null || fname==null) throw new Exception("Next Title/Subtitle does not exist");
        //remove preference
        pref_edit.putFloat("NextVer", -1);
        pref_edit.putString("NextTitle", null);
        pref_edit.putString("NextSubtitle", null);
        //save  current version to previous version
        pref_edit.putString("PrevVer", page.title);
        pref_edit.putString("PrevTitle", page.note);
        pref_edit.putString("PrevSubtitle", page.extra);
        pref_edit.commit();
        //replace version number
        page.title = verStr;
        page.note = fname;
        page.extra = title;
        pageList.set(idx, page);
        //rename cache folder
        cacheFolder = new File(context.getFilesDir(), "OhaPage_"+pageId+OhaOptions.curDirName);
        File prevCache = new File(context.getFilesDir(), "OhaPage_"+pageId + OhaOptions.prevDirName);
        if(prevCache.exists()) removeDir(prevCache);
        prevCache.getParentFile().mkdirs();
        // This mirrors backToPrev: the current folder goes to the previous slot first, then the
        // next folder becomes current.
        cacheFolder.renameTo(prevCache);
        oldCache.renameTo(cacheFolder);
        return true;
    }

    public String getUiConfigUrl(int pageId)
    {
        String cp = "OhaCtrl.getUiConfigUrl cp, ";
        ItemRecord page;
        String _configUrl = null;
        page = getPageHolder(pageId);
        if(page == null)
        {
            AppLog.error(cp + "getPageHolder= null");
            return null;
        }
        if (page.checksum.startsWith("&")) {
            String relativeUrl;
            String _coreUrl;
            if(this.globalCacheExists()) {
                _coreUrl = "http://www.vendor.example/OHA/OHA_API";
            }else{
                _coreUrl = "file:///android_asset/ohaApi";
            }

            // Takes the text before the first ":" and drops the leading "&", so "&abc:1" gives
            // "abc". The core URL is remote when the global cache folder exists, and the bundled
            // asset folder otherwise.
            relativeUrl = page.checksum.split(":")[0].substring(1);
            _configUrl = _coreUrl + File.separator + relativeUrl +File.separator+ "Config.html";
            AppLog.debug(cp + "_configUrl="+_configUrl);
            return _configUrl;
        }

        return getPageHolder(pageId).path ;
    }


    public Drawable getIconDrawable(int pageId) {

        try {
            String iconPath = _ohaUrlDownload.resolvePath(getDirName(pageId));
            String fpath = iconPath+"/img/icon.png";
            String cooked = iconPath + OhaOptions.curDirName + "/img/icon.png";
            File downloaded = new File(fpath);
            // move a freshly downloaded icon into the current cache folder
            if (downloaded.exists()) {
                File cooked_file = new File(cooked);
                if ( cooked_file.exists()) {
                    removeDir(cooked_file);
                }
                cooked_file.getParentFile().mkdirs();

                downloaded.renameTo(cooked_file);
            }

            return Drawable.createFromPath(cooked);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public OhaApi getOhaApi() {
        return ohaApi;
    }



    public boolean checkNetwork() {

        if(AppConfig.networkDisabled)
            return false;

        if(AppConfig.verboseLogging)
            Log.i("TENS", "checkNetwork start");

        // A network that is present but not connected counts as offline. networkDisabled forces
        // false before any check is made.
        NetworkInfo info =conMgr.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if(AppConfig.verboseLogging)
                _h.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "checkNetwork(true)", Toast.LENGTH_SHORT).show();
                    }});

            return true;
        }

        if(AppConfig.verboseLogging) {
            _h.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, "checkNetwork(false0)", Toast.LENGTH_SHORT).show();
                }
            });
        }
        return false;
    }


    public Drawable getTabIconInactDrawable(int pageId) {
        return null;
    }

    public Drawable getTabIconActDrawable(int pageId) {
        return null;
    }

    public String getFwVersion(int devId) {
        // Devices are matched by maxValue. An empty string means no device matched.
        for(int i=0; i<ohaApi.getDevices().size(); i++) {
            ParamList dev = ohaApi.getDevices().get(i);
            if(dev.maxValue==devId)
                return dev.label;
        }
        return "";
    }

    public String getSerialId(int devId) {
        for(int i=0; i<ohaApi.getDevices().size(); i++) {
            ParamList dev = ohaApi.getDevices().get(i);
            if(dev.maxValue==devId)
                return dev.hint;
        }
        return "";
    }

    public String getUuid(int devId)
    {
        for(int i=0; i<ohaApi.getDevices().size(); i++)
        {
            ParamList dev = ohaApi.getDevices().get(i);
            if(dev.maxValue==devId)
                return dev.unit;
        }
        return "";
    }

    public String getUUID(int devId) {
        // Negative ids return an empty string without scanning the devices.
        if(devId< 0) return "";
        for(int i=0; i<ohaApi.getDevices().size(); i++)
        {
            ParamList dev = ohaApi.getDevices().get(i);
            if(dev.maxValue==devId)
                return dev.unit;
        }
        return "";
    }

    public boolean getbIsShowApiView(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        // A missing page gives true here, while getIsEnableApiUi gives false for the same case.
        if(page == null) return true;
        return page.enabled;
    }

    public boolean globalCacheExists()
    {
        String cacheName = OhaOptions.cacheDirName + OhaOptions.globalCacheName;
        return new File(context.getFilesDir(), cacheName).exists();
    }

    void initOhaApi()
    {
        // A failed page table load is only logged, and setup goes on with whatever list exists.
        try {
            initPageTable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ohaApi = new OhaApi(context);
        ohaApi.setDeviceListener(new CommandSink() {
            @Override
            public void onDevPlugOut(int devId) {
                if (AppConfig.verboseLogging)
                    Log.i("TENS", "OhaCtrl.onDevPlugOut(" + devId + ")");
                String info = "API.OhaCtrl.onDevPlugOut(+" + devId + ")";
                OhaCtrl.this.RecordDevInfo(devId, "F_EVEN", info, true, false);
                int i = 0;
                // Plugged state and model name are cleared before the device scan. This happens
                // even when the early return below keeps listeners from being told.
                OhaCtrl.this.isDevPlugged = false;
                OhaCtrl.this.HW_ModelName = null;
                OhaCtrl.this.curPlugOutDevId = devId;
                while (i < OhaCtrl.this.ohaApi.getDevices().size()) {
                    ParamList dev = OhaCtrl.this.ohaApi.getDevices().get(i);
                    if (dev.maxValue != OhaCtrl.this.curPlugOutDevId) {
                        i++;
                        continue;
                    }
                    // another device on the same board is still attached
                    if (OhaCtrl.this.ohaApi.hasSameBoardDevice(dev)) {
                        AppLog.debug("OhaCtrl.bIsHaveSameBdDevice true");
                        return;
                    }
                    AppLog.debug("OhaCtrl.bIsHaveSameBdDevice false");
                    // The web notifications run on their own thread so this callback does not wait
                    // on the page. OHA_Detached is sent first, then OHA_DevOff with a "D" prefix,
                    // so device 3 is sent as "D3". The 10 ms sleeps put a gap between the two
                    // JavaScript calls.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String[] args = new String[1];
                            try {
                                OhaCtrl.this.ohaWebInterface.sendJsCommand("OHA_Detached", new String[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            args[0] = "D" + OhaCtrl.this.curPlugOutDevId;
                            try {
                                OhaCtrl.this.ohaWebInterface.sendJsCommand("OHA_DevOff", args);
                                if (AppConfig.verboseLogging)
                                    Log.i("TENS", "onDevPlugOut(OHA_DevOff:" + OhaCtrl.this.curPlugOutDevId + ")");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                }
                OhaCtrl.this.ohaPlugListener.onDevPlugOut(devId);
            }

            @Override
            public void onDevCertificationError(int devId, String message) {
                String info = "API.OhaCtrl.DevCertificationError(+" + devId + ")" + message;
                OhaCtrl.this.RecordDevInfo(devId, "F_EVEN", info, true, false);
                OhaCtrl.this.ohaPlugListener.onDevCertificationError(devId, message);
            }

            @Override
            public void onDevStateChanged(int devIndex, boolean state) {
                // devIndex is a position in the device list, not the device id that the other
                // callbacks use.
                OhaCtrl.this.ohaApi.getDevices().get(devIndex).active = state;
                OhaCtrl.this.ohaPlugListener.onDevStateChanged(devIndex, state);
            }

            @Override
            public void onDevPlugIn(int devId, String modelName, String version, String softwareUrl) {
                if (AppConfig.verboseLogging)
                    Log.i("TENS", "OhaCtrl.initOhaApi.onDevPlugIn start("
                            + (Looper.myLooper() == Looper.getMainLooper()) + ")");
                String info = "API.OhaCtrl.onDevPlugIn(" + devId + "," + modelName + ")" + version + ";" + softwareUrl;
                if (AppConfig.verboseLogging)
                    Log.i("TENS", info);
                OhaCtrl.this.RecordDevInfo(devId, "F_EVEN", info, true, false);
                // A pending web load timer means a page load is waiting for a device. Releasing
                // the semaphore lets that load go on, and cancelling the timer stops its timeout.
                if (OhaCtrl.this.webLoadTimer != null) {
                    if (AppConfig.verboseLogging)
                        Log.i("TENS", "webSemaphore semaphore.release() cp2");
                    OhaCtrl.this.webSemaphore.release();
                    OhaCtrl.this.webLoadTimer.cancel();
                    OhaCtrl.this.webLoadTimer.purge();
                }
                OhaCtrl.this.curPlugInDevId = devId;
                OhaCtrl.this.isDevPlugged = true;
                OhaCtrl.this.HW_ModelName = modelName;
                // wait until the bluetooth layer is ready
                while (!AppPreferences.bleReady) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if (AppConfig.verboseLogging)
                        Log.i("TENS", "OhaCtrl.initOhaApi cp0.");
                    // both kinds of model use the reported software URL
                    if (modelName.startsWith("&")) {
                        OhaCtrl.this.SoftwareUrl = softwareUrl;
                    } else {
                        OhaCtrl.this.SoftwareUrl = softwareUrl;
                    }
                    OhaCtrl.this.RecordDevInfo(devId, "F_EVEN", "OHA API onDevPlugIn ;SoftwareUrl" + OhaCtrl.this.SoftwareUrl,
                            true, false);
                    OhaCtrl.this.ohaPlugListener.onDevPlugIn(devId, modelName, version, softwareUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    OhaCtrl.this.RecordDevInfo(devId, "F_EX", "OHA API onDevPlugIn Exception:" + e.toString(), true, false);
                }
            }

            @Override
            public void onSubDevPlugIn(String modelName, String version, String configUrl, String attr1, String attr2,
                    String attr3) throws Exception {
                AppLog.debug("OhaCtrl.initOhaApi.OhaDeviceListener.SubDevPlugIn(" + modelName + ", " + version + ", "
                        + configUrl + ", " + attr1 + ", " + attr2 + ", " + attr3 + ")");
                // Sub-device events carry no device id, so they are recorded against the most
                // recently plugged-in device.
                String info = "API.OhaCtrl.OhaCtrl.SubDevPlugIn(+" + OhaCtrl.this.curPlugInDevId + "," + modelName + ")"
                        + configUrl + ";" + version;
                OhaCtrl.this.RecordDevInfo(OhaCtrl.this.curPlugInDevId, "F_EVEN", info, true, false);
                OhaCtrl.this.ohaPlugListener.onSubDevPlugIn(modelName, version, configUrl, attr1, attr2, attr3);
            }

            @Override
            public void onSubDevPlugOut(String modelName, String version, String configUrl) throws Exception {
                AppLog.debug("OhaCtrl.initOhaApi.OhaDeviceListener.SubDevPlugOut(" + modelName + ", " + version + ", "
                        + configUrl + ")");
                String info = "API.OhaCtrl.SubDevPlugOut(+" + OhaCtrl.this.curPlugInDevId + "," + modelName + ")"
                        + configUrl + ";" + version;
                OhaCtrl.this.RecordDevInfo(OhaCtrl.this.curPlugInDevId, "F_EVEN", info, true, false);
                // For "&" models the given config URL is replaced with the same rule
                // getUiConfigUrl uses. For example, "&abc:1" becomes core URL +
                // "/abc/Config.html".
                if (modelName.startsWith("&")) {
                    String _coreUrl = OhaCtrl.this.globalCacheExists() ? "http://www.vendor.example/OHA/OHA_API"
                            : "file:///android_asset/ohaApi";
                    String relativeUrl = modelName.split(":")[0].substring(1);
                    configUrl = _coreUrl + File.separator + relativeUrl + File.separator + "Config.html";
                }
                OhaCtrl.this.ohaPlugListener.onSubDevPlugOut(modelName, version, configUrl);
            }
        });
        ohaApi.setCommandListener(new ArgsHandler() {
            @Override
            public void onCommand(String cmd, String[] args) {
                AppLog.debug("OhaCtrl jsCmd:" + cmd);
                OhaCtrl.this.ohaWebInterface.sendJsCommand(cmd, args);
            }
        });
        ohaApi.setAppInterface(ohaAppIntf);
        ohaApi.setApiInterface(ohaApiIntf);
        ohaApi.setOmassInterface(omassApiIntf);
        // getIconDrawable relies on this downloader, so it only works after initOhaApi has run.
        _ohaUrlDownload = new OhaDownloader(context);
        ohaApi.setBleInterface(new BluetoothCallback() {
            @Override
            public void onBluetoothStateChanged(boolean enabled) {
                OhaCtrl.this.mOhaBleInterface.onBluetoothStateChanged(enabled);
            }

            @Override
            public void onDeviceFound(BluetoothDevice device) {
                AppLog.debug("OhaCtrl :" + device.getName());
                BluetoothCallback bleInterface = OhaCtrl.this.mOhaBleInterface;
                if (bleInterface != null) {
                    bleInterface.onDeviceFound(device);
                }
            }
        });
    }


}
