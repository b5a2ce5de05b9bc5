package com.syvimex.OHA;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.Toast;
import app.bluetooth.control.DevEventListener;
import app.bluetooth.control.NoticeCallback;
import app.bluetooth.control.OhaApi;
import app.bluetooth.control.StateListener;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.OHA.WebCtrl.PageEventListener;
import com.syvimex.OHA.WebCtrl.PageLoader;
import com.syvimex.OHA.WebCtrl.WebBridge;
import com.syvimex.OHA.WebCtrl.config.ConfigInfo;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.UpdateDialog;
import com.syvimex.home.AppConfig;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.ArgsHandler;
import com.syvimex.oha_api.API.CommandSink;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.API.ParamList;
import com.syvimex.oha_api.bluetooth.BluetoothCallback;
import com.syvimex.oha_api.oMass.OmassCtrl;
import util.StringHash;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * This class mainly controls the oha web page interface and calls all the
 * functions from other OHA classes
 */
public class OhaCtrl {

    public final static String _mstrMainUrl_Pattern = "http://design.example/omass/page.html";
    public final static String _mstrMainUrl_Direct = "file:///android_asset/html/main.html";
    public static final String _strPowOn_flag = "/poweron";
    public static final String _strPowOff_flag = "poweroff";
    public static final String _strPause_flag = "pause";
    public static final String _str_time = "time_";
    public static final String _str_timer_stop = "timeup";
    public static final String _strFreq = "mode_";
    public static final String _urlForNetworkOk = "http://www.vendor.example/OHA/Test.doc";
    public static final String _strength_flag = "/str_";
    private static final String _netTestFileName = "Test.doc";
    private static SharedPreferences.Editor pref_editx;
    private static SharedPreferences prefx;
    public static int OhaApiVersion = 1;
    AlertDialog.Builder _dialogBuilder;
    private PopupWindow _errPopup;
    CookieManager cookieManager;
    private View errContentView;
    private Semaphore jsFuncSemaphore;
    CookieSyncManager mcookieSyncMngr;
    private WebBridge ohaJsObj;
    private ArrayList<ItemRecord> pageList;
    private SharedPreferences pref;
    private SharedPreferences.Editor pref_edit;
    private View progContentView;
    private String scriptJSString;
    final private String paramNoErrStr = "OHA Api exception!!Parameter number is not correct.";
    final private String cmdVersion = "version";
    final private String cmdTitle = "title";
    final private String cmdModel = "model";
    private String SoftwareVersion = null;
    private Exception threadException = null;
    private Exception threadExceptionX = null;
    private Context context;
    private Object _syncObj;
    private WindowManager winManager;
    private int sizeX;
    private int sizeY;

    private WebSettings webSettings;

    private ArrayList<Object> blockList;

    private String SwTitle = "";
    private String SwSubtitle = "";
    private String[] ModelName = new String[0];
    private Handler _h;

