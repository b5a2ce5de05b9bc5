package com.syvimex.OHA;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.UpdateDialog;
import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import java.util.ArrayList;

public class OhaCtrl {
    private Handler _h;
    private Context context;
    private String SoftwareUrl;
    private Thread loadPageThread;
    private Exception threadException;
    private com.syvimex.OHA.WebCtrl.PageLoader ohaLoadPageBg;
    private com.syvimex.OHA.OhaCallback ohaLoadIntf;
    private ArrayList<com.syvimex.oha_api.API.ItemRecord> pageList;
    private int curPlugInDevId;
    /**
     * This is the monitor the loader thread waits on while the update dialog is open.
     */
    Object UpdateObject = new Object();
    /**
     * The dialog is created lazily on first use and then reused; open() receives the current
     * titles each time.
     */
    UpdateDialog _dialog_update_page = null;

    private class PageLoadRunnable implements Runnable{
        // 执行初始化操作
        private String modelName, apiName, configUrl, softUrl;
        private boolean autoUpdate = true;

        public PageLoadRunnable(String _modelName, String _configUrl, String _softUrl, boolean isAutoUpdate) {
            modelName = _modelName;
            if (OhaOptions.showEnabled)
                apiName = (_modelName.split(":"))[0];
            configUrl = _configUrl;
            softUrl = _softUrl;
            autoUpdate = isAutoUpdate;

        }
    };


    /**
     * Runs on a background thread. It finds the page for the model, compares local and network
     * versions, optionally shows the update dialog and blocks until it closes, then starts the
     * config check.
     */
    private class LoadPageByUrlRunnable implements Runnable{
        // 执行初始化操作
        private String modelName = null, configUrl = null, softUrl = null;
        private int pageIdx = -1;
        private boolean autoUpdate = false;
        private String bgHtml = "";

        private LoadPageByUrlRunnable(String _modelName, String _configUrl, String _softUrl, boolean isAutoUpdate, String _bgHtml) {
            modelName = _modelName;
            configUrl = _configUrl;
            softUrl = _softUrl;
            autoUpdate = isAutoUpdate;
            bgHtml = _bgHtml;

        }

