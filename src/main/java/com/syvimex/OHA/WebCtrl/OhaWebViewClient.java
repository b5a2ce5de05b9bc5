/*
 * Routes each resource request of a WebView through a UrlCache, choosing per URL whether the
 * WebView loads it itself, the cache serves or fetches it, or, in background mode, an empty answer
 * is returned while the URL is recorded. In background mode the recorded URLs collect in
 * pendingUrls, and onPageFinished hands that list to a DownloadBgRunnable thread that fetches them
 * one by one with cache.fetchResource. Both the interception and that thread report through
 * loadStateListener, as does the cache through cancelCallback. shouldInterceptRequest and the
 * download thread share pendingUrls under the lock object. Every callback reads loadingMode when
 * it runs, so the mode set before a load governs its requests.
 */
package com.syvimex.OHA.WebCtrl;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.home.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class OhaWebViewClient extends WebViewClient {
    /**
     * Only LOAD_MODE_BG is ever compared against loadingMode, so any other value, not just 0,
     * behaves as normal mode.
     */
    public static int LOAD_MODE_NORMAL = 0;
    public static int LOAD_MODE_BG = 1;

    /**
     * Created by either constructor and wired to cancelCallback; every cache operation of this
     * class goes through it.
     */
    protected UrlCache cache = null;
    /**
     * When false, shouldInterceptRequest hands every request back to the WebView in normal mode,
     * or answers null in background mode.
     */
    public boolean saveCache = true;
    private Context context = null;
    private int pageId = -1;
    private WebSettings webSettings = null;
    /**
     * Created lazily under lock. The same list object is appended to by shouldInterceptRequest and
     * drained from its head by the download thread, and it is never replaced, so URLs added while
     * a download runs can still be taken by the running thread.
     */
    private ArrayList<String> pendingUrls;
    private DownloadBgRunnable bgDownloadRunnable;
    private Thread bgDownloadThread;

    /**
     * Bound to the main looper so the download thread can post its warning toasts to the UI
     * thread.
     */
    protected Handler mainHandler = null;
    private int loadingMode = LOAD_MODE_NORMAL;

    protected AlertDialog dialog = null;

    /**
     * Guards pendingUrls and also serialises the whole of shouldInterceptRequest, so the download
     * thread waits for any running interception before taking its next URL.
     */
    private Object lock = new Object();
    /**
     * Only logged; nothing in this class changes it.
     */
    protected int pageLoadCount = 0;

    /**
     * Set when a fetch fails in shouldInterceptRequest and read by onPageFinished; this class
     * never clears it, so while it stays set each background page finish reports failure instead
     * of starting a download.
     */
    protected boolean downloadFailed = false;

    /**
     * Registered with the cache as its status listener. Success reports a stopped load with true
     * and then a cancellation, in that order; failure reports a failed download. It reads
     * loadStateListener at call time, so a listener set later still receives these.
     */
    private StatusListener cancelCallback = new StatusListener() {
        @Override
        public void onSuccess(String _url) {
            loadStateListener.onLoadStopped(true);
            AppLog.debug("OhaWebViewClient intf.CancelLoading() cp0");
            loadStateListener.onLoadCancelled();
        }

        @Override
        public void onFailure(String _url) {
            AppLog.debug("OhaWebViewClient intf.CancelLoading() cp1 _url="  + _url);
            loadStateListener.onDownloadFailed();
        }
    };

    /**
     * Captured into each background request as its IsGlobal flag when startBgDownload runs; that
     * flag goes to cache.fetchResource and decides whether a failure clears the global or the page
     * cache.
     */
    private boolean cancelled = false;

    // Does nothing until a listener is set
    private LoadStateListener loadStateListener = new LoadStateListener() {
        @Override
        public void onLoadCancelled() {
        }

        @Override
        public void onLoadStopped(boolean result) {
        }

        @Override
        public void onBgDownloadDone() {
        }

        @Override
        public void onDownloadFailed() {
        }
    };

    public OhaWebViewClient(Context context, WebView webView, WebSettings webSettings) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());

        initCache(context, webSettings);
    }

    public OhaWebViewClient(Context context, WebView webView, WebSettings webSettings, int id) {
        this.context = context;
        this.pageId = id;
        this.mainHandler = new Handler(Looper.getMainLooper());

        initCacheWithId(context, webSettings, id);
    }

    private void initCache(Context context, WebSettings webSettings) {
        cache = new UrlCache(context);

        // Registering cancelCallback is what lets cache status reach loadStateListener.
        cache.setListener(cancelCallback);

        this.webSettings = webSettings;
    }

    private void initCacheWithId(Context context, WebSettings webSettings, int pageId) {
        cache = new UrlCache(context, pageId);

        cache.setListener(cancelCallback);

        this.webSettings = webSettings;
    }

    /**
     * In BG mode, queues the pending resource urls to be downloaded and cached one-by-one on a background thread.
     * @param url based-url, only used for logging.
     */
    public void startBgDownload(String url) {
        if (loadingMode == LOAD_MODE_BG) {
            // Short-circuit order matters: offer is only reached when a live thread exists, so the
            // runnable is never null there. offer fails once the runnable found its queue empty
            // and set finished, covering a thread still alive but about to exit. E.g. first page
            // finish: no thread, so a new one starts; a second finish while it downloads just adds
            // another request to its queue.
            if (bgDownloadThread == null || bgDownloadThread.isAlive() == false || !bgDownloadRunnable.offer(pendingUrls, cancelled)) {
                AppLog.info("OhaWebViewClient.BackGroundDownload cp2(" + url + "), bgDownloadThread is dead");
                bgDownloadRunnable = new DownloadBgRunnable();
                // pendingUrls may still be null if nothing was recorded; run() treats a null list
                // as an empty request.
                bgDownloadRunnable.enqueue(pendingUrls, cancelled);
                bgDownloadThread = new Thread(bgDownloadRunnable);
                bgDownloadThread.start();
            } else {
                AppLog.info("OhaWebViewClient.BackGroundDownload cp2 (" + url + ")" + "downloadBgRunnable.addPage ");
            }
        }
    }

    /**
     * Save all respects url, for BG-download later.
     * @param url the respect url.
     */
    public void addPendingUrl(String url) {
        // Locks because the download thread removes entries from this same list.
        synchronized (lock) {
            if (pendingUrls == null)
                pendingUrls = new ArrayList<>();
            pendingUrls.add(url);
        }
    }

    //-----------------------------------------------
    // Proxy methods
    //-----------------------------------------------
    public void startCacheSession() {
        cache.cancel();
    }

    public void endCacheSession() {
        cache.resetStats();
    }

    public boolean isCached(String url) {
        return cache.exists2(url);
    }

    public long[] getCacheStats(){
        return cache.takeDownloadStats();
    }

    public boolean checkObjectMoved(String url) {
        return cache.checkObjectMoved(url);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void release() {
        // Only sets the interrupt flag; the download loop never checks it, so the thread stops
        // early only if a cache call reacts to the interrupt.
        if (bgDownloadThread != null && bgDownloadThread.isAlive()) {
            bgDownloadThread.interrupt();
        }
    }

    /**
     * The flag is passed to the background download as its IsGlobal value.
     * @param cancelled
     */
    public void setCancelled(boolean cancelled) {
        // The value is read when startBgDownload enqueues a request, so it has to be set before
        // the page finishes to affect that download.
        this.cancelled = cancelled;
    }

    /**
     *
     * @param listener LoadStateListener instance
     */
    public void setLoadStateListener(LoadStateListener listener) {
        // Fires from cancelCallback and, for onBgDownloadDone and onDownloadFailed, also from the
        // download thread itself, so implementations can be called off the UI thread.
        loadStateListener = listener;
    }



    //-----------------------------------------------
    // Overridden methods
    //-----------------------------------------------

    public void setLoadingMode(int mode) {
        // Read by every callback at the time it runs; switching it mid-load changes how the
        // remaining requests of that page are answered.
        loadingMode = mode;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        AppLog.info("OhaWebViewClient.onPageFinished(" + url + "), loadMode=BG_Mode?(" + (loadingMode == LOAD_MODE_BG) + ")" +
                ", MainThread=" + (Looper.myLooper() == Looper.getMainLooper()) +
                ";pageLoadCntr=" + pageLoadCount);

        // A recorded failure in background mode is reported instead of downloading; otherwise
        // startBgDownload runs, which does nothing outside background mode.
        if (downloadFailed == true &&  loadingMode == LOAD_MODE_BG) {
            AppLog.info("OhaWebViewClient.onPageFinished(" + url + "), mbIsDownLoadFail");
            loadStateListener.onDownloadFailed();
        } else {
            startBgDownload(url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AppLog.info("OhaWebViewClient.onPageStarted , MainThread=" + (Looper.getMainLooper() == Looper.myLooper()) + "," + url);

        if (loadingMode == LOAD_MODE_BG) {
            AppLog.info("OhaWebViewClient.onPageStarted in BG_Mode, url=" + url + ", MainThread=" + (Looper.getMainLooper() == Looper.myLooper()));
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // WebViewClient's default handling cancels the request, so a page with a certificate error
        // does not load; this override adds only the log line.
        super.onReceivedSslError(view, handler, error);
        AppLog.error("OhaWebViewClient.onReceivedSslError , " + error.toString());
    }

    public void setCacheFolder(String cacheLocation){
        cache.setPageCacheRoot(cacheLocation);
    }

    public void setPageId(int id) {
        this.pageId = id;
        cache.setPageId(id);
    }

    //-----------------------------------------------
    // interception
    //-----------------------------------------------

    @Override
    @Deprecated
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        AppLog.info("OhaWebViewClient.shouldInterceptRequest this.loadingMode =" + loadingMode  + "(" + url + ") start 1;loadingMode=" + loadingMode);
        // WebView calls this on a background thread; the lock makes concurrent calls take turns.
        synchronized (lock) {
            AppLog.info("OhaWebViewClient.shouldInterceptRequest(" + url + ") start 2");

            if (loadingMode == LOAD_MODE_BG) {
                AppLog.info("OhaWebViewClient.shouldInterceptRequest in BG mode(" + url + ")" + " , " + "MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
            }

            if (AppConfig.verboseLogging)
                Log.i("TENS", "OhaWebViewClientNew.shouldInterceptRequest:mbIsSaveCache=" + saveCache + ";url=" + url);

            // Requests that bypass the cache
            if (saveCache == false || url.indexOf("googlevideo") >= 0 || url.indexOf("youtube") >= 0 || url.indexOf("https://www.google.com/maps") >= 0 || url.indexOf("https://maps.google") >= 0) {
                AppLog.info("OhaWebViewClient.shouldInterceptRequest(" + url + ") end, mbIsSaveCache=false;loadingMode=" + loadingMode);
                if (loadingMode == LOAD_MODE_BG) {
                    AppLog.info("OhaWebViewClient.shouldInterceptRequest in BG mode cp0(" + url + ") ");
                    return null;
                }
                return super.shouldInterceptRequest(webView, url);
            } else if (url.startsWith("blob:")) {
                return super.shouldInterceptRequest(webView, url);
            }

            try {
                // no file extension name, will be mis-changed.
                String tempPath = Uri.parse(url).getPath();
                if (tempPath.indexOf(".") < 0) {
                    return super.shouldInterceptRequest(webView, url);
                }
            } catch (Exception e) {
                AppLog.error("OhaWebViewClient.shouldInterceptRequest Exception happen!! url=" + url);
                return super.shouldInterceptRequest(webView, url);
            }

            try {
                AppLog.info("OhaWebViewClient.shouldInterceptRequest cp 0");

                // php and asp requests are not cached
                String _path = new URL(url).getPath();
                if ((_path.contains(".php")) || (_path.contains(".asp"))) {
                    Log.e("TENS", "_query have php or asp =" + _path);
                    return super.shouldInterceptRequest(webView, url);
                }

                // Download stopping cases.
                String _query = new URL(url).getQuery();
                if (_query != null) {
                    // A query parameter Cache=false, matched case-insensitively on both name and
                    // value, leaves the normal path. BG mode answers with an empty page or null,
                    // and other modes use cache.fetchResource(url, true).
                    String[] sssAry = _query.split("&");
                    for (int i = 0; i < sssAry.length; i++) {
                        String[] gggAry = sssAry[i].split("=");
                        // The length test guards the value index, so a bare Cache parameter with
                        // no value is ignored; the first match ends the method.
                        if (gggAry[0].compareToIgnoreCase("Cache") == 0 && gggAry.length > 1 && gggAry[1].compareToIgnoreCase("false") == 0) {
                            try {
                                if (loadingMode == LOAD_MODE_BG) {
                                    AppLog.info("OhaWebViewClient.shouldInterceptRequest in BG mode cp1(" + url + ") ");
                                    // A non-null response stops the WebView from fetching the URL;
                                    // with the option off, null lets it load the URL itself.
                                    if (AppConfig.bgEmptyHtmlResponse)
                                        return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("<html><html>".getBytes()));
                                    else
                                        return null;
                                } else {
                                    // Passes true for the flag that the background download fills
                                    // from cancelled.
                                    WebResourceResponse respRet = cache.fetchResource(url, true);
                                    AppLog.info("OhaWebViewClient.shouldInterceptRequest return  cp1");
                                    return respRet;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLog.error("OhaWebViewClient.shouldInterceptRequest exception, can't find " + url);
                                return super.shouldInterceptRequest(webView, url);
                            }
                        }
                    }
                    if (_path.contains(".")) {
                        // The suffix is the text after the last dot, e.g. /lib/app.min.js gives
                        // js.
                        final String suffix = _path.substring(_path.lastIndexOf(".") + 1);

                        if (suffix.length() > 0) {
                            if ((suffix.compareToIgnoreCase("php") == 0)
                                    || (suffix.compareToIgnoreCase("asp") == 0)) {
                                if (loadingMode == LOAD_MODE_BG) {
                                    AppLog.info("OhaWebViewClient.shouldInterceptRequest in BG mode cp3(" + url + ") ");
                                    if (AppConfig.bgEmptyHtmlResponse)
                                        return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("<html><html>".getBytes()));
                                    else
                                        return null;
                                } else {
                                    AppLog.info("OhaWebViewClient.shouldInterceptRequest return  cp2");
                                    return super.shouldInterceptRequest(webView, url);
                                }
                            }
                        }
                    }
                }

                if ((saveCache == false) || (_path.compareTo("/") == 0)) {
                    AppLog.info("OhaWebViewClient.shouldInterceptRequest(" + url + ") end, mIsSaveCache=false;_path=" + _path);

                    if (loadingMode == LOAD_MODE_BG) {
                        AppLog.info("OhaWebViewClient.shouldInterceptRequest in BG mode cp4(" + url + ") ");
                        if (AppConfig.bgEmptyHtmlResponse)
                            return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("<html><html>".getBytes()));
                        else
                            return null;
                    } else
                        return super.shouldInterceptRequest(webView, url);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                AppLog.error("OhaWebViewClient.shouldInterceptRequest(" + url + ") exception cp0:" + e.getMessage());
            }

            AppLog.info("OhaWebViewClient.shouldInterceptRequest cp1");

            // Without settings no cache mode can be read, so control skips to the plain cache.load
            // at the end.
            if (this.webSettings != null) {
                // local:// urls are served from the page's folder in the app files dir
                if (url.startsWith("local://")) {
                    String path = url.substring(url.lastIndexOf("/"));
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);

                    if (extension != null && pageId != -1) {
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        File file = new File(context.getFilesDir(), "OhaPage_" + pageId + path);
                        try {
                            // The open stream is handed to the WebView, which reads the file body
                            // from it.
                            InputStream inputStream = new FileInputStream(file);
                            return new WebResourceResponse(mimeType, "", inputStream);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                } else if (url.indexOf("blob:") == 0) {
                    return null;
                }

                URL URI_Full = null;
                try {
                    URI_Full = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    AppLog.error("OhaWebViewClient.shouldInterceptRequest return null" + e.toString());
                    return null;
                }

                String path = URI_Full.getPath();

                if (path == null) {
                    AppLog.error("OhaWebViewClient.shouldInterceptRequest return null cp3");
                    return null;
                }

                // Background mode records the URL for later download and answers at once; only
                // with bgDirectCaching on, no stub option and no .zip does control fall through to
                // the cache calls below and download inline.
                if (loadingMode == LOAD_MODE_BG) {
                    AppLog.info("OhaWebViewClient.shouldInterceptRequest in BG mode cp5(" + url + ") ");

                    if (AppConfig.verboseLogging) {
                        String _ext = MimeTypeMap.getFileExtensionFromUrl(url);
                        String strMimeType = "";
                        if (_ext != null && pageId != -1) {
                            strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(_ext);
                        }
                        AppLog.info("OhaWebViewClient.shouldInterceptRequest in BG mode cp6(" + url + ") " + "strMimeType=" + strMimeType);
                    }

                    if (AppConfig.bgDirectCaching == false) {
                        // Keep the url for the background download
                        if (pendingUrls == null)
                            pendingUrls = new ArrayList<>();
                        pendingUrls.add(url);
                    }

                    AppLog.error("OhaWebViewClient.shouldInterceptRequest return null cp4");

                    // ZIP URLs always get the empty response in background mode, even with the
                    // stub option off.
                    if (AppConfig.bgEmptyHtmlResponse == true
                            || url.indexOf(".zip") != -1) {
                        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                        String encoding = null;
                        InputStream data = null;
                        // No mime type, encoding or body: the WebView gets an empty answer and
                        // does not fetch the URL; mimetype is computed only for the log.
                        WebResourceResponse emptyResponse = new WebResourceResponse(encoding, null, data);
                        AppLog.info("OhaWebViewClient.shouldInterceptRequest MimeTypeMap cp4(" + url + ") " + mimetype);
                        return emptyResponse;
                    } else {
                        AppLog.info("OhaWebViewClient.shouldInterceptRequest MimeTypeMap cp5(" + url + ") ");
                        if (AppConfig.bgDirectCaching == false) {
                            return null;
                        }
                    }
                }

                // The WebView's cache mode chooses the cache call: any mode but LOAD_NO_CACHE uses
                // cache.load, LOAD_NO_CACHE uses cache.fetch.
                if (this.webSettings.getCacheMode() != WebSettings.LOAD_NO_CACHE) {
                    if (AppConfig.verboseLogging)
                        Log.i("TENS", "OhaWebViewClientNew.shouldInterceptRequest(not LOAD_NO_CACHE):" + url);

                    if (AppConfig.verboseLogging)
                        Log.i("TENS", "OhaWebViewClientNew.shouldInterceptRequest(not LOAD_NO_CACHE):cp1 _path" + path);

                    try {

                        WebResourceResponse webDataReturn1 = cache.load(url);
                        if (AppConfig.verboseLogging) {
                            // getStatusCode exists only from API 21.
                            if (Build.VERSION.SDK_INT >= 21) {
                                Log.i("TENS", "OhaWebViewClientNew.shouldInterceptRequest getStatusCode= " + webDataReturn1.getStatusCode());
                            }
                        }
                        AppLog.info("OhaWebViewClient.shouldInterceptRequest(" + url + ") end");
                        return webDataReturn1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.error("OhaWebViewClient.shouldInterceptRequest(" + url + ") pageId=" + pageId +
                                ", exception cp1: " + e.getMessage());
                        return null;
                    }
                } else {
                    try {
                        if (AppConfig.verboseLogging) {
                            Log.i("TENS", "OhaWebViewClientNew.shouldInterceptRequest(LOAD_NO_CACHE):" + url);

                            AppLog.info("OhaWebViewClient.shouldInterceptRequest(" + url + ") WebSettings.LOAD_NO_CACHE" +
                                    ", BG_Mode=" + (loadingMode == LOAD_MODE_BG));
                        }
                        WebResourceResponse webDataReturn2 = cache.fetch(url);

                        if (AppConfig.verboseLogging) {
                            Log.i("TENS", "OhaWebViewClient.shouldInterceptRequest(pageLoadCntr):" + pageLoadCount);
                        }
                        // In background mode a null fetch marks the download failed, so
                        // onPageFinished reports onDownloadFailed instead of starting the
                        // background download; the empty response keeps the WebView from fetching
                        // the URL itself. With ignoreBgDownloadError on, the null is returned as
                        // is.
                        if (webDataReturn2 == null && loadingMode == LOAD_MODE_BG) {
                            if (AppConfig.ignoreBgDownloadError == false) {
                                downloadFailed = true;
                                AppLog.error("OhaWebViewClient.shouldInterceptRequest(" + url + ") WebResourceResponse=null: webView.stopLoading" +
                                        ";mbIsDownLoadError=" + downloadFailed);
                                return new WebResourceResponse(null, null, null);
                            }
                        }

                        return webDataReturn2;
                    } catch (Exception e) {
                        // Marked in every mode, but only onPageFinished in background mode acts on
                        // it.
                        downloadFailed = true;
                        AppLog.error("OhaWebViewClient.shouldInterceptRequest(" + url + ") pageId=" + pageId +
                                ", exception cp2: " + e.getMessage() +
                                ";mbIsDownLoadError=" + downloadFailed);
                        e.printStackTrace();
                        return null;
                    }
                }
            }

            // Reached only when webSettings is null, since every path inside that branch returns;
            // mode and cache setting are ignored here.
            WebResourceResponse webDataReturn3;
            try {
                webDataReturn3 = cache.load(url);
            } catch (Exception e) {
                AppLog.error("OhaWebViewClient.shouldInterceptRequest(" + url + ") pageId=" + pageId +
                        ", exception cp2: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
            AppLog.info("OhaWebViewClient.shouldInterceptRequest(" + url + ") end");
            return webDataReturn3;
        }
    }

    public void onUrlLoaded(String _url) {
    }


    // thread auxiliary methods

    /**
     * Downloads the queued urls on a background thread and reports completion through loadStateListener.
     */
    private class DownloadBgRunnable implements Runnable {

        /**
         * FIFO queue of requests; each Bundle holds a URL list under ResList and the cancelled
         * flag under IsGlobal.
         */
        private ArrayList<Bundle> requests = new ArrayList<>();
        /**
         * Flag of the request being processed; the catch block uses it to pick which cache to
         * clear.
         */
        private boolean isGlobal = false;
        /**
         * Set once the queue was found empty or a run failed; offer then refuses, so
         * startBgDownload starts a fresh runnable rather than adding work nobody will take.
         */
        private boolean finished = false;

        /**
         * Synchronized with takeNext, so a request is either queued before the thread checks for
         * more or refused after it decided to stop.
         */
        private synchronized boolean offer(ArrayList<String> resList, boolean isGlobal) {
            if (finished)
                return false;
            enqueue(resList, isGlobal);
            return true;
        }

        private synchronized Bundle takeNext() {
            if (requests.size() > 0)
                return requests.remove(0);
            finished = true;
            return null;
        }

        public synchronized void enqueue(ArrayList<String> resList, boolean isGlobal) {
            Bundle request = new Bundle();
            request.putStringArrayList("ResList", resList);
            request.putBoolean("IsGlobal", isGlobal);
            requests.add(request);
        }

        /**
         * Takes requests in order and drains each list from its head. The head is removed under
         * lock, as shouldInterceptRequest appends to the same list, but fetchResource runs outside
         * it so interception is not blocked during a download. A null list counts as empty. When
         * all are done, onBgDownloadDone fires on this thread.
         */
        public void run() {
            try {

                AppLog.info("DownloadBgRunnable.run() start size : " + requests.size());

                Bundle request;
                while ((request = takeNext()) != null) {
                    ArrayList<String> resList = request.getStringArrayList("ResList");
                    isGlobal = request.getBoolean("IsGlobal");

                    boolean doBreak = false;
                    if (resList != null) {
                        AppLog.info("DownloadBgRunnable.run() start _resList size : " + resList.size());
                    } else {
                        doBreak = true;
                    }

                    while (!doBreak) {
                        String _url = null;
                        synchronized (lock) {
                            if (resList != null && resList.size() > 0)
                                _url = resList.remove(0);
                        }
                        if (_url != null) {

                            AppLog.info("DownloadBgRunnable.run()start _url=" + _url);
                            // An exception here ends the whole run; URLs not yet taken stay in
                            // pendingUrls for the next runnable startBgDownload creates.
                            cache.fetchResource(_url, isGlobal);
                            AppLog.info("DownloadBgRunnable.run()end _url=" + _url);

                        } else {
                            doBreak = true;
                        }
                    }
                }

                AppLog.info("DownloadBgRunnable.run() download OK");
                loadStateListener.onBgDownloadDone();

            } catch (final Exception ex) {
                synchronized (this) {
                    // Marks the runnable finished so a later startBgDownload starts a new thread
                    // instead of offering to this one.
                    finished = true;
                }
                AppLog.error("DownloadBgRunnable. Exception=" + ex.toString());
                loadStateListener.onDownloadFailed();

                // Cleanup failures are caught separately so the original exception is still
                // printed afterwards.
                try {
                    if (AppConfig.verboseLogging) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Warning in OhaWebViewClient.DownloadBgRunnable fail", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    // remove the new cache dir
                    if (isGlobal) {
                        cache.clearGlobalCache();
                    } else {
                        cache.clearPageCache();
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    if (AppConfig.verboseLogging) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Warning in OhaWebViewClient.DownloadBgRunnable New cache dir remove fail", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                ex.printStackTrace();
            }
        }
    }
}
