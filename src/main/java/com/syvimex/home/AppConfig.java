package com.syvimex.home;

import com.syvimex.oha_api.API.Defaults;

/**
 * Process-wide mutable settings that are read directly at each use. A change applies on the next
 * read, with no notification. Final fields cannot change after class initialization.
 */
public class AppConfig {
    public static boolean flagA0 = false;
    /**
     * getMapId subtracts this before indexing mapIds and adds it back after. Its fixed-page check
     * uses the literal 2, so both mark the same boundary only while this is 2.
     */
    public static int mapIndexOffset = 2;
    public static int mapIndexOffsetA = 2;
    /**
     * When true, setMapData posts the rebuild. When false, onPageSelected posts it on selecting
     * position 2.
     */
    public static boolean deferNotify = false;

    public static String flagStringF0 = "";

    public static boolean flagB = false;
    public static boolean flagC = true;
    public static boolean flagD = false;
    public static boolean flagD0 = false;
    public static boolean flagE = false;
    public static boolean flagE0 = false;
    public static boolean flagF = false;
    public static boolean flagG = false;
    public static boolean flagG0 = false;
    public static boolean flagH = false;
    public static boolean flagH0 = true;
    public static boolean flagI = true;

    public static boolean flagI0 = true;

    public static final boolean flagJ = true;
    public static boolean flagJ0 = false;
    public static final boolean flagK = false;
    public static boolean flagK0 = true;
    public static boolean flagL0 = true;
    public static final boolean flagL = false;

    public static final boolean flagM = false;
    public static boolean flagM0 = true;
    public static final boolean flagN = false;
    public static boolean flagN0 = false;
    public static boolean flagO = true;
    public static boolean flagO0 = true;
    public static boolean flagP = true;
    public static int displayType = 1;
    public static boolean flagQ = true;
    public static boolean flagQ0 = true;
    public static boolean flagR = true;
    public static boolean flagS = false;
    public static String appName = "oMass";
    public static String mapNamespaceUrl = "http://www.vendor.example/app/oMass";
    public static boolean flagT = true;
    public static String defaultPageFile = "default.html";
    public static boolean flagU = true;
    public static boolean flagV = false;
    public static boolean flagW = false;
    public static boolean flagX = true;
    public static String queryPrefix = "?aaccbb=";
    public static String serverHost = "www.vendor.example";
    public static String defaultPageUrl = "file:///android_asset/html/" + "default";
    public static String companyHost = "www.company.example";
    public static int listenPort = 10001;
    public static int defaultMode = 1;
    public static boolean optB0 = false;
    public static boolean optC0 = true;
    public static boolean isDebug = true;

    public static boolean optD0 = true;
    public static boolean optE = true;
    public static boolean optE0 = true;
    public static boolean optF = true;
    public static boolean optF0 = true;
    public static boolean optG = true;
    public static boolean optG0 = false;
    public static boolean optH = true;
    public static boolean optH0 = true;
    public static boolean optI = false;
    public static boolean optI0 = true;
    public static boolean optJ3 = false;
    public static boolean optJ0 = true;
    public static boolean optK = false;
    public static boolean optK0 = false;
    public static boolean optL = false;
    public static boolean optL0 = true;
    public static boolean optM = true;
    public static boolean optM0 = false;
    public static boolean optN = true;
    public static boolean optN0 = true;
    public static boolean optO = true;
    public static boolean optO0 = false;
    public static boolean optP = true;
    public static boolean optP0 = true;
    public static boolean optQ = true;
    public static boolean optQ0 = false;
    public static boolean optR = true;
    public static boolean optR0 = false;
    public static boolean optS = true;
    public static boolean optT = false;
    /**
     * When off, pager positions are fragment indices and stored map data is not loaded.
     */
    public static boolean mapModeEnabled = false;
    public static boolean optT0 = true;
    public static boolean optU = true;
    public static boolean optU0 = true;
    public static boolean optV = false;
    public static boolean optV0 = false;
    public static boolean optW = false;
    public static boolean optW0 = false;
    public static boolean optX = true;
    public static boolean optX0 = false;
    public static boolean optY = true;
    public static boolean optY0 = true;
    public static boolean optZ0 = false;
    public static boolean optS0 = false;
    /**
     * Evaluated once at class initialization from the fields declared above. Later changes to them
     * do not update it.
     */
    public static String defaultHomeUrl = mapNamespaceUrl + "/" + defaultPageFile;
    public static String companyUrl = "http://www.company.example/";
    public static String updateInfoUrl = "http://www.company.example/osa/index.html";
    public static boolean flagX0 = false;
    public static boolean flagY0 = true;
    public static String supportEmail = "support@company.example";
    public static String updateDownloadUrl = "http://www.company.example/download/APP/Apk/android_app_update/";
    public static String versionFileName = "oha_version_file.json";

    public static boolean flagC1 = false;
    public static boolean flagD1 = true;
    public static boolean flagE1 = true;
    public static boolean flagF1 = true;
    public static boolean flagG1 = false;
    public static boolean flagH1 = false;
    public static boolean flagI1 = true;
    public static boolean flagJ1 = true;
    public static boolean flagK1 = false;

    public static String logTag = "DevLog";

    public final static boolean flagM1 = false;
    public static boolean flagN1 = false;
    public static boolean flagO1 = true;
    public static boolean flagP1 = false;
    public static boolean flagQ1 = true;
    public static boolean flagR1 = true;

    /**
     * Computed once at class initialization, so it is false while isDebug starts true. Changing
     * isDebug later does not recompute it.
     */
    public static boolean verboseLogging = !isDebug;
    public static boolean flagT1 = true;
    public static boolean flagU1 = false;
    public static boolean flagV1 = false;

    /**
     * true & !isDebug equals !isDebug. Because isDebug is not final, both flags are set at class
     * initialization, not at compile time.
     */
    public static final boolean flagW1 = true & !isDebug;
    public static final boolean flagX1 = true & !isDebug;

    // Copies the app's settings into the API library's defaults.
    public static void applyApiSettings() {
        // Values are copied at call time, and later changes here are not seen by Defaults. Call
        // this after adjusting the fields above.
        Defaults.productionBuild = isDebug;
        Defaults.debugLog = verboseLogging;
        Defaults.ownerLabel = logTag;
        Defaults.logTag = "TENS";

        Defaults.enableBluetooth = true;
        Defaults.defaultNotifyId = 1;
        Defaults.levelMid = 2;
        Defaults.levelHigh = 3;
        Defaults.sendReport = true;
        Defaults.strictMode = false;
        Defaults.enableWakeLock = true;
        Defaults.pauseOnError = false;
        Defaults.exportFileName = "F_EX";
        Defaults.verbose = false;
        Defaults.useProxy = flagG0;
        Defaults.enableAlarm = flagJ0;
        Defaults.testMode = flagN0;
        Defaults.defaultChannel = displayType;
        Defaults.omassUrl = mapNamespaceUrl;
        Defaults.omassName = appName;
        Defaults.flagR = optX0;
        Defaults.useCache = flagU;
    }
}
