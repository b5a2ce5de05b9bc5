package com.syvimex.home;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import com.oha.happydoit.R;
import com.syvimex.OHA.OhaBurnDialog;
import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.AppGenDialog;
import com.syvimex.OHA.utility.DragFloatActionButton;
import com.syvimex.OHA.utility.LoadWatchdog;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.usermanual.PictureLoadListener;
import com.syvimex.usermanual.SearchPreviewView;
import com.syvimex.usermanual.fra_user_manual_main;
import com.syvimex.webctrl.SearchWebPanel;
import ohalib.core.base.CoreService;
import ohalib.core.data.DataStore;
import app.devlist.DevManagerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class Home extends android.support.v4.app.f implements SearchView.OnQueryTextListener {
    public OHAViewPager viewPager;
    private LinearLayout overlayLayout;
    private RelativeLayout mainLayout;
    private RelativeLayout contentLayout;
    public int currentTab;
    ImageView logoImage;
    public ValueCallback<Uri[]> filePathCallback;
    private NetworkManager networkManager;
    public HomeManager homeManager;
    DragFloatActionButton floatButton;
    private Semaphore loadSemaphore = null;
    private Semaphore subDevLoadSemaphore = null;
    CoreService coreService = null;
    private boolean isEnabled = true;
    private OhaBurnDialog burnHelper = null;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    private ActionBar actionBar = null;
    RelativeLayout titleLayout = null;
    ImageView titleImage = null;
    Context context = this;
    private boolean isReady = false;
    private DataStore dataStore = null;
    private SearchWebPanel searchWebPanel = null;
    private SearchPreviewView searchPreview = null;
    public HomeHelper homeHelper = new HomeHelper(context);
    boolean batteryAlarm = false;
    String pendingUrl = "";
    int maxLevel = 100;
    float textSize = 20.0F;
    FragmentOhaWebCtrl currentWebCtrl = null;
    Button actionButton = null;
    private AnimationDrawable loadingAnimation = null;
    boolean isWaiting = false;
    NotificationManager notificationManager = null;
    boolean isInitDone = false;
    boolean isAdapterStale = false;
    public List<ImageView> imageViews = new ArrayList<>();
    boolean isFirstShow = true;
    int displayMode = 1;

    // releases the sub-device load semaphore when the wait times out
    Runnable subDevLoadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (subDevLoadSemaphore != null) {
                if (AppConfig.verboseLogging)
                    Log.d("TENS", "HOME : mohaSubDevLoadSemaphore release(_timeOutRSubDevLoadPage)");
                subDevLoadSemaphore.release();
            }
        }
    };

    // releases the page load semaphore when the wait times out
    Runnable loadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (loadSemaphore != null) {
                LoadWatchdog.onTimeout();
                AppLog.info("HOME : mohaLoadSemaphore release(_timeOutR)");
                loadSemaphore.release();
            }
        }
    };

    /**
     * Fades the overlay from opaque to transparent over 1 s and removes it from layout.
     */
    Runnable fadeOutTask = new Runnable() {
        @Override
        public void run() {
            if (overlayLayout != null) {
                AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
                animation.setDuration(1000L);
                overlayLayout.startAnimation(animation);
                overlayLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Carries one argument (a number, text, list or flag) into a task posted to the handler. Each
     * constructor sets only its own fields; the rest keep their defaults.
     */
    abstract class PageTask implements Runnable {
        protected int number = 0;
        protected String text = null;
        protected boolean flag = false;
        ArrayList<String> list;

        public PageTask(int number) {
            this.number = number;
        }

        public PageTask(String text) {
            this.text = text;
        }

        public PageTask(ArrayList<String> list, int number) {
            this.list = list;
            this.number = number;
        }

        public PageTask(boolean flag) {
            this.flag = flag;
        }
    }

    protected void runJavaCmd4 (boolean bIsForceRun, String strModelName, String _cmd, String[] _args ) {
        boolean bIsRunCmd = false;
        if (AppConfig.verboseLogging) {
            if (_args != null && _args.length > 0)
                Log.d("TENS", "HOME :mOhaCtrl: runJavaCmd(" + _cmd + ")" + _args[0]);
            else
                Log.d("TENS", "HOME :mOhaCtrl: runJavaCmd(" + _cmd + ")");
        }
        // Scans every fragment, not only the visible one. currentWebCtrl ends up as the last web
        // control seen, and the logging below reads it.
        int nCount = fragments.size();
        if (nCount > 0) {
            android.support.v4.app.e lastFrag = fragments.get(nCount - 1);
            if (lastFrag != null) {
                for (int i = 0; i < nCount; ++i) {
                    android.support.v4.app.e frag = fragments.get(i);
                    if (frag.getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                        FragmentOhaWebCtrl curFrag = (FragmentOhaWebCtrl) frag;
                        currentWebCtrl = curFrag;
                        // In active sub-device mode every web control gets the command, whatever
                        // its model name or load state.
                        if (AppConfig.isSubDevMode && AppConfig.isSubDevActive) {
                            try {
                                curFrag.runJavaCmd2(_cmd, _args);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Counts as delivered even when runJavaCmd2 threw, so the "donot run"
                            // log below is not written in that case.
                            bIsRunCmd = true;
                        } else {
                            String _mstrModelName = curFrag.pageKey;
                            String strPlugInModeName = strModelName;
                            // With stripModelSuffix on, both names are compared without their ":"
                            // suffix, e.g. "oMass:2" and "oMass:1" both become "oMass" and match.
                            if (AppConfig.stripModelSuffix) {
                                // strip the part after ':' from the plugin's name
                                int iIndex = strModelName.indexOf(":");
                                if (iIndex != -1) strPlugInModeName = strModelName.substring(0, iIndex);
                                // strip the part after ':' from the page's name
                                iIndex = _mstrModelName.indexOf(":");
                                if (iIndex != -1) _mstrModelName = _mstrModelName.substring(0, iIndex);
                            }

                            if (!bIsForceRun) {
                                AppLog.info("Home.HomerunJavaCmd _cmd=" + _cmd + ";url_page = " + currentWebCtrl.softUrl + ";url_plugin=" + homeManager.pluginUrl);
                                AppLog.info("Home.HomerunJavaCmd _cmd=" + _cmd + ";mstrModelName_page = " + currentWebCtrl.pageKey + ";_strPlugModeName_plugin=" + strModelName);
                                AppLog.info("Home.HomerunJavaCmd _cmd=" + _cmd + ";mstrModelName_page = " + _mstrModelName + ";strPlugInModeName=" + strPlugInModeName);
                                // A plugin page, one whose URL contains the plugin URL and whose
                                // key has no "oUART", receives the command only once its initial
                                // load has finished.
                                if (AppConfig.checkPluginUrl && _mstrModelName.equals(strPlugInModeName) && currentWebCtrl.pageKey.indexOf("oUART") == -1 && currentWebCtrl.softUrl.indexOf(homeManager.pluginUrl) >= 0) {
                                    /**
                                     * plugin
                                     */
                                    boolean isPageDone = curFrag.isInitLoadDone;
                                    if (isPageDone && isPageDone == true)
                                    {
                                        AppLog.info("Home.HomerunJavaCmd page cp0 index=" + i + "; _cmd=" + _cmd + ";start sent");
                                        try {
                                            curFrag.runJavaCmd2(_cmd, _args);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        bIsRunCmd = true;
                                    }
                                } else if (_mstrModelName.equals(strPlugInModeName) && curFrag.isInitLoadDone == true && (AppConfig.allowAnyLoadedPage ||
                                        curFrag.softUrl.indexOf(homeManager.pluginUrl) >= 0 || _cmd.equals("OHA_DevOff"))) {
                                    AppLog.info("Home.HomerunJavaCmd page cp1 index=" + i + "; _cmd=" + _cmd + ";start sent");
                                    try {
                                        curFrag.runJavaCmd2(_cmd, _args);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    bIsRunCmd = true;
                                }
                            } else if (_mstrModelName.equals(strPlugInModeName)) {
                                if (curFrag.pageId == currentPage && curFrag.isInitLoadDone) {
                                    try {
                                        curFrag.runJavaCmd2(_cmd, _args);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    bIsRunCmd = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (AppConfig.verboseLogging && !bIsRunCmd) {
            if (_args != null && _args.length > 0)
                Log.d("TENS", "HOME :mOhaCtrl: donot run 2 runJavaCmd(" + _cmd + ")" + _args[0]);
            else
                Log.d("TENS", "HOME :mOhaCtrl: donot run 2 runJavaCmd(" + _cmd + ")");
        }
        // The user manual fragment receives every command, whether or not a web page took it, as
        // long as it reports OHA UI support.
        if (userManualFragment != null) {
            AppLog.info("HOME runJavaCmd mfra_user_manual_main.mIsSupportOhaUi=" + userManualFragment.isOhaUiSupported);
            try {
                if (userManualFragment.isOhaUiSupported) {
                    userManualFragment.runJavaCmd(_cmd, _args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void switchPage(final int iIndex) {
        AppLog.info("SwitchPage=" + iIndex);
        if (fragmentAdapter != null && viewPager != null) {
            if (AppConfig.isSubDevMode && AppConfig.isSubDevActive) {
                mainHandler.post(new OhaTaskBase(iIndex) {
                    @Override
                    public void run() {
                        // Clamps the index to the last valid position of the adapter, the pager's
                        // children and the pager adapter, e.g. index 5 with 3 pages becomes 2. The
                        // pager is only moved when the clamped index differs from the current map
                        // id.
                        if (number >= fragmentAdapter.getCount()) number = fragmentAdapter.getCount() - 1;
                        if (number >= viewPager.getChildCount()) number = viewPager.getChildCount() - 1;
                        if (number >= viewPager.getAdapter().getCount())
                            number = viewPager.getAdapter().getCount() - 1;
                        int currentNumber = fragmentAdapter.getCurrentMapId();
                        if (currentNumber != number) {
                            viewPager.setCurrentItem(number);
                        }
                    }
                });
            } else {
                // An out-of-range index is ignored here instead of being clamped as in sub-device
                // mode.
                if (iIndex >= fragmentAdapter.getCount()) return;

                // The pager is changed directly when already on the main thread and posted to it
                // otherwise.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    try {
                        viewPager.setCurrentItem(iIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("home", "home.SwitchPage().Exception:" + e.toString());
                    }
                } else {
                    mainHandler.post(new OhaTaskBase(iIndex) {
                        @Override
                        public void run() {
                            try {
                                viewPager.setCurrentItem(number);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("home", "home.SwitchPage().Exception:" + e.toString());
                            }
                        }
                    });
                }
            }
        }
    }

    boolean hasPluginPage() {
        // Requires fragmentAdapter to be set. True when the adapter has a current web control.
        return fragmentAdapter.getCurrentWebCtrl() != null;
    }

    //------------------------------------------  Device ------------------------------------------

    public boolean switchUrlPage(String strWebOpenRequest, String strModelName, String strSoftwareUrl) {
        AppLog.info("Home.SwitchUrlPage start");
        // Page data is set up on first use, so homeManager.pageList is filled before the scan.
        if (!isInitDone) initData();
        AppLog.info("Home.SwitchUrlPage cp1");
        int nSize = homeManager.pageList.size();
        AppLog.info("Home.SwitchUrlPage cp2 nSize=" + nSize);
        boolean isFound = false;
        for (int i = 0; i < nSize; ++i) {
            PageManager.PageInfo pageInfo = homeManager.pageList.get(i);
            int nIndex = pageInfo.ohaPageIndex;
            int nPageIndex = pageInfo.ohaListIndex;
            String _mstrModelName = pageInfo.modelName;
            String _mstrSoftUrl = homeManager.ohaConfig.getSoftwareUrl(nIndex);
            String _mstrConfigUrl = homeManager.ohaConfig.getConfigUrl(nIndex);

            // The first page whose configured software URL is a prefix of the requested URL wins,
            // and the scan stops there.
            if (nIndex != -1 && strSoftwareUrl.indexOf(_mstrSoftUrl) == 0) {
                if (AppConfig.verboseLogging)
                    Log.i("onDevPlugIn", "Home.SwitchUrlPage: " + homeManager.currentModelName + "mstrSoftwareUrl: " + strSoftwareUrl + "strConfigUrl" + strModelName);
                homeManager.currentOhaIndex = nIndex;
                homeManager.currentTitle = pageInfo.title;
                homeManager.currentSubtitle = pageInfo.subtitle;
                AppLog.info("Home.SwitchUrlPage cp3_1 nPageIndex=" + nPageIndex);
                // An index of -1 means the page is not in the pager, so it is opened by list
                // position through selectWebPage. Otherwise the switch is posted 10 ms later on
                // the main handler.
                if (nPageIndex != -1) {
                    AppLog.info("Home.SwitchUrlPage cp3_2 ");
                    mainHandler.postDelayed(new OhaTaskBase(nPageIndex) {
                        @Override
                        public void run() {
                            switchPage(number);

                        }
                    }, 10);
                    AppLog.info("Home.AutoSwitchPluginPage cp3_3 ");
                } else {
                    AppLog.info("Home.SelectListItem CP1 ");
                    selectWebPage(i, false);
                }
                if (AppConfig.verboseLogging)
                    Log.i("onDevPlugIn", "Home.SwitchUrlPage,  SwitchPage pageindex: " + nPageIndex);

                isFound = true;
                break;
            }
        }

        AppLog.info("Home.SwitchUrlPage cp4 mHomeManager.mbIsHavePlugInNoLoadPage=" + homeManager.hasPlugInNoLoadPage);
        return isFound;
    }

    boolean handleDeviceOff()
    {
        // Runs only when the battery alarm is set, for the forGmp build and on first launch. A
        // true result means the device-off sequence was started.
        if (batteryAlarm && AppPreferences.forGmp && PageManager.sIsFirstLaunch) {
            AppGenDialog.showDialog(mainHandler, context, "", pendingUrl, context.getString(R.string.OK));

            try {
                String[] args = new String[1];
                // The argument is "D" followed by the device index, e.g. index 2 gives "D2".
                args[0] = "D" + homeManager.deviceIndex;
                ((Home) context).runJavaCmd3(homeManager.currentOhaIndex, "OHA_DevOff", args);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The device is closed 3 s later on a separate thread, after OHA_DevOff has been sent
            // and without blocking the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        homeManager.closeDevice(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return true;
        }
        return false;
    }

    //------------------------------ Windows Activity ---------------------------------------------
    public void terminate() {
        if (AppConfig.verboseLogging) Log.i("TENS", "Terminate_TENS");
        if (homeManager != null) {
            homeManager.release();
        }
        ((Home) context).cancelWakeLockTimeout();
    }

    @SuppressLint("NewApi")
    public boolean isScreenOn2() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20; older versions fall back to isScreenOn.
        if ((Build.VERSION.SDK_INT >= 20 && pm.isInteractive()) || (Build.VERSION.SDK_INT < 20 && pm.isScreenOn()))
            return true;
        else
            return false;
    }

    public boolean isPageBusy() {
        FragmentOhaWebCtrl webCtrl = findWebFragment();
        // Without a web control nothing can be loading, so the page counts as idle.
        if (webCtrl == null)
            return false; // not busy if null
        boolean _isPageBusy = (webCtrl.isFinishedFlag() == false);
        return _isPageBusy;
    }

    //----------------------------------- OHA for UnitTest ----------------------------------------
    public void applyTestMode(String strTestModeMsg) {
        Log.i("tst", "Home TestMode" + SettingsStore.testUrlApp);
        // The flags are set before AppConfig.refresh() so the refresh sees the test-mode values.
        if (SettingsStore.testUrlApp) {
            AppConfig.isDebug = false;
            AppConfig.isTestMode = true;
            OhaOptions.offlineMode = true;
            AppConfig.verboseLogging = true;
            Log.i("tst", "Home Options.DBG" + AppConfig.verboseLogging);
            AppLog.info("Home Options.isRelease" + AppConfig.isDebug);

        } else {
            OhaOptions.offlineMode = false;
        }
        AppConfig.refresh();

        // View changes are posted to the main thread. A null message leaves the current label text
        // in place.
        mainHandler.post(new PageTask(strTestModeMsg) {
            @Override
            public void run() {
                TextView tvTestMode = (TextView) Home.this.findViewById(R.id.tvTestMode);
                String _msg = text;
                if (SettingsStore.testUrlApp) {
                    tvTestMode.setVisibility(View.VISIBLE);
                    tvTestMode.bringToFront();

                    // Keeps the label's current text when no message was passed.
                    if (_msg != null) {
                        tvTestMode.setText(_msg);
                    }
                    Log.i("tst", "Home  _handler.post Options.IsUrlTestMode" + OhaOptions.offlineMode);
                } else {
                    tvTestMode.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    int fragmentIndex = 0;
    List<android.support.v4.app.e> fragments = new ArrayList<android.support.v4.app.e>();
    public FragmentViewPagerAdapter fragmentAdapter = null;
    /**
     * Page the forced path of runJavaCmd4 targets; it starts at 1.
     */
    public int currentPage = 1;

    /**
     * Blocks the calling thread until a permit is released or the 12 s timeout releases one, so
     * this must not run on the main thread: the timeout release is posted to the main looper and
     * could never run while that thread is blocked here.
     */
    public void loadPage(int iOhaIdx, boolean isLoadOma_RO) throws Exception {
        AppLog.info("Home.LoadPage start _ohaIdx=" + iOhaIdx);

        if (!isPagePost(iOhaIdx)) {
            AppLog.info("Home.LoadPage mohaLoadSemaphore 1_1 start wait");
            mainHandler.postDelayed(loadTimeoutTask, 12000L);

            // A fresh zero-permit semaphore each call, so a release left over from an earlier load
            // cannot let this wait pass early.
            loadSemaphore = new Semaphore(0);
            try {
                loadSemaphore.acquire(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (AppConfig.verboseLogging) Log.d("TENS", "HOME :mOhaCtrl: LoadPage : mohaLoadSemaphore 1_2 wait done");
            // The timeout is cancelled after the wait, whether the release came from the page or
            // the wait was interrupted, so a late timeout cannot release the next load's
            // semaphore.
            mainHandler.removeCallbacks(loadTimeoutTask);
            if (AppConfig.verboseLogging) Log.d("TENS", "HOME :mOhaCtrl: LoadPage : 2");
        }

        AppLog.info("Home.LoadPage start a");
        String strLoadUrl = "";
        String _mstrModelName = homeManager.getModelName(iOhaIdx);
        if (AppConfig.isSubDevMode) {
            if (AppConfig.isSubDevActive && !AppConfig.useOwnModelName)
                _mstrModelName = AppConfig.subDevModelName;
        } else {
            AppLog.info("Home.LoadPage start b");
            // The info view is hidden only when the current and requested models are both oMass,
            // or both &oMass, and the OHA API version is 0.
            if ((homeManager.currentModelName.equals("oMass") && _mstrModelName.equals("oMass")) ||
                    (homeManager.currentModelName.equals("&oMass") && _mstrModelName.equals("&oMass"))) {
                if (OhaCtrl.OhaApiVersion == 0) {
                    setInfoView(false);
                }
            }
        }
        boolean bIsEnableApiUi = homeManager.ohaConfig.getIsEnableApiUi(iOhaIdx);
        AppLog.info("Home.LoadPage start c,bIsEnableApiUi=" + bIsEnableApiUi);

        if (_mstrModelName.startsWith("&") || bIsEnableApiUi) {

            AppLog.info("Home.LoadPage start c.1,bIsEnableApiUi=" + bIsEnableApiUi);

            boolean bIsCache = homeManager.isCacheMode();
            String _strConfigUrl = homeManager.getConfigUrl(iOhaIdx);
            // Outside cache mode the bundled controller asset path is pointed at the oMass folder
            // instead; replace() swaps every occurrence of the name in the URL.
            if (bIsCache == false && _strConfigUrl.indexOf("file:///android_asset/ohaApi/OHA_Controller") == 0) {
                _strConfigUrl = _strConfigUrl.replace("OHA_Controller", "oMass");
            }
            String _softUrl = _strConfigUrl.substring(0, _strConfigUrl.lastIndexOf(File.separator) + 1) + "default.html";
            if (_softUrl.indexOf("api://bg/default.html") != -1 || _softUrl.indexOf("api://bg/DM.html") != -1 || _softUrl.indexOf("http://default.html") != -1) {
                AppLog.error("Home.LoadPage _softUrl error=" + _softUrl);
                // Rebuilds the config URL from the model name: "&oMass:2" splits to "&oMass",
                // drops its first character to give "oMass", then yields ".../oMass/Config.html"
                // and from that ".../oMass/default.html".
                String _path = (bIsCache) ? "http://www.appvendor.example/OHA/OHA_API" : "file:///android_asset/ohaApi";
                String[] _namesplit = _mstrModelName.split(":");
                _path = _path + File.separator + _namesplit[0].substring(1);
                _path = _path + File.separator + "Config.html";
                _strConfigUrl = _path;
                _softUrl = _strConfigUrl.substring(0, _strConfigUrl.lastIndexOf(File.separator) + 1) + "default.html";
            }
            if (AppConfig.verboseLogging)
                Log.d("TENS", "LoadPage _configUrl= " + _strConfigUrl + "  _softUrl =  " + _softUrl);

            if (isLoadOma_RO == true)
                _softUrl = _softUrl + "?OHA_RO=true";

            strLoadUrl = _mstrModelName + ";" + _softUrl;
            if (!homeManager.ohaConfig.getbIsShowApiView(iOhaIdx)) {
                strLoadUrl = homeManager.getLoadUrl(iOhaIdx);
                if (AppConfig.verboseLogging)
                    Log.d("TENS", "LoadPage strLoadUrl cp0= " + strLoadUrl);
                if (strLoadUrl.indexOf("api://bg/default.html") != -1 || strLoadUrl.indexOf("api://bg/DM.html") != -1 || strLoadUrl.indexOf("http://default.html") != -1) {
                    AppLog.error("Home.LoadPage _softUrl error=" + _softUrl);
                    String _path = (bIsCache) ? "http://www.appvendor.example/OHA/OHA_API" : "file:///android_asset/ohaApi";
                    String[] _namesplit = _mstrModelName.split(":");
                    _path = _path + File.separator + _namesplit[0].substring(1);
                    _path = _path + File.separator + "Config.html";
                    String _configUrl2 = _path;
                    strLoadUrl = _configUrl2.substring(0, _configUrl2.lastIndexOf(File.separator) + 1) + "default.html";
                }
                if (AppConfig.verboseLogging)
                    Log.d("TENS", "LoadPage strLoadUrl cp1= " + strLoadUrl);

                if (AppConfig.useNetworkUrl) {
                    if (SettingsStore.canConvertUrl(strLoadUrl) == true) // convert to network link
                    {
                        // A convertible URL is only rewritten to a network link when keepLocalUrl
                        // is off; otherwise the local URL is kept and only logged.
                        if (!AppConfig.keepLocalUrl)
                            strLoadUrl = NetLoader.toNetworkUrl(strLoadUrl);
                        AppLog.info("LoadPage strLoadUrl cp2 strLoadUrl=" + strLoadUrl);
                    }
                }
            }
        } else {
            AppLog.info("Home.LoadPage start d");
            strLoadUrl = homeManager.getLoadUrl(iOhaIdx);
            AppLog.info("Home.LoadPage start d strLoadUrl =" + strLoadUrl);
            if (AppConfig.useNetworkUrl) {
                if (SettingsStore.canConvertUrl(strLoadUrl) == true) // convert to network link
                {
                    if (!AppConfig.keepLocalUrl)
                        strLoadUrl = NetLoader.toNetworkUrl(strLoadUrl);

                    AppLog.info("Home.LoadPage start d strLoadUrl=" + strLoadUrl);
                }
            }
        }

        AppLog.info("Home.LoadPage start e");
        boolean isRetry = true;
        int nRetry = 0;
        // The first attempt opens the page through openPage; every retry loads the URL through
        // runUrlLoadNetwork. loadPageAgain decides whether to try again, and when it refuses the
        // last exception is rethrown to the caller.
        while (isRetry) {
            try {
                if (AppConfig.verboseLogging)
                    Log.d("TENS", "LoadPage runUrlLoadLocal= " + strLoadUrl + "  start");
                // isRetry is always true here, so openPage always receives false as its second
                // argument.
                if (nRetry == 0)
                    openPage(strLoadUrl, false == isRetry, iOhaIdx);
                else
                    runUrlLoadNetwork(strLoadUrl);

                if (AppConfig.verboseLogging)
                    Log.d("TENS", "LoadPage runUrlLoadLocal= " + strLoadUrl + "  end");
                isAdapterStale = false;
                isRetry = false;
            } catch (Exception e) {
                e.printStackTrace();
                if (AppConfig.verboseLogging)
                    Log.e("TENS", "LoadPage runUrlLoadLocal Exception strLoadUrl= " + strLoadUrl + "  error:" + e.toString());
                FragmentOhaWebCtrl frag = getWebCtrlByOhaId(iOhaIdx);
                if (frag != null)
                    frag.isLoadSuccess = false;

                isRetry = loadPageAgain(iOhaIdx, strLoadUrl, "LoadPage:" + e.toString());
                if (isRetry == true) {
                    nRetry = nRetry + 1;
                    if (AppConfig.verboseLogging)
                        Log.d("TENS", "LoadPage runUrlLoadLocal= " + strLoadUrl + "  error retry = " + isRetry);
                } else {
                    if (AppConfig.verboseLogging)
                        Log.d("TENS", "LoadPage runUrlLoadLocal= " + strLoadUrl + "  error retry = " + isRetry);
                    throw e;
                }
            }
        }
        AppLog.info("Home.LoadPage end");
    }
    //-------------------------------------------------------------------------------
    // Usb

    public void showUsbError() {
        AppGenDialog.showQuitDialog(mainHandler, context, context.getString(R.string.USBErrorTitle), context.getString(R.string.USBErrorMsg), context.getString(R.string.quitMsg));
    }

    public fra_user_manual_main userManualFragment = null;
    public DevManagerFragment bleManager = null;

    void initUserManual() {
        userManualFragment = fra_user_manual_main.newInstance(this, homeManager.ohaConfig);
        userManualFragment.setBgDownloadListener(new PictureLoadListener() {
            @Override
            public void onPictureReady(String pictureName, String strWebUrl, Bitmap tempBg) {
                // The burn dialog is created and given its device interface on the first picture
                // only, then reused for later pictures.
                if (burnHelper == null) {
                    burnHelper = new OhaBurnDialog(context);
                    burnHelper.setDeviceIo(homeManager.ohaConfig.getOhaBurnIntf());
                }
                String filePath = burnHelper.startUpdate(null, pictureName);
                updatePageBySoftUrl(homeManager.pluginUrl, filePath, pictureName, strWebUrl);
            }
        });
        userManualFragment.setLoadListener(new fra_user_manual_main.StateListener() {
            @Override
            public void onStateChanged(boolean isRun, int error) {
            }
        });
        userManualFragment.setCloseListener(new com.syvimex.usermanual.CloseListener() {
            @Override
            public void onClose() {
                // The device status is saved before the home view is shown again.
                HomeManager.omassStatus = homeManager.deviceManager.getStatus();
                showHomeView(true);
            }
        });
    }

}
