package com.syvimex.home;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.utility.DragFloatActionButton;
import com.syvimex.usermanual.fra_user_manual_main;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that holds the view pager of fragments, the overlay panels and the floating buttons, and
 * receives the search view's query callbacks. Most UI changes are posted to mainHandler so that
 * callers on other threads can use them.
 */
public class Home extends android.support.v4.app.f implements SearchView.OnQueryTextListener {

    public static PowerManager.WakeLock wakeLock;
    protected DisplayMetrics displayMetrics;
    private RelativeLayout otgHelpLayout;
    private Vibrator vibrator;
    LifecycleCallbacks lifecycleCallbacks;
    public OHAViewPager viewPager;
    private LinearLayout bannerLayout;
    private RelativeLayout overlayLayout2;
    public float alertOffset;
    private RelativeLayout overlayLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout manualPanel;
    ImageView iconImage;
    private ImageView backIcon2;
    LinearLayout bottomBar;
    public int bannerHeight;
    private int currentIndex;
    private com.syvimex.OHA.WebCtrl.NetworkManager networkCtrl;
    public HomeManager homeManager;
    DragFloatActionButton bluetoothButton;
    DragFloatActionButton floatButton;
    DragFloatActionButton floatButton2;
    protected com.syvimex.OHA.utility.SoundPlayer fileProcessor = null;
    private boolean firstLaunch = true;
    private com.syvimex.OHA.OhaBurnDialog burnHelper = null;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    private ActionBar actionBar = null;
    SearchView searchView = null;
    ImageView backIcon = null;
    ImageView devMgrButton = null;
    Context context = this;
    private boolean isLocked = false;
    int tabCount = 2;
    private app.dialog.InfoFragment fragmentFactory = null;
    private com.syvimex.webctrl.SearchWebPanel previewView = null;
    private com.syvimex.usermanual.SearchPreviewView userManualHelper = null;
    public fra_user_manual_main userManualFragment = null;
    public app.devlist.DevManagerFragment bleManager = null;
    int fragmentIndex = 0;
    List<android.support.v4.app.e> fragments = new ArrayList<>();
    public FragmentViewPagerAdapter fragmentAdapter = null;
    app.dialog.OtgHelpView bleScanner = null;
    public int currentPage = 1;
    OtgAlertManager alertHelper = new OtgAlertManager(this);
    Button actionButton = null;
    private AnimationDrawable bluetoothAnimation = null;
    boolean autoStart = false;
    int retryCount = 0;
    boolean exitFlag = false;
    NotificationManager notificationManager = null;
    int lowMemNotifyId = 10;
    private int systemUiFlags = 5376;
    app.update.ApkUpdater dialogHelper = null;
    public boolean destroyed = false;
    boolean isInitDone = false;
    boolean feedbackMail = true;
    public String displayTitle = "";
    boolean isLoadingFlagged = false;
    AlertDialog alertDialog = null;
    public String searchText = "";
    /**
     * Timeout for a sub-device page load. Releasing subDevLoadSemaphore lets a thread waiting on
     * it continue even if the load never signals. It does nothing while the semaphore is null.
     */
    Runnable subDevTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (Home.this.subDevLoadSemaphore != null) {
                if (HomeConfig.verboseLogging)
                    Log.d("TENS", "HOME : mohaSubDevLoadSemaphore release(_timeOutRSubDevLoadPage)");
                Home.this.subDevLoadSemaphore.release();
            }
        }
    };
    /**
     * Timeout for a page load. It closes the progress popup before releasing loadSemaphore, so the
     * popup does not outlive the wait it stood for.
     */
    Runnable loadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (Home.this.loadSemaphore != null) {
                com.syvimex.OHA.utility.PopupUtil.dismissProgress();
                com.syvimex.OHA.log.AppLog.log("HOME : mohaLoadSemaphore release(_timeOutR)");
                Home.this.loadSemaphore.release();
            }
        }
    };
    /**
     * Fades the banner out over 1000 ms and then sets it to GONE, so it no longer takes layout
     * space.
     */
    Runnable hideAnimTask = new Runnable() {
        @Override
        public void run() {
            if (Home.this.bannerLayout != null) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(1000);
                Home.this.bannerLayout.startAnimation(alphaAnimation);
                Home.this.bannerLayout.setVisibility(View.GONE);
            }
        }
    };
    Runnable showBannerTask = new Runnable() {
        @Override
        public void run() {
            if (Home.this.bannerLayout != null) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(1000);
                Home.this.bannerLayout.startAnimation(alphaAnimation);
                Home.this.bannerLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Runnable that carries its arguments as fields. Each constructor sets only its own field. The
     * rest keep their defaults (null, false or 0), so run() must read only the field its
     * constructor filled.
     */
    abstract class PageTask implements Runnable {
        ArrayList<String> items;
        protected String text = null;
        protected boolean flag = false;
        protected int pageIndex = 0;

        public PageTask(ArrayList<String> itemList, int id) {
            items = itemList;
            this.pageIndex = id;
        }

        public PageTask(String str) {
            text = str;
        }

        public PageTask(int id) {
            pageIndex = id;
        }

        public PageTask(boolean flag) {
            this.flag = flag;
        }
    }

    /**
     * Called when a device is plugged in or out. It closes any open dialog first, so no dialog
     * stays up over the new state. Plugged in switches the device list to auto mode. Unplugged
     * shows its bar and closes the OTG dialogs.
     */
    public void onDevPluginChanged(boolean pluggedIn, String devId, String devInfo, int pageIndex) {
        com.syvimex.OHA.log.AppLog.log("home.DevPlugin()");
        AlertDialog alertDialog2 = alertDialog;
        if (alertDialog2 != null && alertDialog2.isShowing()) {
            alertDialog.dismiss();
        }
        if (pluggedIn) {
            app.devlist.DevManagerFragment fraMainList = bleManager;
            if (fraMainList != null) {
                fraMainList.setAutoMode(true);
            }
        } else {
            app.devlist.DevManagerFragment dragToBtnOperator = bleManager;
            if (dragToBtnOperator != null) {
                dragToBtnOperator.setBarVisible(true);
            }
            OtgAlertManager grayDialogHelper = alertHelper;
            // The gray dialog is closed here only while the helper reports it busy.
            // dismissDialog() below runs either way.
            if (grayDialogHelper.isDialogBusy && grayDialogHelper.grayDialog != null && alertHelper.grayDialog.isShowing()) {
                alertHelper.grayDialog.dismiss();
            }
            alertHelper.dismissDialog();
        }
        OtgAlertManager grayDialogHelper2 = alertHelper;
        if (grayDialogHelper2 != null && grayDialogHelper2.initDialog != null && alertHelper.initDialog.isShowing()) {
            alertHelper.initDialog.dismissDialog();
        }
        // A non-null animation means the bluetooth button may still be blinking. The field is not
        // cleared here, so this branch runs on every later plug event too.
        if (bluetoothAnimation != null) {
            SettingsStore.setClickBlueBtnOnce(true);
            bluetoothAnimation.stop();
            bluetoothButton.setImageResource(com.oha.happydoit.R.drawable.bluetooth_btn);
        }
        app.dialog.OtgHelpView otgHelpView = bleScanner;
        // onBackPressed() is called only when the help view is shown. The panel closes only if
        // that call returns true.
        if (otgHelpView != null && otgHelpView.shown && bleScanner.onBackPressed()) {
            if (!HomeConfig.serviceRunning) {
                setServiceEnabled(false);
            }
            dismissPanel();
        }
        if (userManualFragment != null) {
            try {
                userManualFragment.hideBlocks(devId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        com.syvimex.OHA.log.AppLog.log("Home.DevPlugin:_PageIndex=" + pageIndex + ";mnLastIndex=" + currentPage);
        // A pageIndex of 0 or below skips the page refresh. In map mode the index must be below
        // fragments.size(), and bleManager is used without a null check.
        if (pageIndex > 0) {
            com.syvimex.OHA.log.AppLog.log("Home.DevPlugin:nSelId=" + fragmentAdapter.getMapId(pageIndex) + ";nCurPageId=" + currentPage);
            if (HomeConfig.mapModeEnabled) {
                if (pageIndex < fragments.size()) {
                    bleManager.updatePageTitle(pageIndex, HomeManager.deviceUuid);
                }
            } else {
                onDevManagerRefresh();
            }
        }
        // The OTG and power-saver checks run 3000 ms later on the main thread, after this method
        // has returned.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Home.this.checkOtgSetting();
                Home.this.checkPowerSaverSetting();
            }
        }, (long) 3000);
    }

    void forwardPluginCommand(int index, final String title, final String subtitle) {
        HomeManager homeManager2 = homeManager;
        homeManager2.setTitleAndSubtitle(index, title, subtitle);
        homeManager2.updateDisplay();
    }

    /**
     * Returns true only when the device reports the USB host feature. It returns false at once
     * until the initial terms are agreed or while the check is disabled.
     */
    public boolean checkUsbHost(boolean force, boolean supressDialog) {
        if (!com.syvimex.oha_api.bluetooth.AppPreferences.initialTermsAgreed) {
            return false;
        }
        if (!HomeConfig.usbCheckEnabled) {
            return false;
        }
        // After the first launch, with a non-zero OTG status and no dialog suppression, it hides
        // the device manager and skips the feature check.
        if (!supressDialog && !firstLaunch && com.syvimex.oha_api.bluetooth.AppPreferences.usbOtgStatus != 0) {
            setShowDevManager(false);
            return false;
        } else if (context.getPackageManager().hasSystemFeature("android.hardware.usb.host")) {
            if (!homeManager.hasPage()) {
                alertHelper.showInitDialog();
            }
            if (com.syvimex.oha_api.bluetooth.AppPreferences.usbOtgStatus == 1) {
                setDevManagerMode(true, PageManager.sIsFirstLaunch);
            }
            // On first launch it returns here. That skips disabling omassCtrl and the unknown-OTG
            // dialog below.
            if (PageManager.sIsFirstLaunch) {
                setDevManagerMode(true, PageManager.sIsFirstLaunch);
                return true;
            }
            if (com.syvimex.oha_api.bluetooth.AppPreferences.usbOtgStatus == -1 || com.syvimex.oha_api.bluetooth.AppPreferences.usbOtgStatus == 0) {
                homeManager.omassCtrl.setEnabled(false);
            }
            if (firstLaunch && com.syvimex.oha_api.bluetooth.AppPreferences.usbOtgStatus != 1 && !homeManager.hasPage()) {
                alertHelper.showOtgUnknownDialog(force);
            }
            return true;
        } else {
            setShowDevManager(false);
            if (HomeConfig.verboseLogging) {
                Log.d("TENS", "usb host check = nok");
            }
            // isPending keeps at most one OTG warning on screen. Confirm and cancel clear it. It
            // is set right after show() on the same thread, before any button callback can run.
            if (!alertHelper.isPending) {
                new app.dialog.MsgDialog(context, false, com.oha.happydoit.R.drawable.otg_warning_red).show(new app.dialog.MsgDialog.MsgDialogListener() {
                    @Override
                    public void onCheckChanged(boolean checked) {
                    }

                    @Override
                    public void onConfirm(boolean checked) {
                        Home.this.alertHelper.isPending = false;
                    }

                    @Override
                    public void onCancel3() {
                        Home.this.alertHelper.isPending = false;
                    }
                }, getString(com.oha.happydoit.R.string.USB_OTG_SUPPORT_STATUS), getString(com.oha.happydoit.R.string.otg_host_error), "");
                // The device info is written on a separate thread. Failures are only printed and
                // do not change the return value.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            com.syvimex.oha_api.osc.othe.DeviceInfoWriter.writeDeviceInfo(Home.this.context, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                alertHelper.isPending = true;
            }
            return false;
        }
    }

    /**
     * floatButton2 is only ever shown here, never hidden. Posting makes the change run on the main
     * thread whichever thread calls this.
     */
    public void setPageVisible(boolean isHorizontal, int pageIndex) {
        if (viewPager != null) {
            viewPager.setFixBottomView(isHorizontal, pageIndex);
        }
        if (floatButton2 != null && isHorizontal) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Home.this.floatButton2.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Flashes the banner only when the pager holds more than one page.
     */
    void dismissPanel() {
        if (!(fragmentAdapter == null || viewPager == null || fragmentAdapter.getCount() <= 1)) {
            // The pending hide is removed first, so an earlier 3000 ms timer cannot cut the new
            // display short.
            mainHandler.removeCallbacks(hideAnimTask);
            mainHandler.postDelayed(showBannerTask, 0);
            overlayLayout2.bringToFront();
            // The height is read in a post to the banner, because getHeight() returns 0 until the
            // view has been laid out.
            bannerLayout.post(new Runnable() {
                @Override
                public void run() {
                    Home.this.bannerHeight = Home.this.bannerLayout.getHeight();
                }
            });
            mainHandler.postDelayed(hideAnimTask, 3000);
        }
    }

    /**
     * Returns the list fragment only if it is at currentIndex. The class name must match exactly,
     * so a subclass is not found. Returns null otherwise.
     */
    public app.devlist.DevManagerFragment getCurrentMainListPage() {
        String strGetCurClassName;
        int nOhaPageSize = fragments.size();
        com.syvimex.OHA.log.AppLog.log("Home.GetCurDisplayMainListPage cp0 currentIndex=" + currentIndex + ";nOhaPageSize=" + nOhaPageSize + ";mnLastIndex=" + currentPage);
        for (int sub = 0; sub < nOhaPageSize; sub++) {
            strGetCurClassName = fragments.get(sub).getClass().getName();
            com.syvimex.OHA.log.AppLog.log("Home.GetCurDisplayMainListPage cp1 currentIndex=" + currentIndex + ";sub=" + sub + ";mnLastIndex=" + currentPage + ";strGetCurClassName=" + strGetCurClassName);
            if (strGetCurClassName.equals("com.syvimex.home.fraMainList")) {
                com.syvimex.OHA.log.AppLog.log("Home.GetCurDisplayMainListPage cp3 currentIndex=" + currentIndex + ";sub=" + sub + ";mnLastIndex=" + currentPage);
                if (currentIndex == sub) {
                    com.syvimex.OHA.log.AppLog.log("Home.GetCurDisplayMainListPage cp4 currentIndex=" + currentIndex + ";sub=" + sub + ";mnLastIndex=" + currentPage);
                    return (app.devlist.DevManagerFragment) fragments.get(sub);
                }
            }
        }
        return null;
    }

    public void applyDisplaySettings(boolean omassMode, boolean omassVariant) {
        fragmentFactory.omassMode = omassMode;
        fragmentFactory.omassVariant = omassVariant;
        setInfoView(true);
    }

    /**
     * Falls back to the theme's actionBarSize while the bar has not been measured (height 0).
     * Example: 56dp at density 3.0 gives 168 px. Returns 0 if the attribute does not resolve.
     */
    public int getActionBarHeight() {
        int actionBarHeight = getActionBar().getHeight();
        if (actionBarHeight != 0) {
            return actionBarHeight;
        }
        TypedValue typedValue = new TypedValue();
        if (Build.VERSION.SDK_INT >= 11) {
            if (!getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                return actionBarHeight;
            }
        } else if (!getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return actionBarHeight;
        }
        return TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
    }

    public void showOtgHint() {
        if (bleScanner != null) {
            hideButtonsForMode();
            otgHelpLayout.setVisibility(View.VISIBLE);
            otgHelpLayout.bringToFront();
            bleScanner.show(otgHelpLayout, getString(com.oha.happydoit.R.string.otg_fix_problem_title));
        }
    }

    public com.syvimex.OHA.WebCtrl.NetworkManager getWebCtrl() {
        return networkCtrl;
    }

    /**
     * The line list and index reach run() through the PageTask fields. The panel is emptied before
     * the preview is added.
     */
    void showSearchPreview(final ArrayList<String> lines, final int pageIndex) {
        com.syvimex.OHA.log.AppLog.log("Home.ShowSearchPreView()");
        mainHandler.post(new PageTask(lines, pageIndex) {
            @Override
            public void run() {
                manualPanel.removeAllViews();
                manualPanel.setVisibility(View.VISIBLE);
                manualPanel.bringToFront();
                userManualHelper.show(manualPanel, items, pageIndex);
            }
        });
    }

    public int getDeviceValue(String name, String index, String deviceType) {
        return homeManager.findOhaId(name, index, deviceType);
    }

    /**
     * Returns the manual fragment only while it is the current page, otherwise null.
     */
    public fra_user_manual_main getManualFragment() {
        int nOhaPageSize = fragments.size();
        for (int i = 0; i < nOhaPageSize; i++) {
            if (fragments.get(i).getClass().getName().equals("com.syvimex.usermanual.fra_user_manual_main") && currentIndex == i) {
                return (fra_user_manual_main) fragments.get(i);
            }
        }
        return null;
    }

    void sendHomeUrl(String url) {
        FragmentOhaWebCtrl currentWebCtrl = fragmentAdapter.getCurrentWebCtrl();
        if (currentWebCtrl != null) {
            currentWebCtrl.loadUrl(url, searchText, true);
        }
    }

    public void hideButtonsForMode() {
        if (HomeConfig.actionBarMode) {
            setShowActionBar(View.GONE);
        } else {
            setShowHomeIcon(View.GONE);
        }
    }

    public void clearSearchFocus() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (searchView != null) {
                        searchView.requestFocus();
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        searchView.clearFocus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Matches on pageId2. getWebCtrlByPageId matches on pageId instead.
     */
    FragmentOhaWebCtrl getWebCtrlByOhaId(int nOhaIndex) {
        int nOhaPageSize = fragments.size();
        FragmentOhaWebCtrl fragmentOhaWebCtrlTemp = null;
        for (int i = 0; i < nOhaPageSize; i++) {
            if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                fragmentOhaWebCtrlTemp = (FragmentOhaWebCtrl) fragments.get(i);
                int nPageIdx_oha = fragmentOhaWebCtrlTemp.pageId2;
                com.syvimex.OHA.log.AppLog.log("GetFragByOhaId nOhaIndex=" + nPageIdx_oha + ";FragmentOhaWebCtrlTemp.mnPageIdx_oha=" + fragmentOhaWebCtrlTemp.pageId2);
                if (nOhaIndex == nPageIdx_oha) {
                    return fragmentOhaWebCtrlTemp;
                }
            }
        }
        com.syvimex.OHA.log.AppLog.logWarning("GetFragByOhaId = null");
        return fragmentOhaWebCtrlTemp;
    }

    void showMessage(final String msg) {
        mainHandler.post(new PageTask(msg) {
            @Override
            public void run() {
                String str = text;
                bottomLayout.removeAllViews();
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout.bringToFront();
                previewView.show6(bottomLayout, str, "");
            }
        });
    }

    FragmentOhaWebCtrl getWebCtrlByPageId(int nPageId) {
        int nOhaPageSize = fragments.size();
        for (int i = 0; i < nOhaPageSize; i++) {
            if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                FragmentOhaWebCtrl fragmentOhaWebCtrlTemp = (FragmentOhaWebCtrl) fragments.get(i);
                int nPageIdx = fragmentOhaWebCtrlTemp.pageId;
                com.syvimex.OHA.log.AppLog.log("Home.GetFragByPageId" + nPageIdx + ";need id = " + nPageId);
                if (nPageId == nPageIdx) {
                    return fragmentOhaWebCtrlTemp;
                }
            }
        }
        return null;
    }

    /**
     * Both buttons start invisible. In action bar mode no listeners are attached and both stay
     * invisible.
     */
    public void initButtons() {
        backIcon = (ImageView) findViewById(com.oha.happydoit.R.id.iv_HomeButton);
        devMgrButton = (ImageView) findViewById(com.oha.happydoit.R.id.iv_DevMagButton);
        backIcon.setVisibility(View.INVISIBLE);
        devMgrButton.setVisibility(View.INVISIBLE);
        if (HomeConfig.actionBarMode) {
            return;
        }
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.this.onHomeButtonClick();
            }
        });
        backIcon.bringToFront();
        if (HomeConfig.devManagerHidden) {
            devMgrButton.setVisibility(View.INVISIBLE);
        } else {
            devMgrButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Home.this.onDevManagerClick();
                }
            });
            devMgrButton.bringToFront();
        }
        // floatButton must already be set when homeButtonOnly is false, or this line fails.
        View hiddenButton = HomeConfig.homeButtonOnly ? backIcon : floatButton;
        hiddenButton.setVisibility(View.INVISIBLE);
    }

    public float getScaledValue(int value) {
        return homeManager.omassCtrl.scaleValue(value);
    }

    /**
     * Vibrates for 300 ms when enabled. The sound plays only on first launch or during an update.
     */
    public void refreshClock() {
        if (com.syvimex.oha_api.bluetooth.AppPreferences.endVibrateEnabled) {
            vibrator.vibrate(300);
        }
        if ((PageManager.sIsFirstLaunch || PageManager.sIsUpdating) && com.syvimex.oha_api.bluetooth.AppPreferences.endSoundEnabled) {
            com.syvimex.OHA.utility.SoundPlayer soundPlayer = fileProcessor;
            if (soundPlayer != null) {
                soundPlayer.setVolumePercent(-2);
                fileProcessor.playIfAllowed();
            }
        }
        // Hour and minute are zero-padded, e.g. 7 and 5 give "07:05".
        showStopConfirm(homeManager.deviceTitle, String.format("%02d:%02d", new Object[]{Integer.valueOf(homeManager.homeFragment.hour), Integer.valueOf(homeManager.homeFragment.min)}));
    }

    void restartDevice() {
        homeManager.setupOhaListeners();
    }

    public void onHomeButtonClick() {
        // nCurPageId is only logged. The checks below use currentPage.
        int nCurPageId = currentPage;
        if (HomeConfig.mapModeEnabled) {
            nCurPageId = fragmentAdapter.getMapIndex(nCurPageId);
        }
        com.syvimex.OHA.log.AppLog.log("HomeButtonClick :" + currentPage + ";" + nCurPageId);
        // The manual fragment handles the press first, if its back navigation or home reload
        // consumes it.
        if (currentPage == HomeConfig.defaultMode && userManualFragment != null) {
            com.syvimex.OHA.log.AppLog.log("HomeButtonClick :cp1:" + currentPage);
            if (userManualFragment.handleBackPress()) {
                com.syvimex.OHA.log.AppLog.log("HomeButtonClick.HomePageWebView :cp2.0:" + currentPage);
                if (userManualFragment.reloadHomePage(false) || !userManualFragment.isHomePageShowing()) {
                    com.syvimex.OHA.log.AppLog.log("HomeButtonClick.HomePageWebView :cp2.0.1:" + currentPage);
                } else {
                    com.syvimex.OHA.log.AppLog.log("HomeButtonClick.HomePageWebView :cp2.0.2 return:" + currentPage);
                    return;
                }
            }
            if (HomeConfig.actionBarMode) {
                userManualFragment.reloadHomePage(false);
                userManualFragment.handleBackPress();
                return;
            } else if (!HomeConfig.devManagerHidden) {
                userManualFragment.reloadHomePage(false);
                return;
            } else {
                com.syvimex.OHA.log.AppLog.log("Home.HomeButtonClick cp0.0.0 ");
                if (userManualFragment.reloadHomePage(false)) {
                    com.syvimex.OHA.log.AppLog.log("Home.HomeButtonClick cp0.0 return");
                    return;
                } else if (!userManualFragment.handleBackPress()) {
                    return;
                } else {
                    // With no running device this always goes to page 0. With one, successive
                    // presses alternate between page 0 and the device manager, tracked by
                    // feedbackMail.
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            com.syvimex.OHA.log.AppLog.log("Home.HomeButtonClick cp0 mbIsHomeButtonClick2DevManager=" + Home.this.feedbackMail);
                            if (!Home.this.homeManager.checkRunningDevice(false)) {
                                Home.this.feedbackMail = true;
                            }
                            if (Home.this.feedbackMail) {
                                Home.this.viewPager.setCurrentItem(0);
                                Home.this.feedbackMail = false;
                                return;
                            }
                            Home.this.feedbackMail = true;
                            Home.this.onDevManagerClick();
                        }
                    });
                    return;
                }
            }
        }
        // Fallback: switch to the defaultMode page, posted so that it runs after the current
        // event.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                com.syvimex.OHA.log.AppLog.log("HomeButtonClick :cp3.0:" + HomeConfig.defaultMode);
                Home.this.viewPager.setCurrentItem(HomeConfig.defaultMode);
            }
        });
    }

    /**
     * Hands a sub-device plug-out to the first web page whose pageId2 equals ohaId and whose
     * pageId is not -1. If the call throws, the exception is logged with its context and rethrown.
     */
    protected void loadSubDevPage(String subDevId, String imagePath, String subConfigUrl, int ohaId) throws InterruptedException {
        com.syvimex.OHA.log.AppLog.log("Home.SubDevPlugout start");
        // Keeps the directory part of the config URL with its trailing separator, then appends
        // default.html. Example: "a/b/cfg.json" gives "a/b/default.html". With no separator the
        // index is -1 + 1 = 0, giving "default.html".
        int nLastPathSeparatorIndex = subConfigUrl.lastIndexOf(File.separator) + 1;
        String strSubSoftUrl = subConfigUrl.substring(0, nLastPathSeparatorIndex) + "default.html";
        if (HomeConfig.verboseLogging) {
            Log.d("TENS", "LoadPage _strSubConfigUrl= " + subConfigUrl + "  _SubsoftUrl =  " + strSubSoftUrl);
        }
        String strInfo = subDevId + ";" + strSubSoftUrl;
        int nOhaPageSize = fragments.size();
        // The loop runs only if the list is non-empty and its last entry is not null.
        if (nOhaPageSize > 0 && fragments.get(nOhaPageSize - 1) != null) {
            for (int i = 0; i < nOhaPageSize; i++) {
                if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                    FragmentOhaWebCtrl fragmentOhaWebCtrlTemp = (FragmentOhaWebCtrl) fragments.get(i);
                    int nPageIdx_oha = fragmentOhaWebCtrlTemp.pageId2;
                    int nPageIdx = fragmentOhaWebCtrlTemp.pageId;
                    if (ohaId == nPageIdx_oha && nPageIdx != -1) {
                        try {
                            fragmentOhaWebCtrlTemp.subDevPlugOut(subDevId, imagePath, strInfo);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            homeManager.logEvent("A_EX", "Home.SubDevPlugOut.Exception:" + e.toString() + "," + subConfigUrl + "," + ohaId + "," + fragmentOhaWebCtrlTemp.pageId + "," + currentIndex, true);
                            throw e;
                        }
                    }
                }
            }
        }
        com.syvimex.OHA.log.AppLog.log("Home.SubDevPlugout end");
    }

    /**
     * Styles the search view through internal ids and private fields. getIdentifier returns 0 when
     * an id is missing, and reflection failures are printed or swallowed, so on such platforms
     * that styling is simply skipped.
     */
    void initSearchBar() {
        com.syvimex.OHA.log.AppLog.log("Home.initSearchBar:start");
        searchView.setIconified(false);
        searchView.setFocusable(true);
        searchView.clearFocus();
        int searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        searchView.setPadding(0, 0, 0, 0);
        if (searchImgId > 0) {
            ImageView v = (ImageView) searchView.findViewById(searchImgId);
            v.setPadding(0, 0, 0, 0);
            // The magnifier icon is given zero size as well as View.GONE (8), so it takes no room.
            v.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            v.setVisibility(8);
        }
        try {
            Field searchPlate = SearchView.class.getDeclaredField("mSearchPlate");
            searchPlate.setAccessible(true);
            ((LinearLayout) searchPlate.get(searchView)).setBackgroundColor(Color.argb(0, 0, 0, 0));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        }
        int hiddenViewId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View hiddenView = searchView.findViewById(hiddenViewId);
        if (hiddenView != null) {
            int textviewId = hiddenView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView tv = (TextView) hiddenView.findViewById(textviewId);
            if (tv != null) {
                tv.setTextColor(Color.BLACK);
                tv.setHintTextColor(Color.GRAY);
                tv.setGravity(3);
                tv.setGravity(16);
                tv.setBackgroundColor(Color.argb(0, 0, 0, 0));
                tv.setCursorVisible(true);
            }
            // The same text view is looked up again as an EditText to set the cursor position and
            // the cursor drawable field.
            EditText searchEdit = (EditText) hiddenView.findViewById(textviewId);
            if (searchEdit != null) {
                searchEdit.setSelection(0);
                try {
                    Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                    mCursorDrawableRes.setAccessible(true);
                    // Any exception from this reflective write is swallowed. The focus is still
                    // cleared below.
                    mCursorDrawableRes.set(searchEdit, 0);
                    searchEdit.setBackgroundColor(Color.argb(0, 0, 0, 0));
                } catch (Exception e3) {
                }
                searchEdit.clearFocus();
            }
        }
    }

}
