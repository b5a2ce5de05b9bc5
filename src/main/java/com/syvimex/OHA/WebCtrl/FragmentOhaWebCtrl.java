package com.syvimex.OHA.WebCtrl;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.ImageUtil;
import com.syvimex.OHA.utility.MultiSwipeRefreshLayout;
import com.syvimex.home.AppConfig;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.PictureLoadListener;

/**
 * Fragment holding a main and a background web view; the runnables below reschedule themselves on
 * handler, so each keeps running until it returns early or is removed from handler.
 */
public class FragmentOhaWebCtrl extends android.support.v4.app.e implements SwipeRefreshLayout.j {
    boolean isActive = true;
    private PictureLoadListener bitmapCallback = new PictureLoadListener() {
        @Override
        public void onPictureReady(String strPath, String picturePath, Bitmap bitmap) {
        }
    };

    public interface PageCallback {
        void onPageIndex(int pageIndex);

        void onPageCount(int iDs);
    }

    public interface PageCallback2 {
        void onLoadUrl(String url);

        void onReload();

        void onSaveData(int pageId, byte[] byte_data);

        String buildCommand(int backType, byte devIdHigh, byte devId, int info);

        String getSetting(int nTypeId, int nType, String def);

        void onShowMessage(String msg, String appname, boolean autoFinish);

        void onProgress(int pageId, int progress);

        void onClose(int pageId);

        void onCapture(int pageId, Bitmap bitmap);

        void onTitleChanged(int pageId, String title, String subTitle);

        void onSubtitleChanged(int pageId, String subTitle);

        void onWebFinish(String devid);
    }

    TextView loadDoneText;
    OhaConfig config;
    Context context;
    ProgressBar progressBar;
    private WindowManager windowManager;
    RelativeLayout contentLayout;
    boolean isPaused;
    boolean isStopped;
    int origWebViewRight;
    PageCallback pageListener;
    ViewGroup.MarginLayoutParams webViewMargins;
    ViewGroup.MarginLayoutParams bgWebViewMargins;
    private PageCallback2 callback;
    boolean isFullScreen;
    boolean isFirstLoad = true;
    MultiSwipeRefreshLayout swipeRefresh = null;
    private Handler handler = null;
    private boolean resumed = false;
    private boolean isViewCreated = false;
    private boolean isAttached = false;
    private boolean defaultMargins = true;
    private boolean isHidden = false;
    public String pageKey = null;
    public String appIdBackup = null;
    public String titleName = null;
    public String subTitle = null;
    public String softUrl = null;
    public String bgUrlCurrent = null;
    public String pendingUrl = null;
    public String pendingUrl2 = null;
    public String backupUrl = null;
    public boolean showTitleBar = true;
    public boolean showProgressBar = true;
    public int pageType = -1;
    public boolean hasNoTitle = false;
    public String extraArgs = "";
    public int pageIndex = -1;
    public int pageId2 = -1;
    public boolean isBgWebViewApi = false;
    public boolean isBackgroundPage = false;
    private Object captureLock = new Object();
    private boolean isCapturing = false;
    boolean isLoading = false;
    boolean isReloading = false;
    Object subLoadSync = new Object();
    Object loadLock = new Object();
    Object titleLock = new Object();
    Object progressLock = new Object();
    Thread loadThread = null;

