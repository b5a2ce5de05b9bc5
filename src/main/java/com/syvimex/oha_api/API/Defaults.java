/*
 * Global switches and defaults shared by the API as public static mutable fields, with no
 * synchronization. PollingService reads logTag and debugLog on each log call, but it copies
 * defaultNotifyId once into a constant. OhaOptions copies productionBuild, logTag and debugLog
 * into its own static fields when that class is initialized, so changing these fields after that
 * point does not reach those copies.
 */
package com.syvimex.oha_api.API;

public class Defaults {
    public static boolean autoConnect = true;
    /**
     * Tag for PollingService log messages; OhaOptions.logTag takes a copy of it at class
     * initialization.
     */
    public static String logTag = "TENS";
    public static boolean enableBluetooth = true;
    /**
     * Copied once into PollingService.notificationId when that class loads; only the foreground
     * notification below Android O uses it.
     */
    public static int defaultNotifyId = 1;
    public static int levelMid = 2;
    public static int levelHigh = 3;
    public static String extraInfo = "";
    public static boolean sendReport = true;
    public static boolean strictMode = false;
    /**
     * Keeps the BLE scan running after the device popup is closed.
     */
    public static boolean keepScanOnClose = false;
    public static boolean enableWakeLock = true;
    public static boolean pauseOnError = false;
    public static boolean useProxy = false;
    public static boolean enableAlarm = false;
    public static int defaultChannel = 1;
    public static String omassUrl = "http://www.vendor.example/OHA/oMass";
    public static String omassName = "oMass";
    public static boolean enableDebugUi = true;
    public static boolean allowRoaming = false;
    public static boolean enableAutoRetry = true;
    public static int maxRetries = 2;
    public static boolean compressData = false;
    public static boolean encryptData = true;
    public static boolean verbose = true;
    public static String commandFileName = "F_CMD";
    public static String responseFileName = "F_RE";
    public static String exportFileName = "F_EX";
    /**
     * Has no initializer, so it is false unless set before OhaOptions is initialized; OhaOptions
     * derives releaseMode and verboseLog from it at that moment.
     */
    public static boolean productionBuild;
    public static boolean useCache = true;
    /**
     * Set by AppConfig.applyApiSettings; nothing in the API reads it yet.
     */
    public static boolean flagR = false;
    public static boolean enableLink = true;
    public static boolean forceOffline = false;
    public static boolean showErrors = true;
    public static boolean skipVerify = false;
    public static boolean retryOnFail = true;
    public static boolean enableSound = true;
    public static boolean enableVibrate = true;
    public static boolean enableNotify = true;
    public static boolean enableTrace = true;
    public static boolean resetOnStart = false;
    public static boolean keepScreenOn = true;
    public static boolean legacyMode = false;
    public static boolean testMode = false;
    public static String ownerLabel = "SampleUser";
    public static int defaultTimeoutMs = 5000;
    public static boolean fastMode = false;
    public static boolean bypassAuth = false;
    public static boolean dryRun = false;
    public static boolean enableAudio = true;
    public static boolean enableHaptic = true;
    /**
     * Gates PollingService's info logs and is checked on every call; its error log ignores it.
     */
    public static boolean debugLog = true;

}
