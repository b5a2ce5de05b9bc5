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
    public static final boolean releaseMode = !Defaults.productionBuild;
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

    public static boolean useLocalServer = false;
    public static String baseUrl = "http://203.0.113.74/OHA";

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
