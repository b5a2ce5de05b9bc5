package com.syvimex.home;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;
import app.devlist.DevManagerFragment;
import app.dialog.OtgHelpView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.AdminConfigLoader;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.OHA.utility.PermissionUtil;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.usermanual.SearchPreviewView;
import com.syvimex.usermanual.fra_user_manual_main;
import com.syvimex.webctrl.SearchWebPanel;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Home extends FragmentActivity  implements SearchView.OnQueryTextListener {
    LifecycleCallbacks lifecycleCallbacks;
    SearchView searchView = null;
    ImageView backIcon = null;
    ListView listView = null;
    Context context = this;
    private SearchWebPanel previewView = null;
    private SearchPreviewView userManualHelper = null;

    public fra_user_manual_main userManualFragment = null;
    public DevManagerFragment bleManager = null;
    List<Fragment> fragments = new ArrayList<Fragment>();
    public FragmentViewPagerAdapter fragmentAdapter = null;
    private RelativeLayout manualPanel = null;
    OtgHelpView bleScanner = null;
    OtgAlertManager alertHelper = new OtgAlertManager(this);

    private PowerChangedReceiver powerReceiver = null;
    boolean batteryAlarm = false;
    int maxPages = 100;
    RelativeLayout overlayLayout3 = null;
    Button actionButton = null;
    boolean autoStart = false;
    int homePageEnabled = 0;
    NotificationManager notificationManager = null;
    private int systemUiFlags = 5376;
    int lastPageId = -1;
    public OHAViewPager viewPager;
    public float alertOffset;
    private LinearLayout mainLayout;
    private RelativeLayout bottomLayout = null;
    private RelativeLayout infoLayout = null;
    public int selectedPageIndex;
    public ValueCallback<Uri[]> fileChooserCallback;
   public String displayTitle = "";
    public Uri cameraImageUri = null;

    BroadcastReceiver networkReceiver;
    public ServiceManager homeManager;
    private RelativeLayout bannerLayout = null;
    private int currentIndex = 0;
    AdminConfigLoader adminCmd;
    private int lastOhaIndex = 0;
    private boolean backPressArmed = false;
    boolean finishing = false;
    boolean isDialogShown = false;

    /**
     * This loads theUrl into every web control whose pageId2 equals selectedPageId. If none
     * matched and the last fragment is a web control, that last one loads it instead. If one
     * matched and the last fragment has pageId -1, a reload is flagged.
     */
    protected void runUrlLoadNetwork(String theUrl) throws Exception {

        int nCount = fragments.size();
        AppLog.log("Home.runUrlLoadNetwork start");
        if (nCount > 0 && fragments.get(nCount - 1) != null) {
            boolean removeIt = false;
            for (int i = 0; i < nCount; ++i) {
                String strFName = fragments.get(i).getClass().getName();
                // The match is on the exact class name, so subclasses of FragmentOhaWebCtrl are
                // not treated as web controls here.
                if (strFName.equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                    FragmentOhaWebCtrl fragOhaWebCtrl = (FragmentOhaWebCtrl) fragments.get(i);
                    if(AppConfig.modelOnlyMode){
                        if (homeManager.currentModelName.equalsIgnoreCase(fragOhaWebCtrl.pageKey)  ) {
                            fragOhaWebCtrl.setDeviceId(homeManager.currentDeviceId);

                        }
                    }else {
                        if (homeManager.currentModelName.equalsIgnoreCase(fragOhaWebCtrl.pageKey) && NetLoader.isSameUrl( fragOhaWebCtrl.softUrl ,  homeManager.currentSoftUrl)) {
                            fragOhaWebCtrl.setDeviceId(homeManager.currentDeviceId);
                        }

                        AppLog.log("Home.runUrlLoadNetwork:" + AppConfig.localMode);
                        if (AppConfig.localMode && fragOhaWebCtrl.softUrl.indexOf("file:///android_asset/html/default/") == 0) {
                            fragOhaWebCtrl.setDeviceId(homeManager.currentDeviceId);
                        }
                        AppLog.log("Home.runUrlLoadLocal:" + AppConfig.localMode);
                        if (AppConfig.localMode && fragOhaWebCtrl.softUrl.indexOf("file:///android_asset/html/default/") == 0) {
                            fragOhaWebCtrl.setDeviceId(homeManager.currentDeviceId);
                        }
                        // In local mode the device id is set on every web control, whether or not
                        // its model or URL matched.
                        if (AppConfig.localMode) {
                            fragOhaWebCtrl.setDeviceId(homeManager.currentDeviceId);
                            if (AppConfig.reuseLocalModel && AppConfig.cacheEnabled) {
                                fragOhaWebCtrl.pageKey = homeManager.currentModelName;
                                fragOhaWebCtrl.appIdBackup = fragOhaWebCtrl.pageKey;
                                AppLog.log("Home.runUrlLoadLocal: mstrModelName" + homeManager.currentModelName);
                            }
                        }
                    }
                    int nPageId = fragOhaWebCtrl.pageId2;
                    if (nPageId == homeManager.selectedPageId) {
                        removeIt =true;
                        fragOhaWebCtrl.bgEnabled = fragOhaWebCtrl.isOhaControllerOn = homeManager.apiSettings.getIsEnableApiUi(nPageId);
                        fragOhaWebCtrl.runUrlLoad(theUrl);
                    }
                }
            }
            // When the last fragment is not a web control, the method returns here and skips both
            // the fallback load and the closing log.
            if(!fragments.get(nCount - 1).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl"))
                return;
            if (removeIt == true){
                if( ((FragmentOhaWebCtrl) fragments.get(nCount - 1)).pageId  ==-1 )
                    homeManager.needsReload = true;
            }  else{
                ((FragmentOhaWebCtrl) fragments.get(nCount - 1)).runUrlLoad(theUrl);
            }
        }
        AppLog.log("Home.runUrlLoadNetwork end");
    }
    /**
     * The page id is kept so the scan result can be routed back to the page that asked for it.
     */
    public void startQrScan(int pageId) {
        lastPageId = pageId;
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.h);
        integrator.setPrompt("");
        integrator.k(0);
        integrator.j(false);
        integrator.i(false);
        integrator.initiateScan();

    }
    /**
     * The order of insertion sets the pager positions: the device manager first, then the user
     * manual, then pages in pageInfos order.
     */
    protected synchronized void resetFragments()
    {
        fragments.clear();
        if (fragmentAdapter!=null) {
            fragmentAdapter.removeAllFragments();
        }

        if (this.bleManager != null) {
            fragments.add(this.bleManager);
        }
        if (this.userManualFragment != null) {
            AppLog.log("Home ReSetFra mfra_user_manual_main != null....");
            fragments.add(this.userManualFragment);
        }

        // Clearing the reference here makes the block below build a fresh adapter and attach it to
        // viewPager.
        fragmentAdapter =null;


        int nDeviceInfoSize  = homeManager.pageInfos.size();
        AppLog.log("Home ReSetFra nDeviceInfoSize...."+nDeviceInfoSize);
        for (int k = 0; k < nDeviceInfoSize; ++k) {
            PageManager.PageInfo page = homeManager.pageInfos.get(k);
            AppLog.log("Home ReSetFra sub...."+k);
            if (page.pageType == 0) {
                //oMass Device
                AppLog.log("Home ReSetFra sub....cp1"+k+";DeviceType_oMass");
                // An oMass page is shown only in mode 0 and only when it has a list index.
                if (page.pageMode == 0 && page.ohaListIndex != -1) {
                    fragments.add(homeManager.homeFragment);
                }

            } else if (homeManager.pageInfos.get(k).pageType == 2) {//DeviceType_oha
                //oha Device

                int nPageIndex = page.ohaListIndex;
                int nOhaPageIndex = page.ohaPageIndex;
                // The indices are saved before the -1 check, so pages skipped below are still
                // stored.
                AppPreferences.savePageIndexWithSub(page.modelName, page.softwareUrl, nOhaPageIndex,nPageIndex);
                AppLog.log("Home ReSetFra sub....cp2"+k+";nPageIndex"+nPageIndex+";nOhaPageIndex="+nOhaPageIndex);

                // A page without a list index is skipped, except with local mode and cache on,
                // where it is forced to index 0.
                if (nPageIndex == -1) {
                    if (AppConfig.localMode && AppConfig.cacheEnabled)
                        page.ohaListIndex = 0;
                    else
                        continue;
                }

                homeManager.pageInfos.get(k).ohaPageIndex = nOhaPageIndex;
                page.ohaPageIndex = nOhaPageIndex;
                AppLog.log("Home ReSetFra sub....cp2 nOhaPageIndex"+nOhaPageIndex+";nOhaPageIndex");
                createWebCtrl(page,false,true);
                AppLog.log("Home ReSetFra sub...."+k+";end");
            }
        }
        try {
            if (fragmentAdapter ==null) {
                AppLog.log("Home mFragmentAdapter init....");
                fragmentAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), viewPager, fragments);
                fragmentAdapter.notifyDataSetChanged();
                relayToManager("A_EVEN",
                        "Home.ReSetFra() init mFragmentAdapter.notifyDataSetChanged()", true);
                viewPager.setAdapter(fragmentAdapter);
            } else {
                fragmentAdapter.setFragments(fragments);
                AppLog.log("Home.ReSetFra() .notifyDataSetChanged()");
                fragmentAdapter.notifyDataSetChanged();
            }
        } catch (Exception E) {
            E.printStackTrace();
            Log.e("TENS", "FragmentViewPagerAdapter ERROR" + E.toString());
            // If the adapter cannot be built, the pager falls back to the first page.
            switchPage(0);

        }
    }

    /**
     * This returns false only when auto-rotate is readably off. A missing setting reads as 0,
     * which gives false, and an exception leaves the result true.
     */
    public boolean canClose()  {
        boolean bRet = true;
        try {
            int Value = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            if ( Value != 1) {
                bRet = false;
            }
        } catch (Exception E){
            E.printStackTrace();
        }
        return bRet;
    }
    public String searchText = "";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppLog.log("onActivityResult requestCode=" + requestCode);
        // FragmentActivity packs the index of a requesting fragment into the upper 16 bits of the
        // request code, so a file chooser started from a fragment arrives as, for example, 0x10003
        // (65539) and masks back down to 3. Both forms are accepted below.
        int maskedCode = requestCode & 0x0000ffff;
        AppLog.log("onActivityResult requestCode 2=" + maskedCode);
        if (requestCode == systemUiFlags  && AppConfig.overlayPermissionNeeded ) {
            if (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(context)) {
                FloatWindowManager.show(getApplicationContext());
            }
        }else if (requestCode == 2){

            AppLog.log("onActivityResult requestCode cp0="+requestCode);
            // Below API 23 there are no runtime permissions, so scanning starts right away.
            if (Build.VERSION.SDK_INT < 23 || PermissionUtil.isGranted(this)) {    //PERMISSION FOR ANDROID 6
                startBtScan(true);
            }
        }  else if (maskedCode == 3 || requestCode == 3) {
            AppLog.log("onActivityResult requestCode REQUEST_CODE_FILE_CHOOSER_RESULT_CODE=" + requestCode);
            // With no pending callback, the result is dropped without reaching super.
            if (fileChooserCallback == null) {
                return;
            }

            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

            if (null != fileChooserCallback) {
                Uri[] results = null;
                AppLog.log("onActivityResult requestCode cp0");
                if (resultCode == Activity.RESULT_OK) {
                    AppLog.log("onActivityResult requestCode cp1");

                    ClipData clipData = null;
                    // getClipData exists only from API 16 on, and it carries the items of a
                    // multiple selection. A single pick arrives through getData instead.
                    if (intent != null && Build.VERSION.SDK_INT >= 16)
                        clipData = intent.getClipData();

                    if (clipData != null) {
                        AppLog.log("onActivityResult requestCode cp3");
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {


                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();

                        }
                    } else if (intent != null && intent.getDataString() != null) {
                        AppLog.log("onActivityResult requestCode cp3.1");
                        Uri dataUri = intent.getData();
                        if (dataUri != null) {
                            results = new Uri[1];
                            results[0] = dataUri;
                        }
                    } else {
                        AppLog.log("onActivityResult requestCode cp3.0");

                        // The camera path returns no data in the intent, so the prepared
                        // cameraImageUri is used only when displayTitle is non-empty. Otherwise
                        // results stays null and the page receives null.
                        if (displayTitle != null && displayTitle.length() > 0) {


                            AppLog.log("onActivityResult requestCode mstrPath=" + displayTitle);
                            AppLog.log("onActivityResult requestCode mstrPath=" + cameraImageUri.getPath());

                            results = new Uri[1];
                            results[0] = cameraImageUri;

                        }
                    }
                    // The WebView callback must be answered exactly once per request, with null
                    // when nothing was picked. It is cleared right after so that a later result
                    // cannot be delivered to it a second time.
                    fileChooserCallback.onReceiveValue(results);
                    fileChooserCallback = null;
                    displayTitle = "";
                } else {
                    fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                }
                AppLog.log("onActivityResult requestCode cp4");
            }
        } else {
            // parseActivityResult returns null when the code is not the scanner's own request
            // code, and only then is the result handed on to super.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                AppLog.log("onActivityResult requestCode cp1="+requestCode);
                if (result.getContents() == null) {
                    Toast.makeText(this, "You cancelled the scanning", Toast.LENGTH_SHORT).show();
                } else {
                    String strQrCode  = result.getContents();
                    if(AppConfig.verboseLogging)
                        Toast.makeText(this, strQrCode, Toast.LENGTH_SHORT).show();
                    // The value -3 marks a scan requested by the user manual. Any other id is
                    // looked up as a web page, and the manual gets the code when no page matches.
                    if(lastPageId == -3){
                        userManualFragment.sendQrCodeResult(strQrCode);
                    }else {
                        AppLog.log("onActivityResult mnQrCodeScanPageId" + lastPageId);
                        FragmentOhaWebCtrl fraOha = getWebCtrlByPageId(lastPageId);
                        if (fraOha != null) {
                            AppLog.log("onActivityResult FragmentOhaWebCtrl ok mnQrCodeScanPageId" + lastPageId);
                            fraOha.sentQrCodeResult(strQrCode);
                        }else {
                            userManualFragment.sendQrCodeResult(strQrCode);
                        }
                    }
                    // The id goes back to -1 only after a scan returns contents. A cancelled scan
                    // leaves it as it was.
                    lastPageId = -1; //reset until the next qr scan request.

                }
            } else {
                AppLog.log("onActivityResult requestCode cp2="+requestCode);
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onBackPressed() {

        AppLog.log("onBackPressed cp1");

        if(finishing) {
            super.onBackPressed();
            return;
        }

        if(infoLayout.getVisibility() ==View.VISIBLE){
            setInfoView(false);
            hideSearch();
            setBlueFloatButtonVisibility(View.VISIBLE);
            return;
        }
        if(bottomLayout.getVisibility() ==View.VISIBLE) {
            // A false return means the preview handled back itself, so the panel stays open.
            if(previewView.onBack()==false )
                return;
            bottomLayout.setVisibility(View.INVISIBLE);
        }
        if(manualPanel.getVisibility() ==View.VISIBLE) {
            if(userManualHelper.handleBack()==false )
                return;
            manualPanel.setVisibility(View.INVISIBLE);
        }

        // On the first page, an active device manager takes the press.
        if(currentIndex==0) {
            if (!isDevManagerNull()) {
                if (isDevManagerActive()) {
                    return;
                }
            }
        }

        if(userManualFragment !=null) {
            if (userManualFragment.handleBackPress() == false)
                return;
        }

        // While the scanner panel is shown, back never falls through to the pages, whatever the
        // panel returns.
        if (bleScanner !=null && bleScanner.shown) {
            if (bleScanner.onBackPressed()) {

                // In local mode the panel is dismissed only with keep-alive on or the cache off.
                // Otherwise the service is also disabled first.
                if (AppConfig.localMode ) {
                    if (AppConfig.keepAliveMode || !AppConfig.cacheEnabled){
                        dismissPanel();
                    }
                }else {
                    setServiceEnabled(false);
                    dismissPanel();
                }
                setBlueFloatButtonVisibility(View.VISIBLE);
                return;
            }
            return;
        }

        FragmentOhaWebCtrl fraOha = findWebFragment();
        if (fraOha != null) {
            AppLog.log("onBackPressed cp2");
            if (fraOha.handleBackPress()) {
                return;
            }
        }
        // Each press removes one character from the search. The last one closes the result list.
        if (listView !=null && listView.getVisibility() == View.VISIBLE && searchText.length() > 0) {
            if(searchText.length()>1 ) {
                searchText = searchText.substring(0,searchText.length()-1);
                searchView.setQuery(searchText,false);
            } else {
                searchView.setQuery("",false);
                searchText = "";
                listView.setVisibility(View.INVISIBLE);
                setBlueFloatButtonVisibility(View.VISIBLE);
            }
            return;
        }

        // A second press while armed, or a skipped confirmation, stops the service and exits.
        if (backPressArmed || AppConfig.skipQuitConfirm) {
            homeManager.stopOmass(true);
            if(AppPreferences.initialDone==false )
                finish();
            super.onBackPressed();
            return;
        }

        backPressArmed = true;

        Toast.makeText(this, context.getString(R.string.QuitNote), Toast.LENGTH_SHORT).show();

        // a second back press within 3 seconds quits
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                backPressArmed = false;
            }

        }, 3000);

    }

    public void onClickStart(View v) {
        homeManager.startRun();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if(AppConfig.verboseLogging) {
            String sToast = "";
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                sToast = "landscape";
                Toast.makeText(this, sToast, Toast.LENGTH_SHORT).show();
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                sToast = "portrait";
                Toast.makeText(this, sToast, Toast.LENGTH_SHORT).show();
            }

        }

        // Every web control redraws its view for the new orientation.
        int nCount = fragments.size();
        if (nCount > 0 && fragments.get(nCount - 1) != null) {
            for (int i = 0; i < nCount; ++i ) {
                if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                    FragmentOhaWebCtrl fragOhaWebCtrl = (FragmentOhaWebCtrl) fragments.get(i);
                    fragOhaWebCtrl.resetView(true);

                }
            }
        }
        try {
            // An open terms popup is closed and shown again, so it is laid out for the new
            // configuration.
            if (PopupUtil.termsPopup != null) {
                if (PopupUtil.termsPopup.isShowing()) {
                    PopupUtil.termsPopup.dismiss();
                    PopupUtil.termsPopup = null;
                    PopupUtil.showTermsView(viewPager,this, context.getString(R.string.open_alert_title), alertOffset, false);
                }
            }
        } catch (Exception E){
            E.printStackTrace();
        }

       // The home fragment gets true when a home-pro fragment is present, otherwise false.
       if(homeManager.homeFragment !=null) {
           if(findHomeProFragment() ==null)
               homeManager.homeFragment.resetView(false);
           else
               homeManager.homeFragment.resetView(true);
       }

        if(userManualFragment !=null) {
            userManualFragment.hidePanelsContent();
        }



    }
}
