/*
 * Holds the app's settings as mutable public static fields, plus a few static final constants.
 * Several defaults are computed from earlier fields while the class initializes: the URLs built
 * from mapNamespaceUrl, defaultPageUrl and defaultPageFile, the echo host copies, verboseLogging
 * and the isDebug-based finals. Those derived fields keep their first values if their source
 * fields are reassigned later. applyApiSettings copies a subset of these fields, plus fixed
 * literals, into the API library's Defaults. It reads the fields at call time, so it has to run
 * after any overrides it should pick up.
 */
package com.syvimex.home;

import com.syvimex.oha_api.API.Defaults;

public class AppConfig {
    public static boolean flagA0 = false;
    /**
     * getMapId subtracts this from a pager position to index mapIds, then adds it back to the
     * stored id. With the default 2, position 3 and mapIds [5, 0] give 0 + 2 = 2. updateMapData
     * subtracts a literal 2, and getMapId leaves positions below a literal 2 unmapped, so those
     * spots do not follow this field.
     */
    public static int mapIndexOffset = 2;
    public static int mapIndexOffsetA = 2;
    /**
     * When true, setMapData posts notifyDataSetChanged 200 ms after it parses a changed map. When
     * false, map mode refreshes from onPageSelected instead, when position 2 is reached with a
     * changed mapping or from another position. Either way the refresh rebuilds every page, since
     * getItemPosition reports POSITION_NONE.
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

    /**
     * A static final field with a constant initializer is a compile-time constant. Classes
     * compiled against it embed the value, so it cannot change at runtime, and edits need those
     * readers recompiled. flagK, flagL, flagM, flagN and flagM1 work the same way.
     */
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
    /**
     * Copied into Defaults.defaultChannel each time applyApiSettings runs.
     */
    public static int displayType = 1;
    public static boolean flagQ = true;
    public static boolean flagQ0 = true;
    public static boolean flagR = true;
    public static boolean flagS = false;
    /**
     * Copied into Defaults.omassName by applyApiSettings.
     */
    public static String appName = "oMass";
    /**
     * Forms the prefix of defaultHomeUrl at class initialization, and applyApiSettings puts it in
     * Defaults.omassUrl. A later reassignment reaches Defaults on the next applyApiSettings call
     * but leaves defaultHomeUrl as first built.
     */
    public static String mapNamespaceUrl = "http://www.vendor.example/app/oMass";
    public static boolean flagT = true;
    /**
     * Joined into defaultHomeUrl and localPageUrl when the class initializes; those fields keep
     * the old file name if this one is reassigned.
     */
    public static String defaultPageFile = "default.html";
    public static boolean flagU = true;
    public static boolean flagV = false;
    public static boolean flagW = false;
    public static boolean flagX = true;
    public static String queryPrefix = "?aaccbb=";
    /**
     * ECHO_EXCLUDE takes this value when the class initializes and does not follow later
     * reassignment.
     */
    public static String serverHost = "www.vendor.example";
    /**
     * Base of localPageUrl and defaultSoftUrl, which are built from it once at class
     * initialization.
     */
    public static String defaultPageUrl = "file:///android_asset/html/" + "default";
    /**
     * Source of ECHO_EXCLUDE_ALT's initial value, copied once at class initialization.
     */
    public static String companyHost = "www.company.example";
    public static int listenPort = 10001;
    public static int defaultMode = 1;
    public static boolean optB0 = false;
    public static boolean optC0 = true;
    /**
     * With the default true, verboseLogging, flagW1 and flagX1 start out false, and
     * applyApiSettings sets Defaults.productionBuild to false. The three fields are computed only
     * once at class initialization, so setting isDebug at runtime changes only what
     * applyApiSettings copies.
     */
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
     * Turns on position remapping in FragmentViewPagerAdapter. Its constructor loads the stored
     * map string only while this is true. While it is true, getMapId, instantiateItem, destroyItem
     * and getCurrentWebCtrl translate pager positions through mapIds.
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
     * Built once from mapNamespaceUrl, a slash and defaultPageFile. Static initializers run in
     * textual order, so both sources already hold their literals here, and the result ends in
     * /default.html.
     */
    public static String defaultHomeUrl = mapNamespaceUrl + "/" + defaultPageFile;
    public static String companyUrl = "http://www.company.example/";
    /**
     * Its default begins with companyUrl, so it passes the officialUrlPrefix test as long as
     * neither field is changed.
     */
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

    /**
     * applyApiSettings passes this to Defaults.ownerLabel, and FragmentViewPagerAdapter uses it as
     * the Log.i tag for its swipe messages.
     */
    public static String logTag = "DevLog";

