package com.syvimex.OHA;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.WebConfig;
import com.syvimex.OHA.utility.AssetUtil;
import com.syvimex.OHA.utility.LocaleUtil;
import com.syvimex.home.HomeSettings;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.API.OhaWebLoader;
import com.syvimex.oha_api.API.PageHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class OhaCtrl {
    AlertDialog.Builder _dialogBuilder;
    private Handler _h;
    private OhaUrlDownload _ohaUrlDownload;
    private WebView configWebView;
    private OhaWebLoader.LoadFinishListener ohaWebLoadFinishIntf;
    private ArrayList<PageHolder> pageList;
    private SharedPreferences pref;
    private SharedPreferences.Editor pref_edit;
    private Timer webLoadTimer;
    private Semaphore webSemaphore;
    private WebSettings webSettings;
    private WebConfig.ConfigHolder _configHolder;
    private String ConfigUrl;
    private String ConfigUrlTmp;
    private boolean isLoadUrlTimeOut;
    private String curApiVer;
    private VersionManager verMgr;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    protected boolean isReturnYes;
    private Context context;
    private Object _syncObj;

    /**
     * Loads the config page into the hidden web view and blocks until it has
     * finished loading or timed out, then reads the page titles.
     */
    private synchronized WebConfig.ConfigHolder LoadConfigUrl(String url) {
        if (OhaOptions.isDebug) {
            Log.i(OhaOptions.logTag, "OhaCtrl.LoadConfigUrl(" + url + ")");
        }
        ConfigUrlTmp = url;
        if (HomeSettings.appendTimestamp && url.indexOf("android_asset") == -1
                && ConfigUrlTmp.indexOf(HomeSettings.timestampExcludeFirst) == -1
                && ConfigUrlTmp.indexOf(HomeSettings.timestampExcludeSecond) == -1) {
            ConfigUrlTmp = ConfigUrlTmp + HomeSettings.timestampParam + System.currentTimeMillis();
        }
        WebConfig.ConfigHolder holder = new WebConfig.ConfigHolder();
        for (int attempt = 0; attempt == 0; attempt = 1) {
            try {
                isLoadUrlTimeOut = false;
                (webLoadTimer = new Timer()).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        OhaCtrl.this.configLoadTimeOut();
                    }
                }, 10000L);
                webSemaphore = new Semaphore(0);
                _h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (HomeSettings.tensLogging) {
                            Log.i("TENS", "configWebView:loadUrl(" + OhaCtrl.this.ConfigUrlTmp + ")");
                        }
                        OhaCtrl.this.configWebView.clearCache(false);
                        OhaCtrl.this.configWebView.loadUrl(OhaCtrl.this.ConfigUrlTmp);
                    }
                });
                try {
                    if (HomeSettings.tensLogging) {
                        Log.i("TENS", "configWebView:LoadConfigUrl before semaphore.acquire()");
                    }
                    webSemaphore.acquire();
                    if (HomeSettings.tensLogging) {
                        Log.i("TENS", "configWebView:LoadConfigUrl after semaphore.acquire()");
                    }
                } catch (Exception e) {
                    if (HomeSettings.tensLogging) {
                        Log.i("TENS", "webSemaphore semaphore.release() cp0");
                    }
                    webSemaphore.release();
                    webLoadTimer.cancel();
                    webLoadTimer.purge();
                    throw e;
                }
                if (OhaOptions.isDebug) {
                    Log.i(OhaOptions.logTag, "LoadConfigUrl after semaphore.acquire()");
                }
                webSettings.setCacheMode(2);
                webLoadTimer.cancel();
                webLoadTimer.purge();
                if (isLoadUrlTimeOut) {
                    if (OhaOptions.isDebug) {
                        Log.i(OhaOptions.logTag, "Warning, LoadConfigUrl time-out");
                    }
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (HomeSettings.tensLogging) {
                    Log.i("TENS", "webSemaphore semaphore.release() cp3");
                }
                webSemaphore.release();
                webLoadTimer.cancel();
                webLoadTimer.purge();
                return null;
            }
        }
        try {
            final String[] titles = GetTitle();
            holder.originalTitles = holder.titles = GetTitle();
            holder.message = "";
            if (titles[0] != null && !titles[0].equals("") && titles[0].length() > 1) {
                holder.titles = titles;
            }
            if (HomeSettings.tensLogging) {
                Log.i("TENS", "LoadConfig CP0 (" + titles[0] + ":" + titles[1] + ")");
                Log.i("TENS", "LoadConfig CP1 (" + holder.titles[0] + ":" + holder.titles[1] + ")");
                _h.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("TENS",
                                "LoadConfig CP3.0 (" + OhaCtrl.this._configHolder.titles[0] + ":"
                                + OhaCtrl.this._configHolder.titles[1] + ")");
                        Toast.makeText(OhaCtrl.this.context,
                                "LoadConfig, title_cur=(" + OhaCtrl.this._configHolder.titles[0] + "), title_newly=("
                                + titles[0] + ")", 0).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        _configHolder = holder;
        return holder;
    }

    private void SavePageTable() {
        String table = "";
        for (int i = 0; i < pageList.size(); i++) {
            PageHolder page = pageList.get(i);
            table = new StringBuilder().append(table).append(page.pageIdx).append(OhaOptions.fieldSeparator)
                    .append(page.pageName).append(OhaOptions.fieldSeparator)
                    .append(page.apiVersion).append(OhaOptions.fieldSeparator).append(page.apiName)
                    .append(OhaOptions.fieldSeparator).append(page.configUrl)
                    .append(OhaOptions.fieldSeparator).append(page.softUrl).append(OhaOptions.fieldSeparator)
                    .append(page.title).append(OhaOptions.fieldSeparator)
                    .append(page.desc).append(OhaOptions.fieldSeparator).append(page.extra)
                    .append(OhaOptions.fieldSeparator).append(page.enabled ? "1" : "0")
                    .append(OhaOptions.recordSeparator).toString();
        }
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.SavePageTable, _pageTableStr=" + table);
        pref_edit.putString("OHAPageTable", table);
        pref_edit.commit();
        if (HomeSettings.tensLogging) {
            Log.i(OhaOptions.logTag, "webCtrlBack_Forword SavePageTable" + table);
        }
    }

    /**
     * Removes the oldest stored UIs of a page until at most three remain.
     */
    private void checkUi(int pageIdx) {
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.checkUi(" + pageIdx + ") start");
        int pageId = getPageId(pageIdx);
        PageHolder page = pageList.get(pageIdx);
        ArrayList list = verMgr.getUiList(page);
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.checkUi cp, before check UI number, _pageId=" + pageId);
        try {
            com.syvimex.OHA.log.AppLog.debug("checkUi cp 1, list.size()=" + list.size() + ", uiNoMax=3");
            if (list.size() > 3) {
                int size = list.size();
                for (int i = list.size() - 1; i >= 0; i--) {
                    com.syvimex.OHA.log.AppLog.debug(new StringBuilder().append("_restUiNo=").append(3).toString());
                    if (size == 3) {
                        com.syvimex.OHA.log.AppLog.debug(new StringBuilder().append("_restUiNo==uiMoMax(").append(3)
                                .append("), break").toString());
                        break;
                    }
                    if (verMgr.removeUi(page, ((UiRecord) list.get(i)).updateTime)) {
                        com.syvimex.OHA.log.AppLog.debug("removeUi OK, i=" + i + ", updateTime="
                                + ((UiRecord) list.get(i)).updateTime);
                        size--;
                    }
                }
            }
            com.syvimex.OHA.log.AppLog.debug("checkUi OK");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkUpdate(String oldVersion, String newVersion, boolean isShowAlert) {
        return checkUpdate(oldVersion, newVersion, null, null, isShowAlert);
    }

    /**
     * Compares the versions and, if an alert is wanted, asks the user on the UI
     * thread while the calling thread waits for the answer.
     */
    private boolean checkUpdate(String oldVersion, String newVersion, String[] oldTitles, String[] newTitles,
            boolean isShowAlert) {
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.checkUpdate(_oldVersion=" + oldVersion + ", _newVersion=" + newVersion);
        boolean result = true;
        if (oldVersion == null) {
            return true;
        }
        int compareTo = oldVersion.compareTo(newVersion);
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.checkUpdate cp1(_compare=" + compareTo + ", _bIsShowAlert=" + isShowAlert);
        isReturnYes = false;
        if (oldTitles != null && newTitles != null
                && (oldTitles[0].compareTo(newTitles[0]) != 0 || oldTitles[1].compareTo(newTitles[1]) != 0)) {
            com.syvimex.OHA.log.AppLog.debug("OhaCtrl.checkUpdate cp1.0(_compare=" + compareTo + ", _bIsShowAlert="
                    + isShowAlert);
            return true;
        }
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.checkUpdate cp1.1(_bIsShowAlert=" + isShowAlert + ", isPageUpdateAlert()="
                + isPageUpdateAlert());
        if (!isShowAlert && !isPageUpdateAlert()) {
            return compareTo == 0 ? false : result;
        }
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.checkUpdate cp2(_compare=" + compareTo + ", _newVersion=" + newVersion);
        if (compareTo == 0) {
            return false;
        }
        if (oldVersion == null) {
            return true;
        }
        _dialogBuilder = new AlertDialog.Builder(context);
        String message = "";
        try {
            message = compareTo != 0
                    ? String.format("" + context.getResources().getText(R.string.oha_sw_upgrade_msg), newVersion,
                            oldVersion)
                    : String.format("" + context.getResources().getText(R.string.oha_sw_downgrade_msg), oldVersion,
                            newVersion);
        } catch (Exception e) {
            com.syvimex.OHA.log.AppLog.error("OhaCtrl.checkUpdate Exception=" + e.toString());
            e.printStackTrace();
        }
        _dialogBuilder.setTitle(context.getResources().getText(R.string.Update)).setIcon(R.drawable.info_about)
                .setCancelable(false).setMessage(message)
                .setPositiveButton(R.string.yes_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                synchronized (OhaCtrl.this._syncObj) {
                    OhaCtrl.this.isReturnYes = true;
                    OhaCtrl.this._syncObj.notify();
                    return;
                }
            }
        }).setNegativeButton(R.string.no_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                synchronized (OhaCtrl.this._syncObj) {
                    OhaCtrl.this.isReturnYes = false;
                    OhaCtrl.this._syncObj.notify();
                    return;
                }
            }
        });
        _h.post(new Runnable() {
            @Override
            public void run() {
                OhaCtrl.this._dialogBuilder.show();
            }
        });
        try {
            synchronized (_syncObj) {
                _syncObj.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isReturnYes;
    }

    private void checkUrlParamSize(String cmd, int readCount, int expectedCount) throws Exception {
        if (readCount != expectedCount) {
            throw new Exception("OHA Api exception!!Parameter number is not correct."
                    + String.format("Cmd='%s', (Expect/Read):(%d/%d)", cmd, Integer.valueOf(expectedCount),
                            Integer.valueOf(readCount)));
        }
    }

    private void configLoadTimeOut() {
        isLoadUrlTimeOut = true;
        if (HomeSettings.tensLogging) {
            Log.i("TENS", "webSemaphore semaphore.release() cp1");
        }
        webSemaphore.release();
        _h.post(new Runnable() {
            @Override
            public void run() {
                OhaCtrl.this.configWebView.stopLoading();
            }
        });
    }

    private String getDirName(int pageIdx) {
        return "OhaPage_" + pageIdx;
    }

    private String getLocalUrl(String dirName, String fileName) {
        return "file://" + _ohaUrlDownload.getDirPath(dirName) + fileName;
    }

    /** Returns the smallest page index that is not used yet. */
    private int getNewPageIdx() {
        if (pageList.size() == 0) {
            return 0;
        }
        for (int candidate = 0; candidate < pageList.size(); candidate++) {
            int i = 0;
            int used;
            while (true) {
                if (i >= pageList.size()) {
                    used = 0;
                    break;
                }
                if (pageList.get(i).pageIdx == candidate) {
                    used = 1;
                    break;
                }
                i++;
            }
            if (used == 0) {
                return candidate;
            }
        }
        return pageList.size();
    }

    private PageHolder getPageHolder(int pageIdx) {
        for (int i = 0; i < pageList.size(); i++) {
            PageHolder page = pageList.get(i);
            if (page.pageIdx == pageIdx) {
                return page;
            }
        }
        return null;
    }

    private String getPageRoot(int pageIdx) {
        return _ohaUrlDownload.getDirPath(getDirName(pageIdx));
    }

    private String getSoftUrlByConfigUrl(String configUrl) {
        return configUrl.substring(0, configUrl.lastIndexOf("/") + 1) + "default.html";
    }

    private void initConfigWebView() {
        (webSettings = (configWebView = new WebView(context)).getSettings()).setJavaScriptEnabled(true);
        String language = LocaleUtil.getLanguage(context);
        String agentSuffix = ";oLangN:" + LocaleUtil.getLanguageName(context) + ";oLang:" + language + ";oVer:"
                + String.format("%2d", Integer.valueOf(1)) + ";oPlateform:Android";
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = -1;
        }
        String fullSuffix = versionCode != -1 ? agentSuffix + ";appVer:" + versionCode : agentSuffix;
        webSettings.setUserAgentString(webSettings.getUserAgentString() + fullSuffix);
        configWebView.setWebViewClient(webViewClient);
        configWebView.setWebChromeClient(webChromeClient);
    }

    /** Rebuilds the page list from the table stored in the preferences. */
    private void initPageTable() {
        try {
            curApiVer = verMgr.getApiInfo().version;
        } catch (Exception e) {
            com.syvimex.OHA.log.AppLog.error("initPageTable Exception:" + e.toString());
            e.printStackTrace();
        }
        if (HomeSettings.tensLogging) {
            Log.i("TENS", "OhaCtrl: initPageTable:curApiVer= " + curApiVer);
        }
        pageList = new ArrayList<>();
        String string = pref.getString("OHAPageTable", null);
        if (string == null) {
            return;
        }
        if (HomeSettings.tensLogging) {
            Log.i("TENS", "OhaCtrl: initPageTable: " + string);
        }
        String[] records = string.split(OhaOptions.recordSeparator);
        for (int i = 0; i < records.length; i++) {
            String[] fields = records[i].split(OhaOptions.fieldSeparator);
            if (fields.length >= 8
                    && (fields[4].indexOf("http://Config.html") != 0 || fields[5].indexOf("http://default.html") == -1)
                    && (fields[4].indexOf("api://bg/Config.html") != 0
                            || fields[5].indexOf("api://bg/default.html") == -1)) {
                boolean matches = fields[0].matches("[0-9]+");
                boolean enabled = true;
                if (!matches) {
                    new Exception(String.format("FragmentOhaWebCtrl.initPageTabe exception, The Index entry(%s) in Page data(%s) in PageTable[%d] is not digital",
                            fields[0], fields, Integer.valueOf(i))).printStackTrace();
                } else {
                    int parseInt = Integer.parseInt(fields[0]);
                    String apiName = fields[3];
                    PageHolder page = new PageHolder();
                    page.pageIdx = parseInt;
                    page.pageName = fields[1];
                    page.apiVersion = fields[2];
                    page.apiName = apiName;
                    String softUrl;
                    if (HomeSettings.fixedPageMode && HomeSettings.fixedPageEnabled && HomeSettings.fixedPageReady) {
                        page.configUrl = HomeSettings.fixedConfigUrl;
                        softUrl = HomeSettings.fixedSoftUrl;
                    } else {
                        page.configUrl = fields[4];
                        softUrl = fields[5];
                    }
                    page.softUrl = softUrl;
                    page.title = fields[6];
                    page.desc = fields[7];
                    if (fields.length > 8) {
                        page.extra = fields[8];
                    }
                    if (fields.length > 9) {
                        if (fields[9].compareTo("1") != 0) {
                            enabled = false;
                        }
                        page.enabled = enabled;
                    }
                    pageList.add(page);
                }
            }
        }
    }

    private WebConfig.ConfigHolder loadApiConfig(String apiName, boolean isRemote) {
        return loadApiConfig(apiName, isRemote, null, false, true);
    }

    private WebConfig.ConfigHolder loadApiConfig(String apiName, boolean isRemote, String path) {
        return loadApiConfig(apiName, isRemote, path, false, true);
    }

    private WebConfig.ConfigHolder loadApiConfig(String apiName, boolean isRemote, String path,
            boolean fallbackToWebView) {
        return loadApiConfig(apiName, isRemote, path, false, fallbackToWebView);
    }

    /**
     * Builds the config path of an API (remote or from the assets) when none is
     * given and loads it, falling back to the web view if that fails.
     */
    private WebConfig.ConfigHolder loadApiConfig(String apiName, boolean isRemote, String path, boolean reload,
            boolean fallbackToWebView) {
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.loadApiConfig(" + apiName + ", " + isRemote + ", " + path + ")");
        if (path == null) {
            StringBuilder builder;
            String baseUrl;
            StringBuilder builder1;
            if (!apiName.startsWith("&")) {
                boolean massSupported = OhaOptions.supportMass;
                if (isRemote) {
                    if (massSupported && apiName.contains("oMass")) {
                        builder = new StringBuilder();
                        builder.append("http://www.vendor.example/OHA/OHA_API/oMass");
                        baseUrl = builder.append(File.separator).toString();
                    } else {
                        builder1 = new StringBuilder();
                        builder1.append("http://www.vendor.example/OHA/OHA_API/");
                        baseUrl = builder1.append(apiName).append("/").toString();
                    }
                } else {
                    StringBuilder builder2;
                    if (massSupported && apiName.contains("oMass")) {
                        builder2 = new StringBuilder();
                        builder2.append("file:///android_asset/ohaApi/oMass");
                        builder2.append(File.separator);
                    } else {
                        builder2 = new StringBuilder();
                        builder2.append("file:///android_asset/ohaApi/");
                        builder2.append(apiName);
                        builder2.append("/");
                    }
                    baseUrl = builder2.toString();
                    String assetConfig = baseUrl.replace("file:///android_asset/", "") + "Config.html";
                    if (!AssetUtil.exists(context, assetConfig)) {
                        if (OhaOptions.supportMass && apiName.contains("oMass")) {
                            builder = new StringBuilder();
                            builder.append("http://www.vendor.example/OHA/OHA_API/oMass");
                            baseUrl = builder.append(File.separator).toString();
                        } else {
                            builder1 = new StringBuilder();
                            builder1.append("http://www.vendor.example/OHA/OHA_API/");
                            baseUrl = builder1.append(apiName).append("/").toString();
                        }
                    }
                }
            } else if (isRemote) {
                builder = new StringBuilder();
                builder.append("http://www.vendor.example/OHA/OHA_API");
                baseUrl = builder.append(File.separator).toString();
            } else {
                baseUrl = "file:///android_asset/ohaApi" + File.separator;
                String assetConfig = baseUrl.replace("file:///android_asset/", "") + "Config.html";
                String assetScript = baseUrl.replace("file:///android_asset/", "") + "config.js";
                if (!AssetUtil.exists(context, assetConfig) && !AssetUtil.exists(context, assetScript)) {
                    if (!OhaOptions.supportMass || !apiName.contains("oMass")) {
                        baseUrl = "http://www.vendor.example/OHA/OHA_API/" + apiName.substring(1) + "/";
                        if (OhaOptions.isUrlTestMode) {
                            builder1 = new StringBuilder();
                            builder1.append("http://www.vendor.example/OHA/OHA_API/Test/");
                            apiName = apiName.substring(1);
                            baseUrl = builder1.append(apiName).append("/").toString();
                        }
                    } else {
                        builder = new StringBuilder();
                        builder.append("http://www.vendor.example/OHA/OHA_API/oMass");
                        baseUrl = builder.append(File.separator).toString();
                    }
                }
            }
            com.syvimex.OHA.log.AppLog.debug("IsUrlTestMode cp5=" + OhaOptions.isUrlTestMode);
            path = (OhaOptions.isUrlTestMode && isRemote ? baseUrl + OhaOptions.testDir + "/" : baseUrl)
                    + "Config.html";
        }
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.loadApiConfig: before loadConfigNew, _path=" + path + ")");
        WebConfig.ConfigHolder holder = loadConfigNew(path, reload);
        if (holder == null && fallbackToWebView) {
            com.syvimex.OHA.log.AppLog.warn("OhaCtrl.loadApiConfig: loadConfigNew return null(404 error), run LoadConfigUrl("
                    + path + ")");
            return LoadConfigUrl(path);
        }
        com.syvimex.OHA.log.AppLog.debug(holder == null ? "OhaCtrl.loadApiConfig:  loadConfigNew, UiUpdateMode _ret =null)"
                : "OhaCtrl.loadApiConfig:  loadConfigNew, UiUpdateMode=" + holder.uiUpdateMode + ")");
        return holder;
    }

    private WebConfig.ConfigHolder loadConfigNew() {
        return loadConfigNew(WebConfig.toConfigPath(ConfigUrl));
    }

    private WebConfig.ConfigHolder loadConfigNew(String path) {
        return loadConfigNew(path, false);
    }
}
