/*
 * Maps web URLs to files under the app's files directory and serves them as WebResourceResponse
 * objects. When a file is missing, it downloads it through the NetworkManager obtained from the
 * Home activity. Each URL is decoded with '+' kept literal, and its encoded path is rejected if it
 * contains ';'. A path without '.' becomes a default page named _oha_default.html, host and path
 * are appended to a cache root plus a cache subdirectory, and isWithin rejects any result that
 * resolves outside that root. loadResource and exists2 look in the global root first and then in
 * the per-page root, while fetchResource always downloads into the new-cache subdirectory of one
 * root. Downloads add to byte and time counters that takeDownloadStats and resetStats read and
 * clear, with the byte counters guarded by lock.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Random;

public class UrlCache {

    /**
     * Must be the Home activity, because the constructor and downloadAndStore cast it to Home to
     * get the loader.
     */
    protected Context context = null;

    protected File filesDir = null;

    /**
     * Root of the per-page cache, set from pageId by the constructor and setPageId, or to any name
     * under filesDir by setPageCacheRoot.
     */
    private String pageCacheRoot = null;
    /**
     * Root shared by all pages; loadResource rebuilds the same string from filesDir and
     * OhaOptions.cacheDirName.
     */
    private String globalCacheRoot = null;

    /**
     * Bytes read since the last takeDownloadStats or resetStats; it is updated and read only under
     * lock.
     */
    private int downloadedBytes = 0;
    /**
     * Nanoseconds spent in the read-and-write loop of downloadAndStore since the last
     * takeDownloadStats or resetStats.
     */
    private long downloadNanos = 0;

    private Object lock = new Object();

    /**
     * Defaults to a listener that ignores every event, so loadResource and fetchResource can
     * notify it even if setListener was never called.
     */
    private StatusListener listener = new StatusListener() {
        @Override
        public void onSuccess(String url) {
        }

        @Override
        public void onFailure(String url) {
        }
    };
    /**
     * A negative value selects the shared OhaPageCache directory; any other value selects its own
     * OhaPage_<id> directory.
     */
    protected int pageId = -1;
    /**
     * Set by cancel and cleared at the start of each downloadAndStore; while set, a read failure
     * in that download is not rethrown.
     */
    private boolean cancelled = false;
    private Exception lastException = null;

    /**
     * Running sum of all bytes handed out by takeDownloadStats; resetStats zeroes it.
     */
    private long totalDownloadedBytes = 0;
    /**
     * Last response built by loadResource.
     */
    private WebResourceResponse response;


    /**
     * Supplies the input stream for every download.
     */
    public NetworkManager loader;

    /**
     * Uses page id -1, so the page root becomes filesDir/OhaPageCache.
     */
    public UrlCache(Context _context)
    {
        this(_context, -1);
    }

    public UrlCache(Context _context, int _pageId) {

        context = _context;

        filesDir = _context.getFilesDir();

        pageId = _pageId;
        // Example: pageId 3 gives filesDir/OhaPage_3; setPageId applies the same rule later.
        if(pageId<0) {
            pageCacheRoot = filesDir.getPath() + File.separator + "OhaPageCache";
        } else {
            pageCacheRoot = filesDir.getPath() + File.separator+"OhaPage_"+pageId;
        }
        // OhaOptions.cacheDirName is appended directly, with no separator added here.
        globalCacheRoot = filesDir.getPath() + OhaOptions.cacheDirName;

        Random rnd = new Random();
        Handler handler = new Handler(Looper.getMainLooper());

        // A context that is not a Home makes this cast throw ClassCastException.
        loader = ((Home)context).getWebCtrl();

    }

    /**
     * Reads line by line and appends '\n' after each line, so '\r\n' endings become '\n', text
     * without a final newline gains one, and an empty stream gives an empty string. Closing the
     * reader also closes in, and bytes are decoded with the default charset.
     */
    public static String readAll(InputStream in) throws IOException {

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        br = new BufferedReader(new InputStreamReader(in));
        String _string;
        while ((_string = br.readLine()) != null) {
            sb.append(_string);
            sb.append("\n");
        }

        br.close();


        return sb.toString();

    }

    /**
     * Copies the stream for urlString into dest, creating parent directories as needed. On failure
     * the partial dest is deleted and the exception rethrown, except a FileNotFoundException in
     * strict mode, which is only logged. A failure during reading is not rethrown if cancel was
     * called during the download.
     */
    private void downloadAndStore(String urlString, File dest) throws Exception {

        AppLog.info("UrlCache.downloadAndStore("+urlString+") start: MainThread="+(Looper.myLooper() == Looper.getMainLooper()));
        if( AppConfig.useDefaultHtml )
        {
            // a cached default page is fetched from its directory URL
            if (urlString.endsWith("/_oha_default.html")) {
                int _slashIndex = urlString.lastIndexOf("/_oha_default.html");
                urlString = urlString.substring(0, _slashIndex) + "/";
            }
        }
        InputStream is = null;
        // Clearing the flag here means a cancel issued before this call has no effect on this
        // download.
        cancelled = false;
        try {

            AppLog.info("UrlCache.downloadAndStore cp0, url="+urlString);
            // a cache made before Home made its NetworkManager (OhaCtrl's page loader) takes it now
            if (loader == null) loader = ((Home)context).getWebCtrl();
            is = loader.getInputStream(urlString);

            AppLog.info("UrlCache.downloadAndStore cp1, url="+urlString);
            File dir = dest.getParentFile();
            if(!dir.exists() && !dir.mkdirs())
                throw new Exception("Storage access error!!(2)");

            FileOutputStream fos;
            try {
                if(AppConfig.verboseLogging) Log.i("TENS", "FileOutputStream("+dest.getPath()+")");
                // A FileNotFoundException here is rewrapped as a plain Exception, so it reaches
                // the general catch below and is rethrown regardless of strict mode.
                fos = new FileOutputStream(dest);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                AppLog.error("FileOutputStream Exception("+e.getMessage()+")");
                String s = (AppConfig.verboseLogging)?  "Storage access error(0)!!(File:"+e.getMessage()+")" : "Storage access error(0)!!";
                throw new Exception(s);
            }

            // Reads in 2000-byte chunks; each positive count is added to downloadedBytes under
            // lock, so takeDownloadStats and resetStats see whole updates.
            byte[] buf = new byte[2000];

            int count = 0;
            // Cleared when the read loop fails, so the exception can be rethrown only after both
            // streams are closed.
            boolean bNoEx = true;
            try {
                long nsNow = System.nanoTime();
                count = is.read(buf);
                if(count>0) synchronized(lock) { downloadedBytes += count; }
                while (count > 0) {
                    fos.write(buf, 0, count);

                    // Each chunk's read plus write time is added; the final read, which returns
                    // end of stream, is not timed.
                    downloadNanos += (System.nanoTime() - nsNow);
                    nsNow = System.nanoTime();
                    count = is.read(buf);
                    if(count>0) synchronized(lock) { downloadedBytes += count; }
                }
                AppLog.info("UrlCache.downloadAndStore cp2, download OK");
            } catch (Exception e) {
                bNoEx = false;
                lastException = e;
                e.printStackTrace();
            }

            // clean up
            try {

                // The output stream is closed even after a read failure, so no open handle remains
                // on the file the catch blocks below may delete.
                fos.close();
                if(AppConfig.verboseLogging) Log.i("TENS", "UrlCache:fos for "+dest.getPath()+" is closed");

                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();

                throw new Exception("Storage access error(1)!!");
            }

            // After cancel, a read failure falls through and the method returns normally, keeping
            // whatever bytes were written.
            if (!cancelled && !bNoEx) throw lastException;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            AppLog.error("UrlCache.downloadAndStore("+urlString+") FileNotFoundException: "+e.getMessage());
            // Deleting the partial file keeps a truncated copy from being served later, since
            // loadResource serves any file that exists.
            if(dest.exists()) dest.delete();

            // In strict mode the miss is swallowed, and the caller sees a normal return with no
            // file at dest.
            if(!Defaults.strictMode) throw e;

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("UrlCache.downloadAndStore("+urlString+") exception: "+e.getMessage());
            if(dest.exists()) dest.delete();

            throw e;
        } finally {
            // Closes the input stream again for paths where an exception skipped the earlier
            // close; a failure on that second close is ignored.
            if (is != null) try { is.close(); } catch (IOException ignored) { }
        }
        AppLog.info("UrlCache.downloadAndStore("+urlString+") end");
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved first. Example:
     * base /f/cache and target /f/cache/../x resolve to /f/cache and /f/x, giving false. Appending
     * the separator keeps /f/cache2 from matching /f/cache.
     */
    private static boolean isWithin(String baseDir, File file) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Reads the whole file as text through readAll, with its line-ending rules.
     */
    public static String readFileText(String path) throws IOException
    {
        File f = new File(path);

        FileInputStream fis = new FileInputStream(f);
        String s = readAll(fis);
        fis.close();
        return s;
    }

    /**
     * Deletes a file or a whole tree depth first, children before their directory; a null or
     * missing path does nothing. Failed deletions raise an exception only when verbose logging is
     * on and are otherwise ignored.
     */
    private static void deleteRecursively(File dir) throws Exception {
        if(dir==null) return;
        if(!dir.exists()) return;
        if(dir.isFile())
        {
            if(!dir.delete() && AppConfig.verboseLogging) throw new Exception("The file:"+dir.getAbsolutePath()+" can't be deleted");
            return;
        }
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            deleteRecursively(file);
        }
        if(!dir.delete() && AppConfig.verboseLogging) throw new Exception("The directory:"+dir.getAbsolutePath()+" can't be deleted");
    }

    /**
     * Looks only in the page cache, mapping the URL to a file as loadResource does; if that cached
     * file holds 'Document Moved' or 'Object Moved' text, it is deleted and true returned. A
     * missing or unreadable file, bad encoding or a path outside the root all give false.
     */
    public boolean checkObjectMoved(String url)
    {
        AppLog.info("UrlCache.CheckOgjectMove, URLDecoder url=" + url);

        String _url = url.replace("+", "%2B");
        AppLog.info("UrlCache.CheckOgjectMove, URLDecoder url=" + _url);

        try
        {
            _url = URLDecoder.decode(_url, "UTF-8");
            AppLog.info("UrlCache.CheckOgjectMove, URLDecoder=" + _url);
            Uri _uri = Uri.parse(_url);
            String _path = _uri.getEncodedPath();
            AppLog.info("UrlCache.CheckOgjectMove, _uri.getEncodedPath=" + _path);

            if (!_path.contains(".")) {
                if (_path.lastIndexOf("/") + 1 == _path.length()) {
                    AppLog.info("UrlCache.CheckOgjectMove _path cp0 =" + _path);
                    _path = _path.substring(0, _path.lastIndexOf("/"));
                    AppLog.info("UrlCache.CheckOgjectMove _path cp1 =" + _path);
                }
                _path += "/_oha_default.html";
            }

            String _dir = _uri.getHost();
            String _strCachePath = pageCacheRoot + OhaOptions.curCacheDir + File.separator + _dir + _path;
            AppLog.info("UrlCache.CheckOgjectMove _path cp2 strCachePath =" + _strCachePath);
            if (!isWithin(pageCacheRoot + OhaOptions.curCacheDir, new File(_strCachePath))) {
                return false;
            }
            String _strFileText = readFileText(_strCachePath);
            AppLog.info("UrlCache.CheckOgjectMove _path cp3 strFileText =" + _strFileText);
            // Plain case-sensitive substring search anywhere in the file text.
            if(_strFileText.indexOf("Document Moved")>=0  || _strFileText.indexOf("Object Moved")>=0)
            {
                AppLog.error("UrlCache.CheckOgjectMove _path cp4 strFileText =" + _strFileText);
                File  _file = new File(_strCachePath);
                // Removing the file means the next loadResource for this URL finds no page-cache
                // copy and downloads it again.
                if(_file.exists()) _file.delete();
                return	true;
            }
        } catch (Exception e)
        {

            e.printStackTrace();
        }
        return	false;
    }

    /**
     * Only sets the flag, so the running read is not interrupted, but its failure will not be
     * rethrown.
     */
    public void cancel()
    {
        if(AppConfig.verboseLogging) Log.w("TENS", "UrlCache.cancel cp0");
        cancelled = true;
    }

    /**
     * Unlike takeDownloadStats, this discards the pending bytes instead of adding them to the
     * total.
     */
    public void resetStats() {
        synchronized(lock) {
            downloadedBytes = 0;
            totalDownloadedBytes = 0;
        }
        downloadNanos = 0;
    }

    /**
     * True if either cache root holds the file. As in loadResource, '+' is escaped first, so a
     * literal plus survives decoding. Paths containing ';' or resolving outside either root report
     * false.
     */
    public boolean exists2(String _url)
    {
        Uri _uri = null;
        String _path = null;
        String _dir = null;
        try {
            // _dir holds the decoded URL until it is reset to the host below.
            _dir = URLDecoder.decode(_url.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        _uri = Uri.parse(_dir);
        _path = _uri.getEncodedPath();
        if(_path.contains(";"))
        {
            return	false;
        }

        if(!_path.contains("."))
        {
            if((_path.lastIndexOf("/")+1)==_path.length())
            {
                AppLog.info("UrlCache.exists _path cp0 ="+_path);
                _path = _path.substring(0, _path.lastIndexOf("/"));
                AppLog.info("UrlCache.exists _path cp1 ="+_path);
            }
            _path += "/_oha_default.html";
        }


        _dir = _uri.getHost();

        String strLocalPath2 = globalCacheRoot + OhaOptions.curCacheDir + File.separator+ _dir + _path;
        File _globalCacheFile = new File(strLocalPath2);
        String strLocalPath = pageCacheRoot + OhaOptions.curCacheDir + File.separator + _dir + _path;
        File _pageCacheFile = new File(strLocalPath);
        // Both candidate paths must stay within their roots; if either one escapes, the result is
        // false even when the other file exists.
        try {
            if (!isWithin(globalCacheRoot + OhaOptions.curCacheDir, _globalCacheFile)
                    || !isWithin(pageCacheRoot + OhaOptions.curCacheDir, _pageCacheFile)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        AppLog.info("UrlCache.exists(), _globalCacheFile="+_globalCacheFile.getPath());
        // The global file wins when both exist, matching the lookup order of loadResource.
        if(_globalCacheFile.exists())
        {
            AppLog.info("UrlCache.exists(), _globalCacheFile exists");
            return	true;
        }

        return	_pageCacheFile.exists();

    }
    /**
     * Returns {bytes, nanoseconds} since the last call, zeroes them and adds the bytes to
     * totalDownloadedBytes. Example: reads of 2000 and 500 bytes return {2500, t} and raise the
     * total by 2500.
     */
    public long[] takeDownloadStats() {
        long[] ret;
        synchronized(lock) {
            ret = new long[] { downloadedBytes, downloadNanos };
            totalDownloadedBytes += downloadedBytes;
            downloadedBytes = 0;
        }
        downloadNanos = 0;

        if(AppConfig.verboseLogging)
        {
            Log.i(AppConfig.logTag, "Debug:downloadByteNo="+totalDownloadedBytes);
        }
        return ret;
    }

    /**
     * Loads from cache, downloading into the page cache on a miss.
     */
    public WebResourceResponse load(String url) throws Exception
    {
        return	loadResource(url, false  );
    }

    /**
     * Serves url from the global cache, else from the page cache; a page-cache miss downloads the
     * file first, or throws if offlineOnly is set. Returns null for ';' paths, for paths outside a
     * root and for cache entries that are directories.
     */
    public WebResourceResponse loadResource(String url, boolean offlineOnly) throws Exception {

        AppLog.info("UrlCache.load(" + url + ") start");

        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = (ext != null) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
        // Fallback type for .js when MimeTypeMap has no type for it.
        if (mimeType == null && ext.compareTo("js") == 0) {
            mimeType = "text/javascript";
        }
        AppLog.info("UrlCache.load, _mimeType=" + mimeType);
        AppLog.info("UrlCache.load, URLDecoder url=" + url);

        // Escaping '+' first keeps it literal: a+b becomes a%2Bb, which decodes back to a+b
        // instead of 'a b'.
        String _url = url.replace("+", "%2B");
        AppLog.info("UrlCache.load, URLDecoder url=" + _url);

        String strDecode = URLDecoder.decode(_url, "UTF-8");
        AppLog.info("UrlCache.load, URLDecoder=" + strDecode);
        Uri _uri = Uri.parse(strDecode);
        String _path = _uri.getEncodedPath();
        AppLog.info("UrlCache.load, _uri.getEncodedPath=" + _path);

        if (_path.contains(";")) {
            return null;
        }
        // Example: path /a/b/ has no '.', loses its trailing slash and becomes
        // /a/b/_oha_default.html, and /a/b becomes the same. Any '.' anywhere in the path, even in
        // a directory name, skips this step.
        if (!_path.contains("."))
        {
            if (_path.lastIndexOf("/")+1 == _path.length())
            {
                AppLog.info("UrlCache.load _path cp0 =" + _path);
                _path = _path.substring(0, _path.lastIndexOf("/"));
                AppLog.info("UrlCache.load _path cp1 =" + _path);
            }
            _path += "/_oha_default.html";
            // With useDefaultHtml off, the default page keeps the type guessed from the URL's
            // extension.
            if(AppConfig.useDefaultHtml) mimeType = "text/html";
        }

        String _dir = _uri.getHost();

        // public cache directory
        String strLocalPath2 = filesDir.getPath() + OhaOptions.cacheDirName + OhaOptions.curCacheDir + File.separator+ _dir + _path;
        File _globalCachedFile = new File(strLocalPath2);
        // This is the same root as globalCacheRoot.
        if (!isWithin(filesDir.getPath() + OhaOptions.cacheDirName + OhaOptions.curCacheDir, _globalCachedFile)) {
            return null;
        }
        AppLog.info("UrlCache.load, globalCachedFile="+_globalCachedFile.getPath()+", _dir="+_dir+", _path="+_path);
        if(_globalCachedFile.exists())
        {
            // A directory at this path cannot be streamed, so no response is given.
            if (_globalCachedFile.isDirectory()) return null;

            FileInputStream fis = new FileInputStream(_globalCachedFile);

            // The stream is handed to the response and left open for its reader; the encoding is
            // the empty string.
            response = new WebResourceResponse(mimeType, "", fis);

            AppLog.info("UrlCache.load("+_url+") end==> return _globalCachedFile");

            return	response;
        }
        AppLog.info("UrlCache.load _globalCachedFile("+_globalCachedFile+") null");

        // page cache directory, filled from the network when missing
        String strLocalPath3 = pageCacheRoot + OhaOptions.curCacheDir + File.separator + _dir + _path;
        File _cachedFile = new File(strLocalPath3);
        if (!isWithin(pageCacheRoot + OhaOptions.curCacheDir, _cachedFile)) {
            return null;
        }

        AppLog.info("UrlCache.load("+_cachedFile+") start");
        if(_cachedFile.exists())
        {
            AppLog.info("UrlCache.load("+_url+")  "+strLocalPath3);
            if(_cachedFile.isDirectory()) {
                AppLog.warn("UrlCache.load(" + _url + ") exception==> _pageCacheFile is a directory");
                return null;
            }
        }
        else
        {
            AppLog.error("UrlCache.load, _pageCacheFile does not exist, create and write dateInfo");
            // Offline mode reports a miss by throwing an exception rather than by returning null.
            if(offlineOnly) throw new Exception("UrlCache Exception!!"+_url+" is not in cache");
            try
            {
                // The decoded URL is downloaded and the file lands at the path this lookup used,
                // so the next call for the same URL hits the cache.
                downloadAndStore(strDecode, _cachedFile);
            } catch (Exception e)
            {
                AppLog.error("UrlCache.load("+_url+") exception==> "+e.getMessage());
                // The listener learns of the failure before the exception propagates; no success
                // event is sent on this path or on a cache hit.
                listener.onFailure(strDecode);
                e.printStackTrace();
                throw e;
            }
        }

        // Reached on a cache hit or after a successful download.
        FileInputStream fis = new FileInputStream(_cachedFile);

        response = new WebResourceResponse(mimeType, "", fis);
        AppLog.info("UrlCache.load("+_url+") end, mimeType="+mimeType+", ==> return _cachedFile");

        return	response;
    }

    /**
     * Downloads into the page root's new-cache directory.
     */
    public WebResourceResponse fetch(String _url ) throws Exception
    {
        return	fetchResource(_url, false  );
    }

    /**
     * Always downloads, with no cache lookup, into cacheRoot + OhaOptions.newCacheDir + host +
     * path, where cacheRoot is the global or the page root; the path rules match loadResource. The
     * MIME type is guessed from the decoded URL name and may be null when it has no known
     * extension.
     */
    public WebResourceResponse fetchResource(String _url, boolean saveToGlobal) throws Exception
    {
        try{
            AppLog.info("UrlCache.loadByNetwork("+_url+") start, _isGlobal="+saveToGlobal);
            String cacheRoot;
            if (saveToGlobal)
                cacheRoot = this.globalCacheRoot;
            else
                cacheRoot = this.pageCacheRoot;

            AppLog.info("UrlCache.loadByNetwork("+_url+") start, _cacheRoot="+cacheRoot);
            // As in loadResource, '+' is escaped first, so a literal plus survives decoding.
            String strDecode = URLDecoder.decode(_url.replace("+", "%2B"), "utf-8");

            String mimeType = URLConnection.guessContentTypeFromName(strDecode);

            Uri _uri = Uri.parse(strDecode);
            String _path = _uri.getEncodedPath();
            String _dir = _uri.getHost();

            if (_path.contains(";")) {
                return null;
            }
            if (!_path.contains(".")) {
                if (_path.lastIndexOf("/")+1 == _path.length()) {
                    AppLog.info("UrlCache.loadByNetwork _path cp0 =" + _path);
                    _path = _path.substring(0, _path.lastIndexOf("/"));
                    AppLog.info("UrlCache.loadByNetwork _path cp1 =" + _path);
                }
                _path += "/_oha_default.html";
                AppLog.info("UrlCache.loadByNetwork("+_url+") ,modify _path="+_path);
            }

            // Creates cacheRoot + OhaOptions.newDirName up front; the file's own parent
            // directories are made by downloadAndStore.
            File dirtmp = new File(cacheRoot + OhaOptions.newDirName);
            if (!dirtmp.exists()) dirtmp.mkdirs();

            File _tmpFile = new File(cacheRoot + OhaOptions.newCacheDir + File.separator + _dir + _path);
            // With testUrlApp on, a global download from .../OHA/OHA_API/Test... is stored under
            // .../OHA/OHA_API...; only the local path changes, and the URL fetched stays the same.
            if(saveToGlobal && SettingsStore.testUrlApp)
            {
                String _tmpPath = _path.replace("OHA/OHA_API/Test", "OHA/OHA_API");
                _tmpFile = new File(cacheRoot + OhaOptions.newCacheDir + File.separator + _dir + _tmpPath);
            }
            // Checked after the replacement, so the substituted path must also stay inside the
            // root.
            if (!isWithin(cacheRoot + OhaOptions.newCacheDir, _tmpFile)) {
                return null;
            }

            try {

                downloadAndStore(strDecode, _tmpFile);

            } catch(FileNotFoundException exc)
            {
                exc.printStackTrace();
                AppLog.error("UrlCache.loadByNetwork FileNotFoundException("+_url+") :"+exc.toString());

                // In strict mode the miss is swallowed and downloadAndStore has already deleted
                // the file. Opening it below then throws a FileNotFoundException, which the outer
                // catch turns into a null return.
                if(!Defaults.strictMode) throw exc;
            }catch (SocketTimeoutException e)
            {
                // On a timeout the listener gets onFailure and then onSuccess before the exception
                // is rethrown.
                listener.onFailure(strDecode);
                listener.onSuccess(strDecode);
                e.printStackTrace();
                AppLog.error("UrlCache.loadByNetwork SocketTimeoutException("+_url+") :"+e.toString());
                throw e;
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
                AppLog.error("UrlCache.loadByNetwork Exception("+_url+") :"+exc.toString());
                listener.onFailure(strDecode);
                throw exc;
            }

            FileInputStream fis = new FileInputStream(_tmpFile);
            AppLog.info("UrlCache.loadByNetwork("+_url+") end");
            // Unlike loadResource, this response is not kept in the response field.
            return new WebResourceResponse(mimeType, "", fis);

        }catch(FileNotFoundException exc)
        {
            exc.printStackTrace();
            AppLog.error("UrlCache.loadByNetwork Exception("+exc.getMessage()+")");
            // Strict mode returns null; otherwise the exception propagates.
            if(!Defaults.strictMode) throw exc;
            return	null;
        }
    }

    /**
     * Deletes the global root's OhaOptions.newDirName subtree, which fetchResource creates on
     * every call.
     */
    public void clearGlobalCache() throws Exception
    {
        deleteRecursively(new File(globalCacheRoot + OhaOptions.newDirName));
    }

    /**
     * Deletes the page root's OhaOptions.newCacheDir subtree, where fetchResource writes page
     * downloads.
     */
    public void clearPageCache() throws Exception {
        deleteRecursively(new File(pageCacheRoot + OhaOptions.newCacheDir));
    }

    /**
     * Replaces the default listener that ignores events.
     */
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * The name is taken relative to filesDir; pageId is left unchanged, and a later setPageId
     * overwrites this root.
     */
    public void setPageCacheRoot(String string) {
        this.pageCacheRoot = filesDir.getPath() + File.separator + string;
        AppLog.info("setPageCacheRoot="+pageCacheRoot);
    }

    /**
     * Applies the constructor's rule: a negative id gives OhaPageCache, any other id gives
     * OhaPage_<id>.
     */
    public void setPageId(int pageId) {
        this.pageId = pageId;
        if(pageId<0) {
            pageCacheRoot = filesDir.getPath() + File.separator + "OhaPageCache";
        } else {
            pageCacheRoot = filesDir.getPath() + File.separator+"OhaPage_"+this.pageId;
        }
    }

}