    public final static boolean flagM1 = false;
    public static boolean flagN1 = false;
    public static boolean flagO1 = true;
    public static boolean flagP1 = false;
    public static boolean flagQ1 = true;
    public static boolean flagR1 = true;

    /**
     * Evaluated once as the negation of isDebug, so it is false by default. It enables the mapIds
     * dump in getMapId and the swipe log lines in FragmentViewPagerAdapter, and applyApiSettings
     * copies it into Defaults.debugLog.
     */
    public static boolean verboseLogging = !isDebug;
    public static boolean flagT1 = true;
    public static boolean flagU1 = false;
    public static boolean flagV1 = false;

    /**
     * This is not a compile-time constant despite final, because isDebug is not final. It is fixed
     * once at class initialization to !isDebug, which is false with the default isDebug. The
     * non-short-circuit & makes no difference with a literal true.
     */
    public static final boolean flagW1 = true & !isDebug;
    /**
     * Same derivation as flagW1.
     */
    public static final boolean flagX1 = true & !isDebug;

    // Web layer (com.syvimex.OHA.WebCtrl)
    public static boolean useDefaultHtml = true;
    public static boolean trimUrlSlash = false;
    public static boolean keepLoadingOnStop = false;
    public static boolean checkRedirectTimeout = false;
    public static boolean isEchoTest = false;
    /**
     * Same text as queryPrefix, without its leading question mark.
     */
    public static String ECHO_PARAM = "aaccbb=";
    public static String ECHO_EXCLUDE = serverHost;
    public static String ECHO_EXCLUDE_ALT = companyHost;
    public static boolean controlByAppGen = false;
    public static int appGenPageId = 0;
    public static boolean configJsEnabled = true;
    public static boolean directoryConfigMode = true;
    public static boolean cacheFlag = true;
    public static boolean addTimestamp = true;
    public static boolean bgEmptyHtmlResponse = false;
    public static boolean bgDirectCaching = false;
    public static boolean ignoreBgDownloadError = false;
    public static boolean appendSlashToUrl = true;
    public static boolean IGNORE_DEFAULT_HTML = false;
    public static boolean bgZipDownload = true;
    public static boolean delayedPageCheck = true;
    public static boolean testLabel = false;
    public static boolean useHttps = false;
    public static boolean checkLocalFirst = false;
    public static boolean waitForStartCmd = false;
    public static boolean forceCmdOutput = false;

    // Named options read across the app. Each is read at its use, so setting one (e.g. from
    // app_gen/Config.json in Home.onCreate) takes effect on the next read.

