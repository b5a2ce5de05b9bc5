package com.syvimex.OHA;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.PageEventListener;
import com.syvimex.OHA.WebCtrl.PageLoader;
import com.syvimex.OHA.WebCtrl.config.ConfigInfo;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.UpdateDialog;
import com.syvimex.home.AppConfig;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import java.util.ArrayList;

public class OhaCtrl {
    private Handler _h;
    private ArrayList<ItemRecord> pageList;
    private String SoftwareUrl;
    private Exception threadException;
    private boolean isThreadError;
    private String curApiVer;
    private int currentPageIndex;
    private int curPlugInDevId;
    Object UpdateObject;
    private OhaLoadInterface ohaLoadIntf;
    private PageLoader ohaLoadPageBg;
    UpdateDialog _dialog_update_page;
    private PageEventListener ohaWebInterface;
    private Context context;
    private Object _syncObj;

    private class LoadPageTask implements Runnable
    {
        int pageId = -1;
        public LoadPageTask(int p) {
            pageId = p;
        }

        @Override
        public void run() {
            checkNetwork();
            RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByAppR ;_pageId=" + pageId, true);
            //取得載入用紀錄資料
            ItemRecord holder = getPageHolder(pageId);
            if (holder == null) {
                if (AppConfig.verboseLogging)
                    Log.e("TENS", "LoadPageByAppR error!!Page index(" + pageId + ") get a null holder!!");
                return;
            }
            ItemRecord _holder = holder.clone();
            int wantedIndex = -1;
            String softwaretitle = _holder.checksum.split(":")[0];     //page name

            if (AppConfig.verboseLogging)
                Log.i("TENS", "LoadPageByAppR, start");

            isThreadError = false;

            ItemRecord _holder2 = new ItemRecord();

            for (int ii=0; ii < pageList.size(); ii++) {
                _holder2 = pageList.get(ii);
                if (_holder2.index == pageId){
                    wantedIndex = ii;
                    break;
                }
            }

            if (_holder2 == null) {
                if(OhaOptions.logEnabled)Log.e(OhaOptions.logTag, "LoadPageByAppR get _holder=null");
                return;
            }

            if(OhaOptions.logEnabled)Log.i(OhaOptions.logTag, "LoadPageByAppR check point0a _holder" + _holder2.title);

            try
            {
                if (AppPreferences.autoUpdateMode) {
                    ConfigInfo configInfo = null;
                    String _lastVersion;
                    String netVersion = null;
                    boolean IsNeedLoadByNetWork=false;

                    ItemRecord _newHolder = ohaLoadIntf.createApiHandle(_holder.checksum, _holder.path, _holder.url);

                    _lastVersion = _holder2.title;
                    if (AppConfig.checkUpdateEnabled) {
                        try {
                            if (_newHolder == null) {
                                try {
                                    RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.LoadPageByAppR.LoadPage _newHolder=null,,", true);
                                    ohaLoadIntf.onSetting(wantedIndex, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppLog.error("OhaCtrl.LoadPageByAppR Exception=" + e.toString());
                                }
                            } else {
                                _newHolder.index = pageId;
                                AppLog.info("OhaCtrl.LoadPageByAppR _newHolder!=null");
                            }
                            if (_holder2.enabled) {
                                String ConfgUrl2 = strGetConfigURL(_holder2.enabled, _holder, _holder.checksum);

                                AppLog.info("OhaCtrl.LoadPageByAppR strGetConfigURL, ConfigUrl="+ ConfgUrl2 +
                                        ";bIsoha_controller_on=" + _holder.enabled);

                                _holder.path = ConfgUrl2;

                                _lastVersion = curApiVer;
                                _holder.title = curApiVer;
                            }
                            configInfo = GetNetVersion(wantedIndex, _holder.checksum, _holder.path, _holder.enabled);

                        } catch (Exception e) {
                            e.printStackTrace();
                            configInfo = null;
                        }
                        if (configInfo != null && !configInfo.updateMode.equals("background")) {

                            netVersion = configInfo.version;
                            if (_newHolder == null) {
                                boolean bIsShowTip=false;
                                AppLog.error("OhaCtrl.LoadPageByAppR ohaLoadIntf.GetUpdateHolder is null");
                                AppLog.info("OhaCtrl.LoadPageByAppR UiUpdateMode=" + configInfo.updateMode);

                                if(configInfo.updateMode.equals("direct")){
                                    bIsShowTip=false;
                                }else if(configInfo.updateMode.equals("UserOption")){
                                    bIsShowTip=true;
                                }

                                AppLog.info("OhaCtrl.LoadPageByAppR bIsShowTip=" + bIsShowTip);

                                if (checkUpdate(_lastVersion, netVersion, bIsShowTip)) {
                                    if(configInfo.updateMode.equals("background")){
                                        IsNeedLoadByNetWork = false;
                                    }else{
                                        IsNeedLoadByNetWork = true;
                                    }
                                } else {
                                    IsNeedLoadByNetWork = false;
                                    AppLog.info("OhaCtrl.LoadPageByAppR version is same bIsNeedLoadByNetWork = false");
                                }
                                //check if need to download update...
                            } else {
                                //check if need to update assets file...
                                if (_lastVersion.equals(netVersion)) {
                                    if(AppConfig.deleteStaleUpdate) {
                                        AppLog.info("OhaCtrl.LoadPageByAppR ohaLoadIntf.DelUpdateHolder, ConfigUrl=" + _newHolder.path);
                                        ohaLoadIntf.onTask(_holder.checksum, _holder.path, _holder.url);
                                    }
                                    IsNeedLoadByNetWork = false;
                                } else {
                                    AppLog.info("OhaCtrl.LoadPageByAppR ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + _newHolder.path);
                                    boolean bIsShowTip;
                                    bIsShowTip = configInfo.updateMode.equals("UserOption");
                                    if (checkUpdate(_newHolder.title, netVersion, bIsShowTip)) {
                                        AppLog.info("OhaCtrl.LoadPageByAppR Move new cache to cur cache");
                                        UpdatePage(_newHolder);
                                        _holder.title = _newHolder.title;
                                        _lastVersion = _newHolder.title;

                                        IsNeedLoadByNetWork = true;
                                    } else {
                                        IsNeedLoadByNetWork = false;
                                    }
                                }
                            }
                        }
                    } else {
                        IsNeedLoadByNetWork = false;
                    }

                    AppLog.info("OhaCtrl.LoadPageByAppR cp 0");

                    // Update UI mode: show the dialog and let the user decide whether to update
                    if (IsNeedLoadByNetWork) {
                        AppLog.info("OhaCtrl.LoadPageByAppR cp1");
                        RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;NeedLoadByNetWork", true);
                        if (_dialog_update_page == null)
                            _dialog_update_page = new UpdateDialog(_h, context, _lastVersion, netVersion);
                        if (AppConfig.verboseLogging)
                            Log.i("TENS", "LoadPageByAppR:_dialog_update_page.show(" + _lastVersion + "," + netVersion + ")");

                        _dialog_update_page.open(new UpdateDialog.UpdateListener() {
                            @Override
                            public void onDismiss() {
                                AppLog.info("OhaCtrl.LoadPageByAppR cancel");
                                synchronized (UpdateObject) {
                                    AppLog.info("OhaCtrl.LoadPageByAppR cancel cp1");
                                    UpdateObject.notify();
                                }
                            }
                        }, _lastVersion, netVersion);

                        try {
                            _holder.title = netVersion;
                            ohaLoadPageBg.addPage(netVersion, _holder);

                            // wait until the update dialog is dismissed
                            synchronized (UpdateObject) {
                                try {
                                    AppLog.info("OhaCtrl.LoadPageByAppR waiting");
                                    UpdateObject.wait();
                                    AppLog.info("OhaCtrl.LoadPageByAppR done");
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    AppLog.error("OhaCtrl.LoadPageByAppR Exception:" + e.toString());
                                }
                            }

                            ItemRecord _newHolder2 = ohaLoadIntf.createApiHandle(_holder.checksum, _holder.path, _holder.url);
                            AppLog.info("OhaCtrl.LoadPageByAppR check new holder");

                            if (_newHolder2 != null) {
                                _newHolder2.index = pageId;
                                AppLog.info("OhaCtrl.LoadPageByAppR check _newHolder!=null");
                                UpdatePage(_newHolder2);
                                _holder.title = _newHolder2.title;
                                _lastVersion = _newHolder2.title;
                            } else {
                                AppLog.info("OhaCtrl.LoadPageByAppR check new holder=null");

                                setDeviceReady(wantedIndex);
                                _h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, R.string.Page_Loading_Error,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            AppLog.info("OhaCtrl.LoadPageByAppR Exception:" + e.toString());
                            PopupUtil.dismissProgress();
                            if (_dialog_update_page != null) {
                                _dialog_update_page.dismissDialog();
                            }

                            if (!_holder.enabled) {
                                RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByAppR;_newHolder==null", true);
                                ohaLoadIntf.onSetting(wantedIndex, false);

                                setDeviceReady(wantedIndex);
                            }
                        }

                        AppLog.info("OhaCtrl.LoadPageByAppR: _dialog_update_page.close start");
                        PopupUtil.dismissProgress();
                        if (_dialog_update_page != null) {
                            _dialog_update_page.dismissDialog();
                        }

                    } else if (_newHolder != null) {

                        AppLog.info("OhaCtrl.LoadPageByAppR cp3");
                        RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByAppR;UpdatePage", true);
                        UpdatePage(_newHolder);
                        _holder.title = _newHolder.title;
                    } else {
                        AppLog.info("OhaCtrl.LoadPageByAppR ohaLoadIntf.GetUpdateHolder is null");
                        RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByAppR;_newHolder==null", true);
                        setDeviceReady(wantedIndex);
                    }
                } else {

                    if (AppConfig.verboseLogging)
                        Log.i("TENS", "LoadPageByAppR :cp1");

                    ohaLoadIntf.onSetting(wantedIndex, false);

                    if (AppConfig.verboseLogging)
                        Log.i("TENS", "LoadPageByAppR :setDeviceReady()");
                    setDeviceReady(wantedIndex);
                }

                if(OhaOptions.logEnabled)Log.i(OhaOptions.logTag, "LoadPageByAppR check point0b");


                if(_holder.checksum.startsWith("&")){

                    String javaCmd = _holder.url;

                    if(javaCmd.startsWith("api://"))
                    {
                        if(OhaOptions.autoStart) {
                            if(softwaretitle.indexOf("oMass")>=0) {
                                javaCmd = "http://www.vendor.example/omass/index.html";
                            }else if(softwaretitle.indexOf("oPower")>=0) {
                                javaCmd = "http://www.vendor.example/mini_app/opower/index.html";
                            }else if(softwaretitle.indexOf("oUART")>=0) {
                                javaCmd = "http://www.vendor.example/osensor/index.html";
                            }
                        }
                        else{
                            softwaretitle = softwaretitle.indexOf(":")>0?softwaretitle.split(":")[0]:softwaretitle;
                            javaCmd = "file:///android_asset/ohaApi/" + softwaretitle.substring(1) + "/" + javaCmd.substring(6);
                        }
                    }
                    else if (javaCmd.contains("goo.gl")) {
                        if (_holder.mimeType != null && _holder.mimeType.compareTo("null") != 0) {
                            javaCmd = _holder.mimeType;
                        } else {
                            javaCmd = "";
                        }
                    }

                    if(AppConfig.verboseLogging) Log.i("TENS","LoadBgWebViewFunction LoadPageByAppR: runJavaCmd(" + javaCmd + ")bIsoha_controller_on="+pageList.get(wantedIndex).enabled);

                    boolean _bMiniAppUrlCacheSaveFlag = AppConfig.disableUrlCache ? false : SettingsStore.getUrlCacheSaveFlag(_holder.url);
                    if(AppConfig.verboseLogging) Log.i("TENS", "LoadBgWebViewFunction LoadPageByAppR:start _bMiniAppUrlCacheSaveFlag(" + _bMiniAppUrlCacheSaveFlag + ")bIsoha_controller_on=" + pageList.get(wantedIndex).enabled);

                    if((pageList.get(wantedIndex).enabled) || (_bMiniAppUrlCacheSaveFlag)) {
                        ohaWebInterface.onPageError(pageId, "!" + javaCmd, null);
                    }
                    if(AppConfig.verboseLogging) Log.i("TENS","LoadBgWebViewFunction LoadPageByAppR:done " +
                            "_bMiniAppUrlCacheSaveFlag(" + _bMiniAppUrlCacheSaveFlag + ")bIsoha_controller_on=" +
                            pageList.get(wantedIndex).enabled);
                }
            } catch (Exception e) {
                threadException = e;
                _h.post(new Runnable() {
                    @Override
                    public void run() {
                        threadException.printStackTrace();
                        Toast.makeText(context, "OHA page loading error!!(" + threadException.getMessage() + ")", Toast.LENGTH_LONG).show();
                    }
                });

                e.printStackTrace();
            }
            if (AppConfig.skipConfigThread) return;
            // Thread that checks the config for a newer page version
            new Thread(new OhaTaskBase(wantedIndex, _holder)
            {
                @Override
                public void run() {
                    try {
                        synchronized (_syncObj) //forbid parallel updating
                        {
                            if (checkNetwork()) {
                                //取得發展者url位置
                                String configUrl = apiCallback.path;
                                String pageKey = apiCallback.checksum;
                                if (OhaOptions.showEnabled) {
                                    pageKey = apiCallback.checksum.split(":")[0];
                                }

                                if(apiCallback.enabled) {

                                    configUrl = strGetConfigURL(apiCallback.enabled, apiCallback, apiCallback.checksum);
                                    AppLog.info("OhaCtrl.LoadPageByAppR strGetConfigURL, ConfigUrl=" + configUrl +
                                            ";bIsoha_controller_on=" + apiCallback.enabled);

                                    apiCallback.path = configUrl;
                                }

                                if (AppConfig.verboseLogging) {
                                    Log.i("TENS", "LoadPageByAppR:configUrl=" + configUrl);
                                    _h.post(new OhaTaskBase(configUrl) {

                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "LoadPageByAppR:configUrl=" + firstText, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                ConfigInfo configInfo;
                                if(apiCallback.enabled)
                                {
                                    AppLog.warn("OhaCtrl.LoadPageByAppR: LoadConfigUrl return null(404 error), run LoadConfigUrl("+apiCallback.path+")");
                                    configInfo = loadApiConfig(apiCallback.checksum, true);
                                }
                                else
                                {
                                    configInfo = loadConfigNew(configUrl);
                                    if(configInfo==null)
                                    {
                                        AppLog.warn("OhaCtrl.LoadPageByAppR: loadConfigNew return null(404 error), run LoadConfigUrl("+apiCallback.path+")");
                                        configInfo = LoadConfigUrl(configUrl);
                                    }
                                    AppLog.info("LoadPageByAppR:loadConfigNew net version=" + configInfo.version);
                                }
                                if (configInfo == null) {
                                    throw new Exception("Config load error!!");
                                }

                                final String netVersion = configInfo.version;
                                final String[] titles = configInfo.titles;
                                final String[] models = configInfo.models;
                                //check new version alive
                                if (netVersion == null) {
                                    throw new Exception(String.format("FragmentOhaWebCtrl.rLoadPageByApp error!!Software version cannot be read!"));
                                }

                                SoftwareUrl = apiCallback.url;
                                currentPageIndex = pageId;
                                apiCallback.note = titles[0];
                                apiCallback.extra = titles[1];
                                if (apiCallback.checksum.compareTo(models[0]) == 0) {
                                    //check need to update or not---------------------
                                    String _lastVersion = pageList.get(pageIndex).title;

                                    if (!AppConfig.keepCurrentApi) {
                                        if(pageList.get(pageIndex).checksum.startsWith("&") && pageList.get(pageIndex).enabled){

                                            if (AppConfig.verboseLogging ) {

                                                _h.post(new OhaTaskBase(_lastVersion, curApiVer) {

                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(context, "LoadPageByAppR cp0:_lastVersion=" + firstText+";curApiVer="+secondText,
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                            _lastVersion = curApiVer;
                                            apiCallback.title = curApiVer;
                                        }
                                    }

                                    if (AppConfig.verboseLogging){
                                        AppLog.info("LoadPageByAppR:_lastVersion=" + _lastVersion + ";net version="+netVersion);
                                        _h.post(new OhaTaskBase(_lastVersion, netVersion) {

                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "LoadPageByAppR:_lastVersion=" + firstText+";net version="+secondText,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                    if (checkUpdate(_lastVersion, netVersion, false)) {
                                        if (AppConfig.verboseLogging) Log.i("TENS", "LoadPageByAppR:ohaLoadPageBg.addPage(" + netVersion + ")");
                                        ohaLoadPageBg.addPage(netVersion, apiCallback);
                                    } else {
                                        AppLog.info("LoadPageByAppR:checkUpdate=false");
                                        pageList.get(pageIndex).note = apiCallback.note;
                                        pageList.get(pageIndex).extra = apiCallback.extra;
                                        ohaLoadIntf.onStart();
                                    }
                                }
                            }
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }
}