    private ConfigInfo _configHolder = null;
    private OhaDownloader _ohaUrlDownload;
    private String HW_ModelName = null;
    private String SoftwareUrl = "";
    private String ConfigUrl = "";
    private String ConfigUrlTmp = "";
    private boolean isDevPlugged = false;
    private boolean isLoadUrlTimeOut = false;
    protected String UrlForLoad = "";
    private boolean isThreadError = false;
    private String curApiVer = "";
    private int currentPageIndex = -1;
    private String LocationHtmlFile = "";
    private WebView configWebView;
    private int curPlugInDevId = -1;
    private int curPlugOutDevId = -1;
    private ItemRecord curPageHolder = null;
    private Thread loadPageThread = null;
    Object UpdateObject = new Object();
    private OhaApi ohaApi;
    private CommandSink ohaPlugListener = new CommandSink() {
        @Override
        public void onRequest(String s, String s1, String s2, String s3, String s4, String s5) throws Exception {
            ohaPlugListener.onRequest(s,s1,s2,s3,s4,s5);
        }
        @Override
        public void onSend(String s, String s1, String s2) throws Exception {
            ohaPlugListener.onSend(s,s1,s2);
        }
        @Override
        public void onCode(int i) {

        }
        @Override
        public void onText(int i, String s) {

        }
        @Override
        public void onFlag(int i, boolean b) {

        }
        @Override
        public void onDetail(int i, String s, String s1, String s2) {

        }

    };
    private ArgsHandler.Marker ohaWebLoadFinishIntf;
    private OhaCallback ohaLoadIntf = new OhaCallback() {
        @Override
        public void onLoadError(String url, boolean isDecodeUrl, Exception threadException) {

        }

        @Override
        public void onPageUpdated(int _pageIdx, boolean _isNewPage, boolean _isVersionChanged) {

        }

        @Override
        public void onChannelCommand(final String url, final String channel, final String cmd) {

        }

        @Override
        public ItemRecord createPage(String PageTitle1, String PageTitle2, String PageTitle3) {
            return null;
        }
        @Override
        public void onDownload(String strURL, String _strTitle, String strTmpDir, String strZipFullFile, String strZipMoveFile, String strTmpFile, String strHttp, String _strModel) {

        }

        @Override
        public void onPageLoaded(int _pageIdx, boolean isLoadOnly) {

        }

        @Override
        public void onLoadStart()  {

        }
        @Override
        public void onPageAdded(int _pageIdx, boolean isVersionChanged) {
        }
    };
    private boolean mbIsRunning = false;
    public boolean mbRunModeDirect = true;
    private boolean mbDetectok = false;
    private int mnRunTimeSec = 600;
    private LayoutInflater _inflater = null;
    private PageLoader ohaLoadPageBg = null;
    UpdateDialog _dialog_update_page = null;
    private PageEventListener ohaWebInterface = new PageEventListener() {
        @Override
        public void onPageState(int _pageIdx, boolean publish, int value) {

        }

        @Override
        public void onMessage(String msg, String[] paramsArray) {

        }

        @Override
        public void onPageValue(int _pageIdx, int nValue) {

        }

        @Override
        public void onCommand(int _event, String _strData, String[] pstrArray) {
        }
    };
    private NoticeCallback ohaAppIntf = new NoticeCallback() {
        @Override
        public void onNotice(int _event, String[] pstrArray) {
            if (AppConfig.verboseLogging)
                Log.d(OhaOptions.logTag, "ohactrl sendAppEvent: _event="+_event);
            ohaAppIntf1.onNotice(_event, pstrArray);
        }

    };
    private DevEventListener ohaApiIntf = new DevEventListener() {
        @Override
        public void onDevPlugIn(int _mDevInfo, String _DevName, String _DevVer) {
            if (AppConfig.verboseLogging)
                Log.d(OhaOptions.logTag, "ohaApiIntf DevPlugIn:" + _DevVer);
        }
        @Override
        public void onDevPlugOut(int _mDevInfo) {

        }

        @Override
        public void onDevMessage(int str, String message) {

        }
    };

    private StateListener omassApiIntf = new StateListener() {
        @Override
        public void onStateChanged(int omass_idx, boolean isActive) {
            // -1 carries no page index, and returning here keeps pageList.get from being called
            // with it.
            if (omass_idx == -1){
                return;
            }
            // Every device gets the same active flag, and the page is told once per device, each
            // time with that device's maxValue.
            for (int i = 0; i < ohaApi.getDevices().size(); i++) {
                ParamList dev = ohaApi.getDevices().get(i);
                dev.modified = isActive;
                pageList.get(omass_idx).selected = isActive;
                ohaApi.getDevices().set(i, dev);
                ohaWebInterface.onPageState(omass_idx, dev.modified, dev.maxValue);
            }
        }
    };

