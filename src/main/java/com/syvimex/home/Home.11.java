package com.syvimex.home;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;
import app.dialog.InfoFragment;
import app.dialog.OtgHelpView;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.OhaBurnDialog;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.AppGenDialog;
import com.syvimex.OHA.utility.FileUtil;
import com.syvimex.OHA.utility.IpLocator;
import com.syvimex.OHA.utility.LinuxUsbMonitor;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.OHA.utility.NotificationActivity;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.osc.othe.ohaAliyunOssCtrl;
import com.syvimex.usermanual.fra_user_manual_main;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class Home extends FragmentActivity implements SearchView.OnQueryTextListener {

    //view pager
    public OHAViewPager viewPager;
    private Semaphore addPageSemaphore = null;
    private Semaphore subDevLoadSemaphore = null;
    private boolean firstLaunch = true;
    private OhaBurnDialog burnHelper = null;
    /**
     * Tasks posted here always run on the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    private ActionBar actionBar = null;
    public HomeManager homeManager;
    RelativeLayout actionBarLayout = null;
    ImageView backgroundImage = null;
    Context context = this;
    private boolean isLocked = false;
    private InfoFragment fragmentFactory = null;
    /**
     * Manual
     */
    public fra_user_manual_main userManualFragment = null;
    int fragmentIndex = 0;
    /**
     * Fragment array.
     */
    List<Fragment> fragments = new ArrayList<>();
    /**
     * Fragment Adapter
     */
    public FragmentViewPagerAdapter fragmentAdapter = null;
    ImageView logoImage;
    ImageView iconImage;
    OtgHelpView bleScanner = null;
    /**
     * Field initializers run in declaration order, so mainHandler must stay declared above this
     * line or the controller receives null.
     */
    BrightnessController brightnessTracker = new BrightnessController(this, mainHandler);
    OtgAlertManager alertHelper = new OtgAlertManager(this);
    IpLocator.IpInfo dataHelper;
    ScreenOrientationListener orientationListener;
    private NetworkManager networkCtrl;
    private RelativeLayout bottomLayout;
    private LinearLayout bannerLayout;

    private RelativeLayout overlayLayout2;

    private RelativeLayout toolbarLayout;
    private LinuxUsbMonitor ohaManager;
    private Vibrator vibrator;/////震動功能//
    String pendingUrl = "";
    int maxPages = 100;
    /**
     * Tells the next resume to send the task to the back when the launch came from the service.
     */
    boolean isCloseRequested = false;
    /**
     * Flag indicating if the app should move the task to back after resuming
     */
    boolean isCalledByService = false;
    boolean autoStart = false;
    int retryCount = 0;


    public float alertOffset;
    public RelativeLayout overlayLayout = null;


    NotificationManager notificationManager = null;


    public boolean destroyed = false;
    boolean isInitDone = false;

    boolean isAdapterStale = false;

    public List<ImageView> imageViews = new ArrayList<ImageView>();

    int lastDevPage = 1;
    private boolean handled = false;

    @Override
    protected void onResume() {
        super.onResume();

        AppLog.info("Home.onResume.mbIsResumeNeedMoveTaskToBack=" + isCalledByService + "app_oha_Settings.mAutoGo2Foreground" + SettingsStore.autoGo2Foreground);
        boolean bIsScreanOn = isScreenOn2();
        boolean bIsForeground = isApplicationInForeground(this.context);
        AppLog.info("Home.onResume bIsScreanOn=" + true + ";HomeManager._af._isOnPause=" + HomeManager.lockState.paused + ";isApplicationInForeground=" + bIsForeground);
        if (AppConfig.serviceModeEnabled && this.isCalledByService && SettingsStore.autoGo2Foreground && bIsScreanOn) {
            // The flag is cleared before posting, so each service launch sends the task to the
            // back at most once. A later resume takes the normal path.
            this.isCalledByService = false;
            int nDelayTime = 0;
            AppLog.info("Home.onResume.moveTaskToBack start postDelayed nDelayTime=" + nDelayTime);
            // A delay of 0 still queues the call behind the current message, so moveTaskToBack
            // runs after onResume has finished.
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.info("Home.onResume.moveTaskToBack start  isScreenOn()" + isScreenOn2());
                    ((Home) context).moveTaskToBack(true);
                    if (AppConfig.verboseLogging) {
                        Calendar calendar = Calendar.getInstance(java.util.Locale.getDefault());
                        String timeTxt = ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
                        Toast.makeText(Home.this, "Home.onResume moveTaskToBack:" + timeTxt, Toast.LENGTH_LONG).show();
                        if (AppConfig.floatWindowEnabled) {
                            FloatWindow floatWindow = FloatWindowManager.floatWindow;
                            if (floatWindow != null) {
                                floatWindow.setTitleText("Home.onResume:" + timeTxt);
                            }

                        }


                    }


                }
            }, nDelayTime);
        } else {
            // The saved brightness stage is restored only while an adjustment is active and the
            // current page is plugged in.
            if (checkCurPagePlugIn(false)) {
                if (this.brightnessTracker.inAdjust) {
                    this.brightnessTracker.setBrightnessLevel(this.brightnessTracker.stage);
                }
            }
            AppLog.info("Home.onResume notifForegroundNotification");
            // The foreground service is started only while a device is running.
            if (this.homeManager.checkRunningDevice(false)) {
                AppLog.info("Home.onResume notifForegroundNotification cp1");
                startForegroundService();
            }
        }
        if (AppConfig.verboseLogging) {
            Log.i("home", "home App onResume _isRunning=" + HomeManager.lockState.running);
        }
        destroyed = false;
        // This runs on every resume until the terms are accepted. The popup is posted 100 ms later
        // instead of shown inside onResume.
        if (!AppPreferences.initialTermsAgreed) {
            homeManager.logEvent("A_EVEN", "Terms Agree:" + AppPreferences.initialTermsAgreed, true);
            if (AppConfig.verboseLogging) {
                Log.i("home", "home onResume mbIsInitialTermsAgree");
            }
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PopupUtil.showTermsView(viewPager, Home.this, context.getString(com.oha.happydoit.R.string.open_alert_title), alertOffset, false);
                }
            }, 100);
        }
        // The done flag is written before the branch, so this first-run step happens once even
        // when OSS init throws. Only manufacturer strings containing "ASUS" or "asus" match.
        if (!AppPreferences.initialDone) {
            AppPreferences.setInitialDone(true);
            String strBrand = Build.MANUFACTURER;
            String strModel = Build.MODEL;
            if (strBrand.contains("ASUS") || strBrand.contains("asus")) {
                AppPreferences.setSleepMode(false);
            } else {
                try {
                    ohaAliyunOssCtrl.init(Home.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (AppConfig.autoLoadPage) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.info("home onResume bIsHaveDevice=" + homeManager.ohaCtrl.bIsHaveDevice());
                    // Pages are auto-loaded only when no device is attached and no page table
                    // exists yet.
                    if (!homeManager.hasDevice() && homeManager.ohaCtrl.GetPageTable() == null) {
                        String strDevUrl = AppConfig.appName;
                        // A custom device URL replaces the app name only when enabled and
                        // non-empty.
                        if (AppConfig.useCustomUrl && homeManager.deviceUrl.length() != 0) {
                            strDevUrl = homeManager.deviceUrl;
                        }
                        String _strConfigUrl = AppConfig.defaultPageUrl;
                        String _strSoftUrl = AppConfig.defaultSoftUrl;
                        // A leading "&" names a remote device folder, built from the name without
                        // the "&". For "&abc" the base is ".../OHA_API/abc/". When showEnabled is
                        // set, only the part before ":" is used, so "&abc:1" also gives
                        // ".../abc/".
                        if (strDevUrl.startsWith("&")) {
                            String _strBaseUrl;
                            if (OhaOptions.debugMode && strDevUrl.contains("oMass")) {
                                _strBaseUrl = "http://www.device-vendor.example/OHA/OHA_API/oMass" + (File.separator);
                            } else {
                                _strBaseUrl = "http://www.device-vendor.example/OHA/OHA_API" + File.separator + strDevUrl.substring(1) + (File.separator);
                                if (OhaOptions.showEnabled) {
                                    String strDevName = strDevUrl.split(":")[0];
                                    _strBaseUrl = "http://www.device-vendor.example/OHA/OHA_API" + File.separator + strDevName.substring(1) + (File.separator);
                                }
                            }
                            AppLog.info("IsUrlTestMode cp0=" + OhaOptions.offlineMode);
                            if (OhaOptions.offlineMode) {
                                // Offline mode loads from a testLabel subfolder of the same base.
                                _strBaseUrl = _strBaseUrl + OhaOptions.testLabel + "/";
                            }
                            _strConfigUrl = _strBaseUrl + "Config.html";
                            _strSoftUrl = AppConfig.defaultHomeUrl;
                        } else {
                            // When the default soft page is not among the bundled assets, loading
                            // falls back to mapNamespaceUrl and the default home URL.
                            String strCheckpath = AppConfig.defaultSoftUrl.replace("file:///android_asset/", "");
                            {
                                AppLog.info("AppGen_IsSingleCtrlPage cp0");
                                if (!PopupUtil.hasAsset(context, strCheckpath)) {
                                    AppLog.info("AppGen_IsSingleCtrlPage cp1");
                                    _strConfigUrl = AppConfig.mapNamespaceUrl;
                                    _strSoftUrl = AppConfig.defaultHomeUrl;
                                }
                            }
                            AppLog.info("AppGen_IsSingleCtrlPage cp _strConfigUrl=" + _strConfigUrl + ";_strSoftUrl=" + _strSoftUrl);
                            // The config URL gets "Config.html" only when the soft URL has no file
                            // name of its own.
                            if (!NetLoader.hasFileName(_strSoftUrl)) {
                                // A trailing slash means lastIndexOf("/") + 1 equals the length,
                                // so only the file name is added. "a/b/" becomes "a/b/Config.html"
                                // and "a/b" becomes "a/b/Config.html". An empty string also
                                // matches (-1 + 1 == 0) and becomes "Config.html".
                                if (_strConfigUrl.lastIndexOf("/") + 1 == _strConfigUrl.length()) {
                                    _strConfigUrl = _strConfigUrl + "Config.html";
                                } else {
                                    _strConfigUrl = _strConfigUrl + "/Config.html";
                                }
                            }

                        }
                        AppLog.info("Home.onResume show _dialog_app_gen mHomeManager.mOhaCtrl.bIsHaveDevice() cp0=" + Home.this.homeManager.ohaCtrl.bIsHaveDevice());
                        // With the dialog enabled, loading waits for the user's answer. Otherwise
                        // the URLs computed above are loaded at once.
                        if (AppConfig.showAppGenDialog) {
                            AppLog.info("Home.onResume show _dialog_app_gen mHomeManager.mOhaCtrl.bIsHaveDevice()=" + Home.this.homeManager.ohaCtrl.bIsHaveDevice());
                            AppGenDialog _appGenDailog = new AppGenDialog(context, (View) viewPager.getParent(), "", "");
                            _appGenDailog.setCallback(new AppGenDialog.DialogCallback() {
                                @Override
                                public void onResult(boolean resultOk, String resultString) {
                                    // A cancelled dialog or an empty result loads nothing.
                                    if (resultOk && !resultString.equals("")) {
                                        try {
                                            {
                                                AppLog.info("Home.AppGen_IsSingleCtrlPage mOhaCtrl.loadPageByPlugIn CP0");
                                                // The entered string is stored globally, so later
                                                // URL builds in this callback and elsewhere use it.
                                                AppConfig.mapNamespaceUrl = resultString;
                                                // The URLs are rebuilt from AppConfig.appName and
                                                // the new mapNamespaceUrl rather than reused from
                                                // the outer runnable.
                                                String strDevUrl = AppConfig.appName;
                                                String _strConfigUrl = AppConfig.defaultPageUrl;
                                                String _strSoftUrl = AppConfig.defaultSoftUrl;
                                                if (strDevUrl.startsWith("&")) {
                                                    String _strBaseUrl;
                                                    if (OhaOptions.debugMode && strDevUrl.contains("oMass")) {
                                                        _strBaseUrl = "http://www.device-vendor.example/OHA/OHA_API/oMass" + (File.separator);
                                                    } else {
                                                        _strBaseUrl = "http://www.device-vendor.example/OHA/OHA_API" + (File.separator) + strDevUrl.substring(1) + (File.separator);
                                                        if (OhaOptions.showEnabled) {
                                                            String strDevName = strDevUrl.split(":")[0];
                                                            _strBaseUrl = "http://www.device-vendor.example/OHA/OHA_API" + (File.separator) + strDevName.substring(1) + (File.separator);
                                                        }
                                                    }
                                                    AppLog.info("IsUrlTestMode cp1=" + OhaOptions.offlineMode);
                                                    if (OhaOptions.offlineMode) {
                                                        _strBaseUrl = _strBaseUrl + OhaOptions.testLabel + "/";
                                                    }
                                                    _strConfigUrl = _strBaseUrl + "Config.html";
                                                    _strSoftUrl = AppConfig.mapNamespaceUrl;
                                                } else {
                                                    String strCheckpath = AppConfig.defaultSoftUrl.replace("file:///android_asset/", "");
                                                    AppLog.info("AppGen_IsSingleCtrlPage cp0 strCheckpath:" + strCheckpath);
                                                    // An empty asset path skips the asset lookup and
                                                    // keeps the default URLs.
                                                    if (strCheckpath.length() > 0) {
                                                        if (!FileUtil.assetExists(context, strCheckpath)) {
                                                            AppLog.info("AppGen_IsSingleCtrlPage cp1");
                                                            _strConfigUrl = AppConfig.mapNamespaceUrl;
                                                            _strSoftUrl = AppConfig.mapNamespaceUrl;
                                                        }
                                                    }

                                                    AppLog.info("AppGen_IsSingleCtrlPage cp _strConfigUrl=" + _strConfigUrl + ";_strSoftUrl=" + _strSoftUrl);
                                                    // Without a file name in the soft URL, both URLs get
                                                    // default pages. A base "x/y" gives
                                                    // "x/y/Config.html" and "x/y/default.html".
                                                    if (!NetLoader.hasFileName(_strSoftUrl)) {
                                                        if (_strConfigUrl.lastIndexOf("/") + 1 == _strConfigUrl.length()) {
                                                            _strConfigUrl = _strConfigUrl + "Config.html";
                                                        } else {
                                                            _strConfigUrl = _strConfigUrl + "/Config.html";
                                                        }

                                                        if (_strSoftUrl.lastIndexOf("/") + 1 == _strSoftUrl.length()) {
                                                            _strSoftUrl = _strSoftUrl + "default.html";
                                                        } else {
                                                            _strSoftUrl = _strSoftUrl + "/default.html";
                                                        }
                                                    }
                                                    // This runs after the block above, so the config URL
                                                    // ends in a file name even when the soft URL already
                                                    // had one.
                                                    if (!NetLoader.hasFileName(_strConfigUrl)) {
                                                        if (_strConfigUrl.lastIndexOf("/") + 1 == _strConfigUrl.length()) {
                                                            _strConfigUrl = _strConfigUrl + "Config.html";
                                                        } else {
                                                            _strConfigUrl = _strConfigUrl + "/Config.html";
                                                        }
                                                    }
                                                }
                                                homeManager.ohaCtrl.loadPageByPlugIn(strDevUrl, _strConfigUrl, _strSoftUrl);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } else {
                            {
                                try {
                                    AppLog.info("AppGen_IsSingleCtrlPage mOhaCtrl.loadPageByPlugIn");
                                    homeManager.ohaCtrl.loadPageByPlugIn(strDevUrl, _strConfigUrl, _strSoftUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
        }

        this.homeManager.onResume();
        AppLog.info("AppGen_IsSingleCtrlPage mOhaCtrl.loadPageByPlugIn HomeManager._af._isRunning=" + HomeManager.lockState.running);
        // When not running, the work below is posted 100 ms later and skipped if the screen is off
        // by then. Only clearSearchFocus always runs.
        if (!HomeManager.lockState.running) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isScreenOn2()) {
                        if (AppConfig.verboseLogging) {
                            Log.d("TENS", "HOME :: onDevPlugIn : ScreenOn()onResume() mbIsInitDone=" + isInitDone);
                        }
                        // initData runs only until isInitDone is set.
                        if (!isInitDone) {
                            homeManager.sendWidth();
                            initData();
                        }
                        if (isAdapterStale) {
                            try {
                                if (fragmentAdapter != null) {
                                    AppLog.info("Home.onResume() .notifyDataSetChanged()");
                                    relayToManager("A_EVEN", "HOME :: onDevPlugIn : ScreenOn()onResume()  mFragmentAdapter.notifyDataSetChanged()", true);
                                    fragmentAdapter.notifyDataChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The flag is set again on failure, so a later resume retries the
                                // adapter refresh.
                                isAdapterStale = true;
                            }
                        }

                        if (AppConfig.verboseLogging) {
                            Log.d("TENS", "HOME :: onDevPlugIn : ScreenOn()onResume() AutoSwitchPluginPage start _isUSBConnect=" + PageManager.sIsFirstLaunch);
                        }
                        // The background service starts on first launch or during an update, but
                        // never in map mode.
                        if (PageManager.sIsFirstLaunch || PageManager.sIsUpdating) {
                            if (!AppConfig.mapModeEnabled) {
                                AppLog.info("HOME :   AutoSwitchPluginPage cp3");
                                startBackgroundService(true);
                            }
                            if (AppConfig.verboseLogging) {
                                Log.d("TENS", "HOME :: onDevPlugIn : ScreenOn()onResume() AutoSwitchPluginPage end");
                            }
                            if (homeManager.pendingRefresh) {
                                // refreshTabBar runs on a new worker thread. pendingRefresh is
                                // cleared only after it returns, so a resume in the meantime can
                                // start another refresh.
                                Thread pageThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshTabBar();
                                        homeManager.pendingRefresh = false;
                                    }
                                });
                                pageThread.start();
                            }
                        }
                    }
                    clearSearchFocus();
                }
            }, 100);
        }

        // Page navigation is rebuilt only when idle, with no remembered device tag, and the
        // toolbar hidden.
        if (!HomeManager.lockState.running && homeManager.lastDeviceTag.equals("") && toolbarLayout.getVisibility() == View.INVISIBLE) {
            refreshPageNav();
        }

        if (toolbarLayout.getVisibility() == View.VISIBLE) {
            fragmentFactory.onResume();
            setHintVisible(false);
            hideButtonsForMode();
        }

        // The paused state is cleared only after the checks above, so they still see the state
        // from before the resume.
        HomeManager.lockState.paused = false;

        if (AppConfig.notificationPending && NotificationActivity.notificationShown) {
            NotificationActivity.notificationShown = false;
        }
        // Any pending hide is cancelled first, so a banner shown again is not hidden early by an
        // older task. It then stays visible for 3000 ms. Pending show tasks are not removed.
        if (this.bannerLayout.getVisibility() == View.GONE || this.bannerLayout.getVisibility() == View.INVISIBLE) {
            this.mainHandler.removeCallbacks(this.hideAnimTask);
            this.mainHandler.postDelayed(this.showBannerTask, 0);
            this.mainHandler.postDelayed(this.hideAnimTask, 3000);

        }

        // Listening starts only when the sensor can report orientation. Otherwise a toast appears
        // in verbose mode.
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            if (AppConfig.verboseLogging) {
                Toast.makeText(this, "Can't Detect Orientation!", Toast.LENGTH_LONG).show();
            }
        }
        ohaManager.start3();
        // Only the first FragmentOhaWebCtrl gets handleAppResume. The loop is skipped entirely
        // when the last list entry is null. The class name is compared exactly, so a subclass does
        // not match.
        int fragmentCount1 = fragments.size();
        if (fragmentCount1>0){
            if(fragments.get(fragmentCount1-1)!=null) {

                for (int fragment_index = 0; fragment_index < fragmentCount1; fragment_index++) {
                    String className = fragments.get(fragment_index).getClass().getName();
                    if (className.equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                        FragmentOhaWebCtrl fragment = (FragmentOhaWebCtrl) fragments.get(fragment_index);
                        try {
                            fragment.handleAppResume();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Task to hide the banner layout
     */
    Runnable hideAnimTask = new Runnable() {
        @Override
        public void run() {
            if (bannerLayout != null) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(1000);
                bannerLayout.startAnimation(alphaAnimation);
                // Visibility changes at once while the 1000 ms fade plays on top.
                bannerLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Task to show the banner layout
     */
    Runnable showBannerTask = new Runnable() {
        @Override
        public void run() {
            if (bannerLayout != null) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(1000);
                bannerLayout.startAnimation(alphaAnimation);
                // Visibility changes at once while the 1000 ms fade-in plays.
                bannerLayout.setVisibility(View.VISIBLE);
            }
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
        if (AppConfig.verboseLogging) {
            Log.i("home", "home App onStart");
        }
        //----------
        if (AppConfig.serviceModeEnabled && SettingsStore.autoGo2Foreground) {
            try {
                AppLog.info("Home.onStart");
                Intent intent = getIntent();
                Bundle bundle = intent.getExtras();
                this.isCalledByService = bundle.getBoolean("IsCallByService");
                this.autoStart = bundle.getBoolean("bIsPowerOnNeedMoveTaskToBack");
                intent.removeExtra("IsCallByService");
                intent.removeExtra("bIsPowerOnNeedMoveTaskToBack");
                AppLog.info("Home.onStart.intent.mbIsPowerOnNeedMoveTaskToBack=" + autoStart);
                AppLog.info("Home.onStart.intent.mbIsResumeNeedMoveTaskToBack=" + isCalledByService);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        //----------
        if (this.context == null) {
            this.context = this;
            Log.e("home", "_context null (home)onStart");
            if (this.context == null) {
                Log.e("home", "_context null 2 (home)onStart");
            }
            return;
        }
        // The failure flag is cleared before restarting, so one failed UI init causes a single
        // restart rather than a loop.
        if (SettingsStore.initUiFailed) {
            if (AppConfig.verboseLogging) {
                Log.d("TAG", String.format("home setIsInitProUiFail: true"));
            }
            SettingsStore.setInitUiFailed(false);
            this.restartApp();
        } else {
            if (AppConfig.verboseLogging) {
                Log.d("TAG", String.format("home setIsInitProUiFail: false"));
            }
        }
        this.isLocked = true;
        {//set for_ym
            // ForYm is set when the resource locale is the Locale.KOREA instance or the default
            // locale equals Locale.KOREA, and cleared otherwise.
            if (this.getResources().getConfiguration().locale != Locale.KOREA && !Locale.getDefault().equals(Locale.KOREA)) {
                AppPreferences.setForYm(false);
            } else {
                AppPreferences.setForYm(true);
            }
        }
        {//get GeoPlugin
            if (AppConfig.verboseLogging) {
                Log.d("TENS", "onStart:locateCityName_2 start ");
            }
            IpLocator locator = new IpLocator();
            locator.startGeoPluginLookup();
            locator.setListener(new IpLocator.IpInfoListener() {
                @Override
                public void onIpInfo(IpLocator.IpInfo ipInfo) {
                    if (AppConfig.verboseLogging) {
                        Log.d("TENS", "onStart:locateCityName_2 end :contry:" + ipInfo.country);
                    }
                    // The result arrives through the listener. UI work is then posted to the main
                    // thread.
                    dataHelper = ipInfo;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.verboseLogging) {
                                Log.d("TENS", "onStart:locateCityName_2 end cp2 :contry:" + dataHelper.country);
                            }
                            if (AppPreferences.initialTermsAgreed || (AppConfig.sendLocaleConfig && AppConfig.updateDownloadUrl.length() > 0)) {
                                Configuration config = context.getResources().getConfiguration();
                                homeManager.logEvent("A_EVEN", "config.locale:" + config.locale.getLanguage() + "_" + config.locale.getCountry(), true);
                                // The update check runs 5 * 1000 = 5000 ms later, and only if
                                // terms are agreed or locale config is sent with a non-empty
                                // download URL.
                                mainHandler.postDelayed(checkUpdateTask, 5 * 1000);
                            }
                        }
                    });
                }
            });
        }
        homeManager.startPluginService();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no device attached and locale config enabled, the app page is loaded
                // instead.
                if (!homeManager.hasDevice() && AppConfig.sendLocaleConfig) {
                    try {
                        homeManager.loadPageByApp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        if (AppConfig.floatWindowEnabled) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // From Android M on, overlay permission must be requested before the float
                    // window can be shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestOverlayPermission();
                    } else {
                        FloatWindowManager.show(getApplicationContext());
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (AppConfig.verboseLogging) {
            Log.i("home", "home App onStop");
        }
        isApplicationInForeground(this);
        this.isLocked = false;
    }

    /**
     * Releases the load semaphore when loading times out
     */
    Runnable loadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // On timeout the progress popup is closed and one permit is released, so a waiting
            // loader can continue.
            if (loadSemaphore != null) {
                PopupUtil.dismissProgress();
                AppLog.info("HOME : mohaLoadSemaphore release(_timeOutR)");
                loadSemaphore.release();
            }
        }
    };

    /**
     * Saves the page indices of the plug-in devices and applies them
     * to the matching web control fragments.
     */
    protected void resetPageIds() {
        FragmentOhaWebCtrl pluginFragment = null;
        int nDeviceInfoSize = homeManager.deviceInfos.size();
        AppLog.info("Home ReSetFraPageId DevManagerWebView nDeviceInfoSize=" + nDeviceInfoSize);
        for (int nDeviceIndex = 0; nDeviceIndex < nDeviceInfoSize; nDeviceIndex++) {
            PageManager.PageInfo DeviceInfoTemp = this.homeManager.deviceInfos.get(nDeviceIndex);
            AppLog.info("Home ReSetFraPageId DevManagerWebView sub=" + nDeviceIndex + ";DeviceInfoTemp.byDeviceType=" + DeviceInfoTemp.pageType);
            // Type 0 entries change nothing. Only type 2 entries are saved and applied.
            if (DeviceInfoTemp.pageType.byteValue() == 0) {
                if (DeviceInfoTemp.pageMode.byteValue() == 0) {
                    int nPageIndex = DeviceInfoTemp.ohaListIndex;
                }

            } else if (this.homeManager.deviceInfos.get(nDeviceIndex).pageType.byteValue() == 2) {

                int nPageIndex = DeviceInfoTemp.ohaListIndex;
                int nOhaPageIndex = DeviceInfoTemp.ohaPageIndex;
                // The indices are saved before the -1 check, so an unlisted page is stored as
                // well.
                AppPreferences.savePageIndexWithSub(DeviceInfoTemp.modelName, DeviceInfoTemp.softwareUrl, nOhaPageIndex, nPageIndex);
                AppLog.info("Home ReSetFraPageId DevManagerWebView nOhaPageIndex=" + nOhaPageIndex + ";nPageIndex=" + nPageIndex);

                // -1 means the page has no list position, so no fragment is updated.
                if (nPageIndex != -1) {
                    pluginFragment = getWebCtrlByOhaId(nOhaPageIndex);
                    if (pluginFragment != null) {
                        AppLog.info("Home ReSetFraPageId DevManagerWebView = nOhaPageIndex=" + nOhaPageIndex + ";" + pluginFragment.pageId + ";" + nPageIndex);
                        pluginFragment.pageId = nPageIndex;
                    } else {
                        AppLog.warn("Home ReSetFraPageId DevManagerWebView =null nOhaPageIndex=" + nOhaPageIndex + ";;nPageIndex=" + nPageIndex);
                    }
                }

            }
        }
    }

    /**
     * Rebuilds the tab page for homeManager.ohaPageId from the control's icons, tab icons, title,
     * subtitle, page name and model. onResume may call it from a worker thread.
     */
    protected void refreshTabBar() {
        Drawable pageIcon = this.homeManager.ohaCtrl.getIconDrawable(this.homeManager.ohaPageId);
        Drawable tabIconActive = this.homeManager.ohaCtrl.getTabIconActDrawable(this.homeManager.ohaPageId);
        Drawable tabIconInactive = this.homeManager.ohaCtrl.getTabIconInactDrawable(this.homeManager.ohaPageId);
        String pageName = this.homeManager.ohaCtrl.getTitle(this.homeManager.ohaPageId);
        String pageHint = this.homeManager.ohaCtrl.getSubtitle(this.homeManager.ohaPageId);
        String pageUrl = this.homeManager.ohaCtrl.getPageName(this.homeManager.ohaPageId);
        String modelName = this.homeManager.ohaCtrl.getModelName(this.homeManager.ohaPageId);
        // Add the new page
        this.addNewWebPage(this.homeManager.ohaPageId, modelName, pageUrl, pageName, pageHint,
                pageIcon, tabIconActive, tabIconInactive, this.homeManager.isOnline);
    }

}
