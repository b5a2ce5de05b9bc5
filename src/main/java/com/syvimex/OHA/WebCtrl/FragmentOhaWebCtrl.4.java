package com.syvimex.OHA.WebCtrl;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.oha.happydoit.R;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.FileUtil;
import com.syvimex.OHA.utility.PendingTask;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.TimestampUtil;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.PictureLoadListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FragmentOhaWebCtrl extends android.support.v4.app.e implements SwipeRefreshLayout.j {
    private Handler handler = null;
    private boolean allowScrollEvents = false;
    private boolean defaultMargins = true;
    private boolean bodySizeReceived = false;
    private PageCallback2 callback;
    public String pageKey = null;
    public String softUrl = null;
    public int deviceIndex = -1;
    public int pageId2 = -1;
    Context context;
    boolean bgSwitch = false;
    ProgressBar progressBar;
    public HomeListScrollWebView mainWebView = null;
    private HomeListScrollWebView bgWebView = null;
    private ScrollWebView localWebView = null;
    private ImageView imageView = null;
    RelativeLayout webContainer;
    private RelativeLayout errorLayout = null;
    String currentUrl = "";
    OhaWebViewCtrl backupWebViewCtrl = null;
    int bodyTop = 0;
    int bodyWidth = 0;
    String pendingUrl2 = "";
    String pendingTitle = "";
    boolean burnPending = false;
    public String imageMimeType = "image/*";
    boolean destroyed = false;
    boolean bgLoaded = false;
    String bgPageUrl = "";
    PendingTask bgLoader = null;
    private AlertDialog dialog = null;
    private PictureLoadListener bitmapCallback = new PictureLoadListener() {
        @Override
        public void onPictureReady(String url, String tag, Bitmap b) {
        }
    };

    private void initWebView() {
        localWebView = (ScrollWebView) this.F().findViewById(R.id.uiWebViewX_gen);
        backupWebViewCtrl = new OhaWebViewCtrl(context, localWebView, this.F(), this.pageId2);
        backupWebViewCtrl.SetIsSaveCache(false);
        backupWebViewCtrl.setJsInterface(new JsInterface() {

            @Override
            public String query(String value) {
                return null;
            }

            @Override
            public void postMessage(String value) {
            }

            @Override
            public String requestValue(int poll, byte idx, byte val, int next) {
                // The poll argument is dropped here and the fragment's deviceIndex is passed
                // instead, so the page cannot pick the device; sendData below forwards poll
                // unchanged.
                return callback.requestValue(deviceIndex, idx, val, next);
            }

            @Override
            public void sendData(int poll, byte[] val) {
                callback.sendData(poll, val);
            }

            @Override
            public void notifyStateChanged() {
                webViewListener.notifyStateChanged();
            }

            @Override
            public void stopPolling() {
                Log.i(AppConfig.logTag, "ohaPollingIntf.runPolling(false);");
            }
        });
        backupWebViewCtrl.setonWebCtrl(new OhaWebViewCtrl.OnWebControlListener() {
            @Override
            public void onWebStart(String params) {
                if(AppConfig.verboseLogging) {
                    Log.d("webview", "_WebViewController_bg_gen web onWebStart:" + params);
                }
            }
            @Override
            public void onWebFinish(String params) {
                AppLog.info("FragmentOhaWebCtrl._WebViewController_bg_gen onWebControl.onWebFinish(" + params + ") start");
                // handler must be assigned before any page finishes loading, otherwise this post
                // throws.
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
            public void onWebClose(String params) {
            }
            @Override
            public void onWebError(String url,String error,boolean notfound) {
                logMessage("A_EX",error,notfound);
            }
            @Override
            public String onWebClick(int type,String url,String title,String postData) {
                if(AppConfig.verboseLogging) {
                    Log.i(OhaOptions.logTag, "bg gen FragmentOhaWebCtrl.onWebClick :" + postData);
                }
                return FragmentOhaWebCtrl.this.onWebClick(true,type,url,title,postData);
            }
            @Override
            public void onWebRefresh() {
            }
            @Override
            public void onWebStop() {
            }
        });
        backupWebViewCtrl
                .setonWebUrlLoading(new OhaWebViewCtrl.OnUrlLoadingListener() {

                    @Override
                    public void onReceivedError(WebView webView,
                                                int errorCode, String description, String failingUrl) {
                        AppLog.info("FragmentOhaWebCtrl._WebViewController_bg_gen onWebUrlLoading.onReceivedError start:" + failingUrl);
                        // The failed page is replaced with a blank page so the WebView's own error
                        // text does not show. The failing address is kept in currentUrl, and
                        // errorLayout must already be assigned before any load fails.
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
        // getDir creates the folder on demand, prefixed "app_", in the app's private storage.
        String dbPath = context.getDir("databases",
                Context.MODE_PRIVATE).getPath();

        localwebSettings.setDatabasePath(dbPath);
        localwebSettings.setSaveFormData(true);
        localwebSettings.setDomStorageEnabled(true);
        // Cached copies are used even when stale, so changed page content loads from the network
        // only when nothing is cached.
        localwebSettings
                .setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
        this.localWebView
                .setOnScrollChangedCallback(new LayoutListener() {
                    boolean tabVisible = true;

                    @Override
                    public void onScrollChanged(int l, int t, int ol, int ot) {
                        if (AppConfig.verboseLogging) {
                            Log.d(E(), String.format("We Scrolled etc...%d;%d,ol:%d,ot:%d", l, t, ol, ot));
                        }
                        // Scroll events are ignored until allowScrollEvents is set, so the view is
                        // neither hidden nor shown before then.
                        if (!allowScrollEvents) {
                            return;
                        }

                        int PAGE_PADDING_PX = 50;
                        // A jump of more than 50 px decides the direction. For example, ot=400 to
                        // t=330 (70 up) shows the view, ot=400 to t=460 (60 down) hides it, and
                        // moves of 50 px or less change nothing. Any position within the top 200
                        // px always shows it.
                        if (ot - t > PAGE_PADDING_PX || t < 200) {
                            // tabVisible starts true and is flipped only on transitions, so each
                            // animation runs once per change rather than on every scroll event.
                            if (tabVisible == false) {
                                if (AppConfig.verboseLogging) {
                                    Log.d(E(), String.format("We Scrolled SetTabViewStatus"));
                                }
                                PopupUtil.applyAnimation(mainWebView, PopupUtil.AnimationType.Alpha);
                                if (AppConfig.verboseLogging) {
                                    Log.d(E(), String.format("We Scrolled SetTabViewInVisible fragmentOhaWebCtrl. mwebView_ctrl.setVisibility 6"));
                                }
                                setApiWebViewVisibility(View.VISIBLE);
                                tabVisible = true;
                            }
                        } else if ((t - ot) > PAGE_PADDING_PX) {
                            if (tabVisible == true) {
                                if (AppConfig.verboseLogging) {
                                    Log.d(E(), String.format("We Scrolled SetTabViewInVisible"));
                                }
                                tabVisible = false;
                                if (AppConfig.verboseLogging) {
                                    Log.d(E(), String.format("We Scrolled SetTabViewInVisible fragmentOhaWebCtrl. mwebView_ctrl.setVisibility =false 2"));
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

                // The bar is shown on the first nonzero progress and hidden again at 100. A report
                // of 0 leaves its visibility as it was.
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
     * Each constructor fills a different field. (boolean, String) stores the flag in flagged,
     * while (String, boolean) stores it in silent, so argument order decides which field is set.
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

        public BackgroundLoadTask(int idx) {
            this.index = idx;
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

    /**
     * Promotes the page's "new" cache folder to the "current" one. When no new folder exists, the
     * current one is left untouched.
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
            // The current folder is deleted before the rename, because renameTo onto an existing
            // non-empty directory does not succeed.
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
     * Looks for the bg.png written by savePageScreenShot, in the plain OhaPage_<id> folder without
     * a cache-folder suffix.
     */
    private boolean hasPageBackground(Context context, int pageId) {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, "OhaPage_" + pageId + File.separator + "bg.png");
        return file.exists();
    }

    private void deleteRecursively(File page) {
        try {
            if (!page.exists()) {
                return;
            }
            if (page.isDirectory()) {
                // listFiles returns null when the directory cannot be read. The exception that
                // follows is caught below and leaves that directory in place.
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
     * Moves the current cache folder to the previous one, replacing any older previous folder.
     * Running this before updatePageCache keeps one generation back instead of discarding it.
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
        File filesDir = context.getFilesDir();
        // Same path that hasPageBackground checks. The OhaPage_<id> folder is not created here, so
        // when it is missing the write fails with a logged FileNotFoundException.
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
        // The whole snap folder is emptied first, so at most one timestamped snapshot remains. On
        // a write failure the folder stays empty and false is returned.
        FileUtil.deleteRecursive(new File(screenshotsFolder, SCREENSHOTS_FOLDER));

        //Saving the screenshot - start
        File scr = new File(screenshotsFolder, SCREENSHOTS_FOLDER
                + File.separator
                + TimestampUtil.getTimestamp()+"_snap.png");

        try {
            // This recreates the snap folder removed above, along with the OhaPage_<id> folder if
            // it is missing.
            scr.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(scr);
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

    private void setUiWebview(boolean enable) {
        if (mainWebView != null) {
            if (enable) {
                if (mainWebView.getVisibility() != View.VISIBLE) {
                    if (AppConfig.verboseLogging) {
                        Log.i(E(), "setUiWebview=" + bgLoaded);
                    }
                    // The main view is shown only when the background page has not loaded and no
                    // cached URL is flagged for softUrl. Otherwise it keeps its current
                    // visibility.
                    if(!(bgLoaded || SettingsStore.getUrlCacheSaveFlag(softUrl))){
                        setApiWebViewVisibility(View.VISIBLE);
                    }
                    // pageKey must be set before this runs, since a null pageKey throws here. The
                    // background view is hidden unless pageKey starts with "&".
                    if (pageKey.indexOf("&") != 0) {
                        bgWebView.setVisibility(View.INVISIBLE);
                    }
                }
                // Even when the main view was already visible, the background view stays hidden
                // until the body size has been received.
                if (pageKey.indexOf("&") != 0) {
                    if (!bodySizeReceived) {
                        bgWebView.setVisibility(View.INVISIBLE);
                    }
                }
                if (OhaOptions.cacheEnabled) {
                    setPollingEnable(true);
                }
                PopupUtil.dismissProgress();
            } else {
                defaultMargins = true;
                AppLog.info("FragmentOhaWebCtrl.setUiWebview -1");
                setDeviceId(-1);
                // A pending background load is cancelled and the method returns early, so polling
                // stays enabled in that case. The device id is already reset to -1 before this
                // check.
                if (bgLoader != null && bgLoader.isPending()) {
                    bgLoader.cancelTask();
                    return;
                }
                setPollingEnable(false);

            }
        }
    }

    public void restoreWebView() {
        if (AppConfig.restoreEnabled) {
            // The view is re-added only once per switch. bgSwitch is cleared first, since adding a
            // view that already has a parent throws IllegalStateException. context must be a Home
            // here.
            if (((Home) this.context).overlayLayout != null && bgSwitch && ((Home) this.context).homeManager.currentPageId == pageId2) {
                bgSwitch = false;
                AppLog.info("fragmentohawebctrl." + "ReSetWebView ChangeTopWebView");
                webContainer.addView(mainWebView);
            }
        }
    }

    private void showBgScreenShot() {
        AppLog.info("showBgScreenShot start");
        // The image is set inside the posted runnable, so the "end" log line is written before the
        // bitmap is actually shown.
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
        // The MIME type is stored before the permission check, so it is set on every path,
        // including when the chooser is not opened now.
        imageMimeType = mime;
        // Below Android M, or with the camera permission already granted, the chooser opens at
        // once. When a rationale should be shown, nothing is requested and no chooser opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale((Home) context,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions((Home) context,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // Camera permission has been granted
            openImageChooser(mime);
        }
    }

    private void showToast(String text) {
        // The String constructor is reused only to carry the toast text in url. The toast is
        // posted through handler rather than shown directly.
        handler.post(new BackgroundLoadTask(text) {
            @Override
            public void run() {
                Toast.makeText(context, url, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * l and t are the new scroll offsets, oldl and oldt the previous ones.
     */
    public interface LayoutListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onVisibilityChanged(boolean visible);
    }

    public interface PageCallback {


        void onPageIndex(int index);

        void onPageCount(int pageCount);

    }
}