    /**
     * Timeout loading refreshes out and prevents infinite waiting
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.info("fragmentohawebctrl _timeOutLoadBgPage");
            // Ends the refresh even if the page never reports completion.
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
            // Each view has its own try block, so a failure on bgWebView neither skips mainWebView
            // nor stops the repost below.
            try {
                if (bgWebView != null && bgWebView.isActivated()) {
                    bgWebView.resumeTimers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mainWebView != null && mainWebView.isActivated()) {
                    mainWebView.resumeTimers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reposts without any condition, so the cycle continues until the task is removed from
            // handler.
            handler.postDelayed(resumeTimersTask, 60000L);
        }
    };

    private LoadResultListener pageStateListener = new LoadResultListener() {
        @Override
        public void onResult(boolean tag, int status) {
        }
    };

    int progress = 0;
    int bgProgress = 0;
    String displayMode = "on";
    boolean isSwitchOn = false;
    public HomeListScrollWebView mainWebView = null;
    private HomeListScrollWebView bgWebView = null;
    private ScrollWebView localWebView = null;
    private ImageView imageView = null;
    private ImageView bgImageView = null;
    String currentUrl = "";
    private RelativeLayout titleBarLayout = null;
    private RelativeLayout bottomBarLayout = null;
    String lastUrl = "";
    private TextView leftLabel = null;
    private TextView rightLabel = null;
    OhaWebViewCtrl mainWebCtrl = null;
    OhaWebViewCtrl bgWebCtrl = null;
    OhaWebViewCtrl localWebCtrl = null;
    boolean hasPendingBack = false;
    boolean isTitleChanged = false;
    int webViewLeft = 0;
    int webViewTop = 0;
    int webViewRight = 0;
    int webViewBottom = 0;
    int origWebViewBottom = 0;
    ViewGroup.MarginLayoutParams initialWebViewParams = null;
    String errorMessage = "";
    int smallSize = 15;
    int largeSize = 20;
    WebCtrlState webCtrlState = null;

    // Waits until the main web view has been laid out, then records its size and applies it.
    Runnable setWebViewSizeTask = new Runnable() {
        @Override
        public void run() {
            int right = mainWebView.getRight();
            int bottom = mainWebView.getBottom();
            // A zero right or bottom edge means layout has not happened yet; the branch below runs
            // only once both are non-zero.
            if (right != 0 && bottom != 0) {
                if (AppConfig.verboseLogging) {
                    Log.d("tag", "fragmentOhaWebCtrl onResumePost cp2; nRight=" + right + ";nBottom=" + bottom);
                }
                // pageListener must be set before this task first runs.
                pageListener.onPageIndex(pageId2);
                if (!isInitLoadPageOk) {
                    if (AppConfig.verboseLogging) {
                        Log.d("tag", "bIsInitLoadPageFail = true");
                    }
                    initLoadPage();
                }
                webViewLeft = mainWebView.getLeft();
                webViewTop = mainWebView.getTop();
                webViewRight = right;
                webViewBottom = bottom;
                // The orig* values keep the first measured size apart from the current webView*
                // values.
                origWebViewRight = right;
                origWebViewBottom = bottom;
                swipeRefresh.setViewSize(right, bottom);
                if (AppConfig.verboseLogging) {
                    Log.d("webview",
                            "set bodySize mWebViewtop:" + webViewTop + ";mWebViewright:"
                            + webViewRight + "mWebViewbottom:" + webViewBottom);
                }
                // Copied with the copy constructor, so later changes to the live layout params do
                // not alter this snapshot.
                initialWebViewParams = new ViewGroup.MarginLayoutParams(mainWebView.getLayoutParams());
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleBarLayout.getLayoutParams();
                // Title bar gets a tenth of the web view height, e.g. 1920 px gives 192 px.
                layoutParams.height = mainWebView.getHeight() / 10;
                titleBarLayout.setLayoutParams(layoutParams);
                int leftWidth = leftLabel.getWidth();
                int rightWidth = rightLabel.getWidth();
                // Right label becomes at least as wide as the left, e.g. 80 and 60 give 80.
                if (leftWidth > rightWidth) {
                    rightLabel.setWidth(leftWidth);
                } else {
                    rightLabel.setWidth(rightWidth);
                }
                // Sent only when a command has been stored; an exception from onWebClick is logged
                // and the task still returns without reposting.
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
                // Returning here is the only way this task stops rescheduling.
                return;
            }
            // Polls every 200 ms until layout is done, and shows a message on every attempt.
            handler.postDelayed(setWebViewSizeTask, 200L);
            showMessage("WebV_EX", "_SetWebViewSize nRight=" + right + ";nBottom=" + bottom, true);
        }
    };
    boolean isLayoutReady = true;
    public boolean isInitLoadPageOk = false;
    String bodySizeCommand = "";
    boolean isBodySizeSet = false;
    double lastX = -1.0;
    double lastY = -1.0;
    public boolean isFileChooserActive = false;
    int fileChooserRequestCode = 0;
    public int fileChooserMode = 0;
    public String fileAcceptType = "image/*";

    Runnable captureTask = new Runnable() {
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
    Runnable mainTitleTask = new Runnable() {
        @Override
        public void run() {
            String title = null;
            // The tries run back to back with no delay; the loop stops once getTitle returns any
            // non-null value, including an empty one.
            for (int i = 0; i < 3; i++) {
                String url = mainWebView.getUrl();
                if (url != null) {
                    // Outside mini-app mode, pages loaded from the app's assets keep the current
                    // title.
                    if (!AppConfig.miniAppMode && url.indexOf("file:///android_asset") == 0) {
                        return;
                    }
                    SettingsStore.isMiniApp(softUrl);
                    boolean isNewModel;
                    // pageKey must be non-null here; a key starting with "&" counts as the new
                    // model.
                    if (pageKey.indexOf("&") == 0) {
                        isNewModel = true;
                    } else {
                        isNewModel = false;
                    }
                    boolean isMiniAppByJs = SettingsStore.getMiniAppFlag(softUrl);
                    if (AppConfig.miniAppMode) {
                        // In mini-app mode the main title is used only for a new-model page
                        // flagged as a mini app.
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
                            // subTitle must be non-null; the placeholder "Subtitle" is cleared
                            // regardless of case.
                            if (subTitle.equalsIgnoreCase("Subtitle")) {
                                subTitle = "";
                            }
                            String currentSubTitle = subTitle;
                            // In mini-app mode the subtitle is always sent empty.
                            if (!AppConfig.miniAppMode) {
                                subTitleName = currentSubTitle;
                            }
                            AppLog.debug("FragmentOhaWebCtrl _timeOutApiWebViewGetTtile strTitle="
                                    + titleName + ";subTitle=" + subTitleName);
                            callback.onTitleChanged(pageId2, titleName, subTitleName);
                            // The pending-back flag is cleared only after a non-empty title has
                            // been delivered.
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
            // In mini-app mode a page flagged as a mini app keeps its title; the background view
            // does not change it.
            if (AppConfig.miniAppMode && isMiniAppByJs) {
                AppLog.debug("FragmentOhaWebCtrl _timeOutBgWebViewGetTtile bIsMiniAppByJs=" + isMiniAppByJs);
                return;
            }
            String title = null;
            for (int i = 0; i < 3; i++) {
                String url = bgWebView.getUrl();
                if (url != null) {
                    // Recorded before the asset check, so bgUrlCurrent follows the background view
                    // even when the title is left alone.
                    bgUrlCurrent = url;
                    if (!AppConfig.miniAppMode && url.indexOf("file:///android_asset") == 0) {
                        return;
                    }
                    title = bgWebView.getTitle();
                    if (title != null) {
                        String subTitleName = "";
                        if (!title.isEmpty()) {
                            // In mini-app mode the background title replaces the main title, and
                            // the old main title becomes the subtitle unless the page is a mini
                            // app; otherwise the background title is only the subtitle.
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
                    // The string "null" marks no stored URL, so only the first background URL seen
                    // for this page is recorded.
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

    Runnable localWebViewTask = new Runnable() {
        @Override
        public void run() {
            AppLog.debug("FragmentOhaWebCtrl WebViewCapture _timeOutWebViewLocal");
            if (ImageUtil.captureWebView(bgWebView, 200) == null) {
                if (AppConfig.verboseLogging) {
                    Log.i(AppConfig.logTag, "_timeOutWebViewLocal bitmap = null");
                }
                // Retries every 3 s until a capture succeeds; only then is the local view hidden.
                handler.postDelayed(localWebViewTask, 3000L);
            } else {
                if (AppConfig.verboseLogging) {
                    Log.i(AppConfig.logTag, "_timeOutWebViewLocal bitmap = ok");
                }
                localWebView.setVisibility(View.GONE);
                // imageView is hidden only while the fragment is active.
                if (isActive) {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    };

    Runnable bgCaptureTask = new Runnable() {
        @Override
        public void run() {
            // Wait passed to the capture: 200 ms normally, 300 ms in map mode, 500 ms in map mode
            // on API 26 and above.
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
            // A failed capture is not retried here.
            if (ImageUtil.captureWebView(bgWebView, sleepTms) == null) {
                if (AppConfig.verboseLogging) {
                    Log.i(AppConfig.logTag, "_timeOutBgWebViewCapture bitmap = null");
                }
            } else {
                if (AppConfig.verboseLogging) {
                    Log.i(AppConfig.logTag, "_timeOutBgWebViewCapture bitmap = ok");
                }
                if (isActive) {
                    // The saved image comes from captureWebViewBitmap, not from the capture used
                    // as the check above.
                    savePageScreenShot(context, pageId2, captureWebViewBitmap());
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    };

    // Captures the background page once it has fully loaded, retrying every ten seconds.
    Runnable webViewCaptureTask = new Runnable() {
        @Override
        public void run() {
            int sleepTms;
            if (AppConfig.mapModeEnabled) {
                sleepTms = 300;
                // Same waits as above, but the 500 ms step starts at API 24.
                if (Build.VERSION.SDK_INT >= 24) {
                    sleepTms = 500;
                }
            } else {
                sleepTms = 200;
            }
            AppLog.debug("FragmentOhaWebCtrl  _WebViewCapture");
            Bitmap bitmap = ImageUtil.captureWebView(bgWebView, sleepTms);
            if (bitmap != null) {
                // A bitmap counts only once the background page is at 100% and reports itself
                // finished; otherwise the task retries.
                if (bgProgress == 100 && bgWebCtrl.isPageFinished()) {
                    if (AppConfig.verboseLogging) {
                        Log.i(AppConfig.logTag, "FragmentOhaWebCtrl  _WebViewCapture bitmap = ok");
                    }
                    // onCapture fires only when saving succeeds; a failed save still returns
                    // without a retry.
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
            // Removing first keeps at most one pending copy of this task, retried every 10 s.
            handler.removeCallbacks(webViewCaptureTask);
            handler.postDelayed(webViewCaptureTask, 10000L);
        }
    };
}