        @Override
        public void run() {
            AppLog.info("OhaCtrl.LoadPageByUrlRunnable start");

            // The network state is read once here and used only for the config-check decision at
            // the end.
            boolean bIsNetWorkOn = checkNetwork();

            if (AppConfig.verboseLogging)
                Log.i("TENS", "LoadPageByUrlRunnable, start modelName="+modelName+";configUrl="+configUrl+";softUrl="+softUrl);

            // -1 means no page matches. With -1, all page handling is skipped, but the config
            // check can still run.
            pageIdx = isDeviceExist(modelName, softUrl, configUrl);

            try {
                ItemRecord _newHolder = ohaLoadIntf.createApiHandle(modelName, configUrl, softUrl);
                if (_newHolder == null){
                    AppLog.error("OhaCtrl.LoadPageByUrlRunnable ohaLoadIntf.GetUpdateHolder is null");
                }else {
                    AppLog.info("OhaCtrl.LoadPageByUrlRunnable ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + _newHolder.path);
                }
                if (AppConfig.verboseLogging)
                    Log.i("TENS", "LoadPageByUrlRunnable :get _pageIdx:" + pageIdx);
                // The asset fallback applies only to debug builds with AppConfig.assetFallback
                // set.
                if(AppConfig.isDebug && pageIdx == -1 && AppConfig.assetFallback)
                    pageIdx = AddAsssetPage(pageIdx, modelName, configUrl, softUrl, autoUpdate, bgHtml);
                if (pageIdx != -1) {
                    ItemRecord ir = pageList.get(pageIdx);
                    String versionKey = ir.title;
                    if (_newHolder != null)
                        _newHolder.index = ir.index;
                    boolean bIsNeedLoadByNetWork = false;
                    if (AppConfig.verboseLogging)
                        Log.i("TENS", "LoadPageByUrlRunnable :cp0 CurVersion:" + versionKey);
                    // With auto-update off, no version check is done. The page is switched off via
                    // onSetting and the device is marked ready.
                    if (AppPreferences.autoUpdateMode) {
                        if (_newHolder == null) {
                            ohaLoadIntf.onSetting(pageIdx, false);
                        }
                        String _curVersion = null;

                        _curVersion = ir.title;

                        String _netVersion = null;
                        if (AppConfig.checkNetVersion) {
                            com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo configInfo = null;
                            try {
                                configInfo = GetNetVersion(pageIdx, ir.checksum, ir.path, ir.enabled);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AppLog.error("OhaCtrl.LoadPageLoadPageByUrl GetNetVersion Exception:" + ex.toString());
                            }
                            // configInfo is null when GetNetVersion threw. In "background" mode
                            // this foreground version handling is skipped.
                            if (configInfo != null && !configInfo.updateMode.equals("background")) {
                                _netVersion = configInfo.version;
                                if (_newHolder == null) {
                                    AppLog.error("OhaCtrl.LoadPageLoadPageByUrl ohaLoadIntf.GetUpdateHolder is null");
                                    AppLog.info("OhaCtrl.LoadPageLoadPageByUrl UiUpdateMode=" + configInfo.updateMode);
                                    boolean bIsShowTip = false;
                                    // Only "UserOption" shows a tip. "direct" and any other mode
                                    // update without one.
                                    if (!configInfo.updateMode.equals("direct")) {
                                        if (configInfo.updateMode.equals("UserOption"))
                                            bIsShowTip = true;
                                    }
                                    AppLog.info("OhaCtrl.LoadPageLoadPageByUrl bIsShowTip=" + bIsShowTip);
                                    if (checkUpdate(_curVersion, _netVersion, bIsShowTip) == false) {
                                        AppLog.info("OhaCtrl.LoadPageLoadPageByUrl version is same bIsNeedLoadByNetWork = false");
                                        bIsNeedLoadByNetWork = false;
                                    } else {
                                        if (!configInfo.updateMode.equals("background")) {
                                            bIsNeedLoadByNetWork = true;
                                        }
                                    }

                                } else {
                                    bIsNeedLoadByNetWork = false;
                                    if (_curVersion.equals(_netVersion)) {
                                        if (AppConfig.clearCacheOnSame) {
                                            AppLog.info("OhaCtrl.LoadPageLoadPageByUrl ohaLoadIntf.DelUpdateHolder, ConfigUrl=" + _newHolder.path);
                                            ohaLoadIntf.onTask(modelName, configUrl, softUrl);
                                        }
                                    } else {
                                        //Load NetWork latest page
                                        AppLog.info("OhaCtrl.LoadPageLoadPageByUrl ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + _newHolder.path);
                                        // A cached copy exists and differs from the network
                                        // version. If checkUpdate accepts, the cache becomes the
                                        // current page and versionKey follows its title.
                                        boolean bIsShowTip = configInfo.updateMode.equals("UserOption") ? true : false;
                                        if (checkUpdate(_newHolder.title, _netVersion, bIsShowTip) == true) {
                                            AppLog.info("OhaCtrl.LoadPageLoadPageByUrl Move new cache to cur cache");
                                            UpdatePage(_newHolder.checksum, _newHolder.version, _newHolder.path, _newHolder.url, _newHolder.title, _newHolder.note, _newHolder.extra);
                                            ir.title = _newHolder.title;
                                            versionKey = _newHolder.title;
                                            bIsNeedLoadByNetWork = true;
                                        } else {
                                            AppLog.info("OhaCtrl.LoadPageLoadPageByUrl checkUpdate = false");
                                            bIsNeedLoadByNetWork = false;
                                        }
                                    }
                                }
                            } else {
                                AppLog.error("OhaCtrl.LoadPageLoadPageByUrl GetNetVersion is null");
                            }
                        }
                        AppLog.info("OhaCtrl.LoadPageLoadPageByUrl cp 0 bIsNeedLoadByNetWork=" + bIsNeedLoadByNetWork);
                        if (bIsNeedLoadByNetWork) {
                            AppLog.info("OhaCtrl.LoadPageLoadPageByUrl cp1");
                            RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;NeedLoadByNetWork", true);
                            try {
                                if (_dialog_update_page == null)
                                    _dialog_update_page = new UpdateDialog(_h, context, ir.title, _netVersion);
                                if (AppConfig.verboseLogging)
                                    Log.i("TENS", "LoadPageLoadPageByUrl:"
                                            + "_dialog_update_page.show(" + ir.title + "," + _netVersion + ")");
                                _dialog_update_page.open(new UpdateDialog.UpdateListener() {
                                    @Override
                                    public void onDismiss() {
                                        AppLog.info("OhaCtrl.LoadPageLoadPageByUrl cancel");;
                                        // This wakes the loader thread blocked in
                                        // UpdateObject.wait() below. Both sides must lock the same
                                        // UpdateObject monitor.
                                        synchronized (UpdateObject) {
                                            UpdateObject.notify();
                                        }
                                    }
                                }, ir.title, _netVersion);

                                // The page is queued for background loading only after the dialog
                                // is open. The thread then blocks until the dialog is dismissed.
                                ohaLoadPageBg.addPage(_netVersion, ir);

                                // Block until the update dialog is dismissed
                                synchronized (UpdateObject) {
                                    try {
                                        AppLog.info("OhaCtrl.LoadPageLoadPageByUrl waiting");
                                        // wait() releases UpdateObject until onDismiss calls
                                        // notify(). An interrupt is logged and the thread carries
                                        // on as if the dialog had closed.
                                        UpdateObject.wait();
                                        AppLog.info("OhaCtrl.LoadPageLoadPageByUrl done");
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        AppLog.error("OhaCtrl.LoadPageLoadPageByUrl Exception:" + e.toString());
                                    }
                                }
                                // The holder is queried again after the wait. A non-null result is
                                // the downloaded page, which takes over the existing slot's index.
                                // Null means nothing arrived, so the device is marked ready and an
                                // error toast is shown.
                                ItemRecord item = ohaLoadIntf.createApiHandle(modelName, configUrl, softUrl);
                                AppLog.info("OhaCtrl.LoadPageLoadPageByUrl check new holder");
                                if (item != null) {
                                    AppLog.info("OhaCtrl.LoadPageLoadPageByUrl check _newHolder!=null");
                                    item.index = ir.index;
                                    UpdatePage(item.checksum, item.version, item.path, item.url, item.title, item.note, item.extra);
                                    ir.title = item.title;
                                } else {
                                    setDeviceReady(pageIdx);
                                    AppLog.info("OhaCtrl.LoadPageLoadPageByUrl check new holder=null");
                                    // run() executes on a worker thread, so the Toast is posted
                                    // through _h.
                                    _h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.Page_Loading_Error, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                if (_dialog_update_page != null)
                                    _dialog_update_page.dismissDialog();
                                PopupUtil.dismissProgress();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AppLog.error("OhaCtrl.LoadPageLoadPageByUrl Exception :" + ex.toString());
                                ohaLoadIntf.onSetting(pageIdx, false);
                                setDeviceReady(pageIdx);
                            }
                        } else {
                            // No network reload is needed. A cached holder, if present, is
                            // promoted to the current page.
                            if (_newHolder != null) {
                                AppLog.info("OhaCtrl.LoadPageLoadPageByUrlRunnableByAppR cp3");
                                RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;UpdatePage", true);
                                UpdatePage(_newHolder.checksum, _newHolder.version, _newHolder.path, _newHolder.url, _newHolder.title, _newHolder.note, _newHolder.extra);
                                ir.title = _newHolder.title;
                            } else {
                                AppLog.info("OhaCtrl.LoadPageLoadPageByUrlRunnableByAppR cp2");
                                RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;_newHolder==null", true);
                                setDeviceReady(pageIdx);
                            }
                        }
                    } else {
                        if (AppConfig.verboseLogging)
                            Log.i("TENS", "LoadPageByUrlRunnable :cp1");
                        ohaLoadIntf.onSetting(pageIdx, false);
                        if (AppConfig.verboseLogging)
                            Log.i("TENS", "LoadPageByUrlRunnable :setDeviceReady()");
                        setDeviceReady(pageIdx);
                    }
                }

                // The background web view loads only for a non-empty bgHtml and a valid page
                // index.
                if(bgHtml != null && bgHtml.length()>0 && pageIdx>=0){
                    LoadBgWebViewFunction(pageIdx, modelName, "", bgHtml, false);
                }
                // The config check runs when the network was up at start, or when configUrl starts
                // with the bundled error page or AppConfig.defaultPageUrl. indexOf(...)==0 means
                // "starts with".
                if(bIsNetWorkOn || configUrl.indexOf("file:///android_asset/html/error_page/default")==0 || configUrl.indexOf(AppConfig.defaultPageUrl)==0)
                {
                    // The check runs on its own thread so this runnable can finish and clear
                    // loadPageThread.
                    Thread thread = new Thread(new CheckConfigRunnable(pageIdx, modelName, configUrl, softUrl, autoUpdate, bgHtml));
                    thread.start();
                }
            } catch (Exception ex)
            {

                // The exception is kept in a field so the posted Runnable can hand it to onFailure
                // later.
                threadException = ex;
                threadException.printStackTrace();
                AppLog.info("OhaCtrl.LoadPageByUrlRunnable: _dialog_update_page.close start");
                if (_dialog_update_page != null)
                    _dialog_update_page.dismissDialog();
                PopupUtil.dismissProgress();
                // onFailure is posted only when AppConfig.notifyOnFailure is false.
                if (!AppConfig.notifyOnFailure) {
                    _h.post(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.info("ohaLoadIntf.LoadPageResult _pageIdx=" + pageIdx);
                            if (pageIdx != -1) {
                                // The failed page is removed and the table is saved together on
                                // the handler thread.
                                pageList.remove(pageIdx);
                                SavePageTable();
                            }
                            AppLog.info("ohaLoadIntf.LoadPageResult fail cp0");
                            ohaLoadIntf.onFailure(SoftwareUrl, false, threadException);
                        }});
                }
                ex.printStackTrace();
            }
            // This is reached on both the success path and the failure path, because the catch
            // does not return.
            loadPageThread = null;
            AppLog.info("OhaCtrl.LoadPageByUrlRunnable end");

        }
    };

}
