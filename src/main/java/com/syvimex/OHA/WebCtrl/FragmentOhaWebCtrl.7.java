package com.syvimex.OHA.WebCtrl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.PictureLoadListener;

public class FragmentOhaWebCtrl extends android.support.v4.app.e implements SwipeRefreshLayout.j {
    OhaConfig config;
    Context context;
    private WindowManager windowManager;
    boolean isBackgroundLoading;
    private Handler handler = null;
    private boolean allowScrollEvents = false;
    private boolean defaultMargins = true;
    public String pageKey = null;
    public String softUrl = null;
    public String subDevSoftUrl = null;
    public String appOverrideUrl = null;
    public int deviceIndex = -1;
    public boolean hasNoTitle = false;
    public String extraArgs = "";
    public int pageId2 = -1;
    Object commandLock = new Object();
    private LoadResultListener pageStateListener = new LoadResultListener() {
        @Override
        public void onResult(boolean allowScroll, int page_id) {
        }
    };
    int progress = 0;
    public HomeListScrollWebView mainWebView = null;
    private ImageView imageView = null;
    private RelativeLayout errorLayout = null;
    private TextView titleText = null;
    OhaWebViewCtrl webViewCtrl = null;
    int bodyWidth = 0;
    ViewGroup.MarginLayoutParams currentMargins = null;
    boolean isLayoutReady = true;
    boolean active = true;
    Thread pollThread = null;
    boolean destroyed = false;
    String bgPageUrl = "";
    private AlertDialog dialog = null;
    private PictureLoadListener bitmapCallback = new PictureLoadListener() {
        @Override
        public void onPictureReady(String picUrl, String docid, Bitmap result) {
        }
    };

    public interface LayoutListener {
        void onVisibilityChanged(boolean active);

        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Each constructor sets only its own fields; the rest keep url null, silent false, flagged
     * false and index -1.
     */
    public abstract class BackgroundLoadTask implements Runnable {
        protected String url = null;
        protected boolean silent = false;
        protected boolean flagged = false;
        protected int index = -1;

        public BackgroundLoadTask(int i) {
            index = i;
        }

        public BackgroundLoadTask(String uri) {
            url = uri;
        }

        public BackgroundLoadTask(String url_, boolean b) {
            url = url_;
            silent = b;
        }

        public BackgroundLoadTask(boolean b) {
            silent = b;
        }

        public BackgroundLoadTask(boolean f, String url_) {
            url = url_;
            flagged = f;
        }
    }

    public void setDeviceId(int index) {
        AppLog.info("FragmentOhaWebCtrl.SetDevID =" + index);
        deviceIndex = index;
    }

    public void triggerDevReady(){
        sendDevReady(false);
    }

    public void sendDevReady(final boolean silent) {
        AppLog.info("SetDevReady start mDeviceId=" + deviceIndex + ";" + ((Home) context).homeManager.plugInDevId);
        // Nothing is sent while the plug-in device id is -1. If either id is unset the plug-in id
        // replaces deviceIndex; when both are set, deviceIndex is kept as it is.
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

        // Returns at once; the command goes out later on a new thread, so callers cannot see
        // whether it worked.
        Thread thread = new Thread(new BackgroundLoadTask(silent) {

            @Override
            public void run() {
                AppLog.info("SetDevReady cp4");
                try {
                    // Waits 800 ms before building the parameters, so they read the fields as they
                    // are at that point, not at call time.
                    Thread.sleep(800);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each entry starts with a one-letter prefix before its value, e.g. deviceIndex 3
                // gives "D3".
                String[] params = new String[5];
                params[0] = "D" + deviceIndex;                        // 第0个参数是 devid
                if (appOverrideUrl != null) {
                    params[1] = "S" + appOverrideUrl;
                } else {
                    params[1] = "S" + ((Home) context).homeManager.appUrl;
                }
                if (AppConfig.useSoftUrlParam) {
                    // pageKey must not be null here. When it does not start with "&", params[2]
                    // stays null.
                    if (pageKey.startsWith("&")) {
                        String url = softUrl;
                        if (subDevSoftUrl != null) url = subDevSoftUrl;
                        url = PopupUtil.getUrlFolder(url);
                        // Double quotes get a backslash, e.g. a/"b"/ becomes a/\"b\"/.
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
                // If either lookup throws, the empty defaults stay and the entries are just "S".
                try {

                    pollingHdlc = ((Home) context).homeManager.getPollingHdlc(deviceIndex);
                    pollingS232 = ((Home) context).homeManager.getPollingS232(deviceIndex);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                params[3] = "S" + pollingHdlc;
                params[4] = "S" + pollingS232;
                if (AppConfig.apiVersion2) {
                    // Replaces the S232 polling value, so it is never sent under apiVersion2.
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
                    // Set even when the command threw.
                    isBackgroundLoading = true;
                }

            }
        });

        thread.start();
    }

    void restoreLayoutMargins()
    {
        // handler and currentMargins must already be set; the view changes run later, when the
        // handler runs the posted task.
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
                // Sets the error layout's top margin to 0 and its bottom margin to its own height.
                layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.height);
                errorLayout.setLayoutParams(layoutParams);
                params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                // Built from plain margin params, so only size and margins carry over; any rule
                // from the web view's old RelativeLayout params is dropped.
                RelativeLayout.LayoutParams g = new RelativeLayout.LayoutParams(params);
                mainWebView.setLayoutParams(g);
            }
        });
    }

    @Override
    @SuppressLint("NewApi")
    public void Q(Bundle savedInstanceState) {
        super.Q(savedInstanceState);

        // Without a context the views are never set up.
        if (context == null) {
            if (AppConfig.verboseLogging)
                Log.e("_context null", "_context null " + "(fragmentohawebctrl)onActivityCreated");
            return;
        }
        Log.e("_context null", "!=" + "_context null " + "(fragmentohawebctrl)onActivityCreated");
        setupViews();
    }

    public void notifyUiNew() {
        // Runs only when hasNoTitle is true.
        if (!hasNoTitle) {
            return;
        }

        // Page scripts cannot run before the page has finished loading, so the call is dropped
        // rather than queued.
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
        if (!isLayoutReady) return;

        if (AppConfig.verboseLogging) {
            Log.d("", on ? "polling switch : SetPollingEnable = on " : "polling switch : SetPollingEnable = off");
        }
        // The default listener ignores this call until another one is assigned.
        pageStateListener.onResult(on, pageId2);
    }

    /**
     * 获取状态栏高度
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = y().getIdentifier("status_bar_height", "dimen", "android");
        // An identifier of 0 or less means the resource was not found, so the height stays 0.
        if (resourceId > 0) {
            result = y().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void setPollingEnable(boolean on) {
        if (AppConfig.verboseLogging)
            Log.d("", on ? "polling switch : SetPollingEnable = on " : "polling switch : SetPollingEnable = off");

        // After setPollingEnable(false), applyPolling does nothing until setPollingEnable(true) is
        // called.
        isLayoutReady = on;
        pageStateListener.onResult(on, pageId2);
    }
}
