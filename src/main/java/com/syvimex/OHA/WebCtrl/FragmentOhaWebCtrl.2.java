package com.syvimex.OHA.WebCtrl;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.ImageUtil;
import com.syvimex.OHA.utility.OhaMiniWebLoader;
import com.syvimex.home.AppConfig;
import com.syvimex.home.PageInfo;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.PictureLoadListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;

public class FragmentOhaWebCtrl extends android.support.v4.app.e implements 	SwipeRefreshLayout.j

{
    private Handler handler=null;

    Context context;

    private CaptureListener callback;

    public int pageId2 = -1;

    Object captureLock = new Object();
    Object lock=new Object();
    int progress=0;
    public HomeListScrollWebView mainWebView=null;

    private HomeListScrollWebView bgWebView=null;
    OhaWebViewCtrl webViewCtrl=null;
    int bodyWidth=0;

    public static FragmentOhaWebCtrl newInstance(Context context,PageInfo info, boolean isMgrWeb) {
	    FragmentOhaWebCtrl fragment = new FragmentOhaWebCtrl();
	    fragment.init(context,info, isMgrWeb	);
	    return fragment;
    }


    public static boolean containsTestUrl(String url)
    {
        // Matches the scheme anywhere in the string, not only as a prefix. A null url throws.
        if (url.indexOf("oha_test://")>=0)
            return true;
        if (url.indexOf("ohas_test://")>=0)
            return true;
        return false;
    }

    String targetPagePath2="";
    int bodyPercentX=20;
    // Captures the main web view; retries every 10 s until the page has fully loaded
    Runnable captureRunnable  = new Runnable()
    {
        @Override
        public void run() {

            AppLog.debug("FragmentOhaWebCtrl _ApiWebViewCapture ");

            // Capture wait passed to captureWebView: 400 by default, 300 in map mode, and 500 in
            // map mode on API 24 and later. Outside map mode the SDK level has no effect.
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
            // A capture is accepted only when all three hold: a bitmap came back, progress is
            // exactly 100, and the controller reports the page finished. Anything else falls
            // through to the 10 s retry.
            if (bitmap!=null && progress==100 && webViewCtrl.isPageFinished() )
            {
                if(AppConfig.verboseLogging) Log.i(AppConfig.logTag, "FragmentOhaWebCtrl  _ApiWebViewCapture bitmap = ok");
                // The callback fires only after the screenshot is saved. If the save returns
                // false, nothing is reposted, so no further capture runs for this attempt.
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

    boolean captureEnabled=true;
    Thread bgLoadThread = null;
    boolean bgLoaded=false;

    private Semaphore loadSemaphore = null;
    Runnable loadTimeoutRunnable  = new Runnable()
    {
        @Override
        public void run() {

            // Each firing adds one permit, so a thread blocked acquiring this semaphore can go on
            // even if the load never signals. Without a semaphore this does nothing.
            if (loadSemaphore!=null)
            {
                if(AppConfig.verboseLogging) Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg _timeOutR mohaLoadSemaphore.release()");
                loadSemaphore.release();
            }
        }
    };

    private Semaphore ctrlWebViewSemaphore = null;
    Runnable loadCtrlTimeoutRunnable  = new Runnable()
    {
        @Override
        public void run() {

            // Same timeout release as the background load, but for the control web view's
            // semaphore.
            if (ctrlWebViewSemaphore!=null)
            {
                if(AppConfig.verboseLogging) Log.i(AppConfig.logTag, "FragmentOhaWebCtrl.runSubDevUrlLoadLocal _timeOutCtrlWebViewLoad mohaLoadCtrlWebViewSemaphore.release()");
                ctrlWebViewSemaphore.release();
            }
        }
    };

    Runnable subUiTimeoutRunnable  = new Runnable()
    {
        @Override
        public void run() {

            synchronized (lock) {
                AppLog.debug("FragmentOhaWebCtrl _SubDevTimeOutR subUiDoneSync.notify cp3 ");

                // The caller must hold the lock's monitor, or notify throws
                // IllegalMonitorStateException. Only one thread waiting on lock is woken.
                lock.notify();
             }
        }
    };

    Runnable subDevPlugTimeoutRunnable  = new Runnable()
        {
            @Override
            public void run() {

                synchronized (captureLock) {

                    AppLog.debug("FragmentOhaWebCtrl _SubDevPlugTimeOutR subDevPlugLoadPage.notify cp3 ");
                    // Same rule as the sub-UI timeout: the monitor must be held, and only one
                    // waiter on captureLock is woken.
                    captureLock.notify();
                }
            }
        };

    boolean cacheEnabled = false;
    String currentUrl2 = "";
    Thread subLoadThread = null;
    boolean bgSuccess2 = false;
    boolean loadEnabled = true;
    String baseUrl = "";
    boolean destroyed2 = false;
    boolean cancelled = false;
    Thread workerThread = null;
    private Exception lastException = null;

    String bgPageUrl = "";
    OhaMiniWebLoader downloader = null;

    private PendingTask bgLoader=null;
    private Bitmap loadBackgroundBitmap(Context context, int pageId) {
        File dir = context.getFilesDir();
        // Example: pageId 7 reads <filesDir>/OhaPage_7/bg.png. decodeFile returns null if the file
        // is missing or can't be decoded.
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
        // createTempFile adds random characters after the prefix, so two calls in the same second
        // don't collide. If storageDir is null, the system temp directory is used.
        File image = File.createTempFile(
                imageFileName, ".jpg", storageDir
        );
        image.getAbsolutePath();
        return image;
    }



    private AlertDialog dialog = null;

    private OhaCommListener commListener = new OhaCommListener() {
        @Override
        public String onQuery(String text) {
            return null;
        }

        @Override
        public void onOpen() {}

        @Override
        public void onData(int id, byte[] data) {}

        @Override
        public String onDeviceQuery(int id, byte first, byte second, int value) {
            return null;
        }

        @Override
        public void onMessage(String text) {}

        @Override
        public void onClose() {}
    };

    private float alpha = 0;


    private Bitmap captureWebViewBitmap()
    {
        // Unlike the main capture, this waits zero.
        Bitmap bitmap = ImageUtil.captureWebView(bgWebView,0);
        return bitmap;
    }



    private PictureLoadListener bitmapCallback = new PictureLoadListener() {
        @Override
        public void onPictureReady(String imageUrl, String wwwPath, Bitmap bitmap)
        {

        }
    };

}
