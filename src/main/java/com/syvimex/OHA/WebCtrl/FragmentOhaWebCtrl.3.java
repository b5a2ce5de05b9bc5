package com.syvimex.OHA.WebCtrl;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.MultiSwipeRefreshLayout;
import com.syvimex.OHA.utility.PendingTask;
import com.syvimex.home.AppConfig;
import com.syvimex.home.FloatWindowManager;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.WebCaptureListener;
import java.util.concurrent.Semaphore;

public class FragmentOhaWebCtrl extends android.support.v4.app.e  implements SwipeRefreshLayout.j{

    Context context;
    ProgressBar progressBar;
    boolean isDestroyed;
    private PageCallback2 callback;
    boolean isInitLoadFailed;
    MultiSwipeRefreshLayout swipeRefresh=null;
    private Handler handler = null;
    private boolean allowScrollEvents = false;

    public String pendingUrl = null;
    public String appIcon = null;
    public boolean isOhaControllerOn = true;
    public boolean bgEnabled=true;
    public int deviceIndex = -1;
    public int pageId2 = -1;
    private Object bgSyncLock = new Object();
    private boolean isResumed = false;
    Object commandLock = new Object();
    Thread bgThread = null;

    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.info("fragmentohawebctrl _timeOutLoadBgPage");
            finishPageRefresh();
        }
    };
    int bgProgress = 0;

    public HomeListScrollWebView mainWebView = null;

    private HomeListScrollWebView bgWebView = null;

    private ScrollWebView localWebView = null;

    private ImageView imageView = null;
    private RelativeLayout errorLayout = null;

    String currentUrl = "";
    OhaWebViewCtrl webViewCtrl = null;
    OhaWebViewCtrl bgWebCtrl = null;
    OhaWebViewCtrl backupWebViewCtrl = null;
    boolean fromCache = false;
    boolean autoBgMode = false;

    int bodyWidth = 0;
    String pendingUrl2 = "";
    int bodyPercentY = 15;

    boolean scrollLocked = false;
    int resizeViewCount = 0;
    boolean active = true;

    private Semaphore loadSemaphore = null;
    boolean bgLoaded = false;
    String bgPageUrl = "";

    PendingTask bgLoader = null;

    private WebCaptureListener captureListener = new WebCaptureListener() {
        @Override
        public void onCaptured(String name, String path, Bitmap bitmap) {
        }
    };

    public interface LayoutListener {
        public void onVisibilityChanged(boolean shown);
        public void onScrollChanged(int x, int y, int oldX, int oldY);
    }

    public interface PageCallback {
        public void onPageIndex(int pageIndex);
        public void onPageCount(int cnt);
    }

    private abstract class ParamRunnable implements Runnable {
        protected String name = null;
        protected String[] params = null;

        public ParamRunnable(String name, String[] params) {
            this.name = name;
            this.params = params;
        }
    }

    private void initBgWebView() {
        bgWebView = (HomeListScrollWebView)F().findViewById(com.oha.happydoit.R.id.uiWebViewX);


        imageView = (ImageView)F().findViewById(com.oha.happydoit.R.id.bgMaskImg);


        bgWebCtrl = new OhaWebViewCtrl( context,bgWebView,F(),pageId2);
        bgWebCtrl.SetIsSaveCache(false);
        bgWebCtrl.setJsInterface(new OhaWebInterface() {
            @Override
            public String onQuery(String url) {
                return null;
            }

            @Override
            public void onEvent() {
                ohaJsInterface.onEvent();
            }

            @Override
            public void onSaveData(int nodeId, byte[] buf) {
                callback.onSaveData(nodeId, buf);
            }

            @Override
            public String buildCommand(int nodeId, byte deviceIndex, byte sensorIndex, int funcCmd) {
                return callback.buildCommand(FragmentOhaWebCtrl.this.deviceIndex, deviceIndex, sensorIndex, funcCmd);
            }

            @Override
            public void onUrl(String url) {
            }

            @Override
            public void onPollingStop() {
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
                callback.onSubtitleChanged(pageId2, url);
                AppLog.debug("RunDevReadyBg by load finish" + url.indexOf("file:///android_asset/html/error_page/default") + "," + bgWebCtrl.isPageFinished() + "," + autoBgMode);
                if (url.indexOf("file:///android_asset/html/error_page/default") == -1 && (bgWebCtrl.isPageFinished() || autoBgMode))
                {

                    AppLog.debug("RunDevReadyBg by load finish cp2");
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
                    if (fromCache || appIcon == null || appIcon.equals("null"))
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String mUrl = bgWebView.getUrl();
                                if (mUrl != null)
                                    appIcon = mUrl;
                            }
                        });
                    }
                    AppLog.debug("RunDevReadyBg by load finish cp3 mbIsNewAddPage=" + fromCache);
                    if (fromCache || pendingUrl == null || pendingUrl.equals("")) {
                        handler.removeCallbacks(bgTitleTask);
                        handler.postDelayed(bgTitleTask, 3000);
                    }
                    autoBgMode = false;
                    if (AppConfig.verboseLogging)
                    Log.d("", "RunDevReadyBg by load finish");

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
                if (bgLoader != null && url.indexOf("file:///android_asset/html/error_page/default") != 0 && !(((Home)context).homeManager.state.flag)) {
                    bgLoader.handleUrl(url);
                }
                if (AppConfig.verboseLogging)
                Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webvinish");
                if (bgWebCtrl.isPageFinished()) {
                    if (AppConfig.verboseLogging)
                    Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webvinish mohaLoadSemaphore.release()");
                    if (loadSemaphore != null) {
                        loadSemaphore.release();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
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

                if (bgProgress == 100) {
                    handler.removeCallbacks(timeoutRunnable);
                    handler.postDelayed(timeoutRunnable, 2000);
                }
                AppLog.debug("FragmentOhaWebCtrl._WebViewController_bg onWebControl.onWebFinish("+url+") end");
                logMessage("BUS", "onWebFinish(" +
                        bgProgress +") Url = " + url, true);

                if(AppConfig.floatWindowEnabled && FloatWindowManager.floatWindow!=null) {
                    ((ViewGroup)F()).removeView(bgWebView);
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
                e1(intent);
            }
        });
        bgWebCtrl.setonWebUrlLoading(new OhaWebViewCtrl.OnUrlLoadingListener() {

            @Override
            public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
                AppLog.debug("FragmentOhaWebCtrl._WebViewController_bg onWebUrlLoading.onReceivedError start:" + failingUrl);
                logMessage("BUS", "onReceivedError(" +
                        bgProgress + ") ", true);
                view.loadUrl("about:blank");
                if (AppConfig.useLocalWeb && localWebView.getVisibility() == View.VISIBLE)
                    return;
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

        String dir = context.getDir("databases", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(dir);
        webSettings.setSaveFormData(true);

        webSettings.setDomStorageEnabled(true);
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
                Log.d(E(), String.format("Web onScroll cp0 etc...%d;%d,ol:%d,ot:%d", x, y, oldX, oldY));
                }
                if (!allowScrollEvents && mainWebView.getVisibility() == View.VISIBLE)
                    return;
                if (bgWebView.getUrl().indexOf("file:///android_asset/ohaApi/bg") == 0) {
                    swipeRefresh.setEnabled(false);
                    return;
                }
                if (AppConfig.verboseLogging)
                Log.d("onScroll", String.format("onScroll cp1:%d,%d,%d,%d,%d,%d", bgWebView.getContentHeight(), x, y, oldX, oldY,
                        bgWebView.getHeight()));
                float _y = bgWebView.getContentHeight() * context.getResources().getDisplayMetrics().density - bgWebView.getHeight();
                if (AppConfig.verboseLogging)
                Log.d("onScroll", String.format("onScroll cp2:%f,%d,%d,%d,%d,%d", _y, x, y, oldX, oldY,
                        bgWebView.getHeight()));

                bgWebView.fixedScroll = Math.abs(y - _y) <= 5f;

                if ( AppConfig.verboseLogging)
                Log.d("onScroll", String.format("onScroll cp3:%f,%d", bgWebView.getY(), bgWebView.getBottom()));

                setSwipeLayoutStatus2(y, 0);

                long _now = System.currentTimeMillis();
                long _gapTime = _now - lastScrollTime;

                if ( AppConfig.verboseLogging)
                Log.d("onScroll", String.format("onScroll cp4:%d,%d,%d,%d,%d", oldY, y, oldY  - y, y - oldY, _gapTime));
                int upDistance = oldY - y;
                if (upDistance <= 10 && y >= 10 || _gapTime <= 50){
                    // scrolled down far enough: hide the action bar
                    int downDistance = y - oldY;
                    if (downDistance > 10 && _gapTime > 50) {
                        oldTop = downDistance;
                        lastScrollTime = _now;
                        if (AppConfig.verboseLogging)
                        Log.d(E(), String.format("Web onScroll cp8 SetTabView View.GONE (t - oldt)=" + oldTop + "GapTime=" + _gapTime));
                        ((Home)context).setShowActionBar(View.GONE);
                        if (AppConfig.verboseLogging)
                        Log.d(E(), String.format("Web onScroll SetTabViewInVisible bIsDisplay=" + isDisplayed));

                        if (bgEnabled && !bgLoaded) {
                            setApiWebViewVisibility(View.GONE);
                            if ( AppConfig.verboseLogging)
                            Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.bgWebView.onScroll mwebView_ctrl.setVisibility(View.GONE); ");
                            onPageStage(1);
                        }
                        isDisplayed = false;
                    }
                } else {
                    if (scrollLocked)
                        return;
                    // scrolled up: show the action bar again
                    oldTop = upDistance;
                    lastScrollTime = _now;
                    if (AppConfig.verboseLogging) {
                    Log.d(E(), String.format("Web onScroll cp5 SetTabView = VISIBLE (oldt-t) " + upDistance) + ";judge2=" + (Math.abs(upDistance) - oldTop) + "GapTime=" + _gapTime);
                    Log.d(E(), String.format("Web onScroll cp6 SetShowActionBar View.VISIBLE"));
                    }
                    ((Home)context).setShowActionBar(View.VISIBLE);
                    if (AppConfig.verboseLogging)
                    Log.d(E(), String.format("Web onScroll cp7 SetTabViewStatus"));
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
                String VacceptType = params.getAcceptTypes()[0];
                AppLog.debug("onShowFileChooser cp0 VacceptType："+VacceptType);
                requestImagePermission(VacceptType);
                return true;
            }
        });

        bgWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (AppConfig.verboseLogging)
                showToast("bgWebView : intent startactivity url= " + url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                e1(intent);
            }
        });

        if(AppConfig.floatWindowEnabled && FloatWindowManager.floatWindow!=null) {
            FloatWindowManager.floatWindow.setContent(bgWebView);
        }

    }
}
