package com.syvimex.OHA.WebCtrl;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.ImageUtil;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.OHA.utility.PendingTask;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.home.Home;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.PictureLoadListener;

public class FragmentOhaWebCtrl extends android.support.v4.app.e implements SwipeRefreshLayout.j {
    private Handler handler = null;
    public boolean isOhaControllerOn = true;
    public boolean bgEnabled = true;

    public String softUrl = null;

    private CaptureListener callback;

    public String appIcon = null;

    public int deviceIndex = -1;
    public int pageId = -1;
    public int pageId2 = -1;
    private WindowManager windowManager;
    public boolean isTimedOut = false;
    public boolean isFinished = false;
    boolean isUiReady = false;

    public HomeListScrollWebView mainWebView = null;
    private HomeListScrollWebView bgWebView = null;

    private ImageView mImageView = null;
    private TextView mTextView = null;

    OhaWebViewCtrl webViewCtrl = null;
    ViewGroup.MarginLayoutParams webViewMargins;
    OhaWebViewCtrl bgWebCtrl = null;

    boolean autoBgMode = false;

    boolean isInitLoadFailed;
    Context context;
    OhaConfig config;
    boolean resetPending = false;
    double lastScale = -1.0;
    boolean bgLoaded = false;

    PendingTask bgLoader = null;
    private AlertDialog dialog = null;

