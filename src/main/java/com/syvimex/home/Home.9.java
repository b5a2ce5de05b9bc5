package com.syvimex.home;
import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import app.dialog.OtgHelpView;
import app.update.ApkUpdater;
import com.oha.happydoit.R;
import com.syvimex.Notifaction.NotifycationBroadcastReceiver;
import com.syvimex.OHA.OhaBurnDialog;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.CacheZipper;
import com.syvimex.OHA.utility.DeviceFoundListener;
import com.syvimex.OHA.utility.LinuxUsbMonitor;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.OHA.utility.SoundPlayer;
import com.syvimex.oha_api.utility.DroidShellCtrl;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class Home extends android.support.v4.app.f implements SearchView.OnQueryTextListener {

	static boolean isInForeground;
	private static boolean activityResumed;
    public ValueCallback<Uri[]> mFilePathCallback;
	public Uri mCameraImageUri;

	public boolean isActive = false;
	private Semaphore semaphore = null;
	private Semaphore subDevLoadSemaphore = null;
	ApkUpdater bleControl = null;
    private DroidShellCtrl shellCtrl;
    protected SoundPlayer fileProcessor = null;
    RelativeLayout topRelLay = null;

	public float alertOffset;
	private boolean firstLaunch = true;
	private Vibrator vibracao;
	com.syvimex.OHA.utility.IpLocator.IpInfo dataHelper;
	private OhaBurnDialog burnHelper = null;
	public Handler mainHandler = new Handler(Looper.getMainLooper());
	protected DisplayMetrics displayMetrics;

    LifecycleCallbacks lifecycleCallbacks;
    OrientationListener orientationListener;

	Context context = this;
    int fragmentIndex = 0;
    List<android.support.v4.app.e> fragments = new ArrayList<android.support.v4.app.e>();

	OtgHelpView bleScanner = null;

	public int currentPage = 1;
	int targetPage = 1;
	int futurePage = -1;
    private int currentIndex;

	BrightnessController brightnessTracker = new BrightnessController(this, mainHandler);

    OtgAlertManager alertHelper = new OtgAlertManager(this);

    public SearchSuggestions devListManager = new SearchSuggestions(context);

    private PowerChangedReceiver _PowerCR = null;
    private NotifycationBroadcastReceiver	mNotifycationBroadcastReceiver = null;
    BroadcastReceiver networkReceiver;

	int maxPages = 100;
	public int bannerHeight;

	// 定時檢查記憶體不足的行為
	Thread MemoreThread = null;
	boolean mbCloseFlash = false;
	boolean mbIsResumeNeedMoveTaskToBack = false;
	boolean mbIsPowerOnNeedMoveTaskToBack = false;
	int mnTryCnt = 0;
	boolean bWaitExit = false;
	public RelativeLayout mLayoutLowMemory = null;
	int mnHomePageEnabled = 0;
	NotificationManager mNotificationManage = null;
	int mnLowMemNotifyID = 10;
	
    private int mSysUiFlags = 5376;	

    public HomeManager homeManager;

    ApkUpdater ddd = null;

    public boolean destroyed = false;

	// API
	boolean ApiISInitialSuccess = false;
	boolean ApiNeedUpgradeFirmware = false;

    private RelativeLayout headerLayout;
    private RelativeLayout bottomLayout;
    private NetworkManager networkCtrl;
    private LinuxUsbMonitor ohaManager;

    ImageView iconView;
    ImageView badgeView;
    public List<ImageView> imageViews = new ArrayList<>();
    boolean firstShow = true;
    public String lastUrl = "";
    AlertDialog alertDialog = null;
    boolean pendingFlag = false;

    // Fades out and hides the banner layout
    Runnable hideBannerRunnable = new Runnable() {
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

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (AppConfig.verboseLogging)
            Log.i("home", "home onCreate");

        AppConfig.applyApiSettings();
        setContentView(R.layout.home);

        com.syvimex.oha_api.bluetooth.AppPreferences.loadSettings(getApplicationContext());
        SettingStore.loadPrefs(getApplicationContext());

        context = this;
        if (context == null)
            Log.e("home", "home onCreate_1 mContext = null");

        // The cache zips depend on verboseLogging as it was before app_gen config is read, because
        // the config can change the flag later in this method.
        if (AppConfig.verboseLogging) {
            try{
                CacheZipper.zipGlobalCacheDefault(this);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try{
                CacheZipper.zipPageCache(this,true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (AppConfig.moveToBackEnabled && SettingStore.autoGo2Foreground){
			try {
                AppLog.log("Home.OnCreat");
				Intent intent = getIntent();
				Bundle bundle = intent.getExtras();
				// If the launch intent carries no extras, getExtras returns null. The catch then
				// leaves both flags false.
				mbIsResumeNeedMoveTaskToBack = bundle.getBoolean("IsCallByService");
				mbIsPowerOnNeedMoveTaskToBack = bundle.getBoolean("bIsPowerOnNeedMoveTaskToBack");
				// 取出後移除
				intent.removeExtra("IsCallByService");
				intent.removeExtra("bIsPowerOnNeedMoveTaskToBack");
				AppLog.log("Home.mbIsResumeNeedMoveTaskToBack=" + mbIsResumeNeedMoveTaskToBack);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

        orientationListener = new OrientationListener(this, 3);
        homeManager = new HomeManager(this);

		if (com.syvimex.oha_api.oMass.Flags.debugEnabled) {
			shellCtrl = new DroidShellCtrl(this);
			shellCtrl.loadLibrary("tens");
		}

		// 載入設定檔
		OhaConfig appGenConfig = new OhaConfig(this,"app_gen","Config.json");

        AppLog.log("HomeManager.init, networkManager is initialized");

        networkCtrl = new NetworkManager( context );

        ohaManager = new LinuxUsbMonitor(context);

        ohaManager.setListener(new DeviceFoundListener() {
            @Override
            public void onDeviceFound() {
                AppLog.log("Error!!Linux/Android USB status is inconsistent!!");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The error dialog is suppressed while the OTG help view is shown and
                        // during first launch. It is posted to the main looper because it is UI
                        // work.
                        if (bleScanner==null || !bleScanner.shown) {
                                if (!PageManager.sIsFirstLaunch ) {
                                    alertHelper.showHostErrorDialog(true, true, context.getString(R.string.otg_Linux_error), false);
                                }
                        }
                    }
                });

            }
        });

		try {
			// 是否受app gen控制
			appGenConfig.load();
			AppConfig.controlByAppGen = appGenConfig.getBool("IsControlByAppGen");

			if (AppConfig.controlByAppGen) {
				boolean bisEnableLog = false;
				try {
                    bisEnableLog = appGenConfig.getBool("IsEnableLog");

					// isDebug is always set to the inverse of verboseLogging here, and AppLog
					// follows verboseLogging. A failure reading IsEnableLog leaves both unchanged.
					if ( bisEnableLog ) {
						AppConfig.verboseLogging = true;
						AppConfig.isDebug = false;
					} else {
						AppConfig.verboseLogging = false;
						AppConfig.isDebug = true;
					}
                    AppLog.setEnabled(AppConfig.verboseLogging);
				}
				catch(Exception ex1) {
					ex1.printStackTrace();
				}
                AppLog.log("Home bisEnableLog=" + bisEnableLog + ";isRelease=" + AppConfig.isDebug + ";Options.DBG=" + AppConfig.verboseLogging);
			}

			AppConfig.singleCtrlPage = appGenConfig.getBool("IsSingleCtrlPage");
			// multiPageEnabled is always the opposite of singleCtrlPage.
			AppConfig.multiPageEnabled = ( AppConfig.singleCtrlPage == false );
            AppLog.log("Home AppGen_IsControlByAppGen=" + AppConfig.controlByAppGen+ ";isRelease="+AppConfig.isDebug+";Options.DBG="+AppConfig.verboseLogging);

            // 是否開啟首頁
			AppConfig.haveHomePage = appGenConfig.getBool("IsHaveHomePage");

			AppConfig.appName = appGenConfig.getString("ModelName");

            AppConfig.oneLayerUi = appGenConfig.getBool("OHA_AppGen_SD_IsUsingOneLayerUI");

            // 連結網址
            AppConfig.mapNamespaceUrl = appGenConfig.getString("DefaultLink");

            // 本機預設網頁檔名
            AppConfig.defaultPageFile = appGenConfig.getString("LocalDefaultWebPagePath");

            AppConfig.defaultHomeUrl = AppConfig.mapNamespaceUrl;
            // When DefaultLink has no file name, the local page file is appended with exactly one
            // slash. For example, "a/b/" plus "p.html" gives "a/b/p.html", and "a/b" plus "p.html"
            // gives the same. A link that already has a file name is used unchanged.
            if ( !NetLoader.hasFileName(AppConfig.mapNamespaceUrl)) {
                if (AppConfig.mapNamespaceUrl.lastIndexOf("/")+1==AppConfig.mapNamespaceUrl.length()) {
                    AppConfig.defaultHomeUrl += AppConfig.defaultPageFile;
                } else {
                    AppConfig.defaultHomeUrl += "/" + AppConfig.defaultPageFile;
                }
            }

			AppConfig.ignoreDevUrl = appGenConfig.getBool("Ignore_Dev_URL");

			AppConfig.displayType = appGenConfig.getInt("MaxPageNumber");

			// 起始頁面網址
			AppConfig.updateInfoUrl = appGenConfig.getString("HomePageUrl");

			// 意見回饋的信箱
			AppConfig.supportEmail = appGenConfig.getString("FeedBackMail");

            AppConfig.updateDownloadUrl = appGenConfig.getString("UpdateVerCheckUrl");
            // The version file name is set only under AppGen control and only when an update check
            // URL is given.
            if (AppConfig.controlByAppGen && AppConfig.updateDownloadUrl.length()>0) {
                // 填入 version_file.json 檔名
                AppConfig.versionFileName = "version_file.json";
            }

            AppConfig.haveDevManager = appGenConfig.getBool("IsHaveDevManager");

			// Built from defaultPageUrl as it stands now. If AppGen_IsOnlyLoadByNet is set, both
			// localPageUrl and defaultPageUrl are replaced by the link a few lines below.
			AppConfig.localPageUrl = AppConfig.defaultPageUrl + "/" + AppConfig.defaultPageFile;
            AppConfig.appGenMiniApp = appGenConfig.getBool("bIsAppGenMiniApp");
            AppConfig.enableBleFloatIcon = appGenConfig.getBool("bIsEnableBleFloatIcon");
            AppConfig.enableSearchBar = appGenConfig.getBool("bIsEnableSearchBar");
            AppConfig.setUrlByIni = appGenConfig.getBool("IsSetUrlByIni");
            AppConfig.modeNameFromDevice = appGenConfig.getBool("IsAppGenModeNameFromDevice");
            // The floating button stays visible only if the config allows it and the stored
            // setting was already visible. In every other case GONE is written back to the
            // setting.
            if(AppConfig.enableBleFloatIcon && SettingStore.showBlueFloatingBtn == View.VISIBLE) {
                SettingStore.setShowBlueFloatingBtn(View.VISIBLE);
            } else {
                SettingStore.setShowBlueFloatingBtn(View.GONE);
            }

			// 網頁檔案是否只由網路連結來載入
			AppConfig.onlyLoadByNet = appGenConfig.getBool("AppGen_IsOnlyLoadByNet");
            // Loading only from the network turns off auto update and local loading.
            // AppGen_IsOnlyLoadByAss is read only when this flag is off.
            if (AppConfig.onlyLoadByNet) {
                com.syvimex.oha_api.bluetooth.AppPreferences.setAutoUpdateMode(false);
                AppConfig.localLoadEnabled = false;
                AppConfig.localPageUrl = AppConfig.mapNamespaceUrl;
                AppConfig.defaultPageUrl = AppConfig.mapNamespaceUrl;
            } else {
                com.syvimex.oha_api.bluetooth.AppPreferences.setAutoUpdateMode(true);
                AppConfig.localLoadEnabled = true;
                AppConfig.onlyLoadByAss = appGenConfig.getBool("AppGen_IsOnlyLoadByAss");
            }

			// otg status how to display
			AppConfig.showOtgMsg = appGenConfig.getBool("AppGen_IsShowOtgMsg");

			if (AppConfig.verboseLogging) {
				Log.i(AppConfig.TAG, "app_gen : mStrDefaultWebPagePath=" + AppConfig.defaultPageUrl);
				Log.i(AppConfig.TAG, "app_gen : mStrLocalWebPagePath=" + AppConfig.localPageUrl);
				Log.i(AppConfig.TAG, "app_gen : AppGenWebPagePath=" + AppConfig.mapNamespaceUrl);
				Log.i(AppConfig.TAG, "app_gen : AppGen_IsOnlyLoadByAss=" + AppConfig.onlyLoadByAss);
			}

			// applyApiSettings runs on both the success and the exception path. Settings read
			// before a failing key still take effect.
			AppConfig.applyApiSettings();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(AppConfig.TAG, "OhaConfig error:" + ex.getMessage());
			AppConfig.applyApiSettings();
		}

        // currentPage and currentIndex are always set to the same value. Under AppGen control the
        // page is 0 and the terms are marked agreed. defaultMode changes only if a home page
        // exists. Otherwise page 1 is used only when both a home page and a device manager are
        // configured.
        if (AppConfig.controlByAppGen) {
			if ( AppConfig.haveHomePage) {
				AppConfig.defaultMode = 0;
			}
            currentPage = 0;
            currentIndex = 0;
            com.syvimex.oha_api.bluetooth.AppPreferences.setInitialTermsAgreed(true);
        } else {
			currentPage = 1;
			currentIndex = 1;
			if (AppConfig.haveHomePage && AppConfig.haveDevManager) {
				AppConfig.defaultMode = 1;
				currentPage = 1;
				currentIndex = 1;
			} else {
				AppConfig.defaultMode = 0;
				currentPage = 0;
				currentIndex = 0;
			}
        }
        applyTestMode("@oha_url_test");
        dataHelper = new com.syvimex.OHA.utility.IpLocator.IpInfo();
        initViews();

        homeManager.setupWebAndUsb();
        AppLog.log("home mHomeManager.initOmass() down ");

        // Wake up
        if (!isScreenOn2())
        {
            wakeUpScreen();
        }

        initData();

        if (context == null)
            Log.e("home", "home onCreate_2 mContext = null");
        restartDevice();

        vibracao = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        fileProcessor = new SoundPlayer( this );

        displayMetrics = new DisplayMetrics();
        // App appearance on different screen size
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        displayMetrics = dm;
        // Screen width in dp divided by 480. For example, 1080 px at density 3.0 is 360 dp, which
        // gives 0.75.
        alertOffset = (float)displayMetrics.widthPixels / (480 * displayMetrics.density);

		HandlerThread thread = new HandlerThread("TENS");
		thread.start();
		String verName = "";
		int versionCode;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			verName = pi.versionName;
			versionCode = pi.versionCode;
		} catch(PackageManager.NameNotFoundException nnfe) {
			nnfe.printStackTrace();
			versionCode = 0;
		}

		// App 版本號變更時更新儲存的版本資料
		if (!verName.equals(com.syvimex.oha_api.bluetooth.AppPreferences.appVersion)) { 
			if (!com.syvimex.oha_api.bluetooth.AppPreferences.appVersion.equals("1.0")) {
				isActive = true;
			}
			com.syvimex.oha_api.bluetooth.AppPreferences.setAppVersion(verName);
            SettingStore.setInitialized(false);
			com.syvimex.oha_api.bluetooth.AppPreferences.setAppVersionCode(versionCode);
		} 

		boolean isOtgZeroAtBoot = false;
		// firstLaunch is false only when the stored OTG status is -1.
		if (com.syvimex.oha_api.bluetooth.AppPreferences.usbOtgStatus == -1)	isOtgZeroAtBoot = true;
		firstLaunch = !isOtgZeroAtBoot;
		oMassageApp.getInstance().registerActivity(this);
		((oMassageApp) context.getApplicationContext()).initContext(this);
		ContentResolver resolver = context.getContentResolver();

		try {
			// If the brightness mode setting is missing, the exception also skips the level read.
			// The level read itself falls back to -1.
			brightnessTracker.brightnessMode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
			brightnessTracker.level = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1);
		}
		catch (Settings.SettingNotFoundException exception) {
			exception.printStackTrace();
		}
        AppLog.log("home onCreate cp0 ");

		MemoreThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// 僅在 api 版本 >= 21 才需要下列檢查動作
					if (Build.VERSION.SDK_INT >= 21) {
						ActivityManager am = (ActivityManager) Home.this.context.getSystemService(Context.ACTIVITY_SERVICE);
						ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
						Debug.MemoryInfo dmi = new Debug.MemoryInfo();

						if (mNotificationManage == null) {
							mNotificationManage = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
						}
						if (mNotificationManage != null) {
							mNotificationManage.cancel(mnLowMemNotifyID);
							if (AppConfig.verboseLogging)
								Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); init ????????? ");
						}

						// Polls every 3000 ms. mbCloseFlash marks an ongoing low-memory episode,
						// so the A_WARN event is logged once per episode rather than on every
						// pass. While PageManager.sIsFirstLaunch or sIsUpdating is set, the
						// notification is reposted each pass; otherwise it is cancelled.
						while (true) {
							am.getMemoryInfo(mi);
							Debug.getMemoryInfo(dmi);

							if(mi.lowMemory) {
								if (mbCloseFlash == false) {
									mbCloseFlash = true;
									// totalMem, availMem and threshold are in bytes and are shown
									// divided by 1024, so 524288000 bytes of availMem prints as
									// 512000. getTotalPss is printed as returned.
									String strN = String.format("System lowMemory(totalMem:%d,availMem:%d,threshold:%d,App:%d)",
										mi.totalMem / 1024, mi.availMem / 1024, mi.threshold / 1024, dmi.getTotalPss());
									homeManager.logEventEx("A_WARN", strN, true, true);

									if (PageManager.sIsFirstLaunch || PageManager.sIsUpdating ) {
										notifyLowMemory();
									} else {
										if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ?????????_1 non device connect");
										if (mNotificationManage != null) {
											if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ?????????_2 non device connect");
											mNotificationManage.cancel(mnLowMemNotifyID);
											if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ?????????_3 non device connect");
										}
									}
								} else {
									// 如果在初始化或updating, 再留通知
									if (PageManager.sIsFirstLaunch || PageManager.sIsUpdating ) {
										notifyLowMemory();
									} else {
										if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ?????????_4 non device connect");
										if (mNotificationManage != null) {
											if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ?????????_5 non device connect");
											mNotificationManage.cancel(mnLowMemNotifyID);
											if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ?????????_6 non device connect");
										}
									}
								}
							} else {
								if (mbCloseFlash) {
									if (mNotificationManage == null) {
										mNotificationManage = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									}

									if (mNotificationManage != null) {
										mNotificationManage.cancel(mnLowMemNotifyID);
										if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ????????? ");
									}
								}
								mbCloseFlash = false;
							}

							// 循環間隔
							try {
								Thread.sleep(3000);
							} catch(Exception e) {
								// onDestroy interrupts this thread. InterruptedException lands
								// here, either during the sleep or at the next sleep if the
								// interrupt came mid-pass, and the break ends monitoring.
								e.printStackTrace();
								// stop monitoring once onDestroy interrupts the thread
								break;
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}

			}
		});
		// 啟動記憶體檢查
		MemoreThread.start();
        AppLog.log("home onCreate cp1 ");

		_PowerCR = new PowerChangedReceiver();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(_PowerCR, intentFilter);
		_PowerCR.setonPowerStatus(new PowerChangedReceiver.onPowerStatus() {
			@Override
			public void onPowerStatus(boolean bIsScreanOn) {
				AppLog.log("Home.onPowerStatus bIsScreanOn="+bIsScreanOn+";HomeManager._af._isOnPause="+ HomeManager.lockState.onPause+";isApplicationInForeground="+Home.isApplicationInForeground(context));
				if( bIsScreanOn ) {
					// A screen-on while the activity is not resumed clears isInForeground, so
					// foreground state is re-evaluated.
					if (Home.activityResumed == false) {
						Home.isInForeground = false; // force to reset
					}

					if (AppConfig.moveToBackEnabled && mbIsPowerOnNeedMoveTaskToBack && SettingStore.autoGo2Foreground) {
						if ( isScreenOn2() ) {
							// The flag is cleared before posting, so the task is moved to the back
							// at most once per launch that asked for it. A delay of 0 runs the
							// task on the next main-loop pass.
							mbIsPowerOnNeedMoveTaskToBack = false;
							int nDelayTime = 0;
							AppLog.log("Home.onPowerStatus.moveTaskToBack start postDelayed nDelayTime="+nDelayTime);
							mainHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									AppLog.log("Home.onPowerStatus.moveTaskToBack start  isScreenOn()"+ isScreenOn2());
									((Home)context).moveTaskToBack(true);
                                    if (AppConfig.verboseLogging) {
                                        Calendar calendar = Calendar.getInstance(Locale.getDefault());
                                        String strN = ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
                                        Toast.makeText(Home.this, "Home.onPowerStatus moveTaskToBack:" + strN, Toast.LENGTH_LONG).show();
                                        if (AppConfig.debugToast) {
                                            FloatWindow floatWindow = FloatWindowManager.floatWindow;
                                            if (floatWindow != null) {
                                                floatWindow.setTitleText("Home.onPowerStatus:" + strN);
                                            }
                                        }
                                    }
								}
							}, nDelayTime);
						}
					}
				}
			}
		});

        mNotifycationBroadcastReceiver = new NotifycationBroadcastReceiver();
        IntentFilter intentFilterNB = new IntentFilter("com.Notifycation_ok");
        intentFilterNB.addAction("com.Notifycation_cancel");
        intentFilterNB.addAction("com.Notifycation_checkbox");
        registerReceiver(mNotifycationBroadcastReceiver, intentFilterNB);
        // The action and extras follow the sender's names as they stand. Each
        // "com.Notifycation_checkbox" broadcast flips the stored auto-foreground setting. Each
        // "com.Notifycation_ex" broadcast flips bWaitExit.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLog.log("Home.onNotifycationBroadcastReceiverChk");
                // equals is called directly on the "data" extra, so senders must always include
                // it.
                String T_Show = intent.getStringExtra("data");

                AppLog.log("Home.onNotifycationBroadcastReceiverChk :" + T_Show);
                if (T_Show.equals("com.Notifycation_checkbox")) {
                    mnTryCnt = 2;
                    SettingStore.setAutoGo2Foreground(!SettingStore.autoGo2Foreground);
                    setNotifyBackground(true);
                }
                else if(T_Show.equals("com.Notifycation_ex"))
                {
                    bWaitExit =  !bWaitExit;
                    setNotifyBackground(true);
                }
            }
        };
        IntentFilter filter = new IntentFilter("android.intent.NotifycationReceiver");
        this.registerReceiver(networkReceiver, filter);

        // registerActivityLifecycleCallbacks exists only from API 14 onward.
        if (Build.VERSION.SDK_INT >= 14 ) {
            lifecycleCallbacks = new LifecycleCallbacks();
            ((Home)context).getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        checkOtgSetting();

		// READ_PHONE_STATE is requested with request code 1 only on API 28 and above, and only
		// when the config asks for it.
		if ( AppConfig.readPhoneStateNeeded && Build.VERSION.SDK_INT >= 28) {
			if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
			}
		}

		AppLog.log("home onCreate down ");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (AppConfig.verboseLogging) Log.i("home", "home App onDestroy");
		// With no context the method returns before any cleanup, leaving the receivers registered
		// and the memory thread running.
		if (context == null) {
			if (AppConfig.verboseLogging) Log.e("home", "home onDestroy mContext=null");
			return;
		}
        // HomeManager is shut down first, before the players, the thread and the receivers are
        // released.
        homeManager.shutdown();

        brightnessTracker.setAutoBrightness();

        if (null != fileProcessor) {
            fileProcessor.releasePlayer();
            fileProcessor = null;
        }

        cancelWakeLockTimeout();
		// The interrupt is what ends the 3-second memory loop.
		if (MemoreThread.isAlive()) {
			MemoreThread.interrupt();
		}

        // Each receiver registered in onCreate is unregistered here. The null checks cover an
        // onCreate that stopped before registering them.
        if (_PowerCR != null) {
            context.unregisterReceiver(_PowerCR);
        }
        if (mNotifycationBroadcastReceiver != null) {
            context.unregisterReceiver(mNotifycationBroadcastReceiver);
        }
        if (networkReceiver != null)
        {
            context.unregisterReceiver(networkReceiver);
        }
        // These shared flags are reset last, after every other cleanup step has finished.
        destroyed = true;
		HomeManager.lockState.active = false;
        PageManager.sIsFirstLaunch = false;
        if ( bleControl!=null)
            bleControl.cancelNoticeCheck();
	}

}
