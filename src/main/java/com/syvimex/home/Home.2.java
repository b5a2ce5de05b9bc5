package com.syvimex.home;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.u;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SearchView;

import app.devlist.DevManagerFragment;
import app.update.ApkUpdater;
import com.syvimex.Notifaction.NotifycationBroadcastReceiver;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.LoadResultListener;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.OhaBurnDialog;
import com.syvimex.OHA.utility.DragFloatActionButton;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.UtilityData;
import com.syvimex.usermanual.PictureLoadListener;
import com.syvimex.usermanual.fra_user_manual_main;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Hosts the page fragments in a view pager and connects each web control's callbacks to the home
 * manager, the device list and the burn dialog. It also answers queries from a search view.
 */
public class Home extends android.support.v4.app.f implements

        SearchView.OnQueryTextListener{
    /**
     * This flag is static, so every instance of this class shares it rather than each screen
     * having its own.
     */
    private  static boolean isInForeGround          =          false;
    UtilityData.Record utilityRecord;
    private RelativeLayout rootLayout;
    DragFloatActionButton floatButton;
    DragFloatActionButton bluetoothButton;
    LinearLayout bottomBar;
    public HomeManager homeManager;
    /**
     * loadPageAgain replaces this with a fresh zero-permit semaphore on every call, and the retry
     * dialog's buttons release it.
     */
    private Semaphore initSemaphore		   =  null;
    /**
     * The page callbacks release these semaphores only while they are not null, so a callback that
     * arrives when no semaphore exists does nothing.
     */
    private Semaphore loadSemaphore		   =  null;
    private Semaphore addPageSemaphore	   =  null;
    private Semaphore subDevLoadSemaphore  =  null;

    ApkUpdater bleControl = null;
    private boolean firstLaunch=true;

    private 	OhaBurnDialog burnHelper	 	= 	null;
    /**
     * This handler is bound to the main looper, so anything posted to it runs on the UI thread no
     * matter which thread posts it.
     */
    public  	Handler		  mainHandler		=	new Handler(Looper.getMainLooper());
    private     ActionBar 	  actionBar			= 	null;
    ImageView 	backgroundImage					= 	null;
    ListView  	listView						= 	null;
    Context   	context = this;
    public 	  		fra_user_manual_main     userManualFragment = null;
    public 	  		DevManagerFragment 		 bleManager=null;
    int 		  fragmentIndex=0;
    public 		  OHAViewPager				 viewPager;
        List<android.support.v4.app.e>           fragments 		= new ArrayList<>();
    public 		  FragmentViewPagerAdapter   fragmentAdapter = null;
    public 		  int 						 currentPage	 = 1;
    OtgAlertManager   					 alertHelper			= new OtgAlertManager(this);
    /**
     * Field initializers run in declaration order, so context must stay declared above this line.
     * If it moved below, this constructor would receive null instead of this screen.
     */
    public SearchSuggestions 			 devListManager	= new SearchSuggestions(context);
    private  NotifycationBroadcastReceiver notifyReceiver  =          null;
    boolean batteryAlarm 				=	 false;
    int  		   maxPages=100;
    float        dragThreshold=20.0f;
    boolean      isCloseRequested		=	false;
    FragmentOhaWebCtrl	currentWebCtrl 	=  	null;
    ImageView 	  loadingImage			=	null;
    boolean 	  autoStart 			= 	false;
    int 		  homePageEnabled		=	0;
    boolean 	  isAdapterStale        = false;

    boolean		  feedbackMail = true;

    AlertDialog dialog = null ;
    boolean isDialogShown = false;
    AlertDialog alertDialog =null ;
    public ValueCallback<Uri[]> fileChooserCallback;

    private int lastOhaIndex;
    private int currentIndex;

    /**
     * Holds the answer from the retry dialog: true for Retry and false for Cancel. loadPageAgain
     * returns this value.
     */
    boolean isBackPressed = false;

    /**
     * A Runnable base class that carries a single argument into a background thread. Each
     * constructor sets only its own field, so the other fields keep their defaults of 0, null or
     * false.
     */
    abstract class PageTask  implements Runnable{
        protected int pageIndex=0;
        protected String text=null;
        protected boolean flag=false;
        ArrayList<String> items;
        public PageTask(ArrayList<String> _items,int pageIndex)
        {
            this.items=_items;
            this.pageIndex=pageIndex;
        }
        public PageTask(int pageIndex)
        {
            this.pageIndex=pageIndex;
        }
        public PageTask(String text)
        {
            this.text=text;
        }
        public PageTask(boolean flag)
        {
            this.flag=flag;
        }
    }

    /**
     * Fades the banner out, from alpha 1 to 0 over 1000 ms. It does nothing while bannerLayout is
     * null.
     */
    Runnable hideAnimTask = new Runnable() {
        @Override
        public void run() {
            if(bannerLayout!=null)
            {
                AlphaAnimation fadeOut=new AlphaAnimation(1, 0);
                fadeOut.setDuration(1000);
              bannerLayout.startAnimation(fadeOut);
                bannerLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Posted as a timeout for adding a page. It closes the progress popup and releases
     * addPageSemaphore so that a waiting thread stops blocking. It does nothing while the
     * semaphore is null.
     */
    Runnable addPageTimeout  =   new Runnable() {
         @Override
         public void run() {
             if( addPageSemaphore != null )
             {
                 PopupUtil.dismissProgress();
                 if(AppConfig.verboseLogging)
                 Log.d("TENS", "Home.AddNewWebPage._timeOutRAddPage : mohaAddProoMassSemaphore.release ");
                 addPageSemaphore.release();
             }
         }
     };

     // Shows a retry/cancel dialog on the main thread and blocks until the user answers; returns true for retry
     private boolean loadPageAgain(int _nOhaIndex, String _sfSoftwareUrl ,String Caller){
        homeManager.logEvent("A_EX",Caller+";LoadPageAgain url=" +_sfSoftwareUrl ,true);
        homeManager.logEvent("A_EX","LoadPageAgain PageList=" +homeManager.serviceManager.GetPageTable(),false );
        // A new semaphore with zero permits is created for each call, so the acquire below waits
        // for this dialog's button and not for a permit left over from an earlier dialog.
        initSemaphore=new Semaphore(0);
        // Without a handler no dialog can be shown, and the method answers false, the same as
        // Cancel.
        if(	mainHandler==null)
        {
           return false;
        }
        AppLog.info(Caller+";LoadPageAgain url=" +_sfSoftwareUrl);
        AppLog.info("LoadPageAgain PageList=" +homeManager.serviceManager.GetPageTable());
        // This method must run off the main thread. The acquire below would otherwise block the
        // very thread that has to show this dialog and run its buttons.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {


                Context context=Home.this.context;
                alertDialog = new AlertDialog.Builder(context)
                        .setIcon(com.oha.happydoit.R.drawable.error)
                        .setTitle(context.getString(com.oha.happydoit.R.string.LoadPageFail))
                        .setMessage(context.getString(com.oha.happydoit.R.string.LoadPageFail_Msg))
                        .setNegativeButton(context.getString(com.oha.happydoit.R.string.Retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                   // Retry is the negative button. It stores true before
                                   // releasing, so the waiting caller reads the answer only after
                                   // it has been set.
                                   isBackPressed=true;
                                   initSemaphore.release();
                            }
                        })
                        .setPositiveButton(context.getString(com.oha.happydoit.R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              // Cancel is the positive button and stores false.
                              isBackPressed=false;
                              initSemaphore.release();
                            }
                        })
                        .create();
                // context is this Home, so the cast holds. No dialog is shown while the screen is
                // finishing.
                if(!((Home) context).isFinishing()) {
                    alertDialog.show();
                }
            }
        });
        try {
            Home.this.initSemaphore.acquire(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isBackPressed;
    }

    /**
     * Posts notification 101 with the custom layout. Tapping it opens Home as a launcher entry.
     */
    private void startForegroundService(){
        if(AppConfig.verboseLogging)
        Log.d("TENS", "Start foreground service.");
        // The same string serves as the channel id, its name and its description.
        final String channelId = "OHA Notification";
        RemoteViews contentView = new RemoteViews(this.getPackageName(), com.oha.happydoit.R.layout.notification_nor);
        String sbuf = getString(com.oha.happydoit.R.string.NotStatusOhaConnect);
        contentView.setTextViewText(com.oha.happydoit.R.id.NotiTitle,sbuf);
        int icon=AppConfig.useLogoIcon?com.oha.happydoit.R.drawable.logo:com.oha.happydoit.R.drawable.notify_icon;
        u.c_2 builder = new u.c_2(this, channelId);
        builder.r(icon);
        builder.m(8);
        builder.u(new long[]{0});
        builder.s(null);
        builder.l(contentView);
        builder.v(-1);
        builder.k(contentView);
        builder.g(contentView);
        builder.q(0);
        Intent notifyIntent =new Intent (this, Home. class);
        // ACTION_MAIN with CATEGORY_LAUNCHER makes the tap intent match the one the launcher uses.
        notifyIntent.setAction(Intent. ACTION_MAIN );
        notifyIntent.addCategory(Intent. CATEGORY_LAUNCHER );
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                        notifyIntent , PendingIntent.FLAG_UPDATE_CURRENT) ;

        builder.h(pendingIntent);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older systems the channel id given to
        // the builder is not used.
        if(Build.VERSION.SDK_INT>=26){
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,channelId,importance);
            notificationChannel.setDescription(channelId);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            // The channel is silent: no lights, no vibration and no sound.
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.setSound(null,null);
            manager.createNotificationChannel(notificationChannel);
        }
        // The id is fixed at 101, so posting again replaces the earlier notification instead of
        // adding another one.
        manager.notify(101, builder.a());
        if(AppConfig.verboseLogging)
        Log.d("TENS", "Start foreground service. end ");
    }

 /**
  * Builds the web control for one page and wires all of its callbacks. Only when isHome is true is
  * it appended to fragments; otherwise the caller holds the only reference.
  */
 private FragmentOhaWebCtrl createWebCtrl(PageManager.PageInfo page_info, boolean onAddPage, boolean isHome){

        FragmentOhaWebCtrl _fragment = FragmentOhaWebCtrl.newInstance(Home.this,page_info, onAddPage);
        _fragment.setWebEventHandler(new FragmentOhaWebCtrl.PageCallback2() {
            @Override
            public void onPageMessage(String message) {
            }

            @Override
            public void onReload() {
                // Posting to the view pager runs the rebuild on the UI thread after the current
                // pass. The reset must come before the refresh.
                viewPager.post(new  Runnable() {
                    @Override
                    public void run() {
                    resetFragments();
                    refreshFragList(true);
                    }
                });
            }
            @Override
            public void onSaveData(int _nOhaID, byte[] data){
                try {
                    homeManager.serviceManager.OHA_CMDW(_nOhaID,data);
                }catch(Exception e) {
                    e.printStackTrace();
                    Log.e("Home", "Home.OHA_CMD::"+data+";Exception:"+e.toString());
                }
            }
            public String buildCommand(int _OhaID, byte _btPri, byte _btCmd, int _btPayload){
                return homeManager.serviceManager.OHA_CMDR(_OhaID, _btPri, _btCmd, _btPayload);
            }
            public String getSetting(int _OhaID, int _eVariableIndex, String _strParamater) {
                String value = homeManager.runWebCommand(_OhaID, _eVariableIndex, _strParamater);
                return value;
            }

            @Override
            public void onShowMessage(String srfModuleName, String _strMessage, boolean mode) {
                relayToManager(srfModuleName, _strMessage, mode);
            }

            public void onProgress(int _nOhaID, int _nProgress) {
                 if(AppConfig.verboseLogging)
                Log.d("TENS", "HOME : onProgressChanged _nOhaID=" + _nOhaID + ";" + "_nProgress=" + _nProgress);
                fragmentIndex = _nProgress;
                if(userManualFragment!=null)
                    userManualFragment.onControlProgressChanged(_nOhaID,_nProgress);
                if(bleManager!=null)
                    bleManager.updateItem(_nOhaID, _nProgress);
            }

            @Override
            public void onWebFinish(String url)
            {
            }

            @Override
            public void onClose(int _nOhaIndex) {

                AppLog.info("Home onUpdateWebPag nOhaIndex=" + _nOhaIndex);

                String strModelName  = homeManager.getModelNameById(_nOhaIndex);
                String strSoftwareUrl = homeManager.getSoftwareUrl(_nOhaIndex);
                String strConfigUrl  = homeManager.getConfigUrl(_nOhaIndex);

                AppLog.info("Home onUpdateWebPag strModelName=" + strModelName);

                homeManager.onItemUpdateAsync(strModelName, strSoftwareUrl, strConfigUrl);
                // Only the postDelayed call depends on this if. The dump of allPages, 2 s after
                // the update starts, happens only with verbose logging.
                if(AppConfig.verboseLogging)
                    mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for(int i = 0; i<homeManager.allPages.size(); i++) {
                            AppLog.info("\nHome.after onUpdateWebPage fraMainList.mListDeviceInfo_" + i + ";" + "title=" + homeManager.allPages.get(i).title + ";subtitle=" + homeManager.allPages.get(i).subtitle + ";" +"strSoftwareUrl="+homeManager.allPages.get(i).softwareUrl);
                        }
                    }
                }, 2000);
            }

            @Override
            public void onCapture(int nOhaIndex,  Bitmap bitmap) {
                AppLog.info("onWebViewCapture start :" + nOhaIndex);
                // In capture mode the device list entry is refreshed from the stored page info,
                // and the method returns without saving the bitmap.
                if(AppConfig.captureMode) {
                    PageManager.PageInfo _DeviceInfoTemp = homeManager.getPageInfoByOhaId(nOhaIndex);
                    AppLog.info("onWebViewCapture cp2 :" + nOhaIndex);
                    if (_DeviceInfoTemp != null)
                        bleManager.updatePage(_DeviceInfoTemp.ohaListIndex, _DeviceInfoTemp.modelName, _DeviceInfoTemp.softwareUrl,
                                _DeviceInfoTemp.title, _DeviceInfoTemp.subtitle, _DeviceInfoTemp.pageVersion,
                                _DeviceInfoTemp.iconPath, _DeviceInfoTemp.createdAt, nOhaIndex);
                    else {
                        AppLog.error("onWebViewCapture cp3.0 :_DeviceInfoTemp=null;" + nOhaIndex);
                    }
                    AppLog.info("onWebViewCapture cp3 :" + nOhaIndex);
                    return;
                }
                // In map mode the old icon is deleted before the new bitmap is saved.
                if(AppConfig.mapModeEnabled)
                    homeManager.deletePageIcon(nOhaIndex);
                if(homeManager!=null && homeManager.saveIcon(nOhaIndex, bitmap)){
                    AppLog.info("onWebViewCapture cp0 :" + nOhaIndex);
                    homeManager.reloadPages();
                    AppLog.info("onWebViewCapture cp1 :" + nOhaIndex);
                    // Map mode updates just this device's entry; otherwise the whole device
                    // manager view is refreshed.
                    if(AppConfig.mapModeEnabled) {
                        homeManager.updatePageState(nOhaIndex, false);

                        PageManager.PageInfo _DeviceInfoTemp = homeManager.getPageInfoByOhaId(nOhaIndex);
                        AppLog.info("onWebViewCapture cp2 :" + nOhaIndex);
                        if (_DeviceInfoTemp != null)
                            bleManager.updatePage(_DeviceInfoTemp.ohaListIndex, _DeviceInfoTemp.modelName, _DeviceInfoTemp.softwareUrl,
                                    _DeviceInfoTemp.title, _DeviceInfoTemp.subtitle, _DeviceInfoTemp.pageVersion,
                                    _DeviceInfoTemp.iconPath, _DeviceInfoTemp.createdAt, nOhaIndex);
                        else {
                            AppLog.error("onWebViewCapture cp3.0 _DeviceInfoTemp=null:" + nOhaIndex);
                        }
                        AppLog.info("onWebViewCapture cp3 :" + nOhaIndex);
                    }else onDevManagerRefresh();
                }
            }

            @Override
            public void onTitleChanged(int nOhaIndex, String strTitle, String subTitle) {
                AppLog.info("Home.onWebViewSetTitle strTitle=" + strTitle + ";"+"subTitle="+subTitle);
                boolean isLocalLoad = AppConfig.localLoadMode;
                // Without a subtitle only the title is updated. With a subtitle the pair goes to
                // forwardPluginCommand instead.
                if(subTitle==null)
                updatePageTitle(nOhaIndex,strTitle);
                else
                forwardPluginCommand(nOhaIndex,strTitle,subTitle);
                if(AppConfig.mapModeEnabled) {
                    PageManager.PageInfo _DeviceInfoTemp = homeManager.getPageInfoByOhaId(nOhaIndex);
                    AppLog.info("onWebViewSetTitle cp1 :" + nOhaIndex + ";" + strTitle + ";" + subTitle);
                    if (_DeviceInfoTemp != null) {
                        AppLog.info("onWebViewSetTitle cp1.0 :" + nOhaIndex + ";" + _DeviceInfoTemp.title + ";" + _DeviceInfoTemp.subtitle);
                        // A null subtitle keeps the subtitle already stored for the page.
                        String mStrSubtitle = (subTitle == null) ? _DeviceInfoTemp.subtitle : subTitle;
                        bleManager.updatePage(_DeviceInfoTemp.ohaListIndex, _DeviceInfoTemp.modelName, _DeviceInfoTemp.softwareUrl,
                                strTitle, mStrSubtitle, _DeviceInfoTemp.pageVersion,
                                _DeviceInfoTemp.iconPath, _DeviceInfoTemp.createdAt, nOhaIndex);
                    } else {
                        AppLog.error("onWebViewSetTitle cp2.0 :_DeviceInfoTemp=null;" + nOhaIndex);
                    }
                    AppLog.info("onWebViewSetTitle cp2 :" + nOhaIndex);
                }
            }

            @Override
            public void onSubtitleChanged(int nOhaIndex, String subTitle) {
                homeManager.notifyDeviceUpdate(nOhaIndex, subTitle);
            }
        });
        _fragment.setPageListener(new FragmentOhaWebCtrl.PageCallback() {
            @Override
            public void onPageIndex(int _mnIndex) {
                 // Here the load semaphores are released only outside map mode, whereas
                 // onPageCount releases them in every mode.
                 if(!AppConfig.mapModeEnabled) {
                     if (loadSemaphore != null) {
                         AppLog.info("HOME : mohaLoadSemaphore release(onResumePost)");
                         loadSemaphore.release();
                     }
                     if (subDevLoadSemaphore != null) {
                         AppLog.info("HOME : mohaSubDevLoadSemaphore release(onResumePost)");
                         subDevLoadSemaphore.release();
                     }
                 }
                clearSearchFocus();
            }

            @Override
            public void onPageCount(int _mnIndex) {
                if(AppConfig.verboseLogging)
                Log.d("TENS", "Home.onWebViewPost (mnOhAResumePageIndex)="+_mnIndex);

                    if(loadSemaphore!=null)
                    {
                        AppLog.info("HOME : mohaLoadSemaphore release(onResumePost)");
                        loadSemaphore.release();
                    }
                     if(subDevLoadSemaphore!=null)
                    {
                        AppLog.info("HOME : mohaSubDevLoadSemaphore release(onResumePost)");
                        subDevLoadSemaphore.release();
                    }

                // Loads the page through the service for the first matching web control that has not loaded yet
                new Thread(new PageTask(_mnIndex) {
                    @Override
                    public void run() {
                       int nOhAResumePageIndex = this.pageIndex;
                        if(AppConfig.verboseLogging)
                            Log.d("TENS", "Home. onWebViewPost Thread cp0 (mnOhAResumePageIndex)="+nOhAResumePageIndex);
                        int _size = fragments.size();
                        for (int i = 0; i < _size; i++) {
                            // The match is on the exact class name, so subclasses of
                            // FragmentOhaWebCtrl are skipped.
                            String msBuf_Class= fragments.get(i).getClass().getName().toString();

                            if (msBuf_Class.equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                                FragmentOhaWebCtrl _WebCtrl = (FragmentOhaWebCtrl) fragments.get(i);

                                int     mnOhaID = _WebCtrl.pageId2;
                                boolean mbIsLoadDefaultDone = _WebCtrl.isTimedOut;
                                boolean mbIsWebFinish = _WebCtrl.isWebPageFinished2();
                                boolean mbIsFinished = _WebCtrl.isFinished;
                                int     nfPageIndex = _WebCtrl.pageId;

                                fragmentAdapter.getMapId(currentPage);

                                int mnLastIndex = currentPage;

                                if(AppConfig.verboseLogging) {
                                    Log.d("TENS", "HOME : onWebViewPost Thread (nfPageIndex)=" + nfPageIndex+";"+"mnLastIndex="+mnLastIndex);
                                    Log.d("TENS", "HOME : onWebViewPost Thread (nWebViewOhaIdex)=" + nOhAResumePageIndex + ";" + "nOhaIndex=" + mnOhaID);
                                }
                                // The control must sit on the current page, unless logo-icon or
                                // map mode is on. Its id must also equal the requested index, and
                                // an id of -1 never matches.
                                if (((mnLastIndex == nfPageIndex)||AppConfig.useLogoIcon||AppConfig.mapModeEnabled) && nOhAResumePageIndex==mnOhaID && mnOhaID != -1) {
                                    if(!mbIsLoadDefaultDone && !mbIsWebFinish) {
                                     if(AppConfig.verboseLogging)
                                        Log.i("TENS", "Home.onWebViewPost bIsLoadDefaultDone="+mbIsLoadDefaultDone+";"+"bIsWebFinish="+mbIsWebFinish);
                                        // A control whose URLs strictly match the home manager's
                                        // current ones is loaded only if it has already finished.
                                        boolean mbIsForceLoad = PageManager.matchesPageStrict(homeManager.softwareUrl,homeManager.configUrl,homeManager.pageUrl,_WebCtrl.softUrl,_WebCtrl.configUrl,_WebCtrl.pageKey,false);
                                        if(!mbIsForceLoad||mbIsFinished) {
                                            if(AppConfig.verboseLogging)
                                            homeManager.logEvent("A_Debug", "onWebViewPost.LoadPageByApp="+mnOhaID, true);
                                            try {
                                                homeManager.serviceManager.LoadPageByApp(mnOhaID);
                                                // After loading, isTimedOut is set to true so the
                                                // check above skips this control on later calls.
                                                _WebCtrl.isFinished = false;
                                                _WebCtrl.isTimedOut = true;
                                                // Only the first matching control is loaded, and a
                                                // failed load also ends the search.
                                                return;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }).start();
       
                clearSearchFocus();
            }
        });
        _fragment.setStateListener(new LoadResultListener() {
            @Override
            public void onResult(boolean _mbIsWebFinish, int _mnOhaId) {
                    // Polling follows only the currently selected device.
                    if(_mnOhaId==homeManager.selectedOhaIndex) {
                        AppLog.info("Home.runPolling _nOhaId" + _mnOhaId);
                        homeManager.serviceManager.runPolling(_mbIsWebFinish);
                    }
            }
        });
        _fragment.setLoadListener(new PictureLoadListener(){
            @Override
            public void onPictureReady(String url, String model, Bitmap bitmap) {
                // Posted so that the progress popup is shown on the main thread.
                Home.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                       PopupUtil.showProgressWithMessage(context,getString(com.oha.happydoit.R.string.burn)+".....");
                    }
                });
                // The burn dialog is created once and reused. Its listener, url and model are
                // fixed at that first creation, and later calls pass the new url only to
                // startUpdate.
                if(burnHelper==null)
                 {
                     burnHelper = new OhaBurnDialog(context);
                     burnHelper.setDeviceIo(Home.this.homeManager.serviceManager.getOhaBurnIntf());
                     burnHelper.setBurnListener(new OhaBurnDialog.BurnResultListener() {
                         @Override
                         public void onBurnResult(boolean result, String strAppUrl, String iNfoSeldecteItem, String softLink, String configLink) {
                            if( !result) {
                                if(AppConfig.verboseLogging)
                                {
                                    Log.d("TENS", "Home.onUrlUpdate.onBurnDoneStatus(fail)="+strAppUrl+","+iNfoSeldecteItem);
                                    homeManager.logEvent("A_Debug","Home.onUrlUpdate.onBurnDoneStatus(fail)="+strAppUrl+","+iNfoSeldecteItem,true);
                                }
                            }
                            if(result) {
                                if(AppConfig.verboseLogging)
                                {
                                    Log.d("TENS", "Home.onUrlUpdate.onBurnDoneStatus(ok)="+strAppUrl+","+iNfoSeldecteItem);
                                    homeManager.logEvent("A_Debug","Home.onUrlUpdate.onBurnDoneStatus(ok)="+strAppUrl+","+iNfoSeldecteItem,true);
                                }
                                boolean mbIsConfigLoadDone = updatePageBySoftUrl(homeManager.pageTag,strAppUrl,burnHelper.modelName,burnHelper.urlName);

                            }
                            // Runs after both success and failure.
                            dispatchToWebCtrl(homeManager.pageState.ohaIndex,true,burnHelper.modelName,homeManager.pageUrl,homeManager.lastOhaIndex);
                            Home.this.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    PopupUtil.dismissProgress();
                                }
                            });
                         }
                     }, url, model);
                 }
                if(AppConfig.verboseLogging)
                homeManager.logEvent("A_Debug","Home.onUrlUpdate.updateDevice start",true);
                burnHelper.startUpdate(null,url);
                if(AppConfig.verboseLogging)
                homeManager.logEvent("A_Debug","Home.onUrlUpdate.updateDevice call done",true);
                  // The progress popup is dismissed 3 s after the update starts, whatever the
                  // result, and errors while dismissing are swallowed.
                  Home.this.mainHandler.postDelayed(new Runnable() {
                     @Override
                     public void run()
                     {
                         try {
                             PopupUtil.dismissProgress();
                         }
                         catch(Exception e)
                         {
                             e.printStackTrace();
                         }
                     }
                 },3000);

            }
        });
        // Only home pages join the fragments list that the page-count thread scans.
        if(isHome) {
           AppLog.info("Home.NewfragmentOhaWebCtrl  Home.AddNewWebPage mnPageIdx="+_fragment.pageId);
           fragments.add(_fragment);
        }
        return  _fragment;
     }


    /**
     * The dialog is built once and reused. It is shown only when not already showing, so repeated
     * calls never stack dialogs.
     */
    private void showLocationDialog() {
        if(dialog == null){
            dialog = new AlertDialog.Builder(context)
                    .setIcon(com.oha.happydoit.R.drawable.logo)
                    .setTitle(context.getString(com.oha.happydoit.R.string.app_name))
                    .setMessage(context.getString(com.oha.happydoit.R.string.ble_Location_msg))
                    .setNegativeButton(context.getString(com.oha.happydoit.R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openLocationSettings();
                            Home.this.dialog.dismiss();
                        }
                    })
                    .setPositiveButton(context.getString(com.oha.happydoit.R.string.Cancel), new DialogInterface.OnClickListener() {
                        // AlertDialog buttons dismiss the dialog by default, so Cancel needs no
                        // code of its own.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
                     }
        if(dialog != null) {
            if(!dialog.isShowing())
                dialog.show();
        }
    }

}
