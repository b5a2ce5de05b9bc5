package com.syvimex.home;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.oha.happydoit.R;
import com.syvimex.Notifaction.NotifycationBroadcastReceiver;
import com.syvimex.OHA.OhaHelper;
import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.WebCtrlHelper;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.DragFloatActionButton;
import com.syvimex.OHA.utility.helper.UtilityHelper;
import com.syvimex.oha_api.bluetooth.BluetoothMCUControl;
import com.syvimex.oha_api.utility.DroidShellCtrl;
import common.core.base.BaseManager;
import common.core.widget.view_circle_scanner;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Activity that hosts the paged fragments, the row of circle tab icons above them and a custom
 * title bar that replaces the hidden system action bar.
 */
public class Home extends FragmentActivity implements SearchView.OnQueryTextListener {

    public static PowerManager.WakeLock mWakeLock;
    private DroidShellCtrl mDroidShellCtrl;
    protected DisplayMetrics disPlay;
    private RelativeLayout mRootLayout;
    UtilityHelper mUtilityHelper;
    LifecycleCallbacks mLifecycleCallbacks;
    public OHAViewPager mViewPager ;
    private LinearLayout mlayout;
    public float alertOffset;
    private RelativeLayout mlayoutOtgHelp;
    ImageView iconImage;
    private ImageView mBackImage;
    LinearLayout mllListCircle;
    public int mdlIndex;
    ImageView mHomeLogo;
    private int currentIndex;
    private int mTabHeight;
    private WebCtrlHelper mWebCtrlHelper;
    public HomeManager  mHomeManager;
    DragFloatActionButton mFloatButton;
    private Semaphore circuitSemaphore = null;
    BaseManager mBaseManager = null;
    private boolean mbAutoBrightness = true;
    private OhaHelper mOhaHelper = null;
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread after the
     * current call returns.
     */
    public Handler mIhHandler = new Handler(Looper.getMainLooper());
    private ActionBar actionBar = null;
    RelativeLayout mlayout1 = null;
    ImageView mManagerLogo = null;
    SearchView mSearchView = null;
    ImageView backIcon = null;
    ListView mlv = null;

    Context context = this;

    private boolean mbLocked = false;

    int mNumber = 2;
    List<Fragment> fragments = new ArrayList<Fragment>();
    public FragmentViewPagerAdapter mAdapter = null;

    view_circle_scanner mBleScanner = null;

    public int mcurrentPage=1;
    HomeEventHandler mEventHandler = new HomeEventHandler(this);
    /**
     * Field initializers run in declaration order, so context already refers to this activity when
     * HomeSettings is built.
     */
    public HomeSettings mHomeSettings = new HomeSettings(context);
    private NotifycationBroadcastReceiver mNotifyReceiver = null;
    boolean mbExit = false;
    String mstrPendingUrl = "";
    float mFlDragThreshold =20;
    Thread mWorkerThread = null;
    boolean mbFinishing = false;
    boolean mbDialogShowing = false;
    boolean mbDialogExit = false;
    NotificationManager nm = null;
    public boolean destroyed = false;
    boolean mbInitDone=false;
    public List<ImageView> imageViews = new ArrayList<ImageView>();
    boolean mbRefreshPending = false;
    boolean mbReloadPending = false;
    boolean mbSwitchPending = false;

