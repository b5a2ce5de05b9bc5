package com.syvimex.OHA.WebCtrl;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.FileUtil;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.ResourceHelper;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.SettingsStore;
import com.syvimex.home.PageInfo;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.PictureLoadListener;

import java.io.File;

public class FragmentOhaWebCtrl extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    int bodyHeightPx;

    PageCallback pageListener;

    public String pageKey = null;
    public String appIdBackup = null;
    public String pendingUrl = null;
    public String softUrl = null;
    public String appIcon = null;
    public String configUrl = null;
    public String subDevSoftUrl = null;
    public String appOverrideUrl = null;
    public boolean isOhaControllerOn = true;
    public boolean bgEnabled = true;
    public int deviceIndex = -1;
    public boolean hasNoTitle = false;
    public String extraText = "";
    public int pageId = -1;
    public int pageId2 = -1;

    private PageCallback2 callback;
    public boolean isTimedOut = false;
    OhaConfig config;

    private WindowManager windowManager;

    private Handler handler = null;

    private boolean resumed = false;
    private boolean allowScrollEvents = false;
    private boolean isPageFinished = false;

    public HomeListScrollWebView mainWebView = null;
    private HomeListScrollWebView bgWebView = null;
    OhaWebViewCtrl webViewCtrl = null;
    public String titleName = null;

    Context context;
    ViewGroup.MarginLayoutParams webViewMargins;
    ViewGroup.MarginLayoutParams bgWebViewMargins;
    ViewGroup.MarginLayoutParams currentMargins = null;
    RelativeLayout webContainer;

    boolean fromCache = false;
    int bodyTop = 0;
    int bodyWidth = 0;
    int bodyHeight = 0;
    String lastText = "";
    int minValue = 15;
    int maxValue = 20;

    AppTimer audioHelper = null;
    boolean isInitLoadFailed;
    boolean firstShow = true;

    public boolean isInitLoadDone = false;
    boolean burnPending = false;
    public int captureCount = 0;
    boolean uiEnabled = true;
    Thread workerThread = null;
    String bgPageUrl = "";
    ResourceHelper resourceHelper = null;
    boolean isUiReady = false;
    Object lock = new Object();
    String displayMode = "on";
    boolean bgSwitch = false;
    public boolean finishedFlag = false;
    private AlertDialog dialog = null;

    private MiniAppDownloader downloader = null;

    @Override
    public void onResume() {
        String _str;

        super.onResume();
        resumed = true;

        // Moves mainWebView back from the overlay into its own container when this page is
        // selected or nothing is (-1); clearing bgSwitch makes the move happen once per swap
        if (AppConfig.swapTopWebView &&
                ((Home) context).overlayLayout != null && bgSwitch == true) {
            if (((Home) context).homeManager.selectedOhaIndex == this.pageId2
                    || ((Home) context).homeManager.selectedOhaIndex == -1) {
                bgSwitch = false;
                AppLog.log("fragmentohawebctrl.onResume ChangeTopWebView");
                ((Home) context).overlayLayout.removeAllViews();
                webContainer.addView(mainWebView);
            }
        }
        AppLog.log("fragmentohawebctrl .onResume()");
        if (context == null) {
            _str = "_context null";
            if (AppConfig.debugLog) Log.e(_str, "_context null (fragmentohawebctrl)onResume");
            return;
        } else {
            _str = "_context null";
            if (AppConfig.debugLog) Log.i(_str, "!=" + _str + " (fragmentohawebctrl)onResume");
        }
        if (AppConfig.debugLog)
            Log.d("webview", "oha web loadUrl:LoadPage,onResume initWebView_title" + titleName);
        // The resize runs 500 ms later unless margins are already known and the load timed out
        if (currentMargins == null || !isTimedOut) {
            mainWebView.postDelayed(resizeTask, 500);
        } else {
            if (AppConfig.debugLog)
                Log.d("webview", "oha web loadUrl:LoadPage,onResume mMarginsParams !=null" + titleName);
        }
        if (AppConfig.debugLog)
            Log.d("webview", "onResume mWebViewtop:" + bodyTop + ";mWebViewright:" + bodyWidth + "mWebViewbottom:" + bodyHeight);

        if (OhaOptions.cacheEnabled)
            applyPolling(true);

        if (AppConfig.hideApiWebView)
            setApiWebViewVisibility(View.INVISIBLE);

        // Only visible web views are resumed
        if (mainWebView != null && mainWebView.getVisibility() == View.VISIBLE)
            mainWebView.onResume();

        if (bgWebView != null && bgWebView.getVisibility() == View.VISIBLE)
            bgWebView.onResume();

        notifyUiNew();

        if (webViewCtrl.isPageFinished())
            checkOrientation();

        // Posted to the main looper, so it runs after onResume returns
        handler.post(new Runnable() {
            @Override
            public void run() {
                String setting = SettingsStore.getSearchBarSwitch(pageId2);
                AppLog.log("fragmentohawebctrl .onResume() _str=" + setting);

                String deviceMode = displayMode;
                Home home = ((Home) context);
                AppLog.log("fragmentohawebctrl .onResume() home_activity.mnLastIndex=" + home.currentPage
                        + ";mnPageIdx=" + pageId);
                // Mode handling applies only to the page shown now and never while burnPending is
                // set; modes other than "on" and "off" do nothing
                if (home.currentPage == pageId && !burnPending) {
                    if (deviceMode.equalsIgnoreCase("on")) {
                        ((Home) context).setServiceEnabled(false);
                    } else if (deviceMode.equalsIgnoreCase("off")) {
                        ((Home) context).hideButtonsForMode();
                    }
                }
            }
        });
    }

    private abstract class CommandTask implements Runnable {
        protected String url = null;
        protected String[] args = null;

        public CommandTask(String str, String[] args) {
            this.url = str;
            this.args = args;
        }
    }

    /**
     * Each constructor sets only some fields; the rest keep url null, silent false, flagged false,
     * index -1
     */
    public abstract class BackgroundLoadTask implements Runnable {
        protected String url = null;
        protected boolean silent = false;
        protected boolean flagged = false;
        protected int index = -1;

        public BackgroundLoadTask(int i) {
            this.index = i;
        }

        public BackgroundLoadTask(String str) {
            this.url = str;
        }

        public BackgroundLoadTask(String str, boolean z) {
            this.url = str;
            this.silent = z;
        }

        public BackgroundLoadTask(boolean z) {
            this.silent = z;
        }

        public BackgroundLoadTask(boolean z, String str) {
            this.url = str;
            this.flagged = z;
        }
    }

    public void sendDevOff() {
        // The URL is read here on the calling thread, before the worker starts, because WebView
        // methods belong to the thread that owns the view
        String url = this.bgWebView.getUrl();
        new Thread(new BackgroundLoadTask(url) {

            @Override
            public void run() {
                // Each argument starts with a type letter: D before the device index, S before
                // each string. The third slot defaults to the background page URL
                String[] cmdString = new String[]{"D" + FragmentOhaWebCtrl.this.deviceIndex, "S" + FragmentOhaWebCtrl.this.pageKey, "S" + url};
                // Without key folders the third argument is always the config JSON, with double
                // quotes backslash-escaped, e.g. a"b becomes a\"b
                if (AppConfig.useAppKeyFolder) {
                    // With key folders on, only keys starting with "&" replace the URL with the
                    // folder of bgPageUrl; other keys keep the URL
                    if (FragmentOhaWebCtrl.this.pageKey.startsWith("&")) {
                        cmdString[2] = "S" + PopupUtil.getUrlFolder(FragmentOhaWebCtrl.this.bgPageUrl).replace("\"", "\\\"");
                    }
                } else cmdString[2] = "S" + FragmentOhaWebCtrl.this.config.jsonString.replace("\"", "\\\"");
                try {
                    // Failures are only printed; the caller is never told whether the command ran
                    FragmentOhaWebCtrl.this.runJavaCmd2("OHA_DevOff", cmdString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    void downloadMiniAppBg() {
        String url = this.softUrl;

        try {
            url = bgWebView.getUrl().replace("/_oha_default.html", "") + "/";
        } catch (Exception e) {
            e.printStackTrace();
        }

        ItemRecord item = new ItemRecord();
        item.index = this.pageId2;
        item.checksum = this.pageKey;
        item.url = url;
        // url and path both hold the same folder URL
        item.path = url;
        item.enabled = this.bgEnabled;
        AppLog.log("ohaLoadMiniWebAppBg DownLoadBgMiniApp??start");
        downloader.addPage("", item);
    }

    /**
     * Ignores every picture until setLoadListener replaces it
     */
    private PictureLoadListener bitmapCallback = new PictureLoadListener() {
        @Override
        public void onPictureReady(String str, String str2, Bitmap bitmap) {

        }
    };

    public void setLoadListener(PictureLoadListener pictureLoadListener) {
        bitmapCallback = pictureLoadListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        String _str;
        if (context == null) {
            _str = "_context null";
            if (AppConfig.debugLog) Log.e(_str, "_context null (fragmentohawebctrl)onStart");
        } else {
            _str = "_context null";
            if (AppConfig.debugLog) Log.i(_str, "!=null " + _str + " (fragmentohawebctrl)onStart");
        }
    }

    void downloadUiAppBg() {
        String webViewUrl = mainWebView.getUrl();
        ItemRecord item = new ItemRecord();
        item.index = this.pageId2;
        item.checksum = this.pageKey;
        item.url = webViewUrl;
        item.path = webViewUrl;
        item.enabled = this.bgEnabled;
        AppLog.log("ohaLoadMiniWebAppBg DownLoadUiApp?\u0080start mbIsoha_controller_on=" + isOhaControllerOn);
        AppLog.log("ohaLoadMiniWebAppBg DownLoadUiApp?\u0080start mbIsoha_controller_on_mini=" + this.bgEnabled);
        AppLog.log("ohaLoadMiniWebAppBg DownLoadUiApp?\u0080start webViewUrl=" + webViewUrl);
        AppLog.log("ohaLoadMiniWebAppBg DownLoadUiApp?\u0080start mstrSoftUrl=" + softUrl);
        downloader.addPage("", item);
    }

    public void setWebEventHandler(PageCallback2 pageCallback) {
        callback = pageCallback;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AppConfig.debugLog) Log.d(getTag(), "webviw ctrl : onStop");
    }

    public interface PageCallback2 {
        void onCapture(int i, Bitmap bitmap);

        String buildCommand(int i1, byte b1, byte b2, int i2);

        void onClose(int i2);

        void onLoadUrl(String str);

        void onProgress(int i, int i2);

        void onReload();

        void onSaveData(int i, byte[] bArr);

        void onShowMessage(String str, String str2, boolean z);

        void onSubtitleChanged(int i, String str);

        void onTitleChanged(int i, String str, String str2);

        void onWebFinish(String str);

        String getSetting(int holdStyle, int venueScreen, String hostname);
    }

    private float alpha = 0;

    public void setAlpha(float alpha) throws Exception {
        if (alpha > 1 || alpha < 0) {
            throw new Exception("Alpha value is not a correct value!!");
        }

        // Stored before posting; the runnable reads the field when it runs, so rapid calls all
        // apply the last value. init must have created handler first
        this.alpha = alpha;

        handler.post(new Runnable() {
            @Override
            public void run() {
                mainWebView.setAlpha(FragmentOhaWebCtrl.this.alpha);
            }
        });
    }

    public void init(Context context, PageInfo info, boolean fromCache2) {
        PageInfo pageInfo = info;
        this.context = context;
        // The handler targets the main looper, so posted work touches views on the UI thread
        // whatever thread calls in
        this.handler = new Handler(Looper.getMainLooper());
        this.lock = new Object();
        this.isUiReady = false;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        mDisplay.getSize(screenSize);
        // With null info the page fields keep their defaults, such as -1 indices and null URLs
        if (pageInfo != null) {
            this.pageId = pageInfo.ohaListIndex;
            this.pageId2 = pageInfo.ohaPageIndex;
            // pageKey and appIdBackup start with the same model name
            this.appIdBackup = this.pageKey = pageInfo.modelName;
            String pageName = info.pageName;
            this.titleName = pageInfo.title;
            this.pendingUrl = pageInfo.subtitle;
            this.softUrl = pageInfo.softwareUrl;
            this.configUrl = pageInfo.configUrl;
            this.hasNoTitle = pageInfo.isUpdateAvailable;
            this.appIcon = pageInfo.longUrl;
            this.isOhaControllerOn = pageInfo.isApiEnabled;
        }
        this.fromCache = fromCache2;
        // The timer exists only when one of the timer flags is on; otherwise audioHelper stays
        // null
        if (AppConfig.useAppTimer || AppConfig.useAppTimer2) {
            this.audioHelper = new AppTimer();
            this.audioHelper.setCallback(new AppTimer.TimerCallback() {
                @Override
                public boolean isReady() {
                    // Checks in the background whether the UI page is still alive
                    new Thread(new BackgroundLoadTask(true) {

                        @Override
                        public void run() {
                            FragmentOhaWebCtrl.this.isInitLoadFailed = false;
                            AppLog.log("oha_api. start");
                            try {
                                FragmentOhaWebCtrl.this.runJavaCmd2("oha_api.isUiAlive", null);
                                AppLog.log("oha_api.isUiAlive end");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    return false;
                }

                @Override
                public void sendData(byte[] bArr) {
                    try {
                        // Data is tagged with deviceIndex, which stays -1 until assigned
                        callback.onSaveData(deviceIndex, bArr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCommand(String str) {
                    AppLog.log("mAppTimer.onCmd start strCmd=" + str);

                    // Timer commands are routed like a web click for this page's pageId2
                    onWebClick(false, pageId2, "", "", str);
                }
            });
        }
    }

    public void setPageListener(PageCallback pageCallback) {
        this.pageListener = pageCallback;
    }

    void onPageStage(int stage) {
    }

    public int getPageStage() {
        return this.captureCount;
    }

    String getSnapPath(int pageIndex) {
        // e.g. index 3 gives OhaPage_3/snap under the app file path
        String path = "OhaPage_" + pageIndex + File.separator + "snap";
        return FileUtil.getAppFilePath(context, path);
    }

    public boolean isFinishedFlag() {
        return finishedFlag;
    }

    public boolean isPaused() {
        return burnPending;
    }

    String getStartUrl() {
        return resolveUrl(null);
    }

    public boolean isWebPageFinished2() {

        // Reports false until webViewCtrl is created, instead of throwing
        if (webViewCtrl == null)
            return false;

        return webViewCtrl.isPageFinished();
    }

    String resolveUrl(String pageKey) {
        if (pageKey == null) {
            pageKey = softUrl;
        }
        if (pageKey.indexOf("file:///android_asset") == 0
                || pageKey.indexOf("api://bg/DM.html") == 0) {
            String appKey = this.pageKey;

            // The override key is used only when both appOverrideUrl and subDevSoftUrl are set
            if (appOverrideUrl != null && subDevSoftUrl != null) {
                appKey = appOverrideUrl;
            }
            // In debug mode any key containing "oMass" goes to the shared controller page instead
            // of a per-key folder
            if (OhaOptions.debugMode == true &&
                    appKey.contains("oMass")) {
                pageKey = "file:///android_asset/ohaApi/bg/OHA_Controller/DM.html";
                // Fall back to the page without the controller folder when that asset is missing
                String _key = pageKey.replace("file:///android_asset/", "");
                if (!PopupUtil.assetExists(context, _key)) {
                    pageKey = pageKey.replace("/OHA_Controller", "");
                }
            } else {
                // A colon past the first character cuts off the suffix, e.g. "&abc:2" becomes
                // "&abc"; a colon at index 0 is left in place
                if (appKey.indexOf(":") > 0)
                    appKey = appKey.split(":")[0];

                pageKey = "file:///android_asset/ohaApi/" + appKey.substring(1) + "/bg/DM.html";
            }
        }
        return pageKey;
    }

    public interface LayoutListener {
        void onVisibilityChanged(boolean visible);

        void onScrollChanged(int i, int i2, int i3, int i4);
    }

    public interface PageCallback {
        void onPageCount(int i);

        void onPageIndex(int i);
    }
}