    // Home screen, pager and buttons.
    /** Pager position of the manual/home tab; the dev manager sits at 0. */
    public static int HOME_PAGE_INDEX = 1;
    /** First pager position of the device pages when DEV_LAST_PAGE_MODE is on. */
    public static int DEV_PAGE_START = 2;
    public static boolean DEV_LAST_PAGE_MODE = false;
    public static boolean AMPERSAND_SEARCH_ENABLED = false;
    /** The BT float button takes its visibility from SettingsStore.showBlueFloatingBtn. */
    public static boolean BT_BUTTON_USE_SETTING = true;
    public static boolean bleButtonEnabled = true;
    public static boolean fixedBleButton = false;
    public static boolean checkBleScanResult = false;
    public static boolean bleAnimationEnabled = true;
    public static boolean otgAnimationEnabled = true;
    public static boolean debugOrientation = false;
    /** Custom action bar (home logo, dev-manager icon, search view) instead of the plain one. */
    public static boolean actionBarMode = true;
    public static boolean actionBarSearch = true;
    public static boolean floatSearch = false;
    public static boolean fullScreen = false;
    public static boolean hideTitleBar = false;
    public static boolean devManagerHidden = false;
    public static boolean homeButtonOnly = false;
    public static boolean fixedFirstPage = false;
    public static boolean reloadOnRemove = false;
    public static boolean loadInThread = false;
    /** Checks for USB host (OTG) support on start. */
    public static boolean usbCheckEnabled = true;
    /** Shows the logo instead of the notify icon and keeps the action bar (service) on. */
    public static boolean useLogoIcon = false;
    public static boolean useModelName = false;
    public static boolean modelNameOverride = false;
    public static boolean useDeviceIdOnly = false;
    public static boolean keepAliveMode = false;
    public static boolean skipQuitConfirm = false;
    public static boolean devIconEnabled = false;
    public static boolean usePreviewSearch = false;
    public static boolean groupedPagesEnabled = false;
    public static boolean moveToBackEnabled = false;
    public static boolean floatWindowEnabled = false;
    public static boolean floatWindowLog = false;
    public static boolean floatWindowShow = false;
    public static boolean floatButtonEnabled = true;
    public static boolean floatHomeButtonEnabled = true;
    /** Creates the manual/home tab. */
    public static boolean showOhaUi = true;
    /** Creates the device-manager tab (initAuthHelper) on start. */
    public static boolean autoCheckUpdate = true;
    public static boolean btModeEnabled = false;
    public static boolean safeUiRestore = false;
    public static boolean keepPageListInMapMode = false;
    public static boolean panelPinned = false;
    public static boolean keepPanel = false;
    public static boolean serviceAlwaysOn = false;
    public static boolean silentUpdate = false;
    public static boolean captureMode = false;
    public static boolean localLoadMode = false;
    public static boolean autoLoadPage = false;
    public static boolean useCustomUrl = false;
    public static boolean notificationPending = false;
    public static boolean sendLocaleConfig = false;
    public static boolean showAppGenDialog = false;
    public static boolean devManagerMode = false;
    public static boolean keepRawUrl = false;
    public static boolean useRawUrl = false;
    public static boolean testPlugMode = false;
    public static boolean testProMode = false;
    public static boolean preloadNetwork = false;
    public static boolean debugToast = false;
    public static boolean readPhoneStateNeeded = false;
    public static boolean isTestMode = false;
    public static boolean allowAnyLoadedPage = false;
    public static boolean checkPluginUrl = false;
    public static boolean keepLocalUrl = false;
    public static boolean stripModelSuffix = false;
    public static boolean useNetworkUrl = false;
    public static boolean isSubDevMode = false;
    public static boolean isSubDevActive = false;
    public static boolean useOwnModelName = false;
    public static String subDevModelName = "";
    /** OPPO / vivo OTG and power-saver help. */
    public static boolean otgPrimaryEnabled = true;
    public static boolean otgSecondaryEnabled = true;
    public static boolean initDialogEnabled = true;
    public static boolean hideMailLink = false;
    public static boolean searchEnabled = true;
    public static boolean strictBusyCheck = false;

    // app_gen/Config.json (Home.onCreate).
    public static boolean singleCtrlPage = false;
    public static boolean multiPageEnabled = true;
    public static boolean haveHomePage = false;
    public static boolean haveDevManager = false;
    public static boolean oneLayerUi = false;
    public static boolean ignoreDevUrl = false;
    public static boolean appGenMiniApp = false;
    public static boolean enableBleFloatIcon = false;
    public static boolean enableSearchBar = false;
    public static boolean setUrlByIni = false;
    public static boolean modeNameFromDevice = false;
    public static boolean onlyLoadByNet = false;
    public static boolean onlyLoadByAss = false;
    public static boolean localLoadEnabled = false;
    public static boolean showOtgMsg = false;
    /**
     * Built once as defaultPageUrl, a slash and defaultPageFile, which puts the default page one
     * folder down: the path ends in default/default.html.
     */
    public static String localPageUrl = defaultPageUrl + "/" + defaultPageFile;
    /**
     * defaultPageUrl with a trailing slash, fixed at class initialization.
     */
    public static String defaultSoftUrl = defaultPageUrl + "/";

    // Page list and loading (PageManager, OhaCtrl).
    /** Fixed tabs in front of the packs: the manual/home tab and the dev-manager tab. */
    public static boolean homePageEnabled = true;
    public static boolean extraTabEnabled = true;
    public static boolean customTitleEnabled = false;
    public static boolean omassDisabled = false;
    public static boolean strictPageMatch = false;
    public static boolean matchByModel = false;
    public static boolean matchByInput = false;
    /** Off makes loadConfigNew return null (a failed load). */
    public static boolean configLoadEnabled = true;
    /** When false, "&" pages follow the current API version. */
    public static boolean lockApiVersion = false;
    /** Compares the page version with the server's before a load. */
    public static boolean checkNetApiVersion = true;
    /** Drops a pending update record when the server has the same version. */
    public static boolean deleteSameVersionHolder = true;
    public static boolean checkPageConfig = false;
    public static boolean useControllerUrl = false;
    public static boolean recheckDeviceExist = false;
    public static boolean miniAppEnabled = false;
    public static boolean hostPageMode = false;
    public static boolean singlePageMode = false;
    public static boolean firstPageOnly = false;
    public static boolean networkDisabled = false;
    public static boolean pollingEnabled = false;
    public static boolean skipDeviceReady = false;
    public static boolean forceApiVersion2 = false;
    public static boolean limitPageCount = false;
    public static int maxPageCount = 20;
    public static boolean disableUrlCache = false;
    public static boolean skipConfigThread = false;
    public static boolean assetFallback = false;
    /** onFailure is reported only while this is false. */
    public static boolean notifyOnFailure = false;
    public static boolean replacePageEnabled = false;
    public static boolean skipNewApiCheck = false;
    public static boolean newApiCheckLimited = false;
    public static boolean newApiCheckForced = false;
    public static boolean timerLogEnabled = false;

