package com.syvimex.oha_api.API;

import java.io.File;

/**
 * Global mutable settings and fixed path and protocol constants, read directly by the rest of the
 * API.
 */
public class OhaOptions {

    public static String apiRoot = null;
    public static boolean cacheEnabled = true;
    public static boolean updateEnabled = true;
    public static boolean sendEnabled = true;
    public static boolean showEnabled = true;
    public static boolean debugMode;
    /**
     * Fixed once, when the class loads. Setting Defaults.productionBuild afterwards does not
     * change this value.
     */
    public static final boolean releaseMode = Defaults.productionBuild;
    public static boolean autoStart = true;
    public static boolean offlineMode = false;
    public static boolean verboseLog = !Defaults.productionBuild;
    public static String testLabel = "Test";
    public static boolean retryEnabled = false;
    public static String logTag = Defaults.logTag;
    public static boolean logEnabled = Defaults.debugLog;
    /**
     * ASCII EOT (0x04) and ETX (0x03), each as a one-character string.
     */
    public static final String endOfTransmit = String.valueOf((char) 0x04);
    public static final String endOfText = String.valueOf((char) 0x03);
    /**
     * Every directory name starts with File.separator so it can be appended to a base path. On
     * Android, prevCacheDir is "/Prev/Cache".
     */
    public static final String cacheDirName = File.separator + "OhaCache";
    public static final String prevDirName = File.separator + "Prev";
    public static final String curDirName = File.separator + "Cur";
    public static final String nextDirName = File.separator + "Next";
    public static final String newDirName = File.separator + "New";
    public static final String cacheSubDir = File.separator + "Cache";
    public static final String prevCacheDir = prevDirName + cacheSubDir;
    public static final String curCacheDir = curDirName + cacheSubDir;
    public static final String newCacheDir = newDirName + cacheSubDir;
    public static final String imgDirName = File.separator + "img";
    /**
     * The API controller's page under the files directory (apiDir + controllerFileName). Without
     * it, pages fall back to the bundled oMass API.
     */
    public static String apiDir = "ohaApi" + File.separator + "OHA_Controller" + File.separator;
    public static String controllerFileName = "Config.html";
    /**
     * oMass sub devices load the API bundled under assets/ohaApi/oMass.
     */
    public static boolean localMassApi = true;
    /**
     * Page key of the multi-device page; plugging into it always opens the device popup.
     */
    public static String multiDevPageKey = "&OHA_MultiDevice";
    /**
     * Tag of the last hidden "@…" search command (Home.webSearch).
     */
    public static String commandTag = "";

    public static boolean useLocalServer = false;
    public static String baseUrl = "http://203.0.113.74/OHA";

    /**
     * With useLocalServer set, a server URL "http(s)://host[:port]/path?query" is sent to
     * baseUrl + "/host/path?query" (the local stand-in serves one folder per host). Loopback URLs
     * and anything that is not http(s) stay as they are.
     */
    public static String serverUrl(String url) {
        if (!useLocalServer || url == null) return url;
        int start = url.startsWith("http://") ? 7 : url.startsWith("https://") ? 8 : -1;
        if (start < 0) return url;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
        String host = url.substring(start, end);
        int colon = host.indexOf(':');
        if (colon >= 0) host = host.substring(0, colon);
        if (host.equals("127.0.0.1") || host.equals("localhost")) return url;
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        return base + "/" + host + url.substring(end);
    }

    public static boolean isRecordCmdTime = false;
    public static String cmdTime = "";

    public static String partnerAUrl = "http://www.partner-a.example/OHA";
    public static String partnerAServer = "http://www.vendor.example/OHA/partner-a";
    public static String omassServer = "http://www.vendor.example/OHA/oMass";
    public static String partnerBServer = "http://www.vendor.example/OHA/partner-b";
    public static String oLaserServer = "http://www.vendor.example/OHA/oLaser";
    public static String oThermoServer = "http://www.vendor.example/OHA/oThermo";
    public static String ohaServer = "http://www.vendor.example/OHA";
    /**
     * Starts with '&', so it goes after a URL that already has a query.
     */
    public static String linkSuffix = "&oLink";


    /**
     * The native library that backs DecodeApi and GetDecodeKey must be loaded before the first
     * call. Otherwise Java throws UnsatisfiedLinkError.
     */
    public static byte[] decode(byte[] encoded, byte[] key) {
        return DecodeApi(encoded, key);
    }

    public static byte[] fetchDecodeKey() {
        return GetDecodeKey();
    }

    private static native byte[] DecodeApi(byte[] data, byte[] key);

    private static native byte[] GetDecodeKey();

}
