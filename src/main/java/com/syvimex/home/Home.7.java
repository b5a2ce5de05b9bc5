package com.syvimex.home;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.Notifaction.NotifycationBroadcastReceiver;
import com.syvimex.OHA.NewHintFragment;
import com.syvimex.OHA.WebCtrl.AdminConfigLoader;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.OHA.utility.PermissionUtil;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.utility.DataLogManager;
import com.syvimex.usermanual.fra_user_manual_main;
import app.devlist.DevManagerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class Home extends FragmentActivity
        implements SearchView.OnQueryTextListener {
    private static final int PERMISSION_LOCATION_REQUEST_CODE = 1;
    public static PowerManager.WakeLock wakeLock = null;
    static boolean isInForeground = false;
    private LinearLayout mBottomTab = null;
    private RelativeLayout mAdmLocked_relayout = null;
    private RelativeLayout mAdmLocked2_relayout = null;
    public int mnMapIdxEsc1 = 0;
    private int currentIndex;
    private NetworkManager networkManager;
    OrientationListener orientationListener;
    public HomeManager mHomeManager;
    AdminConfigLoader adminConfigLoader;
    private Semaphore mohaAddProoMassSemaphore = null;
    private Semaphore mohaSubDevLoadSemaphore = null;
    private boolean mbFirstRun = true;
    private NewHintFragment mNewHint_fra = null;

    public Handler mainHandler = new Handler(Looper.getMainLooper());
    private ActionBar myActionBar = null;
    ImageView imgView = null;
    /**
     * Field initializers run in textual order after the superclass constructor. This must stay
     * above homeTools, which reads it; moved below, homeTools would receive null.
     */
    Context mainActivity = this;
    private boolean IsDevLocked = false;


    public fra_user_manual_main fra_user_manual = null;
    public DevManagerFragment fra_dev = null;
    List<Fragment> fragments = new ArrayList();
    public FragmentViewPagerAdapter fragmentAdapter = null;
    /**
     * Starts on page 1, the user-manual tab.
     */
    public int currentPage = 1;

    /**
     * Relies on mainHandler being initialized on an earlier line.
     */
    BrightnessController brightnessController = new BrightnessController(this, mainHandler);
    OtgAlertManager otgAlertManager = new OtgAlertManager(this);
    public HomeTools homeTools = new HomeTools(mainActivity);
    private PowerChangedReceiver receiverpower = null;
    private NotifycationBroadcastReceiver notifyBroadcastReceiver = null;

    Thread closeThread = null;
    FragmentOhaWebCtrl currentWebCtrl = null;
    boolean mIsTestFile = false;
    public List<ImageView> imgViews = new ArrayList<>();

    Runnable wakeLockTimeoutTask = new Runnable() {
        @Override
        public void run() {
            AppLog.write("Home._timeOutacquireWakeLockFun()");
            scheduleWakeLockRefresh();
        }
    };

    boolean isDialogShown = false;
    boolean autoStartScan = true;

    Runnable subDevTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Releases the sub-device load wait when the page does not report back in time
            if (mohaSubDevLoadSemaphore != null) {
                if (AppConfig.verboseLogging) {
                    Log.d("TENS", "HOME : mohaSubDevLoadSemaphore release(_timeOutRSubDevLoadPage)");
                }
                mohaSubDevLoadSemaphore.release();
            }
        }
    };

    /**
     * Carries a value into a posted Runnable. Each constructor sets only its own field; the others
     * keep 0, null or false.
     */
    abstract class PageTask implements Runnable {
        protected int pageIndex = 0;
        protected String text = null;
        protected boolean flag = false;
        ArrayList<String> strList;

        public PageTask(int i) {
            pageIndex = i;
        }

        public PageTask(String s) {
            text = s;
        }

        public PageTask(ArrayList<String> strList, int i) {
            this.strList = strList;
            pageIndex = i;
        }

        public PageTask(boolean flag) {
            this.flag = flag;
        }
    }

    /**
     * mbFirstRun simply takes the support flag. When supported, storage is set up only if
     * usbOtgStatus is not already 1, and a storage failure is logged, not thrown.
     */
    public void setUsbHostApiSupported(boolean bIsSupported) {
        mbFirstRun = bIsSupported;
        if (bIsSupported) {
            if (AppPreferences.usbOtgStatus != 1) {
                AppPreferences.setUsbOtgHostOk(bIsSupported);
                AppLog.write("onUsbHostApiSuppor .SentOkDeviceInfo ");
                try {
                    DataLogManager.initStorage(mainActivity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The error dialog is shown on the main thread, while usbOtgStatus becomes -1 at once,
            // before the dialog appears.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (otgAlertManager != null && otgAlertManager.initDialog != null && otgAlertManager.initDialog.isShowing()) {
                        otgAlertManager.initDialog.dismissDialog();
                    }
                    otgAlertManager.showHostError(true, false);
                }
            });
            AppPreferences.usbOtgStatus = -1;
        }
    }

    /**
     * The pending timeout is removed only while isDialogShown is set. Otherwise it can still run
     * after the lock has been released here.
     */
    public void cancelWakeLockTimeout() {
        AppLog.write("Home.releaseWakeLock()");
        if (isDialogShown) {
            mainHandler.removeCallbacks(wakeLockTimeoutTask);
        }
        releaseWakeLock();
    }

    /**
     * Two passes are made: strict matches are notified first, then loose matches. A page that
     * matches both is notified twice.
     */
    public void updateFragmentsState(String strUrl, String strUrlIdx, boolean hasNoTitle, String sdata1, String softUrl) {
        boolean bUpdate = AppPreferences.autoUpdateMode;
        int len = fragments.size();
        for (int page = 0; page < len; page++) {
            if (fragments.get(page).getClass().getName().equals(FragmentOhaWebCtrl.class.getName())) {

                FragmentOhaWebCtrl mFraWebCtrl = (FragmentOhaWebCtrl) fragments.get(page);
                if (PageManager.matchesPageStrict(
                        mFraWebCtrl.softUrl, mFraWebCtrl.configUrl, mFraWebCtrl.pageKey,
                        strUrlIdx, softUrl, strUrl,
                        false)) {
                    mFraWebCtrl.hasNoTitle = hasNoTitle;
                    mFraWebCtrl.extraArgs = sdata1;
                    mFraWebCtrl.notifyUiNew();
                }
            }
        }

        for (int page = 0; page < len; page++) {
            if (fragments.get(page).getClass().getName().equals(FragmentOhaWebCtrl.class.getName())) {
                FragmentOhaWebCtrl mFraWebCtrl = (FragmentOhaWebCtrl) fragments.get(page);
                if (PageManager.matchesPage(mFraWebCtrl.softUrl, mFraWebCtrl.configUrl, mFraWebCtrl.pageKey,
                        strUrlIdx, softUrl, strUrl)) {
                    mFraWebCtrl.hasNoTitle = hasNoTitle;
                    mFraWebCtrl.extraArgs = sdata1;
                    mFraWebCtrl.notifyUiNew();
                }
            }
        }
        // The tab icon changes only while currentIndex > 1. It is posted because it touches a
        // view, and this method may be called off the main thread.
        if (AppConfig.devIconEnabled) {
            if (hasNoTitle) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentIndex > 1 && imgView != null) {
                            try {
                                imgView.setImageResource(R.drawable.ic_dev_manager_new);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentIndex > 1) {
                            try {
                                imgView.setImageResource(R.drawable.ic_dev_manager_max);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Can be called repeatedly; the shared static lock is always null afterwards.
     */
    public void releaseWakeLock() {
        AppLog.write("Home.releaseWakeLock()");
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    /**
     * Permission is checked again inside the posted task because it can change between the post
     * and the run.
     */
    void startBtScan(final boolean controlled) {
        boolean ok = true;
        // The posted task reads this field, not its own flag, so a later call made before the task
        // runs changes the value the task uses.
        autoStartScan = controlled;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            try {
                // A missing coarse or fine permission triggers a request for all three location
                // permissions plus a toast, and no scan is started on this call.
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            PERMISSION_LOCATION_REQUEST_CODE);
                    ok = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mainActivity, getString(R.string.ble_permission_msg), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (ok) {
            mainHandler.post(new PageTask(controlled) {
                @Override
                public void run() {
                    try {
                        if (android.os.Build.VERSION.SDK_INT >= 23) {
                            // A scan with autoStartScan false runs even without location
                            // permission. The exception path below still starts the scan.
                            if (PermissionUtil.hasLocationPermission(mainActivity) || !autoStartScan) {
                                AppLog.write("Home startBtScan cp0");
                                mHomeManager.startBtScan(autoStartScan);
                            } else {
                                showLocationDialog();
                            }
                        } else {
                            AppLog.write("Home startBtScan cp1");
                            mHomeManager.startBtScan(autoStartScan);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.write("Home startBtScan Exception:" + e.toString());
                        mHomeManager.startBtScan(autoStartScan);
                    }
                }
            });
        }
    }

    /**
     * Tries the current web page first. In model-name mode the page id is not checked; otherwise
     * the page must match nPageID and have finished its initial load. If nothing took the command,
     * every fragment is tried.
     */
    public void runJavaCmd3(int nPageID, String strCmd, String[] astrArr) throws Exception {
        if (AppConfig.verboseLogging) {
            if (astrArr != null && astrArr.length > 0) {
                Log.d("TENS", "HOME :mOhaCtrl: 1 runJavaCmd(" + strCmd + ")" + astrArr[0]);
            } else {
                Log.d("TENS", "HOME :mOhaCtrl: 1 runJavaCmd(" + strCmd + ")");
            }
        }
        int idxChecked = 0;
        if (currentWebCtrl != null) {
            if (AppConfig.ohaEnabled && AppConfig.useModelName) {
                try {
                    currentWebCtrl.runJavaCmd2(strCmd, astrArr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                idxChecked++;
            } else {
                Log.d("TENS", "HOME :mOhaCtrl: 1 runJavaCmd(" + strCmd + ") cp 1 _pageId=" + nPageID);
                if ((currentWebCtrl.pageId2 == nPageID) &&
                        (currentWebCtrl.isInitLoadDone)) {
                    Log.d("TENS", "HOME :mOhaCtrl: 1 runJavaCmd(" + strCmd + ") cp 2 .mnPageIdx_oha=" + currentWebCtrl.pageId);
                    currentWebCtrl.runJavaCmd2(strCmd, astrArr);
                    idxChecked++;

                }
            }
        } else {
            Log.e("TENS", "HOME :mOhaCtrl: 1 runJavaCmd(" + strCmd + ") cp 3 mFragmentOhaWebCtrlCur=null");
        }

        if (idxChecked == 0) {
            int page;
            int len = fragments.size();
            if (len > 0) {
                // The list is only scanned when its last entry is non-null.
                if (fragments.get(len - 1) != null) {
                    for (page = 0; page < len; page++) {
                        if (fragments.get(page).getClass().getName().equals(FragmentOhaWebCtrl.class.getName())) {
                            FragmentOhaWebCtrl mFraWebCtrl = (FragmentOhaWebCtrl) fragments.get(page);
                            // currentWebCtrl is reassigned on every web page visited, so after the
                            // loop it points at the last web page in the list, whether or not that
                            // page accepted the command.
                            currentWebCtrl = mFraWebCtrl;
                            // In model-name mode the command goes to every web page and the page
                            // id is ignored. In the else branch exceptions from runJavaCmd2 are
                            // not caught and leave this method.
                            if (AppConfig.ohaEnabled && AppConfig.useModelName) {
                                try {
                                    mFraWebCtrl.runJavaCmd2(strCmd, astrArr);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                idxChecked++;
                            } else {
                                Log.i("TENS", "HOME :mOhaCtrl: 1 runJavaCmd(" + strCmd + ") cp 4 mFrag.mnPageIdx_oha=" + currentWebCtrl.pageId2 + ";_pageId=" + nPageID + ";" + currentWebCtrl.isInitLoadDone);
                                if ((currentWebCtrl.pageId2 == nPageID) &&
                                        (currentWebCtrl.isInitLoadDone)) {
                                    mFraWebCtrl.runJavaCmd2(strCmd, astrArr);
                                    idxChecked++;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (idxChecked == 0) {
            if (AppConfig.verboseLogging) {
                if (astrArr != null && astrArr.length > 0) {
                    Log.d("TENS", "HOME :mOhaCtrl: donot run runJavaCmd(" + strCmd + ")" + astrArr[0]);
                } else {
                    Log.d("TENS", "HOME :mOhaCtrl: donot run runJavaCmd(" + strCmd + ")");
                }
            }
        }
        // The user manual gets the command whenever it supports the OHA UI, whether or not any web
        // page took it.
        if (fra_user_manual != null) {
            AppLog.write("HOME runJavaCmd mfra_user_manual_main.mIsSupportOhaUi=" + fra_user_manual.isOhaUiSupported);
            if (fra_user_manual.isOhaUiSupported)
                fra_user_manual.runJavaCmd(strCmd, astrArr);
        }

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    public void wakeUpScreen() {
        PowerManager pm;
        PowerManager.WakeLock mWakeLock;
        try {
            pm = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, so the lock is released
            // at once rather than held.
            mWakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP)
                    ,
                    "bright");
            mWakeLock.acquire();
            mWakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread for up to about 2 s when the page has not been posted yet. The
     * timeout is posted to mainHandler, so calling this on the main thread would stop the timeout
     * from ever running and the wait would only end if something else releases it.
     */
    protected void runSubDevUrl(String _SubDevUrl, String _SubDevName, String _SubDevSerialNum, String strUrlTitle, String strSubNetUrl, String _strSubConfigUrl, int nSubOhaID)
            throws InterruptedException {
        AppLog.write("Home.runSubDevUrl start");
        if (!isPagePost(nSubOhaID)) {
            AppLog.write("Home.runSubDevUrl mohaSubDevLoadSemaphore 1_1 start wait");
            if (AppConfig.verboseLogging) {
                Log.d("TENS", "HOME :runSubDevUrl : mohaSubDevLoadSemaphore 1_1 start wait");
            }
            // Released by subDevTimeoutRunnable if nothing else releases it first
            mainHandler.postDelayed(subDevTimeoutRunnable, 2000);
            // A fresh zero-permit semaphore for each wait, so acquire blocks until a release
            // arrives and no leftover permit from an earlier wait can let it through early.
            mohaSubDevLoadSemaphore = new Semaphore(0);
            try {
                // An interrupt is logged and the method carries on as if the wait had ended
                // normally.
                mohaSubDevLoadSemaphore.acquire(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (AppConfig.verboseLogging) {
                Log.d("TENS", "HOME :runSubDevUrl : mohaLoadSemaphore 1_2 wait done");
            }
            // Cancels the pending timeout once the wait ends, so it does not fire later and leave
            // a stray permit.
            mainHandler.removeCallbacks(subDevTimeoutRunnable);
            if (AppConfig.verboseLogging) {
                Log.d("TENS", "HOME :runSubDevUrl : 2");
            }
        }
        int nIdx = fragments.size();
        String strTitle = strUrlTitle;
        String subNetUrl = _strSubConfigUrl.substring(0, _strSubConfigUrl.lastIndexOf(File.separator) + 1) + "default.html";
        if (AppConfig.verboseLogging) {
            Log.d("TENS", "Home.runSubDevUrl LoadPage _strSubConfigUrl= " + _strSubConfigUrl + "  _SubsoftUrl =  " + subNetUrl);
        }
        String sub = strTitle + ";" + subNetUrl;

        if (nIdx > 0 && fragments.get(nIdx - 1) != null) {
            FragmentOhaWebCtrl mFraWebCtrl;
            for (int i = 0; i < nIdx; i++) {
                if (fragments.get(i).getClass().getName().equals(FragmentOhaWebCtrl.class.getName())) {
                    mFraWebCtrl = (FragmentOhaWebCtrl) fragments.get(i);
                    // Pages with pageId -1 are skipped, and only the first matching page gets the
                    // plug-in because of the break. A failure is logged and rethrown, and then the
                    // progress popup is left open.
                    if (mFraWebCtrl.pageId2 == nSubOhaID && mFraWebCtrl.pageId != -1) {
                        try {
                            mFraWebCtrl.subDevPlugIn(strUrlTitle, strSubNetUrl, sub);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHomeManager.logEvent("A_EX", "Home.runSubDevUrl.Exception:" + e.toString() + _strSubConfigUrl + "," + nSubOhaID + "," + mFraWebCtrl.pageId + "," + currentIndex, true);
                            throw e;
                        }
                    }
                }
            }
        }
        PopupUtil.dismissProgress();
        AppLog.write("Home.runSubDevUrl end");
    }


    /**
     * Pages 0 and 1 are the device-manager and user-manual tabs. Device pages start at 2 and are
     * mapped to their indicator through GetMapIndex(index - 2) + 2; for example, page 5 uses
     * GetMapIndex(3) + 2.
     */
    void hideSearch() {
        AppLog.write("Home PageChangeSetting cp0");
        if (currentPage == 1 || currentPage == 0) {
            AppLog.write("setTab circle_activity PageChangeSetting mnLastIndex=" + currentPage);
            imgViews.get(currentPage).setImageResource(R.drawable.circle_activity);
            if (currentPage == 0 && fra_dev != null) {
                if (!AppConfig.ohaEnabled) {
                    AppLog.write("Home PageChangeSetting cp0.1");
                    fra_dev.showActionBar();
                }
            } else if (currentPage == 1 && fra_user_manual != null) {
                if (!AppConfig.ohaEnabled)
                    fra_user_manual.showActionBar();
            }
        } else {
            if (!AppConfig.ohaEnabled) {
                AppLog.write("Home PageChangeSetting cp1");
                setServiceEnabled(false);
            }
        }
        int now_index = currentPage;

        setPageVisible(false, 0);
        for (int sub = 0; sub < mHomeManager.mListDeviceInfo.size(); sub++) {
            if (mHomeManager.mListDeviceInfo.get(sub).tab == now_index) {
                // Stops early if there is no indicator for this page.
                if (imgViews.size() <= now_index) {
                    return;
                }
                AppLog.write("setTab circle_activity mFragmentAdapter.GetMapIndex(_lastIndex-2)+2=" + fragmentAdapter.GetMapIndex(now_index - 2) + "2");
                if (AppConfig.mapModeEnabled) {
                    int nAdapterIndex = 0;
                    if (now_index >= 2) {
                        nAdapterIndex = fragmentAdapter.GetMapIndex(now_index - 2) + 2;
                    }
                    if (nAdapterIndex < imgViews.size())
                        imgViews.get(nAdapterIndex).setImageResource(R.drawable.circle_activity);
                } else {
                    imgViews.get(currentPage).setImageResource(R.drawable.circle_activity);
                }

                int mnPageIdx_oha = mHomeManager.mListDeviceInfo.get(sub).nOhaPageIndex;
                if (fragments != null && fragments.size() > now_index) {
                    if (mnPageIdx_oha != -1) {
                        // Posted with now_index captured, because currentPage may change before
                        // the task runs. A page whose initial load fails sends the user back to
                        // page 0.
                        mainHandler.post(new PageTask(now_index) {
                            @Override
                            public void run() {
                                FragmentOhaWebCtrl mFraWebCtrl;
                                int n = pageIndex;
                                final Fragment mFraLoadUi = fragments.get(n);
                                if (mFraLoadUi.getClass().getName().equals(FragmentOhaWebCtrl.class.getName())) {
                                    mFraWebCtrl = (FragmentOhaWebCtrl) mFraLoadUi;
                                    if (mFraWebCtrl.isPaused()) {
                                        setPageVisible(true, mFraWebCtrl.getPageStage());
                                    }
                                    if (!mFraWebCtrl.initLoadPage()) {
                                        switchPage(0);
                                    }
                                }
                            }
                        });
                    }
                }
                byte infoTye = mHomeManager.mListDeviceInfo.get(sub).infoTye;
                // Type 0 with flag 0 turns the service off outside OHA mode. Type 2 highlights the
                // indicator only for the active OHA page.
                if (infoTye == 0) {
                    if (mHomeManager.mListDeviceInfo.get(sub).infoFlag.byteValue() == 0) {
                        if (!AppConfig.ohaEnabled) {
                            AppLog.write("Home PageChangeSetting cp2");
                            setServiceEnabled(false);
                        }
                    }
                } else if (infoTye == 2) {
                    AppLog.write("setTab circle_activity mHomeManager.mListDeviceInfo.get(sub).nOhaPageIndex =" + mHomeManager.mListDeviceInfo.get(sub).nOhaPageIndex + ";mHomeManager.mnOhaPageID=" + mHomeManager.mnOhaPageID);
                    if (mHomeManager.mListDeviceInfo.get(sub).nOhaPageIndex == mHomeManager.mnOhaPageID) {
                        if (AppConfig.mapModeEnabled) {
                            int nAdapterIndex = fragmentAdapter.GetMapIndex(now_index - 2) + 2;
                            imgViews.get(nAdapterIndex).setImageResource(R.drawable.circle_activity);
                        } else {
                            imgViews.get(currentPage).setImageResource(R.drawable.circle_activity);
                        }
                    }
                }
            }
        }
    }

    public void setLockState(int nOhaID, boolean b, int n, boolean same) throws Exception {
        HomeManager.lockState.locked = b;
        checkBatteryAlarm();

        int nIdx = fragments.size();
        FragmentOhaWebCtrl mFraWebCtrl;
        if (nIdx > 0) {
            if (fragments.get(nIdx - 1) != null) {
                for (int i = 0; i < nIdx; i++) {
                    if (fragments.get(i).getClass().getName().equals(FragmentOhaWebCtrl.class.getName())) {
                        mFraWebCtrl = ((FragmentOhaWebCtrl) fragments.get(i));
                        // "same" inverts the page id match
                        if ((mFraWebCtrl.pageKey.equals(mHomeManager.modelName)) && (mFraWebCtrl.pageId2 == nOhaID) ^ same) {
                            mFraWebCtrl.runJavaCmd2(b ? "OHA_Lock" : "OHA_Unlock", new String[]{"D" + n});
                        }
                    }
                }

            }
        }
    }

    /**
     * Does nothing when no add-page wait is pending.
     */
    protected void releaseProViewSemaphore() {
        if (mohaAddProoMassSemaphore != null) {
            if (AppConfig.verboseLogging) {
                Log.d("TENS", "Home.AddNewWebPage ProViewResume : mohaAddProoMassSemaphore.release ");
            }
            mohaAddProoMassSemaphore.release();
        }
    }

    /**
     * Loads strUrl into the first web page whose pageId2 is mnPage_ID and whose pageId is not -1.
     * On success it returns without dismissing the progress popup, which is dismissed only when no
     * page matched.
     */
    protected void openPage(String strUrl, boolean bReLoad, int mnPage_ID) throws Exception {

        if (AppConfig.preloadNetwork) {
            runUrlLoadNetwork(strUrl);
        }

        int nIdx = fragments.size();
        AppLog.write("Home.runUrlLoadLocal start(" + strUrl + ");size=" + nIdx + "_nOhaID=" + mnPage_ID);
        if (nIdx > 0 && fragments.get(nIdx - 1) != null) {
            for (int i = 0; i < nIdx; i++) {
                if (fragments.get(i).getClass().getName().equals(FragmentOhaWebCtrl.class.getName())) {
                    AppLog.write("Home.runUrlLoadLocal n(" + i + ")_nOhaID=" + mnPage_ID);
                    FragmentOhaWebCtrl FragmentOhaWebCtrlTemp = (FragmentOhaWebCtrl) fragments.get(i);
                    AppLog.write("Home.runUrlLoadLocal n(" + i + ")FragmentOhaWebCtrlTemp.mnPageIdx_oha =" + FragmentOhaWebCtrlTemp.pageId2);
                    if (FragmentOhaWebCtrlTemp.pageId2 == mnPage_ID && FragmentOhaWebCtrlTemp.pageId != -1) {
                        try {
                            // A non-empty model name replaces the page key and its backup before
                            // the device-id checks below compare against it.
                            if (AppConfig.useModelName && !mHomeManager.modelName.equals("")) {
                                FragmentOhaWebCtrlTemp.pageKey = mHomeManager.modelName;
                                FragmentOhaWebCtrlTemp.appIdBackup = mHomeManager.modelName;
                            }
                            if (AppConfig.useDeviceIdOnly) {
                                // In this mode the device id is set on a case-insensitive
                                // model-name match alone, and the URL is not compared.
                                if (mHomeManager.modelName.equalsIgnoreCase(FragmentOhaWebCtrlTemp.pageKey))
                                    FragmentOhaWebCtrlTemp.setDeviceId(mHomeManager.deviceId);
                            } else {
                                AppLog.write("Home.runUrlLoadLocal:" + FragmentOhaWebCtrlTemp.softUrl + ";" + mHomeManager.currentUrl);
                                AppLog.write("Home.runUrlLoadLocal:" + NetLoader.getWebLoadUrlLastSlash(FragmentOhaWebCtrlTemp.softUrl) + ";" + NetLoader.getWebLoadUrlLastSlash(mHomeManager.currentUrl));
                                if (mHomeManager.modelName.equalsIgnoreCase(FragmentOhaWebCtrlTemp.pageKey)
                                        && NetLoader.isSameUrl(FragmentOhaWebCtrlTemp.softUrl, mHomeManager.currentUrl)) {
                                    AppLog.write("Home.runUrlLoadLocal: set mDeviceId=" + mHomeManager.deviceId);
                                    FragmentOhaWebCtrlTemp.setDeviceId(mHomeManager.deviceId);
                                } else {
                                    AppLog.write("Home.runUrlLoadLocal: non set mDeviceId");
                                }

                                AppLog.write("Home.runUrlLoadLocal:" + AppConfig.ohaEnabled);
                                if (AppConfig.ohaEnabled && FragmentOhaWebCtrlTemp.softUrl.indexOf("file:///android_asset/html/default/") == 0) {
                                    FragmentOhaWebCtrlTemp.setDeviceId(mHomeManager.deviceId);
                                }

                                if (AppConfig.ohaEnabled) {
                                    FragmentOhaWebCtrlTemp.setDeviceId(mHomeManager.deviceId);
                                    if (AppConfig.modelNameOverride && AppConfig.useModelName) {
                                        FragmentOhaWebCtrlTemp.pageKey = mHomeManager.modelName;
                                        FragmentOhaWebCtrlTemp.appIdBackup = mHomeManager.modelName;
                                        AppLog.write("Home.runUrlLoadLocal: mstrModelName" + mHomeManager.modelName);
                                    }
                                }
                            }

                            // Both flags get the same value from the API provider for this page
                            // id.
                            FragmentOhaWebCtrlTemp.isOhaControllerOn = FragmentOhaWebCtrlTemp.bgEnabled = mHomeManager.apiProvider.getIsEnableApiUi(mnPage_ID);
                            FragmentOhaWebCtrlTemp.runUrlLoadLocal(strUrl, bReLoad);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Logged with the page and index for context, then rethrown to the
                            // caller.
                            mHomeManager.logEvent("A_EX", "Home.runUrlLoadLocal.Exception:" + e.toString() + strUrl + "," + mnPage_ID + "," + FragmentOhaWebCtrlTemp.pageId + "," + currentIndex, true);
                            throw e;
                        }
                    }
                }
            }

        }
        PopupUtil.dismissProgress();
        AppLog.write("Home.runUrlLoadLocal end");
    }

}