    private NoticeCallback ohaAppIntf1 = new NoticeCallback() {
        @Override
        public void onNotice(int _event, String[] pstrArray) {

        }
    };
    private OmassCtrl omassCtrl;
    private PageVersionManager verMgr = null;
    private ConnectivityManager conMgr;
    private View rootView;
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (AppConfig.verboseLogging)
                Log.i("TENS", "configWebView:OhaCtrl.onPageFinished:" + url);
            isLoadUrlTimeOut = false;
            if (AppConfig.verboseLogging) Log.i("TENS","webSemaphore semaphore.release() cp4");
            // One permit is released per finished load, so code that acquires webSemaphore waits
            // until a page has finished; the timeout flag is cleared first.
            webSemaphore.release();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            if (AppConfig.verboseLogging)
                Log.i("TENS", "configWebView:OhaCtrl.onPageStarted: " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        @Deprecated
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {
            if (AppConfig.verboseLogging)
                Log.i("TENS", "configWebView:OhaCtrl.shouldInterceptRequest:" + url);
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(OhaOptions.logTag,"Get oMass Info :" + url);
            if (url.startsWith("oha://")) {
                if (AppConfig.verboseLogging)
                    Log.d(OhaOptions.logTag,
                            "OhaCtrl.webViewClient.shouldOverrideUrlLoading:"
                                    + url);
                try {
                    return runCfgUrlCmd(url);
                } catch (Exception e) {
                    e.printStackTrace();

                    if (AppConfig.verboseLogging)
                        Log.e("TENS", "OhaCtrl.runCfgUrlCmd exception(" + e.toString() + ")");
                    return true;
                }
            } else {
                return false;
            }
        }

    };
    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Every progress change restarts a single 10-second watchdog, so configLoadTimeOut
            // runs only after 10000 ms pass with no further progress; cancelling and purging the
            // old Timer ends its thread before a new one is made.
            if (webLoadTimer != null) {
                webLoadTimer.cancel();
                webLoadTimer.purge();
            }
            webLoadTimer = new Timer();
            webLoadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    configLoadTimeOut();
                }
            }, 10000);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };
    private Semaphore webSemaphore;
    private Timer webLoadTimer;
    OhaWebViewCtrl _WebViewController = null;
    BluetoothCallback mOhaBleInterface = null;

    private String debugStr = "";
    byte[] lockObj = new byte[0];

    /**
     * Reads the page config, registers or updates the page entry, moves the
     * unzipped files into the page folder and reports the plugged devices
     * to the web page.
     */
    private Runnable rLoadConfigByZipFile = new Runnable() {
        @Override
        public void run() {
            try {
                isThreadError = false;
                // The newer config reader is tried first; the URL-based config is used only when
                // it returns null.
                ConfigInfo config = loadConfigNew();
                if (config == null)
                    config = LoadConfigUrl();
                String[] modelNames = config.modelNames;
                // Failures here are thrown so the catch below reports them with a toast instead of
                // the thread stopping silently.
                if (modelNames == null)
                    throw new Exception("rLoadConfigByUrl Exception, model name can't be read");
                int pageIdx = getPageByModel(modelNames);
                String version = config.version;
                if (version == null)
                    throw new Exception(String.format("OhaCtrl.LoadPageByZipFile error!!Software version cannot be read!"));
                String[] titles = config.titles;
                File unzipDir = new File(_ohaUrlDownload.getLocalPath("unzip"));
                ItemRecord holder;
                boolean isNewPage;
                // -1 means no stored page matches these model names, so a new record is appended
                // and its folder is named after its position in pageList.
                if (pageIdx == -1) {
                    holder = new ItemRecord();
                    // titles and modelNames must each hold at least two entries, or the index
                    // access throws and ends up in the catch below.
                    holder.displayTitle = titles[0];
                    holder.displaySubtitle = titles[1];
                    holder.index = getNewPageIdx();
                    pageList.add(holder);
                    pageIdx = pageList.size() - 1;
                    String pagePath = _ohaUrlDownload.getLocalPath("OhaPage_" + pageIdx);
                    holder.path = "file://" + pagePath + "/Config.html";
                    // The shared SoftwareUrl field is replaced by the full file URL of this new
                    // page.
                    holder.softwareUrl = "file://" + pagePath + SoftwareUrl;
                    SoftwareUrl = holder.softwareUrl;
                    // A new page stores the incoming version as its title, so the comparison below
                    // sees no change for it.
                    holder.title = version;
                    isNewPage = true;
                } else {
                    holder = pageList.get(pageIdx);
                    holder.displayTitle = titles[0];
                    holder.displaySubtitle = titles[1];
                    isNewPage = false;
                }
                holder.modelName = modelNames[0];
                holder.subModelName = modelNames[1];
                currentPageIndex = pageIdx;
                // The stored version is read before the title can be overwritten with the new one.
                String oldVersion = pageList.get(pageIdx).title;
                boolean isVersionChanged;
                if (checkUpdate(oldVersion, version, false)) {
                    holder.title = version;
                    if (AppConfig.verboseLogging)
                        Log.i("TENS", "rLoadPageByZipFile, version different(" + version + ", " + holder.title + ")");
                    isVersionChanged = true;
                } else {
                    isVersionChanged = false;
                }
                // The page table is saved before any folder is removed or renamed.
                SavePageTable();
                // The target folder is named from holder.index, which for an existing page can
                // differ from its list position.
                File pageDir = new File(_ohaUrlDownload.getLocalPath("OhaPage_" + holder.index));
                if (isNewPage) {
                    // Any old folder is deleted first so the unzipped folder can be renamed into
                    // its place.
                    if (pageDir.exists())
                        removeDir(pageDir);
                    unzipDir.renameTo(pageDir);
                    ohaLoadIntf.onPageAdded(pageIdx, false);
                    verMgr.updateVersion(holder, Boolean.TRUE);
                } else if (isVersionChanged) {
                    if (pageDir.exists())
                        removeDir(pageDir);
                    unzipDir.renameTo(pageDir);
                    ohaLoadIntf.onPageUpdated(pageIdx, false, false);
                } else {
                    // Neither new nor changed: the unzipped files stay where they are and the page
                    // is only reported as loaded.
                    ohaLoadIntf.onPageLoaded(pageIdx, false);
                }
                if (isDevPlugged) {
                    String[] certParams = {"S" + HW_ModelName};
                    ohaWebInterface.onMessage("OHA_CertOK", certParams);
                    Thread.sleep(100);
                }
                // One array is reused for every device; each slot is rewritten on each pass.
                String[] devParams = new String[4];
                for (int i = 0; i < ohaApi.getDevices().size(); i++) {
                    ParamList dev = ohaApi.getDevices().get(i);
                    devParams[0] = "D" + dev.maxValue;
                    devParams[1] = "S" + dev.devName;
                    if (pageIdx != -1)
                        devParams[2] = "S" + SettingsStore.getPageData(pageIdx).replace("\"", "\\\"");
                    devParams[3] = "S" + dev.devVersion;
                    ohaWebInterface.onMessage("OHA_DevReady", devParams);
                    // Messages are spaced 100 ms apart, one per device.
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // The exception is kept in a field because the posted Runnable reads it later on
                // the handler's thread; a later failure can replace it before that runs.
                threadException = e;
                _h.post(new Runnable() {
                    @Override
                    public void run() {
                        threadException.printStackTrace();
                        Toast.makeText(context, "OHA page loading error!!", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
            }
        }
    };
    protected Thread jsCmdThread = null;
    protected String jsCmdStr = "";
    long preTouchTime = 0;
    protected boolean isReturnYes = false;
    private BurnInterface ohaBurnInterface = new BurnInterface() {
        @Override
        public void writeId(String value) throws Exception {
            // All four burn operations target curPlugInDevId, which starts at -1.
            ohaApi.setDeviceId(curPlugInDevId, value);
        }

        @Override
        public String readId() {
            return ohaApi.getDeviceId(curPlugInDevId);
        }

        @Override
        public void writeData(String value) throws Exception {
            ohaApi.setDeviceData(curPlugInDevId, value);
        }

        @Override
        public String readData() {
            return ohaApi.getDeviceData(curPlugInDevId);
        }
    };

    public OhaCtrl(Context mcontext) {
        context = mcontext;
        _syncObj = new Object();
        _inflater = LayoutInflater.from(context);

        winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // The screen size is read once here and not refreshed on later size changes.
        winManager.getDefaultDisplay().getSize(size);
        sizeX = size.x;
        sizeY = size.y;

        conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        verMgr = new PageVersionManager(mcontext);
        verMgr.setCallback(new ValueStore() {

            @Override
            public String lookup(int _index) {
                // The version manager looks up the page's title field, which holds the stored
                // version string.
                return getPageHolder(_index).title;
            }

            @Override
            public void putValue(int _index, String value) {
            }
        });

        // The view is set up only after the version manager and its callback exist.
        initView();
    }

    private void DownloadHomeBlockIcon(String basePath, String strUrlIcon) throws Exception {
        // For "a/b/icon.png" the file name is "icon.png", the output folder "homeblock/img/a/b/"
        // and the URL basePath + "/a/b/icon.png"; with no slash the whole string is the file name
        // and the folder stays "homeblock/img/".
        int seperatePos = strUrlIcon.lastIndexOf("/");
        String fileName = strUrlIcon.substring(seperatePos + 1, strUrlIcon.length());

        String httpUrl = basePath + "/" + strUrlIcon;
        context.getFilesDir();
        String outBasePath = "homeblock/img/";
        if (seperatePos != -1)
            outBasePath += strUrlIcon.substring(0, seperatePos + 1);

        try {
            _ohaUrlDownload.downloadFile(httpUrl, outBasePath, fileName,
                    false);
        } catch (Exception e1) {
            e1.printStackTrace();
            // The error is printed and then rethrown, so the caller still sees the download
            // failure.
            throw e1;
        }
    }

    private int GetIdxByConfigUrl(String mstrUrl) {
        for (int i = 0; i < pageList.size(); i++) {
            ItemRecord hold = pageList.get(i);
            // Only an exact, case-sensitive match on the config path counts; -1 when no page
            // matches.
            if (hold.path.compareTo(mstrUrl) == 0)
                return i;
        }
        return -1;
    }

    private void LoadBgWebViewFunction(int _pageIdx, String oha_api_url, String oha_api_cmd, String oha_api_data, boolean ishex) {
        try {
            ItemRecord curPageHolder = pageList.get(_pageIdx);

            String oha_api_path = oha_api_data;

            if (oha_api_path.startsWith("api://")) {
                if (OhaOptions.autoStart) {
                    if (oha_api_url.indexOf("oMass") >= 0)
                        oha_api_path = "http://www.company.example/omass/index.html";
                    else if (oha_api_url.indexOf("oPower") >= 0)
                        oha_api_path = "http://www.company.example/mini_app/opower/index.html";
                    else if (oha_api_url.indexOf("oUART") >= 0)
                        oha_api_path = "http://www.company.example/osensor/index.html";
                } else {
                    if (oha_api_url.indexOf(":") > 0){
                        String[] oha_array = oha_api_url.split(":");
                        oha_api_url = oha_array[0];
                    }
                    oha_api_path = "file:///android_asset/ohaApi/bg/"
                            + oha_api_url.substring(1) + "/DM.html";
                    String assetPath = oha_api_path.replace("file:///android_asset/", "");
                    // When that asset is missing, the "/oMass" folder is dropped, giving
                    // ".../ohaApi/bg/DM.html".
                    if (!PopupUtil.assetExists(context, assetPath))
                    {
                        oha_api_path = oha_api_path.replace("/" + oha_api_url.substring(1),
                                "");
                    }
                }
            } else if (oha_api_path.contains("goo.gl")) {
                // A shortened link is expanded once and cached in mimeType; the string "null"
                // counts as not cached, and with no network the path becomes empty.
                if (curPageHolder.mimeType == null
                        || curPageHolder.mimeType.compareTo("null") == 0) {
                    if (checkNetwork()) {
                        String mstrMimeType = StringHash
                                .expandUrl(oha_api_path);
                        if (mstrMimeType.compareTo("null") != 0)
                            curPageHolder.mimeType = mstrMimeType;
                        else
                            curPageHolder.mimeType = null;
                    } else {
                        oha_api_path = "";
                    }
                } else
                    oha_api_path = curPageHolder.mimeType;
            }

            if (AppConfig.verboseLogging)
                Log.i(AppConfig.logTag, "Before checkApiConfigR.runJavaCmd("
                        + oha_api_path + ")");
            // Two exclamation marks prefix a hex command and one prefixes a plain command.
            if (ishex)
                ohaWebInterface.onCommand(curPageHolder.index,
                        "!!" + oha_api_path, null);
            else
                ohaWebInterface.onCommand(curPageHolder.index,
                        "!" + oha_api_path, null);
        } catch (Exception ex) {
            // Any failure is only printed, and no command is sent to the page.
            ex.printStackTrace();
        }
    }

    private ConfigInfo LoadConfigUrl() {
        // The current value of the ConfigUrl field is used at call time.
        return LoadConfigUrl(ConfigUrl);
    }

}
