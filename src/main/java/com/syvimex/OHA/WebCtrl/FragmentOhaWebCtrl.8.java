package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.MultiSwipeRefreshLayout;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.PictureLoadListener;
import java.util.concurrent.Semaphore;

public class FragmentOhaWebCtrl extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    Context context;
    ProgressBar progressBar;
    RelativeLayout webContainer;
    boolean isBackgroundLoading;
    int bodyHeightPx;

    /** Receives page events from the web view. */
    private PageCallback callback;

    boolean isInitLoadFailed;
    MultiSwipeRefreshLayout swipeRefresh = null;
    private Handler handler = null;
    public String pageKey = null;
    public String titleName = null;
    public String softUrl = null;
    public String configUrl = null;
    public String subDevSoftUrl = null;
    public String appOverrideUrl = null;
    public boolean isOhaControllerOn = true;
    /** Page index used internally. */
    public int pageId2 = -1;
    boolean isUiReady = false;

    /** Lock used to synchronize UI page load notifications. */
    Object captureLock = new Object();

    /** Progress value reported by Web view. */
    int progress = 0;

    public HomeListScrollWebView mainWebView = null;
    private HomeListScrollWebView bgWebView = null;
    private ImageView bgImageView = null;
    private RelativeLayout errorLayout = null;
    String currentUrl = "";
    private TextView titleText = null;
    private TextView reloadText = null;
    OhaWebViewCtrl webViewCtrl = null;
    OhaWebViewCtrl backupWebViewCtrl = null;
    boolean fromCache = false;
    int bodyWidth = 0;
    int bodyBottom = 0;
    String pendingUrl2 = "";
    AudioHelper audioHelper = null;
    boolean loadPending = false;
    Thread pollThread = null;
    private Semaphore ctrlWebViewSemaphore = null;
    String bgPageUrl = "";
    private PictureLoadListener bitmapCallback = new PictureLoadListener() {
        @Override
        public void onPictureReady(String picKey, String picName, Bitmap bitmap) {
        }
    };

    public interface LayoutListener {
        void onVisibilityChanged(boolean paramBoolean);

        void onScrollChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4);
    }

    public interface StatusListener {
        void onStatusChanged(int status);

        void onStatusReset(int status);
    }

    /** Binds the views and sets up the web view, its callbacks and its settings. */
    void setUpViews() {
        webContainer = (RelativeLayout) getView().findViewById(R.id.root_view_web);
        mainWebView = (HomeListScrollWebView) getView().findViewById(R.id.webView_ctrl);

        errorLayout = (RelativeLayout) getView().findViewById(R.id.rlErrorLayout);
        titleText = (TextView) getView().findViewById(R.id.tvweb_setting);
        reloadText = (TextView) getView().findViewById(R.id.tvweb_reload);
        this.titleText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((Home) context).startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 0);
            }
        });
        this.reloadText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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
            public void onWebLoadCancel() {
                callback.onLoadCancel();
                logMessage("Web_EVEN", "onWebLoadCancel(" + FragmentOhaWebCtrl.this.progress + ") ", true);
            }

            @Override
            @JavascriptInterface
            public void onWebFinish(String url) {
                if (OhaOptions.logEnabled)
                    Log.i("TENS", "FragmentOhaWebCtrl.OnWebFinish.ApiWebView(" + url + ")");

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
                                "FragmentOhaWebCtrl._WebViewController webvinish mohaLoadSemaphore.release()");

                    if (ctrlWebViewSemaphore != null) {
                        ctrlWebViewSemaphore.release();
                    }

                    synchronized (FragmentOhaWebCtrl.this.captureLock) {
                        AppLog.log("FragmentOhaWebCtrl _WebViewController runSubDevUrl webvinishsub " +
                                "subDevPlugLoadPage.notify cp4");
                        FragmentOhaWebCtrl.this.captureLock.notify();
                        AppLog.log("FragmentOhaWebCtrl _WebViewController runSubDevUrl " +
                                "subDevPlugLoadPage.notify cp5");
                    }

                    if (AppConfig.devReadyEnabled || (appOverrideUrl != null)) {
                        FragmentOhaWebCtrl.this.triggerDevReady();
                    }

                    FragmentOhaWebCtrl.this.checkOrientation();
                    FragmentOhaWebCtrl.this.updateRefreshEnabled();
                    AppLog.log("FragmentOhaWebCtrl _WebViewController web finish mstrTitleName:" + titleName);

                    if (fromCache || titleName == null || titleName.equals("") ||
                            titleName.equals("Title") || titleName.indexOf("OHA Controller") >= 0) {
                        handler.removeCallbacks(FragmentOhaWebCtrl.this.titleFetchTask);
                        handler.postDelayed(FragmentOhaWebCtrl.this.titleFetchTask, 3000);
                    }

                    boolean bIsMiniApp = SettingsStore.isMiniApp(softUrl);
                    AppLog.log("FragmentOhaWebCtrl.onWebFinish bIsMiniApp=" + bIsMiniApp);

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
                return onWebClick(false, cmd, part1, part2, part3);
            }

            @Override
            public void onMailto(String url) {
                Intent it = null;

                if ((url.indexOf("http://") == 0) || (url.indexOf("https://") == 0)) {
                    Uri uri = Uri.parse(url);
                    it = new Intent("android.intent.action.VIEW", uri);
                } else if (url.indexOf("mailto:") == 0) {
                    Uri uri = Uri.parse(url);
                    it = new Intent("android.intent.action.SENDTO", uri);
                } else {
                    return;
                }
                startActivity(it);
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
                AppLog.log("onShowFileChooser cp0 VacceptType\uff1a" + acceptType.toString());
                FragmentOhaWebCtrl.this.requestImagePermission(acceptType);
                AppLog.log("onShowFileChooser cp1");

                return true;
            }
        });
        mainWebView.requestFocus();
        mainWebView.requestFocusFromTouch();
    }
}
