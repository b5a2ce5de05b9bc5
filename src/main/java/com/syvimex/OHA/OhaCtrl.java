package com.syvimex.OHA;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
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
import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.OHA.WebCtrl.PageEventListener;
import com.syvimex.OHA.WebCtrl.PageLoader;
import com.syvimex.OHA.WebCtrl.WebBridge;
import com.syvimex.OHA.WebCtrl.WebCallback;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.FileUtil;
import com.syvimex.OHA.utility.LanguageManager;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.UpdateDialog;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.PageManager;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.ArgsHandler;
import com.syvimex.oha_api.API.CommandSink;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.API.ParamList;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.bluetooth.BluetoothCallback;
import util.StringHash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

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
    /**
     * A new semaphore with zero permits is made for each startJsCmd. runCfgUrlCmd releases it when
     * the page answers a title, model or version query, and the timeout timer releases it
     * otherwise, so the waiting thread wakes either way.
     */
    private Semaphore jsFuncSemaphore;
    CookieSyncManager mcookieSyncMngr;
    private WebBridge ohaJsObj;
    /**
     * Ordered page records. Parameters named pageIdx or pageIndex are positions in this list,
     * while ItemRecord.index is the page id used for folder names and by getPageHolder. Removing
     * an entry shifts every later position down by one. initPageTable rebuilds the list and
     * initOhaApi hands it to ohaApi.setPageList.
     */
    private ArrayList<ItemRecord> pageList;
    private SharedPreferences pref;
    private SharedPreferences.Editor pref_edit;
    private View progContentView;
    /**
     * Script text built by runJavaCmd and read by the runnable that runJavaCmd posts to the main
     * thread.
     */
    private String scriptJSString;
    final private String paramNoErrStr = "OHA Api exception!!Parameter number is not correct.";
    final private String cmdVersion = "version";
    final private String cmdTitle = "title";
    final private String cmdModel = "model";
    /**
     * GetVersion clears this before its query, and the "version" answer in runCfgUrlCmd fills it;
     * a value still null after the wait means no answer came.
     */
    private String SoftwareVersion = null;
    /**
     * Last failure seen by a worker thread. Posted toasts and onFailure calls read it after the
     * thread that set it has moved on.
     */
    private Exception threadException = null;
    private Exception threadExceptionX = null;
    private Context context;
    /**
     * Monitor used in two ways: checkUpdate waits on it until a dialog button notifies, and
     * LoadPageTask's config-check thread holds it so only one such check runs at a time.
     */
    private Object _syncObj;
    private WindowManager winManager;
    /**
     * Display width and height in pixels, read once in the constructor.
     */
    private int sizeX;
    private int sizeY;

    private WebSettings webSettings;

    private ArrayList<Object> blockList;

    /**
     * The "title" answer fills SwTitle and SwSubtitle; GetTitle presets both to "undefined" so a
     * missing answer can be detected.
     */
    private String SwTitle = "";
    private String SwSubtitle = "";
    /**
     * The "model" answer fills this as a two-element array of model name and page name; GetModel
     * clears it before asking.
     */
    private String[] ModelName = new String[0];
    private Handler _h;

    /**
     * Most recent ConfigInfo produced by LoadConfigUrl.
     */
    private ConfigInfo _configHolder = null;
    /**
     * Resolves folder names under the app's files area, downloads files and unzips archives. It is
     * created in initOhaApi, so it is null until the constructor has finished.
     */
    private OhaDownloader _ohaUrlDownload;
    /**
     * Model name from the last plug-in event, cleared on plug-out. While it is set, new page
     * records take it as their model name instead of the config's model.
     */
    private String HW_ModelName = null;
    /**
     * Software URL of the page being loaded. LoadPageByZipFile sets a relative suffix that
     * rLoadConfigByZipFile turns into a full file URL, and the failure paths pass this value to
     * onFailure.
     */
    private String SoftwareUrl = "";
    /**
     * Config URL used by the no-argument forms of LoadConfigUrl and loadConfigNew;
     * LoadPageByZipFile and loadPageByUrl set it.
     */
    private String ConfigUrl = "";
    /**
     * URL actually loaded into configWebView, which may carry an added timestamp query.
     */
    private String ConfigUrlTmp = "";
    private boolean isDevPlugged = false;
    /**
     * configLoadTimeOut sets this flag; it is cleared before each load and in onPageFinished.
     * After waking, LoadConfigUrl checks it to tell a timeout from a finished load.
     */
    private boolean isLoadUrlTimeOut = false;
    protected String UrlForLoad = "";
    private boolean isThreadError = false;
    /**
     * Version of the shared API UI, first read from verMgr in initPageTable and empty if that
     * fails. Enabled pages whose model starts with "&" use it in place of their own version,
     * unless AppConfig.lockApiVersion is set.
     */
    private String curApiVer = "";
    /**
     * Position of the page last loaded. rLoadConfigByZipFile stores a list position here, while
     * LoadPageTask's config-check thread stores a page id.
     */
    private int currentPageIndex = -1;
    private String LocationHtmlFile = "";
    /**
     * Web view that LoadConfigUrl loads config pages into and that runJavaCmd runs queries in;
     * created in initConfigWebView.
     */
    private WebView configWebView;
    /**
     * Device id from the last plug-in event. ohaBurnInterface and many RecordDevInfo calls use it.
     */
    private int curPlugInDevId = -1;
    /**
     * Device id from the last plug-out event; the thread that sends OHA_DevOff reads it when it
     * sends.
     */
    private int curPlugOutDevId = -1;
    private ItemRecord curPageHolder = null;
    private Thread loadPageThread = null;
    /**
     * Monitor that a load thread waits on while an update dialog is open. The dialog's onDismiss
     * and the PageLoader callbacks onCallback and onClose each notify it.
     */
    Object UpdateObject = new Object();
    /**
     * Device layer, created in initOhaApi. In the ParamList entries that getDevices returns,
     * maxValue holds the device id, and command is compared with page model names.
     */
    private OhaApi ohaApi;
    /**
     * Receives each device event after initOhaApi's own handling. These empty methods stay in
     * place until setOhaPlugListener supplies a real listener.
     */
    private CommandSink ohaPlugListener = new CommandSink() {
        @Override
        public void onRequest(String s, String s1, String s2, String s3, String s4, String s5) throws Exception {
        }
        @Override
        public void onSend(String s, String s1, String s2) throws Exception {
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
    /**
     * Load-progress callback, replaced through setOhaLoadIntf. Until then createApiHandle returns
     * null, so every load path takes its branch with no pending record, and the other calls do
     * nothing.
     */
    private OhaCallback ohaLoadIntf = new OhaCallback() {
        @Override
        public void onFailure(String url, boolean isDecodeUrl, Exception threadException) {

        }

        @Override
        public void onStatus(int _pageIdx, boolean _isNewPage, boolean _isVersionChanged) {

        }

        @Override
        public void onTask(final String url, final String channel, final String cmd) {

        }

        @Override
        public ItemRecord createApiHandle(String PageTitle1, String PageTitle2, String PageTitle3) {
            return null;
        }
        @Override
        public void onConfigure(String strURL, String _strTitle, String strTmpDir, String strZipFullFile, String strZipMoveFile, String strTmpFile, String strHttp, String _strModel) {

        }

        @Override
        public void onSetting(int _pageIdx, boolean isLoadOnly) {

        }

        @Override
        public void onStart()  {

        }
        @Override
        public void onFlag(int _pageIdx, boolean isVersionChanged) {
        }
    };
    private boolean mbIsRunning = false;
    public boolean mbRunModeDirect = true;
    private boolean mbDetectok = false;
    private int mnRunTimeSec = 600;
    private LayoutInflater _inflater = null;
    /**
     * Background page downloader. addPage queues a version download for a record, and the callback
     * set in initView builds the UI and wakes any thread waiting on UpdateObject.
     */
    private PageLoader ohaLoadPageBg = null;
    /**
     * Update dialog shared by the load threads; it is created on first need and dismissed when a
     * load ends or fails.
     */
    UpdateDialog _dialog_update_page = null;
    /**
     * Page-side interface, replaced by setOhaWebViewInterface. onPageResources carries a command
     * name and arguments in the "S"/"D"-prefixed form used by runJavaCmd, and onPageError carries
     * a background page URL prefixed with "!" or "!!".
     */
    private PageEventListener ohaWebInterface = new PageEventListener() {
        @Override
        public void onPageState(int _pageIdx, boolean publish, int value) {

        }

        @Override
        public void onPageResources(String msg, String[] paramsArray) {

        }

        @Override
        public void onPageProgress(int _pageIdx, int nValue) {

        }

        @Override
        public void onPageError(int _event, String _strData, String[] pstrArray) {
        }
    };
    /**
     * Registered with ohaApi only once and forwards each notice to ohaAppIntf1, so a later
     * setOhaAppIntf takes effect without registering again.
     */
    private NoticeCallback ohaAppIntf = new NoticeCallback() {
        @Override
        public void onNotice(int _event, String[] pstrArray) {
            if (AppConfig.verboseLogging)
                Log.d(OhaOptions.logTag, "ohactrl sendAppEvent: _event="+_event);
            ohaAppIntf1.onNotice(_event, pstrArray);
        }

    };
    /**
     * Registered with ohaApi; a plug-in event here is only logged.
     */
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
            // -1: "USB Host API is not support in the device!!"
            if (str == -1 && context instanceof Home)
                ((Home) context).setUsbHostApiSupported(false);
        }
    };

    /**
     * Receives a page's list position and an active flag. A position of -1 is ignored. Otherwise,
     * for each device, the device's modified flag and the page's selected flag take the new state,
     * and the page is told once per device, with that device's id.
     */
    private StateListener omassApiIntf = new StateListener() {
        @Override
        public void onStateChanged(int omass_idx, boolean isActive) {
            if (omass_idx == -1){
                return;
            }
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
    /**
     * Keeps the stored UI versions of each page. Its callback, set in the constructor, reads a
     * page's version from the title field by page id.
     */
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
            // The flag is cleared before the release so the woken LoadConfigUrl treats this as a
            // finished load, not a timeout.
            isLoadUrlTimeOut = false;
            if (AppConfig.verboseLogging) Log.i("TENS","webSemaphore semaphore.release() cp4");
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
                    // A parse failure also returns true, so a malformed answer is dropped instead
                    // of being loaded as a page.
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
    /**
     * Each progress step cancels the pending timeout and arms a new 10-second one. A load
     * therefore times out only after 10 seconds without progress, not after 10 seconds in total.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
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
    /**
     * Zero-permit semaphore made anew by each LoadConfigUrl. It is released by onPageFinished,
     * configLoadTimeOut, a device plug-in, or LoadConfigUrl's own error path.
     */
    private Semaphore webSemaphore;
    /**
     * Load timeout timer, replaced on each LoadConfigUrl call and on each progress step.
     */
    private Timer webLoadTimer;
    OhaWebViewCtrl _WebViewController = null;
    BluetoothCallback mOhaBleInterface = null;

    /** Tag of the last hidden "@…" search command, set by Home. */
    public String commandTag = "";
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
                // First tries the config file that OhaConfig derives from ConfigUrl, then loads
                // Config.html in the web view. If both give null, reading config.models throws,
                // and the catch below shows the error toast.
                ConfigInfo config = loadConfigNew();
                if (config == null)
                    config = LoadConfigUrl();
                String[] modelNames = config.models;
                if (modelNames == null)
                    throw new Exception("rLoadConfigByUrl Exception, model name can't be read");
                // Finds a stored page whose model name and page name equal modelNames[0] and
                // modelNames[1], or -1 when none matches.
                int pageIdx = getPageByModel(modelNames);
                String version = config.version;
                if (version == null)
                    throw new Exception(String.format("OhaCtrl.LoadPageByZipFile error!!Software version cannot be read!"));
                String[] titles = config.titles;
                // LoadPageByZipFile unpacked the archive into this folder before starting the
                // runnable.
                File unzipDir = new File(_ohaUrlDownload.resolvePath("unzip"));
                ItemRecord holder;
                boolean isNewPage;
                // -1 means no stored page matches these model names, so a new record is appended
                // and its folder is named after its page id (holder.index).
                if (pageIdx == -1) {
                    // A new record takes its titles from the config; its id and folder are chosen
                    // below.
                    holder = new ItemRecord();
                    holder.note = titles[0];
                    holder.extra = titles[1];
                    // Example: stored ids 0 and 2 give the free id 1, so the folder becomes
                    // OhaPage_1.
                    holder.index = getNewPageIdx();
                    pageList.add(holder);
                    pageIdx = pageList.size() - 1;
                    String pagePath = _ohaUrlDownload.resolvePath("OhaPage_" + holder.index);
                    holder.path = "file://" + pagePath + "/Config.html";
                    holder.url = "file://" + pagePath + SoftwareUrl;
                    SoftwareUrl = holder.url;
                    // The title field holds the page version; a new page starts at the config's
                    // version.
                    holder.title = version;
                    isNewPage = true;
                } else {
                    holder = pageList.get(pageIdx);
                    holder.note = titles[0];
                    holder.extra = titles[1];
                    isNewPage = false;
                }
                // checksum holds the model name and version holds the page name, the pair that
                // getPageByModel compares.
                holder.checksum = modelNames[0];
                holder.version = modelNames[1];
                currentPageIndex = pageIdx;
                // For a new page this already equals version, so checkUpdate returns false and the
                // new-page branch below handles the page instead.
                String oldVersion = pageList.get(pageIdx).title;
                boolean isVersionChanged;
                // checkUpdate returns true whenever the two strings differ. If the OHASwUpdate
                // preference is on, it asks the user and waits for the answer on this thread.
                if (checkUpdate(oldVersion, version, false)) {
                    holder.title = version;
                    if (AppConfig.verboseLogging)
                        Log.i("TENS", "rLoadPageByZipFile, version different(" + version + ", " + holder.title + ")");
                    isVersionChanged = true;
                } else {
                    isVersionChanged = false;
                }
                // The table is saved before any folder is moved.
                SavePageTable();
                File pageDir = new File(_ohaUrlDownload.resolvePath("OhaPage_" + holder.index));
                if (isNewPage) {
                    // An old folder with the same name is removed first so the unzipped folder can
                    // take its name by rename.
                    if (pageDir.exists())
                        removeDir(pageDir);
                    unzipDir.renameTo(pageDir);
                    // New pages report onFlag and get a UI record, changed versions report
                    // onStatus, and unchanged pages report onSetting.
                    ohaLoadIntf.onFlag(pageIdx, false);
                    verMgr.createUiJson(holder, Boolean.TRUE);
                } else if (isVersionChanged) {
                    if (pageDir.exists())
                        removeDir(pageDir);
                    unzipDir.renameTo(pageDir);
                    ohaLoadIntf.onStatus(pageIdx, false, false);
                } else {
                    ohaLoadIntf.onSetting(pageIdx, false);
                }
                // Tells the page which certified model is attached, passed as a string argument.
                if (isDevPlugged) {
                    String[] certParams = {"S" + HW_ModelName};
                    ohaWebInterface.onPageResources("OHA_CertOK", certParams);
                    // Short pause between messages sent to the page.
                    Thread.sleep(100);
                }
                // One OHA_DevReady per device: the device id as a number, then the model, this
                // page's stored config text and the device label as strings. The same array is
                // reused for each message.
                String[] devParams = new String[4];
                for (int i = 0; i < ohaApi.getDevices().size(); i++) {
                    ParamList dev = ohaApi.getDevices().get(i);
                    devParams[0] = "D" + dev.maxValue;
                    devParams[1] = "S" + dev.command;
                    if (pageIdx != -1)
                        devParams[2] = "S" + SettingsStore.getOhaConfig(pageIdx).replace("\"", "\\\"");
                    devParams[3] = "S" + dev.label;
                    ohaWebInterface.onPageResources("OHA_DevReady", devParams);
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // The failure is kept in threadException and the toast is posted to the main
                // thread, because this runnable runs on its own thread.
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
    /**
     * Answer from checkUpdate's dialog; reset to false before each question and set by the button
     * handlers.
     */
    protected boolean isReturnYes = false;
    /**
     * Reads and writes the id and data of the device from the last plug-in event (curPlugInDevId),
     * not of a device the caller chooses.
     */
    private DeviceIo ohaBurnInterface = new DeviceIo() {
        @Override
        public void writeModel(String value) throws Exception {
            ohaApi.setDeviceId(curPlugInDevId, value);
        }

        @Override
        public String readModel() {
            return ohaApi.getDeviceId(curPlugInDevId);
        }

        @Override
        public void writeUrl(String value) throws Exception {
            ohaApi.setDeviceData(curPlugInDevId, value);
        }

        @Override
        public String readUrl() {
            return ohaApi.getDeviceData(curPlugInDevId);
        }
    };

    /**
     * Stores the context, measures the display and builds the version manager, then calls
     * initView. verMgr must exist first because initView's initPageTable reads it, and the context
     * must be an Activity because initView casts it.
     */
    public OhaCtrl(Context mcontext) {
        context = mcontext;
        _syncObj = new Object();
        _inflater = LayoutInflater.from(context);

        winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        winManager.getDefaultDisplay().getSize(size);
        sizeX = size.x;
        sizeY = size.y;

        conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        verMgr = new PageVersionManager(mcontext);
        // The lookup receives a page id, not a list position; putValue does nothing.
        verMgr.setCallback(new ValueStore() {

            @Override
            public String lookup(int _index) {
                return getPageHolder(_index).title;
            }

            @Override
            public void putValue(int _index, String value) {
            }
        });

        initView();
    }

    /**
     * Downloads an icon given relative to basePath into homeblock/img/ plus the icon's own folder.
     * Example: "img/a/b.png" is fetched from basePath + "/img/a/b.png" into "homeblock/img/img/a/"
     * as "b.png". With no slash, the whole string is the file name and the folder is
     * "homeblock/img/".
     */
    private void DownloadHomeBlockIcon(String basePath, String strUrlIcon) throws Exception {
        int seperatePos = strUrlIcon.lastIndexOf("/");
        String fileName = strUrlIcon.substring(seperatePos + 1, strUrlIcon.length());

        String httpUrl = basePath + "/" + strUrlIcon;
        context.getFilesDir();
        String outBasePath = "homeblock/img/";
        if (seperatePos != -1)
            outBasePath += strUrlIcon.substring(0, seperatePos + 1);

        // A download failure is logged and passed on to the caller.
        try {
            _ohaUrlDownload.downloadFile(httpUrl, outBasePath, fileName,
                    false);
        } catch (Exception e1) {
            e1.printStackTrace();
            throw e1;
        }
    }

    /**
     * Returns the list position of the first page whose config path equals mstrUrl exactly, or -1.
     */
    private int GetIdxByConfigUrl(String mstrUrl) {
        for (int i = 0; i < pageList.size(); i++) {
            ItemRecord page = pageList.get(i);
            if (page.path.compareTo(mstrUrl) == 0)
                return i;
        }
        return -1;
    }

    /**
     * Works out the background page URL for the page at list position _pageIdx and hands it to the
     * page interface through onPageError. The URL is prefixed with "!!" when ishex is set and with
     * "!" otherwise; any error is only logged.
     */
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
                    // Anything after the first colon is dropped; a colon at position 0 is not
                    // treated as a separator. Example: "&oBox:2" becomes "&oBox", and substring(1)
                    // gives the folder "oBox", so the asset path is ohaApi/bg/oBox/DM.html.
                    if (oha_api_url.indexOf(":") > 0){
                        String[] oha_array = oha_api_url.split(":");
                        oha_api_url = oha_array[0];
                    }
                    oha_api_path = "file:///android_asset/ohaApi/bg/"
                            + oha_api_url.substring(1) + "/DM.html";
                    String assetPath = oha_api_path.replace("file:///android_asset/", "");
                    // When that asset is missing, the API folder is cut out of the path, leaving
                    // the shared ohaApi/bg/DM.html.
                    if (!PopupUtil.assetExists(context, assetPath))
                    {
                        oha_api_path = oha_api_path.replace("/" + oha_api_url.substring(1),
                                "");
                    }
                }
            } else if (oha_api_path.contains("goo.gl")) {
                // A short link is expanded once while online, and the result is cached in the
                // record's mimeType field. The text "null" counts as missing because SavePageTable
                // writes a null field as "null".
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
                        // Offline with nothing cached, an empty URL is sent.
                        oha_api_path = "";
                    }
                } else
                    oha_api_path = curPageHolder.mimeType;
            }

            if (AppConfig.verboseLogging)
                Log.i(AppConfig.logTag, "Before checkApiConfigR.runJavaCmd("
                        + oha_api_path + ")");
            // curPageHolder.index is the page id, and that is what the interface receives here.
            if (ishex)
                ohaWebInterface.onPageError(curPageHolder.index,
                        "!!" + oha_api_path, null);
            else
                ohaWebInterface.onPageError(curPageHolder.index,
                        "!" + oha_api_path, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private ConfigInfo LoadConfigUrl() {
        // Loads the config at the current ConfigUrl.
        return LoadConfigUrl(ConfigUrl);
    }

    /**
     * Loads the config page into the hidden web view and blocks until it has
     * finished loading or timed out, then reads the page titles.
     */
    private synchronized ConfigInfo LoadConfigUrl(String url) {
        if (OhaOptions.logEnabled) {
            Log.i(OhaOptions.logTag, "OhaCtrl.LoadConfigUrl(" + url + ")");
        }
        ConfigUrlTmp = url;
        // A timestamp query (AppConfig.queryPrefix plus the current milliseconds) is appended so
        // caches cannot return an old config. Asset URLs and URLs on the two configured hosts are
        // left unchanged.
        if (AppConfig.addTimestamp && url.indexOf("android_asset") == -1
                && ConfigUrlTmp.indexOf(AppConfig.serverHost) == -1
                && ConfigUrlTmp.indexOf(AppConfig.companyHost) == -1) {
            ConfigUrlTmp = ConfigUrlTmp + AppConfig.queryPrefix + System.currentTimeMillis();
        }
        ConfigInfo holder = new ConfigInfo();
        // The loop body runs once.
        for (int attempt = 0; attempt == 0; attempt = 1) {
            try {
                isLoadUrlTimeOut = false;
                (webLoadTimer = new Timer()).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        OhaCtrl.this.configLoadTimeOut();
                    }
                }, 10000L);
                // Zero permits, so the acquire below blocks until onPageFinished, a timeout or a
                // device plug-in releases it.
                webSemaphore = new Semaphore(0);
                // loadUrl is posted to the main thread, where WebView calls must run.
                // clearCache(false) drops the in-memory cache but keeps disk files.
                _h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AppConfig.verboseLogging) {
                            Log.i("TENS", "configWebView:loadUrl(" + OhaCtrl.this.ConfigUrlTmp + ")");
                        }
                        OhaCtrl.this.configWebView.clearCache(false);
                        OhaCtrl.this.configWebView.loadUrl(OhaCtrl.this.ConfigUrlTmp);
                    }
                });
                try {
                    if (AppConfig.verboseLogging) {
                        Log.i("TENS", "configWebView:LoadConfigUrl before semaphore.acquire()");
                    }
                    // Blocks the calling thread. The release comes from callbacks on the main
                    // thread, so if this method were called on the main thread it would never
                    // wake.
                    webSemaphore.acquire();
                    if (AppConfig.verboseLogging) {
                        Log.i("TENS", "configWebView:LoadConfigUrl after semaphore.acquire()");
                    }
                } catch (Exception e) {
                    if (AppConfig.verboseLogging) {
                        Log.i("TENS", "webSemaphore semaphore.release() cp0");
                    }
                    // On interruption the semaphore gets a permit back and the timer is stopped
                    // before the exception goes to the outer catch, which returns null.
                    webSemaphore.release();
                    webLoadTimer.cancel();
                    webLoadTimer.purge();
                    throw e;
                }
                if (OhaOptions.logEnabled) {
                    Log.i(OhaOptions.logTag, "LoadConfigUrl after semaphore.acquire()");
                }
                webSettings.setCacheMode(2);
                // The timer is stopped once the wait ends, whichever way it ended.
                webLoadTimer.cancel();
                webLoadTimer.purge();
                // A timeout gives null so that callers can try another source.
                if (isLoadUrlTimeOut) {
                    if (OhaOptions.logEnabled) {
                        Log.i(OhaOptions.logTag, "Warning, LoadConfigUrl time-out");
                    }
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (AppConfig.verboseLogging) {
                    Log.i("TENS", "webSemaphore semaphore.release() cp3");
                }
                webSemaphore.release();
                webLoadTimer.cancel();
                webLoadTimer.purge();
                return null;
            }
        }
        try {
            // Each getter runs one JavaScript query and waits for its answer, so this block makes
            // four round trips. The titles from the first query replace the second query's titles
            // only when the first title is longer than one character.
            final String[] titles = GetTitle();
            holder.titles = GetTitle();
            if (titles[0] != null && !titles[0].equals("") && titles[0].length() > 1) {
                holder.titles = titles;
            }
            holder.version = GetVersion();
            holder.models = GetModel();
            if (AppConfig.verboseLogging) {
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
            // A failed query leaves the remaining fields of holder null, and the partly filled
            // holder is still cached and returned.
            e.printStackTrace();
        }
        _configHolder = holder;
        return holder;
    }

    /**
     * Writes pageList as one string and commits it under "OHAPageTable". Each record has ten
     * fields separated by OhaOptions.endOfText and ends with OhaOptions.endOfTransmit, in this
     * order: id, page name, version, model name, config URL, software URL, title, subtitle, long
     * URL, enabled ("1"/"0"). initPageTable reads the same order, and a null field is written as
     * the text "null".
     */
    private void SavePageTable() {
        String table = "";
        for (int i = 0; i < pageList.size(); i++) {
            ItemRecord page = pageList.get(i);
            table = new StringBuilder().append(table).append(page.index).append(OhaOptions.endOfText)
                    .append(page.version).append(OhaOptions.endOfText)
                    .append(page.title).append(OhaOptions.endOfText).append(page.checksum)
                    .append(OhaOptions.endOfText).append(page.path)
                    .append(OhaOptions.endOfText).append(page.url).append(OhaOptions.endOfText)
                    .append(page.note).append(OhaOptions.endOfText)
                    .append(page.extra).append(OhaOptions.endOfText).append(page.mimeType)
                    .append(OhaOptions.endOfText).append(page.enabled ? "1" : "0")
                    .append(OhaOptions.endOfTransmit).toString();
        }
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.SavePageTable, _pageTableStr=" + table);
        pref_edit.putString("OHAPageTable", table);
        // commit writes synchronously, so the table is stored by the time this returns.
        pref_edit.commit();
        if (AppConfig.verboseLogging) {
            Log.i(OhaOptions.logTag, "webCtrlBack_Forword SavePageTable" + table);
        }
    }

    /**
     * Removes the oldest stored UIs of a page until at most three remain.
     */
    private void checkUi(int pageIdx) {
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.checkUi(" + pageIdx + ") start");
        int pageId = getPageId(pageIdx);
        ItemRecord page = pageList.get(pageIdx);
        ArrayList list = verMgr.listUiInfos(page);
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.checkUi cp, before check UI number, _pageId=" + pageId);
        try {
            com.syvimex.OHA.log.AppLog.debug("checkUi cp 1, list.size()=" + list.size() + ", uiNoMax=3");
            // Keeps at most three UIs. Working back from the last entry, each removable UI is
            // deleted until the count reaches three; a removal that returns false does not lower
            // the count and the walk moves on.
            if (list.size() > 3) {
                int size = list.size();
                for (int i = list.size() - 1; i >= 0; i--) {
                    com.syvimex.OHA.log.AppLog.debug(new StringBuilder().append("_restUiNo=").append(3).toString());
                    if (size == 3) {
                        com.syvimex.OHA.log.AppLog.debug(new StringBuilder().append("_restUiNo==uiMoMax(").append(3)
                                .append("), break").toString());
                        break;
                    }
                    if (verMgr.removeUi(page, ((VersionInfo) list.get(i)).oldVersion)) {
                        com.syvimex.OHA.log.AppLog.debug("removeUi OK, i=" + i + ", updateTime="
                                + ((VersionInfo) list.get(i)).oldVersion);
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
        // Compares without titles; see the five-argument form.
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
        // With no stored version, an update is always wanted.
        if (oldVersion == null) {
            return true;
        }
        // Plain string order, not numeric. Example: old "1.9" against new "1.10" compares '9' with
        // '1', gives a positive result and gets the downgrade message.
        int versionOrder = oldVersion.compareTo(newVersion);
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.checkUpdate cp1(_compare=" + versionOrder + ", _bIsShowAlert=" + isShowAlert);
        isReturnYes = false;
        // A change in title or subtitle counts as an update whatever the versions say.
        if (oldTitles != null && newTitles != null
                && (oldTitles[0].compareTo(newTitles[0]) != 0 || oldTitles[1].compareTo(newTitles[1]) != 0)) {
            com.syvimex.OHA.log.AppLog.debug("OhaCtrl.checkUpdate cp1.0(_compare=" + versionOrder + ", _bIsShowAlert="
                    + isShowAlert);
            return true;
        }
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.checkUpdate cp1.1(_bIsShowAlert=" + isShowAlert + ", isPageUpdateAlert()="
                + isPageUpdateAlert());
        // Without an alert, any version difference means update and equal versions mean no update.
        if (!isShowAlert && !isPageUpdateAlert()) {
            return versionOrder == 0 ? false : result;
        }
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.checkUpdate cp2(_compare=" + versionOrder + ", _newVersion=" + newVersion);
        if (versionOrder == 0) {
            return false;
        }
        if (oldVersion == null) {
            return true;
        }
        // The builder is made on the calling thread and shown on the main thread. The buttons
        // record the answer in isReturnYes and notify _syncObj.
        _dialogBuilder = new AlertDialog.Builder(context);
        String message = "";
        try {
            // A negative order means the new string sorts after the old one and gets the upgrade
            // message; a positive one gets the downgrade message.
            message = versionOrder < 0
                    ? String.format("" + context.getResources().getText(R.string.oha_sw_upgrade_msg), newVersion,
                            oldVersion)
                    : String.format("" + context.getResources().getText(R.string.oha_sw_downgrade_msg), newVersion,
                            oldVersion);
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
        // The calling thread waits here until a button is pressed. This form must therefore not
        // run on the main thread, which has to run the posted show.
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

    /**
     * Runs on the Timer thread: marks the timeout, wakes the waiting LoadConfigUrl, and posts
     * stopLoading to the main thread.
     */
    private void configLoadTimeOut() {
        isLoadUrlTimeOut = true;
        if (AppConfig.verboseLogging) {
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
        // Callers in this class pass the page id here, so id 3 gives "OhaPage_3".
        return "OhaPage_" + pageIdx;
    }

    private String getLocalUrl(String dirName, String fileName) {
        return "file://" + _ohaUrlDownload.resolvePath(dirName) + fileName;
    }

    /** Returns the smallest page index that is not used yet. */
    private int getNewPageIdx() {
        if (pageList.size() == 0) {
            return 0;
        }
        // Returns the smallest id not yet used, or the list size when every smaller id is taken.
        // Example: ids 0, 1 and 3 give 2; ids 0 and 1 give 2 through the final return.
        for (int candidate = 0; candidate < pageList.size(); candidate++) {
            int i = 0;
            int used;
            while (true) {
                if (i >= pageList.size()) {
                    used = 0;
                    break;
                }
                if (pageList.get(i).index == candidate) {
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

    /**
     * Finds a record by page id (ItemRecord.index), not by list position; null when no record has
     * that id.
     */
    private ItemRecord getPageHolder(int pageIdx) {
        for (int i = 0; i < pageList.size(); i++) {
            ItemRecord page = pageList.get(i);
            if (page.index == pageIdx) {
                return page;
            }
        }
        return null;
    }

    private String getPageRoot(int pageIdx) {
        // Absolute folder of a page, found from its id.
        return _ohaUrlDownload.resolvePath(getDirName(pageIdx));
    }

    /**
     * Replaces everything after the last slash with default.html. Example: "a/api/Config.html"
     * becomes "a/api/default.html".
     */
    private String getSoftUrlByConfigUrl(String configUrl) {
        return configUrl.substring(0, configUrl.lastIndexOf("/") + 1) + "default.html";
    }

    private void initConfigWebView() {
        (webSettings = (configWebView = new WebView(context)).getSettings()).setJavaScriptEnabled(true);
        String language = LanguageManager.getCountryCode(context);
        // The suffix gives the language tag, country code, API version, platform and, when known,
        // the app version code. "%2d" pads the version 1 to " 1".
        String agentSuffix = ";oLangN:" + LanguageManager.getLocaleTag(context) + ";oLang:" + language + ";oVer:"
                + String.format("%2d", Integer.valueOf(1)) + ";oPlateform:Android";
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = -1;
        }
        // The app version code is added only when the package lookup succeeded.
        String fullSuffix = versionCode != -1 ? agentSuffix + ";appVer:" + versionCode : agentSuffix;
        webSettings.setUserAgentString(webSettings.getUserAgentString() + fullSuffix);
        configWebView.setWebViewClient(webViewClient);
        configWebView.setWebChromeClient(webChromeClient);
    }

    /** Rebuilds the page list from the table stored in the preferences. */
    private void initPageTable() {
        try {
            // If the current UI cannot be read, curApiVer keeps its value (empty on first use) and
            // the table is still read.
            curApiVer = verMgr.getCurrentUiInfo().version;
        } catch (Exception e) {
            com.syvimex.OHA.log.AppLog.error("initPageTable Exception:" + e.toString());
            e.printStackTrace();
        }
        if (AppConfig.verboseLogging) {
            Log.i("TENS", "OhaCtrl: initPageTable:curApiVer= " + curApiVer);
        }
        // The list is replaced before the stored table is checked, so with no saved table it ends
        // empty, not null.
        pageList = new ArrayList<>();
        String pageTable = pref.getString("OHAPageTable", null);
        if (pageTable == null) {
            return;
        }
        if (AppConfig.verboseLogging) {
            Log.i("TENS", "OhaCtrl: initPageTable: " + pageTable);
        }
        // Records are split on OhaOptions.endOfTransmit and fields on OhaOptions.endOfText, the
        // separators that SavePageTable writes.
        String[] records = pageTable.split(OhaOptions.endOfTransmit);
        for (int i = 0; i < records.length; i++) {
            String[] fields = records[i].split(OhaOptions.endOfText);
            if (fields.length >= 8
                    && (fields[4].indexOf("http://Config.html") != 0 || fields[5].indexOf("http://default.html") == -1)
                    && (fields[4].indexOf("api://bg/Config.html") != 0
                            || fields[5].indexOf("api://bg/default.html") == -1)) {
                // A non-numeric id logs an exception and the record is skipped.
                boolean matches = fields[0].matches("[0-9]+");
                boolean enabled = true;
                if (!matches) {
                    new Exception(String.format("FragmentOhaWebCtrl.initPageTabe exception, The Index entry(%s) in Page data(%s) in PageTable[%d] is not digital",
                            fields[0], fields, Integer.valueOf(i))).printStackTrace();
                } else {
                    int pageIndex = Integer.parseInt(fields[0]);
                    String apiName = fields[3];
                    ItemRecord page = new ItemRecord();
                    page.index = pageIndex;
                    page.version = fields[1];
                    page.title = fields[2];
                    page.checksum = apiName;
                    String softUrl;
                    // In host-page, single-page, first-page-only mode every record points at the
                    // default page URLs instead of its stored ones.
                    if (AppConfig.hostPageMode && AppConfig.singlePageMode && AppConfig.firstPageOnly) {
                        page.path = AppConfig.defaultPageUrl;
                        softUrl = AppConfig.defaultSoftUrl;
                    } else {
                        page.path = fields[4];
                        softUrl = fields[5];
                    }
                    page.url = softUrl;
                    page.note = fields[6];
                    page.extra = fields[7];
                    // Older records may lack the long URL and enabled fields. enabled is set only
                    // when the tenth field exists, and any value other than "1" turns it off.
                    if (fields.length > 8) {
                        page.mimeType = fields[8];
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

    private ConfigInfo loadApiConfig(String apiName, boolean isRemote) {
        // Looks up by API name with no explicit path, allowing the web view fallback.
        return loadApiConfig(apiName, isRemote, null, false, true);
    }

    private ConfigInfo loadApiConfig(String apiName, boolean isRemote, String path) {
        return loadApiConfig(apiName, isRemote, path, false, true);
    }

    private ConfigInfo loadApiConfig(String apiName, boolean isRemote, String path,
            boolean fallbackToWebView) {
        // The fourth argument of this form is the fallback switch; reload stays false.
        return loadApiConfig(apiName, isRemote, path, false, fallbackToWebView);
    }

    /**
     * Builds the config path of an API (remote or from the assets) when none is
     * given and loads it, falling back to the web view if that fails.
     */
    private ConfigInfo loadApiConfig(String apiName, boolean isRemote, String path, boolean reload,
            boolean fallbackToWebView) {
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.loadApiConfig(" + apiName + ", " + isRemote + ", " + path + ")");
        // A path is built only when the caller gives none.
        if (path == null) {
            StringBuilder builder;
            String baseUrl;
            StringBuilder builder1;
            // Names without "&": remote uses the remote API folder for the name, or a fixed oMass
            // folder in debug mode. Local uses the assets' ohaApi/<name>/ folder and switches to
            // the remote folder when Config.html is not in the assets.
            if (!apiName.startsWith("&")) {
                boolean massSupported = OhaOptions.debugMode;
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
                    if (!PopupUtil.assetExists(context, assetConfig)) {
                        if (OhaOptions.debugMode && apiName.contains("oMass")) {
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
                if (!PopupUtil.assetExists(context, assetConfig) && !PopupUtil.assetExists(context, assetScript)) {
                    if (!OhaOptions.debugMode || !apiName.contains("oMass")) {
                        baseUrl = "http://www.vendor.example/OHA/OHA_API/" + apiName.substring(1) + "/";
                        if (OhaOptions.offlineMode) {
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
            com.syvimex.OHA.log.AppLog.debug("IsUrlTestMode cp5=" + OhaOptions.offlineMode);
            // Remote loads in offline mode add OhaOptions.testLabel as a last folder. Example:
            // remote folder ".../oBox/" becomes ".../oBox/<testLabel>/Config.html".
            path = (OhaOptions.offlineMode && isRemote ? baseUrl + OhaOptions.testLabel + "/" : baseUrl)
                    + "Config.html";
        }
        com.syvimex.OHA.log.AppLog.debug("OhaCtrl.loadApiConfig: before loadConfigNew, _path=" + path + ")");
        // loadConfigNew reads the config through OhaConfig. If it returns null and
        // fallbackToWebView is set, the same path is loaded in the web view.
        ConfigInfo holder = loadConfigNew(path, reload);
        if (holder == null && fallbackToWebView) {
            com.syvimex.OHA.log.AppLog.warn("OhaCtrl.loadApiConfig: loadConfigNew return null(404 error), run LoadConfigUrl("
                    + path + ")");
            return LoadConfigUrl(path);
        }
        com.syvimex.OHA.log.AppLog.debug(holder == null ? "OhaCtrl.loadApiConfig:  loadConfigNew, UiUpdateMode _ret =null)"
                : "OhaCtrl.loadApiConfig:  loadConfigNew, UiUpdateMode=" + holder.updateMode + ")");
        return holder;
    }

    private ConfigInfo loadConfigNew() {
        // Uses the config file URL that OhaConfig derives from ConfigUrl.
        return loadConfigNew(OhaConfig.getNewConfigUrl(ConfigUrl));
    }

    private ConfigInfo loadConfigNew(String path) {
        return loadConfigNew(path, false);
    }

    private ConfigInfo loadConfigNew(String configName, boolean reload) {
        AppLog.info("OhaCtrl.loadConfigNew(" + configName + ")");
        // When AppConfig.configLoadEnabled is off this always returns null, so every caller falls
        // back to the web view.
        if (AppConfig.configLoadEnabled) {
            AppLog.info("OhaCtrl.loadConfigNew(cp0)");
            return new OhaConfig(context, configName, "config.js").loadConfigNew(configName, reload);
        }
        return null;
    }

    // Runs the JS command on its own thread and waits until it signals or the timeout expires
    private void startJsCmd(final String cmdName) {
        // jsCmdStr is a field, and the thread started below reads it.
        jsCmdStr = cmdName;
        // A new zero-permit semaphore per query; runCfgUrlCmd releases it when the page answers.
        jsFuncSemaphore = new Semaphore(0);
        // runJavaCmd only posts the script to the main thread, so this thread ends at once. The
        // answer arrives later through shouldOverrideUrlLoading.
        jsCmdThread = new Thread(new Runnable() {
            public void run() {
                AppLog.info("startJsCmd start jsCmdStr=" + jsCmdStr);
                runJavaCmd(jsCmdStr, new String[0]);
            }
        });
        jsCmdThread.start();

        final Timer jsTimer = new Timer();
        // Five seconds normally and thirty in map mode. On expiry the semaphore is released and
        // the query thread is interrupted, so the caller resumes with the answer field unchanged.
        int timeout = 5000;
        if (AppConfig.mapModeEnabled)
            timeout = 30000;
        jsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                jsFuncSemaphore.release();
                jsCmdThread.interrupt();
            }
        }, timeout);
        try {
            // Blocks the caller. The answer is delivered on the main thread, so this must not be
            // called there.
            jsFuncSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The timer is cancelled so an answered query is not followed by a second release.
        jsTimer.cancel();
        jsTimer.purge();

    }
    /**
     * 取得可顯示的ModelName.
     *
     * @return the ModelName
     * @throws Exception if the model cannot be read
     */
    public String[] GetModel() throws Exception {
        // Cleared so a missing answer can be told from an earlier one; the "model" answer replaces
        // it with two URL-decoded fields.
        ModelName = null;
        startJsCmd("OHA_GetModel");
        // A first field of "undefined" means the page had no model to report.
        if (ModelName[0].compareTo("undefined") == 0)
            throw (new Exception("Error!Model can not be read!!"));
        return ModelName;
    }

    /**
     * Downloads a small test image into the root download folder under the name "temp"; a failed
     * download throws to the caller.
     */
    void CheckNetWorkWeak() throws Exception {
        String testUrl = "http://www.vendor.example/OHA/temp.png";
        String tempDest = "";
        String tempFile = "temp";
        DownLoadFileToDir(testUrl, tempDest, tempFile, false);
    }

    public void DownLoadFileToDir(String url, String FileDirName, String filePathName, boolean useTempName) throws Exception {
        // Passes all four arguments unchanged to OhaDownloader.downloadFile.
        _ohaUrlDownload.downloadFile(url, FileDirName, filePathName, useTempName);
    }

    public void DownloadHomeBlockIcon(String deviceAddress) {
    }

    /**
     * Fetches a page's icon into the page's icon folder, replacing what was there. The URL used is
     * lnkUrl passed through NetLoader.ensureTrailingSlash plus "img/icon.png"; imgDirUrl and
     * iconUrl are only logged.
     */
    public void DownloadIconNew(int currentPos, String lnkUrl, boolean useNewDir) throws Exception {
        File iconFile;
        String imgDirUrl = lnkUrl.substring(0, lnkUrl.lastIndexOf("/")) + OhaOptions.imgDirName;
        String iconUrl = imgDirUrl + "/icon.png";
        if (AppConfig.verboseLogging) Log.i("TENS", "DownloadIconNew cp0.0 _iconUrl=" + iconUrl);
        String strUrl =NetLoader.ensureTrailingSlash(lnkUrl)+ "img/icon.png";
        if (AppConfig.verboseLogging) Log.i("TENS", "DownloadIconNew cp0.1 _iconUrl=" + strUrl);
        // A timestamp query is added under the same rules as in LoadConfigUrl, so a cached icon is
        // not reused.
        if (AppConfig.addTimestamp) {
            if (strUrl.indexOf("android_asset") == -1 && strUrl.indexOf(AppConfig.serverHost) == -1
                    && strUrl.indexOf(AppConfig.companyHost) == -1) {
                strUrl = strUrl + AppConfig.queryPrefix + System.currentTimeMillis();
                AppLog.info("OhaCtrl.DownloadIconNew cp2(" + strUrl + ")");
            }
        }
        File filesDir = context.getFilesDir();
        String iconDir;
        // useNewDir picks the new-version folder instead of the current one; the PageLoader
        // callback in initView passes true.
        if (useNewDir)
            iconDir = getDirName(currentPos) + OhaOptions.newDirName + OhaOptions.imgDirName;
        else
            iconDir = getDirName(currentPos) + OhaOptions.curDirName + OhaOptions.imgDirName;
        iconFile = new File(filesDir, iconDir);
        // Any existing icon folder is removed before the download.
        if (iconFile.exists())
            removeDir(iconFile);
        if (AppConfig.verboseLogging) Log.i("TENS", "DownloadIconNew cp0");
        DownLoadFileToDir(strUrl, iconDir, "icon.png", false);
        if (AppConfig.verboseLogging) Log.i("TENS", "DownloadIconNew cp1");
    }

    public int GetHaveBdDeviceSize() {
        return ohaApi.countType1Devices();
    }

    public boolean GetIsHaveConnectBluetoothDev() {
        // Any exception from ohaApi counts as no connected device.
        try {
            return ohaApi.isPollingEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
        }
    }

    /**
     * Loads the remote config for the page at list position pageIdx without web view fallback and
     * copies its model fields into the record. Returns null on any failure, including an empty
     * version; the version comparison below is only logged.
     */
    public ConfigInfo GetNetVersion(int pageIdx, String oldTok, String configPath,
            boolean isController) {
        AppLog.info("OhaCtrl.checkUpdateVersion(" + pageIdx + "," + oldTok + "," + configPath + "," + isController + ") start");
        AppLog.info("OhaCtrl.checkUpdateVersion bNetWorkStatus=" + checkNetwork() + ";bIsoha_controller_on="
                + isController);
        ConfigInfo resultObj = null;
        try {
            String strA = "";
            // Both branches take the part of oldTok before the first colon as the API name.
            // Example: "&oBox:2" gives "&oBox".
            if (isController && ((!configPath.startsWith("http://www.vendor.example/OHA/OHA_API")) || (configPath.indexOf("/Test") != -1))) {
                AppLog.info("OhaCtrl.checkNewApiR cp0");
                strA = oldTok.split(":")[0];
            }
            else {
                AppLog.info("OhaCtrl.checkNewApiR cp2");
                strA = oldTok.split(":")[0];
            }
            resultObj = loadApiConfig(strA, true, configPath, false);
            if (resultObj == null) {
                throw (new Exception("checkUpdateVersion Page cannot be loaded.."));
            }

            RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkUpdateVersion Version=" + resultObj.version, true);
            String Version = "";
            ItemRecord _page = pageList.get(pageIdx);
            // The record keeps the full token as its model name and takes the config's page name.
            _page.checksum = oldTok;
            _page.version = resultObj.models[1];
            Version = resultObj.version;
            String _lastVersion = pageList.get(pageIdx).title;
            // Enabled shared-API pages compare against curApiVer instead of their own version.
            if ((!AppConfig.lockApiVersion) && pageList.get(pageIdx).checksum.startsWith("&") && (isController)) {
                _lastVersion =curApiVer;
            }
            AppLog.info("OhaCtrl.checkNewApiR _lastVersion=" + _lastVersion + ", current Version:"
                        + Version + ";update mode=" + resultObj.updateMode);
            RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkNewApiR_lastVersion=" + _lastVersion
                        + ", NetVersion:" + Version, true);
            if (Version.length() > 0) {
                AppLog.info("OhaCtrl.checkNewApiR _lastVersion!=0 ");
            }
            else
                throw (new Exception("checkUpdateVersion Page cannot be loaded.."));
        } catch (Exception e) {
            e.printStackTrace();
            resultObj = null;
        }
        return resultObj;
    }

    private void loadPageByAsset(String serCnfgPage, String softPath,final String cacheName) {
        // Defaults isController to false.
        loadPageByAsset(serCnfgPage, softPath, cacheName, false);
    }

    private void loadPageByAsset(String serCnfgPage, String softPath,final String cacheName, boolean isController) {
        // Starts PageLoadRunnable on a new thread. The three strings reach it as model name,
        // config URL and software URL in that order, whatever these parameter names say, and
        // isController becomes its autoUpdate flag.
        Thread t = new Thread(new PageLoadRunnable(serCnfgPage, softPath,cacheName, isController));
        t.start();
    }

    /**
     * Deletes a file or folder tree depth first. Returns false if path did not exist, and
     * otherwise whether the top entry was deleted.
     */
    private boolean removeDir(File path) {
        if (!path.exists())
            return false;
        if (path.isDirectory()) {
            for (File child : path.listFiles())
                removeDir(child);
        }
        return path.delete();
    }

    /**
     * Creates a page record from the config at AppConfig.flagStringF0 and the given URLs,
     * announces it, copies the bundled html/default folder into its cache and saves the table.
     * Returns the new list position, or on failure the current pageIdx, which is -1 after a
     * rollback. Must run off the main thread because setDeviceReady refuses the main thread.
     */
    public int AddAsssetPage(int pageIdx, String assetPath, String serCnfgPage, String softPath, boolean isController,
            String page_name) {
        ItemRecord _page = null;
        boolean bIsoha_controller_on = false;
        AppLog.info("AddAsssetPage.run() start:configUrl=" + serCnfgPage);
        AppLog.info("AddAsssetPage.run() start:_softUrl=" + softPath);

        bIsoha_controller_on = isController;

        try {
            String pageName = "";
            AppLog.info("OhaCtrl.AddAsssetPage: 0 mbIsoha_controller_on(" + bIsoha_controller_on + ")");
            // The config is read from AppConfig.flagStringF0, not from serCnfgPage.
            ConfigInfo resultObj = loadConfigNew(AppConfig.flagStringF0);
            if (resultObj == null
                    || resultObj.titles == null) {
                AppLog.error("OhaCtrl.AddAsssetPage:  2(" + serCnfgPage + ")");
            }
            if (resultObj == null) {
                Log.e("TENS", "Config load error!!");
                return -1;
            }
            // pageName holds the config version ("0" when missing), which becomes the record's
            // version.
            pageName = resultObj.version != null ? resultObj.version : "0";
            _page = new ItemRecord();
            _page.path = serCnfgPage;
            _page.url = softPath;
            if (resultObj.titles == null) {
                AppLog.warn("_cHolder.TitleArray=null");
                _page.note = "Title";
                _page.extra = "Subtitle";
            } else {
                _page.note = resultObj.titles[0];
                _page.extra = resultObj.titles[1];
            }

            // Model name comes from the plugged device if one is attached, else from the config's
            // first model, else the placeholder "ModelName".
            _page.checksum = (HW_ModelName == null) ? (resultObj.models!= null ? resultObj.models[0] : "ModelName") : HW_ModelName;
            _page.version = (resultObj.models!= null ? resultObj.models[1] : "PageName");
            _page.enabled = bIsoha_controller_on;
            // A free page id, from which the folder name OhaPage_<id> follows.
            _page.index = getNewPageIdx();
            if (AppConfig.verboseLogging) Log.d("TENS", "OhaCtrl.AddAsssetPage _page.PageIdx = " + _page.index);
            pageList.add(_page);

            // From here on pageIdx is non-negative unless the page is taken out again below, so a
            // later failure returns this index and does not call onFailure.
            pageIdx = pageList.size() - 1;

            String _version = null;
            String _lastVersion;
            _version = pageName;
            _lastVersion = pageList.get(pageIdx).title;
            AppLog.info("OhaCtrl.checkConfigR: LoadConfigUrl cp1 _lastVersion" + _lastVersion + ";_version"
                    + _version);
            if (_lastVersion != null) {
                if (_lastVersion.length() == 0) {
                    _page.title = _version;
                    AppLog.info("OhaCtrl.checkConfigR: LoadConfigUrl cp2 _lastVersion" + _version
                            + ";_version" + _version);
                }
            }
            // Whatever the checks above found, the version ends as the config's.
            _page.title = _version;
            try {
                ohaLoadIntf.onFlag(pageIdx, false);
                // Sends each device to the page; this throws when run on the main thread.
                setDeviceReady(pageIdx);
                verMgr.createUiJson(_page, true);
            } catch (Exception e) {
                // the page could not be set up, so it is taken out of the list again
                pageList.remove(pageIdx);
                pageIdx = -1;
                throw e;
            }
            String strUrlPath = PopupUtil.getUrlFolder(AppConfig.mapNamespaceUrl);
            AppLog.info("AddAsssetPage strUrlPath=" + strUrlPath);
            // the page cache names a folder by host alone, without a port
            strUrlPath = strUrlPath.replace("http://", "").replaceFirst(":\\d+/", "/");
            // Cache folder of the page: files/OhaPage_<id><curCacheDir>/<host and path>. Example:
            // a folder URL host:8080/maps/ lands in .../host/maps/.
            File _filePath = new File(this.context.getFilesDir(), "OhaPage_" + _page.index
                    + OhaOptions.curCacheDir + "/" + strUrlPath);
            AppLog.info("AddAsssetPage strUrlPath=" + _filePath.getAbsolutePath());

            // Fills that folder from the bundled html/default assets.
            new FileUtil(this.context).copyAssetDirectory("html/default", _filePath.getAbsolutePath());
            pageList.set(pageIdx, _page);
            if (resultObj != null) {
                _page.note = resultObj.titles[0];
                _page.extra = resultObj.titles[1];
                AppLog.info("OhaCtrl.checkConfigR: _page.Title=" + _page.note + ";Subtitle="
                        + _page.extra);
                try {
                    AppLog.info("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew start cp0");
                    // The icon is fetched only when none can be loaded yet.
                    if (getIconDrawable(_page.index) == null) {
                        DownloadIconNew(_page.index, serCnfgPage, false);
                    }
                } catch (Exception e) {
                    AppLog.warn("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew  cp0 fail");
                }
                ohaLoadIntf.onStart();
            }
            SavePageTable();
            return pageIdx;
        } catch (InterruptedException e) {
            // An interruption gets its own message, and SoftwareUrl is set so onFailure can name
            // the page.
            threadException = new Exception("Page load is interrupted!!");
            e.printStackTrace();
            SoftwareUrl = softPath;
            AppLog.info("ohaLoadIntf.LoadPageResult fail cp1");
            // onFailure is only reported to callers that passed a negative pageIdx and failed before
            // the page was added or after it was taken out again.
            if (pageIdx < 0)
                ohaLoadIntf.onFailure(SoftwareUrl, false, threadException);
        } catch (Exception e) {
            e.printStackTrace();
            if (AppConfig.verboseLogging) Log.e("TENS", "checkConfigR exception(" + e.getMessage() + ")");
            // Any other failure is reported with a general message; see the rule above on when
            // onFailure is sent.
            threadException = new Exception("Page load is failed!!");
            AppLog.info("ohaLoadIntf.LoadPageResult fail cp2");
            if (pageIdx < 0)
                ohaLoadIntf.onFailure(SoftwareUrl, false, threadException);
        }
        return pageIdx;
    }

    /**
     * For the page at list position pageIdx, when it is not selected, reports progress for each
     * device whose model equals the page's model name and whose modified flag is set, passing the
     * device id. A selected page reports nothing.
     */
    private void setPageLock(int pageIdx) {
        ItemRecord _page = pageList.get(pageIdx);
        String addr = _page.checksum;
        boolean enable = _page.selected;

        if (!enable) {
            for (int m = 0; m < ohaApi.getDevices().size(); m++) {
                ParamList dev = ohaApi.getDevices().get(m);
                if ((dev.command.compareTo(addr) == 0)) {
                    if (dev.modified)
                        ohaWebInterface.onPageProgress(pageIdx, dev.maxValue);
                }
            }
        }
    }

    /**
     * Shows an error dialog whose only button just closes it; must be called on the main thread.
     */
    private void showErrPopup(String msgTitle, String msgBody) {
        if (AppConfig.verboseLogging) Log.i("TENS", "OhaCtrl.showErrPopup()");

        new AlertDialog.Builder(context).setIcon(R.drawable.error).setTitle(msgTitle).setMessage(msgBody)
                .setNeutralButton(R.string.backMsg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Saves the page table when the controller shuts down.
     */
    private void stop() {
        Log.i(OhaOptions.logTag, "OhaApi.stop()");
        SavePageTable();
    }

    /**
     * Exercises verMgr on the page at list position pageIdx and logs the first mismatch it finds.
     * It changes stored state: the current UI ends unlocked, the fourth UI is locked, every UI
     * after it is removed, and the original current UI is selected again at the end.
     */
    private void testUiVersion(int pageIdx) {
        AppLog.info("OhaCtrl.testUiVersion(" + pageIdx	+ ") start");

        int _pageId = getPageId(pageIdx);
        ItemRecord _page = pageList.get(pageIdx);
        ArrayList<VersionInfo> list = verMgr.listUiInfos(_page);

        AppLog.info("OhaCtrl.testUiVersion cp, before check UI number, _pageId=" + _pageId);
        try {
            boolean result;
            String KeyCur=null;
            String KeyPre0=null;

            // The current lock must start off. It is switched on and then off again, and each step
            // is checked.
            result=verMgr.isCurrentLocked(_page);
            if (result)
                throw(new Exception("Current UI is Locked"));
            verMgr.setCurrentLock(_page,true);
            result=verMgr.isCurrentLocked(_page);
            if (!result)
                throw(new Exception("Error!! Current UI is not set as Locked"));
            verMgr.setCurrentLock(_page,false);
            result=verMgr.isCurrentLocked(_page);
            if (result)
                throw(new Exception("Error!! Current UI is set as Locked"));

            int uiNoMax=3;
            AppLog.info("testUiVersion cp 1, list.size()=" + list.size() + ", uiNoMax=" + uiNoMax);
            // With more than three UIs, index 3 is locked and all others unlocked. The removals
            // below must then fail for index 3 and succeed for every later index.
            if (list.size() > uiNoMax) {
                AppLog.info("testUiVersion cp 1a, UI No.(" + list.size() + ") large then " +  uiNoMax);
                for (int i=0; i<list.size(); i++) {
                    result = verMgr.isUiLocked(_page,list.get(i).oldVersion);
                    AppLog.info("UI with index:" + i + " is Locked? " + result );
                    if (i==uiNoMax) {
                        AppLog.info("Set UI(" + i + ") as Lock,  key=" + list.get(i).oldVersion);
                        verMgr.setUiLock(_page, list.get(i).oldVersion,true);
                        result = verMgr.isUiLocked(_page,list.get(i).oldVersion);
                        if (!result)
                            throw (new Exception("UI with index:" + i + " set lock is fail"));
                        AppLog.info("Set UI(" + i + ") as Lock,  key=" + list.get(i).oldVersion + ", OK");
                    }
                    else  {
                        AppLog.info("Set UI(" + i + ") as Unlock,  key=" + list.get(i).oldVersion);
                        verMgr.setUiLock(_page, list.get(i).oldVersion, false);
                        result = verMgr.isUiLocked(_page, list.get(i).oldVersion);
                        if (result)
                            throw (new Exception("UI with index:" + i + " set unlock is fail"));
                        AppLog.info("Set UI(" + i + ") as Unlock,  key=" + list.get(i).oldVersion + ", OK");
                    }
                }
                AppLog.info("testUiVersion cp 1b");
                for (int i=uiNoMax; i<list.size(); i++) {
                    if (i==uiNoMax) {
                        result = verMgr.isUiLocked(_page, list.get(i).oldVersion);
                        if (!result)
                            throw (new Exception("The last UI must be locked!!"));
                        AppLog.info("Remove UI(" + i + ") with key=" + list.get(i).oldVersion);
                        result = verMgr.removeUi(_page, list.get(i).oldVersion);
                        if (result)
                            throw (new Exception("The last UI(" + i + "/" + list.size() + ") must be locked, but it is removed!! key=" + list.get(i).oldVersion));
                    }
                    else {
                        result = verMgr.isUiLocked(_page, list.get(i).oldVersion);
                        if (result)
                            throw (new Exception("The UI(" + i + "/" + list.size() + ") must not locked!! key=" + list.get(i).oldVersion));
                        AppLog.info("Remove UI(" + i + ") with key=" + list.get(i).oldVersion);
                        result = verMgr.removeUi(_page, list.get(i).oldVersion);
                        if (!result)
                            throw (new Exception("The UI is not locked, but it can't be removed!!"));
                    }
                    AppLog.info("removeUI(" + _pageId + ", " + list.get(i).oldVersion + ") return " + result);
                }
            }
            AppLog.info("testUiVersion cp 2");
            list = (ArrayList<VersionInfo>) verMgr.listUiInfos(_page);
            // Makes the first listed UI current and checks that the old current is now found by
            // its key. It then switches back and checks the reverse.
            KeyPre0=list.get(0).oldVersion;
            {
                KeyCur=verMgr.getUiInfo(_page).oldVersion;
                AppLog.info("testUiVersion cp 2a, before setUiVersion, KeyCur=" + KeyCur + ", KeyPre0=" + KeyPre0);
            }
            verMgr.setUiVersion2(_page, KeyPre0);
            {
                String _KeyCur=verMgr.getUiInfo(_page).oldVersion;
                String _KeyPre=verMgr.getUiInfoByDate(_page,KeyCur).oldVersion;
                AppLog.info("testUiVersion cp 2b, after setUiVersion, KeyCur=" + _KeyCur + ", Key for previous CUR=" + _KeyPre);
                if (_KeyCur.compareTo(KeyPre0)!=0)
                    throw( new Exception("Error!!Current updateTime(" + _KeyCur	+ ") is not equal prev0 updateTime(" + KeyPre0 + ")"));
                if (_KeyPre.compareTo(KeyCur)!=0)
                    throw( new Exception("Error!!Prev updateTime(" + _KeyPre	+ ") is not equal to prev Cur updateTime(" + KeyCur + ")"));
                AppLog.info("testUiVersion cp 3, before setUiVersion, from current key=" + _KeyCur + " to previous CUR key=" + KeyCur);
            }

            verMgr.setUiVersion2(_page, KeyCur);
            String _KeyCur=verMgr.getUiInfo(_page).oldVersion;
            String _KeyPre=verMgr.getUiInfoByDate(_page,KeyPre0).oldVersion;
            AppLog.info("testUiVersion cp 3a, after setUiVersion, KeyCur=" + _KeyCur + ", Key for previous CUR=" + _KeyPre);
            if (_KeyCur.compareTo(KeyCur)!=0) {
                AppLog.warn("Error!!Current updateTime(" + _KeyCur + " is not equal to prev Cur updateTime(" + KeyCur);
                throw( new Exception("Error!!Current updateTime(" + _KeyCur + " is not equal to prev Cur updateTime(" + KeyCur));
            }
            if (_KeyPre.compareTo(KeyPre0)!=0) {
                AppLog.warn("Error!!Prev updateTime(" + _KeyPre + " is not equal to prev0 updateTime(" + KeyPre0);
                throw( new Exception("Error!!Prev updateTime(" + _KeyPre + " is not equal to prev0 updateTime(" + KeyPre0));
            }
            AppLog.info("testUiVersion OK");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a PNG at quality 100 to <page folder><curDirName>/img/icon.png, using
     * pageId as the folder id. The folder must already exist, and a write error is only logged.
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

    public void SetOhaBleInterface(BluetoothCallback mOhaBleInterface) {
        this.mOhaBleInterface = mOhaBleInterface;
    }

    public String GetPageTable() {
        // Returns the saved table string, not the in-memory list, and the fixed text "pagelsit
        // null" when the list has not been built.
        if(pageList != null){
            return pref.getString("OHAPageTable", null);
        }
        return "pagelsit null";
    }

    public String GetUrlRoot(String strUrl) {
        // Drops the last path segment. Example: "a/b/c.html" gives "a/b"; a string with no slash
        // throws.
        return strUrl.substring(0, strUrl.lastIndexOf("/"));
    }

    public void LoadPageByZipFile(String strUrl) {
        // Uses "/default.html" inside the archive as the software page.
        LoadPageByZipFile(strUrl, "/default.html");
    }


    public void LoadPageByZipFile(String strUrl, String softUrl) {
        // Example: "/x/y/page.zip" splits into the folder "/x/y" and the archive "page.zip".
        int idx = strUrl.lastIndexOf("/");
        String strPath = strUrl.substring(0, idx);
        String strZipName = strUrl.substring(idx + 1);
        String unzipDir = _ohaUrlDownload.resolvePath("unzip");
        File file = new File(unzipDir);
        // The unzip folder is emptied first so no files from an earlier archive remain.
        removeDir(file);
        _ohaUrlDownload.unzip2(strZipName, strPath, unzipDir);
        // ConfigUrl and SoftwareUrl must be set before the thread starts, because
        // rLoadConfigByZipFile reads them.
        ConfigUrl = "file://" + unzipDir + "/Config.html";
        SoftwareUrl = softUrl;
        new Thread(rLoadConfigByZipFile).start();
    }

    public void LoadPageByApp(int pageId) {
        if (com.syvimex.home.AppConfig.verboseLogging) {
            Log.i("TENS", "LoadPageByApp, start..._pageId = " + pageId);
        }
        // Negative ids are ignored; loading runs in LoadPageTask on its own thread.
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
        return pageList.size() > 0;
    }

    public void SimOhaPlug(int pageId, String scriptId) {
        ohaApi.onDeviceToggle(pageId, scriptId);
    }

    /**
     * Sets a page's enabled flag by page id. Turning it off rebuilds the config and software URLs
     * from the software URL and model name with controller mode off. The table is not saved here.
     */
    public void UpdateConfigOptions(int pageId, boolean enabled) {
        ItemRecord _holder = getPageHolder(pageId);
        if (_holder == null) {
            AppLog.info("OhaCtrl.UpdateConfigOptions _holder = null return");
            return;
        }
        if (_holder.enabled && !enabled) {
            AppLog.info("OhaCtrl.UpdateConfigOptions org ConfigUrl" + _holder.path);
            AppLog.info("OhaCtrl.UpdateConfigOptions org SoftwareUrl" + _holder.url);
            _holder.path = OhaConfig.getConfigHtmlUrl(_holder.url, _holder.checksum, false);
            _holder.url = OhaConfig.getDefaultHtmlUrl(_holder.url, _holder.checksum, false);
            AppLog.info("OhaCtrl.UpdateConfigOptions updatedone ConfigUrl" + _holder.path);
            AppLog.info("OhaCtrl.UpdateConfigOptions updatedone SoftwareUrl" + _holder.url);
        }
        _holder.enabled = enabled;
    }

    public String[] GetTitle() throws Exception {
        String[] _title;
        _title = new String[2];
        // Both are preset to "undefined" so an unanswered or timed-out query is caught below.
        SwTitle = "undefined";
        SwSubtitle = "undefined";
        AppLog.info("GetTitle start");
        // Blocks until the "title" answer fills SwTitle and SwSubtitle, or until the timeout.
        startJsCmd("OHA_GetTitle");
        _title[0] = SwTitle;
        _title[1] = SwSubtitle;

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
        SoftwareVersion = null;
        startJsCmd("OHA_GetVersion");

        // A value still null means the page never answered the version query.
        if (SoftwareVersion == null) {
            throw new Exception("Error!!Version can not be read!!");
        }

        return SoftwareVersion;
    }

    /**
     * Reads a custom command result from a page's device and returns it as colon-separated hex.
     * Example: bytes 0x0A, 0xFF, 0x01 give "a:ff:1". The & 0xFF turns a negative byte into 0 to
     * 255, and no leading zero is added.
     */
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
            sRet += Integer.toHexString(bRet[i] & 0xFF);
        }

        return sRet;

    }

    public void OHA_CMDW(int pageId, byte[] bvaule) throws Exception {
        ohaApi.sendCustomCmd(pageId, bvaule);
    }

    public void RecordDevInfo(int iCon, String strTitle, String strUrl, boolean bBackcheck) {
        // Defaults are bRecord_un true and bTop false; every form ends in
        // ohaApi.notifyDeviceEvent.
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

    /**
     * Applies the record device to the stored page it matches. It rotates the page's cache through
     * UpdatePageCache, reports onStatus with the second flag set, saves the table, and reports
     * every device and the page lock. Returns the list position and throws for an unknown page;
     * must run off the main thread.
     */
    public int UpdatePage(ItemRecord device) throws Exception {
        String str_ver = device.title;
        String _chkt = device.checksum;
        String _softUrl = device.url;
        String _configUrl = device.path;

        AppLog.info("OhaCtrl.UpdatePage start, version=" + str_ver + _chkt + ";_softUrl=" + _softUrl + ";_configUrl=" + _configUrl);

        int iIndex = -1;


        // Models starting with "&" are matched on model, software URL and config URL; others only
        // on the exact config URL.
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

        try {
            // UpdatePageCache looks the page up again and copies the fields before rotating
            // folders.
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


    /**
     * Same steps as UpdatePage(ItemRecord), with the fields passed one by one. It also moves
     * curApiVer to str_ver for an enabled shared-API page unless the API version is locked.
     */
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

            // Turns the list position into a page id and back into the record; a position past the
            // end gives null.
            ItemRecord _holder = getPageHolder(getPageIdByList(iIndex));
            if(!com.syvimex.home.AppConfig.lockApiVersion && _chkt.startsWith("&") && _holder != null && _holder.enabled){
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

    /**
     * Takes the version and titles from info instead of from device. Unlike UpdatePageCache, it
     * always moves the current cache to the previous slot, and moves the new cache in only when it
     * exists. A failure also dismisses the update dialog and the progress popup.
     */
    public int UpdatePageByeNet(ItemRecord device, ConfigInfo info) throws Exception {
        String _chkt = device.checksum;
        String str_ver = device.version;
        String _configUrl = device.path;
        String _softUrl = device.url;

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

        // The values being replaced are stored first so backToPrev can restore them.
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
            // Enabled shared-API pages use the global cache folders; every other page uses its own
            // OhaPage_<id> folders.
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
            // The previous copy goes under verMgr's UI root, named prevDirName + "_" + the current
            // UI's oldVersion key.
            File _pagePreFile = new File(verMgr.getUiRootDir(_page), OhaOptions.prevDirName + "_" + version.oldVersion);


            // An older copy with the same key is removed so the rename can take the name.
            if (_pagePreFile.exists()) {
                removeDir(_pagePreFile);
            }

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
            if (_dialog_update_page != null) {
                _dialog_update_page.dismissDialog();
            }
            PopupUtil.dismissProgress();
            throw e;
        }
    }


    /**
     * Copies version, titles and config path from device into the matching stored page. If a new
     * cache folder exists, it moves the current folder to the previous slot and the new one into
     * current. Saves the table and returns the list position, throws for an unknown page, and
     * reports nothing to the page.
     */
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

        // The old version and titles go to the Prev* preferences before anything changes.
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


            // With no new folder, only the record fields change and the folders stay as they are.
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

    /**
     * String form of UpdatePageCache with the same steps; UpdatePage passes the page name in the
     * reserved position.
     */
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

    /**
     * For an enabled shared-API page (model starting with "&") the shared curApiVer is the
     * version; otherwise the title field is. Returns null for an unknown page id.
     */
    public String getPageVersion(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        if ((page.checksum.startsWith("&")) && page.enabled)
            return curApiVer;
        return page.title;
    }

    /**
     * The subtitle is kept in the record's extra field.
     */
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

    /**
     * The config URL is the record's path field.
     */
    public String getConfigUrl(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        return page.path;
    }

    /**
     * Takes a list position: a negative one gives null, and one past the end throws.
     */
    public String getConfigUrlByIdx(int pageIndex)
    {
        ItemRecord page;
        if (pageIndex<0) return null;
        page = pageList.get(pageIndex);
        return page.path;
    }

    /**
     * The software URL is the record's url field.
     */
    public String getSoftwareUrl(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        return page.url;
    }

    /**
     * The model name is kept in the checksum field.
     */
    public String getModelName(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        return page.checksum;
    }

    /**
     * The title is kept in the note field.
     */
    public String getTitle(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        return page.note;
    }


    /**
     * The page name is kept in the version field; the version itself is in title.
     */
    public String getPageName(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        return page.version;
    }

    /**
     * The expanded short link that LoadBgWebViewFunction caches is kept in mimeType.
     */
    public String getLongUrl(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return null;
        return page.mimeType;
    }

    /**
     * Returns false for an unknown page id.
     */
    public boolean getIsEnableApiUi(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return false;
        return page.enabled;
    }

    /**
     * Returns the live list, not a copy; callers' changes reach the saved table on the next save.
     */
    public ArrayList<ItemRecord> getPageList()
    {
        return this.pageList;
    }

    /**
     * Converts a page id into a list position, or -1 when absent.
     */
    public int getPageIdxByPageId(int pageId)
    {
        for(int i = 0;i< pageList.size();i++)
        {
            if (pageList.get(i).index == pageId)
                return i;
        }
        return -1;
    }


    /**
     * Matches the software URL ignoring case.
     */
    public int getPageIdxBySoftUrl(String softUrl)
    {
        for(int i = 0;i< pageList.size();i++)
        {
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


    /**
     * Converts a list position into a page id; a position past the end throws from pageList.get.
     */
    public int getPageId(int pageIdx)
    {
        ItemRecord item = pageList.get(pageIdx);
        return (item==null) ? -1 : item.index;
    }

    /**
     * Returns -1 for a position at or past the end; a negative position throws.
     */
    public int getPageIdByList(int listIndex)
    {
        if(listIndex < pageList.size())
            return pageList.get(listIndex).index;
        else
            return -1;
    }

    /**
     * Finds the first page whose model name and page name equal modelName[0] and modelName[1];
     * pages with no model name are skipped.
     */
    public int getPageByModel(String[] modelName)
    {
        ItemRecord page;
        for(int i=0; i<pageList.size(); i++) {
            page = pageList.get(i);
            if (page.checksum!=null) {
                int checksumOrder = page.checksum.compareTo(modelName[0]);
                int versionOrder = page.version.compareTo(modelName[1]);
                if(checksumOrder==0 && versionOrder==0) return i;
            }
        }
        return -1;
    }

    /**
     * Swaps a page's previous stored UI back in by page id. The current cache moves to the next
     * slot and the previous one becomes current; the Prev* preferences become the record's version
     * and titles, and the replaced values go to Next*. Returns false when there is no previous
     * folder, throws for an unknown id or missing preferences, and does not save the table.
     */
    public boolean backToPrev(int pageId) throws Exception
    {
        int idx;
        File cacheFolder, oldCache;
        oldCache = new File(context.getFilesDir(), "OhaPage_"+pageId + OhaOptions.prevDirName);
        // An update (UpdatePageCache) keeps the version it replaced as Prev_<date>, newest first.
        ItemRecord holder = getPageHolder(pageId);
        // When the plain previous folder is missing, the Prev_ folder of the first listed UI is
        // used.
        if(!oldCache.exists() && holder != null && verMgr.listUiInfos(holder).size() > 0)
            oldCache = new File(context.getFilesDir(), "OhaPage_"+pageId + OhaOptions.prevDirName + "_" + verMgr.listUiInfos(holder).get(0).oldVersion);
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
        // These checks run before any preference or folder is touched.
        if(verStr==null) throw new Exception("Previous Version does not exist");
        if(title==null || fname==null) throw new Exception("Previous Title/Subtitle does not exist");
        //remove preference
        pref_edit.remove("PrevVer");
        // Storing null clears these keys.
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
        // The parent folder is created so the rename has somewhere to go.
        newCache.getParentFile().mkdirs();
        // Order matters: current must move out before previous can take its name.
        cacheFolder.renameTo(newCache);
        oldCache.renameTo(cacheFolder);
        return true;
    }

    /**
     * Mirror of backToPrev: the next folder becomes current, current becomes previous, and the
     * Next* and Prev* preferences swap the same way. Returns false when there is no next folder.
     */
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
        pref_edit.remove("NextVer");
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
        cacheFolder.renameTo(prevCache);
        oldCache.renameTo(cacheFolder);
        return true;
    }

    /**
     * For shared-API pages, builds the Config.html URL from the model name before the colon,
     * without the "&". It goes under the remote API root when the global cache exists and under
     * the assets' ohaApi folder otherwise; example: "&oBox:2" gives .../oBox/Config.html. Other
     * pages return their stored config path, and an unknown id gives null.
     */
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

            relativeUrl = page.checksum.split(":")[0].substring(1);
            _configUrl = _coreUrl + File.separator + relativeUrl +File.separator+ "Config.html";
            AppLog.debug(cp + "_configUrl="+_configUrl);
            return _configUrl;
        }

        return getPageHolder(pageId).path ;
    }


    /**
     * Moves a freshly downloaded icon from <page>/img/icon.png into
     * <page><curDirName>/img/icon.png, replacing any old one, then loads the moved file. Returns
     * null when no icon can be decoded.
     */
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

        // AppConfig.networkDisabled makes every check report offline.
        if(AppConfig.networkDisabled)
            return false;

        if(AppConfig.verboseLogging)
            Log.i("TENS", "checkNetwork start");

        // Only the active network's connected state is checked, not whether any server answers.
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

    /**
     * Devices are matched by id (maxValue): label holds the firmware version, hint the serial and
     * unit the UUID. Each lookup returns an empty string when no device matches.
     */
    public String getFwVersion(int devId) {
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
        // Same as getUuid, but a negative id returns empty at once.
        if(devId< 0) return "";
        for(int i=0; i<ohaApi.getDevices().size(); i++)
        {
            ParamList dev = ohaApi.getDevices().get(i);
            if(dev.maxValue==devId)
                return dev.unit;
        }
        return "";
    }

    /**
     * Unlike getIsEnableApiUi, an unknown page id gives true here.
     */
    public boolean getbIsShowApiView(int pageId)
    {
        ItemRecord page;
        page = getPageHolder(pageId);
        if(page == null) return true;
        return page.enabled;
    }

    /**
     * Checks whether the global current cache folder exists. The URL builders pick the remote API
     * root when it does and the bundled assets when it does not.
     */
    public boolean globalCacheExists()
    {
        String cacheName = OhaOptions.cacheDirName + OhaOptions.curDirName;
        return new File(context.getFilesDir(), cacheName).exists();
    }

    /**
     * Builds pageList first so ohaApi receives the loaded table, then creates ohaApi, wires its
     * listeners and creates the downloader.
     */
    void initOhaApi()
    {
        try {
            // Errors while reading the table are logged and setup continues.
            initPageTable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ohaApi = new OhaApi(context);
        // Device events are handled here first and then forwarded to ohaPlugListener.
        ohaApi.setDeviceListener(new CommandSink() {
            @Override
            public void onCode(int devId) {
                if (AppConfig.verboseLogging)
                    Log.i("TENS", "OhaCtrl.onDevPlugOut(" + devId + ")");
                String info = "API.OhaCtrl.onDevPlugOut(+" + devId + ")";
                OhaCtrl.this.RecordDevInfo(devId, "F_EVEN", info, true, false);
                int i = 0;
                // On plug-out the plug state is cleared, and the id is kept for the OHA_DevOff
                // message.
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
                        // Returns before ohaPlugListener.onCode, so listeners hear nothing while a
                        // device on the same board stays attached.
                        return;
                    }
                    AppLog.debug("OhaCtrl.bIsHaveSameBdDevice false");
                    // Detach messages go out from a new thread with 10 ms pauses, so this callback
                    // does not wait for them.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String[] args = new String[1];
                            try {
                                OhaCtrl.this.ohaWebInterface.onPageResources("OHA_Detached", new String[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Argument format: "D" plus the unplugged id, read from the field when
                            // the message is sent.
                            args[0] = "D" + OhaCtrl.this.curPlugOutDevId;
                            try {
                                OhaCtrl.this.ohaWebInterface.onPageResources("OHA_DevOff", args);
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
                // Reached after the detach thread has started, or when no device has that id.
                OhaCtrl.this.ohaPlugListener.onCode(devId);
            }

            @Override
            public void onText(int devId, String message) {
                String info = "API.OhaCtrl.DevCertificationError(+" + devId + ")" + message;
                OhaCtrl.this.RecordDevInfo(devId, "F_EVEN", info, true, false);
                OhaCtrl.this.ohaPlugListener.onText(devId, message);
            }

            @Override
            public void onFlag(int devIndex, boolean state) {
                // devIndex is a position in the device list.
                OhaCtrl.this.ohaApi.getDevices().get(devIndex).modified = state;
                OhaCtrl.this.ohaPlugListener.onFlag(devIndex, state);
            }

            @Override
            public void onDetail(int devId, String modelName, String version, String softwareUrl) {
                if (AppConfig.verboseLogging)
                    Log.i("TENS", "OhaCtrl.initOhaApi.onDevPlugIn start("
                            + (Looper.myLooper() == Looper.getMainLooper()) + ")");
                String info = "API.OhaCtrl.onDevPlugIn(" + devId + "," + modelName + ")" + version + ";" + softwareUrl;
                if (AppConfig.verboseLogging)
                    Log.i("TENS", info);
                OhaCtrl.this.RecordDevInfo(devId, "F_EVEN", info, true, false);
                // A plug-in wakes any LoadConfigUrl still waiting and stops its timer.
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
                while (!AppPreferences.initialTermsAgreed) {
                    // Polls every 100 ms, so this callback's thread stays blocked until the flag
                    // is set.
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
                    OhaCtrl.this.ohaPlugListener.onDetail(devId, modelName, version, softwareUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    OhaCtrl.this.RecordDevInfo(devId, "F_EX", "OHA API onDevPlugIn Exception:" + e.toString(), true, false);
                }
            }

            @Override
            public void onRequest(String modelName, String version, String configUrl, String attr1, String attr2,
                    String attr3) throws Exception {
                AppLog.debug("OhaCtrl.initOhaApi.OhaDeviceListener.SubDevPlugIn(" + modelName + ", " + version + ", "
                        + configUrl + ", " + attr1 + ", " + attr2 + ", " + attr3 + ")");
                String info = "API.OhaCtrl.OhaCtrl.SubDevPlugIn(+" + OhaCtrl.this.curPlugInDevId + "," + modelName + ")"
                        + configUrl + ";" + version;
                OhaCtrl.this.RecordDevInfo(OhaCtrl.this.curPlugInDevId, "F_EVEN", info, true, false);
                OhaCtrl.this.ohaPlugListener.onRequest(modelName, version, configUrl, attr1, attr2, attr3);
            }

            @Override
            public void onSend(String modelName, String version, String configUrl) throws Exception {
                AppLog.debug("OhaCtrl.initOhaApi.OhaDeviceListener.SubDevPlugOut(" + modelName + ", " + version + ", "
                        + configUrl + ")");
                String info = "API.OhaCtrl.SubDevPlugOut(+" + OhaCtrl.this.curPlugInDevId + "," + modelName + ")"
                        + configUrl + ";" + version;
                OhaCtrl.this.RecordDevInfo(OhaCtrl.this.curPlugInDevId, "F_EVEN", info, true, false);
                // Shared-API models get their config URL rebuilt the same way as in getUiConfigUrl
                // before the event is forwarded.
                if (modelName.startsWith("&")) {
                    String _coreUrl = OhaCtrl.this.globalCacheExists() ? "http://www.vendor.example/OHA/OHA_API"
                            : "file:///android_asset/ohaApi";
                    String relativeUrl = modelName.split(":")[0].substring(1);
                    configUrl = _coreUrl + File.separator + relativeUrl + File.separator + "Config.html";
                }
                OhaCtrl.this.ohaPlugListener.onSend(modelName, version, configUrl);
            }
        });
        // Page commands from the device layer go straight to the page interface.
        ohaApi.setCommandListener(new ArgsHandler() {
            @Override
            public void onArgs(String cmd, String[] args) {
                AppLog.debug("OhaCtrl jsCmd:" + cmd);
                OhaCtrl.this.ohaWebInterface.onPageResources(cmd, args);
            }
        });
        ohaApi.setAppInterface(ohaAppIntf);
        ohaApi.setApiInterface(ohaApiIntf);
        ohaApi.setOmassInterface(omassApiIntf);
        ohaApi.setPageList(pageList);
        // Created after initPageTable, so nothing that reads the table needs the downloader.
        _ohaUrlDownload = new OhaDownloader(context);
        ohaApi.setBleInterface(new BluetoothCallback() {
            @Override
            public void onStateChanged(boolean enabled) {
                // Forwarded without a null check, so SetOhaBleInterface must run before adapter
                // state events arrive.
                OhaCtrl.this.mOhaBleInterface.onStateChanged(enabled);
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


    /**
     * Order matters here: the handler and preferences must exist before initConfigWebView and
     * initOhaApi, because initPageTable reads the preferences and later code posts to the handler.
     */
    protected void initView()
    {
        OhaApiVersion = 1;
        // The context is cast to Activity to reach the content view.
        rootView = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
        progContentView = _inflater.inflate(R.layout.web_progress_dialog, null);
        // _h runs posted work on the main thread; toasts, dialogs and WebView calls from worker
        // threads go through it.
        _h = new Handler(Looper.getMainLooper());
        pref = context.getSharedPreferences("OHAPrefName", Context.MODE_PRIVATE);
        this.pref_edit = pref.edit();
        this._inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initConfigWebView();

        ohaLoadPageBg = new PageLoader(this.context);
        // PageLoader results: onResult downloads the icon into the new-version folder. onCallback
        // builds the new UI, passes the finished download to the load callback, moves curApiVer
        // for shared pages and wakes a waiting load thread; onClose only wakes that thread.
        ohaLoadPageBg.setCallback(new WebCallback() {
            @Override
            public void onResult(int downloadId, String newVer) throws Exception {
                DownloadIconNew(downloadId,newVer,true);
            }

            @Override
            public void onCallback(String newVer, ItemRecord _holder) {

                try {
                    try {
                        AppLog.info("OhaCtrl downloadOK()" + " Version=" + _holder.title + ";ConfigUrl" + _holder.path);
                        verMgr.createUi(_holder);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        AppLog.error("OhaCtrl downloadOK() Exception:"+ex.toString());
                    }
                    AppLog.info("OhaCtrl downloadOK() cp0 pageList.size()=" + pageList.size());
                    for (int i = 0; i < pageList.size(); i++) {
                        AppLog.info("OhaCtrl downloadOK()  pageList.i=" + i + "pageList.get(i).PageId=" + pageList.get(i).index);
                        AppLog.info("OhaCtrl downloadOK()  pageList.i=" + i + "_holder.PageId=" + _holder.index);
                        // The finished record is matched to the list by page id.
                        if (pageList.get(i).index == _holder.index) {
                            AppLog.info("OhaCtrl downloadOK() before NotifyUpdate");
                            RecordDevInfo(curPlugInDevId,"A_EVEN", "ohactrl.downLoadOK=" + _holder.checksum+","+ _holder.url+","+ _holder.path + ",_newVer" + newVer,true);
                            String strConfigUrl = _holder.path;
                            // With a saved URL cache flag, the config URL is rebuilt from the
                            // software URL and model name.
                            if(SettingsStore.getUrlCacheSaveFlag(_holder.url)) {
                                strConfigUrl = OhaConfig.getConfigHtmlUrl(_holder.url, _holder.checksum, false);
                                AppLog.info("OhaCtrl downloadOK() strConfigUrl = "+strConfigUrl);
                            }
                            // Passes the model name, page name, software URL, config URL, the old
                            // version, the new version and both titles to the load callback.
                            ohaLoadIntf.onConfigure(_holder.checksum,_holder.version,_holder.url,strConfigUrl,pageList.get(i).title,newVer,_holder.note,_holder.extra);
                            if(!AppConfig.lockApiVersion && _holder.checksum.startsWith("&") && pageList.get(i).enabled) {
                                AppLog.info("OhaCtrl.downLoadOK curApiVer="+curApiVer+";new = "+newVer);
                                curApiVer=newVer;
                            }
                            break;
                        }
                    }
                    try {
                        // Wakes one thread that is waiting in a load runnable after opening the
                        // update dialog.
                        synchronized (UpdateObject) {
                            UpdateObject.notify();
                        }
                        AppLog.info("OhaCtrl.downLoadOK done");
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        AppLog.error("OhaCtrl.downLoadOK Exception:"+ex.toString());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onClose() {
                try {
                    AppLog.info("OhaCtrl.downLoadFail waiting");
                    synchronized (UpdateObject) {
                        UpdateObject.notify();
                    }
                    AppLog.info("OhaCtrl.downLoadFail done");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    AppLog.error("OhaCtrl.downLoadFail Exception:"+ex.toString());
                }
            }
        });
        initOhaApi();

    }
    /**
     * When the OHASwUpdate preference is true, checkUpdate asks the user even if the caller did
     * not ask for an alert.
     */
    public boolean isPageUpdateAlert()
    {
        return pref.getBoolean("OHASwUpdate", false);
    }

    /**
     * Returns the list position of a page id. In host-page, single-page, first-page-only mode, any
     * non-empty list answers 0.
     */
    public int isDeviceExist(int _PageId)
    {
        for (int i = 0; i < this.pageList.size(); i++) {
            ItemRecord _holder = this.pageList.get(i);
            if(AppConfig.hostPageMode&&AppConfig.singlePageMode&&AppConfig.firstPageOnly)
                return i;
            String strHolderModelName = _holder.checksum;
            String strHolderSoftUrl = _holder.url;
            String _strConfigUrl= _holder.path;

            if(OhaOptions.logEnabled)
                Log.i(OhaOptions.logTag, "isDeviceExist pageList = strHolderModelName" + strHolderModelName + ";strHolderSoftUrl" + strHolderSoftUrl + ";_strConfigUrl"+_strConfigUrl);
            if(_PageId == _holder.index)
            {
                return i;
            }
        }
        if(OhaOptions.logEnabled)
            Log.i(OhaOptions.logTag, "isDeviceExist = not found:_PageId="+_PageId);

        return -1;
    }
    /**
     * Matches model name and software URL exactly, or the URL with "default.html" appended when it
     * lacks one. Example: both "x/y" and "x/y/" also match "x/y/default.html".
     */
    public int isDeviceExist(String _modelName,String _softUrl) {
        for (int i = 0; i < this.pageList.size(); i++) {
            ItemRecord _holder = this.pageList.get(i);
            if (_holder.checksum.compareTo(_modelName) == 0) {
                if (_holder.url.compareTo(_softUrl) == 0) {
                    return i;
                }
            }
            if (_softUrl.indexOf("default.html") == -1) {
                String strDefaultUrl;
                if (_softUrl.endsWith("/"))
                    strDefaultUrl = _softUrl + "default.html";
                else
                    strDefaultUrl = _softUrl + "/default.html";
                if (_holder.checksum.compareTo(_modelName) == 0) {
                    if (_holder.url.compareTo(strDefaultUrl) == 0) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Tries PageManager's strict match over every page first, then its looser match. In host-page,
     * single-page, first-page-only mode it returns 0 for a non-empty list.
     */
    public int isDeviceExist(String _modelName,String _softUrl,String _configUrl) {
        for (int i = 0; i < this.pageList.size(); i++) {
            ItemRecord _holder = this.pageList.get(i);
            if(AppConfig.hostPageMode&&AppConfig.singlePageMode&&AppConfig.firstPageOnly)
                return i;
            String strHolderModelName = _holder.checksum;
            String strHolderSoftUrl = _holder.url;
            String _strConfigUrl= _holder.path;

            if(OhaOptions.logEnabled)
                Log.i(OhaOptions.logTag, "isDeviceExist pageList = strHolderModelName= " + strHolderModelName + ";strHolderSoftUrl= " + strHolderSoftUrl + ";_strConfigUrl"+_configUrl);
            if(PageManager.matchesPageStrict(strHolderSoftUrl,_strConfigUrl,strHolderModelName,_softUrl,_configUrl,_modelName,false))
            {
                return i;
            }
        }
        if(OhaOptions.logEnabled)
            Log.i(OhaOptions.logTag, "isDeviceExist = not found:" + String.format("%s,%s,%s", _modelName,_softUrl,_configUrl));

        for (int i = 0; i < this.pageList.size(); i++) {
            ItemRecord _holder = this.pageList.get(i);
            if(AppConfig.hostPageMode&&AppConfig.singlePageMode&&AppConfig.firstPageOnly)
                return i;
            String strHolderModelName = _holder.checksum;
            String strHolderSoftUrl = _holder.url;
            String _strConfigUrl= _holder.path;

            if(OhaOptions.logEnabled)
                Log.i(OhaOptions.logTag, "isDeviceExist pageList = strHolderModelName" + strHolderModelName + ";strHolderSoftUrl" + strHolderSoftUrl + ";_strConfigUrl"+_configUrl);
            if(PageManager.matchesPage(strHolderSoftUrl,_strConfigUrl,strHolderModelName,_softUrl,_configUrl,_modelName))
            {
                return i;
            }
        }
        if(OhaOptions.logEnabled)
            Log.i(OhaOptions.logTag, "isDeviceExist = not found:" + String.format("%s,%s,%s", _modelName,_softUrl,_configUrl));

        return -1;
    }

    /**
     * A leading "&" marks a shared-API model.
     */
    public boolean isNewApi(String _modelName)
    {
        return (_modelName.startsWith("&"));
    }

    /**
     * Decides how a newly reported page is loaded. It reads the controller options file next to
     * the software URL (or a known page's stored copy), may switch to a controller config URL,
     * judges mini apps, updates a known page's flags and stores the options. It then starts
     * loadPageByUrl for plain pages or PageLoadRunnable for shared-API and controller pages.
     */
    public synchronized void loadPageByPlugIn(String model,String configUrl,String softUrl)
    {
        String _modelName = model;
        String _pageType= softUrl;
        String _configUrl= configUrl;
        String _softUrl= softUrl;
        AppLog.info("OhaCtrl.loadPageByPlugIn start, model="+model+";_softUrl="+softUrl+";_configUrl="+configUrl);
        String strBackGroundUrl="";
        // Until an options file says otherwise, models with "&" are treated as controller pages.
        boolean bIsoha_controller_on=_modelName.startsWith("&");
        boolean bIsMiniApp=false;
        String strCtrlUrl = "";
        String strCtrlConfigUrl="";

        boolean bNewPage=false;
        int _ppIdx;
        if(AppConfig.verboseLogging)
            _h.post(new OhaTaskBase(_softUrl) {

                @Override
                public void run() {
                    Toast.makeText(OhaCtrl.this.context, "loadPageByPlugIn cp1 _softUrl"+this.firstText, Toast.LENGTH_SHORT).show();
                }
            });
        AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1 bIsoha_controller_on="+bIsoha_controller_on);
        // List position of a matching page, or -1 for a new one.
        _ppIdx = isDeviceExist(_modelName,_softUrl,_configUrl);
        AppLog.info("OhaCtrl.loadPageByPlugIn isDeviceExist _pageIdx="+_ppIdx);
        boolean bHasConfig=false;
        // Options are read only when checkPageConfig is on, the software URL is not the background
        // DM page, and it is not a hosted page in host-page mode. The unbraced second if governs
        // the whole block.
        if (AppConfig.checkPageConfig&&_softUrl.indexOf("api://bg/DM.html") == -1)
            if(_softUrl.indexOf("https://pages.example")!=0||!AppConfig.hostPageMode) {
            AppLog.info("OhaCtrl.loadPageByPlugIn cp0.0");
            if(AppConfig.verboseLogging)
                _h.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "loadPageByPlugIn cp2", Toast.LENGTH_SHORT).show();
                    }
                });
            OhaConfig _ohaConfig = null;
            try {
                _ohaConfig = new OhaConfig(this.context,_softUrl, "oha_controller_options.txt");
                if(AppConfig.verboseLogging)
                    _h.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "loadPageByPlugIn cp3", Toast.LENGTH_SHORT).show();
                        }
                    });

                // If this throws, the lines below are skipped and bHasConfig stays false.
                _ohaConfig.load();
                if(AppConfig.verboseLogging)
                    _h.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "loadPageByPlugIn cp4", Toast.LENGTH_SHORT).show();
                        }
                    });
                bHasConfig=true;
                // The options file decides controller mode and, with useControllerUrl, the
                // controller's config URL.
                bIsoha_controller_on=_ohaConfig.getBool("oha_controller_on");
                if(AppConfig.useControllerUrl)
                {
                    strCtrlUrl=_ohaConfig.getString("oha_controller_url");
                    strCtrlConfigUrl=OhaConfig.getConfigHtmlUrl(strCtrlUrl, _modelName, bIsoha_controller_on);
                    if(strCtrlConfigUrl.length()>0)
                        _configUrl=strCtrlConfigUrl;
                }
                if(AppConfig.verboseLogging)
                    Log.i(AppConfig.logTag, "loadPageByPlugIn oha_controller_on=" + _ohaConfig.getBool("oha_controller_on"));
                // The loaded options text is stored per URL so a later plug-in of a known page can
                // fall back to it.
                SettingsStore.setOhaCtrlOption(_ohaConfig.url,_ohaConfig.jsonText);
            } catch (Exception ex) {
                ex.printStackTrace();
                if(AppConfig.verboseLogging)
                    _h.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "loadPageByPlugIn cp5", Toast.LENGTH_SHORT).show();
                        }
                    });
                Log.e(AppConfig.logTag,"loadPageByPlugIn OhaConfig error cp1:"+ex.getMessage());
                if(AppConfig.useControllerUrl)
                {
                    // With controller mode on and no usable http controller URL, the config URL
                    // falls back to OhaConfig's default for the model.
                    if(bIsoha_controller_on&&(strCtrlUrl.length()==0||strCtrlUrl.indexOf("http")!=0))
                    {
                        _configUrl=OhaConfig.getConfigHtmlUrl("", _modelName, bIsoha_controller_on);
                    }
                }
                if(_ohaConfig!=null&&_ohaConfig.jsonText.length()>0&&bHasConfig)
                    SettingsStore.setOhaCtrlOption(_ohaConfig.url,_ohaConfig.jsonText);
                Log.e(AppConfig.logTag,"loadPageByPlugIn OhaConfig error cp2:"+ex.getMessage()+";"+_ohaConfig.jsonText);
            }
            AppLog.info("OhaCtrl.loadPageByPlugIn cp1.0");
            AppLog.info("OhaCtrl.loadPageByPlugIn cp1.1, _ohaConfig.jStr="+_ohaConfig.jsonText);

            if(!bHasConfig&&_ppIdx!=-1)
            {
                // fall back to the options stored for this url
                AppLog.info("OhaCtrl.loadPageByPlugIn cp2.0, strRecordData urlStr="+_ohaConfig.url);
                String strRecordData= SettingsStore.getOhaCtrlOption(_ohaConfig.url);
                AppLog.info("OhaCtrl.loadPageByPlugIn cp2, strRecordData="+strRecordData);

                // An empty stored copy leaves the options unread.
                if(strRecordData.length()>0)
                {
                    try {
                        _ohaConfig.loadFromString(strRecordData);
                        bHasConfig=true;
                        bIsoha_controller_on=_ohaConfig.getBool("oha_controller_on");
                        if(AppConfig.useControllerUrl)
                        {
                            strCtrlUrl=_ohaConfig.getString("oha_controller_url");
                            strCtrlConfigUrl=OhaConfig.getConfigHtmlUrl(strCtrlUrl, _modelName, bIsoha_controller_on);
                            if(strCtrlConfigUrl.length()>0)
                                _configUrl=strCtrlConfigUrl;
                        }
                        if(AppConfig.verboseLogging)
                            Log.i(AppConfig.logTag, "oha_controller_on=" + _ohaConfig.getBool("oha_controller_on"));
                        AppLog.info("OhaCtrl.loadPageByPlugIn cp3 bIsoha_controller_on="+bIsoha_controller_on);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(AppConfig.logTag,"OhaConfig error:"+ex.getMessage());
                        if(AppConfig.useControllerUrl&&_ohaConfig!=null)
                        {
                            if(bIsoha_controller_on&&(strCtrlUrl.length()==0||strCtrlUrl.indexOf("http://")!=0))
                            {
                                    _configUrl=OhaConfig.getConfigHtmlUrl("", _modelName, bIsoha_controller_on);
                            }
                        }
                    }
                }
                else if(AppConfig.recheckDeviceExist) {
                    _ppIdx = isDeviceExist(_modelName, _softUrl, _configUrl);
                    AppLog.info("OhaCtrl.loadPageByPlugIn isDeviceExist _pageIdx=" + _ppIdx);
                    if (_ppIdx != -1) {
                        bIsoha_controller_on = pageList.get(_ppIdx).enabled;
                        AppLog.info("OhaCtrl.loadPageByPlugIn isDeviceExist bIsoha_controller_on=" + bIsoha_controller_on);
                    }
                }
            }

                AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1.1 bIsoha_controller_on="+bIsoha_controller_on);
                AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1.1 _modelName="+_modelName+";_softUrl="+_softUrl);
            if(AppConfig.miniAppEnabled)
            {
                AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1.2 _modelName="+_modelName+";_softUrl="+_softUrl);
                // Mini-app judgement applies only to shared-API models whose software is not the
                // background DM page.
                if(_modelName.startsWith("&")&&_softUrl.indexOf("api://bg/DM.html") == -1) {
                    AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1.3 _modelName="+_modelName+";_softUrl="+_softUrl);

                    bNewPage = _ppIdx==-1;

                    AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1 bIsMiniApp="+bIsMiniApp+";bIsoha_controller_on="+bIsoha_controller_on);
                    try {
                        _ohaConfig.homeId=_modelName;
                        _ohaConfig.pageId=_configUrl;
                        _ohaConfig.pageType=_softUrl;
                        bIsMiniApp=_ohaConfig.judgeIsMiniApp(bNewPage);
                        if(_ohaConfig.dateCode.length()>0)
                        {
                            if(_ppIdx!=-1)
                            {
                                AppLog.info("OhaCtrl.loadPageByPlugIn cp0.2 change version data code old="+pageList.get(_ppIdx).title+";new version="+_ohaConfig.dateCode);
                                // A date code from the options replaces a known page's stored
                                // version and is then cleared.
                                pageList.get(_ppIdx).title=_ohaConfig.dateCode;
                            }
                            _ohaConfig.dateCode="";// to clear data code
                        }
                        strBackGroundUrl=_ohaConfig.backgroundUrl;
                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                    // A mini app never runs in controller mode.
                    if(bIsMiniApp)
                        bIsoha_controller_on=false;
                    AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1.1 bIsMiniApp="+bIsMiniApp+";bIsoha_controller_on="+bIsoha_controller_on);
                }
                AppLog.info("OhaCtrl.loadPageByPlugIn cp0.2 bIsoha_controller_on="+bIsoha_controller_on);
            }
            int _configIdx=_ppIdx;
            // A known page takes the decided controller mode, and the controller config URL if one
            // was found; a new page only gets a free id under which its options are stored.
            if(_ppIdx!=-1)
            {
                if(bHasConfig)
                {
                    pageList.get(_ppIdx).enabled=bIsoha_controller_on;
                    AppLog.info("OhaCtrl.loadPageByPlugIn isDeviceExist cp1 bIsoha_controller_on="+bIsoha_controller_on);
                    if(strCtrlConfigUrl.length()>0) {
                        pageList.get(_ppIdx).path = _configUrl;
                    }
                }
                else if(AppConfig.miniAppEnabled)
                {
                    pageList.get(_ppIdx).enabled=bIsoha_controller_on;
                    AppLog.info("OhaCtrl.loadPageByPlugIn isDeviceExist cp2 bIsoha_controller_on="+bIsoha_controller_on);
                    if(strCtrlConfigUrl.length()>0) {
                        pageList.get(_ppIdx).path = _configUrl;
                    }
                }
            }
            else
            {
                //insert page
                bNewPage=true;
                _configIdx=getNewPageIdx();
            }
            if(bHasConfig&&_ohaConfig.jsonString.length()>0)
            {
                // Options are stored under _configIdx.
                SettingsStore.addOhaConfig(_configIdx,_ohaConfig.jsonString);
            }
        }
        if(AppConfig.verboseLogging)
            _h.post(new OhaTaskBase(_modelName) {

                @Override
                public void run() {
                    Toast.makeText(OhaCtrl.this.context, "loadPageByPlugIn cp6 _modelName:"+this.firstText, Toast.LENGTH_SHORT).show();
                }
            });
        // Non-shared models without controller mode load as plain URLs. Everything else goes
        // through PageLoadRunnable, unless the plain-URL conditions below hold.
        if(!_modelName.startsWith("&")&&!bIsoha_controller_on) {
            loadPageByUrl(_modelName, _configUrl, _pageType, false, strBackGroundUrl);
        }
        else {
            AppLog.info("OhaCtrl.loadPageByPlugIn cp1: " + bIsoha_controller_on+";softUrl="+_softUrl);
            if(_softUrl.indexOf("api://bg/DM.html") == -1) {
                boolean _bMiniAppUrlCacheSaveFlag=!AppConfig.miniAppEnabled&&SettingsStore.getUrlCacheSaveFlag(_softUrl);
                AppLog.info("OhaCtrl.loadPageByPlugIn cp1: _bMiniAppUrlCacheSaveFlag:"+_bMiniAppUrlCacheSaveFlag+";softUrl="+_softUrl);
                // The plain-URL route is taken only without controller mode and without a saved
                // URL cache, and only for a known page or a mini app.
                if (!bIsoha_controller_on && !_bMiniAppUrlCacheSaveFlag && (!bNewPage || bIsMiniApp)) {
                    AppLog.info("OhaCtrl.loadPageByPlugIn cp1.1:_bMiniAppUrlCacheSaveFlag="+(AppConfig.miniAppEnabled&&SettingsStore.getUrlCacheSaveFlag(_softUrl)||_bMiniAppUrlCacheSaveFlag)+"; _softUrl="+_softUrl);
                    if(AppConfig.miniAppEnabled) {
                        AppLog.info("OhaCtrl.loadPageByPlugIn cp1.2.0:_configUrl="+_configUrl);
                        AppLog.info("OhaCtrl.loadPageByPlugIn cp1.2.1:_configUrl="+_softUrl);
                        // In mini-app mode the software URL serves as the config URL.
                        _configUrl = _pageType;
                    }
                    AppLog.info("OhaCtrl.loadPageByPlugIn cp1.3: _softUrl=" + _softUrl);
                    AppLog.info("OhaCtrl.loadPageByPlugIn cp1.3: _configUrl=" + _configUrl);
                    this.loadPageByUrl(_modelName, _configUrl, _softUrl,bIsoha_controller_on,strBackGroundUrl);
                    if(strBackGroundUrl.length()>0)
                    AppLog.info("OhaCtrl.loadPageByPlugIn cp1.4: _strBackGroundUrl="+strBackGroundUrl);
                } else {
                    if(AppConfig.verboseLogging) {
                        AppLog.info("OhaCtrl.loadPageByPlugIn cp1.0: _softUrl=" + _softUrl);
                        RecordDevInfo(this.curPlugInDevId,"A_Debug","HomeManager.loadPageByPlugIn=" + _modelName+","+_configUrl+","+_softUrl, true);
                    }
                    loadPageByAsset(_modelName, _configUrl, _softUrl, bIsoha_controller_on);
                }
            }
            else
                loadPageByAsset(_modelName,_configUrl,_softUrl,bIsoha_controller_on);
        }
        // Returns early for a known page when checkPageConfig is on; this skips only the final log
        // line.
        if(AppConfig.checkPageConfig&&_ppIdx!=-1) {
            if(AppConfig.verboseLogging)
                Log.i(AppConfig.logTag,"wait update: it is not new page");
            return;
        }
        AppLog.info("OhaCtrl.loadPageByPlugIn end");
    }

    public void setOhaLoadIntf(OhaCallback cb) {
        // Replaces the no-op load callback that the load threads call.
        ohaLoadIntf = cb;
    }
    public void setOhaAppIntf(NoticeCallback intf) {
        ohaAppIntf1 = intf;
    }

    public void setOhaWebViewInterface(PageEventListener intf) {
        ohaWebInterface = intf;
    }

    /**
     * Removes a page by id: deletes its OhaPage_<id> folder, drops it from the list, saves the
     * table and tells ohaApi. Every later page moves down one list position.
     */
    public void removePage(int pageIndex) {
        for (int i = 0; i < pageList.size(); i++) {
            ItemRecord p = pageList.get(i);
            if (p.index == pageIndex) {
                File fn = new File(context.getFilesDir(), "OhaPage_" + pageIndex);
                removeDir(fn);
                pageList.remove(i);
                SavePageTable();
                ohaApi.setDeviceFlag(pageIndex);
                break;
            }
        }
    }

    @JavascriptInterface
    public void runJavaCmd(String cmdName, final String[] params){
        String newParams="";
        for (int i=0; i<params.length; i++){
            if  (params[i]==null) {
                newParams=newParams+"\"\"";
            } else {
                // 'S' marks a string parameter, 'D' a value passed as is
                char type = params[i].charAt(0);
                switch(type) {
                    case 'S': newParams=newParams+"\""+ params[i].substring(1)+"\""; break;
                    case 'D': newParams=newParams+params[i].substring(1); break;
                    default:
                        // An unknown prefix is logged and adds nothing, but the separating comma
                        // is still written.
                        Log.e("TENS", String.format("OhaCtrl.runJavaCmd fail, Cmd name:%s, Parameter %d is not correct!!%s", cmdName, i, params[i]));
                }
            }
            if (i<params.length-1) newParams = newParams+", ";
        }
        scriptJSString = String.format("javascript: "+cmdName+"("+newParams+");");

        // From KitKat on, evaluateJavascript takes the bare expression; older versions load it as
        // a javascript: URL.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            scriptJSString = String.format(cmdName + "("+newParams+")");
        }
        _h.post(new Runnable() {
            @Override
            public void run() {
                AppLog.log("runJavaCmd start :" + scriptJSString);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    AppLog.log("OHA_GetTitleJavascript start");
                    configWebView.evaluateJavascript(scriptJSString, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            AppLog.log("OHA_GetTitleJavascript = " + s);
                        }
                    });
                } else {
                    configWebView.loadUrl(scriptJSString);
                }
                AppLog.log("runJavaCmd end :" + scriptJSString);
            }
        });
    }

    public void runPolling(boolean isStart) {
        // Polling runs only when AppConfig.pollingEnabled is set.
        if (AppConfig.pollingEnabled) {
            AppLog.log("OhaCtrl runPolling");
            ohaApi.pollIfEnabled(isStart);
        }
    }

    /**
     * Runs a URL command for a device and a page id. UI-version commands are handled here with
     * verMgr, and all others go to ohaApi. Errors are logged and rethrown.
     */
    public String runUrlCmd(int devId, int pageId, String strCmd) throws Exception{
        try {

            AppLog.log("OhaCtrl.runUrlCmd(" + devId + ", "+pageId+", " + strCmd + ")");
            String strRet = "";

            ItemRecord page = getPageHolder(pageId);

            Pattern.compile("oha://setUiVer");
            // getUiList returns verMgr's description of the page's stored UIs.
            if (strCmd.compareTo("oha://getUiList")==0) {
                AppLog.log("Get oha://getUiList command");
                strRet = verMgr.describeUiList(page);
            } else if (strCmd.startsWith("oha://setCurVer")) {
                strCmd.substring(15);
                VersionInfo ver = verMgr.getUiInfo(getPageHolder(pageId));
                strRet = ver.oldVersion + ":" + ver.version + ":" + (ver.enabled ? "Y" : "N");
            } else if (strCmd.startsWith("oha://setUiVer")) {
                String ver = strCmd.substring(14);
                verMgr.setUiVersion2(page, ver);
                strRet = "OK";
            } else if (strCmd.startsWith("oha://delUiVer_")) {
                int pos = 15;
                String ver = strCmd.substring(pos);
                boolean ok = verMgr.removeUi(page, ver);
                strRet = String.valueOf(ok);
            } else if (strCmd.startsWith("oha://setUiLock_")) {
                int pos = 16;
                String ver = strCmd.substring(pos);
                String[] words = ver.split(":");
                if (words[0].compareTo("current")==0) {
                    verMgr.setCurrentLock(page, Boolean.parseBoolean(words[1]));
                } else {
                    verMgr.setUiLock(page, words[0], Boolean.parseBoolean(words[1]));
                }
                strRet = "OK";
            } else {
                // For any other command with no device and a known page, the page record is
                // passed; otherwise the list position is passed, which may be -1.
                int pageIdx = getPageIdxByPageId(pageId);
                if (devId==-1) {
                    AppLog.log("OhaCtrl.runUrlCmd cp0 _devId="+devId+";_pageIdx="+pageIdx);

                    if (pageIdx>=0) {
                        AppLog.log("OhaCtrl.runUrlCmd cp0.2");
                        ItemRecord page2 = pageList.get(pageIdx);
                        strRet = ohaApi.runUrlCmdFor(page2, strCmd, devId);
                    } else {
                        AppLog.log("OhaCtrl.runUrlCmd cp0.1");
                        strRet = ohaApi.runUrlCmd2(devId, pageIdx, strCmd);
                    }
                } else {
                    strRet = ohaApi.runUrlCmd2(devId, pageIdx, strCmd);
                }
            }

            return strRet;
        } catch (Exception e){
            if (AppConfig.verboseLogging) {
                Log.e("TENS", "OhaCtrl.runUrlCmd Error!!(" + strCmd + ")"+", msg:"+e.toString());
            }
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Chooses a page's config URL from its model token. A controller page with its own URL keeps
     * it, removing /Test unless testUrlApp is set. Otherwise the URL is built from the token under
     * the remote root or the assets, falling back to remote when the asset is missing; some
     * branches also rewrite the record's path.
     */
    String strGetConfigURL(boolean bIsoha_controller_on, ItemRecord _OhaPageHolder, String strConfigUrlInfo)
    {
        String strConfigURL = _OhaPageHolder.path;
        // The token before the first colon; example: "&oBox:2" gives "&oBox".
        String strPageInfo = strConfigUrlInfo.split(":")[0];
        AppLog.log("strGetConfigURL bIsoha_controller_on="+bIsoha_controller_on);
        if(bIsoha_controller_on && (!strConfigURL.startsWith("http://www.vendor.example/OHA/OHA_API") && !strConfigURL.startsWith("file:///android_asset/ohaApi")))
        {
            AppLog.log("strGetConfigURL cp1 strConfigURL="+strConfigURL);
            if (!SettingsStore.testUrlApp){
                strConfigURL = strConfigURL.replace("/Test","");
            }
            AppLog.log("strGetConfigURL cp1.0 strConfigURL="+strConfigURL);
        }
        else
        {
            AppLog.log("strGetConfigURL cp2");
            if (OhaOptions.showEnabled) {
                AppLog.log("strGetConfigURL cp3");
                // A shared-API token under showEnabled uses the remote root (its Test folder in
                // offline mode) when the global cache exists, and the assets folder otherwise.
                if (strConfigUrlInfo.startsWith("&")) {
                    AppLog.log("strGetConfigURL cp4");
                    if(globalCacheExists()) {
                        AppLog.log("strGetConfigURL cp5 OhaOptions.IsUrlTestMode="+OhaOptions.offlineMode);
                        _OhaPageHolder.path = "http://www.vendor.example/OHA/OHA_API" + File.separator + strPageInfo.substring(1) + File.separator + "Config.html";
                        if (OhaOptions.offlineMode) {
                            _OhaPageHolder.path = "http://www.vendor.example/OHA/OHA_API/Test/" + strPageInfo.substring(1) + File.separator + "Config.html";
                        }
                        AppLog.log("strGetConfigURL cp6 _OhaPageHolder.ConfigUrl="+_OhaPageHolder.path);
                        strConfigURL = _OhaPageHolder.path;
                    }
                    else
                    {
                        strConfigURL = (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "file:///android_asset/ohaApi/oMass" : "file:///android_asset/ohaApi" + File.separator + strPageInfo.substring(1);
                        strConfigURL = strConfigURL+File.separator + "Config.html";
                    }
                    // Existence is checked on the record's path with the asset prefix removed, and
                    // a non-asset URL is returned without a check.
                    String strCheckpath = _OhaPageHolder.path.replace("file:///android_asset/","");
                    AppLog.log("strCheckpath="+strCheckpath);
                    if(!strConfigURL.startsWith("file:///android_asset/") || PopupUtil.assetExists(context, strCheckpath)){
                        return strConfigURL;
                    }else {
                        strConfigURL = (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "http://www.vendor.example/OHA/OHA_API/oMass" : "http://www.vendor.example/OHA/OHA_API" + File.separator + strPageInfo.substring(1);
                        strConfigURL = strConfigURL+File.separator+"Config.html";
                        if (OhaOptions.offlineMode && !(OhaOptions.debugMode && strConfigUrlInfo.contains("oMass"))) {
                            _OhaPageHolder.path = "http://www.vendor.example/OHA/OHA_API/Test/" + strPageInfo.substring(1) + File.separator + "Config.html";
                        }

                    }
                } else
                {
                    strConfigURL = globalCacheExists() ? "http://www.vendor.example/OHA/OHA_API" + File.separator + strPageInfo : (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "file:///android_asset/ohaApi/oMass" : "file:///android_asset/ohaApi" + File.separator + strPageInfo;
                    strConfigURL = strConfigURL+File.separator+"Config.html";
                    String strCheckpath = strConfigURL.replace("file:///android_asset/","");
                    if(PopupUtil.assetExists(context, strCheckpath)==false) {
                        strConfigURL = (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "http://www.vendor.example/OHA/OHA_API/oMass" : "http://www.vendor.example/OHA/OHA_API" + File.separator + strPageInfo;

                        strConfigURL = strConfigURL+File.separator+"Config.html";
                    }
                }
            }
            else {

                // Without showEnabled the whole token, colon part included, goes into the path.
                if (strConfigUrlInfo.startsWith("&")) {
                    strConfigURL = globalCacheExists() ? "http://www.vendor.example/OHA/OHA_API" + File.separator + strConfigUrlInfo.substring(1) : (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "file:///android_asset/ohaApi/oMass" : "file:///android_asset/ohaApi" + File.separator + strConfigUrlInfo.substring(1);
                    strConfigURL = strConfigURL + File.separator + "Config.html";
                    String strCheckpath = strConfigURL.replace("file:///android_asset/", "");
                    if (PopupUtil.assetExists(context, strCheckpath) == false) {
                        strConfigURL = (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "http://www.vendor.example/OHA/OHA_API/oMass" : "http://www.vendor.example/OHA/OHA_API" + File.separator + strConfigUrlInfo.substring(1);
                        strConfigURL = strConfigURL + File.separator + "Config.html";
                    }
                } else
                {
                    strConfigURL = globalCacheExists() ? "http://www.vendor.example/OHA/OHA_API" + File.separator + strConfigUrlInfo : (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "file:///android_asset/ohaApi/oMass" : "file:///android_asset/ohaApi" + File.separator + strConfigUrlInfo;
                    strConfigURL = strConfigURL + File.separator + "Config.html";
                    String strCheckpath = strConfigURL.replace("file:///android_asset/", "");
                    if (PopupUtil.assetExists(context, strCheckpath) == false) {
                        strConfigURL = (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "http://www.vendor.example/OHA/OHA_API/oMass" : "http://www.vendor.example/OHA/OHA_API" + File.separator + strConfigUrlInfo;
                        strConfigURL = strConfigURL + File.separator + "Config.html";
                    }
                }
            }

        }
        return strConfigURL;
    }


    /**
     * Starts LoadPageByUrlRunnable for a page on a new thread; isPolling becomes its autoUpdate
     * flag and strUniqueKey its background page. A config URL of "NA" means there is nothing to
     * load. The method is synchronized only around starting the thread.
     */
    public synchronized void loadPageByUrl(final String Name, final String ConfigUrl, final String softUrl, final boolean isPolling, final String strUniqueKey) {
        if(AppConfig.verboseLogging) {
            Log.i("TENS", "LoadPageByUrl(" + ConfigUrl + "), start");
        }

        if(ConfigUrl.compareTo("NA")==0) return;

        // Stored for the no-argument LoadConfigUrl and loadConfigNew.
        this.ConfigUrl = ConfigUrl;
        AppLog.log("OhaCtrl.loadPageByUrl start");

        loadPageThread = new Thread(new LoadPageByUrlRunnable(Name, ConfigUrl, softUrl, isPolling, strUniqueKey));
        loadPageThread.start();
        AppLog.log("Ofnd");
    }

    /**
     * Shuts down the device layer, cancels background downloads and saves the table.
     */
    public void onDestroy() {
        ohaApi.getDeviceCount();
        ohaApi.onDestroy();
        if (ohaLoadPageBg != null) ohaLoadPageBg.cancel();


        stop();
    }

    public void onPause() {
        ohaApi.onPause();
    }

    public void onResume() {
        ohaApi.onResume();
    }

    /**
     * For a page id, stores a new software URL, long URL and the charset (in the subtitle field),
     * and clears the version so the next config check treats the page as having no old version.
     * The page is enabled unless the URL is a mini app and controller mode is off. Saves the table
     * and tells ohaApi the URL changed.
     */
    public void setBurnData(int pageId, String strUrl, String strMimeType, String strCharset, boolean bIsoha_controller_on) {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return;
        String oldUrl = page.url;
        String sn = page.checksum;
        page.url = strUrl;
        page.mimeType = strMimeType;
        page.extra = strCharset;
        AppLog.log("OhaCtrl.setBurnData _bIsoha_controller_on="+bIsoha_controller_on);
        if (bIsoha_controller_on || (!SettingsStore.isMiniApp(strUrl))){
            page.enabled = true;
        } else {
            page.enabled = bIsoha_controller_on;
        }
        page.title = "";
        SavePageTable();
        ohaApi.updateDeviceUrl(sn, oldUrl, strUrl);
    }

    public void setSubtitle(int pageId, String str) {
        // The change is not saved until the next SavePageTable.
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return;
        AppLog.log("OhaCtrl.setSubtitle ="+str);
        page.extra = str;
    }

    public void setTitle(int pageId, String str) {
        // The change is not saved until the next SavePageTable.
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return;
        AppLog.log("OhaCtrl.setTitle ="+str);
        page.note = str;
    }

    public void startBtScan(boolean isStart) {
        ohaApi.setBtScanEnabled(isStart);
    }

    public void  requestBtConnection(String devName, String mac) {
    }

    public boolean runCfgUrlCmd(String cmd) throws Exception{
        if (AppConfig.verboseLogging) {
            Log.i("TENS", "runCfgUrlCmd(" + cmd + ")");
        }
        // "@_" and "@@" escape '_' and '@' inside the parameters
        String strCmd = cmd.substring(6);
        // The escapes are swapped for two control characters before splitting and restored
        // afterwards. Example: "title_My@_Box_Sub" splits into "title", "My_Box" and "Sub".
        strCmd = strCmd.replaceAll("@@", String.valueOf((char) 4)).replaceAll("@_", String.valueOf((char) 3));
        String[] strSet = strCmd.split("_");
        for (int i=0; i<strSet.length; i++) {
            strSet[i]=strSet[i].replaceAll(String.valueOf((char) 3), "_");
            strSet[i]=strSet[i].replaceAll(String.valueOf((char) 4), "@");
        }
        int setlen = strSet.length;
        // Example: "version_1.2_2" gives version "1.2" and API version 1, and "version_1.2" gives
        // API version 0. A non-numeric third field throws here; a missing second field throws an
        // index exception, which the web view client logs.
        if (strCmd.startsWith("version")) {
            SoftwareVersion = null;
            try {
                SoftwareVersion = strSet[1];
                if (strSet.length > 2) {
                    int ver = Integer.parseInt(strSet[2]);
                    OhaApiVersion = ver > 1 ? 1 : ver;
                }else{
                    OhaApiVersion = 0;
                }
            } catch (NumberFormatException e) {
                throw new Exception("OHA API error! illegal parameter is found(" + cmd + ")");
            }
        } else if(strCmd.startsWith("title")){
            SwTitle = "";
            SwSubtitle = "";
            checkUrlParamSize(cmd, setlen, 3);
            if (AppConfig.verboseLogging) {
                Log.i("TENS", "GetTitle Cmd:after checkUrlParamSize");
            }
            // The fields are URL-decoded, so "+" becomes a space and %XX escapes are expanded.
            SwTitle = URLDecoder.decode(strSet[1], "UTF-8");
            SwSubtitle = URLDecoder.decode(strSet[2], "UTF-8");

        } else if(strCmd.startsWith("model")){
            ModelName = new String[2];
            checkUrlParamSize(cmd, setlen, 3);
            ModelName[0] = URLDecoder.decode(strSet[1], "UTF-8");
            ModelName[1] = URLDecoder.decode(strSet[2], "UTF-8");
        } else {
            // Unknown commands return without a release, so a waiting query ends only by its
            // timeout.
            return true;
        }
        // Released only after a recognised answer has been stored.
        jsFuncSemaphore.release();
        return true;
    }

    /**
     * Sets the modified flag of every device whose model equals id; errors are logged.
     */
    public void setDeviceLock(String id, boolean lock) {
        try {
            int i = 0;
            ParamList param;
            while (i<ohaApi.getDevices().size()) {
                param = ohaApi.getDevices().get(i);
                if(param.command.compareTo(id)==0){
                    param.modified = lock;
                }
                i++;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends OHA_DevReady for each device, 200 ms apart, with its id, model, folder, UUID and
     * label. Throws on the main thread because of those pauses, and does nothing when
     * AppConfig.skipDeviceReady is set.
     */
    public void setDeviceReady(int pageIndex) throws Exception{

        final Looper curLooper = Looper.myLooper();
        final Looper mainLooper = Looper.getMainLooper();
        if(curLooper == mainLooper){
            throw new Exception("Error in OhaCtrl.setDeviceReady, can't be run at main thread");
        }
        int i=0;
        if(!AppConfig.skipDeviceReady) {
            while (i < ohaApi.getDevices().size()) {
                // Rechecked each round because the device list can shrink during the sleeps.
                if(ohaApi.getDevices().size()>i){
                    ParamList param = ohaApi.getDevices().get(i);
                    isDeviceExist(param.command, param.value, param.group);
                    String strDevicePara[] = new String[5];
                    strDevicePara[0] = "D"+String.valueOf(param.maxValue);       //maxValue
                    strDevicePara[1] = "S"+param.command;          //command
                    String tmp = param.value;
                    int pos1 = tmp.lastIndexOf("/");
                    int pos2 = tmp.lastIndexOf("://");
                    // strip a trailing file name from the path
                    if ((pos1<=0) || (pos1<=(pos2+3)) || (tmp.lastIndexOf(".")<pos1)){

                    } else {
                        tmp = tmp.substring(0, tmp.lastIndexOf("/"));
                    }
                    strDevicePara[2] = "S"+tmp.replace("\"","\\\"");        //path / value
                    strDevicePara[3] = "S"+param.unit;              //unit
                    strDevicePara[4] = "S"+param.label;             //label
                    if (AppConfig.forceApiVersion2) strDevicePara[4] = "S2.0";

                    try {
                        if (AppConfig.verboseLogging) {
                            Log.i("TENS", "OhaCtrl: runJavaCmd(OHA_DevReady, " + String.valueOf(param.maxValue) + ") cp1");
                        }
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ohaWebInterface.onPageResources("OHA_DevReady", strDevicePara);
                        if (AppConfig.verboseLogging) {
                            Log.i("TENS", "OhaCtrl: runJavaCmd(OHA_DevReady, " + String.valueOf(param.maxValue) + ") cp2");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                i++;
            }
        }
    }

    public void setOhaPlugListener(CommandSink ohaPlugListener) {
        this.ohaPlugListener = ohaPlugListener;
    }

    /**
     * Checks the configured version of the page at list position pageIndex and queues a background
     * download when it differs from the stored one. PageLoadRunnable constructs it with the model
     * name as configUrl, its original config URL as softwareUrl and the software URL as apiPath.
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
            String localConfigUrl = configUrl.split(":")[0];
            AppLog.info("OhaCtrl.checkNewApiR(" + pageIndex + "," + configUrl + "," + softwareUrl + "," + apiPath + "," + verified + "," + useOfficialApi + ")" + " start");
            boolean bNetWorkStatus = checkNetwork();

            AppLog.info("OhaCtrl.checkNewApiR bNetWorkStatus=" + bNetWorkStatus);

            try
            {
                ConfigInfo _cHolder;

                // Controller pages with their own URL, or with a Test URL, load with softwareUrl
                // as the path; the others let loadApiConfig build the path.
                if (useOfficialApi && (!softwareUrl.startsWith("http://www.vendor.example/OHA/OHA_API") || softwareUrl.indexOf("/Test") != -1))
                {
                    AppLog.info("OhaCtrl.checkNewApiR cp0");

                    if (AppConfig.verboseLogging)
                    {
                        _h.post(new OhaTaskBase(softwareUrl, curApiVer)
                        {
                            public void run()
                            {
                                Toast.makeText(context, "checkNewApiR cp0:configUrl=" + firstText + ";curApiVer=" + secondText, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    // Under showEnabled, only the token before the colon names the API.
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
                                Toast.makeText(context, "checkNewApiR cp:configUrl=" + firstText + ";curApiVer=" + secondText, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    if (OhaOptions.showEnabled) {
                        _cHolder = loadApiConfig(configUrl.split(":")[0], true);
                    } else {
                        _cHolder = loadApiConfig(configUrl, true);
                    }
                }

                if (_cHolder == null)
                {
                    throw new Exception("Page cannot be loaded..");
                }

                RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkNewApiR._cHolder.Version=" + _cHolder.version, true);

                ItemRecord _page = pageList.get(pageIndex);
                // The record's model name becomes the full token, and its page name becomes the
                // config's.
                _page.checksum = configUrl;
                _page.version = _cHolder.models[1];	//model number
                String _version = _cHolder.version;
                String _lastVersion = _page.title;
                if (AppConfig.verboseLogging)
                {
                    _h.post(new OhaTaskBase(_lastVersion, _version)
                    {
                        public void run()
                        {
                            Toast.makeText(context, "checkNewApiR cp3:_lastVersion=" + firstText + ";net_version=" + secondText, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // Shared pages in controller mode compare against curApiVer unless the API version
                // is locked.
                if (!AppConfig.lockApiVersion && pageList.get(pageIndex).checksum.startsWith("&") && useOfficialApi)
                {
                    AppLog.info("OhaCtrl.checkNewApiR _lastVersion=curApiVer=" + curApiVer);

                    if (AppConfig.verboseLogging)
                    {
                        _h.post(new OhaTaskBase(_lastVersion, curApiVer)
                        {
                            public void run()
                            {
                                Toast.makeText(context, "checkNewApiR cp3:_lastVersion=" + firstText + ";curApiVer=" + secondText, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    _lastVersion = curApiVer;
                }

                AppLog.info("OhaCtrl.checkNewApiR _lastVersion=" + _lastVersion + ";_page.Version=" + _page.title + ", new Version:" + _version);
                RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkNewApiR" + "_lastVersion=" + _lastVersion + ", current Version:" + _version, true);

                // A different version queues a copy of the record for download, carrying the new
                // titles, the new version and softwareUrl as its config path. An equal version
                // only refreshes the titles.
                if (_lastVersion.compareTo(_version) != 0)
                {
                    AppLog.info("OhaCtrl.checkNewApiR _lastVersion!=0 ");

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
                    pageList.get(pageIndex).note=_cHolder.titles[0];
                    pageList.get(pageIndex).extra=_cHolder.titles[1];
                }

                AppLog.info("checkNewApiR,SavePageTable");

                SavePageTable();
                // Completion is reported through onFailure with true and no exception, the same
                // way CheckConfigRunnable ends.
                ohaLoadIntf.onFailure (softwareUrl, true, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a page's config after a plain-URL load. It creates the page when pageIndex is
     * negative, or compares versions for a known page, then starts a background download or
     * refreshes the titles. LoadPageByUrlRunnable passes its model name as apiPath.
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

            isNewPage = false;

            try {
                if (pageIndex < 0) {
                    // The progress popup appears only if loading a new page's config takes more
                    // than five seconds; it is removed again below.
                    _h.postDelayed(hideDialogTask, 5000);
                    if (controllerOn)
                    {
                        AppLog.debug("OhaCtrl.checkConfigR: checkConfigR 0 mbIsoha_controller_on(" + controllerOn + ")");
                        // Config sources, in order: the config file when controller mode is on,
                        // then loadApiConfig, then the web view. Missing titles force one more web
                        // view load.
                        config = loadConfigNew(configUrl);
                    }
                    if (config == null)
                    {
                        AppLog.debug("OhaCtrl.checkConfigR: checkConfigR 1(" + configUrl + ")");
                        try
                        {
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

                if (config == null)
                {
                    // With no config at all the user gets a toast and nothing is stored.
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

                    _page.checksum = HW_ModelName == null ? (config.models != null ? config.models[0] : "ModelName") : HW_ModelName;
                    _page.version = config.models != null ? config.models[1] : "PageName";
                    _page.enabled = controllerOn;
                    // When the page limit is reached the record is not added. pageIndex then
                    // points at the last stored page, which the full-list branch below overwrites
                    // with this record.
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
                if (version == null) {
                    if (AppConfig.verboseLogging) {
                        Log.e("TENS", "OhaCtrl.rLoadPageByUrl error!!Software version cannot be read");
                    }

                    throw new Exception("Software version cannot be read!!Please connect with device vendor.");// No software version
                }

                String _lastVersion = pageList.get(pageIndex).title;
                AppLog.info("OhaCtrl.checkConfigR: LoadConfigUrl cp1" +  " _lastVersion" + _lastVersion + ";_version" + version);
                // An empty stored version means there is no old page, and the record takes the
                // config's version.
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
                    // A changed version queues a copy for background download. A new page instead
                    // gets its icon, is announced, and moves its new cache folder into place.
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
                            // If announcing fails, the just-added record is taken out again before
                            // the error propagates.
                            pageList.remove(pageIndex);
                            throw e;
                        }
                        // A downloaded new cache replaces any current cache of the page.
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
                    // Unchanged version: the titles are refreshed and the icon is fetched if
                    // missing.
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

                // New pages with a background page URL also have it sent to the page.
                if (isNewPage && webViewUrl.length () > 0)
                {
                    LoadBgWebViewFunction (pageIndex, apiPath, "", webViewUrl, true);
                }

            } catch (InterruptedException e) {
                threadException = new Exception("Page load is interrupted!!");
                e.printStackTrace();
                SoftwareUrl = softwareUrl;
                AppLog.info("ohaLoadIntf.LoadPageResult fail cp1");
                // An interrupted load of a known page ends quietly; only a new page reports
                // failure.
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

    /**
     * Loads a stored page by id. With auto update it checks the network version and may apply a
     * pending version or download a new one behind the update dialog; otherwise it reports the
     * page and its devices. Shared-API pages then get their background page URL, and finally a
     * separate thread checks the config for a newer version.
     */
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
            // _holder is the clone used for the path and version changes below; the stored entry
            // is reached through _holder2 and wantedIndex.
            ItemRecord _holder = holder.clone();
            int wantedIndex = -1;
            // Model token before the colon, used below to choose the background page.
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

                    // The load callback may return a record to apply for this page; with the
                    // default callback it is null.
                    ItemRecord _newHolder = ohaLoadIntf.createApiHandle(_holder.checksum, _holder.path, _holder.url);

                    _lastVersion = _holder2.title;
                    if (AppConfig.checkNetApiVersion) {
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
                            // Enabled pages get their config URL recomputed and compare against
                            // curApiVer.
                            if (_holder2.enabled) {
                                String ConfgUrl2 = strGetConfigURL(_holder2.enabled, _holder, _holder.checksum);

                                AppLog.info("OhaCtrl.LoadPageByAppR strGetConfigURL, ConfigUrl="+ ConfgUrl2 +
                                        ";bIsoha_controller_on=" + _holder.enabled);

                                _holder.path = ConfgUrl2;

                                _lastVersion = curApiVer;
                                _holder.title = curApiVer;
                            }
                            // Returns null on any failure, which leaves the update decision false.
                            configInfo = GetNetVersion(wantedIndex, _holder.checksum, _holder.path, _holder.enabled);

                        } catch (Exception e) {
                            e.printStackTrace();
                            configInfo = null;
                        }
                        // Update mode "background" skips the foreground decision; the config
                        // thread at the end handles that case.
                        if (configInfo != null && !configInfo.updateMode.equals("background")) {

                            netVersion = configInfo.version;
                            if (_newHolder == null) {
                                boolean bIsShowTip=false;
                                AppLog.error("OhaCtrl.LoadPageByAppR ohaLoadIntf.GetUpdateHolder is null");
                                AppLog.info("OhaCtrl.LoadPageByAppR UiUpdateMode=" + configInfo.updateMode);

                                // "direct" updates without asking and "UserOption" asks. Any other
                                // mode leaves the prompt off unless the OHASwUpdate preference
                                // forces it.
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
                                    // Same version: the pending record can be dropped through
                                    // onTask, and nothing is downloaded.
                                    if(AppConfig.deleteSameVersionHolder) {
                                        AppLog.info("OhaCtrl.LoadPageByAppR ohaLoadIntf.DelUpdateHolder, ConfigUrl=" + _newHolder.path);
                                        ohaLoadIntf.onTask(_holder.checksum, _holder.path, _holder.url);
                                    }
                                    IsNeedLoadByNetWork = false;
                                } else {
                                    AppLog.info("OhaCtrl.LoadPageByAppR ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + _newHolder.path);
                                    boolean bIsShowTip;
                                    bIsShowTip = configInfo.updateMode.equals("UserOption");
                                    // A pending record with a different version is applied first
                                    // with UpdatePage, and the page then still takes the download
                                    // path.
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

                        // The listener's onDismiss wakes the wait below; PageLoader's callbacks
                        // also wake it when the download ends.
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
                            // The record, now carrying the network version, is queued before this
                            // thread starts waiting.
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

                            // After waking, the callback is asked again for the record to apply.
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
                            // A failure dismisses the dialogs, and a page not in controller mode
                            // is still announced with its devices.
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
                        // A short link uses the cached expansion, or nothing when none is cached.
                        if (_holder.mimeType != null && _holder.mimeType.compareTo("null") != 0) {
                            javaCmd = _holder.mimeType;
                        } else {
                            javaCmd = "";
                        }
                    }

                    if(AppConfig.verboseLogging) Log.i("TENS","LoadBgWebViewFunction LoadPageByAppR: runJavaCmd(" + javaCmd + ")bIsoha_controller_on="+pageList.get(wantedIndex).enabled);

                    boolean _bMiniAppUrlCacheSaveFlag = AppConfig.disableUrlCache ? false : SettingsStore.getUrlCacheSaveFlag(_holder.url);
                    if(AppConfig.verboseLogging) Log.i("TENS", "LoadBgWebViewFunction LoadPageByAppR:start _bMiniAppUrlCacheSaveFlag(" + _bMiniAppUrlCacheSaveFlag + ")bIsoha_controller_on=" + pageList.get(wantedIndex).enabled);

                    // Sent only for controller pages or pages with a saved URL cache.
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
            // AppConfig.skipConfigThread stops here, before the background version check.
            if (AppConfig.skipConfigThread) return;
            // Thread that checks the config for a newer page version
            new Thread(new OhaTaskBase(wantedIndex, _holder)
            {
                @Override
                public void run() {
                    try {
                        // Holding _syncObj lets only one of these checks run at a time. number and
                        // apiCallback come from OhaTaskBase, which is built from wantedIndex and
                        // the cloned record.
                        synchronized (_syncObj) //forbid parallel updating
                        {
                            if (checkNetwork()) {
                                //取得發展者url位置
                                String configUrl = apiCallback.path;
                                String pageKey = apiCallback.checksum;
                                if (OhaOptions.showEnabled) {
                                    pageKey = apiCallback.checksum.split(":")[0];
                                }

                                // Controller pages get their config URL recomputed and stored in
                                // the record.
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
                                // Controller pages load by API token; other pages try the config
                                // file and then the web view.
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
                                // Versions are compared only when the config reports the same
                                // model as the record.
                                if (apiCallback.checksum.compareTo(models[0]) == 0) {
                                    //check need to update or not---------------------
                                    String _lastVersion = pageList.get(number).title;

                                    if (!AppConfig.lockApiVersion) {
                                        if(pageList.get(number).checksum.startsWith("&") && pageList.get(number).enabled){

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

                                    // A newer version is queued for background download; otherwise
                                    // the titles are refreshed and onStart is called.
                                    if (checkUpdate(_lastVersion, netVersion, false)) {
                                        if (AppConfig.verboseLogging) Log.i("TENS", "LoadPageByAppR:ohaLoadPageBg.addPage(" + netVersion + ")");
                                        ohaLoadPageBg.addPage(netVersion, apiCallback);
                                    } else {
                                        AppLog.info("LoadPageByAppR:checkUpdate=false");
                                        pageList.get(number).note = apiCallback.note;
                                        pageList.get(number).extra = apiCallback.extra;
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

    /**
     * Loads a shared-API or controller page. A known page goes through the same update decision as
     * LoadPageTask. An unknown page gets a config from the assets or the remote API, is added (or
     * replaces the last page when replacement is on), gets its icon and is announced. Both paths
     * save, send the background page, and usually start CheckNewApiTask.
     */
    private class PageLoadRunnable implements Runnable{
        // 执行初始化操作
        private String modelName, apiName, configUrl, softUrl;
        private boolean autoUpdate = true;

        public PageLoadRunnable(String _modelName, String _configUrl, String _softUrl, boolean isAutoUpdate) {
            modelName = _modelName;
            // apiName is set only under showEnabled and read only there.
            if (OhaOptions.showEnabled)
                apiName = (_modelName.split(":"))[0];
            configUrl = _configUrl;
            softUrl = _softUrl;
            autoUpdate = isAutoUpdate;

        }

        @Override
        public void run() {
            AppLog.info("OhaCtrl.loadPageByAssetRunnable start, configUrl=" + configUrl + ";modelName=" + modelName+";softUrl="+softUrl);

            checkNetwork();
            String ConfigUrl_Src=configUrl;
            try {
                if (AppConfig.verboseLogging)
                    RecordDevInfo(curPlugInDevId, "A_Debug", "ohactrl.loadPageByAssetRunnable="+modelName+","+ConfigUrl_Src+","+softUrl, true);
                // List position of a matching page, or -1 for a new one.
                int PageIdx = isDeviceExist(modelName, softUrl, configUrl);
                int NewPageIdx;
                if (PageIdx != -1) // device is exist
                {
                    ItemRecord _page = pageList.get(PageIdx);

                    if (AppConfig.verboseLogging)
                        RecordDevInfo(curPlugInDevId, "A_Debug", "ohactrl.loadPageByAssetRunnable.GetUpdateHolder="+modelName+","+configUrl+","+softUrl, true);
                    boolean bIsNeedLoadByNetWork = false;

                    ItemRecord _newHolder = ohaLoadIntf.createApiHandle(modelName,configUrl,softUrl);

                    if (_newHolder == null)
                        AppLog.error("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder is null");
                    else {
                        _newHolder.index = _page.index;		//keep index should be same
                        AppLog.info("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + _newHolder.path);
                        AppLog.info("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, modelName=" + _newHolder.checksum + "," + modelName);
                        AppLog.info("OhaCtrl.loadPageByAssetRunnable curApiVer=" + curApiVer + ";new = " + _newHolder.title);
                    }

                    if(AppPreferences.autoUpdateMode){
                        ConfigInfo _cNetConifgHolder = null;
                        String CurApi_Version =curApiVer;
                        String NetApi_Version =null;
                        // The known page's version is compared as curApiVer.
                        _page.title= curApiVer;

                        // check net config version
                        if (AppConfig.checkNetApiVersion) {
                            if (_newHolder == null) {
                                RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage _newHolder=null,,", true);
                                try {
                                    ohaLoadIntf.onSetting(PageIdx, false);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    AppLog.error("OhaCtrl.loadPageByAssetRunnable Exception=" + ex.toString());
                                }
                            }
                            try {
                                AppLog.info("OhaCtrl.loadPageByAssetRunnable strGetConfigURL, ConfigUrl=" + _page.path);
                                // The recomputed config URL is stored in the record before the
                                // network version is fetched.
                                String tmpConifUrl = strGetConfigURL(autoUpdate, _page, modelName);
                                AppLog.info("OhaCtrl.loadPageByAssetRunnable strGetConfigURL, ConfigUrl=" + tmpConifUrl);
                                _page.path=tmpConifUrl;
                                _cNetConifgHolder = GetNetVersion(PageIdx, _page.checksum, tmpConifUrl, _page.enabled);
                                AppLog.info("OhaCtrl.loadPageByAssetRunnable strGetConfigURL, net version=" + _cNetConifgHolder.version);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (_cNetConifgHolder != null) {
                                if (!_cNetConifgHolder.updateMode.equals("background")) {
                                    NetApi_Version = _cNetConifgHolder.version;
                                    if (_newHolder == null) {	
                                        AppLog.error("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder is null ;_cNetConifgHolder.UiUpdateMode=" + _cNetConifgHolder.updateMode);
                                        // Only "UserOption" makes checkUpdate ask the user.
                                        boolean checkType = !_cNetConifgHolder.updateMode.equals("direct") && _cNetConifgHolder.updateMode.equals("UserOption");
                                        bIsNeedLoadByNetWork = checkUpdate(CurApi_Version, NetApi_Version, checkType);
                                        if (!bIsNeedLoadByNetWork)
                                            AppLog.info("OhaCtrl.LoadPageByAppR version is same bIsNeedLoadByNetWork = false");
                                    } else {
                                        if (CurApi_Version.equals(NetApi_Version)) {
                                            if (AppConfig.deleteSameVersionHolder) {
                                                AppLog.info("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.DelUpdateHolder, ConfigUrl=" + _newHolder.path);

                                                ohaLoadIntf.onTask(modelName,configUrl,softUrl);
                                            }
                                        } else {
                                            AppLog.info("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + _newHolder.path);
                                            boolean checkType = false;
                                            if (_cNetConifgHolder.updateMode.equals("UserOption")) {
                                                checkType = true;
                                            }

                                            bIsNeedLoadByNetWork = checkUpdate(_newHolder.title, NetApi_Version, checkType);
                                            if (bIsNeedLoadByNetWork) {
                                                AppLog.info("OhaCtrl.loadPageByAssetRunnable Move new cache to cur cache");
                                                UpdatePage(_newHolder.checksum, _newHolder.version, _newHolder.path, _newHolder.url, _newHolder.title, _newHolder.note,_newHolder.extra);
                                                CurApi_Version = _newHolder.title;
                                                _page.title = CurApi_Version;
                                            } else
                                                AppLog.info("OhaCtrl.loadPageByAssetRunnable update to new cache");
                                        }
                                    }
                                }
                            }
                        }

                        if (bIsNeedLoadByNetWork) {
                            RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;bIsNeedLoadByNetWork=true", true);
                            if(AppConfig.verboseLogging)
                                Log.i("TENS", "loadPageByAssetRunnable:ohaLoadPageBg.addPage("+NetApi_Version+");cur version:"+_page.title);
                            // The record takes the network version before being queued for
                            // download.
                            _page.title= NetApi_Version;
                            ohaLoadPageBg.addPage(NetApi_Version, _page);
                                if (_dialog_update_page == null) {
                                    _dialog_update_page = new UpdateDialog(_h,context, CurApi_Version, NetApi_Version);
                                }
                                if(AppConfig.verboseLogging)
                                    Log.i("TENS", "loadPageByAssetRunnable:_dialog_update_page.show("+_page.title+","+NetApi_Version+")");
                                _dialog_update_page.open(new UpdateDialog.UpdateListener() {
                                    @Override
                                    public void onDismiss() {
                                        AppLog.info("OhaCtrl.loadPageByAssetRunnable cancel");
                                        synchronized (UpdateObject) {
                                            UpdateObject.notify();
                                        }
                                    }
                                }, CurApi_Version, NetApi_Version);
                                // wait until the update dialog is closed
                                synchronized (UpdateObject) {
                                    try {
                                        AppLog.info("OhaCtrl.loadPageByAssetRunnable waiting");
                                        UpdateObject.wait();
                                        AppLog.info("OhaCtrl.loadPageByAssetRunnable done");
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        AppLog.error("OhaCtrl.loadPageByAssetRunnable Exception:" + e.toString());
                                    }
                                }

                                ItemRecord new_tmpHolder = ohaLoadIntf.createApiHandle(modelName,configUrl,softUrl);
                                AppLog.info("OhaCtrl.loadPageByAssetRunnable check new holder");
                                if (new_tmpHolder != null) {
                                    AppLog.info("OhaCtrl.loadPageByAssetRunnable check _newHolder!=null");
                                    new_tmpHolder.index = _page.index;
                                    UpdatePage(new_tmpHolder.checksum, new_tmpHolder.version, new_tmpHolder.path, new_tmpHolder.url, new_tmpHolder.title, new_tmpHolder.note,new_tmpHolder.extra);

                                    _page.title= new_tmpHolder.title;
                                } else {
                                    AppLog.info("OhaCtrl.loadPageByAssetRunnable check new holder=null");
                                    setDeviceReady(PageIdx);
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
                        } else if (_newHolder != null) {
                            try {
                                AppLog.info("ohactrl.loadPageByAssetRunnable.UpdatePage cp0");
                                RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.UpdatePage=," + _newHolder.checksum + "," + _newHolder.path, true);
                                UpdatePage(_newHolder.checksum, _newHolder.version, _newHolder.path, _newHolder.url, _newHolder.title, _newHolder.note,_newHolder.extra);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AppLog.error("ohactrl.loadPageByAssetRunnable.UpdatePage cp0 Exception :" + ex.toString());
                                RecordDevInfo(curPlugInDevId, "A_EX", "ohactrl.loadPageByAssetRunnable.UpdatePage=Exception" + ex.toString() + ",,", true);
                                ohaLoadIntf.onSetting(PageIdx, false);
                            }
                        } else {
                            if (!AppConfig.checkNetApiVersion) {
                                RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage _newHolder=null,,", true);
                                ohaLoadIntf.onSetting(PageIdx, false);
                            }
                            setDeviceReady(PageIdx);
                        }
                    }else{
                        RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage=,,", true);
                        ohaLoadIntf.onSetting(PageIdx, false);
                        setDeviceReady(PageIdx);
                    }
                    // -1 marks that no page was added in this run.
                    NewPageIdx = -1;
                } else {
                    AppLog.info("ohactrl.loadPageByAssetRunnable.add page cp0");
                    ConfigInfo _config = null;
                    // A controller page with its own URL loads its config from the given path.
                    // Otherwise, when the global cache exists, the remote config is tried first
                    // and then the assets; without it, only the assets are used.
                    if (autoUpdate && !configUrl.startsWith("http://www.vendor.example/OHA/OHA_API")) {
                        if (OhaOptions.showEnabled)
                            _config = loadApiConfig(apiName, false, configUrl);
                        else
                            _config = loadApiConfig(modelName, false, configUrl);
                    } else {
                        if (globalCacheExists()) {
                            _config = loadApiConfig(OhaOptions.showEnabled ? apiName : modelName, true, null, true);
                            if (_config == null) {
                                if (OhaOptions.showEnabled)
                                    _config = loadApiConfig(apiName, false);
                                else
                                    _config = loadApiConfig(modelName, false);
                            }
                        } else {
                            if (OhaOptions.showEnabled)
                                _config = loadApiConfig(apiName, false);
                            else
                                _config = loadApiConfig(modelName, false);
                        }
                    }
                    if (_config == null) {
                        // With no config, the thread ends without adding or saving anything.
                        return;
                    }

                    ItemRecord _page = new ItemRecord();
                    _page.url = softUrl;
                    _page.path = configUrl;
                    // The config path is replaced by strGetConfigURL's choice for this token.
                    _page.path = strGetConfigURL(autoUpdate, _page, modelName);

                    _page.enabled = autoUpdate;

                    // Load additional strings from config file
                    try {
                        _page.note = _config.titles[0];
                        _page.extra = _config.titles[1];
                        _page.version = _config.models[1];
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        _page.note = "";
                        _page.extra = "";
                        _page.version = "";
                    }

                    AppLog.info("ohactrl.loadPageByAssetRunnable.write page modelname = " + modelName);
                    _page.checksum = modelName;
                    _page.title = _config.version;

                    int pagecount = pageList.size();
                    boolean ReplacePage = false;
                    // With replacement on and displayType or more pages, the last page is
                    // overwritten, and its id becomes the list size rather than a fresh id.
                    if (AppConfig.replacePageEnabled && pagecount >= AppConfig.displayType) {
                        ReplacePage = true;
                        _page.index = pageList.size();
                        _page.title = _config.version;
                        pageList.set(pageList.size() - 1, _page);
                    } else {
                        _page.index = getNewPageIdx();
                        if (AppConfig.verboseLogging)
                            Log.d("TENS", "OhaCtrl.loadPageByAssetRunnable _page.PageIdx = " + _page.index);
                        pageList.add(_page);
                        pagecount++;

                        AppLog.info("OhaCtrl.loadPageByAssetRunnable, pageList.add(), _page.ConfigUrl=" + _page.path);
                    }

                    String UrlStr = null;
                    // Both branches leave the new record at the last list position.
                    NewPageIdx = pagecount - 1;
                    try {
                        // Icon base is the assets folder of the API if it holds Config.html;
                        // otherwise the remote folder, or its Test folder in offline mode unless
                        // the global cache exists for a shared model.
                        if (OhaOptions.showEnabled) {
                            if (apiName.startsWith("&")) {
                                if (OhaOptions.debugMode && modelName.contains("oMass"))
                                    UrlStr = "file:///android_asset/" + "ohaApi" + "/" + "oMass" + File.separator;
                                else
                                    UrlStr = "file:///android_asset/" + "ohaApi" + "/" + apiName.substring(1) + "/";
                                String assetStr = UrlStr.replace("file:///android_asset/", "") + "Config.html";

                                if (!PopupUtil.assetExists(context, assetStr)) {
                                    if (OhaOptions.debugMode && modelName.contains("oMass"))
                                        UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + "oMass" + "/";
                                    else if (OhaOptions.offlineMode) {
                                        if (globalCacheExists() && modelName.startsWith("&")) {
                                            UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + apiName.substring(1) + "/";
                                        } else {
                                            UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/Test" + "/" + apiName.substring(1) + "/";
                                        }
                                    } else
                                        UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + apiName.substring(1) + "/";
                                }
                            } else {
                                if (OhaOptions.debugMode && modelName.contains("oMass"))
                                    UrlStr = "file:///android_asset/" + "ohaApi" + "/" + "oMass" + File.separator;
                                else
                                    UrlStr = "file:///android_asset/" + "ohaApi" + "/" + apiName + "/";
                                String assetStr = UrlStr.replace("file:///android_asset/", "") + "Config.html";
                                if (!PopupUtil.assetExists(context, assetStr)) {
                                    if (OhaOptions.debugMode && modelName.contains("oMass"))
                                        UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + "oMass" + "/";
                                    else
                                        UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + apiName + "/";
                                }
                            }
                        } else {
                            if (modelName.startsWith("&")) {
                                if (OhaOptions.debugMode && modelName.contains("oMass"))
                                    UrlStr = "file:///android_asset/" + "ohaApi" + "/" + "oMass" + "/";
                                else
                                    UrlStr = "file:///android_asset/" + "ohaApi" + "/" + modelName.substring(1) + "/";

                                String assetStr = UrlStr.replace("file:///android_asset/", "") + "Config.html";
                                if (!PopupUtil.assetExists(context, assetStr)) {
                                    if (OhaOptions.debugMode && modelName.contains("oMass"))
                                        UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + "oMass" + "/";
                                    else
                                        UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + modelName.substring(1) + "/";
                                }
                            } else {
                                if (OhaOptions.debugMode && modelName.contains("oMass"))
                                    UrlStr = "file:///android_asset/" + "ohaApi" + "/" + "oMass" + "/";
                                else
                                    UrlStr = "file:///android_asset/" + "ohaApi" + "/" + modelName + "/";

                                String assetStr = UrlStr.replace("file:///android_asset/", "") + "Config.html";
                                if (!PopupUtil.assetExists(context, assetStr)) {
                                    if (OhaOptions.debugMode && modelName.contains("oMass"))
                                        UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + "oMass" + "/";
                                    else
                                        UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + modelName + "/";
                                }
                            }
                        }

                        try {
                            // multi language icon
                            DownloadIconNew(_page.index, UrlStr, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (AppConfig.verboseLogging) {
                                Log.e(AppConfig.logTag, "loadPageByAssetRunnable DownloadIconNew:Exception:" + ex.toString());
                            }
                        }

                        // A replaced page reports onSetting; an added page reports onFlag and gets
                        // a UI record.
                        if (ReplacePage)
                            ohaLoadIntf.onSetting(NewPageIdx, false);
                        else {
                            ohaLoadIntf.onFlag(NewPageIdx, false);
                            verMgr.createUiJson(_page, Boolean.TRUE);
                        }
                        setDeviceReady(NewPageIdx);
                    } catch (Exception ex) {
                        // Any failure removes the entry at NewPageIdx before rethrowing; in
                        // replacement mode that is the overwritten slot.
                        pageList.remove(NewPageIdx);
                        throw ex;
                    }
                }

                if (AppConfig.verboseLogging) {
                    Log.i(AppConfig.logTag, "loadPageByAssetRunnable SavePageTable");
                }
                SavePageTable();

                if (AppConfig.verboseLogging) {
                    Log.i(AppConfig.logTag, "before LoadBgConfigR");
                }
                Thread t;
                if (OhaOptions.showEnabled) {
                    if (PageIdx >= 0) {
                        // case 0
                        AppLog.info("Before LoadBgWebViewR case0, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
                        // Cases 0 and 1 run under showEnabled with the API name, and cases 2 and 3
                        // with the model name. Known and new pages differ in the position passed
                        // and in the ishex flag.
                        LoadBgWebViewFunction(PageIdx, apiName, ConfigUrl_Src, softUrl, false);

                        AppLog.info("After LoadBgWebViewR case0");

                        if (AppConfig.skipNewApiCheck)
                            return;

                        // The version check runs unless newApiCheckLimited is set, and always runs
                        // when newApiCheckForced is set.
                        if (!AppConfig.newApiCheckLimited||AppConfig.newApiCheckForced) {
                            AppLog.info("After LoadBgWebViewR case0.1");
                            t = new Thread(new CheckNewApiTask(PageIdx, modelName, ConfigUrl_Src, softUrl, false, autoUpdate));
                            t.start();
                        }
                    }
                    // case 1
                    else {
                        AppLog.info("Before LoadBgWebViewR case1, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
                        LoadBgWebViewFunction(NewPageIdx, apiName, ConfigUrl_Src, softUrl, true);

                        AppLog.info("After LoadBgWebViewR case1 softUrl=" + softUrl);

                        if (AppConfig.skipNewApiCheck)
                            return;
                        if (!AppConfig.newApiCheckLimited||AppConfig.newApiCheckForced) {
                            t = new Thread(new CheckNewApiTask(NewPageIdx, modelName, ConfigUrl_Src, softUrl, true, autoUpdate));
                            t.start();
                        }
                    }
                }
                // case 2
                else {
                    if (PageIdx >= 0) {
                        AppLog.info("Before LoadBgWebViewR case2, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
                        // Without showEnabled the version check always starts.
                        LoadBgWebViewFunction(PageIdx, modelName, ConfigUrl_Src, softUrl, false);
                        AppLog.info("After LoadBgWebViewR case2");
                        t = new Thread(new CheckNewApiTask(PageIdx, modelName, ConfigUrl_Src, softUrl, false, autoUpdate));
                    }
                    // case 3
                    else {
                        AppLog.info("Before LoadBgWebViewR case3, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
                        LoadBgWebViewFunction(NewPageIdx, modelName, ConfigUrl_Src, softUrl, true);
                        AppLog.info("After LoadBgWebViewR case3");

                        t = new Thread(new CheckNewApiTask(NewPageIdx, modelName, ConfigUrl_Src, softUrl, true, autoUpdate));
                    }
                    t.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if(_dialog_update_page!=null)
                    _dialog_update_page.dismissDialog();
                PopupUtil.dismissProgress();
            }

            AppLog.info("OhaCtrl.loadPageByAssetRunnable end, globalCacheExists=" + globalCacheExists());
        }
    };

    /**
     * Loads a page through a plain URL. A known page goes through the same update decision as
     * LoadPageTask, and in debug builds with assetFallback an unknown page is first added from the
     * assets. It then sends the background page and starts CheckConfigRunnable when online or when
     * loading a bundled error or default page. On failure, a page added in this run is removed and
     * onFailure is reported on the main thread.
     */
    private class LoadPageByUrlRunnable implements Runnable{
        // 执行初始化操作
        private String modelName = null, configUrl = null, softUrl = null;
        private int pageIdx = -1;
        private boolean autoUpdate = false;
        private String bgHtml = "";
        /**
         * True when AddAsssetPage added a page in this run, so the failure path knows to remove
         * it.
         */
        private boolean pageAdded = false;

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

            // Network state is read once at the start and used for the final check.
            boolean bIsNetWorkOn = checkNetwork();

            if (AppConfig.verboseLogging)
                Log.i("TENS", "LoadPageByUrlRunnable, start modelName="+modelName+";configUrl="+configUrl+";softUrl="+softUrl);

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
                // Only debug builds with assetFallback add an unknown page from the assets;
                // otherwise pageIdx stays -1, and CheckConfigRunnable creates the page.
                if(AppConfig.isDebug && pageIdx == -1 && AppConfig.assetFallback) {
                    pageIdx = AddAsssetPage(pageIdx, modelName, configUrl, softUrl, autoUpdate, bgHtml);
                    pageAdded = pageIdx != -1;
                }
                if (pageIdx != -1) {
                    ItemRecord ir = pageList.get(pageIdx);
                    String versionKey = ir.title;
                    if (_newHolder != null)
                        _newHolder.index = ir.index;
                    boolean bIsNeedLoadByNetWork = false;
                    if (AppConfig.verboseLogging)
                        Log.i("TENS", "LoadPageByUrlRunnable :cp0 CurVersion:" + versionKey);
                    if (AppPreferences.autoUpdateMode) {
                        if (_newHolder == null) {
                            // Without a pending record, the page is reported as settled before the
                            // version check.
                            ohaLoadIntf.onSetting(pageIdx, false);
                        }
                        String _curVersion = null;

                        _curVersion = ir.title;

                        String _netVersion = null;
                        if (AppConfig.checkNetApiVersion) {
                            ConfigInfo configInfo = null;
                            try {
                                configInfo = GetNetVersion(pageIdx, ir.checksum, ir.path, ir.enabled);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AppLog.error("OhaCtrl.LoadPageLoadPageByUrl GetNetVersion Exception:" + ex.toString());
                            }
                            if (configInfo != null && !configInfo.updateMode.equals("background")) {
                                _netVersion = configInfo.version;
                                if (_newHolder == null) {
                                    AppLog.error("OhaCtrl.LoadPageLoadPageByUrl ohaLoadIntf.GetUpdateHolder is null");
                                    AppLog.info("OhaCtrl.LoadPageLoadPageByUrl UiUpdateMode=" + configInfo.updateMode);
                                    boolean bIsShowTip = false;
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
                                        if (AppConfig.deleteSameVersionHolder) {
                                            AppLog.info("OhaCtrl.LoadPageLoadPageByUrl ohaLoadIntf.DelUpdateHolder, ConfigUrl=" + _newHolder.path);
                                            ohaLoadIntf.onTask(modelName, configUrl, softUrl);
                                        }
                                    } else {
                                        //Load NetWork latest page
                                        AppLog.info("OhaCtrl.LoadPageLoadPageByUrl ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + _newHolder.path);
                                        boolean bIsShowTip = configInfo.updateMode.equals("UserOption") ? true : false;
                                        if (checkUpdate(_newHolder.title, _netVersion, bIsShowTip) == true) {
                                            AppLog.info("OhaCtrl.LoadPageLoadPageByUrl Move new cache to cur cache");
                                            // A pending record with a different version is applied
                                            // first, and the page then still takes the download
                                            // path.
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
                                        synchronized (UpdateObject) {
                                            UpdateObject.notify();
                                        }
                                    }
                                }, ir.title, _netVersion);

                                // The record is queued after the dialog opens and before this
                                // thread waits.
                                ohaLoadPageBg.addPage(_netVersion, ir);

                                // Block until the update dialog is dismissed
                                synchronized (UpdateObject) {
                                    try {
                                        AppLog.info("OhaCtrl.LoadPageLoadPageByUrl waiting");
                                        UpdateObject.wait();
                                        AppLog.info("OhaCtrl.LoadPageLoadPageByUrl done");
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        AppLog.error("OhaCtrl.LoadPageLoadPageByUrl Exception:" + e.toString());
                                    }
                                }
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
                                // A failure in the update path still reports the page and its
                                // devices.
                                ohaLoadIntf.onSetting(pageIdx, false);
                                setDeviceReady(pageIdx);
                            }
                        } else {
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

                // The background page is sent only for a known or just-added page.
                if(bgHtml != null && bgHtml.length()>0 && pageIdx>=0){
                    LoadBgWebViewFunction(pageIdx, modelName, "", bgHtml, false);
                }
                // CheckConfigRunnable runs when online, or when the config is the bundled error
                // page or the default page, which need no network.
                if(bIsNetWorkOn || configUrl.indexOf("file:///android_asset/html/error_page/default")==0 || configUrl.indexOf(AppConfig.defaultPageUrl)==0)
                {
                    Thread thread = new Thread(new CheckConfigRunnable(pageIdx, modelName, configUrl, softUrl, autoUpdate, bgHtml));
                    thread.start();
                }
            } catch (Exception ex)
            {

                threadException = ex;
                threadException.printStackTrace();
                AppLog.info("OhaCtrl.LoadPageByUrlRunnable: _dialog_update_page.close start");
                if (_dialog_update_page != null)
                    _dialog_update_page.dismissDialog();
                PopupUtil.dismissProgress();
                // Unless notifyOnFailure is set, cleanup and onFailure run on the main thread.
                if (!AppConfig.notifyOnFailure) {
                    _h.post(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.info("ohaLoadIntf.LoadPageResult _pageIdx=" + pageIdx);
                            if (pageIdx != -1 && pageAdded) {
                                // A page added by this run is removed and the table is saved
                                // together on the handler thread.
                                pageList.remove(pageIdx);
                                SavePageTable();
                            }
                            AppLog.info("ohaLoadIntf.LoadPageResult fail cp0");
                            ohaLoadIntf.onFailure(SoftwareUrl, false, threadException);
                        }});
                }
                ex.printStackTrace();
            }
            // Cleared when the run ends, whether it succeeded or failed.
            loadPageThread = null;
            AppLog.info("OhaCtrl.LoadPageByUrlRunnable end");

        }
    };

}