    // Fades out the tab bar.
    Runnable mHideBannerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mlayout != null) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(1000);
                mlayout.startAnimation(alphaAnimation);
                mlayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Rebuilds the tab bar from scratch with one inflated circle per page, so it can be called
     * again after pages change.
     */
    void setTabsValue() {

        // With one page or none the bar is hidden, but its single circle is still built so
        // imageViews stays in step with the pages.
        if (mNumber > 1) {
            showTabLayout();
        } else {
            mlayout.setVisibility(View.GONE);
        }
        // Both are cleared so that repeated calls do not leave extra circles; afterwards
        // imageViews.get(n) is the icon of tab n.
        mlayout.removeAllViews();
        imageViews.clear();
        for (int n = 0, i = 0; n < mNumber; n++, i++) {
            View scanner = LayoutInflater.from(this).inflate(R.layout.clom_top_tab, null);
            LinearLayout ll = (LinearLayout) scanner.findViewById(R.id.ll);
            mllListCircle= (LinearLayout) ll.findViewById(R.id.id_tab_main_ll);
            iconImage = (ImageView) ll.findViewById(R.id.ivIcon);
            mllListCircle.setId(i);
            mlayout.addView(scanner);

            // Converts the tab position into the page id that currentIndex is compared with, so
            // the active circle follows the adapter mapping rather than the raw position.
            int nCurIndex=   mAdapter.getMapId(n);

            LinearLayout.LayoutParams parmsLine = (LinearLayout.LayoutParams) ll
                    .getLayoutParams();
            AppLog.error("setTab circle_activity n="+n+"; mnLastIndex="+ mcurrentPage+";nCurIndex="+nCurIndex+";currentIndex="+currentIndex);
            if (currentIndex == nCurIndex) {
                AppLog.error("setTab circle_activity");
                iconImage.setImageResource(R.drawable.circle_activity);
            } else {
                AppLog.error("setTab circle_non_activity cp0");
                iconImage.setImageResource(R.drawable.circle_non_activity);
            }
            ll.setLayoutParams(parmsLine);

            // With more than one page the first tab is always drawn inactive, even when it matched
            // currentIndex just above.
            if(n==0 && mNumber>1)
            {
                AppLog.error("setTab circle_non_activity cp1");
                iconImage.setImageResource(R.drawable.circle_non_activity);
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mllListCircle
                    .getLayoutParams();
            final int w=params.width;
            // shrink the circles so that all of them fit into the tab bar
            if(w*mNumber> mTabHeight)
            {
                // Integer division, for example mTabHeight 100 and mNumber 3 gives 33 by 33
                // circles, and 40 wide circles for 4 tabs in a height of 120 become 30 by 30.
                params.width=mTabHeight/mNumber;
                params.height=mTabHeight/mNumber;
                mllListCircle.setLayoutParams(params);
            }
            // Outside map mode, any tab whose position equals a device page index is forced
            // inactive, overriding the active choice above.
            if(!HomeConfig.mapMode) {
                int size=mHomeManager.mListDeviceInfo.size();
                for (int sub = 0; sub < size; sub++) {
                    AppLog.error("setTab circle_non_activity mHomeManager.mListDeviceInfo.get(sub).nPageIndex="+mHomeManager.mListDeviceInfo.get(sub).nPageIndex+";n="+n);
                    if (mHomeManager.mListDeviceInfo.get(sub).nPageIndex == n ) {
                        AppLog.error("setTab circle_non_activity cp2");
                        iconImage.setImageResource(R.drawable.circle_non_activity);
                    }
                }
            }
            imageViews.add(iconImage);
        }
    }

    /**
     * Tries to switch to the page of the plugged-in device; returns true only if a matching page
     * was found.
     */
    boolean startBackgroundService( boolean isClcikHome)
    {
        AppLog.error("HOME :   AutoSwitchPluginPage cp0 ");
        if (HomeConfig.debug) {
            mHomeManager.logEvent("A_Debug", "Home.AutoSwitchPluginPage.loadPageByPlugIn=", true);
        }
        boolean bIsSwitch = false;
        try {
            bIsSwitch = switchPageForPlugIn(isClcikHome,mHomeManager.pluginDevName,
                    mHomeManager.pluginConfigUrl,
                    mHomeManager.pluginSoftwareUrl);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bIsSwitch= false;
        }
        finally {
            AppLog.error("HOME :   AutoSwitchPluginPage bIsSwitch="+bIsSwitch);
            return bIsSwitch;
        }
    }

    /**
     * Removes one page; nOhaIndex -2 also drops the root home reference.
     */
    void removePage(int nSelIndex,int nOhaIndex,boolean isReload)
    {
        if(nOhaIndex==-2)
            mHomeManager.rootHome=null;
        AppLog.error("RemovePageByOhaIndex cp0;nSelIndex"+nSelIndex);
        mHomeManager.removePageByOhaIndex(nSelIndex, nOhaIndex);
        AppLog.error("RemovePageByOhaIndex cp1");
        // Outside map mode the fragment list is rebuilt later on the UI thread; in map mode the
        // fragment is removed now, at nSelIndex + 2, because the first two slots are not counted
        // by nSelIndex (nSelIndex 0 removes fragments[2]).
        if(!HomeConfig.mapMode)
        mIhHandler.post(new Runnable() {
            @Override
            public void run() {
                resetFragments();
            }
        });
        else
            fragments.remove(nSelIndex + 2);
        // A full reload only happens in map mode with isReload and reloadOnRemove set; map mode
        // without isReload falls through to refreshFragList(true).
        if(HomeConfig.mapMode && isReload) {

                if(HomeConfig.reloadOnRemove) {
                    try {
                        AppLog.error("RemovePageByOhaIndex cp2");
                        // Data must be reloaded before page ids are reset and the list is
                        // refreshed, since both read the reloaded device list.
                        mHomeManager.onDataLoad();
                        resetPageIds();
                        refreshFragList(false);
                        mIhHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AppLog.error("RemovePageByOhaIndex cp2.0");
                                    mAdapter.clearPages();
                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        AppLog.error("RemovePageByOhaIndex cp3");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

        }
        else {
            refreshFragList(true);
        }

        clearSearchFocus();

        // These settings are cleared whichever branch ran above; the device name and address are
        // set to the text "null", not to a null reference.
        BluetoothMCUControl.setDeviceName(nOhaIndex,"null");
        BluetoothMCUControl.setDeviceAddress(nOhaIndex,"null");
        SettingsStore.clearAllCookies(nOhaIndex);
        SettingsStore.clearOhaConfig(nOhaIndex);
        SettingsStore.clearOhaUpdateDate(nOhaIndex);
        SettingsStore.clearSearchBarSwitch(nOhaIndex);
    }

    /**
     * Lays out the custom title bar; bEnable only decides whether the new-device icon may be
     * shown.
     */
    public void setServiceEnabled(boolean bEnable) {
        AppLog.error("Home.showActionBar");

        ColorDrawable colorDrawable
                = new ColorDrawable();
        colorDrawable.setColor(0x00000000);
        mlayout.setBackgroundDrawable(colorDrawable);
        mlv = (ListView) findViewById(R.id.ActionBarSearchList);
        mlv.setVisibility(View.INVISIBLE);
        actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        view_circle_scanner bleScanner = mBleScanner;
        // While the scanner is showing, only its image is updated and the title bar is left as it
        // was.
        if (bleScanner != null && bleScanner.mbShowing) {
            bleScanner.updateControlImage();
            return;
        }

        setHintVisible(true);

        // The system action bar is configured and then hidden; the visible bar is the
        // rl_action_bar layout filled below.
        actionBar.setDisplayOptions(0);
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        //隐藏ActionBar
        actionBar.hide();

        View scanner = LayoutInflater.from(Home.this).inflate(R.layout.action_bar_search,
                null);
        // A search bar layout is inflated on every call but added only the first time, so repeated
        // calls do not stack bars.
        if (mlayout1 == null) {
            mlayout1 = (RelativeLayout) Home.this.findViewById(R.id.rl_action_bar);
            mlayout1.addView(scanner);
        }
        mSearchView = (SearchView) Home.this.findViewById(R.id.searchView_actionbar2);
        mSearchView.setVisibility(View.GONE);

        // In full screen with the title bar hidden, this returns before any click listeners are
        // set.
        if(HomeConfig.fullScreen && HomeConfig.hideTitleBar) {
            setShowHomeIcon(View.GONE);
            mlayout1.setVisibility(View.GONE);
            return;
        }
        else {
            mlayout1.setVisibility(View.VISIBLE);
        }

        if (HomeConfig.customActionBar) {

            setShowHomeIcon(View.GONE);
            mHomeLogo = (ImageView) Home.this.findViewById(R.id.action_home);
            mManagerLogo = (ImageView) Home.this.findViewById(R.id.iv_dev_manager);
            if (BluetoothMCUControl.hasRecPageKey) {
                int recPageKey = BluetoothMCUControl.recPageKey;
            }

            // The size check keeps get() within range when mcurrentPage is past the last fragment.
            if(fragments.size()>mcurrentPage&&  fragments.get(mcurrentPage).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl"))
            {
                FragmentOhaWebCtrl webPage=(FragmentOhaWebCtrl)fragments.get(mcurrentPage);
                boolean isSubdev=false;
                try {
                    isSubdev= mHomeManager.isSubDevActive(webPage.nOhaIndex,webPage.strModelName,webPage.strSoftwareUrl);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if(HomeConfig.showNewDevIcon && bEnable && !isSubdev) {

                    // The new-device icon is only set past the first two pages; otherwise the
                    // current image is left unchanged.
                    if(currentIndex>1)
                        mManagerLogo.setImageResource(R.drawable.ic_dev_manager_new);

                } else {
                    mManagerLogo.setImageResource(R.drawable.ic_dev_manager_max);
                }
            }
            else {
                if(HomeConfig.showNewDevIcon && bEnable) {
                    if(currentIndex>1)
                        mManagerLogo.setImageResource(R.drawable.ic_dev_manager_new);
                } else {

                    mManagerLogo.setImageResource(R.drawable.ic_dev_manager_max);
                }
            }

            mSearchView = (SearchView) Home.this.findViewById(R.id.searchView_actionbar);
            if (HomeConfig.actionBarSearch) {
                try {
                    initSearchBar();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            else
                mSearchView.setVisibility(View.INVISIBLE);


            mHomeLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean mapMode = HomeConfig.mapMode;
                    onHomeButtonClick();

                }
            });


            mManagerLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(HomeConfig.debug) {
                        for(int n=0;n<mHomeManager.mListDeviceInfo.size();n++)
                        {
                            AppLog.error("\nHome.after fraMainList.mListDeviceInfo_cp0_"+n+";title="+mHomeManager.mListDeviceInfo.get(n).title+";subtitle="+
                                    mHomeManager.mListDeviceInfo.get(n).subtitle+";strSoftwareUrl="+mHomeManager.mListDeviceInfo.get(n).strSoftwareUrl);
                        }
                    }

                    if (BluetoothMCUControl.hasRecPageKey) {
                        int recPageKey = BluetoothMCUControl.recPageKey;
                    }

                    if(fragments.get(mcurrentPage).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl"))
                    {
                        String strSoftwareUrl=((FragmentOhaWebCtrl)fragments.get(mcurrentPage)).strSoftwareUrl;
                        String strConfigUrl=((FragmentOhaWebCtrl)fragments.get(mcurrentPage)).strModelName;
                        String strModelName= ((FragmentOhaWebCtrl)fragments.get(mcurrentPage)).strModelName;
                        mHomeManager.updateSubDevConfig( strModelName,strConfigUrl,strSoftwareUrl);
                    }
                    // Runs after the click returns. On the first two pages it first tries the
                    // plug-in page and stops if that switched; otherwise it goes to page 0.
                    mIhHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentIndex >1) {

                            }
                            else{
                                AppLog.error("HOME :   AutoSwitchPluginPage cp4");
                                boolean bIsSwitch=startBackgroundService(true);
                                if(bIsSwitch)
                                    return;
                            }
                            switchPage(0);
                        }
                    });

                    if (HomeConfig.debug){
                        // Two seconds later, so the dump reflects the list after the posted switch
                        // above has run.
                        mIhHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (int n = 0; n < mHomeManager.mListDeviceInfo.size(); n++) {
                                    Logs
                                            .e("\nHome.after fraMainList.mListDeviceInfo_" + n + ";title=" + mHomeManager.mListDeviceInfo.get(n).title + ";subtitle=" +
                                                    mHomeManager.mListDeviceInfo.get(n).subtitle + ";strSoftwareUrl=" + mHomeManager.mListDeviceInfo.get(n).strSoftwareUrl);
                                }
                            }
                        }, 2000);
                    }

                }
            });
            setupListeners();
        } else {

            AppLog.error("Home.showActionBar cp1");
            actionBar.hide();
            if (mlayout1 != null)
                mlayout1.setVisibility(View.GONE);

            AppLog.error("Home.showActionBar cp2");
            setShowHomeIcon(View.VISIBLE);
            if (HomeConfig.floatSearch) {
                mSearchView = (SearchView) Home.this.findViewById(R.id.searchView_actionbar2);
                try {
                    initSearchBar();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Needs mFloatButton to be set before floatSearch mode is used.
                mFloatButton.bindSearchView(mSearchView);
                setupListeners();
            }
        }
    }

    /**
     * Finds the listed page of the plugged-in device and switches to it, then loads the plug-in
     * page once if it is still pending. Returns whether a matching listed page was found, not
     * whether loading worked.
     */
    boolean switchPageForPlugIn( boolean isClcikHome,String strPlugInDevNameString,String strMultiConfigUrl,String strMultiSoftwareUrl) {

        AppLog.error("Home.AutoSwitchPluginPage start");
        if(!mbInitDone)
        {
            initData();
        }

        // While the manager is busy, nothing is switched or loaded.
        if(mHomeManager.mState.mbBusy){
            return false;
        }
        AppLog.error("Home.AutoSwitchPluginPage cp1");
        boolean bIsTabPage=false;
        if(mBleScanner!=null && mBleScanner.mbShowing){
            mBleScanner.goToSleep();
            if(HomeConfig.fullScreen==false)
                setServiceEnabled(false);
            showTabLayout();
        }

        int n=0;
        int size = mHomeManager.mListDeviceInfo.size();
        AppLog.error("Home.AutoSwitchPluginPage cp2 nSize="+size);
        int nOhaIndex=0,nPageIndex=0;
        int nSelId=0;
        Util.OhaPageInfo pageInfo=null;
        bIsTabPage=false;
        // In full screen or with the title hidden no page is matched, mnCurrentPageIndex is left
        // unchanged, and only the plug-in load below can happen.
        if(HomeConfig.fullScreen || HomeConfig.hideTitleBar){
            bIsTabPage=false;
        }
        else {
            // First pass uses the stricter plug-in page check, and the second pass falls back to
            // isMatch; entries with nOhaIndex -1 are always skipped, and after a break n and
            // pageInfo hold the match.
            for (; n < size; n++) {
                pageInfo = mHomeManager.mListDeviceInfo.get(n);
                nOhaIndex = pageInfo.nOhaIndex;
                nPageIndex = pageInfo.nPageIndex;
                String strModeNameString = pageInfo.strModelName;
                String strSoftwareUrl = mHomeManager.mOhaPageManager.getSoftwareUrl(nOhaIndex);
                String strConfigUrl =  mHomeManager.mOhaPageManager.getConfigUrl(nOhaIndex);
                if (HomeConfig.debug) {
                    Log.i("onDevPlugIn", "Home.onDevPlugIn strConfigUrl" + strMultiConfigUrl);
                    AppLog.error("Home.AutoSwitchPluginPage cp2_1 nPageIndex=" + nPageIndex + ";nOhaIndex=" + nOhaIndex);
                    AppLog.error("Home.AutoSwitchPluginPage cp2_1 _strSoftwareUrl=" + strMultiSoftwareUrl+";strSoftwareUrl="+strSoftwareUrl);
                    AppLog.error("Home.AutoSwitchPluginPage cp2_1 _strConfigUrl=" + strMultiConfigUrl+";strConfigUrl="+strConfigUrl);
                    AppLog.error("Home.AutoSwitchPluginPage cp2_1 _strModelName=" + strPlugInDevNameString+";strModeNameString="+strModeNameString);
                }
                if (nOhaIndex==-1 || !Util.isPlugInPageWithout(strMultiSoftwareUrl, strMultiConfigUrl, strPlugInDevNameString, strSoftwareUrl, strConfigUrl, strModeNameString,false)) {
                    continue;
                }
                else {
                    bIsTabPage = true;

                    if (HomeConfig.debug) {
                        Log.i("onDevPlugIn", "Home.mstrPlugInDevNameString: " + mHomeManager.pluginDevName+"mstrSoftwareUrl: "+strMultiSoftwareUrl+"strConfigUrl"+
                                strMultiConfigUrl);
                    }
                    if (HomeConfig.debug) {
                        Log.i("onDevPlugIn", "Home.onDevPlugIn,  SwitchPage pageindex: " + nPageIndex);
                    }
                    break;
                }
            }
            if(bIsTabPage==false) {
                for (n = 0; n < size; n++) {
                    pageInfo = mHomeManager.mListDeviceInfo.get(n);
                    nOhaIndex = pageInfo.nOhaIndex;
                    nPageIndex = pageInfo.nPageIndex;
                    String strModeNameString = pageInfo.strModelName;
                    String strSoftwareUrl = mHomeManager.mOhaPageManager.getSoftwareUrl(nOhaIndex);
                    String strConfigUrl =  mHomeManager.mOhaPageManager.getConfigUrl(nOhaIndex);
                    if (HomeConfig.debug) {
                        Log.i("onDevPlugIn", "Home.onDevPlugIn strConfigUrl" + strMultiConfigUrl);
                        AppLog.error("Home.AutoSwitchPluginPage cp2_1 nPageIndex=" + nPageIndex + ";nOhaIndex=" + nOhaIndex);
                        AppLog.error("Home.AutoSwitchPluginPage cp2_1 _strSoftwareUrl=" + strMultiSoftwareUrl+";strSoftwareUrl="+strSoftwareUrl);
                        AppLog.error("Home.AutoSwitchPluginPage cp2_1 _strConfigUrl=" + strMultiConfigUrl+";strConfigUrl="+strConfigUrl);
                        AppLog.error("Home.AutoSwitchPluginPage cp2_1 _strModelName=" + strPlugInDevNameString+";strModeNameString="+strModeNameString);
                    }
                    if (nOhaIndex==-1 || !Util.isMatch(strMultiSoftwareUrl, strMultiConfigUrl, strPlugInDevNameString, strSoftwareUrl, strConfigUrl, strModeNameString)) {
                        continue;
                    }
                    else {
                        bIsTabPage = true;

                        if (HomeConfig.debug) {
                            Log.i("onDevPlugIn", "Home.mstrPlugInDevNameString: " + mHomeManager.pluginDevName+"mstrSoftwareUrl: "+strMultiSoftwareUrl+"strConfigUrl"+
                                    strMultiConfigUrl);
                        }
                        if (HomeConfig.debug) {
                            Log.i("onDevPlugIn", "Home.onDevPlugIn,  SwitchPage pageindex: " + nPageIndex);
                        }
                        break;
                    }
                }
            }

            if(bIsTabPage){
                mHomeManager.mOhaCurrentIndex=nOhaIndex;
                mHomeManager.mnCurrentPageIndex=nPageIndex;
                mHomeManager.mstrTitle=pageInfo.title;
                mHomeManager.mstrSubTitle=pageInfo.subtitle;
                int nIndex=0;
                if(isClcikHome) {
                    AppLog.error("Home.AutoSwitchPluginPage cp3_1 nPageIndex="+nPageIndex);
                    // A page index of zero or less means the device is shown as a list item, which
                    // is selected by its position n outside map mode.
                    if (nPageIndex <= 0)
                    {
                        if(!HomeConfig.mapMode) {
                            AppLog.error("Home.SelectListItem CP0 ");
                            selectWebPage(n, false);
                        }
                    }
                    else {
                        int nDelay=100;
                        if(HomeConfig.mapMode) {
                            // In map mode the page index is mapped through the adapter, which
                            // counts pages from slot 2: page 5 becomes getCurrentIndex(3) + 2, or
                            // 2 with fixedFirstPage. Both map branches switch with no delay, while
                            // other modes wait 100 ms.
                            nSelId = nPageIndex - HomeConfig.pageOffset;
                            mAdapter.pluginChangeMapId(nSelId);
                            AppLog.error("Home.AutoSwitchPluginPage cp3_1_1 nSelId="+nSelId);
                            nPageIndex=mAdapter.getCurrentIndex(nPageIndex - 2)+2;
                            if(HomeConfig.fixedFirstPage) {
                                nDelay = 0;
                                nPageIndex=2;
                            }
                            else
                                nDelay=0;
                        }
                        nIndex=nPageIndex;
                        AppLog.error("Home.AutoSwitchPluginPage cp3_2  nIndex="+nIndex);
                        // The task carries nIndex as number, so the delayed switch uses the value
                        // computed now.
                        mIhHandler.postDelayed(new OhaTaskBase(nIndex) {

                            @Override
                            public void run() {
                                switchPage(number);
                            }
                        }, nDelay);
                        AppLog.error("Home.AutoSwitchPluginPage cp3_3 ");
                    }
                }

            }
            else {

                // With no match, the current page index becomes one past the last fragment.
                mHomeManager.mnCurrentPageIndex=fragments.size();
            }
        }
        AppLog.error("Home.AutoSwitchPluginPage cp4 mHomeManager.mbIsHavePlugInNoLoadPage="+mHomeManager.mbIsHavePlugInNoLoadPage);
        // The pending flag is cleared before loading, so later calls do not load the same page
        // again, even when the load fails.
        if (BluetoothMCUControl.devPluggedIn && isScreenOn2() && mHomeManager.mbIsHavePlugInNoLoadPage) {
            if (HomeConfig.debug) {
                Log.d("TENS", "Home.HOME :AutoSwitchPluginPage: onDevPlugIn : isScreenOn() loadPageByPlugIn start");
            }
            mHomeManager.mbIsHavePlugInNoLoadPage = false;

            // The threaded load reads the plug-in fields of mHomeManager, while the direct load
            // uses this method's arguments.
            if (HomeConfig.loadInThread) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mHomeManager.loadPageByPlugIn(mHomeManager.pluginDevName,mHomeManager.pluginConfigUrl,mHomeManager.pluginSoftwareUrl);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else {
                try {
                    if (HomeConfig.debug)
                        mHomeManager.logEvent("A_Debug", "AutoSwitchPluginPage.loadPageByPlugIn=" +strPlugInDevNameString + "," + strMultiConfigUrl + "," + strMultiSoftwareUrl, true);
                    mHomeManager.loadPageByPlugIn(strPlugInDevNameString, strMultiConfigUrl, strMultiSoftwareUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (HomeConfig.debug) {
                Log.d("TENS", "HOME :AutoSwitchPluginPage: onDevPlugIn : isScreenOn() loadPageByPlugIn already load done");
            }
        }

        AppLog.error("Home.AutoSwitchPluginPage end bIsHavePage="+bIsTabPage);
        return bIsTabPage;
    }

    /**
     * Finishes this activity and starts it again with the same intent from a background thread.
     */
    void restartApp(){
        ((Home) context).finish();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int n = 0;
                // wait up to five seconds for the old activity to be destroyed
                while (!((Home) context).destroyed) {
                    // After 50 waits of 100 ms the restart goes ahead even if destroyed never
                    // became true.
                    if(n>=50){
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    n++;
                    Log.d("TEST", "Home CLOSE APP : " + n);
                }

                Intent intent  = ((Home) context).getIntent();
                context.startActivity(intent);
            }
        }).start();

    }

    void applyDisplayState(boolean isPlugIn) {
        HomeManager homeManager = mHomeManager;
        // No brightness dialog is shown while the manager is busy.
        if (!homeManager.mState.mbBusy) {
            homeManager.showBrightnessDialog(isPlugIn,alertOffset,homeManager.mbAutoBrightness);
        }
    }
}
