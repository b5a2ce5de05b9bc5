package com.syvimex.OHA;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.BgPageLoader;
import com.syvimex.OHA.WebCtrl.config.ConfigInfo;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.UpdateDialog;
import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the page list and runs the config and version checks off the UI thread. Toasts are posted
 * through _h, because a Toast must be shown on a thread with a Looper.
 */
public class OhaCtrl {
    private Handler _h;
    private ArrayList<ItemRecord> pageList;
    private String HW_ModelName;
    private String SoftwareUrl;
    private Exception threadException;
    private String curApiVer;
    private int curPlugInDevId;
    private OhaCallback ohaLoadIntf;
    private BgPageLoader ohaLoadPageBg;
    UpdateDialog _dialog_update_page;
    private PageVersionManager verMgr;
    private Context context;

    /**
     * Compares the stored page version with the version in the API config and queues a background
     * page load when they differ.
     */
    private class CheckNewApiTask implements Runnable
    {
        private int pageIndex;
        private String configUrl;
        private String softwareUrl;
        private String apiPath;
        private boolean verified;
        boolean useOfficialApi;

        public CheckNewApiTask(int pageIndex, String configUrl, String softwareUrl, String apiPath, boolean verified, boolean useOfficialApi)
        {
            this.pageIndex = pageIndex;
            this.configUrl = configUrl;
            this.softwareUrl = softwareUrl;
            this.apiPath = apiPath;
            this.verified = verified;
            this.useOfficialApi = useOfficialApi;
        }

