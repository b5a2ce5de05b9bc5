package com.syvimex.home;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.e;
import android.support.v4.app.f;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import com.oha.happydoit.R;
import com.syvimex.OHA.OhaBurnDialog;
import com.syvimex.OHA.WebCtrl.AdminConfigLoader;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.AppContext;
import com.syvimex.OHA.utility.DragFloatActionButton;
import com.syvimex.OHA.utility.LanguageManager;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.usermanual.SearchPreviewView;
import com.syvimex.usermanual.fra_user_manual_main;
import app.dialog.MsgDialog;
import app.update.ApkUpdater;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class Home extends f implements SearchView.OnQueryTextListener {
    public OHAViewPager viewPager;
    public float alertOffset;
    public HomeManager mHomeManager;
    AdminConfigLoader adminCmd;
    /**
     * Bound to the main looper, so work posted from any thread runs on the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public int bannerHeight;
    LifecycleCallbacks lifecycleCallbacks;
    BroadcastReceiver networkReceiver;
    DragFloatActionButton bluetoothButton;
    DragFloatActionButton floatButton;
    DragFloatActionButton floatButton2;
    static boolean isInForeground;
    private NetworkManager networkCtrl;
    private LinearLayout bannerLayout;
    private RelativeLayout overlayLayout2;
    private RelativeLayout overlayLayout;
    private ImageView backIcon2;
    /**
     * Polled by the relaunch thread in runAdminCommand to tell when the finished activity is gone.
     */
    public boolean destroyed = false;
    boolean isInitDone = false;

    /**
     * Static, so the state is shared by every Home instance and is written only by
     * LifecycleCallbacks.
     */
    private static boolean activityResumed;
    private OhaBurnDialog burnHelper = null;
    private ActionBar actionBar = null;
    RelativeLayout actionBarLayout = null;
    ImageView backgroundImage = null;
    SearchView searchView = null;
    ListView listView = null;
    Context context = this;
    int tabCount = 2;
    public fra_user_manual_main userManualFragment = null;
    List<e> fragments = new ArrayList<>();
    public FragmentViewPagerAdapter fragmentAdapter = null;
    public int currentPage = 1;
    OtgAlertManager alertHelper = new OtgAlertManager(this);
    public HomeTools homeTools = new HomeTools(context);

    boolean batteryAlarm = false;
    String pendingUrl = "";
    int maxPages = 100;
    float dragThreshold = 20.0F;

    FragmentOhaWebCtrl webCtrlFragment = null;
    RelativeLayout overlayLayout3 = null;
    ImageView loadingImage = null;
    TextView loadingText = null;
    Button actionButton = null;
    private AnimationDrawable frameAnim1 = null;

    ApkUpdater dialogHelper = null;

    /**
     * Runs only when AppPreferences.forGmp is set and battery info is available; otherwise the
     * previous result is returned unchanged. With both alarms, pendingUrl becomes the low-power
     * text, a newline, then the temperature text.
     */
    public boolean checkBatteryAlarm() {
        if (AppPreferences.forGmp && HomeManager.batteryInfo.available) {
            // Cleared first so messages from an earlier check do not pile up.
            pendingUrl = "";
            batteryAlarm = false;

            if (maxPages <= AppPreferences.batteryAlarm) {
                pendingUrl = context.getString(R.string.BatteryLowPowAlarm) + "\n";
                batteryAlarm = true;
            }

            if (dragThreshold >= AppPreferences.batteryTemperatureAlarm) {
                pendingUrl += context.getString(R.string.BatteryTemperatureAlarm);
                batteryAlarm = true;
            }
            // handleDeviceOff runs on every check that passes the guard, whether or not an alarm
            // was raised.
            handleDeviceOff();
        }

        return batteryAlarm;
    }

    ApkUpdater bleControl = null;
    private Semaphore subDevLoadSemaphore = null;
    private boolean firstLaunch = true;

    private SearchPreviewView userManualHelper = null;

    int fragmentIndex = 0;

    // Fades out and hides the banner.
    Runnable hideAnimTask = new Runnable() {
        @Override
        public void run() {
            if (bannerLayout != null) {
                AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
                animation.setDuration(1000L);
                bannerLayout.startAnimation(animation);
                bannerLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Parses searchText as an admin command, checks it against the signed-in account and token,
     * then starts a burn whose result either offers an app restart or shows an error. All dialogs
     * are posted to mainHandler.
     */
    public void runAdminCommand(String searchText) {
        AppLog.debug("Home SearchBarAdminCmd :" + searchText);

        if (burnHelper == null) {
            burnHelper = new OhaBurnDialog(context);
            burnHelper.setDeviceIo(mHomeManager.deviceService.getOhaBurnIntf());
        }
        // The listener is replaced on every call while burnHelper is created only once, so results
        // are routed to the listener of the latest call.
        burnHelper.setBurnListener(new OhaBurnDialog.BurnResultListener() {
            @Override
            public void onBurnResult(boolean ok, final String errCode, String errMsg, String fileName, String wrapperModel) {
                if (ok) {
                    AppLog.debug("Home.onUrlUpdate.onBurnDoneStatus(ok) :" + errCode + "," + errMsg);
                    mHomeManager.logEvent("AdminCmdOK", "AdminCmdOK :" + errCode + "," + errMsg, false);
                    // adminCmd is read when the result arrives, so a later runAdminCommand call
                    // that replaces the field changes the message shown here.
                    Home.this.mainHandler.post(new PageTask(Home.this.adminCmd.message) {
                        @Override
                        public void run() {
                            MsgDialog msliDialog = new MsgDialog(context, false, R.drawable.logo);
                            msliDialog.show(new MsgDialog.MsgDialogListener() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onConfirm(boolean pressYes) {
                                    mHomeManager.logEventEx("A_EVEN", "AdminCmdOK :restart app", true, true);
                                    ((Home) context).finish();
                                    new Thread(new Runnable() {
                                        // Waits up to five seconds for the finished activity to be destroyed, then relaunches it.
                                        @Override
                                        public void run() {
                                            int i = 0;
                                            while (true) {
                                                if (((Home) context).destroyed) {
                                                    break;
                                                }
                                                // The relaunch thread polls every 100 ms and gives
                                                // up after 50 tries, about 5 s; the intent is
                                                // started either way, even if destroyed never became
                                                // true.
                                                if (i >= 50) {
                                                    break;
                                                }
                                                try {
                                                    Thread.sleep(100);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                i++;
                                                Log.d("TEST", "Home CLOSE APP : " + String.valueOf(i));
                                            }
                                            // The intent that launched this activity is reused, so
                                            // the restarted screen receives the same action and
                                            // extras.
                                            Intent intent = ((Home) context).getIntent();
                                            context.startActivity(intent);
                                        }
                                    }).start();
                                }

                                @Override
                                public void onCheckChanged(boolean arg0) {
                                }
                            }, text, context.getString(R.string.AdminBurnRestartMsg), "");
                        }
                    });
                } else {
                    AppLog.debug("Home.onUrlUpdate.onBurnDoneStatus(fail) :" + errCode + "," + errMsg);
                    mHomeManager.logEvent("A_EVEN", "AdminCmdFail : Admin cmd (fail)=" + errCode + "," + errMsg, true);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(context)
                                    .setCancelable(true)
                                    .setMessage(context.getString(R.string.AdminErrMsg))
                                    .setPositiveButton(context.getString(R.string.OK), null)
                                    .create()
                                    .show();
                        }
                    });
                }
            }
        }, "", "");

        try {
            adminCmd = new AdminConfigLoader(context, searchText);

            // A rejected account or token shows the loader's errorMessage, logs it and returns
            // without starting a burn.
            if (!adminCmd.judgeAdminBurn(mHomeManager.userAccount, mHomeManager.userToken)) {
                mainHandler.post(new PageTask(adminCmd.errorMessage) {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(context).setCancelable(true).setMessage(text)
                                .setPositiveButton(context.getString(R.string.OK), null).create()
                                .show();
                    }
                });
                mHomeManager.logEvent("A_EVEN", "AdminCmdFail : Admin cmd (fail) = " + adminCmd.errorMessage, true);
                return;
            }

            // The burn result arrives through the listener set above, which is why the listener is
            // attached before this call.
            burnHelper.startUpdate(adminCmd.wrModel, adminCmd.wrUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
            String msgString = ex.toString();
            // When the exception text contains the localized out-of-date string, only that string
            // is shown instead of the full exception text.
            if (msgString.indexOf(context.getString(R.string.AdminOutOfDate)) >= 0) {
                msgString = context.getString(R.string.AdminOutOfDate);
            }
            mainHandler.post(new PageTask(msgString) {
                @Override
                public void run() {
                    new AlertDialog.Builder(context).setCancelable(true).setMessage(text)
                            .setPositiveButton(context.getString(R.string.OK), null).create()
                            .show();
                }
            });

            mHomeManager.logEvent("A_EVEN", "AdminCmdFail : Admin cmd (fail) : " + msgString, true);
        }
    }

    public String searchText = "";
    public int displayMode = 1;
    private int currentIndex;

    public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPaused(Activity activity) {
            boolean juageScreen = false;
            activityResumed = false;
            isInForeground = false;
            AppLog.debug("Home SimpleActivityLifecycle onActivityPaused :" + activityResumed);
            PowerManager localPowerManager = (PowerManager) context.getSystemService(Activity.POWER_SERVICE);
            // && binds tighter than ||, so this reads as (SDK 20+ and interactive) or (below SDK
            // 20 and screen on); isInteractive is used from API 20 and isScreenOn below it.
            if ((Build.VERSION.SDK_INT >= 20) && (localPowerManager.isInteractive()) || (Build.VERSION.SDK_INT <
                    20) && (localPowerManager.isScreenOn())) {
                juageScreen = true;
            }

            AppLog.debug("Home SimpleActivityLifecycle onActivityPaused :isScreenOn =" + juageScreen);

            // A pause while the screen is off keeps isInForeground true, so locking the screen is
            // not counted as leaving the app; activityResumed is still cleared.
            if (juageScreen == false) {
                isInForeground = true;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            AppLog.debug("Home SimpleActivityLifecycle onActivityStarted");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            activityResumed = true;
            isInForeground = true;
            AppLog.debug("Home SimpleActivityLifecycle onActivityResumed :" + activityResumed);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }
    }

    /**
     * Carries one value into posted work. Each constructor resets pageIndex, text and flag to 0,
     * null and false before setting its own field; items stays null except with the list
     * constructor.
     */
    abstract class PageTask implements Runnable {
        protected int pageIndex;
        protected String text;
        protected boolean flag;
        ArrayList<String> items;

        public PageTask(int index) {
            pageIndex = 0;
            text = null;
            flag = false;
            pageIndex = index;
        }

        public PageTask(boolean visible) {
            pageIndex = 0;
            text = null;
            flag = false;
            flag = visible;
        }

        public PageTask(String url) {
            pageIndex = 0;
            text = null;
            flag = false;
            text = url;
        }

        public PageTask(ArrayList<String> _items, int _pageIndex) {
            pageIndex = 0;
            text = null;
            flag = false;
            items = _items;
            pageIndex = _pageIndex;
        }
    }

    /**
     * Locks the screen orientation to the nearest quarter turn of the device.
     */
    class OrientationListener extends OrientationEventListener {
        int lastOrientation = 0;
        public OrientationListener(Context paramContext, int paramInt) {
            super(paramContext, paramInt);
        }

        @Override
        public void onOrientationChanged(int delay) {
            // No rotation is applied while closing is not allowed or a page is busy.
            if (!canClose()) {
                return;
            }

            if (isPageBusy()) {
                return;
            }

            if (delay == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }

            // Snap the sensor angle to a quarter turn; angles outside the snap ranges are ignored.
            int ori;
            // Angles within 10 degrees of 0 (350 < a or a < 10) snap to 0; those within 10 degrees
            // of 90, 180 or 270 snap to that value; anything else is a dead band and changes
            // nothing. For example 85 and 95 give 90, 100 is ignored, 355 gives 0.
            if (((delay <= 350) && (delay >= 10))) {
                ori = 0;
                if ((delay > 80) && (delay < 100)) {
                    ori = 90;
                } else if ((delay > 170) && (delay < 190)) {
                    ori = 180;
                }  else if ((delay > 260) && (delay < 280)) {
                    ori = 270;
                } else {
                    return;
                }
            } else {
                ori = 0;
            }

            // Only a change of snapped quarter reaches setRequestedOrientation, so small sensor
            // jitter does not re-request the same orientation.
            if (lastOrientation == ori) {
                return;
            }

            if (FeatureConfig.debugOrientation) {
                Toast.makeText(context, "onOrientationChanged : " + delay + " ori : " + ori, Toast.LENGTH_SHORT).show();
            }

            lastOrientation = ori;

            // The sensor angle is the device's rotation, so 90 (left side up) needs reverse
            // landscape and 270 (right side up) needs landscape.
            if (ori == 0) {
                displayMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (ori == 90) {
                displayMode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }  else if (ori == 180) {
                displayMode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else {
                if (ori == 270) {
                    displayMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            }

            setRequestedOrientation(displayMode);
        }
    }

    /**
     * Showing closes the panel only with more than one tab. Hiding clears the banner before the
     * backIcon2 null check, so the banner is hidden even when the icon is absent.
     */
    public void setHintVisible(boolean visible) {
        if(visible) {
            if(tabCount > 1) {
                dismissPanel();
            }
            if(backIcon2 == null) {
                return;
            }
            backIcon2.setVisibility(View.VISIBLE);
        } else {
            bannerLayout.setVisibility(View.GONE);
            if(backIcon2 == null) {
                return;
            }
            backIcon2.setVisibility(View.GONE);
        }
    }

    /**
     * With scan-result checking on, a hidden button with no scan result yet starts a scan and
     * returns, leaving the visibility as it is.
     */
    public void refreshBlueButton() {

        if (FeatureConfig.fixedBleButton && !FeatureConfig.bleButtonEnabled) {
            bluetoothButton.setVisibility(View.INVISIBLE);
        }
        if (FeatureConfig.checkBleScanResult && AppPreferences.bleScanEnabled) {
            AppLog.debug("Home.findById.isBleFloatIconShowByScanResult.start" + SettingsStore.blueBtnVisibility);
            if ((SettingsStore.blueBtnVisibility == View.INVISIBLE) && (!mHomeManager.hasScanResult())) {
                startBtScan(false);
                return;
            }
        }

        bluetoothButton.setVisibility(SettingsStore.blueBtnVisibility);
    }

    /**
     * Carries an index and four texts into posted work; of the remaining arguments only _extra is
     * kept.
     */
    private abstract class ActionTask implements Runnable {
        public int index;
        public String titleText;
        public String subtitleText;
        public String flagText;
        public String itemText;
        String extra;

        public ActionTask(int _index, String _titleText, String _subtitleText, String _flagText, String _itemText,
                          Drawable _icon1, Drawable _icon2, Drawable _icon3, boolean _flag, String _extra) {
            index = 0;

            index = _index;
            titleText = _titleText;
            subtitleText = _subtitleText;
            flagText = _flagText;
            itemText = _itemText;

            extra = _extra;
        }
    }

    /**
     * For the two search-engine labels, the label is applied but the previous searchText is what
     * gets recorded and cached. Any other text either selects a user-manual item and moves to page
     * 1, or is applied as a search; both paths then clear the query and focus.
     */
    public void performSearch(String text) {
        if ((text.equals(getString(R.string.baidu_search))) || (text.equals(getString(R.string.google_search)))) {
            applySearch(text);
            mHomeManager.recordSubDevInfo(searchText);
            if ((userManualFragment != null) && (userManualFragment.cacheManager != null)) {
                userManualFragment.cacheManager.addSearchText(searchText);
            }
        } else {
            // This branch uses userManualFragment without a null check, so it must be set before
            // free text is searched.
            if (userManualFragment.selectSearchItem(text)) {
                viewPager.setCurrentItem(1);
            } else {
                searchText = text;
                applySearch(text);
            }
            searchText = "";
            searchView.setQuery("", false);
            clearSearchFocus();
        }
    }

    /**
     * Each call replaces the adapter, so the list shows only the latest objects.
     */
    public void setListItems(Object[] objs) {
        ArrayAdapter localArrayAdapter = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_expandable_list_item_1, objs);
        this.listView.setAdapter(localArrayAdapter);
    }

    /**
     * Shows the OTG note and animation only while no device is listed, outside first launch and
     * outside an update; the view lookups happen once.
     */
    public void checkOtgSetting() {
        AppLog.debug("Home CheckOtgSetting");

        if(overlayLayout3 == null) {
            overlayLayout3 = (RelativeLayout)findViewById(R.id.rl_app_note);
            loadingText = (TextView)findViewById(R.id.tvAppNote);
            actionButton = (Button)findViewById(R.id.btnOtgInfo);
        }

        if(loadingImage == null) {
            loadingImage = (ImageView) findViewById(R.id.ivPowerSaver);
            loadingImage.setClickable(true);
            loadingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // One tap dismisses the note and turns off whichever message applies: the OTG
                    // message when no devices are listed, otherwise the power-saving message.
                    overlayLayout3.setVisibility(View.GONE);
                    int n = mHomeManager.deviceList.size();
                    if (SettingsStore.showOtgSwitchChkMsg && n == 0) {
                        SettingsStore.setShowOtgSwitchChkMsg(false);
                    } else {
                        if (SettingsStore.showPowerSavingMsg) {
                            SettingsStore.setShowPowerSavingMsg(false);
                        }
                    }
                }
            });
        }

        int n = mHomeManager.deviceList.size();
        if (SettingsStore.showOtgSwitchChkMsg && n == 0 && !AppState.sIsFirstLaunch && !AppState.sIsUpdating) {
            String appNodeString = AppContext.getOtgNote(context);
            // An empty note text leaves the overlay untouched.
            if (appNodeString.length() > 0) {
                loadingText.setText(appNodeString);
                // The container is raised before the note so the note ends up above everything
                // else.
                findViewById(R.id.rl_app_note_G).bringToFront();
                overlayLayout3.bringToFront();
                overlayLayout3.setVisibility(View.VISIBLE);

                if(FeatureConfig.oppoHelpEnabled && AppContext.isOppo()){
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            searchText="http://www.vendor.example/Support/OTG/OPPO/";
                            showMessage("http://www.vendor.example/Support/OTG/OPPO/");
                        }
                    });
                }else if(FeatureConfig.vivoHelpEnabled && AppContext.isVivo()){
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            searchText="http://www.vendor.example/Support/OTG/OPPO/";
                            showMessage("http://www.vendor.example/Support/OTG/OPPO/");
                        }
                    });
                }else{
                    actionButton.setVisibility(View.GONE);
                }
            }
        } else {
            overlayLayout3.setVisibility(View.GONE);
        }

        AppLog.debug("Home CheckOtgSetting nSize="+n);

        if (FeatureConfig.otgAnimationEnabled && n == 0 && !AppState.sIsFirstLaunch && !AppState.sIsUpdating) {
            AppLog.debug("Home CheckOtgSetting CP1");
            ImageView localImageView1 = (ImageView) findViewById(R.id.ivOtgAnimation);
            localImageView1.setVisibility(View.VISIBLE);
            localImageView1.bringToFront();
            localImageView1.setImageResource(R.drawable.animation_otg);
            frameAnim1 = ((AnimationDrawable)localImageView1.getDrawable());
            frameAnim1.start();
        } else {
            AppLog.debug("Home CheckOtgSetting CP2");
            // A null frameAnim1 means the animation never started, so there is nothing to stop or
            // hide.
            if (frameAnim1 != null) {
                AppLog.debug("Home CheckOtgSetting CP3");
                frameAnim1.setVisible(false, false);
                frameAnim1.stop();
                ImageView localImageView = (ImageView) findViewById(R.id.ivOtgAnimation);
                localImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An index past the end of deviceList is ignored; a -1 from selectListItem also aborts before
     * any page change.
     */
    void selectWebPage(int selIndex, boolean isLocalUrl) {
        if(selIndex >= mHomeManager.deviceList.size()) {
            return;
        }

        int nSelIndex = selIndex;

        if(FeatureConfig.useMapIndex) {
            nSelIndex = fragmentAdapter.getMapIndex(selIndex);

            AppLog.debug("Home.AddNewWebPage OnSelect GetMapIndex org index =" + selIndex + ";nSelIndex=" + nSelIndex);
        }

        int nSetPage = mHomeManager.selectListItem(nSelIndex, isLocalUrl, currentPage);

        AppLog.debug("Home.AddNewWebPage OnSelect nSetPage _nSelIndex =" + selIndex + ";nSetPage=" + nSetPage);

        if (nSetPage == -1) return;
        if (FeatureConfig.useMapIndex) {
            // With index mapping, the page is the mapped index plus 2; for example mapped index 3
            // opens page 5.
            nSetPage = nSelIndex + 2;
        }

        AppLog.debug("Home.AddNewWebPage OnSelect nSetPage CP1 _nSelIndex =" + selIndex + ";nSetPage=" + nSetPage);

        // The fragment list is refreshed before switching, so switchPage works on the updated
        // list.
        refreshFragList(false);

        AppLog.debug("Home.AddNewWebPage OnSelect nSetPage CP2 _nSelIndex =" + selIndex + ";nSetPage=" + nSetPage);

        switchPage(nSetPage);

        AppLog.debug("Home.AddNewWebPage OnSelect nSetPage CP3 _nSelIndex =" + selIndex + ";nSetPage=" + nSetPage);
    }

    /**
     * The tap listener is attached here only when overlayLayout3 was still null, so if
     * checkOtgSetting ran first, its listener stays in place.
     */
    public void checkPowerSaverSetting() {
        if(overlayLayout3 == null) {
            overlayLayout3 = (RelativeLayout)findViewById(R.id.rl_app_note);
            loadingText = (TextView)findViewById(R.id.tvAppNote);
            actionButton = (Button)findViewById(R.id.btnOtgInfo);
            if(loadingImage == null) {
                loadingImage = (ImageView)findViewById(R.id.ivPowerSaver);
                loadingImage.setClickable(true);
                loadingImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        overlayLayout3.setVisibility(View.GONE);
                        int n = mHomeManager.deviceList.size();
                        if (SettingsStore.showOtgSwitchChkMsg && n == 0 && !AppState.sIsFirstLaunch && !AppState.sIsUpdating) {
                            SettingsStore.setShowOtgSwitchChkMsg(false);
                        } else {
                            if (SettingsStore.showPowerSavingMsg) {
                                SettingsStore.setShowPowerSavingMsg(false);
                            }
                        }
                    }
                });
            }
        }

        // When the power-saving message is turned off, the overlay is left in whatever state it
        // already has.
        if(SettingsStore.showPowerSavingMsg) {
            String appNodeString = AppContext.getPowerSaverNote(context);
            if (appNodeString.length() > 0) {

                if(FeatureConfig.oppoHelpEnabled && AppContext.isOppo()){
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            searchText="http://www.vendor.example/Support/PowerSaveing/oppo/";
                            showMessage("http://www.vendor.example/Support/PowerSaveing/oppo/");
                        }
                    });
                }else if(FeatureConfig.vivoHelpEnabled && AppContext.isVivo()){
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            searchText="http://www.vendor.example/Support/PowerSaveing/Vivo/index.html";
                            showMessage("http://www.vendor.example/Support/PowerSaveing/Vivo/index.html");
                        }
                    });
                }else{
                    actionButton.setVisibility(View.GONE);
                }

                loadingText.setText(appNodeString);

                findViewById(R.id.rl_app_note_G).bringToFront();
                overlayLayout3.bringToFront();
                overlayLayout3.setVisibility(View.VISIBLE);
            } else {
                overlayLayout3.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles the floating Bluetooth button. A stored visibility other than View.VISIBLE (0) turns
     * it on, otherwise off; the choice is saved in both stores.
     */
    public void updateBlueFloatButton() {
        if(bluetoothButton == null || FeatureConfig.fixedBleButton) {
            return;
        }
        if(SettingsStore.blueBtnVisibility != 0 && FeatureConfig.bleButtonEnabled) {
            SettingsStore.setShowBlueFloatingBtn(0);
            // Turned on, the button is only made visible while page index 1 is current.
            if(currentIndex == 1) {
                bluetoothButton.setVisibility(View.VISIBLE);
            }
            AppPreferences.setShowBleFloatButton(true);

        } else {
            SettingsStore.setShowBlueFloatingBtn(View.GONE);
            bluetoothButton.setVisibility(View.GONE);
            AppPreferences.setShowBleFloatButton(false);
        }

    }

    /**
     * Acts only while the stored visibility is View.VISIBLE (0) and the button is not fixed.
     */
    public void setBlueFloatButtonVisibility(int visibility) {
        if(SettingsStore.blueBtnVisibility != 0) {
            return;
        }
        if(bluetoothButton == null || FeatureConfig.fixedBleButton) {
            return;
        }
        AppLog.debug("Home SetBlueFloatButtonVisibility cp1 currentIndex" + currentIndex+ ";nVisibility="+ visibility);
        // Parsed as (currentIndex != 1 && visibility == VISIBLE) || !bleButtonEnabled, so the
        // button can only be shown on page index 1, and is forced INVISIBLE whenever the feature
        // is off.
        if (currentIndex != 1 && visibility == View.VISIBLE || !FeatureConfig.bleButtonEnabled) {
            bluetoothButton.setVisibility(View.INVISIBLE);
            return;
        }

        if (bluetoothButton.getVisibility() != visibility) {
            bluetoothButton.setVisibility(visibility);
        }

        if (visibility == View.VISIBLE) {
            int nSize = mHomeManager.deviceList.size();
            AppLog.debug("Home SetBlueFloatButtonVisibility cp2 currentIndex" + currentIndex+ ";nVisibility="+ visibility);
            // The hint animation plays only with no devices listed and before the button was ever
            // clicked; once devices appear it stops and the static icon returns.
            if (FeatureConfig.bleAnimationEnabled && nSize == 0 && !SettingsStore.clickBlueBtnOnce) {

                DragFloatActionButton localFloatingActionButton = (DragFloatActionButton)findViewById(R.id.btFloatActionButton);
                localFloatingActionButton.setVisibility(View.VISIBLE);
                localFloatingActionButton.bringToFront();
                localFloatingActionButton.setImageResource(R.drawable.animation_ble);
                bluetoothAnimation = ((AnimationDrawable)localFloatingActionButton.getDrawable());
                bluetoothAnimation.start();
            } else if (nSize > 0 && bluetoothAnimation != null) {
                AppLog.debug("Home SetBlueFloatButtonVisibility cp3 currentIndex" + currentIndex+ ";nVisibility="+ visibility);
                bluetoothAnimation.stop();
                bluetoothButton.setImageResource(R.drawable.bluetooth_btn);
            }
        }
    }

    /**
     * The update check is told whether the user is in China, from the CN country code or the saved
     * flag; the updater is created once and reused, and any exception is only printed.
     */
    public void checkUpdate() {
        AppLog.debug("Home0CheckUpdate begine cp0");
        boolean ok = (LanguageManager.getCountryCode(context).equals("CN")) || AppPreferences.inChina;
        try {
            if (dialogHelper == null) {
                dialogHelper = new ApkUpdater(this);
            }

            AppLog.debug("Home0CheckUpdate begine cp1");
            dialogHelper.checkUpdate(ok, mainHandler);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private AnimationDrawable bluetoothAnimation = null;
}
