package com.syvimex.OHA.WebCtrl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.oha.happydoit.R;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.MultiSwipeRefreshLayout;
import com.syvimex.home.Config;
import com.syvimex.home.Home;
import com.syvimex.home.SettingsStore;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.PictureLoadListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts a main and a background web view with pull-to-refresh, timed background captures, and the
 * camera or file chooser for uploads.
 */
public class FragmentOhaWebCtrl extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener {

    OhaConfig config;
    Context context;

    RelativeLayout webContainer;

    ViewGroup.MarginLayoutParams marginParams;

    MultiSwipeRefreshLayout swipeRefresh = null;

    private Handler handler = null;

    private boolean pageLoading = false;
    private boolean allowScrollEvents = false;
    private boolean pageLoaded = false;
    private boolean firstLoad = true;

    public boolean bgEnabled = true;

    public int pageId2 = -1;

    Object lock = new Object();
    Thread bgThread = null;

    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.warn("fragmentohawebctrl _timeOutLoadBgPage");
            finishPageRefresh();
        }
    };

    public HomeListScrollWebView mainWebView = null;
    private HomeListScrollWebView bgWebView = null;
    private ImageView imageView = null;

    OhaWebViewCtrl webViewCtrl = null;
    OhaWebViewCtrl bgWebCtrl = null;

    String pendingUrl2 = "";

    AppTimer audioHelper = null;

    public String acceptType = "image/*";

    boolean active = true;

    Thread pollThread = null;

    boolean destroyed = false;
    boolean bgLoaded = false;
    boolean cacheEnabled = false;

    private PictureLoadListener pictureLoadListener = new PictureLoadListener() {
        @Override
        public void onPictureLoaded(String url, String name, Bitmap bitmap) {}
    };


    public void scheduleBgReload(){

        if(!Config.bgReloadEnabled) return;
        if(bgWebCtrl==null) return;
        if(bgWebView ==null) return;
        if(active) {
            handler.removeCallbacks(bgCaptureTask);
            // Removing before posting debounces: many calls leave one capture, 10 s after the last
            // call.
            handler.postDelayed(bgCaptureTask, 10000);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // A null context is flagged as a UI init failure, but the layout is still inflated.
        if (context == null) {
            Log.e("_context null", "_context null (fragmentohawebctrl)onCreateView");
            SettingsStore.setInitUiFailed(true);
        }
        else {
            if(Config.verboseLogging)Log.i("_context null", "!=_context null (fragmentohawebctrl)onCreateView");
        }

        View myFragmentView = inflater.inflate(R.layout.view_web_oha,container,false);

        return myFragmentView;
    }


    public void handleAppResume() {

        if (context == null) {
            if(Config.verboseLogging)Log.e("_context null", "_context null (fragmentohawebctrl)onAppResume");
            return;
        }
        if(Config.verboseLogging)Log.i("_context null", "!=null _context null (fragmentohawebctrl)onAppResume");

        if (bgWebView == null) return;

        if (Config.bgReloadEnabled ) {
            if (bgWebCtrl != null) {
                if (active) {
                    // On resume a pending capture is cancelled and the snapshot image is hidden.
                    handler.removeCallbacks(bgCaptureTask);
                    imageView.setVisibility(View.GONE);
                }
            }
        }

    }


    @Override
    public void onRefresh() {

            AppLog.debug("onRefresh start");
            // While scroll events are off and the main view is showing, pull-to-refresh reloads
            // the main page and leaves the background view alone.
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
            // Removing first means repeated refreshes restart the 30 s window instead of stacking
            // timeouts.
            handler.postDelayed(timeoutRunnable, 30000);

            // local asset pages are reloaded directly
            if(url.indexOf("file:///android_asset")==0) {
                bgWebView.reload();
                return;
            }

            AppLog.debug("onRefresh:mbIsoha_controller_on_mini="+bgEnabled+";mbIsBgWebViewNeedSupOHAAPI="+ bgLoaded);

            // A loaded background page with bgEnabled off is fetched again as a mini app;
            // everything else is reloaded from its current url.
            if (bgEnabled ==false && bgLoaded) {
                downloadMiniAppBg(); }
            else {
                loadUrl("", url, true);
            }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without a context the fragment was never set up, so nothing below is touched.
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

        // When kept alive, only the pending callbacks are cancelled; the web views and threads are
        // left running.
        if (Config.keepAliveOnDestroy) return;

        // The cached page is dropped only if the main page never finished and caching is on. For
        // example, pageId2 = 7 gives filesDir/OhaPage_7, and the default -1 gives OhaPage_-1.
        if (webViewCtrl.isPageFinished()) {
        } else {
            if (cacheEnabled) {
                String ohaTmpName = "OhaPage_" + pageId2;
                String path2 = context.getFilesDir() + File.separator + ohaTmpName;
                File file2 = new File(path2);
                if (file2.exists()) {
                    deleteRecursively(file2);
                }
                if (Config.verboseLogging)
                    Log.i(Config.logTag, "ragmentOhaWebCtrl._FragmentOhaWebCtrl. Destroy remove cache:" + path2);
                // Clears the stored option for this url so the removed cache is not used again.
                SettingsStore.setOhaCtrlOption(config.url, "");
            }
        }

        AppLog.debug("FragmentOhAwebctrl.onDestroy");

        if (Config.timerEnabledA || Config.timerEnabledB) {
            audioHelper.onDestroy();
        }

        webViewCtrl.onStopLoading();
        bgWebCtrl.onStopLoading();

        mainWebView.destroy();
        bgWebView.destroy();
        destroyed = true;
        // Only live threads are interrupted; a finished or missing thread is skipped.
        if (pollThread != null && pollThread.isAlive()) {
            pollThread.interrupt();
        }
        if (bgThread != null && bgThread.isAlive()) {
            bgThread.interrupt();
        }
        System.gc();

    }


    public void finishPageRefresh(){

        if(Config.verboseLogging)Log.d("webview", "_WebViewController onPageRefreshDone cp1");

        if (swipeRefresh != null) {
            // Posted through the handler so the spinner is changed on the handler's thread, since
            // the timeout also calls this.
            handler.post(new Runnable(){
                @Override
                public void run(){
                    if(Config.verboseLogging)Log.d("webview", "_WebViewController onPageRefreshDone cp2");
                    swipeRefresh.setRefreshing(false);
                }
            });
        }

    }


    public void openImageChooser(String accept){

        // start image chooser with both camera and files contained.

        // Create a new folder if there is no folder called OHA
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "OHA");
        if (!dir.exists())
            dir.mkdirs();

        // The name is fixed as IMG_.jpg, so each capture on the fallback path overwrites the
        // previous picture.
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

        // An accept value holding both "video" and "image" gets the video capture intent but still
        // receives EXTRA_OUTPUT below.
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

            // Each camera app gets its own explicit intent so it shows as a separate entry in the
            // chooser.
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.name));

            intent.setPackage(packageName);

            if (accept.indexOf("image") >= 0) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        ((Home)context).cameraImageUri);
            } else {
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
        // The camera intents are listed ahead of the file picker in the same chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                allIntents.toArray(new Parcelable[]{}));

        // The picked or captured result comes back through onActivityResult with request code 3.
        startActivityForResult(chooserIntent, 3);

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (Config.verboseLogging) Log.d(getTag(), "webviw ctrl : onDestroyView");
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        // Wakes one thread blocked in lock.wait() so it does not stay parked after the fragment
        // detaches; notify() releases only a single waiter.
        synchronized(lock) {
            AppLog.debug("FragmentOhaWebCtrl onDetach subUiSync.notify cp8");
            lock.notify();
            AppLog.debug("FragmentOhaWebCtrl onDetach subUiSync.notify cp9");
        }
    }

    public void loadUrl(String basejsApi2, String url2, boolean isBgFlag) {
        // Always passes false as the last flag.
        runBgApiUrl(basejsApi2, url2, isBgFlag, false);
    }

}