        public void run()
        {
            // Keeps only the text before the first colon, e.g. "cfg:2" gives "cfg".
            String localConfigUrl = configUrl.split(":")[0];
            AppLog.info("OhaCtrl.checkNewApiR(" + pageIndex + "," + configUrl + "," + softwareUrl + "," + apiPath + "," + verified + "," + useOfficialApi + ")" + " start");
            boolean bNetWorkStatus = checkNetwork();

            AppLog.info("OhaCtrl.checkNewApiR bNetWorkStatus=" + bNetWorkStatus);

            try
            {
                ConfigInfo _cHolder;

                // Takes the official-API branch when the software URL lies outside the official
                // OHA_API prefix or contains "/Test"; only this branch passes softwareUrl on to
                // loadApiConfig.
                if (useOfficialApi && (!softwareUrl.startsWith("http://www.vendor.example/OHA/OHA_API") || softwareUrl.indexOf("/Test") != -1))
                {
                    AppLog.info("OhaCtrl.checkNewApiR cp0");

                    if (AppConfig.verboseLogging)
                    {
                        _h.post(new OhaTaskBase(softwareUrl, curApiVer)
                        {
                            public void run()
                            {
                                Toast.makeText(context, "checkNewApiR cp0:configUrl=" + param0 + ";curApiVer=" + param1, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    // With showEnabled only the part of configUrl before the first colon is
                    // loaded.
                    if (OhaOptions.showEnabled)
                        _cHolder = loadApiConfig(configUrl.split(":")[0], true, softwareUrl);
                    else
                        _cHolder = loadApiConfig(configUrl, true, softwareUrl);
                }
                else
                {

                    AppLog.info("OhaCtrl.checkNewApiR cp1");
                    if (AppConfig.verboseLogging)
                    {
                        _h.post(new OhaTaskBase(softwareUrl, curApiVer)
                        {
                            public void run()
                            {
                                Toast.makeText(context, "checkNewApiR cp:configUrl=" + param0 + ";curApiVer=" + param1, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    if (OhaOptions.showEnabled) {
                        _cHolder = loadApiConfig(configUrl.split(":")[0], true);
                    } else {
                        _cHolder = loadApiConfig(configUrl, true);
                    }
                }

                // A missing config ends the task in the catch below, with no save and no callback.
                if (_cHolder == null)
                {
                    throw new Exception("Page cannot be loaded..");
                }

                RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkNewApiR._cHolder.Version=" + _cHolder.version, true);

                // pageIndex must be a valid index into pageList.
                ItemRecord _page = pageList.get(pageIndex);
                _page.checksum = configUrl;
                // models and titles must each hold at least two entries.
                _page.version = _cHolder.models[1];	//model number
                String _version = _cHolder.version;
                // The page title field holds the stored software version.
                String _lastVersion = _page.title;
                if (AppConfig.verboseLogging)
                {
                    _h.post(new OhaTaskBase(_lastVersion, _version)
                    {
                        public void run()
                        {
                            Toast.makeText(context, "checkNewApiR cp3:_lastVersion=" + param0 + ";net_version=" + param1, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                if (!AppConfig.keepLastVersion && pageList.get(pageIndex).checksum.startsWith("&") && useOfficialApi)
                {
                    AppLog.info("OhaCtrl.checkNewApiR _lastVersion=curApiVer=" + curApiVer);

                    if (AppConfig.verboseLogging)
                    {
                        _h.post(new OhaTaskBase(_lastVersion, curApiVer)
                        {
                            public void run()
                            {
                                Toast.makeText(context, "checkNewApiR cp3:_lastVersion=" + param0 + ";curApiVer=" + param1, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    _lastVersion = curApiVer;
                }

                AppLog.info("OhaCtrl.checkNewApiR _lastVersion=" + _lastVersion + ";_page.Version=" + _page.title + ", new Version:" + _version);
                RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkNewApiR" + "_lastVersion=" + _lastVersion + ", current Version:" + _version, true);

                // Any difference in version text queues a download, whether the new version is
                // newer or older.
                if (_lastVersion.compareTo(_version) != 0)
                {
                    AppLog.info("OhaCtrl.checkNewApiR _lastVersion!=0 ");

                    // The clone carries the new path, titles and version to the background loader.
                    // The live entry keeps its old version until that load completes.
                    ItemRecord clone_page=pageList.get(pageIndex).clone();
                    if (_cHolder != null)
                    {
                        clone_page.path = softwareUrl;
                        clone_page.note = _cHolder.titles[0];
                        clone_page.extra = _cHolder.titles[1];
                        clone_page.title = _version;
                    }

                    ohaLoadPageBg.addPage(_version, clone_page);

                }
                else
                {
                    // Same version: only the titles are refreshed, in place.
                    pageList.get(pageIndex).note=_cHolder.titles[0];
                    pageList.get(pageIndex).extra=_cHolder.titles[1];
                }

                AppLog.info("checkNewApiR,SavePageTable");

                SavePageTable();
                ohaLoadIntf.onFailure (softwareUrl, true, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a page config for a new page (negative index) or an existing one, then adds the page,
     * queues an update or refreshes its titles.
     */
    private class CheckConfigRunnable implements Runnable
    {
        private int pageIndex;
        private String configUrl;
        private String softwareUrl;
        private String apiPath;
        String webViewUrl = "";
        private ConfigInfo config = null;
        private boolean isNewPage = false;

        private boolean pageListFull = false;
        private boolean controllerOn = false;

        public CheckConfigRunnable (int pageIndex,String apiPath,  String configUrl, String softwareUrl, boolean controllerOn, String webUrl)
        {
            this.pageIndex = pageIndex;
            this.configUrl = configUrl;
            this.softwareUrl = softwareUrl;
            this.controllerOn = controllerOn;
            this.apiPath = apiPath;
            this.webViewUrl = webUrl;
        }

        // Shows the progress popup if loading a new page takes too long
        private Runnable hideDialogTask = new Runnable()
        {
            @Override
            public void run()
            {
                PopupUtil.showProgress(OhaCtrl.this.context);
            }
        };


        public void run()
        {	 AppLog.info("checkConfigR.run() start:configUrl=" + configUrl);

            // Reset so a rerun of this runnable does not reuse the previous result.
            isNewPage = false;

            try {
                if (pageIndex < 0) {
                    _h.postDelayed(hideDialogTask, 5000);
                    if (controllerOn)
                    {
                        AppLog.debug("OhaCtrl.checkConfigR: checkConfigR 0 mbIsoha_controller_on(" + controllerOn + ")");
                        // Load order is controller config first, then API config, then the plain
                        // config URL. Each is tried only while config is still null.
                        config = loadConfigNew(configUrl);
                    }
                    if (config == null)
                    {
                        AppLog.debug("OhaCtrl.checkConfigR: checkConfigR 1(" + configUrl + ")");
                        try
                        {
                            // Caught here so the finally block still falls back to LoadConfigUrl
                            // when the API load throws.
                            config = loadApiConfig(apiPath, true, configUrl);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            AppLog.warn("OhaCtrl.checkConfigR: (" + configUrl + ") Exception=" + e.toString());
                        }
                        finally {
                            if (config == null) {
                                AppLog.debug("OhaCtrl.checkConfigR: checkConfigR 1.0(" + configUrl + ")");
                                config = LoadConfigUrl(configUrl);
                            }
                        }
                    }

                    // A config without titles is also reloaded from the plain URL.
                    if (config == null || config.titles == null)
                    {
                        AppLog.debug("OhaCtrl.checkConfigR: checkConfigR 2(" + configUrl + ")");
                        config = LoadConfigUrl(configUrl);
                        if (config != null) {
                            AppLog.warn("OhaCtrl.checkConfigR: checkConfigR 2 end_cHolder=ok ");
                        }
                        else
                        {
                            AppLog.warn("OhaCtrl.checkConfigR: checkConfigR 2 end_cHolder=null ");
                        }

                    }

                    _h.removeCallbacks(hideDialogTask);

                    AppLog.info("OhaCtrl.checkConfigR: _dialog_update_page.close start");
                    if (_dialog_update_page != null) {
                        _dialog_update_page.dismissDialog();
                    }
                    PopupUtil.dismissProgress();

                } else {
                    // On this path loadApiConfig exceptions are not caught locally. They skip the
                    // LoadConfigUrl fallback and end in the outer catch.
                    if (controllerOn)
                        config = loadConfigNew(configUrl);

                    if (config == null) {
                        AppLog.debug("OhaCtrl.checkConfigR: LoadConfigUrl return null(404 error), run LoadConfigUrl(" + configUrl + ")");
                        config = loadApiConfig(apiPath, true, configUrl);
                    }
                    if (config == null) {
                        config = LoadConfigUrl(configUrl);
                    }
                }

                if (AppConfig.verboseLogging) {
                    _h.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "After load Config.html", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // No config: shows an error toast and returns without saving or calling back.
                if (config == null)
                {
                    _h.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.configLoadErrMsg), Toast.LENGTH_LONG).show();
                        }
                    });
                    Log.e("TENS", "Config load error!!");
                    return;
                }

                String[] models = config.models;
                String version = config.version;
                ItemRecord _page;
                if (pageIndex == -1)// Create new page
                {
                    _page = new ItemRecord();
                    _page.path = configUrl;
                    _page.url = softwareUrl;
                    // Missing titles fall back to placeholder text.
                    if(config.titles == null)
                    {
                        AppLog.warn("_cHolder.TitleArray=null");
                        _page.note = "Title";
                        _page.extra = "Subtitle";
                    }
                    else
                    {
                        _page.note = config.titles[0];
                        _page.extra = config.titles[1];
                    }

                    // Prefers the hardware model name, then models[0], then a fixed placeholder.
                    _page.checksum = HW_ModelName == null ? (config.models != null ? config.models[0] : "ModelName") : HW_ModelName;
                    _page.version = config.models != null ? config.models[1] : "PageName";
                    _page.enabled = controllerOn;
                    if (AppConfig.limitPageCount && pageList.size() >= AppConfig.maxPageCount)
                    {
                        _page.index = pageList.size();
                        pageListFull = true;
                    }
                    else
                    {
                        isNewPage = true;
                        _page.index = getNewPageIdx();
                        if (AppConfig.verboseLogging) {
                            Log.d("TENS", "OhaCtrl.checkConfigR _page.PageIdx = " + _page.index);
                        }

                        pageList.add(_page);
                    }
                    pageIndex = pageList.size() - 1;
                } else {
                    _page = pageList.get(pageIndex);
                }
                // A config without a version is rejected. The outer catch reports this only for
                // new-page requests.
                if (version == null) {
                    if (AppConfig.verboseLogging) {
                        Log.e("TENS", "OhaCtrl.rLoadPageByUrl error!!Software version cannot be read");
                    }

                    throw new Exception("Software version cannot be read!!Please connect with device vendor.");// No software version
                }

                // An empty title means no version was stored yet, so the loaded version is taken
                // as current. A null title is left unchanged.
                String _lastVersion = pageList.get(pageIndex).title;
                AppLog.info("OhaCtrl.checkConfigR: LoadConfigUrl cp1" +  " _lastVersion" + _lastVersion + ";_version" + version);
                if (_lastVersion != null && _lastVersion.length() == 0) {
                    // Do not have old page
                    _lastVersion = version;
                    _page.title = version;// Save software version
                    AppLog.info("OhaCtrl.checkConfigR: LoadConfigUrl cp2" +  " _lastVersion" + version + ";_version" + version);
                }

                if (pageListFull && AppConfig.limitPageCount) {
                    _page.title = version;
                    pageList.set(pageIndex, _page);
                    ohaLoadIntf.onSetting (pageIndex, false);
                }
                else if (isNewPage || checkUpdate(_lastVersion, version, false))// Old page new version, replace _page info
                {
                    // Existing page with a new version: a clone with fresh titles is queued for
                    // background loading.
                    if (!isNewPage) {
                        ItemRecord tel_currentPage = _page.clone();
                        if (config != null) {
                            tel_currentPage.note = config.titles[0];
                            tel_currentPage.extra = config.titles[1];
                            if (AppConfig.verboseLogging) {
                                Log.i("TENS", "LoadPageByUrlRunnable:ohaLoadPageBg.addPage(" + version + ")");
                            }
                            ohaLoadPageBg.addPage(version, tel_currentPage);
                        }
                    } else {
                        _page.title = version;  // Save software version

                        // An icon download failure is tolerated. A failure in onFlag,
                        // setDeviceReady or createUiJson removes the page just appended at
                        // pageIndex and rethrows to the outer catch.
                        try
                        {
                            try {
                                DownloadIconNew(_page.index, configUrl, false);
                            } catch (Exception e) {
                                AppLog.warn("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew fail");
                            }
                            ohaLoadIntf.onFlag(pageIndex, false);
                            setDeviceReady(pageIndex);
                            verMgr.createUiJson(_page,Boolean.TRUE);
                        } catch (Exception e) {
                            pageList.remove(pageIndex);
                            throw e;
                        }
                        // The new cache directory becomes the current one. An existing current
                        // directory is cleared with removeDir first, because File.renameTo onto a
                        // non-empty directory fails.
                        File filesDirectoryNew = new File(context.getFilesDir(), "OhaPage_" + _page.index + OhaOptions.newCacheDir);
                        File filesDirectoryCur = new File(context.getFilesDir(), "OhaPage_" + _page.index + OhaOptions.curCacheDir);
                        if (filesDirectoryNew.exists()) {
                            if (!filesDirectoryCur.exists()) {
                                AppLog.info("OhaCtrl.checkConfigR _isNewPage=true, current page does not exist:" + filesDirectoryCur.getAbsolutePath());
                                filesDirectoryCur.mkdirs();
                            } else {
                                AppLog.info("OhaCtrl.checkConfigR _isNewPage=true, current page exists:" + filesDirectoryCur.getAbsolutePath());
                                removeDir(filesDirectoryCur);

                            }
                            filesDirectoryNew.renameTo(filesDirectoryCur);
                        }

                        pageList.set(pageIndex, _page);
                    }
                } else if (config != null) {
                    // Version unchanged: titles are refreshed, and the icon is downloaded only
                    // when none is available.
                    _page.note = config.titles[0];
                    _page.extra = config.titles[1];
                    AppLog.info("OhaCtrl.checkConfigR: _page.Title=" + _page.note + ";Subtitle=" + _page.extra);

                    try {
                        AppLog.info("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew start cp0");
                        if (getIconDrawable(_page.index)==null) {
                            DownloadIconNew (_page.index, configUrl, false);
                        }
                    } catch (Exception e) {
                        AppLog.warn("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew  cp0 fail");
                    }

                    ohaLoadIntf.onStart();
                }

                SavePageTable();
                if (AppConfig.verboseLogging) {
                    Log.i("TENS", "checkConfigR :setDeviceReady()");
                }

                ohaLoadIntf.onFailure (softwareUrl, true, null);

                // The background web view is loaded only for a newly added page that has a
                // non-empty webViewUrl.
                if (isNewPage && webViewUrl.length () > 0)
                {
                    LoadBgWebViewFunction (pageIndex, apiPath, "", webViewUrl, true);
                }

            } catch (InterruptedException e) {
                threadException = new Exception("Page load is interrupted!!");
                e.printStackTrace();
                SoftwareUrl = softwareUrl;
                AppLog.info("ohaLoadIntf.LoadPageResult fail cp1");
                if (pageIndex >= 0) {
                    return;
                }
                ohaLoadIntf.onFailure (SoftwareUrl, false, threadException);
            }
            catch (Exception e) {
                e.printStackTrace();
                if (AppConfig.verboseLogging) {
                    Log.e("TENS", "checkConfigR exception(" + e.getMessage() + ")");
                }

                threadException = new Exception("Page load is failed!!");
                AppLog.info("ohaLoadIntf.LoadPageResult fail cp2");

                if (pageIndex < 0)//only on new page
                    ohaLoadIntf.onFailure (SoftwareUrl, false, threadException);
            }
        }
    }
}