    public void updateUrl(final boolean bIsFormBackground, final String strNewUrlP) {
        AppLog.log("FragmentOhaWebCtrl updateUrl strNewUrl cp0 :_bIsFormBackground=" + bIsFormBackground);
        // The work is posted to the handler; the URL and the background flag travel in the task's
        // fields.
        handler.post(new BackgroundLoadTask(strNewUrlP, bIsFormBackground) {
            @Override
            public void run() {
                String strNewUrl = url;
                final boolean bIsFormBackground = silent;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                restoreLayoutMargins();
                // While the background view is visible, or the call comes from the background, its
                // current URL is used instead of the argument.
                if (bgWebView != null
                        && bgWebView.getVisibility() == View.VISIBLE
                        || bIsFormBackground) {
                    strNewUrl = bgWebView.getUrl();
                }

                AppLog.log("FragmentOhaWebCtrl updateUrl strNewUrl cp1 :" + strNewUrl + ";mstrSoftUrl=" + softUrl);
                // With no URL from either source, the app URL is used and the case is logged.
                if (strNewUrl == null) {
                    strNewUrl = softUrl;
                    logMessage("A_EX", "updateUrl:strNewUrl=null,mstrSoftUrl=" + softUrl, false);
                }

                // "OHA Platform DM" is a marker for the built-in DM page; onUrlChanged and
                // onFinished turn it, and an empty string, back into an asset DM.html URL.
                String strOldUrl = "OHA Platform DM";
                // A mini-app with a background URL flag keeps softUrl as the old URL, and any
                // asset page it reports becomes the DM marker.
                if (SettingsStore.getMiniAppBgUrlFlag(softUrl).length() > 0) {
                    strOldUrl = softUrl;
                    if (strNewUrl.indexOf("file:///android_asset") == 0) {
                        strNewUrl = "OHA Platform DM";
                    }
                } else if (strNewUrl.indexOf("file:///android_asset") == 0 &&
                        strNewUrl.indexOf("file:///android_asset/html/error_page/default") != 0) {
                    strNewUrl = "OHA Platform DM";
                } else if (softUrl.indexOf("api://bg/DM.html") != 0) {
                    if (strNewUrl.indexOf("file:///android_asset/html/error_page/default") == 0) {
                        strNewUrl = softUrl; //出错时修正URL
                        strOldUrl = strNewUrl;
                    } else {
                        strOldUrl = softUrl;
                    }
                }
                // The loader is created only on the first call and reused afterwards; later calls
                // pass their URLs through update() instead.
                if (bgLoader == null) {
                    bgLoader = new PendingTask(context, pageId2, strOldUrl, strNewUrl);
                }
                bgLoader.pageKey = pageKey;
                ((Home) context).homeManager.devState.pageIndex = pageId;
                AppLog.log("FragmentOhaWebCtrl updateUrl strOldUrl cp2 :" + strOldUrl);
                bgLoader.update(strNewUrl, pageKey, strOldUrl);
                // Returning here, before setListener, leaves the listener from the previous call
                // in place while the loader is still busy.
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
                            strUrlWebView = NetLoader.getWebLoadUrlLastSlash(strUrlWebView);
                            String strNewUrlTemp = NetLoader.getWebLoadUrlLastSlash(newSoftUrl);
                            AppLog.log("SetBgReload urlWebView=" + strUrlWebView + ";urlBurSet=" + strNewUrlTemp);
                            // When the main view already shows a page in the same folder, the new
                            // URL is loaded through the network on a worker thread instead of
                            // reloading the background view, and the method returns early.
                            if (strUrlWebView.indexOf(strNewUrlTemp) == 0) {
                                new Thread(new BackgroundLoadTask(strNewUrlTemp){
                                    @Override
                                    public void run() {
                                        try {
                                            runUrlLoadNetwork(NetLoader.appendSlashIfNoFile(url));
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
                        // Only silent finishes are handled; others leave the page state untouched.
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
                        if (_urlStr.indexOf("OHA Platform DM") == 0 ||
                                _urlStr.equals("")) {
                            bIsDm = true;
                        }
                        sendDevOff();
                        String strPageUrl = _urlStr;
                        // Asset pages, the api DM page and the DM marker all switch to controller
                        // mode, and the page URL reported to the picture callback becomes empty.
                        if (_urlStr.indexOf("file:///android_asset") == 0 ||
                                _urlStr.indexOf("api://bg/DM.html") == 0 ||
                                bIsDm) {
                            bgEnabled = true;
                            isOhaControllerOn = true;
                            strTitle = pendingUrl;
                            String strBgUrl;
                            if (OhaOptions.debugMode && pageKey.contains("oMass")) {
                                strBgUrl = "file:///android_asset/ohaApi/oMass/" + "bg/DM.html";
                                strBgUrl = "file:///android_asset/ohaApi/" + "bg/OHA_Controller/DM.html";
                                String strTestUrl = strBgUrl.replace("file:///android_asset/", "");
                                // The OHA_Controller folder is dropped when its asset is absent,
                                // giving ohaApi/bg/DM.html.
                                if (!PopupUtil.assetExists(context, strTestUrl)) {
                                    strBgUrl = strBgUrl.replace("/OHA_Controller", "");
                                }
                            } else {
                                strBgUrl = "file:///android_asset/ohaApi/" + pageKey.substring(1) + "/bg/DM.html";
                            }
                            String strOldUrl = bgWebView.getUrl();
                            if (bgWebView != null && strOldUrl != null) {
                                // The background DM page is loaded only when the view is not
                                // already showing it, so a repeat finish does not reload it.
                                if (strOldUrl.indexOf(strBgUrl) == -1) {
                                    bgLoaded = false;
                                    bgWebView.loadUrl(strBgUrl);
                                }
                            }
                            strPageUrl = "";
                        }
                        bitmapCallback.onPictureReady(strPageUrl, strTitle, null);
                        boolean bIsHandling = ((Home) context).homeManager.devState.isHandling;
                        String strFormerUrl = bgWebView.getUrl();
                        if (bgLoaded) {
                            bgWebCtrl.CurrentUrl = "";
                            bgLoaded = false;
                        }
                        // The background view reloads the finished URL when it shows some other
                        // non-DM page, or whenever the device is handling.
                        if ((strFormerUrl != null && bIsDm == false
                                && _urlStr.indexOf(strFormerUrl) == -1)
                                || bIsHandling) {
                            autoBgMode = true;
                            pendingUrl = "";
                            if (bgLoaded) {
                                bgWebCtrl.SetIsSaveCache(true);
                            }
                            AppLog.log("FragmentOhaWebCtrl updateUrl cp0.0" + _urlStr);
                            bgWebView.loadUrl(_urlStr);
                            AppLog.log("FragmentOhaWebCtrl updateUrl cp0" + _urlStr);
                        }
                        if (bIsHandling) {
                            new Thread(new BackgroundLoadTask(strFormerUrl) {
                                @Override
                                public void run() {
                                    // Each argument carries a type prefix, e.g. deviceIndex 3
                                    // gives "D3", and text values start with "S".
                                    String[] strParams = new String[5]; //OHA_DevReady 参数
                                    strParams[0] = "D" + deviceIndex;
                                    strParams[1] = "S" + pageKey;
                                    strParams[2] = "S" + url;
                                    // The URL folder replaces the URL only for page keys starting
                                    // with "&"; other keys keep the plain URL.
                                    if (com.syvimex.home.AppConfig.useUrlFolder) {
                                        if (pageKey.startsWith("&")) {
                                            strParams[2] = "S" + PopupUtil.getUrlFolder(url).replace("\"", "\\\"");
                                        }
                                    } else {
                                        // Double quotes in the config JSON are escaped with a
                                        // backslash before it is passed as an argument.
                                        strParams[2] = "S" + config.jsonString.replace("\"", "\\\"");
                                    }
                                    strParams[3] = "S" + ((Home) context).homeManager.getDeviceName(deviceIndex);
                                    strParams[4] = "S" + ((Home) context).homeManager.getDeviceVersion(deviceIndex);
                                    // This setting overrides the version reported by the device.
                                    if (com.syvimex.home.AppConfig.forceVersion2) {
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

    void logMessage(String strTag, String strInfo, boolean bIsSavetoDB) {
        // Every log line is prefixed with both page ids, e.g. "PageIndex(2),OhaId(5):".
        callback.onLog(strTag, "PageIndex(" + pageId + "),OhaId(" + pageId2 + "):" + strInfo, bIsSavetoDB);
    }

    private PictureLoadListener bitmapCallback = new PictureLoadListener() {
        @Override
        public void onPictureReady(String strHtml, String strTitle, Bitmap bmp) {

        }
    };

    public String pageKey = null;
    public String pendingUrl = null;

    /**
     * Carries values into anonymous runnables; each constructor sets only its own fields, so the
     * rest keep null, false or -1.
     */
    public abstract class BackgroundLoadTask implements Runnable {
        protected String url = null;
        protected boolean silent = false;
        protected boolean iconOrgImage = false;
        protected int index = -1;

        public BackgroundLoadTask(String url) {
            this.url = url;
        }

        public BackgroundLoadTask(int index) {
            this.index = index;
        }

        public BackgroundLoadTask(boolean silent) {
            this.silent = silent;
        }

        public BackgroundLoadTask(String url, boolean silent) {
            this.url = url;
            this.silent = silent;
        }

        public BackgroundLoadTask(boolean iconOrgImage, String url) {
            this.url = url;
            this.iconOrgImage = iconOrgImage;
        }
    }

    private abstract class CommandTask implements Runnable {
        protected String url = null;
        protected String[] args = null;

        public CommandTask(String url, String[] args) {
            this.url = url;
            this.args = args;
        }
    }

    public void resetData(final String newPageKey, final String url) {
        softUrl = url; //设置新App URL
        // The snapshot is taken only for page keys starting with "&", 2000 ms after the reset.
        if (bgWebView != null && pageKey.indexOf("&") == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String strUrl = bgWebView.getUrl();
                    if (strUrl != null) {
                        appIcon = strUrl;
                    }
                    if (com.syvimex.home.AppConfig.delayedSnapshot) {
                        boolean bIsMiniApp = SettingsStore.isMiniApp(softUrl);
                        AppLog.log("FragmentOhaWebCtrl.ResetData bIsMiniApp=" + bIsMiniApp);
                        if (bIsMiniApp) {
                            String strPath = getSnapshotPath(pageId2);
                            // An existing snapshot for this page is kept, and no new capture is
                            // scheduled.
                            if (strPath != null) {
                                return;
                            }
                            // Removing before posting leaves at most one capture pending, so
                            // repeated resets only delay it by another 3000 ms.
                            handler.removeCallbacks(captureRunnable);
                            handler.postDelayed(captureRunnable, 3000);
                        } else {
                            handler.removeCallbacks(bgCaptureRunnable);
                            handler.postDelayed(bgCaptureRunnable, 3000);
                        }
                    } else {
                        Bitmap bitmap = ImageUtil.captureWebView(bgWebView, 300);
                        if (bitmap != null) {
                            saveWebPageScreenShot(context, pageId2, bitmap);
                            callback.onPageCaptured(pageId2, bitmap);
                        }
                    }
                }
            }, 2000);

            // The finished state of the page is reset only on the snapshot path, while ResetPage
            // below always runs.
            webViewCtrl.ResetPageFinished();
        }
        isFinished = true;
        isTimedOut = false;
        webViewCtrl.ResetPage();
    }

}
