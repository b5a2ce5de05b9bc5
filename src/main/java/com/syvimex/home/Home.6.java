package com.syvimex.home;
import android.app.ActionBar;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.u;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SearchView;

import com.syvimex.Notifaction.NotifycationBroadcastReceiver;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.utility.DragFloatActionButton;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class Home extends android.support.v4.app.f implements SearchView.OnQueryTextListener {
    public static PowerManager.WakeLock wakeLock;
    private RelativeLayout otgHelpLayout;
    LifecycleCallbacks lifecycleCallbacks;
    private RelativeLayout overlayLayout1;
    private RelativeLayout searchWebLayout;
    private RelativeLayout manualPanel;
    public int pageState;
    ImageView logoImage;
    public ValueCallback<Uri[]> filePathCallback;
    private int lastOhaIndex;
    private int currentIndex;
    OrientationListener orientationListener;
    public HomeManager homeManager;
    DragFloatActionButton bluetoothButton;
    private Semaphore loadSemaphore = null;
    private Semaphore syncSemaphore = null;
    private Semaphore updateSemaphore = null;
    core.ui.base.HomeHelper homeHelper = null;
    protected com.syvimex.OHA.utility.SlidePanel slidePanel = null;
    private boolean isActive = true;
    private com.syvimex.OHA.OhaBurnDialog burnHelper = null;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    private ActionBar actionBar = null;
    SearchView searchView = null;
    ListView listView = null;
    /**
     * Field initializers run in declaration order, so context and mainHandler must stay above the
     * fields that pass them to constructors below.
     */
    Context context = this;
    private boolean isLocked = false;
    private app.dialog.InfoFragment infoFragment = null;
    private com.syvimex.webctrl.SearchWebPanel searchWebPanel = null;
    private com.syvimex.usermanual.SearchPreviewView searchPreview = null;
    public core.ui.loading.LoadingView bleManager = null;
    int fragmentIndex = 0;
    List<android.support.v4.app.e> fragments = new ArrayList<>();
    public FragmentViewPagerAdapter fragmentAdapter = null;
    app.dialog.OtgHelpView bleScanner = null;
    public int currentPage = 1;
    HomeSearchHelper brightnessTracker = new HomeSearchHelper(this, mainHandler);
    OtgAlertManager alertHelper = new OtgAlertManager(this);
    public SearchSuggestions devListManager = new SearchSuggestions(context);
    String pendingUrl = "";
    int maxPages = 100;
    boolean isCloseRequested = false;
    FragmentOhaWebCtrl currentWebCtrl = null;
    RelativeLayout overlayLayout3 = null;
    boolean autoStart = false;
    int notificationPriority = 0;
    boolean notificationBigView = false;
    NotificationManager notificationManager = null;
    int lowMemNotifyId = 10;
    boolean isAdapterStale = false;
    boolean feedbackMail = true;
    int lastPageId = -1;
    public String displayTitle = "";
    // releases a waiting page load once the timeout has passed
    Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Null until the first wait in updateOldPage. Releasing also drops the progress
            // dialog, since the page is no longer waited for.
            if (Home.this.loadSemaphore != null) {
                com.syvimex.OHA.utility.PopupUtil.dismissProgressDialog();
                com.syvimex.OHA.log.AppLog.log("HOME : mohaLoadSemaphore release(_timeOutR)");
                Home.this.loadSemaphore.release();
            }
        }
    };
    Runnable hideBannerRunnable = new Runnable() {
        @Override
        public void run() {
            if (Home.this.bannerLayout != null) {
                // A 1000 ms fade from opaque to transparent. 8 is View.GONE.
                AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
                animation.setDuration(1000L);
                Home.this.bannerLayout.startAnimation(animation);
                Home.this.bannerLayout.setVisibility(8);
            }
        }
    };
    public String searchQuery = "";

    /**
     * Runnable that carries one argument into posted code. Each constructor sets only its own
     * fields and leaves the rest at 0, null or false.
     */
    abstract class PageTask implements Runnable {
        protected int pageIndex = 0;
        protected String text = null;
        protected boolean flag = false;
        ArrayList<String> items;

        public PageTask(int index) {
            pageIndex = index;
        }

        public PageTask(String text) {
            this.text = text;
        }

        public PageTask(ArrayList<String> list, int index) {
            items = list;
            pageIndex = index;
        }

        public PageTask(boolean flag) {
            this.flag = flag;
        }
    }

    protected void updateOldPage(int ohaId, boolean readOnly, boolean loadWithPage) {
        if (AppConfig.verboseLogging) {
            Log.d("TENS", "HOME :mOhaCtrl: UpdateOldPage : _ohaId=" + ohaId);
        }
        if (!isPageReady(ohaId)) {
            // wait for the page to be ready, at most until the timeout runnable releases it
            mainHandler.postDelayed(loadTimeoutRunnable, 10000L);
            if (AppConfig.verboseLogging) {
                Log.d("TENS", "HOME :mOhaCtrl: UpdateOldPage : mohaLoadSemaphore 1_1 start wait");
            }
            // A fresh semaphore with no permits is stored before waiting, so acquire blocks this
            // thread until something releases the current loadSemaphore. loadTimeoutRunnable does
            // so after 10000 ms at the latest.
            Semaphore semaphore = loadSemaphore = new Semaphore(0);
            try {
                semaphore.acquire(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (AppConfig.verboseLogging) {
                Log.d("TENS", "HOME :mOhaCtrl: UpdateOldPage : mohaLoadSemaphore 1_1  done");
            }
            // Removing the pending timeout keeps it from later releasing a semaphore that belongs
            // to a newer wait.
            mainHandler.removeCallbacks(loadTimeoutRunnable);
        }
        try {
            int pageIdx = homeManager.omassCtrl.getPageIdxByPageId(ohaId);
            String apiPrefix = ((com.syvimex.oha_api.API.PageEntry) homeManager.omassCtrl.getPageList().get(pageIdx)).apiPrefix;
            boolean isEnableApiUi = homeManager.omassCtrl.getIsEnableApiUi(ohaId);
            String softwareUrl;
            // A prefix starting with "&" or an enabled API UI sends the page through the API
            // controller path. Any other page loads its stored software URL as is.
            if (!apiPrefix.startsWith("&") && !isEnableApiUi) {
                softwareUrl = homeManager.omassCtrl.getSoftwareUrl(ohaId);
            } else {
                String controllerPath = OhaOptions.apiDir + OhaOptions.controllerFileName;
                boolean exists = new File(context.getFilesDir(), controllerPath).exists();
                String apiUrl = homeManager.getApiUiUrl(ohaId);
                // indexOf(...) == 0 means the URL starts with the asset controller path. Without
                // the controller file under the files directory, the bundled oMass assets are used
                // instead, and replace swaps every occurrence of the name.
                if (!exists && apiUrl.indexOf("file:///android_asset/ohaApi/OHA_Controller") == 0) {
                    apiUrl = apiUrl.replace("OHA_Controller", "oMass");
                }
                String defaultPage = apiUrl.substring(0, apiUrl.lastIndexOf("/") + 1) + "default.html";
                // Prefix and page are joined by ";". For example, prefix "&a" with readOnly set
                // gives "&a;.../default.html?OHA_RO=true".
                softwareUrl = apiPrefix + ";" + (readOnly ? defaultPage + "?OHA_RO=true" : defaultPage);
                // With the API UI off, only the "&" prefix led here, and the composed URL is
                // replaced by the load URL.
                if (!isEnableApiUi) {
                    softwareUrl = homeManager.getLoadUrl(ohaId);
                    if (!AppConfig.useRawUrl) {
                        softwareUrl = com.syvimex.OHA.utility.UrlUtil.convertUrl(softwareUrl);
                    }
                    com.syvimex.OHA.log.AppLog.log("Home.UpdateOldPage,cp01.1 strLoadUrl=" + softwareUrl);
                }
            }
            // Only the first attempt may load through runUrlLoadLocalForPage, and every retry uses
            // runUrlLoadLocal. The loop ends only on success or when shouldRetryLoad refuses
            // another attempt.
            boolean retry = true;
            int attempt = 0;
            while (retry) {
                try {
                    if (AppConfig.verboseLogging) {
                        Log.d("TENS", "UpdateOldPage runUrlLoadLocal= " + softwareUrl + "  start");
                    }
                    if (AppConfig.verboseLogging) {
                        homeManager.writeLog("A_Debug", "home.UpdateOldPage=" + softwareUrl + "," + ohaId + ",", true);
                    }
                    if (attempt == 0 && loadWithPage) {
                        runUrlLoadLocalForPage(softwareUrl, true, ohaId);
                    } else {
                        runUrlLoadLocal(softwareUrl);
                    }
                    if (AppConfig.verboseLogging) {
                        Log.d("TENS", "UpdateOldPage runUrlLoadLocal= " + softwareUrl + "  end");
                    }
                    retry = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (AppConfig.verboseLogging) {
                        Log.d("TENS", "UpdateOldPage runUrlLoadLocal= " + softwareUrl + "  error");
                    }
                    retry = shouldRetryLoad(ohaId, softwareUrl, "UpdatePage:" + e.toString());
                    if (retry) {
                        if (AppConfig.verboseLogging) {
                            Log.d("TENS", "UpdateOldPage runUrlLoadLocal= " + softwareUrl + "  error retry = true");
                        }
                        attempt++;
                        continue;
                    }
                    if (AppConfig.verboseLogging) {
                        Log.d("TENS", "UpdateOldPage runUrlLoadLocal= " + softwareUrl + "  error retry = false");
                    }
                    // The rethrow lands in the outer catch, which only logs it, so a failed load
                    // still falls through to the page refresh below.
                    throw e;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        homeManager.refreshPages();
        String pageName = homeManager.getPageName(ohaId);
        String loadUrl = homeManager.getLoadUrl(ohaId);
        int pageIdx = homeManager.omassCtrl.getPageIdxByPageId(ohaId);
        // pageIdx from the page list is reused to index deviceInfoList, so both lists must stay in
        // the same order.
        String softwareUrl = homeManager.deviceInfoList.get(pageIdx).softwareUrl;
        HomeManagerBase manager = homeManager;
        manager.updatePageInfo(manager.activePage, pageName, loadUrl);
        String eventMsg = "UpdatePage done(" + homeManager.omassCtrl.getTitle(ohaId) + "," + homeManager.omassCtrl.getSubtitle(ohaId) + "," + homeManager.omassCtrl.getPageVersion(ohaId)
                + ")" + loadUrl + ";" + softwareUrl;
        if (AppConfig.verboseLogging) {
            for (int i = 0; i < homeManager.deviceInfoList.size(); i++) {
                com.syvimex.OHA.log.AppLog.log("\nHome.after UpdateOldPage cp0 fraDevManager.mListDeviceInfo_" + i + ";title="
                        + homeManager.deviceInfoList.get(i).title + ";subtitle=" + homeManager.deviceInfoList.get(i).subtitle + ";strSoftwareUrl=" + homeManager.deviceInfoList.get(i).softwareUrl);
            }
            // The same dump is repeated 2000 ms later to show the list after queued main-thread
            // work has run.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < Home.this.homeManager.deviceInfoList.size(); i++) {
                        com.syvimex.OHA.log.AppLog.log("\nHome.after UpdateOldPage cp1 fraDevManager.mListDeviceInfo_" + i
                                + ";title=" + Home.this.homeManager.deviceInfoList.get(i).title + ";subtitle=" + Home.this.homeManager.deviceInfoList.get(i).subtitle
                                + ";strSoftwareUrl=" + Home.this.homeManager.deviceInfoList.get(i).softwareUrl);
                    }
                }
            }, 2000L);
        }
        homeManager.writeEvent("A_EVEN", eventMsg, true, false);
        // Page selection and the fragment state change run on the main thread. Only the first web
        // control fragment with this page id has isUpdating cleared.
        mainHandler.post(new PageTask(ohaId) {
            @Override
            public void run() {
                int id = pageIndex;
                Home.this.homeManager.omassCtrl.getModelName(id);
                Home.this.homeManager.selectPage(id);
                Home.this.homeManager.getPageName(id);
                int size = Home.this.fragments.size();
                for (int i = 0; i < size; i++) {
                    android.support.v4.app.e fragment = (android.support.v4.app.e) Home.this.fragments.get(i);
                    if (fragment.getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                        FragmentOhaWebCtrl ctrl = (FragmentOhaWebCtrl) fragment;
                        if (id == ctrl.pageId) {
                            ctrl.isUpdating = false;
                            return;
                        }
                    }
                }
            }
        });
    }

    void initScanPanel() {
        (bleScanner = new app.dialog.OtgHelpView(context)).setListener(new app.dialog.OtgHelpView.OtgHelpListener() {
            @Override
            public void onCancel() {
                // In branded mode cancelling leaves the service running. 8 hides the help layout
                // (GONE), and 0 shows the float button again.
                if (!AppConfig.brandedMode) {
                    Home.this.setServiceEnabled(false);
                }
                Home.this.otgHelpLayout.setVisibility(8);
                Home.this.setBlueFloatButtonVisibility(0);
            }

            @Override
            public void onReadURL() {
                Home.this.alertHelper.scanUrl();
            }
        });
    }

    public void onPageLoadError(String url, boolean success, Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                core.ui.loading.LoadingView loadingView = Home.this.bleManager;
                if (loadingView != null) {
                    loadingView.stopLoading();
                }
            }
        });
        // The notice dialog appears only for a failed load while isLocked is set. The loading view
        // stops in every case.
        if (!success && isLocked) {
            com.syvimex.OHA.utility.AppContext.showNoticeDialog(mainHandler, context, getString(com.oha.happydoit.R.string.AddPage),
                    getString(com.oha.happydoit.R.string.AddPageError), context.getString(com.oha.happydoit.R.string.backMsg));
        }
    }

    boolean updatePageBySoftUrl(String oldSoftwareUrl, String newUrl, String pageInfo, String pageData) {
        if (AppConfig.verboseLogging) {
            Log.d("TENS", "HOME : UpdatePageBySoftUrl  strNewUrl=" + newUrl);
        }
        HomeManagerBase manager = homeManager;
        // -1 means no page matches the old software URL. That is the only case that returns false.
        int pageIndex = manager.omassCtrl.isDeviceExist(manager.deviceList, oldSoftwareUrl, manager.configUrl);
        int i = 0;
        if (pageIndex == -1) {
            if (AppConfig.verboseLogging) {
                Log.d("TENS",
                        "HOME : UpdatePageBySoftUrl RETURN nPageIndex=" + pageIndex + ";strOldSoftwareUrl=" + oldSoftwareUrl
                        + ";mstrConfigUrl=" + homeManager.configUrl);
            }
            return false;
        }
        if (AppConfig.verboseLogging) {
            Log.d("TENS", "HOME : UpdatePageBySoftUrl  nPageIndex=" + pageIndex + ";strNewUrl=" + newUrl);
        }
        int pageId = homeManager.omassCtrl.getPageIdByList(pageIndex);
        FragmentOhaWebCtrl ctrl = findWebCtrl(pageId);
        String currentUrl = com.syvimex.oha_api.bluetooth.BluetoothLink.getPageUrl(pageId);
        if (!currentUrl.equals("api://bg/DM.html") && !currentUrl.equals(com.syvimex.oha_api.bluetooth.BluetoothLink.getDefaultPageUrl(pageId))) {
            String savedUrl = homeManager.getSavedUrl(pageId);
            if (savedUrl != null) {
                com.syvimex.oha_api.bluetooth.BluetoothLink.setPageUrl(pageId, savedUrl);
            }
        }
        String configUrl = homeManager.configUrl;
        if (AppConfig.verboseLogging) {
            Log.d("TENS", "HOME : UpdatePageBySoftUrl cp1 strConfigUrl=" + configUrl);
        }
        try {
            // Without a fragment for the page, the update keeps its state. For an unloaded
            // fragment keepState is false, and for a loaded one it follows the fragment's
            // keepState.
            if (ctrl == null) {
                com.syvimex.OHA.log.AppLog.log("HOME : UpdatePageBySoftUrl FragmentOhaWebCtrlTemp =null;");
                pageIndex = homeManager.updatePage(oldSoftwareUrl, newUrl, pageInfo, pageData, pageIndex, configUrl, true);
            } else {
                com.syvimex.OHA.log.AppLog.log("HOME : UpdatePageBySoftUrl ;" + ctrl.isLoaded + ";" + ctrl.keepState);
                HomeManager target;
                boolean keepState;
                if (!ctrl.isLoaded) {
                    target = homeManager;
                    keepState = ctrl.isLoaded;
                } else {
                    target = homeManager;
                    keepState = ctrl.keepState;
                }
                // updatePage returns the page's index after the update, which the fragment search
                // and goToPage use.
                pageIndex = target.updatePage(oldSoftwareUrl, newUrl, pageInfo, pageData, pageIndex, configUrl, keepState);
            }
            if (AppConfig.verboseLogging) {
                Log.d("TENS", "HOME : UpdatePageBySoftUrl cp2");
            }
            int size = fragments.size();
            for (; i < size; i++) {
                if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                    FragmentOhaWebCtrl webCtrl;
                    String tag;
                    // The new data goes to the first web control fragment that matches the page id
                    // or, failing that, the new index. The loop stops there.
                    if (pageId == ((FragmentOhaWebCtrl) fragments.get(i)).pageId) {
                        webCtrl = (FragmentOhaWebCtrl) fragments.get(i);
                        tag = homeManager.pageTag;
                    } else {
                        if (pageIndex != ((FragmentOhaWebCtrl) fragments.get(i)).pageIndex) {
                            continue;
                        }
                        webCtrl = (FragmentOhaWebCtrl) fragments.get(i);
                        tag = homeManager.pageTag;
                    }
                    webCtrl.updatePageData(pageData, tag);
                    break;
                }
            }
        } catch (Exception e) {
            // On failure only the progress dialog is closed, on the main thread. The method still
            // returns true and, unless silentUpdate is set, still goes to the page.
            e.printStackTrace();
            if (AppConfig.verboseLogging) {
                Log.d("TENS", "HOME : UpdatePageBySoftUrl Exception:" + e.toString());
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    com.syvimex.OHA.utility.PopupUtil.dismissProgressDialog();
                }
            });
        }
        if (!AppConfig.silentUpdate) {
            // pageIndex reaches the task as number. After an exception it is still the index found
            // before the update.
            mainHandler.post(new com.syvimex.OHA.OhaTaskBase(pageIndex) {
                @Override
                public void run() {
                    Home.this.goToPage(number);
                }
            });
        }
        return true;
    }

    public void showStatusNotification(boolean refresh) {
        Intent exIntent = new Intent("com.Notifycation_ex");
        exIntent.setClass(context, NotifycationBroadcastReceiver.class);
        // Both broadcasts use request code 0 but differ in action, so the system keeps them as
        // separate PendingIntents.
        PendingIntent exBroadcast = PendingIntent.getBroadcast(this, 0, exIntent, 0);
        Intent checkboxIntent = new Intent("com.Notifycation_checkbox");
        checkboxIntent.setClass(context, NotifycationBroadcastReceiver.class);
        PendingIntent checkboxBroadcast = PendingIntent.getBroadcast(this, 0, checkboxIntent, 0);
        RemoteViews views = new RemoteViews(getPackageName(), com.oha.happydoit.R.layout.notification);
        RemoteViews bigViews = new RemoteViews(getPackageName(), com.oha.happydoit.R.layout.notification_bigview);
        views.setOnClickPendingIntent(com.oha.happydoit.R.id.ivAutoWakeup_ex, exBroadcast);
        views.setOnClickPendingIntent(com.oha.happydoit.R.id.ivAutoWakeup, checkboxBroadcast);
        bigViews.setOnClickPendingIntent(com.oha.happydoit.R.id.ivAutoWakeup, checkboxBroadcast);
        bigViews.setOnClickPendingIntent(com.oha.happydoit.R.id.ivAutoWakeup_ex, exBroadcast);
        int checkIcon;
        // The checkbox image mirrors NotifySettings.autoWakeup each time the notification is
        // rebuilt.
        if (NotifySettings.autoWakeup) {
            checkIcon = com.oha.happydoit.R.drawable.check;
        } else {
            checkIcon = com.oha.happydoit.R.drawable.check_un;
        }
        bigViews.setImageViewResource(com.oha.happydoit.R.id.ivAutoWakeup, checkIcon);
        views.setImageViewResource(com.oha.happydoit.R.id.ivAutoWakeup, checkIcon);
        views.setTextViewText(com.oha.happydoit.R.id.NotiTitle,
                getString(com.oha.happydoit.R.string.NotStatusOhaConnect));
        views.setTextViewText(com.oha.happydoit.R.id.NotiMsg,
                getString(com.oha.happydoit.R.string.NotStatusBackgroundWrokPro));
        bigViews.setTextViewText(com.oha.happydoit.R.id.NotiTitle,
                getString(com.oha.happydoit.R.string.NotStatusOhaConnect));
        bigViews.setTextViewText(com.oha.happydoit.R.id.NotiMsg,
                getString(com.oha.happydoit.R.string.NotStatusBackgroundWrokPro));
        bigViews.setTextViewText(com.oha.happydoit.R.id.NotiMsg_big,
                getString(com.oha.happydoit.R.string.NotStatusBackgroundWrokProNote));
        notificationPriority = 0;
        com.syvimex.OHA.log.AppLog.log("OHA mbNotificationBigView : " + notificationBigView);
        int smallIcon = com.oha.happydoit.R.drawable.notify_icon;
        if (AppConfig.brandedMode) {
            smallIcon = com.oha.happydoit.R.drawable.logo;
        }
        u.c_2 builder;
        if (!notificationBigView) {
            builder = new u.c_2(this, "OHA Notification");
            builder.r(smallIcon);
            builder.m(8);
            builder.u(new long[]{0L});
            builder.s(null);
            builder.l(views);
            builder.v(-1);
            builder.k(views);
            builder.g(views);
            builder.q(notificationPriority);
        } else {
            builder = new u.c_2(this, "OHA Notification");
            builder.r(smallIcon);
            builder.m(8);
            builder.u(new long[]{0L});
            builder.s(null);
            builder.v(-1);
            builder.l(bigViews);
            builder.k(bigViews);
            builder.g(bigViews);
            builder.q(notificationPriority);
        }
        Intent launchIntent = new Intent(this, Home.class);
        launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.addCategory("android.intent.category.LAUNCHER");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
        PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, 134217728);
        builder.h(contentIntent);
        NotificationManager manager = (NotificationManager) getSystemService("notification");
        // Channels exist only from API 26. Importance 3 is IMPORTANCE_DEFAULT, and lights,
        // vibration and sound are switched off.
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel id is the same string passed to the builder above.
            NotificationChannel channel = new NotificationChannel("OHA Notification", "OHA Notification", 3);
            channel.setDescription("OHA Notification");
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0L});
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        // The id is fixed at 101, so each call replaces the previous status notification.
        manager.notify(101, builder.a());
    }

    void initLoadingView() {
        (bleManager = core.ui.loading.LoadingView.create(this, homeManager)).setListener(new LoadingListener(this));
    }

    /**
     * Marks the screen active and tells BluetoothLink so. A showing OTG error dialog is closed
     * only when alerts are enabled.
     */
    public void resumeForeground() {
        isActive = true;
        com.syvimex.oha_api.bluetooth.BluetoothLink.setForeground(true);
        OtgAlertManager alert = alertHelper;
        if (alert.enabled) {
            app.dialog.OtgErrorAltDialog dialog = alert.errorDialog;
            if (dialog != null && dialog.isShowing()) {
                alertHelper.errorDialog.dismiss();
            }
        }
        app.dialog.OtgHelpView scanner = bleScanner;
        // An open, ready scan panel turns the service off unless branded mode or serviceAlwaysOn
        // applies. The panel is restored unless keepPanel is set.
        if (scanner != null && scanner.isOpen && scanner.isReady() && !AppConfig.brandedMode && !AppConfig.serviceAlwaysOn) {
            setServiceEnabled(false);
            if (!AppConfig.keepPanel) {
                restoreScanPanel();
            }
        }
    }

    void initInfoList() {
        infoFragment = new app.dialog.InfoFragment();
        // commit() only schedules the transaction, so the listener below is set before the
        // fragment is attached.
        getFragmentManager().beginTransaction().add(com.oha.happydoit.R.id.rlinfo, infoFragment, "Info List").commit();
        app.dialog.InfoFragment fragment = infoFragment;
        if (fragment != null) {
            fragment.setListener(new app.dialog.InfoFragment.InfoListener() {
                @Override
                public void onClose() {
                    com.syvimex.OHA.utility.SlidePanel panel = Home.this.slidePanel;
                    if (panel != null) {
                        panel.setVisible(false);
                    }
                }

                @Override
                public void onItemClick(int position) {
                    Home.this.homeManager.openPage(position);
                }
            });
        }
    }

    void showLowMemoryNotification() {
        int notifyId = lowMemNotifyId;
        Intent intent = getIntent();
        // lowMemNotifyId serves as both request code and notification id. 268435456 is
        // FLAG_CANCEL_CURRENT, so the pending intent is rebuilt from the current launch intent
        // each time.
        PendingIntent activity = PendingIntent.getActivity(getApplicationContext(), notifyId, intent, 268435456);
        // Fetched once and cached for later warnings.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService("notification");
        }
        if (AppConfig.verboseLogging) {
            Log.i("home",
                    " memoryInfo. mNotificationManage.notify(mnLowMemNotifyID, notification)_0 ????????????????? ");
        }
        u.c_2 builder = new u.c_2(this);
        builder.j(getString(com.oha.happydoit.R.string.low_mem_warning_title));
        builder.i(getString(com.oha.happydoit.R.string.low_mem_warning_msg));
        builder.r(com.oha.happydoit.R.drawable.warning);
        builder.o(BitmapFactory.decodeResource(getResources(), com.oha.happydoit.R.drawable.logo));
        u.b_2 style = new u.b_2();
        style.g(getString(com.oha.happydoit.R.string.low_mem_warning_msg));
        style.h(getString(com.oha.happydoit.R.string.low_mem_warning_title));
        builder.t(style);
        builder.e(true);
        builder.h(activity);
        Notification notification = builder.a();
        if (AppConfig.verboseLogging) {
            Log.i("home",
                    " memoryInfo. mNotificationManage.notify(mnLowMemNotifyID, notification)_1 ????????????????? ");
        }
        // The same id is used each time, so repeated warnings replace one another instead of
        // stacking.
        notificationManager.notify(lowMemNotifyId, notification);
        if (AppConfig.verboseLogging) {
            Log.i("home",
                    " memoryInfo. mNotificationManage.notify(mnLowMemNotifyID, notification)_2 ????????????????? ");
        }
    }

    void initManualHelper() {
        (searchPreview = new com.syvimex.usermanual.SearchPreviewView(context)).setListener(new com.syvimex.usermanual.SearchPreviewView.SearchPreviewListener() {
            @Override
            public void onClose() {
                // 4 is View.INVISIBLE, so the panel keeps its layout space.
                Home.this.manualPanel.setVisibility(4);
            }

            @Override
            public void onTextSelected(String selText, boolean isOnSearch) {
                com.syvimex.OHA.log.AppLog.log("Home.NewSearchPreview _strSelText=" + selText + ";bIsOnSearch=" + isOnSearch);
                if (isOnSearch) {
                    try {
                        // A failed search is only logged, so the panel or list still hides.
                        Home.this.doSearch(selText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (AppConfig.manualInPanel) {
                        Home.this.manualPanel.setVisibility(4);
                    } else {
                        Home.this.listView.setVisibility(4);
                    }
                } else {
                    // Without a search, the text only fills the search box. setQuery with false
                    // does not submit it.
                    Home home = Home.this;
                    home.searchQuery = selText;
                    home.searchView.setQuery(selText, false);
                }
            }
        });
    }

    public void updateBluetoothState() {
        // State -1 deactivates the BLE controller before the alerts are updated.
        if (com.syvimex.oha_api.bluetooth.BluetoothLink.connectionState == -1) {
            homeManager.bleController.setActive(false);
        }
        // In the background any open prompt dialog is closed and the state is rechecked. In the
        // foreground, state 1 counts as connected and every other value as disconnected.
        if (!isActive) {
            OtgAlertManager alert = alertHelper;
            if (alert != null) {
                core.ui.panel.OtgPromptDialog dialog = alert.promptDialog;
                if (dialog != null && dialog.isShowing()) {
                    alertHelper.promptDialog.dismiss();
                }
            }
            alertHelper.checkState(true, true);
        } else if (com.syvimex.oha_api.bluetooth.BluetoothLink.connectionState == 1) {
            alertHelper.onConnected();
        } else {
            alertHelper.onDisconnected(false);
        }
    }

    void initWebCtrl() {
        (searchWebPanel = new com.syvimex.webctrl.SearchWebPanel(context)).setListener(new com.syvimex.webctrl.SearchWebPanel.SearchWebListener() {
            @Override
            public void onClose() {
                Home.this.searchWebLayout.setVisibility(4);
            }
        });
    }
}