    // Web pages (FragmentOhaWebCtrl and its helpers).
    public static boolean webViewEnabled = true;
    public static boolean showOhaController = true;
    public static boolean restoreEnabled = true;
    public static boolean bgSwitch = false;
    public static boolean omitUiJson = false;
    public static boolean bgReloadEnabled = false;
    public static boolean keepAliveOnDestroy = false;
    /** oha://countdown and omass:// timers (AppTimer). */
    public static boolean timerEnabled = true;
    /** oha://appTimer commands (AppTimer). */
    public static boolean appTimerEnabled = true;
    public static boolean miniAppMode = false;
    public static boolean addTopWebViewOnPause = false;
    public static boolean alwaysForceReset = false;
    public static boolean autoBgFlag = false;
    public static boolean autoBgUrl = false;
    public static boolean autoSetDevice = false;
    public static boolean autoStartScan = false;
    public static boolean delayedSnapshot = false;
    public static boolean devReadyEnabled = false;
    public static boolean disableSaveCache = false;
    public static boolean encodeUrl = false;
    public static boolean useFixedUrl = false;
    public static String fixedSoftUrl = "";
    public static boolean hideApiWebView = false;
    public static boolean localPageEnabled = false;
    public static boolean localPageAllowed = false;
    public static boolean useLocalWeb = false;
    public static boolean normalizeBurnUrl = false;
    public static boolean resumeTimersOnPause = false;
    public static boolean searchBarEnabled = true;
    public static boolean sendPageUrlToDevice = false;
    public static boolean showTopLine = false;
    public static boolean swapTopWebView = false;
    public static boolean swipeControlBySelf = false;
    public static boolean useDevIdFromPlugIn = false;
    public static boolean syncPlugInDevId = false;
    public static boolean useAppKeyFolder = false;
    public static boolean useHomeDeviceId = false;
    public static boolean useNetworkLoad = false;
    public static boolean useSoftUrlMode = false;
    public static boolean useSoftUrlParam = false;
    public static boolean useUrlFolder = false;
    public static boolean useWebDevName = false;
    public static boolean zoomEnabled = false;

    // Device manager, manual, info and history screens.
    public static boolean startupFlag = false;
    public static boolean useOhaIndex = false;
    public static boolean showUpdates = true;
    public static boolean hideInfoIcon = false;
    public static boolean swapTitleUrl = false;
    public static boolean testMode = false;
    public static boolean debugMenuEnabled = false;
    public static boolean useCustomSerial = false;
    public static boolean hideBranding = false;
    public static boolean controllerUrlEnabled = true;
    public static boolean checkDns = true;
    public static boolean retryOnDnsFail = false;
    /** updateInfoUrl must start with this for its cached copy to be used. */
    public static String officialUrlPrefix = companyUrl;
    public static boolean showLoadingOverlay = false;
    public static boolean skipWhenUrlEmpty = false;
    public static boolean skipInit = false;
    public static boolean useLocalHome = false;
    public static boolean disableHomeLoad = false;
    public static boolean checkInitErrors = false;
    public static boolean compactLayout = false;
    /** A 1 h count-up run is stored as a usage record. */
    public static boolean recordEnabled = true;
    /** Time-charge panel in the usage history; off hides it. */
    public static boolean unlocked = false;

    // Copies the app's settings into the API library's defaults.
    public static void applyApiSettings() {
        // The inverse of isDebug, so false with the default settings.
        Defaults.productionBuild = !isDebug;
        Defaults.debugLog = verboseLogging;
        // ownerLabel gets the app's logTag, while Defaults.logTag is set to its own fixed literal
        // just below; these are separate fields.
        Defaults.ownerLabel = logTag;
        Defaults.logTag = "TENS";

        // The entries from here through exportFileName and verbose are fixed literals that ignore
        // AppConfig, so changing them means editing this method.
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
        // Defaults.flagR is fed from optX0, not from AppConfig.flagR, which this method does not
        // read.
        Defaults.flagR = optX0;
        Defaults.useCache = flagU;
    }
}
