package com.syvimex.OHA.WebCtrl;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.FileUtil;
import com.syvimex.OHA.utility.ImageUtil;
import com.syvimex.OHA.utility.MultiSwipeRefreshLayout;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.OHA.utility.PendingTask;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.TimestampUtil;
import com.syvimex.home.AppConfig;
import com.syvimex.home.FloatWindowManager;
import com.syvimex.home.Home;
import com.syvimex.home.PageManager;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.PictureLoadListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Receives swipe-to-refresh events because setupViews registers it on the laySwipe layout;
 * onRefresh then reloads the main or the background page. Many fields below are read both from
 * main-thread callbacks and from the worker threads the load methods start; the Object and
 * Semaphore fields are the points where one side waits for the other.
 */
public class FragmentOhaWebCtrl extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Gates hiding the mask image, saving captures and enabling swipe-to-refresh; it is not
     * assigned anywhere in this class after this initializer, so those paths run whenever they are
     * reached.
     */
    boolean isActive = true;
    /**
     * The default listener ignores the call; setLoadListener replaces it. updateUrl's onFinished
     * passes the page URL (empty for the bundled DM page), the title and a null bitmap.
     */
    private PictureLoadListener bitmapCallback = new PictureLoadListener() {
        @Override
        public void onPictureReady(String strPath, String picturePath, Bitmap bitmap) {
        }
    };

    /**
     * Layout callbacks from the host: onPageIndex fires once setWebViewSizeTask sees a laid-out
     * main view, onPageCount comes from initLoadPage when the display has a size and the page has
     * not timed out; both receive pageId2.
     */
    public interface PageCallback {
        void onPageIndex(int pageIndex);

        void onPageCount(int iDs);
    }

    /**
     * Event sink supplied by setWebEventHandler. There is no default in the fragment, and the
     * handlers call it without a null check, so it must be set before the web views start loading.
     * Most calls pass pageId2 as the page id.
     */
    public interface PageCallback2 {
        void onLoadUrl(String url);

        void onReload();

        void onSaveData(int pageId, byte[] byte_data);

        /**
         * Answers readValue requests from the pages; the main view passes the page's own command
         * number as the first argument, while the background and local views pass the fragment's
         * deviceIndex.
         */
        String buildCommand(int backType, byte devIdHigh, byte devId, int info);

        /**
         * onWebClick ends here for every command it does not answer itself, calling getSetting(-1,
         * pageId2, command) and returning the result to the page.
         */
        String getSetting(int nTypeId, int nType, String def);

        /**
         * logMessage feeds every log line through here with a tag, a message prefixed by both page
         * ids, and the caller's save flag as the third argument.
         */
        void onShowMessage(String msg, String appname, boolean autoFinish);

        /**
         * Receives every progress step from both the main and the background view, 0 to 100.
         */
        void onProgress(int pageId, int progress);

        void onClose(int pageId);

        /**
         * Receives bitmaps from the capture tasks; captureRunnable and bgCaptureRetryTask call it
         * only after the snapshot file was written, while captureLocalTask calls it without saving
         * anything.
         */
        void onCapture(int pageId, Bitmap bitmap);

        /**
         * titleFetchTask and bgTitleTask report the title and subtitle they settled on; the
         * subtitle may be empty.
         */
        void onTitleChanged(int pageId, String title, String subTitle);

        void onSubtitleChanged(int pageId, String subTitle);

        void onWebFinish(String devid);

        /** Ignores every call: the page panels use it until a caller hands them a callback. */
        PageCallback2 NONE = new PageCallback2() {
            @Override
            public void onLoadUrl(String url) {
            }

            @Override
            public void onReload() {
            }

            @Override
            public void onSaveData(int pageId, byte[] data) {
            }

            @Override
            public String buildCommand(int pageId, byte devIdHigh, byte devId, int info) {
                return null;
            }

            @Override
            public String getSetting(int pageId, int nType, String def) {
                return null;
            }

            @Override
            public void onShowMessage(String msg, String appname, boolean autoFinish) {
            }

            @Override
            public void onProgress(int pageId, int progress) {
            }

            @Override
            public void onClose(int pageId) {
            }

            @Override
            public void onCapture(int pageId, Bitmap bitmap) {
            }

            @Override
            public void onTitleChanged(int pageId, String title, String subTitle) {
            }

            @Override
            public void onSubtitleChanged(int pageId, String subTitle) {
            }

            @Override
            public void onWebFinish(String url) {
            }
        };
    }

    TextView loadDoneText;
    // empty options (jsonString "") until runBgApiUrl reads the page's options file
    OhaConfig config = new OhaConfig(null);
    /**
     * Set only by init and cast to Home throughout, so the hosting activity must be a Home;
     * lifecycle methods return early while it is null.
     */
    Context context;
    ProgressBar progressBar;
    private WindowManager windowManager;
    RelativeLayout webContainer;
    /**
     * Cleared when the main view starts a page and set in sendDevReady(boolean)'s finally block
     * after the OHA_DevReady attempt.
     */
    boolean isBackgroundLoading;
    boolean isDestroyed = false;
    /**
     * Right edge of the main view recorded in setWebViewSizeTask; origWebViewBottom holds the
     * matching bottom edge.
     */
    int origWebViewRight;
    /**
     * Set by setPageListener; setWebViewSizeTask and initLoadPage call it without a null check, so
     * it must be set before onResume.
     */
    PageCallback pageListener;
    /**
     * resetView stores the container margins here when the requested orientation is not portrait,
     * and in bgWebViewMargins when it is.
     */
    ViewGroup.MarginLayoutParams webViewMargins;
    ViewGroup.MarginLayoutParams bgWebViewMargins;
    /**
     * Set by setWebEventHandler; logMessage, the progress handlers and the capture tasks
     * dereference it directly.
     */
    private PageCallback2 callback;
    /**
     * Holds the alive flag last reported by onUiAlive; the timer's isReady probe clears it before
     * asking the page with oha_api.isUiAlive.
     */
    boolean isInitLoadFailed;
    boolean firstLoad = true;
    /**
     * Looked up only when isActive is true; most methods use it without a check, a few test it for
     * null first.
     */
    MultiSwipeRefreshLayout swipeRefresh = null;
    /**
     * Handler on the main looper, made in init or lazily in setupViews; every UI change requested
     * from a worker thread is posted through it.
     */
    private Handler handler = null;
    /**
     * True between onResume and onPause; handleBackPress does nothing while it is false, and the
     * wait loops in runUrlLoadLocalFull and runUrlLoad stop waiting once it is set.
     */
    private boolean resumed = false;
    /**
     * Set when a bodySize command shrinks the main view into a bar or corner and cleared when it
     * returns to full size. While false, the background view's scroll handler ignores scrolling
     * whenever the main view is visible, the local view's handler ignores it entirely, and
     * onRefresh refreshes the visible main view instead of the background page.
     */
    private boolean allowScrollEvents = false;
    /**
     * Set by bodySize_nBottomBar and cleared by bodySize_bottomBar; while set, runBgApiUrl shows
     * the main view after starting a background load.
     */
    private boolean isBgCaptureRunning = false;
    private boolean isBgLoading = false;
    /**
     * Read only in resetView, where it selects percentage-based bar heights instead of the
     * bodyScaleW ratio.
     */
    private boolean orientationResize = false;
    /**
     * True while the main view uses margins set by a bar or corner command, false after
     * restoreLayoutMargins or bodySize_full; goBackInBgWebView lets the background view go back
     * only while it is true or while the main view is hidden.
     */
    private boolean defaultMargins = true;
    /**
     * Set when a foreground bodySize command arrives and cleared before each main-page load;
     * setUiWebview keeps the background view invisible on non-'&' pages until it is set.
     */
    private boolean bodySizeReceived = false;
    public String pageKey = null;
    /**
     * Copy of the model key made in init; the _Stus reply sends it with ':' replaced by ','.
     */
    public String appIdBackup = null;
    public String titleName = null;
    public String subTitle = null;
    /**
     * App URL of the page from PageInfo, replaced by updatePageData and by the fixed URL when
     * AppConfig.useFixedUrl is set; resolveUrl falls back to it.
     */
    public String softUrl = null;
    /**
     * Last known background page URL, refreshed from bgWebView after loads; bgTitleTask also
     * stores it as the device origin URL the first time.
     */
    public String bgUrlCurrent = null;
    public String configUrl = null;
    /**
     * Set together with appOverrideUrl by subDevPlugIn and cleared by subDevPlugOut and
     * runUrlLoadLocal. While non-null, runJavaCmd2 skips '!' background loads, failed main loads
     * return false instead of throwing, and the _Stus reply describes the sub device instead of
     * the page.
     */
    public String subDevSoftUrl = null;
    /**
     * Sub-device mode name, possibly several names separated by ';'. resolveUrl uses it as the app
     * key while subDevSoftUrl is also set, and sendDevReady(boolean) sends it in place of Home's
     * app URL.
     */
    public String appOverrideUrl = null;
    public boolean isOhaControllerOn = true;
    public boolean bgEnabled = true;
    /**
     * Index of the device this page controls; -1 means none, which makes _Stus answer 'false:-1'
     * and makes sendDevReady(boolean) look up the plugged-in device.
     */
    public int deviceIndex = -1;
    public boolean hasNoTitle = false;
    public String extraArgs = "";
    /**
     * pageId comes from PageInfo.ohaListIndex and is compared with Home.currentPage; pageId2 comes
     * from ohaPageIndex and names the OhaPage_<pageId2> files and goes with every callback.
     */
    public int pageId = -1;
    public int pageId2 = -1;
    /**
     * Cleared by updatePageData; while set, initLoadPage skips onPageCount and onResume skips
     * re-measuring once margins exist.
     */
    public boolean isTimedOut = false;
    public boolean isFinished = false;
    // Read and written only by Home.
    public boolean isLoaded = false;
    public boolean keepState = false;
    public boolean isUpdating = false;
    public boolean isLoadSuccess = true;
    /**
     * Notified when the background page finishes while isResumed is set; runJavaCmd2 replaces it
     * with a fresh object before each '!' background load.
     */
    private Object bgSyncLock = new Object();
    private boolean isResumed = false;
    boolean isUiReady = false;
    /**
     * Monitor for the sub-device load thread: runSubDevUrlLoadLocal waits on it for up to one
     * second after starting the main page, and the main page's finish handler or
     * subDevPlugTimeoutRunnable notifies it.
     */
    Object captureLock = new Object();
    /**
     * Held by each sub-device load thread for its whole main-page load, so two such threads never
     * load the main view at the same time.
     */
    Object subLoadSync = new Object();
    /**
     * Hand-off between runSubDevUrlLoadLocal's calling thread, which waits on it, and the
     * main-thread tasks that stop loading and then notify. init replaces it; subDevPlugOut,
     * onDetach and subUiTimeoutRunnable also notify it.
     */
    Object subUiSync = new Object();
    /**
     * Notified once sendDevReady(boolean) has tried to send OHA_DevReady, and when a sub-device
     * load thread fails.
     */
    Object commandLock = new Object();
    /**
     * Worker that waits for the main page to reach 100 percent before re-sending OHA_DevReady;
     * starting a new one interrupts the old, and OHA_DevOff and onDestroy interrupt it too.
     */
    Thread bgThread = null;

    /**
     * Timeout loading refreshes out and prevents infinite waiting
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.info("fragmentohawebctrl _timeOutLoadBgPage");
            // Only the swipe spinner stops here; the page load itself keeps running.
            finishPageRefresh();
        }
    };

    // Keeps the web view timers running, once a minute.
    Runnable resumeTimersTask = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.verboseLogging) {
                AppLog.debug("fragmentohawebctrl _timeOuresumeTimers");
            }
            try {
                // WebView.resumeTimers acts on every web view in the process, so one working call
                // is enough when the other view is missing.
                if (bgWebView != null) {
                    bgWebView.resumeTimers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mainWebView != null) {
                    mainWebView.resumeTimers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reposts itself, so once onPause starts it the loop runs every minute until onDestroy
            // clears all handler tasks, unless AppConfig.keepAliveOnDestroy makes onDestroy return
            // first.
            handler.postDelayed(resumeTimersTask, 60000L);
        }
    };

    /**
     * The default ignores events; setStateListener replaces it. applyPolling and setPollingEnable
     * report (on, pageId2) here.
     */
    private LoadResultListener pageStateListener = new LoadResultListener() {
        @Override
        public void onResult(boolean tag, int status) {
        }
    };

    /**
     * Main view load progress, 0 to 100, updated by its chrome client; bgProgress tracks the
     * background view the same way.
     */
    int progress = 0;
    int bgProgress = 0;
    String displayMode = "on";
    boolean pageLoaded = false;
    public HomeListScrollWebView mainWebView = null;
    private HomeListScrollWebView bgWebView = null;
    /**
     * Only bound when AppConfig.webViewEnabled is set; goBackInTopWebView and runJavaCmd2 use it.
     */
    private ScrollWebView localWebView = null;
    /**
     * Mask over the background view showing the saved bg.png while a page loads; the capture tasks
     * hide it once a fresh capture succeeds.
     */
    private ImageView imageView = null;
    /**
     * Bound to ivBurnUrl; a tap calls updateUrl(true, null), and runBgApiUrl hides it at each
     * start.
     */
    private ImageView bgImageView = null;
    /**
     * Failing URL of the last background or local error; the reload text loads it again into the
     * background view.
     */
    String currentUrl = "";
    private RelativeLayout errorLayout = null;
    private RelativeLayout rlLinetop = null;
    String lastUrl = "";
    private TextView titleText = null;
    private TextView reloadText = null;
    /**
     * Controllers for mainWebView, bgWebView and localWebView, built in setUpViews, initBgWebView
     * and initWebView.
     */
    OhaWebViewCtrl webViewCtrl = null;
    OhaWebViewCtrl bgWebCtrl = null;
    OhaWebViewCtrl backupWebViewCtrl = null;
    /**
     * Cleared whenever a title is reported or a new main page loads; only handleBackPress reads
     * it.
     */
    boolean hasPendingBack = false;
    /**
     * The isMgrWeb flag from newInstance; while set, every finished load re-reads the title and
     * the background URL.
     */
    boolean fromCache = false;
    /**
     * Set when updateUrl's onFinished loads a new background URL; the next background finish then
     * counts as ready even if bgWebCtrl has not marked the page finished, and clears it.
     */
    boolean autoBgMode = false;
    /**
     * Body bounds: setWebViewSizeTask takes them from the main view and resetView from
     * webContainer. bodyWidth and bodyHeight hold getRight() and getBottom(), the right and bottom
     * edges in the parent, which equal width and height only when the view starts at 0,0.
     */
    int bodyLeft = 0;
    int bodyTop = 0;
    int bodyWidth = 0;
    int bodyHeight = 0;
    int origWebViewBottom = 0;
    /**
     * Margin snapshot taken in setWebViewSizeTask and resetView; the 'full' layout returns to it.
     * It stays null until the first measurement, so bodySize commands that arrive earlier are kept
     * in bodySizeCommand instead.
     */
    ViewGroup.MarginLayoutParams currentMargins = null;
    /**
     * Mode word from the last bodySize command ('full', 'corner', 'bottomBar', ...); runJavaCmd2
     * also stores '!' command URLs here.
     */
    String pendingUrl2 = "";
    /**
     * Percentages from the third and fourth bodySize fields, defaults 15 and 20; the bar sizes are
     * computed from them.
     */
    int bodyPercentY = 15;
    int bodyPercentX = 20;
    /**
     * Created in init only when a timer option is on; the countdown, appTimer and omass commands
     * use it only under the same options.
     */
    AppTimer audioHelper = null;

    // Waits until the main web view has been laid out, then records its size and applies it.
    Runnable setWebViewSizeTask = new Runnable() {
        @Override
        public void run() {
            // Right and bottom stay 0 until the main view has been laid out; the task re-posts
            // itself every 200 ms until both are non-zero.
            int right = mainWebView.getRight();
            int bottom = mainWebView.getBottom();
            if (right != 0 && bottom != 0) {
                if (AppConfig.verboseLogging) {
                    Log.d("tag", "fragmentOhaWebCtrl onResumePost cp2; nRight=" + right + ";nBottom=" + bottom);
                }
                pageListener.onPageIndex(pageId2);
                // The first page init runs here when it has not happened yet.
                if (!isInitLoadDone) {
                    if (AppConfig.verboseLogging) {
                        Log.d("tag", "bIsInitLoadPageFail = true");
                    }
                    initLoadPage();
                }
                // These bounds feed the bodySize percentage math and resetView's wait-for-resize
                // check.
                bodyLeft = mainWebView.getLeft();
                bodyTop = mainWebView.getTop();
                bodyWidth = right;
                bodyHeight = bottom;
                origWebViewRight = right;
                origWebViewBottom = bottom;
                swipeRefresh.setWebViewSize(right, bottom);
                if (AppConfig.verboseLogging) {
                    Log.d("webview",
                            "set bodySize mWebViewtop:" + bodyTop + ";mWebViewright:"
                            + bodyWidth + "mWebViewbottom:" + bodyHeight);
                }
                // The copy lets later margin edits be made without touching the live params until
                // setLayoutParams is called.
                currentMargins = new ViewGroup.MarginLayoutParams(mainWebView.getLayoutParams());
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) errorLayout.getLayoutParams();
                // The error bar is a tenth of the main view height, e.g. 160 px for a 1600 px
                // view.
                layoutParams.height = mainWebView.getHeight() / 10;
                errorLayout.setLayoutParams(layoutParams);
                int leftWidth = titleText.getWidth();
                int rightWidth = reloadText.getWidth();
                // Gives the reload text the width of the wider of the two texts so the two line
                // up.
                if (leftWidth > rightWidth) {
                    reloadText.setWidth(leftWidth);
                } else {
                    reloadText.setWidth(rightWidth);
                }
                // Replays a bodySize command that arrived before the margins were known; it runs
                // as a foreground command so the layout change is applied.
                if (bodySizeCommand.length() > 0) {
                    if (AppConfig.verboseLogging) {
                        Log.d("webview", "set bodySize mStrBodySizeCommand:" + bodySizeCommand);
                    }
                    try {
                        onWebClick(false, 0, "", "", bodySizeCommand);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            // Not laid out yet: check again in 200 ms.
            handler.postDelayed(setWebViewSizeTask, 200L);
            logMessage("WebV_EX", "_SetWebViewSize nRight=" + right + ";nBottom=" + bottom, true);
        }
    };
    boolean scrollLocked = false;
    boolean isLayoutReady = true;
    public boolean isInitLoadDone = false;
    /**
     * Whole bodySize command stored while currentMargins was null; setWebViewSizeTask replays it
     * each time it measures the view.
     */
    String bodySizeCommand = "";
    /**
     * Set by hideLoadDone and cleared by restoreUi; isPaused returns it, and onResume skips the
     * search-bar mode while it is set.
     */
    boolean burnPending = false;
    /**
     * Ratio from bodySize: percentY divided by the body's width-to-height ratio. Both stay -1
     * until a bodySize command with a percentage arrives, and resetView does nothing while both
     * are -1; bodyScaleH is set only the first time.
     */
    double bodyScaleW = -1.0;
    double bodyScaleH = -1.0;
    public boolean finishedFlag = false;
    /**
     * Counts resetView's 100 ms re-checks while the container has not resized yet; capped at 10.
     */
    int resizeViewCount = 0;
    /**
     * Top margin last applied by resetView; getPageStage returns it.
     */
    public int captureCount = 0;
    public String imageMimeType = "image/*";
    boolean active = true;
    Thread pollThread = null;
    boolean destroyed = false;
    boolean bgLoaded = false;
    /**
     * True while onPause has moved the main view into Home's top layer; onResume and
     * restoreWebView put it back in webContainer.
     */
    boolean bgSwitch = false;
    /**
     * URL of the last background page start; sendDevOff sends its folder for '&' pages.
     */
    String bgPageUrl = "";
    boolean cacheEnabled = false;
    String currentUrl2 = "";
    Thread subLoadThread = null;
    Thread bgLoadThread = null;
    boolean destroyed2 = false;
    /**
     * Cleared before a test URL loads; runJavaCmd2's waiting thread sets it just before re-sending
     * OHA_DevReady, so the second pass goes straight to the controller.
     */
    boolean cancelled = false;
    boolean isLoadBgPage = false;
    String lastBgUrl = "";
    /**
     * handleBackPress leaves Back to the system when the background URL starts with this value; it
     * is only compared when non-empty.
     */
    String strBgUrl = "";
    boolean mbIsCancelled = false;
    private Exception mstrLastEx = null;
    /**
     * Created once by updateUrl and reused; back press, setUiWebview(false) and
     * performTargetPageComplete check whether it is running.
     */
    PendingTask bgLoader = null;
    /**
     * Loader made by loadMiniWebAppBg during setupViews; downloadMiniAppBg and downloadUiAppBg
     * queue pages on it.
     */
    OhaMiniWebLoader downloader = null;
    private AlertDialog dialog = null;
    private float alpha = 0;
    /**
     * Released when the background page finishes, by loadTimeoutRunnable, and by the sub-device
     * loader, so a thread waiting on it can go on.
     */
    private Semaphore loadSemaphore = null;
    /**
     * Created with zero permits in runBgApiUrl before the controller URL loads; the main page
     * finish, loadCtrlTimeoutRunnable after 10 s, or a sub-device load releases it.
     */
    private Semaphore ctrlWebViewSemaphore = null;
    /**
     * Set when the page options were read and oha_controller_on was false; a failed background
     * load then hides the main view.
     */
    boolean mbIsBgWebViewNeedSupOHAAPI = false;
    String strCurUrl = "";
    Thread bgWebviewLoadThread = null;
    boolean bIsSaveCache = false;
    /**
     * While true, runBgApiUrl keeps the URL as given instead of appending '/' to folder paths.
     */
    boolean bIsNeedLoadAllUrl = true;
    boolean mbIsPageCancel = false;

    // Until setCallback replaces it, the page's swift and other commands go nowhere.
    private CommandHandler webViewListener = new CommandHandler() {
        @Override
        public String runCommand(String text) {
            return null;
        }

        @Override
        public void swift() {}

        @Override
        public void writeBytes(int id, byte[] data) {}

        @Override
        public String readValue(int id, byte first, byte second, int value) {
            return null;
        }

        @Override
        public void sendTest(String text) {}

        @Override
        public void stopPolling() {}
    };
    /**
     * Captures the background view with a 200 ms wait argument and hands the bitmap to the
     * callback without saving it.
     */
    Runnable captureLocalTask = new Runnable() {
        @Override
        public void run() {
            AppLog.debug("FragmentOhaWebCtrl _timeOutCaptureWebView cp0");
            Bitmap bitmap = ImageUtil.captureWebView(bgWebView, 200);
            if (bitmap != null) {
                AppLog.debug("FragmentOhaWebCtrl _timeOutCaptureWebView cp1");
                callback.onCapture(pageId2, bitmap);
                AppLog.debug("FragmentOhaWebCtrl _timeOutCaptureWebView cp2");
            }
        }
    };

    // Reads the title of the main web view, up to three tries.
    Runnable titleFetchTask = new Runnable() {
        @Override
        public void run() {
            String title = null;
            // Three immediate reads with no pause between them; the loop stops as soon as getTitle
            // returns non-null, even an empty title.
            for (int i = 0; i < 3; i++) {
                String url = mainWebView.getUrl();
                if (url != null) {
                    // Outside mini-app mode, bundled asset pages keep their existing title.
                    if (!AppConfig.miniAppMode && url.indexOf("file:///android_asset") == 0) {
                        return;
                    }
                    SettingsStore.isMiniApp(softUrl);
                    boolean isNewModel;
                    // Pages keyed with a leading '&' count as the new model.
                    if (pageKey.indexOf("&") == 0) {
                        isNewModel = true;
                    } else {
                        isNewModel = false;
                    }
                    boolean isMiniAppByJs = SettingsStore.getMiniAppFlag(softUrl);
                    // In mini-app mode only '&' pages that their script flagged as mini apps get a
                    // title from the main view.
                    if (AppConfig.miniAppMode) {
                        if (!isNewModel) {
                            AppLog.debug("FragmentOhaWebCtrl _timeOutApiWebViewGetTtile return :bIsNewModel=" + isNewModel);
                            return;
                        }
                        if (!isMiniAppByJs) {
                            AppLog.debug("FragmentOhaWebCtrl _timeOutApiWebViewGetTtile return :bIsMiniAppByJs=" + isMiniAppByJs);
                            return;
                        }
                    }
                    title = mainWebView.getTitle();
                    if (title != null) {
                        String subTitleName = "";
                        if (!title.isEmpty()) {
                            titleName = title;
                            // The placeholder 'Subtitle' is blanked before it is reported.
                            if (subTitle.equalsIgnoreCase("Subtitle")) {
                                subTitle = "";
                            }
                            String currentSubTitle = subTitle;
                            // In mini-app mode the subtitle is sent empty.
                            if (!AppConfig.miniAppMode) {
                                subTitleName = currentSubTitle;
                            }
                            AppLog.debug("FragmentOhaWebCtrl _timeOutApiWebViewGetTtile strTitle="
                                    + titleName + ";subTitle=" + subTitleName);
                            callback.onTitleChanged(pageId2, titleName, subTitleName);
                            hasPendingBack = false;
                        }
                    }
                    AppLog.debug("FragmentOhaWebCtrl _WebViewController web finish _timeOutApiWebViewGetTtile mstrTitleName:"
                            + titleName);
                }
                if (title != null) {
                    break;
                }
            }
        }
    };

    // Reads the title of the background web view, up to three tries.
    Runnable bgTitleTask = new Runnable() {
        @Override
        public void run() {
            boolean isMiniApp = SettingsStore.isMiniApp(softUrl);
            pageKey.indexOf("&");
            boolean isMiniAppByJs = SettingsStore.getMiniAppFlag(softUrl);
            // In mini-app mode, pages their script flagged as mini apps keep the title the main
            // view gave them.
            if (AppConfig.miniAppMode && isMiniAppByJs) {
                AppLog.debug("FragmentOhaWebCtrl _timeOutBgWebViewGetTtile bIsMiniAppByJs=" + isMiniAppByJs);
                return;
            }
            String title = null;
            for (int i = 0; i < 3; i++) {
                String url = bgWebView.getUrl();
                if (url != null) {
                    // The URL is recorded even when no title is found.
                    bgUrlCurrent = url;
                    if (!AppConfig.miniAppMode && url.indexOf("file:///android_asset") == 0) {
                        return;
                    }
                    title = bgWebView.getTitle();
                    if (title != null) {
                        String subTitleName = "";
                        if (!title.isEmpty()) {
                            // In mini-app mode the background title becomes the page title and the
                            // old title moves to the subtitle, unless the app URL is a mini app;
                            // otherwise only the subtitle changes.
                            if (AppConfig.miniAppMode) {
                                String oldTitle = titleName;
                                titleName = title;
                                if (!isMiniApp) {
                                    subTitleName = oldTitle;
                                }
                            } else {
                                subTitle = title;
                                subTitleName = title;
                            }
                            AppLog.debug("FragmentOhaWebCtrl _timeOutBgWebViewGetTtile strTitle="
                                    + titleName + ";subTitle=" + subTitleName);
                            callback.onTitleChanged(pageId2, titleName, subTitleName);
                            hasPendingBack = false;
                        }
                    }
                    // Stores the first background URL as the device origin URL; the stored value
                    // is the string 'null' until then.
                    if (AppPreferences.getDevOrgUrl(pageId2).equals("null")) {
                        AppPreferences.setDevOrgUrl(pageId2, bgUrlCurrent);
                    }
                }
                if (title != null) {
                    break;
                }
            }
        }
    };

    /**
     * Polls every 3 s until the background view yields a capture, then hides the local view and
     * the mask so the real page shows.
     */
    Runnable localWebViewTask = new Runnable() {
        @Override
        public void run() {
            AppLog.debug("FragmentOhaWebCtrl WebViewCapture _timeOutWebViewLocal");
            if (ImageUtil.captureWebView(bgWebView, 200) == null) {
                if (AppConfig.verboseLogging) {
                    Log.i(AppConfig.logTag, "_timeOutWebViewLocal bitmap = null");
                }
                handler.postDelayed(localWebViewTask, 3000L);
            } else {
                if (AppConfig.verboseLogging) {
                    Log.i(AppConfig.logTag, "_timeOutWebViewLocal bitmap = ok");
                }
                localWebView.setVisibility(View.GONE);
                if (isActive) {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    };

    Runnable bgCaptureTask = new Runnable() {
        @Override
        public void run() {
            // The capture wait grows with map mode and newer Android: 200 ms normally, 300 ms in
            // map mode, 500 ms in map mode on API 26 and later.
            int sleepTms;
            if (AppConfig.mapModeEnabled) {
                sleepTms = 300;
                if (Build.VERSION.SDK_INT >= 26) {
                    sleepTms = 500;
                }
            } else {
                sleepTms = 200;
            }
            AppLog.debug("FragmentOhaWebCtrl WebViewCapture _timeOutBgWebViewCapture");
            if (ImageUtil.captureWebView(bgWebView, sleepTms) == null) {
                if (AppConfig.verboseLogging) {
                    Log.i(AppConfig.logTag, "_timeOutBgWebViewCapture bitmap = null");
                }
            } else {
                if (AppConfig.verboseLogging) {
                    Log.i(AppConfig.logTag, "_timeOutBgWebViewCapture bitmap = ok");
                }
                if (isActive) {
                    // Saves a second, fresh capture as the mask image bg.png, then drops the mask.
                    savePageScreenShot(context, pageId2, captureWebViewBitmap());
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    };

    // Captures the background page once it has fully loaded, retrying every ten seconds.
    Runnable bgCaptureRetryTask = new Runnable() {
        @Override
        public void run() {
            // Same wait table as bgCaptureTask, except that the 500 ms step starts at API 24.
            int sleepTms;
            if (AppConfig.mapModeEnabled) {
                sleepTms = 300;
                if (Build.VERSION.SDK_INT >= 24) {
                    sleepTms = 500;
                }
            } else {
                sleepTms = 200;
            }
            AppLog.debug("FragmentOhaWebCtrl  _WebViewCapture");
            Bitmap bitmap = ImageUtil.captureWebView(bgWebView, sleepTms);
            if (bitmap != null) {
                // A capture of a half-loaded page is discarded; only 100 percent with the page
                // finished counts.
                if (bgProgress == 100 && bgWebCtrl.isPageFinished()) {
                    if (AppConfig.verboseLogging) {
                        Log.i(AppConfig.logTag, "FragmentOhaWebCtrl  _WebViewCapture bitmap = ok");
                    }
                    if (saveWebPageScreenShot(context, pageId2, bitmap)) {
                        callback.onCapture(pageId2, bitmap);
                    }
                    return;
                }
            }
            if (AppConfig.verboseLogging) {
                Log.e(AppConfig.logTag,
                        "FragmentOhaWebCtrl  _WebViewCapture bitmap = null || mnBgProgress!=100="
                        + bgProgress + bgWebCtrl.isPageFinished());
            }
            // Removing first keeps at most one retry queued.
            handler.removeCallbacks(bgCaptureRetryTask);
            handler.postDelayed(bgCaptureRetryTask, 10000L);
        }
    };

    // Captures the main web view; retries every 10 s until the page has fully loaded
    Runnable captureRunnable  = new Runnable()
    {
        @Override
        public void run() {

            AppLog.debug("FragmentOhaWebCtrl _ApiWebViewCapture ");

            // 400 ms outside map mode, 300 ms in it, 500 ms in it on API 24 and later.
            int nMinTime=400;
            if (AppConfig.mapModeEnabled==true)
            {
                nMinTime=300;
                if(Build.VERSION.SDK_INT>=24)
                {
                    nMinTime=500;
                }
            }
            Bitmap bitmap = ImageUtil.captureWebView(mainWebView,nMinTime);
            // All three checks must pass; otherwise another try runs in 10 s, repeating until the
            // page has fully loaded.
            if (bitmap!=null && progress==100 && webViewCtrl.isPageFinished() )
            {
                if(AppConfig.verboseLogging) Log.i(AppConfig.logTag, "FragmentOhaWebCtrl  _ApiWebViewCapture bitmap = ok");
                if (saveWebPageScreenShot(context,pageId2,bitmap )==true)
                {
                    callback.onCapture(pageId2, bitmap);
                }
            }else
            {
                if(AppConfig.verboseLogging) Log.e(AppConfig.logTag, "FragmentOhaWebCtrl  _ApiWebViewCapture bitmap = null || mnProgress!=100="+progress+webViewCtrl.isPageFinished() );
                // a pending retry may still be queued, so cancel it first
                handler.removeCallbacks(captureRunnable);
                handler.postDelayed(captureRunnable, 10 * 1000);
            }
        }
    };

    /**
     * Lets a thread blocked on loadSemaphore continue when no finish event arrives.
     */
    Runnable loadTimeoutRunnable  = new Runnable()
    {
        @Override
        public void run() {

            if (loadSemaphore!=null)
            {
                if(AppConfig.verboseLogging) Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg _timeOutR loadSemaphore.release()");
                loadSemaphore.release();
            }
        }
    };

    /**
     * runBgApiUrl posts this 10 s before blocking on ctrlWebViewSemaphore, so a controller page
     * that never finishes cannot hold that thread forever.
     */
    Runnable loadCtrlTimeoutRunnable  = new Runnable()
    {
        @Override
        public void run() {

            if (ctrlWebViewSemaphore!=null)
            {
                if(AppConfig.verboseLogging) Log.i(AppConfig.logTag, "FragmentOhaWebCtrl.runSubDevUrlLoadLocal _timeOutCtrlWebViewLoad ctrlWebViewSemaphore.release()");
                ctrlWebViewSemaphore.release();
            }
        }
    };

    /**
     * Backstop for runSubDevUrlLoadLocal's 500 ms waits on subUiSync.
     */
    Runnable subUiTimeoutRunnable  = new Runnable()
    {
        @Override
        public void run() {

            synchronized (subUiSync) {
                AppLog.debug("FragmentOhaWebCtrl _SubDevTimeOutR subUiDoneSync.notify cp3 ");

                // The caller must hold the subUiSync's monitor, or notify throws
                // IllegalMonitorStateException. Only one thread waiting on subUiSync is woken.
                subUiSync.notify();
             }
        }
    };

    /**
     * One-second backstop for the sub-device thread waiting on captureLock for the main page to
     * finish.
     */
    Runnable subDevPlugTimeoutRunnable  = new Runnable()
        {
            @Override
            public void run() {

                synchronized (captureLock) {

                    AppLog.debug("FragmentOhaWebCtrl _SubDevPlugTimeOutR subDevPlugLoadPage.notify cp3 ");
                    captureLock.notify();
                }
            }
        };

    /**
     * Runnable base that carries values into anonymous tasks. Argument order matters: (boolean,
     * String) stores the flag in flagged, while (String, boolean) stores it in silent; runJavaCmd2
     * uses the first form and reads flagged, updateUrl and runBgApiUrl use the second and read
     * silent.
     */
    public abstract class BackgroundLoadTask implements Runnable {
        protected String url = null;
        protected boolean silent = false;
        protected boolean flagged = false;
        protected int index = -1;

        public BackgroundLoadTask(boolean silent) {
            this.silent = silent;
        }

        public BackgroundLoadTask(String url) {
            this.url = url;
        }

        public BackgroundLoadTask(boolean silent, String url) {
            this.url = url;
            this.flagged = silent;
        }

        public BackgroundLoadTask(String url, boolean silent) {
            this.url = url;
            this.silent = silent;
        }

        /**
         * setApiWebViewVisibility uses this form to carry a View visibility constant; -1 means
         * unset and the task does nothing.
         */
        public BackgroundLoadTask(int idx) {
            this.index = idx;
        }
    }

    /**
     * Runnable that carries a command name (in url) and its argument array to a worker thread.
     */
    private abstract class CommandTask implements Runnable {
        protected String url = null;
        protected String[] args = null;

        public CommandTask(String url, String[] args) {
            this.url = url;
            this.args = args;
        }
    }

    /**
     * Scroll and visibility callbacks from the custom web views, registered through
     * setOnScrollChangedCallback.
     */
    public interface LayoutListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onVisibilityChanged(boolean visible);
    }

    /**
     * Calls init before the fragment is attached, so context, handler and page fields are ready by
     * onCreateView.
     */
    public static FragmentOhaWebCtrl newInstance(Context context,PageManager.PageInfo info, boolean isMgrWeb) {
	    FragmentOhaWebCtrl fragment = new FragmentOhaWebCtrl();
	    fragment.init(context,info, isMgrWeb	);
	    return fragment;
    }


    /**
     * Matches the test schemes anywhere in the string, not only at the start; a null url throws.
     */
    public static boolean isOhaPageUrl(String url)
    {
        if (url.indexOf("oha_test://")>=0)
            return true;
        if (url.indexOf("ohas_test://")>=0)
            return true;
        return false;
    }

    /**
     * Reads the mask image bg.png written by savePageScreenShot; decodeFile returns null when the
     * file is missing or unreadable.
     */
    private Bitmap loadBackgroundBitmap(Context context, int pageId) {
        File dir = context.getFilesDir();
        File filePath = new File(dir, "OhaPage_" + pageId + File.separator + "bg.png");

        BitmapFactory.Options options = new BitmapFactory.Options();

        return BitmapFactory.decodeFile(filePath.getAbsolutePath(), options);
    }

    /** Create a temporary JPEG file in the app's pictures folder */
    private File createImageFile() throws IOException
    {// Create an image file name
        String timeStamp  = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp  + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds its own unique digits between prefix and suffix, so two calls in the
        // same second do not collide.
        File image = File.createTempFile(
                imageFileName, ".jpg", storageDir
        );
        image.getAbsolutePath();
        return image;
    }

    /**
     * Captures the background view with a zero wait argument.
     */
    private Bitmap captureWebViewBitmap()
    {
        Bitmap bitmap = ImageUtil.captureWebView(bgWebView,0);
        return bitmap;
    }

    /**
     * Builds the background web view's controller and listeners. Its finish handler drives most of
     * the page flow: it schedules captures and title reads, sends OHA_DevReady, wakes waiters and
     * hands the URL to bgLoader. Runs from setupViews after setUpViews, so mainWebView,
     * errorLayout and swipeRefresh already exist.
     */
    private void initBgWebView() {
        bgWebView = (HomeListScrollWebView)getView().findViewById(com.oha.happydoit.R.id.uiWebViewX);


        imageView = (ImageView)getView().findViewById(com.oha.happydoit.R.id.bgMaskImg);


        bgWebCtrl = new OhaWebViewCtrl( context,bgWebView,getView(),pageId2);
        // Cache saving starts off; runBgApiUrl turns it on for cached app URLs.
        bgWebCtrl.SetIsSaveCache(false);
        bgWebCtrl.setJsInterface(new CommandHandler() {
            @Override
            public String runCommand(String url) {
                return null;
            }

            @Override
            public void swift() {
                webViewListener.swift();
            }

            @Override
            public void writeBytes(int nodeId, byte[] buf) {
                callback.onSaveData(nodeId, buf);
            }

            @Override
            public String readValue(int nodeId, byte deviceIndex, byte sensorIndex, int funcCmd) {
                // FragmentOhaWebCtrl.this.deviceIndex is the page's device; the bare deviceIndex
                // and sensorIndex here are the byte parameters from the page.
                return callback.buildCommand(FragmentOhaWebCtrl.this.deviceIndex, deviceIndex, sensorIndex, funcCmd);
            }

            @Override
            public void sendTest(String url) {
            }

            @Override
            public void stopPolling() {
                Log.i(AppConfig.logTag,"ohaPollingIntf.runPolling(false);");
            }
        });
        bgWebCtrl.setonWebCtrl(new OhaWebViewCtrl.OnWebControlListener(){

            @Override
            public void onPageStarted2(String url) {
                isDestroyed = false;
                bgPageUrl = url;
                if (AppConfig.verboseLogging)
                Log.d("webview", "_WebViewController_bg web onWebStart:" + url);
                // The error handler itself loads about:blank, so that start must not hide the
                // error bar it has just shown.
                if (errorLayout.getVisibility() == View.VISIBLE &&
                        ! url.equals("about:blank"))
                {
                    errorLayout.setVisibility(View.INVISIBLE);
                }
                logMessage("BUS", "onWebStart(" +
                        bgProgress +") URL=" + url, true);
            }

            @Override
            public void onError(String url, String bugMessage, boolean connectionLost) {
                logMessage("A_EX", bugMessage, connectionLost);
            }

            @Override
            public void onWebFinish(String url) {
                AppLog.debug("FragmentOhaWebCtrl._WebViewController_bg onWebControl.onWebFinish(" +
                        url + ") is finish=" + bgWebCtrl.isPageFinished());
                // Bundled background pages never allow pull-to-refresh; other pages re-evaluate it
                // from the current scroll position.
                if (url.indexOf("file:///android_asset/ohaApi/bg") == 0) {
                    swipeRefresh.setEnabled(false);
                } else {
                    try {
                        setSwipeLayoutStatus2(bgWebView.getScrollY(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(AppConfig.verboseLogging) {
                    AppLog.debug("RunDevReadyBg by load finish cp1");
                }
                // The finished URL is reported to the host as the page's subtitle change.
                callback.onSubtitleChanged(pageId2, url);
                AppLog.debug("RunDevReadyBg by load finish" + url.indexOf("file:///android_asset/html/error_page/default") + "," + bgWebCtrl.isPageFinished() + "," + autoBgMode);
                // A finished page other than the bundled error page counts as ready, and
                // autoBgMode lets a page loaded by updateUrl count even before bgWebCtrl marks it
                // finished.
                if (url.indexOf("file:///android_asset/html/error_page/default") == -1 && (bgWebCtrl.isPageFinished() || autoBgMode))
                {

                    AppLog.debug("RunDevReadyBg by load finish cp2");
                    // Map mode saves one snapshot per page, only while none exists; otherwise a
                    // quick capture goes to the callback after 3 s.
                    if (AppConfig.mapModeEnabled) {
                        // capture only while no snapshot exists for this page
                        if (getSnapshotPath(pageId2) == null) {
                            handler.removeCallbacks(bgCaptureRetryTask);
                            handler.postDelayed(bgCaptureRetryTask, 5000);
                        }
                    } else{
                        handler.removeCallbacks(captureLocalTask);
                        handler.postDelayed(captureLocalTask, 3000);
                    }
                    // The URL is read in a task posted to the main thread when the page is new or
                    // no background URL is known yet.
                    if (fromCache || bgUrlCurrent == null || bgUrlCurrent.equals("null"))
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String mUrl = bgWebView.getUrl();
                                if (mUrl != null)
                                    bgUrlCurrent = mUrl;
                            }
                        });
                    }
                    AppLog.debug("RunDevReadyBg by load finish cp3 mbIsNewAddPage=" + fromCache);
                    // The title is re-read after 3 s when the page is new or has no subtitle yet.
                    if (fromCache || subTitle == null || subTitle.equals("")) {
                        handler.removeCallbacks(bgTitleTask);
                        handler.postDelayed(bgTitleTask, 3000);
                    }
                    autoBgMode = false;
                    if (AppConfig.verboseLogging)
                    Log.d("", "RunDevReadyBg by load finish");

                    // The no-argument sendDevReady returns at once when Home has no current
                    // device.
                    sendDevReady();
                }
                if (isResumed) {
                    synchronized (bgSyncLock) {
                        if (AppConfig.verboseLogging)
                        Log.i(AppConfig.logTag, "FragmenetOhaCtrl.onPageFinished before _waitObj.notify()");
                        bgSyncLock.notify();
                        if (AppConfig.verboseLogging)
                        Log.i(AppConfig.logTag, "FragmenetOhaCtrl.onPageFinished after _waitObj.notify()");
                    }
                }
                // bgLoader sees every real page URL, except while the Home state flag is set.
                if (bgLoader != null && url.indexOf("file:///android_asset/html/error_page/default") != 0 && !(((Home)context).homeManager.state.flag)) {
                    bgLoader.handleUrl(url);
                }
                if (AppConfig.verboseLogging)
                Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webvinish");
                // Only a page marked finished releases the loader's waiter and schedules the
                // local-page check.
                if (bgWebCtrl.isPageFinished()) {
                    if (AppConfig.verboseLogging)
                    Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webvinish loadSemaphore.release()");
                    if (loadSemaphore != null) {
                        loadSemaphore.release();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the local page is showing, or a saved mask exists, check again
                            // in 3 s whether the background view can be captured.
                            if (AppConfig.useLocalWeb && localWebView != null) {
                                if (localWebView.getVisibility() == View.VISIBLE ||
                                        (active && hasPageBackground(context, pageId2)))
                                {
                                    handler.removeCallbacks(localWebViewTask);
                                    handler.postDelayed(localWebViewTask, 3000);
                                }
                            }
                        }
                    });
                }

                // Stop the refresh spinner 2 s after the background page reached 100 percent.
                if (bgProgress == 100) {
                    handler.removeCallbacks(timeoutRunnable);
                    handler.postDelayed(timeoutRunnable, 2000);
                }
                AppLog.debug("FragmentOhaWebCtrl._WebViewController_bg onWebControl.onWebFinish("+url+") end");
                logMessage("BUS", "onWebFinish(" +
                        bgProgress +") Url = " + url, true);

                // With a float window, the background view is taken out of this fragment's layout
                // and put into the window on every finish.
                if(AppConfig.floatWindowEnabled && FloatWindowManager.floatWindow!=null) {
                    ((ViewGroup)getView()).removeView(bgWebView);
                    FloatWindowManager.floatWindow.setContent(bgWebView);
                }
            }

            @Override
            public void onCancel() {
                logMessage("BUS", "onWebLoadCancel(" +
                        bgProgress + ") ", true);
            }

            @Override
            public String onJsCommand(int pageId2, String url,
                                      String title, String jsonStr2) {
                if (AppConfig.verboseLogging)
                Log.i(OhaOptions.logTag, "bg FragmentOhaWebCtrl.onWebClick :" + jsonStr2);
                return onWebClick(true, pageId2, url, title, jsonStr2);
            }

            @Override
            public void onDownloadFail() {
                logMessage("BUS", "onWebDownloadError(" +
                        bgProgress +") ", true);
            }

            @Override
            public void onMailto(String url) {
                // Only http(s) links open in a browser and mailto links in a mail app; any other
                // scheme is ignored.
                Intent intent = null;

                Uri uri = null;
                if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                    uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                } else if (url.indexOf("mailto:") == 0) {
                    uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_SENDTO, uri);
                } else {
                    return;
                }
                startActivity(intent);
            }
        });
        bgWebCtrl.setonWebUrlLoading(new OhaWebViewCtrl.OnUrlLoadingListener() {

            @Override
            public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
                AppLog.debug("FragmentOhaWebCtrl._WebViewController_bg onWebUrlLoading.onReceivedError start:" + failingUrl);
                logMessage("BUS", "onReceivedError(" +
                        bgProgress + ") ", true);
                // Replaces the failed page with a blank one so the web view's own error text does
                // not show.
                view.loadUrl("about:blank");
                // While the local page covers the view, the error bar stays hidden.
                if (AppConfig.useLocalWeb && localWebView.getVisibility() == View.VISIBLE)
                    return;
                // Remembered for the reload text on the error bar.
                currentUrl = failingUrl;
                errorLayout.setVisibility(View.VISIBLE);
                errorLayout.bringToFront();
            }
        });


        WebSettings webSettings = bgWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setEnableSmoothTransition(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Web database files go to the app-private 'databases' folder.
        String dir = context.getDir("databases", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(dir);
        webSettings.setSaveFormData(true);

        webSettings.setDomStorageEnabled(true);
        // 1 is the value of WebSettings.LOAD_CACHE_ELSE_NETWORK, the mode the other two views
        // name: cached copies are used even when stale.
        webSettings.setCacheMode(1);

       final LayoutListener listener = new LayoutListener() {
            boolean isDisplayed = true;
            int oldTop = 0;
            long lastScrollTime = System.currentTimeMillis();

            @Override
            public void onVisibilityChanged(boolean shown) {

            }

            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY) {
                if (AppConfig.verboseLogging) {
                Log.d(getTag(), String.format("Web onScroll cp0 etc...%d;%d,ol:%d,ot:%d", x, y, oldX, oldY));
                }
                // While the main view is visible and no bar layout is active, scrolling the
                // background view changes nothing.
                if (!allowScrollEvents && mainWebView.getVisibility() == View.VISIBLE)
                    return;
                if (bgWebView.getUrl().indexOf("file:///android_asset/ohaApi/bg") == 0) {
                    swipeRefresh.setEnabled(false);
                    return;
                }
                if (AppConfig.verboseLogging)
                Log.d("onScroll", String.format("onScroll cp1:%d,%d,%d,%d,%d,%d", bgWebView.getContentHeight(), x, y, oldX, oldY,
                        bgWebView.getHeight()));
                // Largest scroll offset: content height in CSS pixels times density, minus the
                // view height. With content 1000, density 2 and height 1600 that is 400, so
                // fixedScroll is true for y between 395 and 405.
                float _y = bgWebView.getContentHeight() * context.getResources().getDisplayMetrics().density - bgWebView.getHeight();
                if (AppConfig.verboseLogging)
                Log.d("onScroll", String.format("onScroll cp2:%f,%d,%d,%d,%d,%d", _y, x, y, oldX, oldY,
                        bgWebView.getHeight()));

                bgWebView.fixedScroll = Math.abs(y - _y) <= 5f;

                if ( AppConfig.verboseLogging)
                Log.d("onScroll", String.format("onScroll cp3:%f,%d", bgWebView.getY(), bgWebView.getBottom()));

                // Pull-to-refresh is allowed only near the top.
                setSwipeLayoutStatus2(y, 0);

                long _now = System.currentTimeMillis();
                long _gapTime = _now - lastScrollTime;

                if ( AppConfig.verboseLogging)
                Log.d("onScroll", String.format("onScroll cp4:%d,%d,%d,%d,%d", oldY, y, oldY  - y, y - oldY, _gapTime));
                // Scrolling down (upDistance at most 10 and y at least 10), or any event within 50
                // ms of the last change, enters the first branch, and only a move of more than 10
                // px after more than 50 ms hides the bar. E.g. oldY 250 to y 300 after 200 ms
                // hides it; oldY 200 to y 100 after 200 ms shows it; oldY 8 to y 5 after 200 ms
                // shows it because y is under 10.
                int upDistance = oldY - y;
                if (upDistance <= 10 && y >= 10 || _gapTime <= 50){
                    // scrolled down far enough: hide the action bar
                    int downDistance = y - oldY;
                    if (downDistance > 10 && _gapTime > 50) {
                        oldTop = downDistance;
                        lastScrollTime = _now;
                        if (AppConfig.verboseLogging)
                        Log.d(getTag(), String.format("Web onScroll cp8 SetTabView View.GONE (t - oldt)=" + oldTop + "GapTime=" + _gapTime));
                        ((Home)context).setShowActionBar(View.GONE);
                        if (AppConfig.verboseLogging)
                        Log.d(getTag(), String.format("Web onScroll SetTabViewInVisible bIsDisplay=" + isDisplayed));

                        if (bgEnabled && !bgLoaded) {
                            setApiWebViewVisibility(View.GONE);
                            if ( AppConfig.verboseLogging)
                            Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.bgWebView.onScroll mwebView_ctrl.setVisibility(View.GONE); ");
                            onPageStage(1);
                        }
                        isDisplayed = false;
                    }
                } else {
                    // While scrollLocked is set, upward scrolling leaves the bar hidden.
                    if (scrollLocked)
                        return;
                    // scrolled up: show the action bar again
                    oldTop = upDistance;
                    lastScrollTime = _now;
                    if (AppConfig.verboseLogging) {
                    Log.d(getTag(), String.format("Web onScroll cp5 SetTabView = VISIBLE (oldt-t) " + upDistance) + ";judge2=" + (Math.abs(upDistance) - oldTop) + "GapTime=" + _gapTime);
                    Log.d(getTag(), String.format("Web onScroll cp6 SetShowActionBar View.VISIBLE"));
                    }
                    ((Home)context).setShowActionBar(View.VISIBLE);
                    if (AppConfig.verboseLogging)
                    Log.d(getTag(), String.format("Web onScroll cp7 SetTabViewStatus"));
                    if (isOhaControllerOn && bgEnabled && !bgLoaded) {
                        setApiWebViewVisibility(View.VISIBLE);
                        onPageStage(0);
                    }
                    isDisplayed = true;
                }
            }
        };

        bgWebView.setOnScrollChangedCallback(listener);

        bgWebView.setWebChromeClient(new WebChromeClient(){

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AppLog.debug("onJsAlert=" + url + ";message=" + message + ";result=" + result.toString());

                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                AppLog.debug("onJsConfirm=" + url + ";message=" + message + ";result=" + result.toString());
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {

                if (progress > 0 && progressBar.getVisibility() != View.VISIBLE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                progressBar.postInvalidate();
                // Full progress hides the bar and arms the 2 s spinner timeout.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    handler.removeCallbacks(timeoutRunnable);
                    handler.postDelayed(timeoutRunnable, 2000);
                }
                if (AppConfig.verboseLogging)
                Log.d("webview", "bgWebView onProgressChanged:" + progress + "isPageFinished()" + bgWebCtrl.isPageFinished());

                callback.onProgress(pageId2, progress);
                bgProgress = progress;

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
                ((Home)context).fileChooserCallback =  filePathCallback;
                // Only the first accept type is used. The page's callback is parked on Home, and
                // requestImagePermission answers it with null when the rationale path is taken;
                // returning true tells the web view the callback will be answered.
                String acceptType = params.getAcceptTypes()[0];
                AppLog.debug("onShowFileChooser cp0 VacceptType："+acceptType);
                requestImagePermission(acceptType);
                return true;
            }
        });

        bgWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (AppConfig.verboseLogging)
                showToast("bgWebView : intent startactivity url= " + url);
                // Downloads are handed to another app as a VIEW intent for the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        // Mounts the view in the float window at once when one exists.
        if(AppConfig.floatWindowEnabled && FloatWindowManager.floatWindow!=null) {
            FloatWindowManager.floatWindow.setContent(bgWebView);
        }

    }

    /**
     * Sets up the local web view used for a bundled local page, with the same settings as the
     * background view; when its page finishes, the background view is made visible again.
     */
    private void initWebView() {
        localWebView = (ScrollWebView) this.getView().findViewById(R.id.uiWebViewX_gen);
        backupWebViewCtrl = new OhaWebViewCtrl(context, localWebView, this.getView(), this.pageId2);
        backupWebViewCtrl.SetIsSaveCache(false);
        backupWebViewCtrl.setJsInterface(new CommandHandler() {

            @Override
            public String runCommand(String value) {
                return null;
            }

            @Override
            public void sendTest(String value) {
            }

            @Override
            public String readValue(int poll, byte idx, byte val, int next) {
                return callback.buildCommand(deviceIndex, idx, val, next);
            }

            @Override
            public void writeBytes(int poll, byte[] val) {
                callback.onSaveData(poll, val);
            }

            @Override
            public void swift() {
                webViewListener.swift();
            }

            @Override
            public void stopPolling() {
                Log.i(AppConfig.logTag, "ohaPollingIntf.runPolling(false);");
            }
        });
        backupWebViewCtrl.setonWebCtrl(new OhaWebViewCtrl.OnWebControlListener() {
            @Override
            public void onPageStarted2(String params) {
                if(AppConfig.verboseLogging) {
                    Log.d("webview", "_WebViewController_bg_gen web onWebStart:" + params);
                }
            }
            @Override
            public void onWebFinish(String params) {
                AppLog.info("FragmentOhaWebCtrl._WebViewController_bg_gen onWebControl.onWebFinish(" + params + ") start");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mainWebView != null) {
                            bgWebView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            @Override
            public void onMailto(String url) {
            }
            @Override
            public void onError(String url,String error,boolean notfound) {
                logMessage("A_EX",error,notfound);
            }
            @Override
            public String onJsCommand(int type,String url,String title,String postData) {
                if(AppConfig.verboseLogging) {
                    Log.i(OhaOptions.logTag, "bg gen FragmentOhaWebCtrl.onWebClick :" + postData);
                }
                return FragmentOhaWebCtrl.this.onWebClick(true,type,url,title,postData);
            }
            @Override
            public void onDownloadFail() {
            }
            @Override
            public void onCancel() {
            }
        });
        backupWebViewCtrl
                .setonWebUrlLoading(new OhaWebViewCtrl.OnUrlLoadingListener() {

                    @Override
                    public void onReceivedError2(WebView webView,
                                                int errorCode, String description, String failingUrl) {
                        AppLog.info("FragmentOhaWebCtrl._WebViewController_bg_gen onWebUrlLoading.onReceivedError start:" + failingUrl);
                        webView.loadUrl("about:blank");
                        currentUrl = failingUrl;
                        errorLayout.setVisibility(View.VISIBLE);
                        errorLayout.bringToFront();
                    }

                });
        WebSettings localwebSettings = localWebView.getSettings();

        localwebSettings.setJavaScriptEnabled(true);
        localwebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        localwebSettings.setAllowFileAccess(true);
        localwebSettings
                .setPluginState(WebSettings.PluginState.ON);
        localwebSettings.setSupportZoom(true);// 是否支持缩放
        localwebSettings.setDisplayZoomControls(false);// 是否显示缩放按钮，默认为true
        localwebSettings.setBuiltInZoomControls(true);
        localwebSettings.setUseWideViewPort(true);
        localwebSettings.setLoadWithOverviewMode(true);

        localwebSettings
                .setRenderPriority(WebSettings.RenderPriority.HIGH);
        localwebSettings.setEnableSmoothTransition(true);
        localwebSettings.setDatabaseEnabled(true);
        localwebSettings.setDomStorageEnabled(true);
        String dbPath = context.getDir("databases",
                Context.MODE_PRIVATE).getPath();

        localwebSettings.setDatabasePath(dbPath);
        localwebSettings.setSaveFormData(true);
        localwebSettings.setDomStorageEnabled(true);
        localwebSettings
                .setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Hides the main controller view when the local page scrolls down by more than 50 px and
        // shows it again on an upward move of more than 50 px or near the top (t under 200). E.g.
        // ot 400 to t 320 shows it; ot 500 to t 600 hides it. tabVisible keeps repeated events
        // from re-animating.
        this.localWebView
                .setOnScrollChangedCallback(new LayoutListener() {
                    boolean tabVisible = true;

                    @Override
                    public void onScrollChanged(int l, int t, int ol, int ot) {
                        if (AppConfig.verboseLogging) {
                            Log.d(getTag(), String.format("We Scrolled etc...%d;%d,ol:%d,ot:%d", l, t, ol, ot));
                        }
                        if (!allowScrollEvents) {
                            return;
                        }

                        int PAGE_PADDING_PX = 50;
                        if (ot - t > PAGE_PADDING_PX || t < 200) {
                            if (tabVisible == false) {
                                if (AppConfig.verboseLogging) {
                                    Log.d(getTag(), String.format("We Scrolled SetTabViewStatus"));
                                }
                                PopupUtil.applyAnimation(mainWebView, PopupUtil.AnimationType.Alpha);
                                if (AppConfig.verboseLogging) {
                                    Log.d(getTag(), String.format("We Scrolled SetTabViewInVisible fragmentOhaWebCtrl. mwebView_ctrl.setVisibility 6"));
                                }
                                setApiWebViewVisibility(View.VISIBLE);
                                tabVisible = true;
                            }
                        } else if ((t - ot) > PAGE_PADDING_PX) {
                            if (tabVisible == true) {
                                if (AppConfig.verboseLogging) {
                                    Log.d(getTag(), String.format("We Scrolled SetTabViewInVisible"));
                                }
                                tabVisible = false;
                                if (AppConfig.verboseLogging) {
                                    Log.d(getTag(), String.format("We Scrolled SetTabViewInVisible fragmentOhaWebCtrl. mwebView_ctrl.setVisibility =false 2"));
                                }
                                PopupUtil.applyAnimation(mainWebView, PopupUtil.AnimationType.TranslateBT);
                                setApiWebViewVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onVisibilityChanged(boolean b) {
                    }
                });
        this.localWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView webview, int progress) {

                if (progress > 0) {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                progressBar.setProgress(progress);
                progressBar.postInvalidate();
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }

    /**
     * Promotes a finished download: the OhaPage_<pid> folder with the new-dir suffix takes the
     * place of the one with the current-dir suffix. Nothing happens when no new folder exists; the
     * old current folder is deleted first so the rename can take its name.
     */
    private void updatePageCache(int pid) {
        try {
            File pageCacheFolder = new File(
                    context.getFilesDir(),
                    ("OhaPage_" + pid + OhaOptions.newDirName));
            if (!pageCacheFolder.exists()) {
                return;
            }
            pageCacheFolder = new File(
                    context.getFilesDir(),
                    ("OhaPage_" + pid + OhaOptions.curDirName));
            if (pageCacheFolder.exists()) {
                deleteRecursively(pageCacheFolder);
                pageCacheFolder = new File(
                        context.getFilesDir(),
                        ("OhaPage_" + pid + OhaOptions.curDirName));
            }
            File pageCacheFolder0 = new File(
                    context.getFilesDir(),
                    ("OhaPage_" + pid + OhaOptions.newDirName));
            pageCacheFolder0.renameTo(pageCacheFolder);
            AppLog.info("FragmentOhaWebCtrl." + "UpdatePageCache:" + pageCacheFolder0.getPath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when a mask image bg.png was saved for the page.
     */
    private boolean hasPageBackground(Context context, int pageId) {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, "OhaPage_" + pageId + File.separator + "bg.png");
        return file.exists();
    }

    /**
     * Deletes children before their folder, since File.delete only removes empty folders. Any
     * exception stops the walk and is only logged, so a failure can leave part of the tree behind.
     */
    private void deleteRecursively(File page) {
        try {
            if (!page.exists()) {
                return;
            }
            if (page.isDirectory()) {
                for (File fe : page.listFiles()) {
                    deleteRecursively(fe);
                }
            }
            page.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the current cache folder to the previous-dir name, deleting an older backup first;
     * nothing happens when no current folder exists. loadMiniWebAppBg calls it before
     * updatePageCache, so the last version survives one update.
     */
    private void backUpCache(int pageId) {
        try {
            File pageCacheFolder = new File(
                    context.getFilesDir(),
                    ("OhaPage_" + pageId + OhaOptions.curDirName));
            if (!pageCacheFolder.exists()) {
                return;
            }
            File pageCacheFolder0 = new File(
                    context.getFilesDir(),
                    ("OhaPage_" + pageId + OhaOptions.prevDirName));
            if (pageCacheFolder0.exists()) {
                deleteRecursively(pageCacheFolder0);
                pageCacheFolder0 = new File(
                        context.getFilesDir(),
                        ("OhaPage_" + pageId + OhaOptions.prevDirName));
            }
            pageCacheFolder.renameTo(pageCacheFolder0);
            AppLog.info("FragmentOhaWebCtrl." + "BackUpCache:" + pageCacheFolder0.getPath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Save screenshot to cache folder for showing as home page background photo.
     */
    private void savePageScreenShot(Context context, int pageId, Bitmap bmp) {
        AppLog.info("savePageScreenShot with pageId=" + pageId + " start");
        if (bmp == null) {
            AppLog.warn("savePageScreenShot bmp = null return");
            return;
        }
        // The OhaPage_<pageId> folder is not created here; if it is missing, the
        // FileNotFoundException is logged and nothing is saved.
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, "OhaPage_" + pageId + File.separator + "bg.png");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            AppLog.warn("savePageScreenShot exception(" + e.getMessage() + ")");
            e.printStackTrace();
        } catch (IOException e) {
            AppLog.warn("savePageScreenShot exception(" + e.getMessage() + ")");
            e.printStackTrace();
        }
        AppLog.info("savePageScreenShot with pageId=" + pageId + " end");
    }

    /**
     * Save screenshot to the page's snap folder.
     * NOTE: the snap folder is cleared before the new screenshot is added.
     */
    private boolean saveWebPageScreenShot(Context context, int pageId, Bitmap bmp) {
        AppLog.info("saveWebPageScreenShot with pageId=" + pageId + " start");
        if (bmp == null) {
            AppLog.warn("saveWebPageScreenShot bmp = null return");
            return false;
        }

        File screenshotsFolder = context.getFilesDir();
        final String SCREENSHOTS_FOLDER = "OhaPage_"+pageId + File.separator + "snap";
        // Clearing the folder first keeps one snapshot per page, named by timestamp;
        // getSnapshotPath treats the folder's existence as 'has a snapshot'.
        FileUtil.deleteRecursive(new File(screenshotsFolder, SCREENSHOTS_FOLDER));

        //Saving the screenshot - start
        File screenshotFile = new File(screenshotsFolder, SCREENSHOTS_FOLDER
                + File.separator
                + TimestampUtil.getTimestamp()+"_snap.png");

        try {
            // The delete above removed the folder, so it is recreated.
            screenshotFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(screenshotFile);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            AppLog.warn("savePageScreenShot exception(" + e.getMessage() + ")");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            AppLog.warn("savePageScreenShot exception(" + e.getMessage() + ")");
            e.printStackTrace();
            return false;
        }
        //Saving the screenshot - end
        AppLog.info("savePageScreenShot with pageId=" + pageId + " end");
        return true;
    }

    /**
     * Applies the result of a device event: true after OHA_DevReady, false after OHA_DevOff.
     * Enabling shows the main view unless the background page has taken over or the URL is a
     * cached app, and keeps the background view invisible on non-'&' pages; disabling forgets the
     * device, then cancels a running bgLoader and returns, or else stops polling.
     */
    private void setUiWebview(boolean enable) {
        if (mainWebView != null) {
            if (enable) {
                if (mainWebView.getVisibility() != View.VISIBLE) {
                    if (AppConfig.verboseLogging) {
                        Log.i(getTag(), "setUiWebview=" + bgLoaded);
                    }
                    if(!(bgLoaded || SettingsStore.getUrlCacheSaveFlag(softUrl))){
                        setApiWebViewVisibility(View.VISIBLE);
                    }
                    if (pageKey.indexOf("&") != 0) {
                        bgWebView.setVisibility(View.INVISIBLE);
                    }
                }
                if (pageKey.indexOf("&") != 0) {
                    if (!bodySizeReceived) {
                        bgWebView.setVisibility(View.INVISIBLE);
                    }
                }
                // Polling restarts only when the cache option is on.
                if (OhaOptions.cacheEnabled) {
                    setPollingEnable(true);
                }
                PopupUtil.dismissProgress();
            } else {
                defaultMargins = true;
                AppLog.info("FragmentOhaWebCtrl.setUiWebview -1");
                setDeviceId(-1);
                if (bgLoader != null && bgLoader.isRunning()) {
                    bgLoader.cancel();
                    return;
                }
                setPollingEnable(false);

            }
        }
    }

    /**
     * Puts the main view back into webContainer after onPause lifted it into Home's top layer, but
     * only for the page Home is showing.
     */
    public void restoreWebView() {
        if (AppConfig.restoreEnabled) {
            if (((Home) this.context).overlayLayout != null && bgSwitch && ((Home) this.context).homeManager.currentPageId == pageId2) {
                bgSwitch = false;
                AppLog.info("fragmentohawebctrl." + "ReSetWebView ChangeTopWebView");
                webContainer.addView(mainWebView);
            }
        }
    }

    /**
     * Shows the saved mask from any thread by posting to the main thread; the bitmap is decoded
     * there.
     */
    private void showBgScreenShot() {
        AppLog.info("showBgScreenShot start");
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppLog.info("showBgScreenShot post start");
                imageView.setImageBitmap(loadBackgroundBitmap(context, pageId2));
                imageView.setVisibility(View.VISIBLE);
                AppLog.info("showBgScreenShot post end");
            }
        });
        AppLog.info("showBgScreenShot end");
    }


    private void requestImagePermission(String mime) {
        imageMimeType = mime;
        // Below Android M, or with the camera permission already granted, the chooser opens at
        // once. When a rationale should be shown, nothing is requested and the page's file input
        // is answered with no file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale((Home) context,
                    Manifest.permission.CAMERA)) {
                // Request code 2; the page's file callback stays parked on Home meanwhile.
                ActivityCompat.requestPermissions((Home) context,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        2);
            } else if (((Home) context).fileChooserCallback != null) {
                ((Home) context).fileChooserCallback.onReceiveValue(null);
                ((Home) context).fileChooserCallback = null;
            }
        } else {
            // Camera permission has been granted
            openImageChooser(mime);
        }
    }

    /**
     * Toasts must be shown from the main thread, so the text rides in a BackgroundLoadTask posted
     * there.
     */
    private void showToast(String text) {
        handler.post(new BackgroundLoadTask(text) {
            @Override
            public void run() {
                Toast.makeText(context, url, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts the background-page update flow on the main thread: picks the current URL, maps
     * bundled pages to the 'OHA Platform DM' placeholder and hands old and new URLs to the shared
     * PendingTask. The listener set here loads pages as the task reports changes and, when it
     * finishes, sends OHA_DevOff and, while Home is handling a device, a fresh OHA_DevReady. A
     * null strNewUrlP is allowed; the URL then comes from the views or softUrl.
     */
    public void updateUrl(final boolean bIsFormBackground, final String strNewUrlP) {
        AppLog.log("FragmentOhaWebCtrl updateUrl strNewUrl cp0 :_bIsFormBackground=" + bIsFormBackground);
        handler.post(new BackgroundLoadTask(strNewUrlP, bIsFormBackground) {
            @Override
            public void run() {
                String strNewUrl = url;
                final boolean bIsFormBackground = silent;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // The main view goes back to full size before the update starts.
                restoreLayoutMargins();
                // && binds tighter than ||, so the background URL is used when that view is
                // visible or when the call came from the background.
                if (bgWebView != null
                        && bgWebView.getVisibility() == View.VISIBLE
                        || bIsFormBackground) {
                    strNewUrl = bgWebView.getUrl();
                }

                AppLog.log("FragmentOhaWebCtrl updateUrl strNewUrl cp1 :" + strNewUrl + ";mstrSoftUrl=" + softUrl);
                // A view without a page yields null; the app URL is used instead.
                if (strNewUrl == null) {
                    strNewUrl = softUrl;
                    logMessage("A_EX", "updateUrl:strNewUrl=null,mstrSoftUrl=" + softUrl, false);
                }

                // The default pair means 'DM page to DM page'.
                String strOldUrl = "OHA Platform DM";
                // Mini apps with a background URL: the app URL becomes the old URL and any bundled
                // page becomes the placeholder.
                if (SettingsStore.getMiniAppBgUrlFlag(softUrl).length() > 0) {
                    strOldUrl = softUrl;
                    if (strNewUrl.indexOf("file:///android_asset") == 0) {
                        strNewUrl = "OHA Platform DM";
                    }
                } else if (strNewUrl.indexOf("file:///android_asset") == 0 &&
                        strNewUrl.indexOf("file:///android_asset/html/error_page/default") != 0) {
                    // Any other bundled page except the error page also becomes the placeholder.
                    strNewUrl = "OHA Platform DM";
                } else if (softUrl.indexOf("api://bg/DM.html") != 0) {
                    // For apps other than the DM page, an error page is replaced by the app URL
                    // and both sides become that URL; otherwise the app URL is the old URL.
                    if (strNewUrl.indexOf("file:///android_asset/html/error_page/default") == 0) {
                        strNewUrl = softUrl; //出错时修正URL
                        strOldUrl = strNewUrl;
                    } else {
                        strOldUrl = softUrl;
                    }
                }
                // Created once per fragment with the first URLs; later calls only update the same
                // task.
                if (bgLoader == null) {
                    bgLoader = new PendingTask(context, pageId2, strOldUrl, strNewUrl);
                }
                bgLoader.pageKey = pageKey;
                ((Home) context).homeManager.devState.pageIndex = pageId;
                AppLog.log("FragmentOhaWebCtrl updateUrl strOldUrl cp2 :" + strOldUrl);
                bgLoader.update(strNewUrl, pageKey, strOldUrl);
                // A busy task keeps its current listener; only its URLs change.
                if (bgLoader.isBusy()) {
                    return;
                }
                bgLoader.setListener(new PendingTask.Listener() {
                    @Override
                    public void onUrlChanged(String newSoftUrl) {
                        if (newSoftUrl.equals("OHA Platform DM") || newSoftUrl.equals("")) {
                            if (OhaOptions.debugMode && pageKey.contains("oMass")) {
                                newSoftUrl = "file:///android_asset/ohaApi/oMass/" + "bg/DM.html";
                            } else {
                                String strKeyTemp = pageKey;
                                if (strKeyTemp.indexOf(":") > 0) {
                                    strKeyTemp = strKeyTemp.split(":")[0];
                                }
                                newSoftUrl = "file:///android_asset/ohaApi/" + strKeyTemp.substring(1) + "/bg/DM.html";
                            }
                        } else {
                            if (mainWebView == null) {
                                return;
                            }
                            String strUrlWebView = mainWebView.getUrl();
                            if (strUrlWebView == null) {
                                return;
                            }
                            // Both URLs are compared up to their last slash; when the main view
                            // already shows the same folder, the main page reloads on a worker
                            // thread, since runUrlLoad may sleep while waiting for its controller.
                            strUrlWebView = NetLoader.getWebLoadUrlLastSlash(strUrlWebView);
                            String strNewUrlTemp = NetLoader.getWebLoadUrlLastSlash(newSoftUrl);
                            AppLog.log("SetBgReload urlWebView=" + strUrlWebView + ";urlBurSet=" + strNewUrlTemp);
                            if (strUrlWebView.indexOf(strNewUrlTemp) == 0) {
                                new Thread(new BackgroundLoadTask(strNewUrlTemp){
                                    @Override
                                    public void run() {
                                        try {
                                            runUrlLoad(NetLoader.appendSlashIfNoFile(url));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                                return;
                            }
                        }
                        bgWebView.loadUrl(newSoftUrl);
                    }

                    @Override
                    public void onHandlingChanged(boolean isHandling) {
                        ((Home) context).homeManager.devState.isHandling = isHandling;
                        ((Home) context).homeManager.devState.pageIndex = pageId;
                    }

                    @Override
                    public void onFinished(final boolean _silent, final String _url) {
                        // Only a silent finish updates the page; any other finish leaves it as is.
                        if (!_silent) {
                            return;
                        }
                        String _urlStr = _url;
                        if (com.syvimex.home.AppConfig.normalizeBurnUrl) {
                            try {
                                AppLog.log("FragmentOhaWebCtrl.mdialog_BurnUrl_Guide cp0 _urlStr=" + _urlStr);
                                _urlStr = NetLoader.appendSlashIfNoFile(_urlStr);
                                AppLog.log("FragmentOhaWebCtrl.mdialog_BurnUrl_Guide cp1 _urlStr=" + _urlStr);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        String strTitle = bgWebView.getTitle();
                        boolean bIsDm = false;
                        // An empty URL or the placeholder means the device went back to the DM
                        // page.
                        if (_urlStr.indexOf("OHA Platform DM") == 0 ||
                                _urlStr.equals("")) {
                            bIsDm = true;
                        }
                        // The device is told OHA_DevOff before anything loads.
                        sendDevOff();
                        String strPageUrl = _urlStr;
                        // DM and bundled pages turn both controller flags on, use the subtitle as
                        // title and load the bundled DM page if it is not shown already.
                        if (_urlStr.indexOf("file:///android_asset") == 0 ||
                                _urlStr.indexOf("api://bg/DM.html") == 0 ||
                                bIsDm) {
                            bgEnabled = true;
                            isOhaControllerOn = true;
                            strTitle = subTitle;
                            String strBgUrl;
                            if (OhaOptions.debugMode && pageKey.contains("oMass")) {
                                strBgUrl = "file:///android_asset/ohaApi/oMass/" + "bg/DM.html";
                                strBgUrl = "file:///android_asset/ohaApi/" + "bg/OHA_Controller/DM.html";
                                String strTestUrl = strBgUrl.replace("file:///android_asset/", "");
                                if (!PopupUtil.assetExists(context, strTestUrl)) {
                                    strBgUrl = strBgUrl.replace("/OHA_Controller", "");
                                }
                            } else {
                                strBgUrl = "file:///android_asset/ohaApi/" + pageKey.substring(1) + "/bg/DM.html";
                            }
                            String strOldUrl = bgWebView.getUrl();
                            // The DM page reloads only when the current URL does not already
                            // contain its path.
                            if (bgWebView != null && strOldUrl != null) {
                                if (strOldUrl.indexOf(strBgUrl) == -1) {
                                    bgLoaded = false;
                                    bgWebView.loadUrl(strBgUrl);
                                }
                            }
                            // Bundled pages are reported to bitmapCallback with an empty URL.
                            strPageUrl = "";
                        }
                        bitmapCallback.onPictureReady(strPageUrl, strTitle, null);
                        boolean bIsHandling = ((Home) context).homeManager.devState.isHandling;
                        String strFormerUrl = bgWebView.getUrl();
                        if (bgLoaded) {
                            bgWebCtrl.CurrentUrl = "";
                            bgLoaded = false;
                        }
                        // The finished URL loads when it is a real page not contained in the
                        // current URL, or whenever Home is handling a device; autoBgMode lets the
                        // next finish count as ready.
                        if ((strFormerUrl != null && bIsDm == false
                                && _urlStr.indexOf(strFormerUrl) == -1)
                                || bIsHandling) {
                            autoBgMode = true;
                            subTitle = "";
                            if (bgLoaded) {
                                bgWebCtrl.SetIsSaveCache(true);
                            }
                            AppLog.log("FragmentOhaWebCtrl updateUrl cp0.0" + _urlStr);
                            bgWebView.loadUrl(_urlStr);
                            AppLog.log("FragmentOhaWebCtrl updateUrl cp0" + _urlStr);
                        }
                        // While handling, OHA_DevReady is re-sent from a worker thread, because
                        // runJavaCmd2 throws on the main thread.
                        if (bIsHandling) {
                            new Thread(new BackgroundLoadTask(strFormerUrl) {
                                @Override
                                public void run() {
                                    // Arguments: device id, page key, then the former background
                                    // URL (replaced by the page folder for '&' pages under
                                    // useUrlFolder, or by the JSON options otherwise), device name
                                    // and device version; forceApiVersion2 replaces the version
                                    // with 2.0.
                                    String[] strParams = new String[5]; //OHA_DevReady 参数
                                    strParams[0] = "D" + deviceIndex;
                                    strParams[1] = "S" + pageKey;
                                    strParams[2] = "S" + url;
                                    if (com.syvimex.home.AppConfig.useUrlFolder) {
                                        if (pageKey.startsWith("&")) {
                                            strParams[2] = "S" + PopupUtil.getUrlFolder(url).replace("\"", "\\\"");
                                        }
                                    } else {
                                        strParams[2] = "S" + config.jsonString.replace("\"", "\\\"");
                                    }
                                    strParams[3] = "S" + ((Home) context).homeManager.getDeviceName(deviceIndex);
                                    strParams[4] = "S" + ((Home) context).homeManager.getDeviceVersion(deviceIndex);
                                    if (com.syvimex.home.AppConfig.forceApiVersion2) {
                                        strParams[4] = "S2.0";
                                    }
                                    try {
                                        runJavaCmd2("OHA_DevReady", strParams);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                });
            }
        });
    }

    /**
     * Every message carries both page ids, e.g. 'PageIndex(0),OhaId(3):...'.
     */
    void logMessage(String strTag, String strInfo, boolean bIsSavetoDB) {
        callback.onShowMessage(strTag, "PageIndex(" + pageId + "),OhaId(" + pageId2 + "):" + strInfo, bIsSavetoDB);
    }

    /**
     * Called when the page gets a new app URL. For '&' pages it re-reads the background URL and
     * takes a snapshot 2 s later; in every case the main page's finished state is reset.
     */
    public void updatePageData(final String newPageKey, final String url) {
        softUrl = url; //设置新App URL
        if (bgWebView != null && pageKey.indexOf("&") == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String strUrl = bgWebView.getUrl();
                    if (strUrl != null) {
                        bgUrlCurrent = strUrl;
                    }
                    // Delayed mode: mini apps capture the main view after 3 s unless a snapshot
                    // exists; other apps capture the background view into bg.png.
                    if (com.syvimex.home.AppConfig.delayedSnapshot) {
                        boolean bIsMiniApp = SettingsStore.isMiniApp(softUrl);
                        AppLog.log("FragmentOhaWebCtrl.ResetData bIsMiniApp=" + bIsMiniApp);
                        if (bIsMiniApp) {
                            String strPath = getSnapshotPath(pageId2);
                            if (strPath != null) {
                                return;
                            }
                            handler.removeCallbacks(captureRunnable);
                            handler.postDelayed(captureRunnable, 3000);
                        } else {
                            handler.removeCallbacks(bgCaptureTask);
                            handler.postDelayed(bgCaptureTask, 3000);
                        }
                    } else {
                        // Immediate mode: capture now, save it as the snapshot and report it.
                        Bitmap bitmap = ImageUtil.captureWebView(bgWebView, 300);
                        if (bitmap != null) {
                            saveWebPageScreenShot(context, pageId2, bitmap);
                            callback.onCapture(pageId2, bitmap);
                        }
                    }
                }
            }, 2000);

            webViewCtrl.ResetPageFinished();
        }
        isFinished = true;
        isTimedOut = false;
        webViewCtrl.ResetPage();
    }

	/**
	 * Re-lays out the main view after a size or orientation change from the stored bodySize
	 * settings. flagOne marks an orientation-driven call, which runs only when the page allowed
	 * rotation (finishedFlag) and then starts at once; otherwise the work starts after 200 ms.
	 * Does nothing before the first bodySize percentage arrives.
	 */
	public void resetView(final boolean flagOne) {
		if((bodyScaleW == -1 ) && (bodyScaleH == -1))
		{
			if(AppConfig.verboseLogging)
				Log.d("webview", "ResetView: retrun .."+ bodyScaleW );
			return;
		}
		
		int nDelayTime = 200;
		if(flagOne)
		{
			if(finishedFlag == false)
			{
				if(AppConfig.verboseLogging)
					Log.d("webview", "ResetView: retrun .."+ bodyScaleW + ";mbIsSupportmdViewOrientationRate="+finishedFlag );
				return;
			}
			else
			{
				nDelayTime = 0;
			}
		}
		if(AppConfig.verboseLogging)
			Log.d("webview", "ResetView: start .."+ bodyScaleW + ";" + bodyScaleH  );
		webContainer.postDelayed(new OhaTaskBase(flagOne) { 

			@Override
			public void run() {

				if(AppConfig.verboseLogging)
					Log.d("webview",
					"ResetView: post .."+ resizeViewCount + ";mWebViewright=" + bodyWidth 
					+ ";mRoot_view_web.getRight()=" + webContainer.getRight());

				// After rotation the container can still report its old right edge; while it does,
				// another resetView is scheduled 100 ms later, up to 10 times, and this run still
				// goes on with the current measurements.
				if(flagOne)
				{
					// the container has not been laid out anew yet: check again shortly
					if((bodyWidth == webContainer.getRight()) && resizeViewCount < 10) 
					{	 
						resizeViewCount++;
						webContainer.postDelayed(new OhaTaskBase(flagOne) {
							@Override
							public void run() {
								resetView(flagOne);
							}
						}, 100);
						
						if(AppConfig.verboseLogging)
							Log.e("webview",
								"ResetView: wait ..nResetViewCount="+ resizeViewCount + ";mWebViewright=" + bodyWidth
								+ ";mRoot_view_web.getRight()=" + webContainer.getRight());
					}
					else
						resizeViewCount = 0;
				}
				else	
					resizeViewCount = 0;

				int nViewtop = 0;
				int nViewbottom = 0;
				int nViewleft = 0;
				int nViewright = 0;
				int nActionBarHeight = ((Home)context).getActionBarHeight();
				int nStatusBarHeight =  getStatusBarHeight();

				int nBottomViewHieght = 0;
				int nBottomViewHieght_2 = 0; 	

				// Bounds come from the container here, again as right and bottom edges.
				bodyLeft    = webContainer.getLeft();
				bodyTop     = webContainer.getTop();        	  
				bodyWidth      = webContainer.getRight();          	 
				bodyHeight   = webContainer.getBottom();

				currentMargins = new ViewGroup.MarginLayoutParams(webContainer.getLayoutParams());  
				if(AppConfig.verboseLogging)
					Log.d("webview","ResetView:"+bodyLeft+":"+bodyTop+":"+bodyWidth+":"+bodyHeight);

				nBottomViewHieght_2 = bodyHeight;
				
				nViewleft = currentMargins.leftMargin;   
				nViewright = currentMargins.rightMargin;	
				nViewbottom = currentMargins.bottomMargin;
				int _nResize = bodyPercentY;
				// Percentage mode: in landscape the bar heights come from the width minus the
				// action and status bars. With width 1920, bars 168 and 72, Y 15 and X 20, that
				// gives 252 and 336 px.
				if( orientationResize  )
				{
					int nSysOrientation = ((Home)context).getRequestedOrientation();
					AppLog.debug("ResetView:nSysOrientation = " + nSysOrientation);
					if(nSysOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
							&& nSysOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
					{
						webViewMargins    = currentMargins;
						nBottomViewHieght = (int) ((float) (bodyWidth - nActionBarHeight - nStatusBarHeight) * _nResize / 100.0);
						nBottomViewHieght_2 = (int) ((float) (bodyWidth - nActionBarHeight - nStatusBarHeight) * bodyPercentX / 100.0);
						if(AppConfig.verboseLogging)
							Log.d("webview","ResetView:horizontal viewhieght="+ (bodyWidth - nActionBarHeight) + "+nActionBarHeight="+nActionBarHeight+":nBottomViewHieght="+nBottomViewHieght);
					}
					else
					{
						bgWebViewMargins  = currentMargins;
						nBottomViewHieght = (int) ((float) bodyHeight * _nResize / 100.0);
						nBottomViewHieght_2 = (int) ((float) bodyWidth * bodyPercentX / 100.0);
						if(AppConfig.verboseLogging)
							Log.d("webview","ResetView:Vertical viewhieght="+ bodyHeight + ";nActionBarHeight="+nActionBarHeight+":nBottomViewHieght="+nBottomViewHieght);
					}
				}
				
				// Only bar or corner layouts are re-applied; a full-size main view is left alone.
				if(allowScrollEvents )
				{
					if( orientationResize  )
					{
						_nResize = bodyPercentY;
						if(AppConfig.verboseLogging)
							Log.d("webview","ResetView:nBottomViewHieght="+ nBottomViewHieght + ";nBottomViewHieght_2="+nBottomViewHieght_2+";mWebViewbottom org ="+bodyHeight);
			
						// The smaller of the two bar heights decides the top margin.
						if(nBottomViewHieght > nBottomViewHieght_2 )
							nViewtop   = bodyHeight - nBottomViewHieght_2;
						else
							nViewtop   = bodyHeight - nBottomViewHieght;
						if(AppConfig.verboseLogging)
							Log.d("webview","ResetView:WebViewtop="+ nViewtop + ";_nResize"+_nResize+":mnResizeCmd" + bodyPercentY+ "; mdViewRate = " + bodyScaleW );	
					}
					else
					{
						int nFullHeight = bodyHeight;
						int nFullWidth = bodyWidth;
						// Ratio mode: nRate is the bar's percent of the current height. bodyScaleW
						// was percentY divided by the width-to-height ratio at command time, so
						// with unchanged sizes nRate equals percentY: 15 percent of a 1600 px body
						// gives a top margin of 1360.
						int nRate = (int)((double)nFullWidth * (double)bodyScaleW) / nFullHeight;
						if(AppConfig.verboseLogging)
							Log.d("webview","ResetView:_nResize"+ nRate +":mnResizeCmd" + bodyPercentY+ "; mdViewRate = " + bodyScaleW );
						if(AppConfig.verboseLogging)
							Log.d("webview","ResetView:mMarginsParams.leftMargin" + currentMargins.leftMargin
								+ ": mMarginsParams.rightMargin" + currentMargins.rightMargin + "; mMarginsParams.bottomMargin = "+currentMargins.bottomMargin);	

						nViewtop = nFullHeight * (100-nRate)/ 100;
					}
					
					if(AppConfig.verboseLogging)
						Log.d("webview","ResetView:_nResize WebViewtop="+ nViewtop + ":WebViewleft"+nViewleft+ "; WebViewright = "+nViewright+"; WebViewbottom = " + nViewbottom );
					defaultMargins = true;
					allowScrollEvents = true;
					ViewGroup.MarginLayoutParams _params = new ViewGroup.MarginLayoutParams(mainWebView.getLayoutParams());
					_params.setMargins(nViewleft ,nViewtop,nViewright,nViewbottom);
					RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(_params);
					mainWebView.setLayoutParams(params2);
					
					mainWebView.requestLayout();
					
					
					
					// Kept for getPageStage.
					captureCount = nViewtop;
					
					onPageStage(0);
				}
					
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) errorLayout.getLayoutParams();
				params.height = mainWebView.getHeight() / 10;
				errorLayout.setLayoutParams(params);
				errorLayout.setVisibility(View.INVISIBLE);

				int nTextWidth = titleText.getWidth();
				int nButtonWidth = reloadText.getWidth();

				if(nTextWidth > nButtonWidth){
					reloadText.setWidth(nTextWidth);
				}
				else{
					reloadText.setWidth(nButtonWidth);
				}
			}
		}, nDelayTime);
	}

	/**
	 * Sends OHA_SubDevOff for one sub device from a worker thread; skipped when Home has no
	 * current device.
	 */
	void sendSubDevOff(String subDevId) {
		if(((Home)context).homeManager.currentDeviceId==-1) return;
		final String args[] = { "D" + subDevId //Device Id
		};

		new Thread(new CommandTask("OHA_SubDevOff", args) {
			public void run() {
				try {
					runJavaCmd2(url, args );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} ).start();

	}
	
	/**
	 * Sends OHA_DevReady straight to the background controller from a worker thread, then 2 s
	 * later calls subDevPlugIn with the saved sub-device settings, which returns at once when
	 * appOverrideUrl is null. The third argument stays null when omitUiJson is set and the page
	 * key does not start with '&'.
	 */
	void sendDevReady() {
		if(((Home)context).homeManager.currentDeviceId==-1) return;
		final String args[] = { "D" + ((Home)context).homeManager.currentDeviceId //Device Id
				, "S" + pageKey //page key
				, null //jsonString UI Json
				, "S" + ((Home)context).homeManager.getDeviceKey(deviceIndex) //device key
				, "S" + ((Home)context).homeManager.getUserKey(deviceIndex) //user key
		};
		if(AppConfig.omitUiJson) {
			if(pageKey.startsWith("&")) {
				args[2] = "S";
			}
		}
		else {
			args[2] = "S" + config.jsonString.replace("\"", "\\\"");
		}
		new Thread(new CommandTask("OHA_DevReady", args) {
			public void run() {
				try {
					if(bgWebCtrl!=null)
						bgWebCtrl.runJavaCmd(url, args);
					Thread.sleep(2000);
					try {
						subDevPlugIn(appOverrideUrl, subDevSoftUrl, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Announces one sub device with its JSON string; skipped without a current device.
	 */
	void sendSubDevReady( String subDevId, String jsonString ) {
		if(((Home)context).homeManager.currentDeviceId==-1) return;
		final String args[] = { "D" + subDevId 
				, "S" + jsonString //JSON String
		};
		
		new Thread(new CommandTask( "OHA_SubDevReady", args) {
			public void run() {
				try {
					runJavaCmd2(url, args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Forwards a scan result to the page as the single string argument of oha_api.QRCODE.
	 */
	public void sentQrCodeResult (final String strQrCodeResult)
    {
        if(AppConfig.verboseLogging)
        	AppLog.debug("SentQrCodeResult strQrCodeResult = " + strQrCodeResult);

		new Thread(new BackgroundLoadTask(strQrCodeResult) {
			public void run() {

				final String args[] = {
						"S" + url  //QR code result
				};

				try {
					runJavaCmd2("oha_api.QRCODE", args);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
    }
	
	/**
	 * Pull-to-refresh for the main view: arms the 30 s spinner timeout, reloads bundled pages
	 * directly and, when the controller is off, downloads the app again. With the controller on
	 * and a network URL, the timeout alone ends the spinner.
	 */
	public void refreshMainWebView() {
		AppLog.debug("onRefresh SetApiViewRefresh cp1 mbIsoha_controller_on=" + isOhaControllerOn);
		if(mainWebView==null) return;
		
		AppLog.debug("onRefresh SetApiViewRefresh cp2");
		String pageUrl = mainWebView.getUrl();
		AppLog.debug("SetApiViewRefresh onRefresh:"+pageUrl);
		if(pageUrl==null)
		{
			return;
		}
		handler.removeCallbacks(timeoutRunnable);
		handler.postDelayed(timeoutRunnable, 30000);
		if(pageUrl.indexOf("file:///android_asset")==0)
		{
			mainWebView.reload();
			return;
		}
		if(isOhaControllerOn==false)
		{
			downloadUiAppBg();
		}
	}


	/**
	 * Pull-to-refresh for the main view is enabled only for network pages that are neither '&'
	 * controller pages nor under the hard-coded server prefix. Returns early when the view blocks
	 * scroll changes or has no URL.
	 */
	void setSwipeLayoutStatus(final int nWebViewtop,final int YOfPulldown) {
		try {
			if(mainWebView.noScrollChange) return;
			if(swipeRefresh == null ) return;
	
			boolean bIsEnableReload = true;
			String pageUrl = "";
			try {
				if(mainWebView!=null)
					pageUrl = mainWebView.getUrl();
				if(pageUrl==null || pageUrl.length()==0) return;
				AppLog.debug("SetApiWebSwipeLayoutStatus.bIsEnableReload start");
				if( pageUrl.indexOf("file:///android_asset/") == 0  )
				{
					bIsEnableReload = false;
					AppLog.debug("SetApiWebSwipeLayoutStatus.bIsEnableReload = false :" + pageUrl);
				}
				else if( pageKey.startsWith("&") && isOhaControllerOn )
				{
					bIsEnableReload = false;
					AppLog.debug("SetApiWebSwipeLayoutStatus.bIsEnableReload = false :" + pageUrl);
				}
				else if( pageUrl.indexOf("http://203.0.113.76") == 0  )
				{
					bIsEnableReload = false;
					AppLog.debug("SetApiWebSwipeLayoutStatus.bIsEnableReload = false :" + pageUrl);
				}
				else
				{
					AppLog.debug("SetApiWebSwipeLayoutStatus.bIsEnableReload = true :" + pageUrl);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			if( bIsEnableReload == true  )
			{
				// A refresh is never enabled while isActive is false.
				if(!isActive) return;
				AppLog.debug("bIsEnableReload = mSwipeLayout.setEnabled(true) :" + pageUrl);
				swipeRefresh.setEnabled(true);
			}
			else
			{
				swipeRefresh.setEnabled(false);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Shows or hides the main controller view from any thread, animating the change; showing
	 * brings it to the front and re-checks pull-to-refresh.
	 */
	void setApiWebViewVisibility(int visible) {
		// While AppConfig.bgSwitch is set, the web view is never shown from here; hiding still
		// works.
		if(AppConfig.bgSwitch && visible==View.VISIBLE) return;
		if(AppConfig.verboseLogging)
			Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.SetApiWebViewVisibility mwebView_ctrl.setVisibility("+visible+")");
		if(mainWebView==null) return;
		// On the main thread the change applies at once and only when the visibility differs; from
		// other threads it is posted, and the animation then runs even if the visibility already
		// matches.
		if (Looper.getMainLooper() == Looper.myLooper()) { 
			if (mainWebView.getVisibility() != visible) {
				if(visible==View.VISIBLE) {
					PopupUtil.applyAnimation(mainWebView, PopupUtil.AnimationType.Alpha);
					mainWebView.bringToFront(); 
					updateRefreshEnabled();
				}
				else {
					PopupUtil.applyAnimation(mainWebView, PopupUtil.AnimationType.TranslateBT);
				}
				mainWebView.setVisibility(visible); 
			}
			
		} else {
			handler.post(new BackgroundLoadTask(visible) {
				public void run() {
					if(mainWebView==null || index==-1) return;
					
					if(index==View.VISIBLE) {
						PopupUtil.applyAnimation(mainWebView, PopupUtil.AnimationType.Alpha);
						mainWebView.bringToFront();
						updateRefreshEnabled();
					}
					else {
						PopupUtil.applyAnimation(mainWebView, PopupUtil.AnimationType.TranslateBT);
					}
	    			if (mainWebView.getVisibility() != index) {
	    				mainWebView.setVisibility(index);
	    			}
				}
			});
		}
	}
	
	public boolean performTargetPageComplete(final boolean bswitch, String url, String pageKey, int lastHomeIndex) {
		if(bgLoader==null || !bgLoader.isRunning()) return false;
		if(url.equals("api://bg/DM.html"))
			url = "OHA Platform DM";

		if(pageKey.equals(this.pageKey)) {
			this.setDeviceId(lastHomeIndex);
			if(bswitch) {
				triggerDevReady();
			}
		}
		return bgLoader.handleEvent(bswitch,url,pageKey);
	}
	
	public boolean isWebPageFinished() {
		if(webViewCtrl!=null)
			return webViewCtrl.isPageFinished();
		return false;
	}

    public void setDeviceId(int index) {
        AppLog.info("FragmentOhaWebCtrl.SetDevID =" + index);
        deviceIndex = index;
    }

    public void triggerDevReady(){
        sendDevReady(false);
    }

    /**
     * Sends OHA_DevReady from a worker thread after an 800 ms pause. When either the page's device
     * or Home's plugged-in device is -1, the plugged-in device is adopted, and if that is -1
     * nothing is sent: deviceIndex 3 with plugInDevId -1 returns, while deviceIndex -1 with
     * plugInDevId 2 sends for device 2.
     */
    public void sendDevReady(final boolean silent) {
        AppLog.info("SetDevReady start mDeviceId=" + deviceIndex + ";" + ((Home) context).homeManager.plugInDevId);
        if (deviceIndex == -1 || ((Home) context).homeManager.plugInDevId == -1) {
            if (AppConfig.useDevIdFromPlugIn && AppConfig.syncPlugInDevId) {
                if (((Home) context).homeManager.plugInDevId == -1) {
                    AppLog.warn("SetDevReady return mDeviceId = " + deviceIndex + ";mnPlugInDevID=" + ((Home) context).homeManager.plugInDevId);
                    return;
                }
                setDeviceId(((Home) context).homeManager.plugInDevId);
            } else {
                if (((Home) context).homeManager.plugInDevId == -1) {
                    AppLog.warn("SetDevReady return mDeviceId = " + deviceIndex + ";mnPlugInDevID=" + ((Home) context).homeManager.plugInDevId);
                    return;
                }
                deviceIndex = ((Home) context).homeManager.plugInDevId;
                AppLog.warn("SetDevReady return mDeviceId = " + deviceIndex + ";mnPlugInDevID=" + ((Home) context).homeManager.plugInDevId);
            }
        }
        AppLog.info("SetDevReady cp1");

        Thread thread = new Thread(new BackgroundLoadTask(silent) {

            @Override
            public void run() {
                AppLog.info("SetDevReady cp4");
                try {
                    Thread.sleep(800);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Arguments: device id, app URL (the sub-device name when set), page folder or
                // JSON options, and the two polling values; params[2] stays null when
                // useSoftUrlParam is on and the key has no '&'.
                String[] params = new String[5];
                params[0] = "D" + deviceIndex;                        // 第0个参数是 devid
                if (appOverrideUrl != null) {
                    params[1] = "S" + appOverrideUrl;
                } else {
                    params[1] = "S" + ((Home) context).homeManager.appUrl;
                }
                if (AppConfig.useSoftUrlParam) {
                    if (pageKey.startsWith("&")) {
                        String url = softUrl;
                        if (subDevSoftUrl != null) url = subDevSoftUrl;
                        url = PopupUtil.getUrlFolder(url);
                        url = url.replace("\"", "\\\"");
                        params[2] = "S" + url;
                    }
                } else {
                    String jsonString = config.jsonString;
                    jsonString = jsonString.replace("\"", "\\\"");
                    params[2] = "S" + jsonString;
                }
                String pollingHdlc = "";
                String pollingS232 = "";
                try {

                    // If the polling lookups fail, both values stay empty.
                    pollingHdlc = String.valueOf(((Home) context).homeManager.getPollingHdlc(deviceIndex));
                    pollingS232 = String.valueOf(((Home) context).homeManager.getPollingS232(deviceIndex));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                params[3] = "S" + pollingHdlc;
                params[4] = "S" + pollingS232;
                if (AppConfig.forceApiVersion2) {
                    params[4] = "S2.0";
                }

                try {
                    runJavaCmd2("OHA_DevReady", params);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // 无论执行结果如何，都唤醒等待 commandLock 的线程
                    synchronized (commandLock) {
                        AppLog.info("FragmentOhaWebCtrl subUiDoneSync.notify cp0");
                        commandLock.notify();
                    }
                    isBackgroundLoading = true;
                }

            }
        });

        thread.start();
    }

    /**
     * Restores the main view on the main thread to the margins in currentMargins (full size) and
     * turns bar-mode scroll handling off; currentMargins must already have been measured. The
     * error bar returns to the top.
     */
    void restoreLayoutMargins()
    {
        handler.post(new Runnable() {
            public void run() {
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(mainWebView.getLayoutParams());
                int leftMargin = currentMargins.leftMargin;
                int topMargin = currentMargins.topMargin;
                int rightMargin = currentMargins.rightMargin;
                int bottomMargin = currentMargins.bottomMargin;
                defaultMargins = false;
                allowScrollEvents = false;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)errorLayout.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.height);
                errorLayout.setLayoutParams(layoutParams);
                params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                RelativeLayout.LayoutParams g = new RelativeLayout.LayoutParams(params);
                mainWebView.setLayoutParams(g);
            }
        });
    }

    /**
     * View setup waits for the activity so getView() exists; a fragment that never went through
     * init has no context and gets no views.
     */
    @Override
    @SuppressLint("NewApi")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (context == null) {
            if (AppConfig.verboseLogging)
                Log.e("_context null", "_context null " + "(fragmentohawebctrl)onActivityCreated");
            return;
        }
        Log.e("_context null", "!=" + "_context null " + "(fragmentohawebctrl)onActivityCreated");
        setupViews();
    }

    /**
     * Sends OHA_UiNew with the device and extraArgs, only for pages flagged by
     * PageInfo.isUpdateAvailable and only once the main page has finished.
     */
    public void notifyUiNew() {
        if (!hasNoTitle) {
            return;
        }

        if (webViewCtrl == null || !webViewCtrl.isPageFinished()) {// 页面还没有加载完，不能执行界面脚本
            return;
        }

        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] params = new String[2];
                    params[0] = "D" + deviceIndex;                        // 第0个参数是 devid
                    params[1] = "S" + extraArgs;

                    try {
                        runJavaCmd2("OHA_UiNew", params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启或停止轮询。轮询未启用时不做任何操作
     *
     * @param on 为true表示启动，false为停止
     */
    public void applyPolling(boolean on){
        // Polling changes are ignored while setPollingEnable(false) is in effect.
        if (!isLayoutReady) return;

        if (AppConfig.verboseLogging) {
            Log.d("", on ? "polling switch : SetPollingEnable = on " : "polling switch : SetPollingEnable = off");
        }
        pageStateListener.onResult(on, pageId2);
    }

    /**
     * 获取状态栏高度
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Unlike applyPolling, always reports, and it also stores the state applyPolling checks.
     */
    public void setPollingEnable(boolean on) {
        if (AppConfig.verboseLogging)
            Log.d("", on ? "polling switch : SetPollingEnable = on " : "polling switch : SetPollingEnable = off");

        isLayoutReady = on;
        pageStateListener.onResult(on, pageId2);
    }

    /** Binds the views and sets up the web view, its callbacks and its settings. */
    void setUpViews() {
        webContainer = (RelativeLayout) getView().findViewById(R.id.root_view_web);
        mainWebView = (HomeListScrollWebView) getView().findViewById(R.id.webView_ctrl);

        errorLayout = (RelativeLayout) getView().findViewById(R.id.rlErrorLayout);
        titleText = (TextView) getView().findViewById(R.id.tvweb_setting);
        reloadText = (TextView) getView().findViewById(R.id.tvweb_reload);
        // The settings text opens the system Wi-Fi settings.
        this.titleText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((Home) context).startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 0);
            }
        });
        this.reloadText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only URLs starting with http are reloaded, into the background view.
                if (currentUrl != null && currentUrl.startsWith("http")) {
                    errorLayout.setVisibility(4);
                    bgWebView.loadUrl(currentUrl);
                }
            }
        });

        bgImageView = (ImageView) getView().findViewById(R.id.ivBurnUrl);
        this.bgImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateUrl(true, null);
            }
        });

        mainWebView.setBackgroundColor(0);

        AppLog.log("Options.DBG" + AppConfig.verboseLogging + "IsUrlTestMode app_oha_Settings.mbIsTestUrlApp" + SettingsStore.testUrlApp);
        if (SettingsStore.testUrlApp)
            mainWebView.setBackgroundColor(-16776961);

        setApiWebViewVisibility(View.VISIBLE);

        progressBar = (ProgressBar) getView().findViewById(R.id.progressbar_Horizontal);
        this.webViewCtrl = new OhaWebViewCtrl(this.context, this.mainWebView, getView(), pageId2);

        // JS bridge for the main page. Writes and reads are dropped while the main view is
        // INVISIBLE (GONE still passes), and the page's own command number goes to buildCommand as
        // the first argument.
        webViewCtrl.setJsInterface(new CommandHandler() {
            @Override
            public String runCommand(String payload) {
                return null;
            }

            @Override
            public void sendTest(String payload) {
            }

            @Override
            public void swift() {
                if (AppConfig.verboseLogging)
                    Log.i(AppConfig.logTag, "FragmentOhaWebCtrl.onSwift()");

                webViewListener.swift();
            }

            @Override
            public void writeBytes(int cmd, byte[] data) {
                if (FragmentOhaWebCtrl.this.mainWebView.getVisibility() == View.INVISIBLE) {
                    if (AppConfig.verboseLogging)
                        Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.OHA_CMDW normal return View.INVISIBLE:");
                    return;
                }

                FragmentOhaWebCtrl.this.callback.onSaveData(cmd, data);
            }


            @Override
            public String readValue(int cmd, byte readLen, byte chLen, int ctrlNo) {
                if (FragmentOhaWebCtrl.this.mainWebView.getVisibility() == View.INVISIBLE) {
                    if (AppConfig.verboseLogging)
                        Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.OHA_CMDR normal return View.INVISIBLE:");
                    return null;
                }

                return FragmentOhaWebCtrl.this.callback.buildCommand(cmd, readLen, chLen, ctrlNo);
            }

            @Override
            public void stopPolling() {
                FragmentOhaWebCtrl.this.applyPolling(false);
            }
        });

        webViewCtrl.setWebUi(new OhaWebViewCtrl.OnWebUiListener() {
            @Override
            public void onUiAlive(boolean alive) {
                FragmentOhaWebCtrl.this.isInitLoadFailed = alive;
                audioHelper.setUiWorking(alive);
            }
        });

        webViewCtrl.setonWebCtrl(new OhaWebViewCtrl.OnWebControlListener() {
            @Override
            public void onPageStarted2(String url) {
                if (AppConfig.verboseLogging)
                    Log.d("webview", "fragmentOhaWebCtrl web onWebStart.ApiWebView:" + url);

                callback.onLoadUrl(url);
                FragmentOhaWebCtrl.this.isBackgroundLoading = false;
                logMessage("Web_EVEN", "onWebStart(" + FragmentOhaWebCtrl.this.progress + ") " + "URL= " + url, true);
            }

            @Override
            public void onCancel() {
                logMessage("Web_EVEN", "onWebLoadCancel(" + FragmentOhaWebCtrl.this.progress + ") ", true);
            }

            @Override
            @JavascriptInterface
            public void onWebFinish(String url) {
                if (OhaOptions.logEnabled)
                    Log.i("TENS", "FragmentOhaWebCtrl.OnWebFinish.ApiWebView(" + url + ")");

                // The default page may move objects; when CheckOgjectMove reports it, this finish
                // is not processed.
                if (url.indexOf("/_oha_default.html") >= 0) {
                    if (OhaOptions.logEnabled)
                        Log.i("TENS", "FragmentOhaWebCtrl.OnWebFinish.CheckOgjectMove(" + url + ")");
                    if (webViewCtrl.CheckOgjectMove(url)) {
                        if (OhaOptions.logEnabled)
                            Log.e("TENS", "FragmentOhaWebCtrl.OnWebFinish.CheckOgjectMove return;(" + url + ")");
                        return;
                    }
                }

                AppLog.log("FragmentOhaWebCtrl _WebViewController.isPageFinished() cp0=" + webViewCtrl.isPageFinished() + ";mnProgress=" + FragmentOhaWebCtrl.this.progress);
                if (webViewCtrl.isPageFinished()) {
                    AppLog.log("FragmentOhaWebCtrl _WebViewController.isPageFinished() cp1");
                    if (!FragmentOhaWebCtrl.this.isUiReady) {
                        FragmentOhaWebCtrl.this.isUiReady = true;
                    }

                    if (AppConfig.verboseLogging)
                        Log.i(AppConfig.logTag,
                                "FragmentOhaWebCtrl._WebViewController webvinish loadSemaphore.release()");

                    // Releasing the permit lets runBgApiUrl's worker go on to OHA_DevReady.
                    if (ctrlWebViewSemaphore != null) {
                        ctrlWebViewSemaphore.release();
                    }

                    // Wakes a sub-device load waiting for the main page.
                    synchronized (FragmentOhaWebCtrl.this.captureLock) {
                        AppLog.log("FragmentOhaWebCtrl _WebViewController runSubDevUrl webvinishsub " +
                                "subDevPlugLoadPage.notify cp4");
                        FragmentOhaWebCtrl.this.captureLock.notify();
                        AppLog.log("FragmentOhaWebCtrl _WebViewController runSubDevUrl " +
                                "subDevPlugLoadPage.notify cp5");
                    }

                    // OHA_DevReady follows the finish when AppConfig enables it or when a sub
                    // device is active.
                    if (AppConfig.devReadyEnabled || (appOverrideUrl != null)) {
                        FragmentOhaWebCtrl.this.triggerDevReady();
                    }

                    FragmentOhaWebCtrl.this.checkOrientation();
                    FragmentOhaWebCtrl.this.updateRefreshEnabled();
                    AppLog.log("FragmentOhaWebCtrl _WebViewController web finish mstrTitleName:" + titleName);

                    // Placeholder or missing titles are re-read after 3 s.
                    if (fromCache || titleName == null || titleName.equals("") ||
                            titleName.equals("Title") || titleName.indexOf("OHA Controller") >= 0) {
                        handler.removeCallbacks(FragmentOhaWebCtrl.this.titleFetchTask);
                        handler.postDelayed(FragmentOhaWebCtrl.this.titleFetchTask, 3000);
                    }

                    boolean bIsMiniApp = SettingsStore.isMiniApp(softUrl);
                    AppLog.log("FragmentOhaWebCtrl.onWebFinish bIsMiniApp=" + bIsMiniApp);

                    // In map mode one snapshot per page is taken 5 s after load, for mini apps or
                    // non-'&' pages.
                    if (AppConfig.mapModeEnabled &&
                            (bIsMiniApp || !FragmentOhaWebCtrl.this.pageKey.startsWith("&")) &&
                            (FragmentOhaWebCtrl.this.getSnapshotPath(FragmentOhaWebCtrl.this.pageId2) == null)) {
                        handler.removeCallbacks(FragmentOhaWebCtrl.this.captureRunnable);
                        handler.postDelayed(FragmentOhaWebCtrl.this.captureRunnable, 5000);
                    }
                }

                FragmentOhaWebCtrl.this.logMessage("Web_EVEN", "onWebFinish(" + FragmentOhaWebCtrl.this.progress + ") " + "URL=" + url, true);
            }

            @Override
            public void onError(String errorType, String errorMsg, boolean fatal) {
                logMessage("A_EX", errorMsg, fatal);
            }

            @Override
            public void onDownloadFail() {
                if (AppConfig.verboseLogging)
                    Log.e(AppConfig.logTag, "ragmentOhaWebCtrl._FragmentOhaWebCtrl. onWebDownloadError");
                handler.post(new Runnable() {
                    public void run() {
                        FragmentOhaWebCtrl.this.logMessage("WebV_EX", "onWebDownloadError :ModelName =" + pageKey + ";ConfigUrl=" + configUrl, true);
                        String webViewUrl = mainWebView.getUrl();
                        if (webViewUrl != null)
                            FragmentOhaWebCtrl.this.logMessage("WebV_EX", "onWebDownloadError :webView url  =" + webViewUrl, false);
                    }
                });
            }

            @Override
            public String onJsCommand(int cmd, String part1, String part2, String part3) {
                // Foreground commands go through onWebClick with inBackgroud false.
                return onWebClick(false, cmd, part1, part2, part3);
            }

            @Override
            public void onMailto(String url) {
                Intent intent = null;

                if ((url.indexOf("http://") == 0) || (url.indexOf("https://") == 0)) {
                    Uri uri = Uri.parse(url);
                    intent = new Intent("android.intent.action.VIEW", uri);
                } else if (url.indexOf("mailto:") == 0) {
                    Uri uri = Uri.parse(url);
                    intent = new Intent("android.intent.action.SENDTO", uri);
                } else {
                    return;
                }
                startActivity(intent);
            }
        });

        webViewCtrl.setonWebUrlLoading(new OhaWebViewCtrl.OnUrlLoadingListener() {
            @Override
            public void onReceivedError2(final WebView view, final int errorCode, final String description, final String mUrl) {
                if (AppConfig.verboseLogging)
                    Log.e(AppConfig.logTag, "ragmentOhaWebCtrl._FragmentOhaWebCtrl. onReceivedError:errorCode(" + errorCode + ")(description(" + description + ")failingUrl(" + mUrl + ")");
                FragmentOhaWebCtrl.this.logMessage("WebV_EX", "LoadPage onReceivedError :url =" + mUrl + ";" + "errorCode=" + errorCode, true);
            }
        });

        WebSettings webSettings = mainWebView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // Zoom may be allowed, but the built-in zoom controls stay off either way.
        if (AppConfig.zoomEnabled) {
            webSettings.setSupportZoom(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setUseWideViewPort(true);
        } else {
            webSettings.setSupportZoom(false);
            webSettings.setDisplayZoomControls(false);
            webSettings.setBuiltInZoomControls(false);
        }

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setEnableSmoothTransition(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        String dbPath = this.context.getDir("databases", 0).getPath();
        webSettings.setDatabasePath(dbPath);
        webSettings.setSaveFormData(true);


        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Main view scroll handler: turns swiping off for bundled pages and '&' controller pages;
        // otherwise it tracks whether the page sits at its bottom and updates pull-to-refresh.
        mainWebView.setOnScrollChangedCallback(new LayoutListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {

            }

            @Override
            public void onScrollChanged(int paramInt1, int y, int paramInt3, int paramInt4) {
                if (AppConfig.verboseLogging)
                    Log.d(FragmentOhaWebCtrl.this.getTag(), String.format("mwebView_ctrl Scrolled etc...%d;%d,ol:%d,ot:%d",
                            paramInt1, Integer.valueOf(y), Integer.valueOf(paramInt3), Integer.valueOf(paramInt4)));

                WebView webView = FragmentOhaWebCtrl.this.mainWebView;
                if (webView != null) {
                    String url = webView.getUrl();
                    if (url != null) {
                        if (url.indexOf("file:///android_asset/") == 0) {
                            AppLog.log("mwebView_ctrl onScroll mSwipeLayout.setEnabled(false)");
                            FragmentOhaWebCtrl.this.swipeRefresh.setSwipeEnabled(false);
                            return;
                        }
                    }

                    if ((FragmentOhaWebCtrl.this.pageKey.startsWith("&")) &&
                            (isOhaControllerOn)) {
                        AppLog.log("mwebView_ctrl onScroll mSwipeLayout.setEnabled(false)");
                        FragmentOhaWebCtrl.this.swipeRefresh.setSwipeEnabled(false);
                        return;
                    }
                }

                if (AppConfig.verboseLogging) {
                    Log.d("onScroll", String.format("mwebView_ctrl onScroll:%d,%d,%d,%d,%d,%d", mainWebView.getContentHeight(), paramInt1, y, paramInt3, paramInt4, mainWebView.getHeight()));
                }

                // Same bottom test as the background view: within 5 px of content height times
                // density minus view height.
                float targetScroll = mainWebView.getContentHeight() * FragmentOhaWebCtrl.this.context.getResources().getDisplayMetrics().density - mainWebView.getHeight();
                if (AppConfig.verboseLogging)
                    Log.d("onScroll", String.format("mwebView_ctrl onScroll:%f,%d,%d,%d,%d,%d", targetScroll, paramInt1, y, paramInt3, paramInt4, mainWebView.getHeight()));

                mainWebView.fixedScroll = Math.abs(((float) y) - targetScroll) <= 5.0f;
                if (AppConfig.verboseLogging)
                    Log.d("onScroll", String.format("mwebView_ctrl onScroll:%f,%d", mainWebView.getY(), mainWebView.getBottom()));
                FragmentOhaWebCtrl.this.setSwipeLayoutStatus(y, 0);
            }
        });

        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                String str;

                if (newProgress > 0 && FragmentOhaWebCtrl.this.progressBar.getVisibility() != View.VISIBLE) {
                    FragmentOhaWebCtrl.this.progressBar.setVisibility(0);
                }

                FragmentOhaWebCtrl.this.progressBar.setProgress(newProgress);
                FragmentOhaWebCtrl.this.progressBar.postInvalidate();

                if (newProgress == 100) {
                    FragmentOhaWebCtrl.this.progressBar.setVisibility(8);
                }

                FragmentOhaWebCtrl.this.progress = newProgress;

                if (AppConfig.verboseLogging) {
                    String url = view.getUrl();
                    if (FragmentOhaWebCtrl.this.webViewCtrl.isPageFinished()) {
                        str = "true";
                    } else {
                        str = "false";
                    }

                    Log.d("webview", "mwebView_ctrl mnProgress" + " onProgressChanged:" + FragmentOhaWebCtrl.this.progress + ";isPageFinished=" + str + ";url=" + url);
                }

                FragmentOhaWebCtrl.this.callback.onProgress(pageId2, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                ((Home) FragmentOhaWebCtrl.this.context).fileChooserCallback = filePathCallback;
                String acceptType = fileChooserParams.getAcceptTypes()[0];
                AppLog.log("onShowFileChooser cp0 VacceptType\uff1a" + acceptType);
                FragmentOhaWebCtrl.this.requestImagePermission(acceptType);
                AppLog.log("onShowFileChooser cp1");

                return true;
            }
        });
        mainWebView.requestFocus();
        mainWebView.requestFocusFromTouch();
    }

	/**
	 * Pull-to-refresh for the background view is enabled only when both scroll positions are under
	 * 10 px, the URL is not under the hard-coded server prefix and isActive is set. With
	 * swipeControlBySelf on, this method never changes the layout.
	 */
	void setSwipeLayoutStatus2(int _nWebViewScrollPosY,
							   int _nscrollViewScrollPosY) {
		try {
			boolean bIsEnableReload = true;
			if (bgWebView.noScrollChange) {
				AppLog.debug("SetSwipeLayoutStatusb bIsEnableReload = false bgWebView.mbIsNoScrollChangeWeb="
						+ bgWebView.noScrollChange);
				return;
			}
			if (swipeRefresh == null) {return;}
			String urlString = "";
			try {
				if (bgWebView != null) {
					urlString = bgWebView.getUrl();
				}
				// pages from the login server must not be reloaded by swiping
				if (urlString != null && urlString.indexOf("http://203.0.113.10")==0) {
					bIsEnableReload = false;
					AppLog.debug("bIsEnableReload = false :"+urlString);
				}
				else {
					AppLog.debug("bIsEnableReload = true :"+urlString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			AppLog.debug("bIsEnableReload mbIsShowSwipeLayout = "
					+ isActive
					+ ";isSwipeLayoutControlBySelf="
					+ com.syvimex.home.AppConfig.swipeControlBySelf
			);
			AppLog.debug("bIsEnableReload = bIsEnableReload :"
					+ bIsEnableReload + ";_nWebViewScrollPosY="
					+ _nWebViewScrollPosY + ";_nscrollViewScrollPosY="
					+ _nscrollViewScrollPosY);
			if (_nWebViewScrollPosY < 10 && _nscrollViewScrollPosY < 10
					&& bIsEnableReload) {
				AppLog.debug("bIsEnableReload cp1= bIsEnableReload :"
						+ bIsEnableReload + ";_nWebViewScrollPosY="
						+ _nWebViewScrollPosY + ";_nscrollViewScrollPosY="
						+ _nscrollViewScrollPosY);
				if (isActive == false) {
					return;}
				if (com.syvimex.home.AppConfig.swipeControlBySelf == false) {
					AppLog.debug("bIsEnableReload mSwipeLayout.SetEnable(true) ");
					swipeRefresh.setEnabled(true);
				}
			} else {
				if (com.syvimex.home.AppConfig.swipeControlBySelf == false) {
					swipeRefresh.setEnabled(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the download loader that refreshes cached app files. When a page is ready, the
	 * current cache becomes the backup and the new one becomes current, then whichever view is
	 * visible reloads its page. onStatus is logged as a failed download and only stops the
	 * spinner.
	 */
	void loadMiniWebAppBg() {
		OhaMiniWebLoader miniWebLoader = new OhaMiniWebLoader(context);
		downloader = miniWebLoader;
		miniWebLoader.setListener(new OhaMiniWebLoader.LoadListener() {
			@Override
			public void onStatus(String status, String detail) {
				AppLog.error("downLoadFail:" + status + ";" + detail);
				finishPageRefresh();
			}

			@Override
			public void onError(int code, String message) {
			}

			@Override
			public void onPageReady(String htmlContent, ItemRecord record) {
				try {
					AppLog.debug("FragmentOhaWebCtrl.ohaLoadMiniWebAppBg downLoadOK");
					backUpCache(pageId2);

					updatePageCache(pageId2);
					if (mainWebView.getVisibility() == View.VISIBLE) {
						// runUrlLoadLocalFull skips loads while CurrentUrl is non-empty, so it is
						// cleared first.
						webViewCtrl.CurrentUrl = "";
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Falls back to currentUrl2 when the view has no URL.
								String bgUrl = currentUrl2;
								if (mainWebView != null
										&& mainWebView.getUrl() != null) {
									bgUrl = mainWebView.getUrl();
								}
								if (com.syvimex.home.AppConfig.verboseLogging)
									showToast("ohaLoadMiniWebAppBg downLoadOK");
								handler.removeCallbacks(timeoutRunnable);
								handler.postDelayed(timeoutRunnable, 2000);
								new Thread(new BackgroundLoadTask(bgUrl) {
									@Override
									public void run() {
										try {
											// Reload and OHA_DevReady run on a worker thread,
											// since runUrlLoadLocal may sleep while waiting for
											// the controller.
											runUrlLoadLocal(url, true);
										} catch (Exception e) {
											e.printStackTrace();
										}
										triggerDevReady();
										String bgRunning = SettingsStore
												.getMiniAppBgUrlFlag(url);
										// Mini apps whose background URL is a network URL get the
										// background view shown again.
										if (bgRunning.length() > 0
												&& bgRunning.startsWith("http")) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													bgWebView
															.setVisibility(View.VISIBLE);
												}
											});
										}
									}
								}).start();
							}
						});

						AppLog.debug("FragmentOhaWebCtrl DownloadIconNew start");
						((Home) context).homeManager.downloadIconNew(
								pageId2, configUrl,
								true);
						AppLog.debug("FragmentOhaWebCtrl DownloadIconNew end");
					} else {

						bgWebCtrl.CurrentUrl = "";
						handler.post(new Runnable() {
							@Override
							public void run() {
								String bgUrl = currentUrl2;
								if (bgWebView != null
										&& bgWebView.getUrl() != null) {
									bgUrl = bgWebView.getUrl();
								}
								if (com.syvimex.home.AppConfig.verboseLogging)
									showToast("ohaLoadMiniWebAppBg downLoadOK");
								handler.removeCallbacks(timeoutRunnable);
								handler.postDelayed(timeoutRunnable, 2000);
								// The background page reloads through runBgApiUrl without a forced
								// reset.
								loadUrl("", bgUrl, false);
							}
						});

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Attaches a sub device; subModeName may hold several names separated by ';'. When the page is
	 * the multi-device key, several names are given, or the background page is off, each name is
	 * announced with OHA_SubDevReady under the key availdevCount followed by its index, e.g. count
	 * 2 gives '20' and '21'. Otherwise a single sub device takes over the page, but only while
	 * none is active.
	 */
	public void subDevPlugIn(String subModeName, String strSubDevSoftUrl,
							 String strSubConfigUrl) throws InterruptedException {
		// No name: nothing to attach.
		if (subModeName==null) {return;}
		String[] subModeAry = subModeName.split(";");
		int modeAryLength = subModeAry.length;
		boolean needPopup = (pageKey.compareToIgnoreCase(OhaOptions.multiDevPageKey) == 0)
				|| (modeAryLength > 1)
				|| (bgEnabled==false);
		if (!needPopup){
			if (subDevSoftUrl == null || appOverrideUrl == null) {
				appOverrideUrl = subModeName;
				subDevSoftUrl = strSubDevSoftUrl;
				AppLog.debug("FragmentOhaWebCtrl.SubDevPlugIn,cp1 isUiReady="
						+ isUiReady + ";SubModeName=" + appOverrideUrl
						+ ";subDevSoftUrl=" + strSubDevSoftUrl
						+ ";_strSubConfigUrl:" + strSubConfigUrl);
				// a config url with a prefix carries the real url after ';'
				String cacheUrl = (!strSubConfigUrl.startsWith("&")
						&& strSubConfigUrl.indexOf(";http://") <= 0
						&& strSubConfigUrl.indexOf(";file:///") <= 0) ? strSubConfigUrl
						: strSubConfigUrl.split(";")[1];
				if (!webViewCtrl.existInCache(cacheUrl)) {
					String modeName = appOverrideUrl;
					// The mode name loses any ':' suffix and its first character to form the
					// folder, e.g. '&abc:1' gives ohaApi/abc/.
					if (modeName.indexOf(":") > 0) {
						modeName = modeName.split(":")[0];
					}
					String baseUrl;
					if (OhaOptions.localMassApi && modeName.contains("oMass")) {
						baseUrl = "file:///android_asset/ohaApi/oMass" + File.separator;
					} else {
						baseUrl = "file:///android_asset/ohaApi/" + modeName.substring(1) + "/";
					}
					String configAsset = baseUrl.replace("file:///android_asset/", "") + "AppConfig.html";
					// fall back to the online API when the page is not bundled as asset
					if (!PopupUtil.assetExists(context, configAsset)) {
						if (OhaOptions.localMassApi && modeName.contains("oMass")) {
							baseUrl = "http://www.vendor.example/OHA/OHA_API/oMass" + File.separator;
						} else {
							baseUrl = "http://www.vendor.example/OHA/OHA_API/" + modeName.substring(1) + "/";
						}
					}
					strSubConfigUrl = baseUrl + "default.html";
				}
				AppLog.debug("FragmentOhaWebCtrl.SubDevPlugIn,cp2 isUiReady="
						+ isUiReady + ";SubModeName=" + appOverrideUrl
						+ ";subDevSoftUrl=" + strSubDevSoftUrl
						+ ";_strSubConfigUrl" + strSubConfigUrl);
				try {
					// On failure both sub-device fields are cleared so a later plug-in can try
					// again, and the exception goes to the caller.
					runSubDevUrlLoadLocal(subModeName, strSubDevSoftUrl,
							strSubConfigUrl, true);
				} catch (Exception e) {
					e.printStackTrace();
					subDevSoftUrl = null;
					appOverrideUrl = null;
					throw e;
				}
			}
			return;
		}
		appOverrideUrl = subModeName;
		subDevSoftUrl = strSubDevSoftUrl;
		for (int i = 0; i < modeAryLength; i++) {
			String myKey = "" + ((Home) context).homeManager.availdevCount + i;
			sendSubDevReady(myKey, subModeAry[i]);
		}

	}

	/**
	 * Detaches the sub device named by appOverrideUrl, which must be set. In the single-device
	 * case the waiter on subUiSync is woken, the fields are cleared, the given config URL loads
	 * into the main view and the page's own background page comes back; otherwise OHA_SubDevOff
	 * goes out for each name under the same keys subDevPlugIn used.
	 */
	public void subDevPlugOut(String subModeName, String strSubDevSoftUrl,
							  String strSubConfigUrl) throws InterruptedException {
		AppLog.debug("FragmentOhaWebCtrl.SubDevPlugOut cp0, isUiReady="
				+ isUiReady + ";SubModeName=" + appOverrideUrl
				+ ";subDevSoftUrl=" + subDevSoftUrl);

		String[] subModeAry = appOverrideUrl.split(";");
		int modeAryLength = subModeAry.length;
		boolean needPopup = (pageKey.compareToIgnoreCase(OhaOptions.multiDevPageKey) == 0)
				|| (bgEnabled==false)
				|| (modeAryLength > 1);
		if (!needPopup){
			// wake the thread waiting for the sub device UI
			synchronized (subUiSync) {
				AppLog.debug("FragmentOhaWebCtrl SubDevPlugOut subUiSync.notify cp6");
				subUiSync.notify();
				AppLog.debug("FragmentOhaWebCtrl SubDevPlugOut subUiSync.notify cp7");
			}
			appOverrideUrl = null;
			subDevSoftUrl = null;
			AppLog.debug("FragmentOhaWebCtrl.SubDevPlugOut cp1, isUiReady="
					+ isUiReady + ";SubModeName=" + appOverrideUrl
					+ ";subDevSoftUrl=" + subDevSoftUrl);
			try {
				runSubDevUrlLoadLocal(subModeName, strSubDevSoftUrl,
						strSubConfigUrl, false);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			return;
		}

		for (int i = 0; i < subModeAry.length; i++) {
			String myKey = "" + ((Home) context).homeManager.availdevCount + i;
			sendSubDevOff(myKey);
		}
		appOverrideUrl = null;
		subDevSoftUrl = null;

	}

	/**
	 * Hides the main view and the action bar and shows the Home pages; burnPending stays set until
	 * restoreUi.
	 */
	public void hideLoadDone() {
		burnPending = true;
		handler.post(new Runnable() {
			@Override
			public void run() {

				setApiWebViewVisibility (View.GONE);

				((Home) context).setPageVisible(true, -1);
				((Home) context).setShowActionBar(View.GONE);

			}
		});

	}

	/**
	 * Marks the first page init done and reports the page count once the display has a size; with
	 * a zero-size display it retries every 500 ms. Returns false only when the main view does not
	 * exist yet.
	 */
	public boolean initLoadPage() {
		if (mainWebView == null) {
			if (com.syvimex.home.AppConfig.verboseLogging)
				Log.d("webview", "initLoadpage webview null return; ");
			isInitLoadDone = false;
			return false;
		}
		isInitLoadDone = true;

		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		if (com.syvimex.home.AppConfig.verboseLogging)
			Log.d("webview", "init oha web initLoadpage title name" + titleName + " ; mstrConfigUrl=" + configUrl+" ; " + softUrl + ",width=" + width + ",height=" + height);
		if (width != 0 && height != 0) {
			isInitLoadDone = true;
			if (!isTimedOut) {
				if (com.syvimex.home.AppConfig.verboseLogging)
					Log.d("webview",
							"oha web initLoadpage title name" + titleName + "_2");

				pageListener.onPageCount(pageId2);
				if (com.syvimex.home.AppConfig.verboseLogging)
					Log.d("webview", "oha web ,onResume onWebViewPost");
			}
		} else {
			if (com.syvimex.home.AppConfig.verboseLogging)
				Log.e("webview",
					"init oha web initLoadpage title name" + titleName + " : " +  softUrl + ",width=" + width
							+ ",height=" + height);

			// the view has no size yet, try again later
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (com.syvimex.home.AppConfig.verboseLogging)
						Log.d("webview",
                        "oha web initLoadpage title name" + titleName + "_1");
					initLoadPage();
				}
			}, 500);
		}
		return true;
	}

	/**
	 * Order matters: the main view and its controller come first, because the background and local
	 * view handlers use mainWebView, errorLayout and swipeRefresh; the download loader is made
	 * last.
	 */
	protected void setupViews() {

		if (context == null) {
			return;
		}
		if (handler==null){
			handler = new Handler(Looper.getMainLooper());
		}
		if (isActive) {
			swipeRefresh = ((MultiSwipeRefreshLayout) getView()
					.findViewById(R.id.laySwipe));
			swipeRefresh.setOnRefreshListener(this);
			swipeRefresh.setColorSchemeColors(Color.BLUE);
			if (com.syvimex.home.AppConfig.swipeControlBySelf == false){
				swipeRefresh.setSwipeEnabled(false);
			}

			// Both web views may start the swipe gesture.
			swipeRefresh.setSwipeableChildren(R.id.uiWebViewX);
			swipeRefresh.setSwipeableChildren(R.id.webView_ctrl);

		}

		setUpViews();

		initBgWebView();

		if (com.syvimex.home.AppConfig.webViewEnabled) {
			initWebView();
		}

		loadDoneText = (TextView) getView().findViewById(R.id.tvLoadDone);
		loadDoneText.setVisibility(View.GONE);

		rlLinetop = (RelativeLayout) getView().findViewById(R.id.rlLinetop);
		if (com.syvimex.home.AppConfig.showTopLine) {
			rlLinetop.setVisibility(View.VISIBLE);
		}

		loadMiniWebAppBg();
		ImageView ivScrollView = (ImageView) getView().findViewById(R.id.ivScrollView);

	}

	/**
	 * Dispatcher for commands from all three pages. Each branch either returns the reply for the
	 * page or falls through to the float-window log and PageCallback2.getSetting, whose answer is
	 * returned instead. The chain is ordered: _Stus, getPhoneSid and reloadUi are answered even
	 * while OHA_Lock is in force, later commands return null then.
	 */
	public String onWebClick(boolean inBackgroud, int index,
			String urlInfo, String curWebUrl, String strUrlClickInfo) {


		if (com.syvimex.home.AppConfig.verboseLogging) {
			android.util.Log.i(OhaOptions.logTag, (inBackgroud ? (index + "FragmentOhaWebCtrl.onWebClick bg:")
					: (index + "FragmentOhaWebCtrl.onWebClick : ")) + strUrlClickInfo);
		}
		logMessage("J_CMD", strUrlClickInfo, true);

		{
			// Foreground commands are dropped while the main view is INVISIBLE.
			if (mainWebView.getVisibility() == View.INVISIBLE
					&& !inBackgroud) {
				if (com.syvimex.home.AppConfig.verboseLogging) {
					android.util.Log.i(OhaOptions.logTag, index
							+ "FragmentOhaWebCtrl.onWebClick normal return View.INVISIBLE:"
							+ strUrlClickInfo);
				}
				return null;
			}
		}

		
		
		// Device status query. Reply: 'true:<device>:<id>:<options>:<uuid>:<firmware>', or
		// 'false:<device>' when no device is set.
		if (strUrlClickInfo.compareTo("oha://_Stus") == 0) {
			
			com.syvimex.OHA.log.AppLog.write("FragmentOhaWebCtrl receive oha://_Stus");
			final String info = strUrlClickInfo;
			if (com.syvimex.home.AppConfig.floatWindowLog && com.syvimex.home.AppConfig.floatWindowShow && com.syvimex.home.FloatWindowManager.floatWindow!=null){
				if (Looper.myLooper()==Looper.getMainLooper()){
					com.syvimex.home.FloatWindowManager.floatWindow.log(strUrlClickInfo);
				}
				else{
				handler.post(new com.syvimex.OHA.OhaTaskBase(info){
					@Override
					public void run(){
						String strTimeSuffix = null;
						final Calendar c = Calendar.getInstance(Locale.getDefault());
						strTimeSuffix = ":" + c.get(Calendar.MINUTE) + ":"
								+ c.get(Calendar.SECOND);
						com.syvimex.home.FloatWindowManager.floatWindow.log(firstText + strTimeSuffix);
					}
				});
				}
			}
			
			// Optionally adopts Home's current device first.
			if (com.syvimex.home.AppConfig.autoSetDevice) {
				if (com.syvimex.home.AppConfig.useHomeDeviceId) {
					if (deviceIndex == -1) {
						setDeviceId(((Home) context).homeManager.currentDeviceId);
					}
				}
			}

			String strUUID = "";
			String strFwVersion = null;
			try {
				strUUID = ((Home) context).homeManager.getUuid(deviceIndex);
				strFwVersion = ((Home) context).homeManager.getFwVersion(deviceIndex);
			} catch (Exception ex2) {
				ex2.printStackTrace();
				strFwVersion = "";
			}

			
			{
				com.syvimex.OHA.log.AppLog.write("mDeviceId=" + deviceIndex
						+ ";strFwVersion=" + strFwVersion);
			}

			{
				{
					// No sub device active: the reply describes this page.
					if (appOverrideUrl == null
							|| (appOverrideUrl != null && subDevSoftUrl == null)) {
						{

							String _folderVar = "";
							String _softUrl = "";

							{
								_folderVar = com.syvimex.OHA.utility.PopupUtil
										.getUrlFolder(softUrl);
							}

							// Options part: the page folder for '&' pages in soft-URL mode (empty
							// for other keys), otherwise 'S' plus the JSON options with quotes
							// escaped.
							if (com.syvimex.home.AppConfig.useSoftUrlMode) {
								_softUrl = pageKey.startsWith("&") ? _folderVar
										: "";
							} else {
								_softUrl = "S"
										+ config.jsonString.replace("\"", "\\\"");
							}

							String _FullInfo = null;

							String strOrignalId = appIdBackup
									.replace(":", ",");

							String strUUIDComplete = null;

							


							boolean bUseDeviceName = false;
							
							{
								// With both options on, Home's device name replaces the model key
								// in the reply.
								if (com.syvimex.home.AppConfig.useWebDevName) {
									if (com.syvimex.home.AppConfig.useHomeDeviceId) {
										{
											bUseDeviceName = true;
											strUUIDComplete = ((Home) context).homeManager.deviceName
													.replace(":", ",");

										}
									}
								}
							}

							if (bUseDeviceName) {
								_FullInfo = strUUIDComplete;
							} else {
								_FullInfo = strOrignalId;
							}

							com.syvimex.OHA.log.AppLog.write("_Stus OHA_DevReady mDeviceId="
									+ deviceIndex
									+ ";strUUID="
									+ strUUID
									+ ";_softUrl="
									+ _softUrl + ";version:" + strFwVersion);
							if (deviceIndex != -1) {
								return "true" + ":" + deviceIndex + ":"
										+ _FullInfo + ":" + _softUrl + ":"
										+ strUUID + ":" + strFwVersion;
							} else {
								return "false" + ":" + deviceIndex;
							}

						}
					} else {
						{

							String _folderVar = "";
							String _FullInfo = "";
							_folderVar = com.syvimex.OHA.utility.PopupUtil
									.getUrlFolder(subDevSoftUrl);
							// Sub device active: its mode names and the folder of its app URL are
							// sent.
							_FullInfo = appOverrideUrl
									.replace(":", ",");

							if (deviceIndex != -1) {
								return "true" + ":" + deviceIndex + ":"
										+ _FullInfo + ":" + _folderVar + ":"
										+ strUUID + ":" + strFwVersion;
							} else {
								return "false" + ":" + deviceIndex;
							}

						}
					}
				}
			}

		} else if (strUrlClickInfo.compareTo("oha://getPhoneSid") == 0) {
			String strSid = com.syvimex.oha_api.utility.DeviceUtils.getSerialNumber(context);

				return strSid;
		} else if (strUrlClickInfo.compareTo("oha://reloadUi") == 0) {

			// The reload runs on the main thread, since onRefresh touches views; the page gets an
			// empty reply.
			handler.post(new Runnable() {

						@Override
						public void run() {
							onRefresh();
						}

					});
			return "";

		} else if (destroyed2) {
			

			return null;
		}

		else if (strUrlClickInfo.startsWith("oha://qrcode")) {

				// This branch has no return, so after starting the scanner the command still
				// reaches getSetting.
				if (com.syvimex.home.AppConfig.verboseLogging) {
					android.util.Log.i(OhaOptions.logTag, index
							+ "FragmentOhaWebCtrl.oha://qrcod: mnPageIdx=" + pageId);	
				}
				((Home) context).startQrScan(pageId);
			

		
		} else if (strUrlClickInfo.startsWith("oha://showToast_")) {
			String[] _pArray = null;
			String _str = null;
			_pArray = strUrlClickInfo.split("_");
			
			if (_pArray.length >= 2) {
				try {
					_str = java.net.URLDecoder.decode(_pArray[1],"utf-8");
					handler.post(new BackgroundLoadTask(_str) {
						@Override
						public void run() {
							Toast.makeText(context, url, Toast.LENGTH_SHORT)
							.show();

						}

					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}

		} else if (strUrlClickInfo.startsWith("oha://updateUi")) {
			if (com.syvimex.home.AppConfig.verboseLogging) {
				android.util.Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.onWebClick oha://updateUi ");
			}
			// Posted to the main thread; onClose gets the index argument of the command, not
			// pageId2.
			handler.post(new BackgroundLoadTask(pageId2) {
				@Override
				public void run() {
					if (com.syvimex.home.AppConfig.verboseLogging) {
						android.util.Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.onWebClick oha://updateUi 2,"+pageId2);
					}
					callback.onClose(index);
					

				}

			});

			return null;
		} else if (strUrlClickInfo.startsWith("oha://updateBgUrl")) {
			try {
				String[] _pArray = null;
				_pArray = strUrlClickInfo.split("_");
				if (_pArray.length >= 2) {
					// The URL after the first '_' is URL-decoded and loaded into the background
					// view without a forced reset.
					String strDecodedUrl = java.net.URLDecoder.decode(_pArray[1],"utf-8");
					{
						handler.post(new BackgroundLoadTask(strDecodedUrl) {
							@Override
							public void run() {
								loadUrl("", url, false);
								if (com.syvimex.home.AppConfig.verboseLogging) {
									Toast.makeText(context, "updateBgUrl"+url, Toast.LENGTH_SHORT)
									.show();
								}

							}

						});
					}

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if (strUrlClickInfo.startsWith("oha://orientation_")) {
			// Only 'orientation_true' allows rotation and re-applies the orientation; any other
			// suffix locks portrait at the next check.
			if (strUrlClickInfo.indexOf("oha://orientation_true") == 0) {
				finishedFlag = true;
				checkOrientation();
			} else {
				finishedFlag = false;
			}

		} else

		if (strUrlClickInfo.startsWith("oha://bodySize_")) {
			if (inBackgroud) {
				return null;
			}
			bodySizeReceived = true;
			String[] _pArray = null;
			_pArray = strUrlClickInfo.split("_");
			if (_pArray.length >= 2) {
				final String strUrlClickInfo2 = _pArray[1];
				pendingUrl2 = strUrlClickInfo2;
				// A non-numeric percentage aborts the command.
				if (_pArray.length >= 3) {
					try {
						bodyPercentY = Integer.parseInt(_pArray[2]);

					} catch (Exception ex) {
						ex.printStackTrace();
						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.e("webview", "bodySize_: command fail return:"
									+ strUrlClickInfo);
						}
						return null;
					}
					// With a 1080 by 1600 body, percentY 15 gives 15 / 0.675 = 22.2.
					bodyScaleW = ((double) (bodyPercentY))
							/ ((double) (bodyWidth) / (double) (bodyHeight));
					if (_pArray.length >= 4) {
						try {
							bodyPercentX = Integer.parseInt(_pArray[3]);

						} catch (Exception ex) {
							ex.printStackTrace();
							if (com.syvimex.home.AppConfig.verboseLogging) {
								android.util.Log.e("webview", "bodySize_: command fail return:"
										+ strUrlClickInfo);
							}
							return null;
						}
						// bodyScaleH keeps its first value.
						if (bodyScaleH == -1) {
							bodyScaleH = ((double) (bodyPercentX))
									/ ((double) (bodyWidth) / (double) (bodyHeight));
						}
					}
				}

				final boolean bg = inBackgroud;
				handler.post(new BackgroundLoadTask(strUrlClickInfo, bg) {
					@Override
					public void run() {
						ViewGroup.MarginLayoutParams _params = null;

						_params = new ViewGroup.MarginLayoutParams(
								mainWebView.getLayoutParams());
						int _leftMargin = _params.leftMargin;
						int _topMargin = _params.topMargin;
						int _rightMargin = _params.rightMargin;
						int _bottomMargin = _params.bottomMargin;
						// Before the first measurement, the whole command is stored and
						// setWebViewSizeTask replays it later.
						if (currentMargins == null) {
							if (com.syvimex.home.AppConfig.verboseLogging) {
								android.util.Log.e("webview", "bodySize_: mMarginsParams==null return");
							}
							// keep the whole command so it can be applied later
							if (this.silent == false)
								bodySizeCommand = url;
							return;
						}

						// 'full' restores the measured margins and turns bar handling off.
						if (pendingUrl2.indexOf("full") == 0) {
							if (silent == true) {
								return;
							}
							_leftMargin = currentMargins.leftMargin;
							_topMargin = currentMargins.topMargin;
							_rightMargin = currentMargins.rightMargin;
							_bottomMargin = currentMargins.bottomMargin;
							defaultMargins = false;
							allowScrollEvents = false;
							RelativeLayout.LayoutParams _params2 = (RelativeLayout.LayoutParams) errorLayout
									.getLayoutParams();
							_params2.setMargins(_params2.leftMargin, 0,
									_params2.rightMargin, _params2.height);
							errorLayout.setLayoutParams(_params2);
							updateRefreshEnabled();
						} else if (pendingUrl2.indexOf("corner") == 0)
							{
							// 'corner': the view starts at 80 percent of the body in both
							// directions.
							defaultMargins = true;
							allowScrollEvents = true;
							_topMargin = bodyHeight * 8 / 10;
							_leftMargin = bodyWidth * 8 / 10;
							_rightMargin = currentMargins.rightMargin;
							_bottomMargin = currentMargins.bottomMargin;
						} else if (pendingUrl2.indexOf("bottomBar") == 0
								|| pendingUrl2.indexOf("nBottomBar") == 0) {
							if (com.syvimex.home.AppConfig.verboseLogging) {
								android.util.Log.d("webview", "bodySize_:" + bodyLeft + ":" + bodyTop
										+ ":" + bodyWidth + ":" + bodyHeight);
							}


							// 'bottomBar': the top margin is the smaller of the two percentages'
							// tops, so the larger strip wins: with height 1600, Y 15 gives 1360
							// and X 20 gives 1280, so 1280 is used.
							int _mWbTop1 = (100 - bodyPercentY) * bodyHeight
									/ 100;
							int _mWbTop2 = (100 - bodyPercentX) * bodyHeight
									/ 100;
							if (com.syvimex.home.AppConfig.verboseLogging) {
								android.util.Log.d("webview", "bodySize_:WebViewtop=" + _mWbTop1
										+ "or" + _mWbTop2);
							}
							if (_mWbTop1 > _mWbTop2) {
								_mWbTop1 = _mWbTop2;
							}
							_leftMargin = currentMargins.leftMargin;
							_rightMargin = currentMargins.rightMargin;
							_bottomMargin = currentMargins.bottomMargin;
							if (com.syvimex.home.AppConfig.verboseLogging) {
								android.util.Log.d("webview", "bodySize_:" + _leftMargin + ":" + _mWbTop1
										+ ":" + _rightMargin + ":"
										+ _bottomMargin);
							}

							defaultMargins = true;
							allowScrollEvents = true;
							RelativeLayout.LayoutParams _params2 = (RelativeLayout.LayoutParams) errorLayout
									.getLayoutParams();
							// The error bar is centred vertically.
							_params2.setMargins(
									_params2.leftMargin,
									bodyHeight / 2 - _params2.height / 2,
									_params2.rightMargin, bodyHeight / 2
											+ _params2.height);
							errorLayout.setLayoutParams(_params2);
							// The 'n' variant also makes runBgApiUrl show the main view.
							if (pendingUrl2.indexOf("nBottomBar") == 0) {
								isBgCaptureRunning = true;
							} else {
								isBgCaptureRunning = false;
							}
							swipeRefresh.setSwipeEnabled(true);

							// resetView applies the margins itself, so this branch returns without
							// the common setLayoutParams below.
							resetView(false);
							return;

						} else if (pendingUrl2.indexOf("topBar") == 0) {
							// 'topBar': the view keeps its top, and the bottom margin leaves
							// percentY of the height for it.
							_topMargin = bodyTop;
							_leftMargin = bodyLeft;
							_rightMargin = currentMargins.rightMargin;
							_bottomMargin = bodyHeight
									* (100 - bodyPercentY) / 100;
							defaultMargins = true;
							allowScrollEvents = true;
						} else if (pendingUrl2.indexOf("leftBar") == 0) {
							// 'leftBar' and 'rightBar' work the same way horizontally, leaving
							// percentY of the width.
							_topMargin = currentMargins.topMargin;
							_leftMargin = currentMargins.leftMargin;
							_rightMargin = bodyWidth
									* (100 - bodyPercentY) / 100;
							_bottomMargin = currentMargins.bottomMargin;
							defaultMargins = true;
							allowScrollEvents = true;
						} else if (pendingUrl2.indexOf("rightBar") == 0) {
							_topMargin = bodyTop;
							_leftMargin = bodyWidth
									* (100 - bodyPercentY) / 100;
							_rightMargin = currentMargins.rightMargin;
							_bottomMargin = currentMargins.bottomMargin;
							defaultMargins = true;
							allowScrollEvents = true;
						}

						_params.setMargins(_leftMargin, _topMargin,
								_rightMargin, _bottomMargin);

						RelativeLayout.LayoutParams _params2 = new RelativeLayout.LayoutParams(
								_params);

						mainWebView.setLayoutParams(_params2);

					}

				});

			}
			return null;
		} else if (strUrlClickInfo.compareTo("oha://updateUrl") == 0) {

			updateUrl(false, null);
			return null;
		}

		else if (strUrlClickInfo.indexOf("oha://cookie") == 0) {

			String[] _pArray = strUrlClickInfo.replace("_", "_@").split("_");
			for (int i = 0; i < _pArray.length; i++) {
				_pArray[i] = _pArray[i].substring(1, _pArray[i].length());
				if (com.syvimex.home.AppConfig.verboseLogging) {
					android.util.Log.d(getTag(), "oha_cookie :(" + pageId2 + ")cookie sub string " + i + ":"
							+ _pArray[i]);
				}
			}

			if (com.syvimex.home.AppConfig.verboseLogging) {
				android.util.Log.d(getTag(), strUrlClickInfo + " : begin");
			}
			// Four parts: write key value, or read key default.
			if (_pArray.length == 4) {

				if (_pArray[1].indexOf("write") == 0) {

					if (com.syvimex.home.SettingsStore.addSubDevCookie(inBackgroud, pageId2,
							_pArray[2], _pArray[3], appOverrideUrl,
									subDevSoftUrl)) {

						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.d(getTag(), "oha_cookie :(" + pageId2 + ")"
									+ strUrlClickInfo + " : ok");
						}

					} else {
						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.d(getTag(), "oha_cookie :(" + pageId2 + ")"
									+ strUrlClickInfo + " : fail");
						}

					}

				} else if (_pArray[1].indexOf("read") == 0) {
					String _str = null;
					_str = com.syvimex.home.SettingsStore.getSubDevCookie(
							inBackgroud, pageId2, _pArray[2], appOverrideUrl,
							subDevSoftUrl);
					if (com.syvimex.home.AppConfig.verboseLogging) {
						android.util.Log.d(getTag(), "oha_cookie :(" + pageId2 + ")"
								+ strUrlClickInfo + " : " + _str);
					}
					// A stored value containing 'null' counts as missing, and the default from the
					// command is returned.
					if (_str.indexOf("null") >= 0) {
						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.d(getTag(), "oha_cookie :null(" + pageId2 + ")"
									+ strUrlClickInfo + " : " + _str);
						}
						_str = _pArray[3];
					}
					return _str;
				}
			}

			// Three parts remove one key; two parts clear them all.
			if (_pArray.length == 3) {
				if (_pArray[1].indexOf("remove") == 0) {

					com.syvimex.home.SettingsStore.removeCookie(inBackgroud,
							pageId2, _pArray[2]);
				}
			}

			if (_pArray.length == 2) {
				if (_pArray[1].indexOf("removeAll") == 0) {

					com.syvimex.home.SettingsStore.clearCookieList(inBackgroud,
							pageId2);
				}
			}
			return null;
		}

		else if (strUrlClickInfo.indexOf("oha://ohaUI") == 0) {

			// Only the background page may claim the UI: the controller flag goes off, its URL is
			// saved, and a snapshot is tried after 5 s. With autoBgUrl, or autoBgFlag on '&'
			// pages, the main view is hidden and swiping enabled.
			if (inBackgroud) {
				if (com.syvimex.home.AppConfig.verboseLogging) {
					android.util.Log.d(getTag(), "RunDevReadyBg by oha://ohaUI strBgUrlCur cp0.0");
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.d(getTag(), "RunDevReadyBg by oha://ohaUI strBgUrlCur cp0");
						}
						String _str = null;
						_str = bgWebView.getUrl();
						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.d(getTag(), "RunDevReadyBg by oha://ohaUI strBgUrlCur = " + _str);
						}
						try {
							if (_str != null && _str.length() > 0) {
								OhaConfig.saveUiUrl(_str);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}

				});

				bgEnabled = false;
				bgLoaded = true;
				handler.removeCallbacks(bgCaptureRetryTask);	
				handler.postDelayed(bgCaptureRetryTask, 5000);	
				
			    if (com.syvimex.home.AppConfig.autoBgUrl 
			    		|| (com.syvimex.home.AppConfig.autoBgFlag 
			    				&& pageKey.indexOf("&") == 0) ) {
			    	if (com.syvimex.home.AppConfig.verboseLogging) {
				      android.util.Log.d(getTag(),"RunDevReadyBg by oha://ohaUI mstrSoftUrl:"+softUrl);
				      android.util.Log.d(getTag(), "RunDevReadyBg by oha://ohaUI cp0 mstrBgUrl:"+bgPageUrl);
			    	}
			      boolean dontClearUrl = com.syvimex.home.AppConfig.autoBgUrl;

			      if (com.syvimex.home.AppConfig.verboseLogging) {
			    	  android.util.Log.d(getTag(), "RunDevReadyBg by oha://ohaUI cp0.1 mstrBgUrl:"+bgUrlCurrent);
			      }
			      handler.post(new Runnable() {
					        	@Override
					    public void run() {
			      if (com.syvimex.home.AppConfig.verboseLogging) {
			    	  android.util.Log.d(getTag(), "RunDevReadyBg by oha://ohaUI cp1 mstrBgUrl:"+bgUrlCurrent);
			    	  }
			      mainWebView.setVisibility(View.INVISIBLE);
			      swipeRefresh.setSwipeEnabled(true);
			      }});
			    
			    }
				

			} 

		}
		else if (strUrlClickInfo.indexOf("oha://polling_") == 0) {
			
			if (com.syvimex.home.AppConfig.verboseLogging) {
				android.util.Log.d("", "polling switch : " +strUrlClickInfo);
			}
			final String info = strUrlClickInfo;
			
			String[] _pArray = null;
			_pArray = info.split("_");
			

			if (_pArray.length != 2){
				return null;
			}
			if (_pArray[1].compareToIgnoreCase("on") == 0){
				if (com.syvimex.home.AppConfig.verboseLogging) {
					android.util.Log.d("", "polling switch : on");
				}
				setPollingEnable(true);
			}
			else{
			setPollingEnable(false);
			if (com.syvimex.home.AppConfig.verboseLogging) {
				android.util.Log.d("", "polling switch : off");
			}
			}

	
	
		}
		else if (strUrlClickInfo.indexOf("oha://alpha_") == 0&& !inBackgroud) {
			// Foreground only; setAlpha rejects values outside 0 to 1, which is only logged.
			if (com.syvimex.home.AppConfig.verboseLogging) {
				android.util.Log.d("", " oha://alpha_"+strUrlClickInfo);
			}
			final String info = strUrlClickInfo;
			handler.post(new BackgroundLoadTask(info) {
				@Override
				public void run() {
					String[] _pArray = null;

					_pArray = url.split("_");
					
					if (_pArray.length < 2){
						return;
					}

					try {
						float opacity = Float.parseFloat(_pArray[1]);
						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.i("TENS", "strUrlClickInfo SetAlpha("+_pArray[1]+")");
						}
						setAlpha(opacity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			return null;
		}
		else if (strUrlClickInfo.indexOf("oha://downloadUi") == 0) {
			// Shows the spinner and runs the same refresh as a pull; the command then also reaches
			// getSetting.
			com.syvimex.OHA.log.AppLog.write("oha://downloadUi.setEnabled(true) ");
		swipeRefresh.setEnabled(true);
		swipeRefresh.setRefreshing(true);
		onRefresh();

		}
		else if (strUrlClickInfo.indexOf("oha://searchBar") == 0){
			// Ignored unless the search bar feature is on; the mode is saved per page so onResume
			// can re-apply it.
			if (!com.syvimex.home.AppConfig.searchBarEnabled){
				return null;
			}
			
			final String info = strUrlClickInfo;
			handler.post(new BackgroundLoadTask(info) {
				@Override
				public void run() {
					String[] _pArray = null;

					_pArray = url.split("_");
					
					if (_pArray.length < 2){
						return;
					}
					displayMode = _pArray[1];
					if (displayMode.equalsIgnoreCase("on")){
						
						((Home)context).setServiceEnabled(false);
			
					}
					else if (displayMode.equalsIgnoreCase("off")){
						((Home)context).hideButtonsForMode();
					}
					com.syvimex.home.SettingsStore.addSearchBarSwitch(pageId2, displayMode);
				}
			});
			return null;
		}
		else if (strUrlClickInfo.indexOf("oha://layer") == 0){

			// layer_<0|1>_<on|off> shows or hides the main (0) or background (1) view; it shares
			// the search-bar switch.
			if (!com.syvimex.home.AppConfig.searchBarEnabled){
				return null;
			}
			
			final String info = strUrlClickInfo;
			handler.post(new BackgroundLoadTask(info) {
				@Override
				public void run() {
					String[] _pArray = null;

					_pArray = url.split("_");
					
					if (_pArray.length < 3){
						return;
					}

					{
						com.syvimex.OHA.log.AppLog.write("OhaCommand.strLayer "+"_pArray[1]="+_pArray[1]+";_pArray[2]="+_pArray[2]);
					}
					if (_pArray[1].equalsIgnoreCase("0")){
						if (_pArray[2].equalsIgnoreCase("on")){
							mainWebView.setVisibility(View.VISIBLE);
						}
						else if (_pArray[2].equalsIgnoreCase("off")){
							mainWebView.setVisibility(View.INVISIBLE);
						}
					}
					else if (_pArray[1].equalsIgnoreCase("1")){
						if (_pArray[2].equalsIgnoreCase("on")){
							bgWebView.setVisibility(View.VISIBLE);
						}
						else if (_pArray[2].equalsIgnoreCase("off")){
							bgWebView.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
			return null;
		
		}
		else if (strUrlClickInfo.indexOf("oha://uuid") == 0) {
			String uuidRetrieved = ((Home) context).homeManager.getUuid(deviceIndex);
			com.syvimex.OHA.log.AppLog.write("oha://uuid strUUID="+uuidRetrieved);
			return uuidRetrieved;
		}
		else if (strUrlClickInfo.indexOf("oha://sid") == 0) {
			String strSerialId = ((Home) context).homeManager.getSerialId(deviceIndex);
			com.syvimex.OHA.log.AppLog.write("oha://uuid strSerialId="+strSerialId);
			return strSerialId;
		} 
		else if (strUrlClickInfo.startsWith("omass://start_")
				|| strUrlClickInfo.startsWith("omass://stop")) {
			// Timer commands are parsed by AppTimer; without the option they fall through to
			// getSetting.
			if (com.syvimex.home.AppConfig.timerEnabled){
			audioHelper.judgeSyncWebCmd(strUrlClickInfo);
			}
		}
		else if (strUrlClickInfo.startsWith("oha://countdown")) {
			if (com.syvimex.home.AppConfig.timerEnabled){
			return audioHelper.judgeTimerCmd(strUrlClickInfo);
			}
		}
		else if (strUrlClickInfo.startsWith("oha://appTimer")) {
			if (com.syvimex.home.AppConfig.appTimerEnabled){
			return audioHelper.judgeAppTimerCmd(strUrlClickInfo);
			}
		}
		else if (strUrlClickInfo.startsWith("oha://uiMin")) {
			hideLoadDone();
			return "OK";
		}
		else if (strUrlClickInfo.startsWith(ShareHelper.SHARE_SCHEME)) {
			return ((Home) context).homeManager.webCtrl.judgeShareData(strUrlClickInfo);
		}
		
		// Commands that get here are logged to the float window and passed on to the callback.
		if (com.syvimex.home.AppConfig.floatWindowLog && com.syvimex.home.FloatWindowManager.floatWindow!=null){
			final String info = strUrlClickInfo;
			if (Looper.myLooper()==Looper.getMainLooper()){
				com.syvimex.home.FloatWindowManager.floatWindow.log(strUrlClickInfo);
			}
			else{
			handler.post(new com.syvimex.OHA.OhaTaskBase(info){
				@Override
				public void run(){
					com.syvimex.home.FloatWindowManager.floatWindow.log(firstText);
				}
			});
			}
		}
		
		
		// no device id (-1): OhaCtrl runs the command on the plugged devices of this page's model
		return callback.getSetting(-1, pageId2,
				strUrlClickInfo);

		
	}

    /**
     * Schedules a background capture 10 s out, replacing any pending one.
     */
    public void scheduleBgReload(){

        if(!AppConfig.bgReloadEnabled) return;
        if(bgWebCtrl==null) return;
        if(bgWebView ==null) return;
        if(active) {
            handler.removeCallbacks(bgCaptureTask);
            handler.postDelayed(bgCaptureTask, 10000);
        }
    }


    /**
     * A missing context is recorded as a failed UI init, but the layout is still inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        if (context == null) {
            Log.e("_context null", "_context null (fragmentohawebctrl)onCreateView");
            SettingsStore.setInitUiFailed(true);
        }
        else {
            if(AppConfig.verboseLogging)Log.i("_context null", "!=_context null (fragmentohawebctrl)onCreateView");
        }

        View myFragmentView = inflater.inflate(R.layout.view_web_oha,container,false);

        return myFragmentView;
    }


    /**
     * On app resume, the pending background capture is cancelled and the mask dropped.
     */
    public void handleAppResume() {

        if (context == null) {
            if(AppConfig.verboseLogging)Log.e("_context null", "_context null (fragmentohawebctrl)onAppResume");
            return;
        }
        if(AppConfig.verboseLogging)Log.i("_context null", "!=null _context null (fragmentohawebctrl)onAppResume");

        if (bgWebView == null) return;

        if (AppConfig.bgReloadEnabled ) {
            if (bgWebCtrl != null) {
                if (active) {
                    handler.removeCallbacks(bgCaptureTask);
                    imageView.setVisibility(View.GONE);
                }
            }
        }

    }


    /**
     * Pull-to-refresh. While the main view is full size and visible it is refreshed; otherwise the
     * background page is: bundled pages reload directly, a page that took over the UI re-downloads
     * its app, and others reload through runBgApiUrl with a forced reset.
     */
    @Override
    public void onRefresh() {

            AppLog.debug("onRefresh start");
            if (allowScrollEvents == false && mainWebView.getVisibility() == View.VISIBLE ) {
                refreshMainWebView();
                return;
            }

            if(bgWebView ==null) {
                return;
            }
            String url = bgWebView.getUrl();
            AppLog.debug("onRefresh:"+url);

            if(url==null) {
                // bgWebView is not loaded yet
                return;
            }
            // finishPageRefresh() runs if the refresh has not finished in time
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 30000);

            // local asset pages are reloaded directly
            if(url.indexOf("file:///android_asset")==0) {
                bgWebView.reload();
                return;
            }

            AppLog.debug("onRefresh:mbIsoha_controller_on_mini="+bgEnabled+";mbIsBgWebViewNeedSupOHAAPI="+ bgLoaded);

            if (bgEnabled ==false && bgLoaded) {
                downloadMiniAppBg(); }
            else {
                loadUrl("", url, true);
            }

    }


    /**
     * Local capture, title and load-timeout tasks are removed even when keepAliveOnDestroy keeps
     * the views alive.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (context==null) return;
        handler.removeCallbacks(captureLocalTask);
        handler.removeCallbacks(bgTitleTask);
        handler.removeCallbacks(titleFetchTask);
        if(loadTimeoutRunnable!=null) {
            handler.removeCallbacks(loadTimeoutRunnable);
        }
        if(loadCtrlTimeoutRunnable!=null) {
            handler.removeCallbacks(loadCtrlTimeoutRunnable);
        }

        if (AppConfig.keepAliveOnDestroy) return;

        // An unfinished page with caching on leaves no half-written cache or stored options
        // behind.
        if (webViewCtrl.isPageFinished()) {
        } else {
            if (cacheEnabled) {
                String ohaTmpName = "OhaPage_" + pageId2;
                String pageCachePath = context.getFilesDir() + File.separator + ohaTmpName;
                File pageCacheDir = new File(pageCachePath);
                if (pageCacheDir.exists()) {
                    deleteRecursively(pageCacheDir);
                }
                if (AppConfig.verboseLogging)
                    Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._FragmentOhaWebCtrl. Destroy remove cache:" + pageCachePath);
                SettingsStore.setOhaCtrlOption(config.url, "");
            }
        }

        AppLog.debug("FragmentOhAwebctrl.onDestroy");

        if (AppConfig.timerEnabled || AppConfig.appTimerEnabled) {
            audioHelper.onDestroy();
        }

        webViewCtrl.onStopLoading();
        bgWebCtrl.onStopLoading();

        // Clears every queued handler task, resumeTimersTask included, before the web views are
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        mainWebView.destroy();
        bgWebView.destroy();
        destroyed = true;
        if (pollThread != null && pollThread.isAlive()) {
            pollThread.interrupt();
        }
        if (bgThread != null && bgThread.isAlive()) {
            bgThread.interrupt();
        }
        System.gc();

    }


    /**
     * Stops the swipe spinner from any thread.
     */
    public void finishPageRefresh(){

        if(AppConfig.verboseLogging)Log.d("webview", "_WebViewController onPageRefreshDone cp1");

        if (swipeRefresh != null) {
            handler.post(new Runnable(){
                @Override
                public void run(){
                    if(AppConfig.verboseLogging)Log.d("webview", "_WebViewController onPageRefreshDone cp2");
                    swipeRefresh.setRefreshing(false);
                }
            });
        }

    }


    /**
     * Builds a chooser with a file picker plus one capture intent per camera or video app, all
     * writing to cameraImageUri on Home; request code 3.
     */
    public void openImageChooser(String accept){

        // start image chooser with both camera and files contained.

        // Create a new folder if there is no folder called OHA
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "OHA");
        if (!dir.exists())
            dir.mkdirs();

        // Fallback target with a fixed name; replaced below on Android N and later for images.
        File newfile = new File(dir + File.separator +"IMG_"+ ".jpg") ;
        ((Home) context).cameraImageUri = Uri.fromFile(newfile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && accept.indexOf("image") >= 0) {
            try {
                newfile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
                AppLog.warn("openImageChooserActivity :IOException = " + e.toString());
            }
            ((Home) context).cameraImageUri = FileProvider.getUriForFile(context,
                    "com.oha.happydoit.fileprovider", newfile);
        }
        else {
            ((Home) context).cameraImageUri = Uri.fromFile(newfile);
        }

        ((Home)context).displayTitle = "file:"+newfile.getAbsolutePath();

        AppLog.debug("openImageChooserActivity :mstrPath=" + ((Home)context).displayTitle);

        List<Intent> allIntents = new ArrayList<>();
        Intent target;

        if (accept.indexOf("video") >= 0) {
            target = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }
        else {
            target = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }

        // camera
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> candidates = packageManager
                .queryIntentActivities(target, 0);

        AppLog.debug("openImageChooserActivity :size=" + candidates.size());

        for (ResolveInfo resolveInfo : candidates) {
            String packageName = resolveInfo.activityInfo.packageName;

            final Intent intent = new Intent(target);

            AppLog.debug("openImageChooserActivity :" + resolveInfo.activityInfo.packageName);

            // Each capture intent targets one resolved activity so it shows as its own chooser
            // entry.
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.name));

            intent.setPackage(packageName);

            if (accept.indexOf("image") >= 0) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        ((Home)context).cameraImageUri);
            } else {
                // Video: quality 0 and read permission on the result.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            allIntents.add(intent);

        }

        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.setType(accept);
        // chooser with the file picker and the camera intents
        Intent chooserIntent = Intent.createChooser(fileIntent, "File Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                allIntents.toArray(new Parcelable[]{}));

        startActivityForResult(chooserIntent, 3);

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (AppConfig.verboseLogging) Log.d(getTag(), "webviw ctrl : onDestroyView");
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        // Wakes one thread blocked in subUiSync.wait() so it does not stay parked after the fragment
        // detaches; notify() releases only a single waiter.
        synchronized(subUiSync) {
            AppLog.debug("FragmentOhaWebCtrl onDetach subUiSync.notify cp8");
            subUiSync.notify();
            AppLog.debug("FragmentOhaWebCtrl onDetach subUiSync.notify cp9");
        }
    }

    /**
     * Shortcut for runBgApiUrl without the cache flag; isBgFlag becomes forceReset.
     */
    public void loadUrl(String basejsApi2, String url2, boolean isBgFlag) {
        runBgApiUrl(basejsApi2, url2, isBgFlag, false);
    }

	/**
	 * Loads a page into the background view. URLs starting 'OHAPattern_' go to onWebClick as omass
	 * commands instead. With an empty mainUrl the load runs on a worker thread: bundled pages load
	 * locally, cached apps from the cache, others from the network; forced reloads of network
	 * pages then read oha_controller_options.txt, may load the controller page into the main view,
	 * wait for it and send OHA_DevReady. Otherwise the URL goes straight to loadUrl.
	 */
	public void runBgApiUrl(String mainUrl, String headUrl, boolean forceReset, boolean isCache) {

		if (AppConfig.verboseLogging)
			Log.i(AppConfig.logTag, "fragmentOhaWebCtrl._WebViewController_bg strSearchText=  " + headUrl);
		handler.post(new Runnable() {
			@Override
			public void run() {
				bgImageView.setVisibility(View.INVISIBLE);
			}
		});
		AppLog.info("FragmentOhaWebCtrl.runBgApiUrl start");
		String strResultUrl = mainUrl + headUrl;

		if (headUrl.indexOf("OHAPattern_") == 0) {
			onWebClick(true, -1, "", "", "omass://" + headUrl);
			return;
		}

		headUrl.toLowerCase();

		bgWebView.setVisibility(View.VISIBLE);
		isBgLoading = true;


		bgWebCtrl.SetIsSaveCache(false);

		// A forced reload hides the main view when the controller is off.
		if (forceReset) {
			if (!isOhaControllerOn) {
				setApiWebViewVisibility(View.INVISIBLE);
			}
		}

		// indexOf <= 0 means 'google' is absent or at position 0.
		if (mainUrl.length() <= 0 && strResultUrl.indexOf("google") <= 0) {
			bgWebCtrl.SetIsSaveCache(false);
			if (AppConfig.alwaysForceReset)
				forceReset = true;
			AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.0= " + strResultUrl.lastIndexOf("/"));
			AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.1= " + strResultUrl.length());
			AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.2= " + strResultUrl);
			if (!bIsNeedLoadAllUrl) {
				try {
					final URL jumpUrl = new URL(strResultUrl);
					if (!jumpUrl.getPath().contains(".") && strResultUrl.lastIndexOf("/") + 1 != strResultUrl.length())
						strResultUrl += "/";
				} catch (final Exception ex) {
					ex.printStackTrace();
				}

			}
			AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.0 url=" + strResultUrl);

			bgWebviewLoadThread = new Thread(new BackgroundLoadTask(strResultUrl, forceReset) {
				@Override
				public void run() {
					boolean bForceReload = silent;

					try {
						bgWebCtrl.ResetPageFinished();
						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0 url=" + url);

						boolean bLoaded;
						// Bundled pages always load locally and reset the support flag.
						if (url.indexOf("file:///android_asset") == 0) {
							mbIsBgWebViewNeedSupOHAAPI = false;
							bLoaded = bgWebCtrl.runUrlLoadLocal(url, false);
						} else {
							AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.1=" + url);
							strCurUrl = url;
							boolean bIsReload;
							if (bForceReload) {
								mbIsBgWebViewNeedSupOHAAPI = false;
								bIsReload = true;
							} else {
								String curUrl = bgWebCtrl.CurrentUrl;
								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.1.0 strCruUrl=" + curUrl);
								// Switching to a different URL that is not a cached app resets the
								// support flag.
								if (curUrl.length() > 0 && (url.compareTo(curUrl) != 0 && !SettingsStore.getUrlCacheSaveFlag(curUrl)))
									mbIsBgWebViewNeedSupOHAAPI = false;
								bIsReload = false;
							}

							// Network load unless the URL is a cached app and this is no forced
							// reload; a forced reload of a cached app backs up and deletes the old
							// cache and saves a new one.
							if (!SettingsStore.getUrlCacheSaveFlag(url) || bForceReload) {
								if (SettingsStore.getUrlCacheSaveFlag(url)) {
									if (bForceReload) {
										String cachePath = context.getFilesDir() + File.separator + "OhaPage_" + pageId2;
										File appCacheDir = new File(cachePath);
										if (appCacheDir.exists()) {
											backUpCache(pageId2);
											deleteRecursively(appCacheDir);
											AppLog.info("FragmentOhaWebCtrl.remove:" + cachePath);
										}
									}
									bgWebCtrl.SetIsSaveCache(true);
								}

								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.2 url=" + url);
								try {
									url = NetLoader.appendSlashIfNoFile(url);
								} catch (Exception e) {
									e.printStackTrace();
								}
								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.3 url=" + url);

								bLoaded = bgWebCtrl.runUrlLoadNetwork(url, false, bIsReload);
							} else {
								try {
									url = NetLoader.appendSlashIfNoFile(url);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Cached app without force: load from the cache.
								bgWebCtrl.SetIsSaveCache(true);
								bLoaded = bgWebCtrl.runUrlLoadLocal(url, bIsReload);
							}
							if (!bLoaded && mbIsBgWebViewNeedSupOHAAPI)
								setApiWebViewVisibility(View.INVISIBLE);
							AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.1.1");
						}
						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.2");
						// A successful load shows the saved mask while the page renders.
						if (bLoaded && active && hasPageBackground(context, pageId2))
							showBgScreenShot();
					} catch (Exception err) {
						err.printStackTrace();
						AppLog.error("FragmentOhaWebCtrl.runBgApiUrl cp0.2 Exception : " + err.toString());
					}
					if (url.indexOf("file:///android_asset") == -1 && silent) {
						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.2 pStr:" + url);
						String strURL = url;
						int indexVss = strURL.lastIndexOf("/");
						int indexHb = strURL.lastIndexOf("://");
						if (indexVss > 0 && indexVss > (indexHb + 3)) {
							strURL = strURL.substring(0, strURL.lastIndexOf("/"));
						}
						String pageUrl = strURL;
						String ohaControllerUrl = "";
						boolean bIsOadOk = false;
						boolean ohaControllerOn = pageKey.startsWith("&");

						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp1 strURL = " + strURL);
						if (strURL.indexOf("http") != -1) {
							// Options are read with 10 s timeouts; without an http URL the page
							// keeps its previous options and bIsOadOk stays false.
							config = new OhaConfig(context, url, "oha_controller_options.txt");
							OhaConfig.timeout = 10 * 1000;
							config.soTimeout = 10 * 1000;
							config.poolTimeout = 10 * 1000;
							try {
								config.load();
								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp2   ");
								// 是否使用网站的oha-controller.js脚本。
								ohaControllerOn = config.getBool("oha_controller_on");
								// The options were read; a later failure still counts as loaded.
								bIsOadOk = true;
								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp2.1   bIsoha_controller_on=" + ohaControllerOn);
								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp2.2   ");
								if (AppConfig.autoStartScan) {
									// 获取oha-controller脚本的网址。
									ohaControllerUrl = config.getString("oha_controller_url");
									// A default controller page is used when one exists for this
									// key.
									String defaultUrl = OhaConfig.getDefaultHtmlUrl(ohaControllerUrl, pageKey, ohaControllerOn);
									if (defaultUrl.length() > 0)
										ohaControllerUrl = defaultUrl;
								} else
									ohaControllerUrl = "";
								if (AppConfig.verboseLogging) {
									Log.i(AppConfig.logTag, "FragmentOhaWebCtrl.runBgApiUrl oha_controller_on=" + ohaControllerOn);
									Log.i(AppConfig.logTag, "FragmentOhaWebCtrl.runBgApiUrl oha_controller_URL=" + ohaControllerUrl);
								}
							} catch (Exception err) {
								err.printStackTrace();
								Log.e(AppConfig.logTag,
										"FragmentOhaWebCtrl.runBgApiUrl cp2 Exception"
												+ err.toString());
								if (AppConfig.autoStartScan && ohaControllerOn && ohaControllerUrl.length() == 0)
								{// 加载自带的兼容脚本。
									ohaControllerUrl = OhaConfig.getDefaultHtmlUrl(ohaControllerUrl, pageKey, ohaControllerOn);
								}
							}
							// Options read successfully are stored for the URL.
							if (config != null && config.jsonText.length() > 0 && bIsOadOk) {
								SettingsStore.setOhaCtrlOption(config.url, config.jsonText);
							}
						}
						// Options say no controller: the main view is hidden.
						if (bIsOadOk && !ohaControllerOn) {
							AppLog.info("FragmentOhaWebCtrl.runBgApiUrl mbIsBgWebViewNeedSupOHAAPI :" + mbIsBgWebViewNeedSupOHAAPI);
							mbIsBgWebViewNeedSupOHAAPI = true;
							handler.post(new BackgroundLoadTask(bForceReload) {
								@Override
								public void run() {
									AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp4.0  ");
									// 没有oha_controller脚本。不显示主webview。
									if (AppConfig.verboseLogging)
										Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.runBgApiUrl mwebView_ctrl.setVisibility(View.INVISIBLE); ");
									if (mainWebView != null)
										setApiWebViewVisibility(View.INVISIBLE);
									if (!silent)
										bgImageView.setVisibility(View.INVISIBLE);
								}
							});
						}
						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp3   ");
						// Reduces to: options read and (controller on or not forced); both the
						// options text and a controller URL must be non-empty.
						if (bIsOadOk && (ohaControllerOn || (!ohaControllerOn && !bForceReload))) {
							if (config.jsonString.length() > 0
									&& ohaControllerUrl.length() > 0) {
								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp3.1  bIsOadOk :" + bIsOadOk);
								if (ohaControllerOn)
									setApiWebViewVisibility(View.VISIBLE);

								// Timeout first, then the zero-permit semaphore that the main page
								// finish releases.
								handler.postDelayed(loadCtrlTimeoutRunnable, 10000);
								ctrlWebViewSemaphore = new Semaphore(0);
								try {
									webViewCtrl.ResetPageFinished();
									mbIsPageCancel = false;
									webViewCtrl.runUrlLoadNetwork(ohaControllerUrl, false);
								} catch (Exception err) {
									err.printStackTrace();
									if (AppConfig.verboseLogging)
										Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._FragmentOhaWebCtrl.runBgApiUrl cp3.3 Exception" + err.toString());
									// A failed controller load on a cached, non-forced page
									// removes the cache and the stored options.
									if (!ohaControllerOn && !bForceReload && bIsSaveCache) {
										String cachePath = context.getFilesDir() + File.separator + "OhaPage_" + pageId2;
										File cacheDir = new File(cachePath);
										if (cacheDir.exists()) {
											deleteRecursively(cacheDir);
										}
										if (AppConfig.verboseLogging)
											Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._FragmentOhaWebCtrl.runBgApiUrl cp3.2 remove cache:" + cachePath);
										SettingsStore.setOhaCtrlOption(config.url, "");
									}
								}
								if (ohaControllerOn) {

									try {
										if (AppConfig.verboseLogging)
											Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish ctrlWebViewSemaphore.acquire(1);before ");
										// 等待加载webfinish
										ctrlWebViewSemaphore.acquire(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// 加载完毕。
									handler.removeCallbacks(loadCtrlTimeoutRunnable);

									// OHA_DevReady goes out only when Home has a selected device;
									// args[2] stays null for non-'&' pages when
									// sendPageUrlToDevice is on.
									if (((Home) context).homeManager.selectedDevice != -1) {
										String[] args = new String[5];
										args[0] = "D" + deviceIndex;
										args[1] = "S" + pageKey;
										if (AppConfig.sendPageUrlToDevice) {
											if (pageKey.startsWith("&")) {
												args[2] = "S" + pageUrl.replace("\"", "\\\"");
											}
										} else
											args[2] = "S" + config.jsonString.replace("\"", "\\\"");
										args[3] = "S" + ((Home) context).homeManager.getDeviceName(deviceIndex);
										args[4] = "S" + ((Home) context).homeManager.getDeviceVersion(deviceIndex);
										if (AppConfig.forceApiVersion2)
											args[4] = "S2.0";
										try {
											runJavaCmd2("OHA_DevReady", args);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp4  bIsoha_controller_on=" + ohaControllerOn);
						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp4  bIsOadOk=" + bIsOadOk);
					}
				}
			});
			bgWebviewLoadThread.start();
		}
		else {
			bgWebCtrl.SetIsSaveCache(false);
			bgWebView.loadUrl(strResultUrl);
		}
		// After dispatch: forced reloads of non-cached, non-mini-app pages hide the main view when
		// the controller is off; otherwise the main view is shown when the bottom-bar capture mode
		// is set.
		if (!isOhaControllerOn && forceReset && !SettingsStore.getUrlCacheSaveFlag(softUrl) && !SettingsStore.getMiniAppFlag(softUrl)) {
			if (AppConfig.verboseLogging)
				Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.runBgApiUrl cp2 mwebView_ctrl.setVisibility(View.GONE); ");
			setApiWebViewVisibility(View.GONE);
		} else if (isBgCaptureRunning)
			setApiWebViewVisibility(View.VISIBLE);
		AppLog.info("FragmentOhaWebCtrl.runBgApiUrl end mbIsoha_controller_on=" + isOhaControllerOn);
	}

	public void loadUrlOnMain(final String rul, final String lastPathSegment) {
		String lstrTmp =   rul + lastPathSegment;
		// A test URL in the last segment replaces the whole URL.
		if (isOhaPageUrl(lastPathSegment)) {
			lstrTmp = lastPathSegment;
		}
		handler.post(new BackgroundLoadTask(lstrTmp) {
			@Override
			public void run() {

				if (isOhaPageUrl(url)) { // test URLs are loaded over the network with their http/https scheme
					String lstrTemp = url.replace("oha_test:", "http:");
					lstrTemp = lstrTemp.replace("ohas_test:", "https:");
					if (lstrTemp.indexOf("/default.html") == -1) {
						lstrTemp += "/default.html";
					}
					url = lstrTemp;

					Thread lThread = new Thread(new BackgroundLoadTask(url) {
						@Override
						public void run() {
							try {
								webViewCtrl.ResetPageFinished();
								cancelled = false;
								webViewCtrl.runUrlLoadNetwork(url);

							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							try {
								((Home) context).homeManager.refresh();

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					lThread.start();

					((Home) context).applyTestMode(null);
					return;
				}

				bgWebView.loadUrl(url);

			}
		});
	}

	/**
	 * Runs a command on the page's controllers; synchronized, so commands from different worker
	 * threads run one at a time, and a main-thread call throws. A leading '!' means 'load this URL
	 * into the background view': '!!url' with the default cache mode, '!url' preferring the cache.
	 * Other commands go to the main controller unless its view is INVISIBLE, to the background
	 * controller once that page has claimed the UI, and then update view state for DevReady,
	 * DevOff, Lock and Unlock.
	 */
	public synchronized void runJavaCmd2(String _cmd, String[] paraBuffer)
			throws Exception {
		if (Looper
				.myLooper() == Looper
				.getMainLooper()) {

			throw new Exception(
					"Error!! FragmentOhaWebCtrl.runJavaCmd() can't be run in main thread, _cmd="
							+ _cmd);

		}
		if (AppConfig.verboseLogging)
			Log.i("TENS", "FragmentOhaWebCtrl.runJavaCmd:runJavaCmd(" + _cmd
					+ ")");
		if (_cmd.startsWith("!")) {
			// "!!" loads with the default cache mode, "!" prefers the cache
			boolean lbMemoryCacheEnabled = true;

			if (_cmd.startsWith("!!")) {
				_cmd = _cmd.substring(2);
			} else {
				lbMemoryCacheEnabled = false;
				_cmd = _cmd.substring(1);
			}
			pendingUrl2 = _cmd;
			final String lcmd = _cmd;

			handler.postDelayed(new BackgroundLoadTask(
					lbMemoryCacheEnabled, lcmd) {
				@Override
				public void run() {
					if (AppConfig.verboseLogging)
						Log.i("TENS",
								"FragmentOhaWebCtrl.runJavaCmd:" + flagged
										+ ";bgWebView.loadUrl(" + url + ")");

					if (webViewCtrl != null) {
						bgWebView.getSettings().setCacheMode(
								flagged ? WebSettings.LOAD_DEFAULT
										: WebSettings.LOAD_CACHE_ELSE_NETWORK);
						bgSyncLock = new Object();
						if (bgWebView != null) {

							bgWebView.clearCache(false);

							// A sub device keeps the background view; nothing reloads.
							if (subDevSoftUrl != null) {
								if (AppConfig.verboseLogging)
									Log.i(AppConfig.logTag,
											"fragmentOhaWebCtrl.runBgApiUrl return subDevSoftUrl!=null");
								return;
							}
							runBgApiUrl("", url, false, false);

							try {
								// When enabled and no mask exists, the bundled local page is shown
								// on top while the background page loads.
								if (AppConfig.localPageEnabled && AppConfig.localPageAllowed) {
									if (!(active && hasPageBackground(context, pageId2))) {
										String path = AppConfig.localPageUrl.replace(
												"file:///android_asset/", "");
										if (PopupUtil.assetExists(context, path)) {
											// show the bundled local page instead of the background page
											handler.post(new Runnable() {
												@Override
												public void run() {
													localWebView.clearCache(true);
													localWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
													String laloUrl = localWebView.getUrl();
													if (laloUrl == null || ! laloUrl.equals(AppConfig.localPageUrl)) {
														localWebView.setVisibility(View.VISIBLE);
														localWebView.loadUrl(AppConfig.localPageUrl);
														bgWebView.setVisibility(View.INVISIBLE);
													}

												}
											});

										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				}
			}, 0);
		} else {

			final boolean lbIsThisPageAlif = pageKey.startsWith("&");
			OhaWebViewCtrl temp_WebViewController =null;
			// First OHA_DevReady for a non-'&' page: a worker waits up to 200 x 150 ms = 30 s for
			// the main page to reach 100 percent, sets cancelled and calls triggerDevReady, whose
			// second pass skips this block and reaches the controller.
			if (!lbIsThisPageAlif && _cmd.compareTo("OHA_DevReady") == 0 && !cancelled) {

				if (AppConfig.verboseLogging)
					Log.i(getTag(), " sent OHA_DevReady isPageFinished="
							+ webViewCtrl.isPageFinished() + ";mnProgress=" + progress + ";mbIsAlreadySentDevReady=" + cancelled);
				if (webViewCtrl.isPageFinished()
						&& cancelled && progress == 100) {
					if (AppConfig.verboseLogging)
						Log.i(getTag(), " sent OHA_DevReady isPageFinished="
								+ webViewCtrl.isPageFinished() + ";mnProgress="
								+ progress + ";mbIsAlreadySentDevReady="
								+ cancelled);
					if (webViewCtrl != null) {
						temp_WebViewController = webViewCtrl ;
						temp_WebViewController.runJavaCmd(_cmd, paraBuffer);
					}
				} else {
					// start a thread that waits for the webview to finish loading
					if (bgThread != null && bgThread.isAlive()) {
						bgThread.interrupt();
					}
					final Runnable r = new Runnable() {
						@Override
						public void run() {

							int nCount = 0;
							while (progress < 100 && nCount < 200) {
								try {
									Thread.sleep(150);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (AppConfig.verboseLogging)
									Log.e(getTag(),
											" sent OHA_DevReady nCount="
													+ nCount + ";mnProgress="
													+ progress + ";url=" + softUrl);
								nCount++;
							}
							if (AppConfig.verboseLogging)
								Log.e(getTag(),
										" sent OHA_DevReady cp3 isPageFinished="
												+ webViewCtrl.isPageFinished()
												+ ";mnProgress="
												+ progress + ";url=" + softUrl);
							cancelled = true;
							if (AppConfig.verboseLogging)
								Log.i(getTag(), "SetDevReady start mbIsAlreadySentDevReady="
										+ cancelled);
							triggerDevReady();
						}
					};
					bgThread = new Thread(r);
					bgThread.start();

				}
			} else {
				if (mainWebView != null
						&& mainWebView.getVisibility() == View.INVISIBLE) {
					if (AppConfig.verboseLogging)
						Log.i(OhaOptions.logTag,
								"FragmentOhaWebCtrl.runJavaCmd  return View.INVISIBLE:");
				} else if (webViewCtrl != null) {
					if (AppConfig.verboseLogging)
						Log.i(OhaOptions.logTag,
								"FragmentOhaWebCtrl.runJavaCmd  _WebViewController.runJavaCmd start");

					temp_WebViewController = webViewCtrl ;
					temp_WebViewController.runJavaCmd(_cmd, paraBuffer);
				}
			}
			if (bgWebCtrl!= null && bgWebView.getVisibility() == View.VISIBLE && bgLoaded) {
				if (_cmd.indexOf("OHA_UiNew") == 0 && !bgEnabled && bgLoaded) {
					AppLog.error("BgWebView do not need support OHA_UiNew");
					((Home) context).homeManager.reloadPage(pageKey, configUrl, softUrl);
				}else{
					if (AppConfig.verboseLogging)
						Log.i(OhaOptions.logTag,
								"FragmentOhaWebCtrl.runJavaCmd  _WebViewController_bg.runJavaCmd start");

					bgWebCtrl.runJavaCmd(_cmd, paraBuffer);
				}

			}
			if (_cmd.compareTo("OHA_DevReady") == 0) {
				if (webViewCtrl.isPageFinished()) {
					if (AppConfig.verboseLogging)
						Log.e(getTag(), " sent OHA_DevReady cp 2 isPageFinished="
								+ webViewCtrl.isPageFinished() + ";mnProgress="
								+ progress);
				}

				// OHA_DevReady shows the device UI on the main thread even while the waiting
				// worker is still pending.
				handler.post(new BackgroundLoadTask(true) {
					@Override
					public void run() {
						setUiWebview(silent);
					}
				});

			} else if (_cmd.compareTo("OHA_DevOff") == 0) {
				isUiReady = false;

				if (bgThread != null && bgThread.isAlive()) {
					bgThread.interrupt();
				}
				handler.post(new BackgroundLoadTask(false) {
					@Override
					public void run() {
						setUiWebview(silent);
					}
				});
				// Timers stop with the device.
				if (AppConfig.timerEnabled || AppConfig.appTimerEnabled) {
					audioHelper.onDestroy();
				}
			} else if (_cmd.compareTo("OHA_Lock") == 0) {
				// OHA_Lock makes onWebClick drop most commands until OHA_Unlock.
				destroyed2 = true;
			} else if (_cmd.compareTo("OHA_Unlock") == 0) {
				destroyed2 = false;
			}

		}
	}

	/**
	 * Switches the main and background views to a sub device's pages or back. Both controllers
	 * first stop loading; from a worker thread each stop is posted and waited for at most 500 ms.
	 * Then waiting loaders are released and a new worker loads stopUrl into the main view, waits
	 * up to 1 s for it, sends OHA_DevReady when not silent, and loads the background page: the sub
	 * device's DM page when silent, otherwise the page's own start URL.
	 */
	public void runSubDevUrlLoadLocal(String softUrl, final String subDevSoftUrl, final String stopUrl, final boolean silent) throws InterruptedException {
		AppLog
				.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal, isUiReady="
						+ isUiReady);
		if (Looper
				.myLooper() == Looper
				.getMainLooper()) {
			// On the main thread only the silent path stops anything, and it does so
			// synchronously.
			if (silent) {
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,onStopLoading mainlooper");
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController.onStopLoading() cp1");
				webViewCtrl.onStopLoading(stopUrl);
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController.onStopLoading() cp1");
				restoreLayoutMargins();
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg.onStopLoading() cp1");
				bgWebCtrl.onStopLoading(getStartUrl());
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg.onStopLoading() cp2");
			}
		} else {
			AppLog.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,onStopLoading");

			// The monitor is held while posting, so the main-thread notify cannot run before wait
			// releases it; the 500 ms timeout keeps the caller moving if the main thread is busy.
			synchronized (subUiSync) {
				handler.post(new BackgroundLoadTask(stopUrl) {
					@Override
					public void run() {

						AppLog
								.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,onStopLoading cp2");

						webViewCtrl.onStopLoading(url);

						synchronized (subUiSync) {
							AppLog
									.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subUiSync.notify cp2");
							subUiSync.notify();
							AppLog
									.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subUiSync.notify cp3");
						}
					};

				});
				handler.postDelayed(subUiTimeoutRunnable, 500);
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal, wait cp0");
				subUiSync.wait(500);
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal, wait cp1");

				handler.removeCallbacks(subUiTimeoutRunnable);

				isUiReady = true;
				restoreLayoutMargins();
				handler.post(new BackgroundLoadTask(getStartUrl()) {
					@Override
					public void run() {

						AppLog
								.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg.onStopLoading() cp1");
						bgWebCtrl.onStopLoading(url);
						synchronized (subUiSync) {
							AppLog
									.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg subUiSync.notify cp4");
							subUiSync.notify();
							AppLog
									.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg subUiSync.notify cp5");
						}

					}
				});
				handler.postDelayed(subUiTimeoutRunnable, 500);

				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController_bg wait cp2");
				subUiSync.wait(500);
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController_bg wait cp3");

				handler.removeCallbacks(subUiTimeoutRunnable);
			}
		}

		// Outstanding waits are ended so old load threads do not block the new one.
		if (loadTimeoutRunnable != null) {
			handler.removeCallbacks(loadTimeoutRunnable);
		}
		if (loadCtrlTimeoutRunnable != null) {
			handler.removeCallbacks(loadCtrlTimeoutRunnable);
		}

		if (loadSemaphore != null) {
			if (AppConfig.verboseLogging) {
				Log.i(AppConfig.logTag,
						"FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub cpxx load loadSemaphore.release()");
			}
			loadSemaphore.release();
		}
		if (ctrlWebViewSemaphore != null) {
			if (AppConfig.verboseLogging)
				Log.i(AppConfig.logTag,
						"FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub cpxx load ctrlWebViewSemaphore.release()");

			ctrlWebViewSemaphore.release();
		}

		// Only one sub-device load thread runs at a time; the old one is interrupted.
		if (subLoadThread != null && subLoadThread.isAlive()) {
			subLoadThread.interrupt();
		}
		subLoadThread = new Thread(new BackgroundLoadTask(stopUrl, silent) {
			@Override
			public void run() {
				try {
					synchronized (subLoadSync) {
						if (AppConfig.verboseLogging) {
							Log.i(AppConfig.logTag,
									"FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub cpxxx load loadSemaphore.release()");
						}

						try {
							webViewCtrl.ResetPageFinished();
							// isAppListLoad true lets this load run while the sub-device fields
							// are set.
							runUrlLoadLocalFull(url, false, true);


							synchronized (captureLock) {
								handler.postDelayed(subDevPlugTimeoutRunnable,
										1000);
								AppLog
										.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController subDevPlugLoadPage wait begin cp2");
								captureLock.wait(1000);
								AppLog
										.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController subDevPlugLoadPage wait end cp3");
								handler.removeCallbacks(subDevPlugTimeoutRunnable);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A failure wakes any captureLock waiter so no thread stays parked.
							synchronized (captureLock) {
								AppLog
										.error("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subDevPlugLoadPage.notify cp2 Exception"
												+ e.toString());
								captureLock.notify();
							}
						}
						if (silent == false) {
							sendDevReady(silent);
						}
					}
					if (bgLoadThread != null && bgLoadThread.isAlive()) {
						bgLoadThread.interrupt();
					}
					if (loadTimeoutRunnable != null) {
						handler.removeCallbacks(loadTimeoutRunnable);
					}
					if (loadSemaphore != null) {
						if (AppConfig.verboseLogging) {
							Log.i(AppConfig.logTag,
									"FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub load loadSemaphore.release()");
						}

						loadSemaphore.release();
					}


					if (loadCtrlTimeoutRunnable != null) {
						handler.removeCallbacks(loadCtrlTimeoutRunnable);
					}
					if (ctrlWebViewSemaphore != null) {
						if (AppConfig.verboseLogging)
							Log.i(AppConfig.logTag,
									"FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub load ctrlWebViewSemaphore.release()");

						ctrlWebViewSemaphore.release();
					}

					String lstrStartUrl = silent ? resolveUrl(subDevSoftUrl)
							: getStartUrl();
					runBgApiUrl("", lstrStartUrl, false, true);

				} catch (Exception e) {
					e.printStackTrace();
					synchronized (commandLock) {
						AppLog
								.error("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subUiDoneSync.notify cp2 Exception"
										+ e.toString());
						commandLock.notify();
					}
				}
			}
		});
		subLoadThread.start();

	}

	/**
	 * Back-key handler; returns true when a web view consumed the press. It stops the spinner and
	 * any running PendingTask first and does nothing more until onResume. With the main view
	 * hidden, Back walks the background history and the main view returns once that history ends
	 * away from the app URL; at the app URL itself the system handles Back. With the main view
	 * shown, the background, local and main histories are tried in turn.
	 */
	public boolean handleBackPress() {
		finishPageRefresh();
		if (bgLoader != null && bgLoader.isRunning()) {
			bgLoader.cancel();
		}
		AppLog.info( "BackPress mbIsoha_controller_on"+isOhaControllerOn+
				";mwebView_ctrl.getVisibility()="+mainWebView.getVisibility()+
				";mbIsoha_controller_on_mini="+bgEnabled );
		if (resumed) {
			if( mainWebView.getVisibility() != View.VISIBLE && (isOhaControllerOn || bgEnabled) ) {
				AppLog.info("BackPress cp0 bgWebView.getUrl():" + bgWebView.getUrl() +
						";mstrSoftUrl=" + softUrl +
						";mbIsoha_controller_on_mini=" + bgEnabled);
				if (goBackInBgWebView()) {
					AppLog.info("BackPress cp1 bgWebView.getUrl():" + bgWebView.getUrl() +
							";mstrSoftUrl=" + softUrl +
							";mbIsoha_controller_on_mini=" + bgEnabled);
					AppLog.info("BackPress cp2 mwebView_ctrl.getVisibility():" + mainWebView.getVisibility() +
							";bgWebView.canGoBack()=" + bgWebView.canGoBack());
					if( mainWebView.getVisibility() == View.INVISIBLE && !bgWebView.canGoBack() ) {
						AppLog.info("BackPress cp3 bgWebView.getUrl():" + bgWebView.getUrl() +
								";mstrSoftUrl=" + softUrl);
						// Back at the app's own start page: the system handles the key.
						if (softUrl.equals(bgWebView.getUrl())) {
							return false;
						} else {
							isLoadBgPage = false;
							bgEnabled = true;
							setApiWebViewVisibility(View.VISIBLE);
						}
					}
					return true;
				} else {			//No back on bgWebview...
					if (mainWebView.getVisibility() != View.VISIBLE) {		//mainWebView を見せる。
						setApiWebViewVisibility(View.VISIBLE);
					}
					return goBackInTopWebView();
				}
			} else {
				if (goBackInBgWebView()) {
					AppLog.info("bgWebView.getUrl():" + bgWebView.getUrl() + ";strBgUrl=" + lastBgUrl);
					return true;
				}
				else {
					if (goBackInTopWebView())
						return true;
					if (bgWebView != null ) {
						String strUrl = bgWebView.getUrl();
						AppLog.info("bgWebView.getUrl():" + strUrl + ";strBgUrl=" + strBgUrl);
						// At the stored background start URL, the press is left to the system.
						if (strUrl != null && strBgUrl.length() > 0 ) {
							if (strUrl.indexOf(strBgUrl) == 0) {
								return false;
							}
						}
					}
					// Back to the controller view: polling on, background hidden, main shown.
					applyPolling(true);
					handler.post( new Runnable() {
						@Override
						public void run()
						{
							if (bgWebView != null) {
								bgWebView.setVisibility(View.INVISIBLE);
							}
							if (mainWebView != null) {
								setApiWebViewVisibility(View.VISIBLE);
							}
						}
					});
					if (mainWebView != null) {
						if (mainWebView.canGoBack()) {
							if (hasPendingBack) {
								hasPendingBack = false;
							}
							mainWebView.goBack();
							return true;
						}
					}
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Plain main-page load: sub-device mode is left first so runUrlLoadLocalFull does not refuse
	 * it.
	 */
	public boolean runUrlLoadLocal( String _urlStr, boolean forceSave) throws Exception {
		subDevSoftUrl = null;
		appOverrideUrl = null;
		return runUrlLoadLocalFull(_urlStr, forceSave, false);
	}
	/**
	 * Loads an app page into the main controller, from the cache or, with useNetworkLoad and no
	 * cache flag, from the network. Returns false when a page is already loaded and is not to
	 * reload on plug, when a sub device holds the view, or when the controller refuses, which also
	 * sends OHA_DevReady. Exceptions show a toast and are rethrown unless a sub device is active.
	 */
	public boolean runUrlLoadLocalFull( String _urlStr, boolean forceSave, boolean isAppListLoad)throws Exception {
		AppLog.info("runUrlLoadLocal start");
		if( AppConfig.useNetworkLoad && !SettingsStore.getMiniAppIsSaveCache(_urlStr)) {		//rNetwork load
			runUrlLoad(_urlStr );
			return true;
		}
		// すでにアプリがロードされていたらロードしない。
		if( !SettingsStore.getMiniAppIsLoadUiOnPlug( _urlStr) ) {
			AppLog.info("FragmentOhaWebCtrl.runUrlLoadNetwork GetMiniAppIsLoadUiOnPlug cp0=" + _urlStr);
			// Not meant to reload on plug and something is already loaded: keep it.
			if( webViewCtrl.CurrentUrl.length() > 0 ) {
				AppLog.info( "FragmentOhaWebCtrl.runUrlLoadNetwork  GetMiniAppIsLoadUiOnPlug cp1=" + _urlStr);
				return false;
			}
		}
		if( AppConfig.useFixedUrl ) {
			_urlStr = AppConfig.fixedSoftUrl;
			softUrl = _urlStr;
		}

		AppLog.info( "runUrlLoadLocal mstrSoftUrl="+softUrl);
		AppLog.info( "runUrlLoadLocal mstrSoftUrl_long="+bgUrlCurrent);

        // Cached apps skip the controller entirely when it is not to be shown.
        if (!AppConfig.showOhaController) {
            if (SettingsStore.getUrlCacheSaveFlag(softUrl) ){
				AppLog.info( "runUrlLoadLocal do not show ohacontroller");
				setApiWebViewVisibility(View.INVISIBLE);
                return true;
            }
        }

		try {
			// Wait until webViewCtrl is available.
			int nWaitCount = 0;
			while (webViewCtrl == null) {
				// Waits at most 50 x 100 ms = 5 s for the controller, less once the fragment
				// resumes or is destroyed; a controller still null afterwards is an error.
				if( nWaitCount >=50 ) break;
				if( resumed ) break;
				if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl. mwebView_ctrl._WebViewController==null  nWaitCount ="+nWaitCount+";isResumeOK"+resumed );
				nWaitCount++;
				try {
					Thread.sleep(100);
					if( isDestroyed ) {
						if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl. mwebView_ctrl._WebViewController==null  mbIsDestroy ="+isDestroyed+";isResumeOK"+resumed );
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new Exception("runUrlLoadLocal OHA load page fail!!");
				}
			}
			// Bundled background URLs are not main pages.
			if( _urlStr.indexOf("api://bg")>=0 ) {
				throw new Exception("runUrlLoadLocal OHA load page fail!!"+_urlStr);
			}

			if (webViewCtrl == null) {
				logMessage("A_EX", "ohaFram.runUrlLoadLocal:_WebViewController=null", true);
				throw new Exception("runUrlLoadLocal OHA load page fail!!");
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (mainWebView != null) {
						if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl. mwebView_ctrl.setVisibility 2("+bodyLeft+","+bodyTop+","+bodyWidth+","+bodyHeight+")"+isLoadBgPage );
						setApiWebViewVisibility(View.VISIBLE);
						mainWebView.bringToFront();
					}
				}
			});

			bodySizeReceived = false;
			if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadLocal  subDevSoftUrl="+subDevSoftUrl );
			if (!isAppListLoad && subDevSoftUrl != null) {
				if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadLocal return subDevSoftUrl!=null" );
				return false;
			}
			mbIsCancelled = false;

			if( AppConfig.encodeUrl ) {
				try {
					AppLog.info("runUrlLoadLocal cp0 _urlStr=" + _urlStr);
					_urlStr = NetLoader.appendSlashIfNoFile(_urlStr);
					AppLog.info("runUrlLoadLocal cp1 _urlStr=" + _urlStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!webViewCtrl.runUrlLoadLocal(_urlStr, forceSave)) {
				if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadLocal return fail SetDevReady OHA_DevReady" );
				triggerDevReady();
				return false;
			}
		}
		catch (Exception e)
		{
			if( isAppListLoad || subDevSoftUrl == null)
			{
				logMessage("A_EX", "ohaFram.runUrlLoadLocal:" + e.toString(), true);
				mstrLastEx = e;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String strMsg1 = "OHA load page fail!!";
						if( AppConfig.verboseLogging ) {
							strMsg1 = "runUrlLoadLocal:OHA load page fail!!(" + mstrLastEx.getMessage() + ")";
						}
						Toast.makeText(context, strMsg1, Toast.LENGTH_LONG).show();
					}
				});
				throw e;
			}
			else {
				if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadLocal return subDevSoftUrl!=null Exception" );
				return false;
			}
		}
		if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadLocal mbIsoha_controller_on ="+ isOhaControllerOn);
		if ( !isOhaControllerOn && pageKey.startsWith("&") )  {
			if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadLocal mbIsoha_controller_on cp0");
			handler.post( new Runnable() {
				@Override
				public void run()
				{
					bgWebView.setVisibility( View.INVISIBLE);
					bgImageView.setVisibility( View.INVISIBLE);
				}
			});
		}
		return true;
	}
	/**
	 * Goes back in the background view. Allowed when bar margins are active and history exists, or
	 * whenever the main view is hidden; an error page or about:blank entry is skipped with an
	 * extra goBack. Returns true only when a step back was still possible afterwards.
	 */
	public boolean goBackInBgWebView() {
		if( bgWebView == null ) {
			return false;
		}
		AppLog.info("BackPress.BgWebViewGoBack :isBrowserMode="+defaultMargins+";bgWebView.canGoBack()="+bgWebView.canGoBack() );
		// && binds tighter than ||.
		if (defaultMargins && bgWebView.canGoBack() || mainWebView.getVisibility() != View.VISIBLE) {
			String strUrl = bgWebView.getUrl();
			if( strUrl != null ) {
				if(strUrl.indexOf("file:///android_asset/html/error_page/default") == 0) {
					bgWebView.goBack();
				}
			}
			if( strUrl != null ) {
				if(strUrl.indexOf("about:blank") == 0) {
					bgWebView.goBack();
				}
			}
			if (bgWebView != null && bgWebView.canGoBack()) {
				bgWebView.goBack();
				return true;
			}
		}
		return false;
	}
	/**
	 * Network load of an app page into the main controller, with the same skip rule, wait loop and
	 * error handling as runUrlLoadLocalFull; the main view is shown once the load starts.
	 */
	public void runUrlLoad( String _urlStr) throws Exception
	{
		try
		{
			// すでにアプリがロードされていたらロードしない。
			if ( !SettingsStore.getMiniAppIsLoadUiOnPlug( _urlStr) ) {
				AppLog.info("FragmentOhaWebCtrl.runUrlLoadNetwork GetMiniAppIsLoadUiOnPlug cp0=" + _urlStr);
				if( webViewCtrl.CurrentUrl.length() > 0 ) {
					AppLog.info( "FragmentOhaWebCtrl.runUrlLoadNetwork  GetMiniAppIsLoadUiOnPlug cp1=" + _urlStr);
					return;
				}
			}
			AppLog.info( "FragmentOhaWebCtrl.runUrlLoadNetwork start _urlStr="+_urlStr);
			if (AppConfig.disableSaveCache) webViewCtrl.SetIsSaveCache(false);

			// Wait until webViewCtrl is available.
			int nWaitCount = 0;
			while (webViewCtrl == null) {
				if( nWaitCount >=50 ) break;
				if( resumed ) break;
				if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl. mwebView_ctrl._WebViewController==null  nWaitCount ="+nWaitCount );
				nWaitCount++;
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
					throw new Exception("runUrlLoadLocal OHA load page fail!!");
				}
			}

			hasPendingBack = false;
			if( webViewCtrl != null ) {
				bodySizeReceived = false;
				mbIsCancelled = false;

				try {
					AppLog.info("FragmentOhaWebCtrl.runUrlLoadNetwork cp0 _urlStr=" + _urlStr);
					_urlStr = NetLoader.appendSlashIfNoFile(_urlStr);
					AppLog.info("FragmentOhaWebCtrl.runUrlLoadNetwork cp1 _urlStr=" + _urlStr);
				} catch (Exception e) {
					e.printStackTrace();
				}

				webViewCtrl.runUrlLoadNetwork(_urlStr);

				setApiWebViewVisibility(View.VISIBLE);
			}
			AppLog.info( "FragmentOhaWebCtrl.runUrlLoadNetwork end");
		} catch (Exception e) {
			if( subDevSoftUrl == null ) {
				AppLog.error("FragmentOhaWebCtrl.runUrlLoadNetwork Exception!!");
				e.printStackTrace();
				mstrLastEx = e;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String strMsg1 = "OHA load page fail!!";
						if( AppConfig.verboseLogging ) {
							strMsg1 = "runUrlLoadNetwork:OHA load page fail!!(" + mstrLastEx.getMessage() + ")";
						}
						Toast.makeText(context, strMsg1, Toast.LENGTH_LONG).show();
					}
				});
				throw e;
			} else {
				if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadNetwork return subDevSoftUrl!=null Exception" );
				return;
			}

		}
	}
	/**
	 * The visible background view is paused; optionally the web view timers are resumed after 30 s
	 * and then every minute, and after 60 s the main view may be lifted into Home's top layer.
	 */
	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		if (bgWebView != null && bgWebView.getVisibility() == View.VISIBLE) {
			bgWebView.onPause();
		}

		if( AppConfig.resumeTimersOnPause ) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mainWebView != null) {
						mainWebView.resumeTimers();
					}
					handler.removeCallbacks(resumeTimersTask);
					handler.postDelayed(resumeTimersTask, 60000);
				}
			}, 30000);
		}

		if( AppConfig.addTopWebViewOnPause ) {
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AppLog.info( "fragmentohawebctrl onPause :"+((Home)context).homeManager.selectedOhaIndex+","+pageId2+","+pageId+","+((Home)context).currentPage+")" );
						// The lift is cancelled if the fragment resumed, another page is selected,
						// or Home shows this list index again.
						if ((resumed || (((Home)context).homeManager.selectedOhaIndex != pageId2 || ((Home)context).currentPage == pageId))) {
							AppLog.info( "fragmentohawebctrl onPause AddTopWebView cancel" );
						} else {
							AppLog.info( "fragmentohawebctrl onPause AddTopWebView start" );
							bgSwitch = true;
							((Home)context).addTopWebView(mainWebView);
							AppLog.info( "fragmentohawebctrl onPause AddTopWebView done" );
						}
					}
				}, 60000);
			}
		}
	}
	/**
	 * Goes back in the local view, skipping error and blank entries; returns false when it has no
	 * history.
	 */
	public boolean goBackInTopWebView() {
		if( localWebView != null && localWebView.canGoBack()) {
			String strUrl = localWebView.getUrl();
			if(strUrl.indexOf("file:///android_asset/html/error_page/default") ==0) {
				localWebView.goBack();
			}
			strUrl = localWebView.getUrl();
			if(strUrl.indexOf("about:blank") ==0) {
				localWebView.goBack();
			}
			if (errorLayout.getVisibility() == View.VISIBLE) {
				errorLayout.setVisibility(View.INVISIBLE);
			}
			localWebView.goBack();
			return true;
		}
		return false;
	}
	/**
	 * Applied on the main thread. Without permission to rotate, portrait is forced and the
	 * previous orientation saved in Home.displayMode; with permission, that saved orientation
	 * comes back. Home's fragment adapter is notified of each change.
	 */
	void checkOrientation() {
		handler.post( new Runnable() {
			@Override
			public void run() {
				Home currentApp = (Home) context;
				int currentRequestedOrientation = currentApp.getRequestedOrientation();
				if (!finishedFlag) {
					if (currentRequestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						currentApp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						if (currentApp.fragmentAdapter != null) {
							AppLog.info( "FragWebCtrl.CheckOrientation() cp1 .notifyDataSetChanged()");
							currentApp.fragmentAdapter.notifyDataSetChanged();
						}
						currentApp.displayMode = currentRequestedOrientation;
					}
				} else {
					int finalOrientation = currentApp.displayMode;

					if (currentRequestedOrientation != finalOrientation) {
						currentApp.setRequestedOrientation(finalOrientation);
						if (currentApp.fragmentAdapter != null) {
							AppLog.info( "FragWebCtrl.CheckOrientation() cp2 .notifyDataSetChanged()");
							currentApp.fragmentAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
	}
	// Disable swipeRefresh when the WebView shows a local asset page.
	void updateRefreshEnabled(){
		if( mainWebView != null ) {
			String strCurUrl = mainWebView.getUrl();
			if( strCurUrl != null && strCurUrl.length() >0 ) {
				if (strCurUrl.indexOf("file:///android_asset/") == 0 ||
						( pageKey.startsWith("&") && isOhaControllerOn) ) {
					// Only turns swiping off; enabling is left to the scroll handlers.
					swipeRefresh.setSwipeEnabled(false);
				}
			}
		}
	}

	/**
	 * Replaces the default that drops swift calls from all three pages.
	 */
	public void setCallback(CommandHandler callback) {
		webViewListener = callback;
	}

	public void restoreUi() {
		// Does nothing when getView() returns null.
		if (getView() == null)
			return;

		burnPending = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				((Home)context).setShowActionBar(View.VISIBLE);
				setApiWebViewVisibility(View.VISIBLE);
			}
		});
	}

	public void setStateListener(LoadResultListener listener) {
		pageStateListener = listener;
	}

    /**
     * Reattaches the main view if onPause lifted it, schedules size measurement 500 ms out,
     * restarts polling when caching is on, resumes the visible web views, re-sends OHA_UiNew for
     * flagged pages, re-checks orientation and re-applies the search-bar mode for the current
     * page.
     */
    @Override
    public void onResume() {
        String _str;

        super.onResume();
        resumed = true;

        // Only when this page or no page is selected.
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
            if (AppConfig.verboseLogging) Log.e(_str, "_context null (fragmentohawebctrl)onResume");
            return;
        } else {
            _str = "_context null";
            if (AppConfig.verboseLogging) Log.i(_str, "!=" + _str + " (fragmentohawebctrl)onResume");
        }
        if (AppConfig.verboseLogging)
            Log.d("webview", "oha web loadUrl:LoadPage,onResume initWebView_title" + titleName);
        // Measures unless margins exist and the page has timed out.
        if (currentMargins == null || !isTimedOut) {
            mainWebView.postDelayed(setWebViewSizeTask, 500);
        } else {
            if (AppConfig.verboseLogging)
                Log.d("webview", "oha web loadUrl:LoadPage,onResume mMarginsParams !=null" + titleName);
        }
        if (AppConfig.verboseLogging)
            Log.d("webview", "onResume mWebViewtop:" + bodyTop + ";mWebViewright:" + bodyWidth + "mWebViewbottom:" + bodyHeight);

        if (OhaOptions.cacheEnabled)
            applyPolling(true);

        if (AppConfig.hideApiWebView)
            setApiWebViewVisibility(View.INVISIBLE);

        if (mainWebView != null && mainWebView.getVisibility() == View.VISIBLE)
            mainWebView.onResume();

        if (bgWebView != null && bgWebView.getVisibility() == View.VISIBLE)
            bgWebView.onResume();

        notifyUiNew();

        if (webViewCtrl.isPageFinished())
            checkOrientation();

        handler.post(new Runnable() {
            @Override
            public void run() {
                String setting = SettingsStore.getSearchBarSwitch(pageId2);
                AppLog.log("fragmentohawebctrl .onResume() _str=" + setting);

                String deviceMode = setting;
                Home home = ((Home) context);
                AppLog.log("fragmentohawebctrl .onResume() home_activity.mnLastIndex=" + home.currentPage
                        + ";mnPageIdx=" + pageId);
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

    /**
     * Sends OHA_DevOff from a worker thread; the background URL is read here on the calling
     * thread, since WebView methods belong on the UI thread.
     */
    public void sendDevOff() {
        String url = this.bgWebView.getUrl();
        new Thread(new BackgroundLoadTask(url) {

            @Override
            public void run() {
                String[] cmdString = new String[]{"D" + FragmentOhaWebCtrl.this.deviceIndex, "S" + FragmentOhaWebCtrl.this.pageKey, "S" + url};
                // Third argument: the background page folder for '&' pages when useAppKeyFolder is
                // on (the URL for other keys), or the JSON options otherwise.
                if (AppConfig.useAppKeyFolder) {
                    if (FragmentOhaWebCtrl.this.pageKey.startsWith("&")) {
                        cmdString[2] = "S" + PopupUtil.getUrlFolder(FragmentOhaWebCtrl.this.bgPageUrl).replace("\"", "\\\"");
                    }
                } else cmdString[2] = "S" + FragmentOhaWebCtrl.this.config.jsonString.replace("\"", "\\\"");
                try {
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
        item.path = url;
        item.enabled = this.bgEnabled;
        AppLog.log("ohaLoadMiniWebAppBg DownLoadBgMiniApp??start");
        downloader.addPage("", item);
    }

    public void setLoadListener(PictureLoadListener pictureLoadListener) {
        bitmapCallback = pictureLoadListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        String _str;
        if (context == null) {
            _str = "_context null";
            if (AppConfig.verboseLogging) Log.e(_str, "_context null (fragmentohawebctrl)onStart");
        } else {
            _str = "_context null";
            if (AppConfig.verboseLogging) Log.i(_str, "!=null " + _str + " (fragmentohawebctrl)onStart");
        }
    }

    /**
     * Queues the main view's app for re-download; the URL may be null when the view is empty.
     */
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
        if (AppConfig.verboseLogging) Log.d(getTag(), "webviw ctrl : onStop");
    }

    /**
     * The range is checked before posting, so a bad value throws on the caller's thread; the valid
     * value is applied on the main thread.
     */
    public void setAlpha(float alpha) throws Exception {
        if (alpha > 1 || alpha < 0) {
            throw new Exception("Alpha value is not a correct value!!");
        }

        this.alpha = alpha;

        handler.post(new Runnable() {
            @Override
            public void run() {
                mainWebView.setAlpha(FragmentOhaWebCtrl.this.alpha);
            }
        });
    }

    /**
     * Copies page data from PageInfo and prepares handler and timers; must run before attach.
     * pageKey and appIdBackup both start as the model name, and subUiSync gets a fresh monitor.
     */
    public void init(Context context, PageManager.PageInfo info, boolean fromCache2) {
        PageManager.PageInfo pageInfo = info;
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.subUiSync = new Object();
        this.isUiReady = false;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        mDisplay.getSize(screenSize);
        if (pageInfo != null) {
            this.pageId = pageInfo.ohaListIndex;
            this.pageId2 = pageInfo.ohaPageIndex;
            this.appIdBackup = this.pageKey = pageInfo.modelName;
            String pageName = info.pageName;
            this.titleName = pageInfo.title;
            this.subTitle = pageInfo.subtitle;
            this.softUrl = pageInfo.strSoftwareUrl;
            this.configUrl = pageInfo.strConfigUrl;
            this.hasNoTitle = pageInfo.isUpdateAvailable;
            this.bgUrlCurrent = pageInfo.longUrl;
            this.isOhaControllerOn = pageInfo.isApiEnabled;
        }
        this.fromCache = fromCache2;
        if (AppConfig.timerEnabled || AppConfig.appTimerEnabled) {
            this.audioHelper = new AppTimer();
            // Timer callbacks: isReady starts an asynchronous oha_api.isUiAlive probe and always
            // answers false; the page's answer arrives through onUiAlive.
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
                        callback.onSaveData(deviceIndex, bArr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCommand(String str) {
                    AppLog.log("mAppTimer.onCmd start strCmd=" + str);

                    // Timer commands re-enter onWebClick as foreground commands.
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

    String getSnapshotPath(int pageIndex) {
        String path = "OhaPage_" + pageIndex + File.separator + "snap";
        // null while no snapshot has been written for the page
        String fullPath = FileUtil.getFolderFilesPath(context, path);
        return new File(fullPath).exists() ? fullPath : null;
    }

    public boolean isFinishedFlag() {
        return finishedFlag;
    }

    /**
     * Reports the hideLoadDone state.
     */
    public boolean isPaused() {
        return burnPending;
    }

    /**
     * Start URL of the page itself, with no sub-device URL.
     */
    String getStartUrl() {
        return resolveUrl(null);
    }

    public boolean isWebPageFinished2() {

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

            if (appOverrideUrl != null && subDevSoftUrl != null) {
                appKey = appOverrideUrl;
            }
            if (OhaOptions.debugMode == true &&
                    appKey.contains("oMass")) {
                pageKey = "file:///android_asset/ohaApi/bg/OHA_Controller/DM.html";
                // Fall back to the page without the controller folder when that asset is missing
                String _key = pageKey.replace("file:///android_asset/", "");
                if (!PopupUtil.assetExists(context, _key)) {
                    pageKey = pageKey.replace("/OHA_Controller", "");
                }
            } else {
                if (appKey.indexOf(":") > 0)
                    appKey = appKey.split(":")[0];

                pageKey = "file:///android_asset/ohaApi/" + appKey.substring(1) + "/bg/DM.html";
            }
        }
        return pageKey;
    }
}
