package com.syvimex.OHA.utility;

import android.content.Context;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a small text resource, and the URL rules the page loaders share: a page "folder" is
 * the URL up to its last '/', and a last path part without a '.' is a folder, not a file.
 */
public class NetLoader {

    private static final String ASSET_API = "file:///android_asset/ohaApi/";

    Context context;
    String url;
    String charset;

    /**
     * charset names the body's encoding; "" means UTF-8.
     */
    public NetLoader(Context context, String url, String charset) {
        this.context = context;
        this.url = url;
        this.charset = (charset == null || charset.length() == 0) ? "UTF-8" : charset;
    }

    /**
     * Blocking GET. Returns the body with its lines joined by '\n' (no trailing newline), or ""
     * on any failure or a status other than 200. Server URLs go to the local server when
     * OhaOptions.useLocalServer is set.
     */
    public String load() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(OhaOptions.serverUrl(url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AppLog.warn("NetLoader.load(" + url + ") status=" + connection.getResponseCode());
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (body.length() > 0) {
                    body.append('\n');
                }
                body.append(line);
            }
            reader.close();
            return body.toString();
        } catch (Exception e) {
            AppLog.error("NetLoader.load(" + url + ") " + e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Index of the '/' that starts the path, or -1 when the URL has no path ("http://host").
     */
    private static int pathStart(String url) {
        int scheme = url.indexOf("://");
        int from = scheme == -1 ? 0 : scheme + 3;
        // "file:///x" has an empty host, so its path starts right after "://".
        return url.indexOf('/', from);
    }

    /**
     * The URL without its query or fragment.
     */
    private static String stripQuery(String url) {
        int cut = url.length();
        int q = url.indexOf('?');
        int h = url.indexOf('#');
        if (q != -1) cut = q;
        if (h != -1 && h < cut) cut = h;
        return url.substring(0, cut);
    }

    /**
     * Whether the last path part names a file, i.e. contains a '.'. "http://host/a/Config.html"
     * has one; "http://host/a", "http://host/a/" and "http://host.example" have none.
     */
    public static boolean hasFileName(String url) {
        if (url == null) {
            return false;
        }
        String bare = stripQuery(url);
        int path = pathStart(bare);
        if (path == -1) {
            return false;
        }
        String last = bare.substring(bare.lastIndexOf('/') + 1);
        return last.indexOf('.') != -1;
    }

    /**
     * The URL's folder with a trailing '/': a file part is dropped ("…/a/Config.html" gives
     * "…/a/"), a folder gets the slash ("…/a" gives "…/a/"). The query is dropped.
     */
    public static String ensureTrailingSlash(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }
        String bare = stripQuery(url);
        if (hasFileName(bare)) {
            return bare.substring(0, bare.lastIndexOf('/') + 1);
        }
        return bare.endsWith("/") ? bare : bare + "/";
    }

    /**
     * Adds '/' after a folder path so the page loads as the folder's index; a URL that ends in a
     * file name or '/' is returned as it is. The query and fragment are kept after the slash.
     *
     * @throws MalformedURLException when url is not a URL
     */
    public static String appendSlashIfNoFile(String url) throws MalformedURLException {
        new URL(url);
        String bare = stripQuery(url);
        if (bare.endsWith("/") || hasFileName(bare) || pathStart(bare) == -1 && bare.indexOf("://") == -1) {
            return url;
        }
        return bare + "/" + url.substring(bare.length());
    }

    /**
     * The URL up to and including the last '/' of its path (query dropped), e.g.
     * "http://host/a/b.html?x=1" gives "http://host/a/".
     */
    public static String getWebLoadUrlLastSlash(String url) {
        if (url == null) {
            return "";
        }
        String bare = stripQuery(url);
        if (pathStart(bare) == -1 && bare.indexOf("://") != -1) {
            return bare + "/";
        }
        return bare.substring(0, bare.lastIndexOf('/') + 1);
    }

    /**
     * Two page URLs are the same page when they lie in the same folder.
     */
    public static boolean isSameUrl(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return getWebLoadUrlLastSlash(a).equals(getWebLoadUrlLastSlash(b));
    }

    /**
     * A bundled API page "file:///android_asset/ohaApi/<api>/…" becomes its copy on the server,
     * "<ohaServer>/OHA_API/<api>/…". Other URLs are returned as they are.
     */
    public static String toNetworkUrl(String url) {
        if (url == null || !url.startsWith(ASSET_API)) {
            return url;
        }
        return OhaOptions.ohaServer + "/OHA_API/" + url.substring(ASSET_API.length());
    }
}
