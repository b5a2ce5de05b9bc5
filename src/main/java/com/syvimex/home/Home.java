package com.syvimex.home;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import app.devlist.DevManagerFragment;
import app.dialog.InfoFragment;
import app.dialog.MsgDialog;
import app.dialog.OtgHelpView;
import app.update.ApkUpdater;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.oha.happydoit.R;
import com.syvimex.Notifaction.NotifycationBroadcastReceiver;
import com.syvimex.OHA.OhaBurnDialog;
import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.WebCtrl.AdminConfigLoader;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.LoadResultListener;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.AppContext;
import com.syvimex.OHA.utility.CacheZipper;
import com.syvimex.OHA.utility.DeviceFoundListener;
import com.syvimex.OHA.utility.DragFloatActionButton;
import com.syvimex.OHA.utility.IpLocator;
import com.syvimex.OHA.utility.LanguageManager;
import com.syvimex.OHA.utility.LinuxUsbMonitor;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.OHA.utility.NotificationActivity;
import com.syvimex.OHA.utility.PermissionUtil;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.SerialDialog;
import com.syvimex.OHA.utility.SoundPlayer;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.osc.othe.ohaAliyunOssCtrl;
import com.syvimex.oha_api.utility.DataLogManager;
import com.syvimex.oha_api.utility.DroidShellCtrl;
import com.syvimex.usermanual.PictureLoadListener;
import com.syvimex.usermanual.SearchPreviewView;
import com.syvimex.usermanual.fra_user_manual_main;
import com.syvimex.webctrl.SearchWebPanel;
import java.io.File;
import android.os.Environment;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import app.dialog.OtgHelpView;

public class Home extends FragmentActivity implements SearchView.OnQueryTextListener {


/**
 * A Runnable that carries a value captured when it is posted. Each constructor sets only its own
 * fields; the others keep 0, null or false.
 */
abstract class PageTask implements Runnable {
	protected int pageIndex = 0;
	protected String text = null;
	ArrayList<String> devices;
	protected boolean flag = false;
	public PageTask(int index){
        this.pageIndex = index;		
	}
	public PageTask(String msg){
        this.text = msg;		
	}
	public PageTask(boolean flag){
        this.flag = flag;		
	}
	public PageTask(ArrayList<String> dev, int index){
		this.devices = dev;
        this.pageIndex = index;
	}
}

public static PowerManager.WakeLock wakeLock = null;
static boolean isInForeground;
static boolean activityResumed;
private DroidShellCtrl shellCtrl;
protected DisplayMetrics displayMetrics;
private RelativeLayout otgHelpLayout;
  IpLocator.IpInfo dataHelper;
private Vibrator vibrator;
HomeLifecycleCallbacks lifecycleCallbacks;
public OHAViewPager viewPager;
private LinearLayout bannerLayout;
private RelativeLayout overlayLayout2;
public float alertOffset;
private RelativeLayout infoLayout;
private RelativeLayout bottomLayout;
private RelativeLayout manualPanel;
ImageView iconImage ;
private ImageView backIcon2;//tab_line
LinearLayout bottomBar;
public int selectedTab;
ImageView tabIcon;
public ValueCallback<Uri[]> fileChooserCallback;
public Uri cameraImageUri;
private int currentPageIndex;
private int screenWidthPx;
private AdminConfigLoader adminConfigLoader;
BroadcastReceiver broadcastReceiver;
private SerialDialog appGenDialog;
HomeOrientationListener orientationListener;
public HomeManager homeManager;
NetworkManager networkManager;
DragFloatActionButton floatActionButton;
DragFloatActionButton floatHomeButton;
DragFloatActionButton floatUiButton;
public boolean isActive = false;
private Semaphore initSemaphore = null;
private Semaphore loadSemaphore = null;
private Semaphore addPageSemaphore = null;
private Semaphore subDevLoadSemaphore = null;
ApkUpdater bleControl = null;
protected SoundPlayer soundPlayer = null;
private boolean firstStart = true;
private LinuxUsbMonitor ohaManager;
private static final int PERMISSION_LOCATION_REQUEST_CODE = 1;
private static final int PERMISSION_PHONE_STATE_REQUEST_CODE = 3;
private OhaBurnDialog burnHelper = null;
/**
 * Runnables posted here run on the UI thread whichever thread posts them.
 */
public  Handler mainHandler = new Handler(Looper.getMainLooper());
private ActionBar actionBar = null;
RelativeLayout searchLayout = null;
ImageView searchIcon = null;
SearchView searchView = null;
ImageView searchBackIcon = null;
ImageView searchClearIcon = null;
ListView searchListView = null;
Context context = this;
private boolean  isCalledByService = false;
int tabCount = 2;
public DevManagerFragment devManagerFragment = null;
private SearchWebPanel searchWebPanel = null;
private SearchPreviewView searchPreviewView = null;
public fra_user_manual_main userManualFragment = null;
private InfoFragment infoFragment = null;
int progressStatus = 0;
List<Fragment> fragments = new ArrayList<>();
public FragmentViewPagerAdapter fragmentAdapter = null;
OtgHelpView devListAdapter = null;
/**
 * The page shown first by initData.
 */
public int currentPage = 1;
/**
 * Field initializers run in declaration order. mainHandler is declared above this line, so it is
 * already set when it is passed here.
 */
BrightnessController callbackHandler = new BrightnessController(this, mainHandler);
OtgAlertManager homeActions = new OtgAlertManager(this);
public SearchSuggestions homePrefs = new SearchSuggestions(context);
	private PowerChangedReceiver powerReceiver = null;
private BatteryChangedReceiver batteryReceiver = null;
private NotifycationBroadcastReceiver notificationReceiver = null;
boolean batteryAlarm = false;
String pendingUrl = "";
int maxProgress = 100;
float textSizeSp = 20.0F;
Thread workerThread = null;
HandlerThread looperThread = null;
boolean threadRunning = false;
FragmentOhaWebCtrl currentWebCtrl = null;
RelativeLayout popupLayout = null;
ImageView popupImage = null;
TextView popupText = null;
Button popupButton = null;
	private AnimationDrawable frameAnim1 = null;
private AnimationDrawable bluetoothAnim = null;
boolean animRunning = false;
boolean popupShown = false;
int popupCount = 0;
boolean isPaused = false;
public RelativeLayout overlayLayout = null;
int homePageEnabled = 0;

  // Retries every 5 seconds until progress reaches 100, then up to 3 more times before checking for an update
  Runnable checkUpdateTask = new Runnable() {
    @Override
    public void run() {
    	AppLog.log("Home _CheckAppUpdate mProgressStatus="+progressStatus);
      if (progressStatus==100){
          if (progressStatus==100 && homePageEnabled < 3) {
        	  homePageEnabled++;
        	  mainHandler.postDelayed(checkUpdateTask, 5 * 1000);
          }else {
          	AppLog.log("Home _CheckAppUpdate start");
          	     boolean inChina= false;
          	  	Resources res = context.getResources();
          	  	Configuration config = res.getConfiguration();
          		boolean btLangIsChinese = config.locale.equals(Locale.CHINA);
          	  	try {
          	        bleControl = new ApkUpdater(Home.this);
      	            // A China locale or the inChina preference selects checkUpdateChina with true;
      	            // every other case uses checkUpdateNotice with false.
      	            if (btLangIsChinese || AppPreferences.inChina){
          	    	 inChina = true;
          	            bleControl.checkUpdateChina(inChina, mainHandler);
      	            }else {
      	                bleControl.checkUpdateNotice(inChina, mainHandler);  
      	            }
    	  	}catch(Exception E){
    	  			E.printStackTrace();
    	  		}
          	  	// Returning here ends the chain, so the update check runs at most once per chain.
          	  	// The log line below is reached only on the reposting paths.
          	  	return;
          }
      }else {
    	  mainHandler.postDelayed(checkUpdateTask, 5 * 1000);
      }
      AppLog.log("Home _CheckAppUpdate return nCheckAppUpdateTime="+homePageEnabled);
    }
  };
NotificationManager notificationManager = null;
int retryLimit = 10;
private int systemUiFlags = 5376;
ApkUpdater updateChecker = null;
     public boolean destroyed = false;
boolean isInitDone = false;
boolean pageSwitched = false;
public List<ImageView> tabIcons = new ArrayList<>();
boolean firstResume = true;
int pageCount = 1;
int lastPageIndex = -1;
public String displayTitle = "";
AlertDialog exitDialog = null;
private boolean autoStart = false;
boolean backPressed = false;
private boolean backPressArmed = false;
boolean finishing = false;
boolean mbIsLoadingFlagged = false;
boolean mbIsAddPageDone = false;
Runnable wakeLockTimeoutTask = new Runnable() {
	@Override
	public void run() {
		AppLog.log("Home._timeOutacquireWakeLockFun()");
		scheduleWakeLockRefresh();
	}
};
boolean wakeLockHeld = false;
boolean screenOn = true;
boolean usbAttached = false;
boolean otgShown = false;
AlertDialog permissionDialog = null;
boolean permissionAsked = false;
/**
 * Releases the waiter on the sub-device load semaphore; this does nothing while the field is null.
 */
Runnable subDevTimeoutTask = new Runnable() {
	@Override
	public void run() {
		if (subDevLoadSemaphore != null) {
			if (AppConfig.verboseLogging) Log.d("TENS", "HOME : mohaSubDevLoadSemaphore release(_timeOutRSubDevLoadPage)");
			subDevLoadSemaphore.release();
		}
	}
};
/**
 * Dismisses the progress popup and then releases the load waiter, so the UI is not left showing
 * progress.
 */
Runnable loadTimeoutTask = new Runnable() {
  @Override
  public void run() {
      if (loadSemaphore != null) {
        PopupUtil.dismissProgress();
        AppLog.log("HOME : mohaLoadSemaphore release(_timeOutR)");
          loadSemaphore.release();
      }
  }
};
         
/**
 * Same as above for the add-page semaphore.
 */
Runnable addPageTimeout = new Runnable() {
      @Override
      public void run() {
          if (addPageSemaphore != null) {
          	PopupUtil.dismissProgress();
              if (AppConfig.verboseLogging) Log.d("TENS", "Home.AddNewWebPage._timeOutRAddPage : mohaAddProoMassSemaphore.release ");
              addPageSemaphore.release();
          }
      }
  };
    Runnable hideAnimTask = new Runnable() {
		@Override
		public void run() {
			  if (bannerLayout!=null){
				  
			      AlphaAnimation alphaAnimation=new AlphaAnimation(1.0F, 0.0F);
			      alphaAnimation.setDuration(1000L);
			      bannerLayout.startAnimation(alphaAnimation);
			      // Set to GONE at the moment the 1 s fade starts, not after it ends.
			      bannerLayout.setVisibility(View.GONE);
			    }
		}
	};
	Runnable showBannerTask = new Runnable() {
		@Override
		public void run() {
			if (bannerLayout!=null){
				AlphaAnimation alphaAnimation=new AlphaAnimation(0.0F, 1.0F);
				alphaAnimation.setDuration(1000L);
				bannerLayout.startAnimation(alphaAnimation);
				bannerLayout.setVisibility(View.VISIBLE);
			}
		}
	};
public String searchText = "";
public int displayMode = 1;

private void initViews() {
	(floatActionButton = (DragFloatActionButton) findViewById(R.id.btFloatActionButton)).setAlpha(0.7F);
	floatActionButton.bringToFront();
	floatActionButton.setClickable(true);
	floatActionButton.setOnAction(new DragFloatActionButton.OnActionUpListener() {
		@Override
		public void onActionUp() {
			// The device panel is opened first. The animation flag is set before the animation is
			// stopped and the static icon is restored.
			startBtScan(true);
			AppLog.log("mbtFloatActionButton.onActionUp");
			if (bluetoothAnim != null) {
				SettingsStore.setClickBlueBtnOnce(true);
				bluetoothAnim.stop();
				floatActionButton.setImageResource(R.drawable.bluetooth_btn);
			}
		}
	});
	(floatHomeButton = (DragFloatActionButton) findViewById(R.id.btFloatHomeButton)).setAlpha(0.7F);
	floatHomeButton.bringToFront();
	floatHomeButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AppLog.log("mbtFloatHomeButton.OnClickListener");
		}
	});
	floatHomeButton.setOnAction(new DragFloatActionButton.OnActionUpListener() {
		@Override
		public void onActionUp() {
			AppLog.log("mbtFloatHomeButton.onActionUp cp0");
			onHomeButtonClick();
			AppLog.log("mbtFloatHomeButton.onActionUp cp1");
		}
	});
	(floatUiButton = (DragFloatActionButton) findViewById(R.id.btFloatUIButton)).setAlpha(0.7F);
	floatUiButton.bringToFront();
	floatUiButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AppLog.log("mbtFloatUIButton.OnClickListener");
		}
	});
	floatUiButton.setOnAction(new DragFloatActionButton.OnActionUpListener() {
		@Override
		public void onActionUp() {
			int size = fragments.size();
			if (size > 0 && fragments.get(size - 1) != null) {
				// restore the UI of every web page
				for (int i = 0; i < size; i++) {
					// The match is on the exact class name, so subclasses of FragmentOhaWebCtrl
					// are not restored.
					if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
						currentWebCtrl = (FragmentOhaWebCtrl) fragments.get(i);
						// With both flags set, a failing restoreUi is logged and the remaining
						// pages are still restored. Otherwise the exception escapes, and UI mode
						// is never left.
						if (AppConfig.btModeEnabled && AppConfig.safeUiRestore) {
							try {
								currentWebCtrl.restoreUi();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							currentWebCtrl.restoreUi();
						}
					}
				}
			}
			// Leaves UI mode and hides this button once every web page has been restored.
			setPageVisible(false, 0);
			floatUiButton.setVisibility(View.GONE);
			AppLog.log("mbtFloatUIButton.onActionUp");
		}
	});
	if (AppConfig.showOhaUi && AppConfig.floatHomeButtonEnabled) {
		floatHomeButton.setVisibility(View.VISIBLE);
	}
	backIcon2 = (ImageView) findViewById(R.id.id_tab_line_iv);
	viewPager = (OHAViewPager) findViewById(R.id.id_page_vp);
	bannerLayout = (LinearLayout) findViewById(R.id.id_switch_tab_ll);
	overlayLayout2 = (RelativeLayout) findViewById(R.id.home_top_tab);
	(infoLayout = (RelativeLayout) findViewById(R.id.rlinfo)).setVisibility(View.INVISIBLE);
	(bottomLayout = (RelativeLayout) findViewById(R.id.rlwebDisplay_content)).setVisibility(View.INVISIBLE);
	(manualPanel = (RelativeLayout) findViewById(R.id.rlSearchListDisplay_content)).setVisibility(View.INVISIBLE);
	otgHelpLayout = (RelativeLayout) findViewById(R.id.rlOtgHelp);
	(overlayLayout = (RelativeLayout) findViewById(R.id.rlTempWebView)).setVerticalGravity(4);
	setHintVisible(true);
	initButtons();
	// Posted so that loadHomePage runs in a later main-loop message rather than inside initViews.
	// Its exceptions are logged and swallowed.
	mainHandler.post(new Runnable() {
		@Override
		public void run() {
			try {
				refreshBlueButton();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});
	setServiceEnabled(true);
	ProgressBar bar = (ProgressBar) findViewById(R.id.progressbar_Horizontal);
}

/**
 * Matches on the fragment's own pageIndex field, not on its position in fragments. Returns null
 * when nothing matches.
 */
FragmentOhaWebCtrl findCurrentWebCtrl() {
	int size = fragments.size();
	for (int i = 0; i < size; i++) {
		if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")
				&& currentPageIndex == ((FragmentOhaWebCtrl) fragments.get(i)).pageId) {
			return (FragmentOhaWebCtrl) fragments.get(i);
		}
	}
	return null;
}

/**
 * Unlike findCurrentWebCtrl, this matches on list position: the fragment at currentPageIndex must
 * be a fraHome_Pro.
 */
private fraHome_Pro getCurrentProFragment() {
	int size = fragments.size();
	for (int i = 0; i < size; i++) {
		if (fragments.get(i).getClass().getName().equals("com.syvimex.home.fraHome_Pro") && currentPageIndex == i) {
			return (fraHome_Pro) fragments.get(i);
		}
	}
	return null;
}

/**
 * Returns the first web page whose deviceIndex equals the manager's active device, or null if
 * there is none.
 */
final FragmentOhaWebCtrl findActiveWebCtrl() {
	int size = fragments.size();
	for (int i = 0; i < size; i++) {
		if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")
				&& homeManager.activeDeviceIndex == ((FragmentOhaWebCtrl) fragments.get(i)).deviceIndex) {
			return (FragmentOhaWebCtrl) fragments.get(i);
		}
	}
	return null;
}

/**
 * Returns true if a foreground-importance process lists this package. It also returns true as soon
 * as any non-foreground process is seen while the static isInForeground flag is set. An empty
 * process list gives false.
 */
public static boolean isApplicationInForeground(Context context) {
	  ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
  AppLog.log("isApplicationInForeground size="+procInfos.size());
	  for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
		  for (int i = 0; i<processInfo.pkgList.length; i++){
			   AppLog.log("isApplicationInForeground processInfo.pkgList"+processInfo.pkgList[i]+";"+processInfo.importance);
		  }
		if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
		  for (String activeProcess : processInfo.pkgList) {		
			  AppLog.log("isApplicationInForeground Foreground cp0 :"+activeProcess);
		    if (activeProcess.equals(context.getPackageName())) {
			  AppLog.log("isApplicationInForeground :Foreground cp1 :"+activeProcess);
		      return true;
		    }
		  }
		}else if(isInForeground){
			  AppLog.log("isApplicationInForeground :Foreground cp2 :"+isInForeground);
			return true;
		}
	  }
	  return false;
}

/**
 * Synchronized so that two init calls cannot interleave. Fragments are created first, the pager is
 * cleared, the list is rebuilt, and only then is a page switched.
 */
private synchronized void initData(){
	homeManager.setDataReady(false);
	AppLog.log("Home.initData()done");
	homeManager.setWebCommandListener(new HomeManager.WebCommandListener() {			
		@Override
		public void runJavaCmd5(final boolean ena, final String url, final String tabName, final String[] headers) {	
		    try{
		    	AppLog.log("Home.HomerunJavaCmd() start");
		    	runJavaCmd4(ena, url, tabName, headers);
		    	return;
		    }catch (Exception e){
		    	e.printStackTrace();
		    	// The exception is logged and rethrown to the caller. This rethrow compiles only
		    	// because runJavaCmd4 declares no checked exception.
		    	throw e;
		    }
		}		
	});
	homeManager.setListener(new PageManager.PageListener() {
		
		@Override
		public void onPageAdded() {
			// In map mode, page changes do not refresh the device manager.
			if (!AppConfig.mapModeEnabled) 
				onDevManagerRefresh();
		}
		
		@Override
		public void onDataChanged() {
			if (!AppConfig.mapModeEnabled) 
				onDevManagerRefresh();
		}
	});


	AppLog.log("Home.initData() cp1");
	if(AppConfig.btModeEnabled){
        if (AppConfig.autoCheckUpdate){
        initLoadingView();
        }
        if (AppConfig.showOhaUi){
		 initUserManual();
		}
	     setServiceEnabled(false);
		 hideButtonsForMode();
	}else{
        if (AppConfig.autoCheckUpdate){
        initLoadingView();
        }
        if (AppConfig.showOhaUi){
		 initUserManual();		
		}
		// Outside bt mode, the initial fragment is created only when a tab index has been stored
		// (not -1).
		if (AppPreferences.tabOmassProIndex != -1) {
			AppLog.log("Home.initData() cp mHome.AddNewWebPage");
			 homeManager.initFragment(this);
		}
	}
	// The page list (oMass page and the stored device pages) is built once the listeners and
	// the oMass Pro fragment exist, so the pager below gets its pages.
	homeManager.reloadPages();
	AppLog.log("Home.initData() cp2");
	initInfoList();
	initWebCtrl();
	initManualHelper();
	initScanPanel();
	// Old views are dropped before the fragment list is rebuilt, so no stale page stays attached.
	viewPager.removeAllViews();

	resetFragments();

	if (AppConfig.mapModeEnabled) 
		refreshFragList(false);
	else
		refreshFragList(true);
	AppLog.log("Home.initData() SwitchPage cp0 notifyDataSetChanged before :"+homeManager.checkRunningDevice(false));
	// In map mode the switch waits 1000 ms and is skipped entirely if a device is already running.
	if (AppConfig.mapModeEnabled) 
		mainHandler.postDelayed(new Runnable(){@Override public void run(){
			AppLog.log("Home.initData() SwitchPage cp1 notifyDataSetChanged before :"+homeManager.checkRunningDevice(false));
			if (!homeManager.checkRunningDevice(false))
				switchPage(currentPage);}}, 1000);
	else
	    switchPage(currentPage);
	AppLog.log("Home.initData() cp3");
	
	mainHandler.post(new Runnable() {
		@Override
		public void run() {
			checkUsbHost(true, false);
		}
	});
	
	// This is set before the posted USB check and any delayed switch have actually run.
	isInitDone = true;
	if (AppConfig.verboseLogging) Log.i("_context null", "home.init().end");
}

private void openLocationSettings() {
    // The result comes back with request code 2.
    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2);
}

/**
 * The tab indicator width is the screen width divided by tabCount. For example, 1080 px across 2
 * tabs gives 540 px. A tabCount of 0 or less uses the full width.
 */
private void resizeTabLine(){
	DisplayMetrics dm = new DisplayMetrics();    
	getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);    
	int screenWidth = dm.widthPixels;
	screenWidthPx = screenWidth;
	
	RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) backIcon2.getLayoutParams();
	if (tabCount > 0) {laParams.width  = screenWidth/tabCount ;}
	else {
		laParams.width  = screenWidth ;
	}
	laParams.height = 0;
	backIcon2.setLayoutParams(laParams);
	setTabsValue();
}

private void showStopConfirm(final String id, final String pageTitle) {
   // With showEndMessage off, no dialog is shown and no stop command is ever sent.
   if (!AppPreferences.showEndMessage) return;
      SerialDialog.SerialListener listener = new SerialDialog.SerialListener() {
		@Override
		public void onResult(boolean yes, String result) {
			// The stop command is sent only on confirmation with non-empty entered text.
			if (yes && !result.equals("")){
			     homeManager.sendStopCommand(id, result);
			}
		}
   };
	SerialDialog dialog = new SerialDialog(context, (View)viewPager.getParent(),context.getString(R.string.stop_msg_title),
			context.getString(R.string.stop_msg)+ " "+ pageTitle);
  dialog.showEditDialog(listener);
}

private int moveToNewPage(PageManager.PageInfo pageItem, boolean fromInfo) {
	try {
		createWebCtrl(pageItem, true, true);
		AppLog.log("Home.moveToNewPage() .notifyDataSetChanged()");
		relayToManager("A_EVEN", "Home.moveToNewPage  mFragmentAdapter.notifyDataSetChanged()", true);
		fragmentAdapter.notifyDataSetChanged();
	} catch (Exception e) {
		e.printStackTrace();
		Log.d("TENS", "moveToNewPage error=" + e.toString());
		// After a failure this falls through: newPageIndex is still fragments.size() - 1, and the
		// later switch overrides this one.
		switchPage(0);
	}
	int newPageIndex = fragments.size() - 1;
	AppLog.log("Home.moveToNewPage() .cp1 nNewPgeIdnex=" + newPageIndex);
	if (AppConfig.mapModeEnabled && !AppConfig.keepPageListInMapMode) {
		AppLog.log("Home.moveToNewPage() .cp1.1 nNewPgeIdnex=" + newPageIndex);
		refreshFragList(false);
	} else {
		refreshFragList(true);
	}
	AppLog.log("Home.moveToNewPage() .cp2 nNewPgeIdnex=" + newPageIndex);
	if (AppConfig.groupedPagesEnabled) {
		if (fromInfo) {
			devManagerFragment.refreshPages();
		} else {
			fragmentAdapter.updateMapData(newPageIndex);
		}
		// switch once the adapter has placed the new page
		mainHandler.postDelayed(new PageTask(newPageIndex) {
			@Override
			public void run() {
				AppLog.log("Home.moveToNewPage() .cp3 nNewPgeIdnex=" + pageIndex);
				// The page index is shifted down by 2 for the group lookup and back up by 2
				// afterwards. For example, newPageIndex 5 looks up group position 3; if that
				// returns 1, the pager switches to page 3.
				int groupPosition = fragmentAdapter.getMapIndex(pageIndex - 2);
				AppLog.log("Home.moveToNewPage() .cp4 nNewPgeIdnex=" + groupPosition);
				int targetPage = groupPosition + 2;
				AppLog.log("Home.moveToNewPage() .cp5 nNewPgeIdnex=" + targetPage);
				switchPage(targetPage);
			}
		}, 1000L);
	} else {
		switchPage(newPageIndex);
	}
	// Hidden on both paths, even before the delayed grouped switch has run.
	setProgressVisibility(View.GONE);
	return newPageIndex;
}

private void setProgressVisibility(int visibility) {
	ProgressBar bar = (ProgressBar) findViewById(R.id.progressbar_Horizontal);
	if (bar != null) {
		bar.setVisibility(visibility);
	}
}

     // Shows a retry/cancel dialog on the main thread and blocks until the user answers; returns true for retry
     private boolean loadPageAgain(int _nOhaIndex, String _sfSoftwareUrl ,String Caller){
        homeManager.logEvent("A_EX",Caller+";LoadPageAgain url=" +_sfSoftwareUrl ,true);
        homeManager.logEvent("A_EX","LoadPageAgain PageList=" +homeManager.pageProvider.GetPageTable(),false );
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
        AppLog.info("LoadPageAgain PageList=" +homeManager.pageProvider.GetPageTable());
        // This method must run off the main thread. The acquire below would otherwise block the
        // very thread that has to show this dialog and run its buttons.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {


                Context context=Home.this.context;
                exitDialog = new AlertDialog.Builder(context)
                        .setIcon(com.oha.happydoit.R.drawable.error)
                        .setTitle(context.getString(com.oha.happydoit.R.string.LoadPageFail))
                        .setMessage(context.getString(com.oha.happydoit.R.string.LoadPageFail_Msg))
                        .setNegativeButton(context.getString(com.oha.happydoit.R.string.Retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                   // Retry is the negative button. It stores true before
                                   // releasing, so the waiting caller reads the answer only after
                                   // it has been set.
                                   backPressed=true;
                                   initSemaphore.release();
                            }
                        })
                        .setPositiveButton(context.getString(com.oha.happydoit.R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              // Cancel is the positive button and stores false.
                              backPressed=false;
                              initSemaphore.release();
                            }
                        })
                        .create();
                // context is this Home, so the cast holds. No dialog is shown while the screen is
                // finishing.
                if(!((Home) context).isFinishing()) {
                    exitDialog.show();
                }
            }
        });
        try {
            Home.this.initSemaphore.acquire(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return backPressed;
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
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(icon);
        builder.setDefaults(8);
        builder.setVibrate(new long[]{0});
        builder.setSound(null);
        builder.setCustomContentView(contentView);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        builder.setCustomBigContentView(contentView);
        builder.setContent(contentView);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        Intent notifyIntent =new Intent (this, Home. class);
        // ACTION_MAIN with CATEGORY_LAUNCHER makes the tap intent match the one the launcher uses.
        notifyIntent.setAction(Intent. ACTION_MAIN );
        notifyIntent.addCategory(Intent. CATEGORY_LAUNCHER );
        int piFlags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, piFlags);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                        notifyIntent , PendingIntent.FLAG_UPDATE_CURRENT | piFlags) ;

        builder.setContentIntent(pendingIntent);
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
        manager.notify(101, builder.build());
        if(AppConfig.verboseLogging)
        Log.d("TENS", "Start foreground service. end ");
    }

 /**
  * Builds the web control for one page and wires all of its callbacks. Only when isHome is true is
  * it appended to fragments; otherwise the caller holds the only reference.
  */
 /**
  * Progress of a page load: kept for the update check, passed to the manual and the device list.
  */
 public void setWebProgress(int _nOhaID, int _nProgress) {
                 if(AppConfig.verboseLogging)
                Log.d("TENS", "HOME : onProgressChanged _nOhaID=" + _nOhaID + ";" + "_nProgress=" + _nProgress);
                progressStatus = _nProgress;
                if(userManualFragment!=null)
                    userManualFragment.onControlProgressChanged(_nOhaID,_nProgress);
                if(devManagerFragment!=null)
                    devManagerFragment.updateItem(_nOhaID, _nProgress);
 }

 private FragmentOhaWebCtrl createWebCtrl(PageManager.PageInfo page_info, boolean onAddPage, boolean isHome){

        FragmentOhaWebCtrl _fragment = FragmentOhaWebCtrl.newInstance(Home.this,page_info, onAddPage);
        _fragment.setWebEventHandler(new FragmentOhaWebCtrl.PageCallback2() {
            @Override
            public void onLoadUrl(String message) {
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
                    homeManager.pageProvider.OHA_CMDW(_nOhaID,data);
                }catch(Exception e) {
                    e.printStackTrace();
                    Log.e("Home", "Home.OHA_CMD::"+data+";Exception:"+e.toString());
                }
            }
            public String buildCommand(int _OhaID, byte _btPri, byte _btCmd, int _btPayload){
                return homeManager.pageProvider.OHA_CMDR(_OhaID, _btPri, _btCmd, _btPayload);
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
                setWebProgress(_nOhaID, _nProgress);
            }

            @Override
            public void onWebFinish(String url)
            {
            }

            @Override
            public void onClose(int _nOhaIndex) {

                AppLog.info("Home onUpdateWebPag nOhaIndex=" + _nOhaIndex);

                String strModelName  = homeManager.getModelName(_nOhaIndex);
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
                            AppLog.info("\nHome.after onUpdateWebPage fraMainList.mListDeviceInfo_" + i + ";" + "title=" + homeManager.allPages.get(i).title + ";subtitle=" + homeManager.allPages.get(i).subtitle + ";" +"strSoftwareUrl="+homeManager.allPages.get(i).strSoftwareUrl);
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
                        devManagerFragment.updatePage(_DeviceInfoTemp.ohaListIndex, _DeviceInfoTemp.modelName, _DeviceInfoTemp.strSoftwareUrl,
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
                            devManagerFragment.updatePage(_DeviceInfoTemp.ohaListIndex, _DeviceInfoTemp.modelName, _DeviceInfoTemp.strSoftwareUrl,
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
                        devManagerFragment.updatePage(_DeviceInfoTemp.ohaListIndex, _DeviceInfoTemp.modelName, _DeviceInfoTemp.strSoftwareUrl,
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
                        List<Fragment> _frags;
                        synchronized (Home.this) {
                            _frags = new ArrayList<>(fragments);
                        }
                        int _size = _frags.size();
                        for (int i = 0; i < _size; i++) {
                            // The match is on the exact class name, so subclasses of
                            // FragmentOhaWebCtrl are skipped.
                            String msBuf_Class= _frags.get(i).getClass().getName().toString();

                            if (msBuf_Class.equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                                FragmentOhaWebCtrl _WebCtrl = (FragmentOhaWebCtrl) _frags.get(i);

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
                                                homeManager.pageProvider.LoadPageByApp(mnOhaID);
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
                        homeManager.pageProvider.runPolling(_mbIsWebFinish);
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
                     burnHelper.setDeviceIo(Home.this.homeManager.pageProvider.getOhaBurnIntf());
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
                            performTargetPage(homeManager.mnCurrentPageIndex,true,burnHelper.modelName,homeManager.pageUrl,homeManager.lastOhaIndex);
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
        if(permissionDialog == null){
            permissionDialog = new AlertDialog.Builder(context)
                    .setIcon(com.oha.happydoit.R.drawable.logo)
                    .setTitle(context.getString(com.oha.happydoit.R.string.app_name))
                    .setMessage(context.getString(com.oha.happydoit.R.string.ble_Location_msg))
                    .setNegativeButton(context.getString(com.oha.happydoit.R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openLocationSettings();
                            Home.this.permissionDialog.dismiss();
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
        if(permissionDialog != null) {
            if(!permissionDialog.isShowing())
                permissionDialog.show();
        }
    }

	private void webSearch(String query) {
		searchView.clearFocus();
		AppLog.log("webSearch :" + query);
		if (query.indexOf("@R") != 0 && query.indexOf("@X") != 0 && query.indexOf("@L") != 0) {
			if (searchText.indexOf("@oha_url_test") == 0) {
				if (SettingsStore.testUrlApp) {
					SettingsStore.setTestUrlApp(false);
				} else {
					SettingsStore.setTestUrlApp(true);
				}
				applyTestMode("@oha_url_test");
				homeManager.reloadPages();
				return;
			}
			if (searchText.indexOf("@adm:") == 0) {
				runAdminCommand(searchText);
				return;
			}
			if (searchText.indexOf("@ohait_") == 0) {
				String timeoutText = searchText.replace("@ohait_", "");
				// "@ohait_" with nothing after it is not consumed and falls through to URL
				// handling.
				if (timeoutText.length() > 0) {
					try {
						ProViewPluginService.pollIntervalMs = Integer.parseInt(timeoutText);
						// Integer division, so 1500 ms shows as "1sec".
						searchText = ProViewPluginService.pollIntervalMs / 1000 + "sec";
						searchView.setQuery(searchText, false);
					} catch (NumberFormatException e) {
						System.out.println("Could not parse " + e);
					}
					return;
				}
			}
			// Short-circuit: handleAmpersandUrl runs only for OHA page URLs. It returns false when
			// the current "&" page took the text, and the search then ends here.
			if (FragmentOhaWebCtrl.isOhaPageUrl(searchText) && !handleAmpersandUrl("")) {
				clearSearchFocus();
				searchListView.setVisibility(View.INVISIBLE);
				return;
			}
			try {
				if (searchText.contains("www") && searchText.indexOf("http") == -1 && searchText.indexOf("oha") != 0) {
					searchText = "http://" + searchText;
				}
				// throws when the text is not a URL, which turns it into a search engine query
				new URL(searchText);
				if (hasPluginPage()) {
					sendHomeUrl("");
				} else {
					viewPager.setCurrentItem(1);
					userManualFragment.selectSearchItem("http");
				}
				searchText = "";
				searchView.setQuery("", false);
				clearSearchFocus();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				String engineName = getString(com.oha.happydoit.R.string.google_search);
				String baiduName = getString(com.oha.happydoit.R.string.baidu_search);
				Configuration configuration = context.getResources().getConfiguration();
				boolean isBaidu = query.equals(baiduName);
				String searchUrl = "http://www.baidu.com/s?wd=";
				if (isBaidu) {
					engineName = baiduName;
				} else if (query.equals(engineName)
						|| !configuration.locale.equals(Locale.CHINA) && !AppPreferences.inChina) {
					searchUrl = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=";
				} else {
					engineName = getString(com.oha.happydoit.R.string.baidu_search);
				}
				// In web page mode the search URL is used; otherwise only the engine label is
				// passed on.
				if (hasPluginPage()) {
					sendHomeUrl(searchUrl);
				} else {
					viewPager.setCurrentItem(1);
					userManualFragment.selectSearchItem(engineName);
				}
				searchText = "";
				searchView.setQuery("", false);
				clearSearchFocus();
			}
			return;
		}
		// Drops only the "@", so "@R5" stores "R5".
		OhaOptions.commandTag = query.substring(1);
		homeManager.pageProvider.commandTag = query.substring(1);
		AppLog.log("webSearch cp1:" + homeManager.pageProvider.commandTag);
		searchText = "";
		searchView.setQuery("", false);
	}

	/**
	 * Two passes look for the page matching the saved tag, dir and URL: strict matching first,
	 * loose matching only if the strict pass found nothing. The pageId of the last match wins.
	 * Returns true only when switchPage is false and the current page is a match. With switchPage
	 * true it always returns false, even when a switch is posted.
	 */
	public boolean checkCurPagePlugIn(boolean switchPage) {
		int nPluginPageCount = fragments.size();
		int pluginindex = -1;
		for (int i = 0; i < nPluginPageCount; i++) {
			// Compares the exact class name, so a subclass of FragmentOhaWebCtrl does not count as
			// a web page here.
			if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
				FragmentOhaWebCtrl baseFragment = (FragmentOhaWebCtrl) fragments.get(i);
				String softUrl = baseFragment.softUrl;
				String configUrl = baseFragment.configUrl;
				String pageKey = baseFragment.pageKey;
				PageManager manager = homeManager;
				if (PageManager.matchesPageStrict(softUrl, configUrl, pageKey, manager.pageTag, manager.pageDir, manager.pageUrl, false)) {
					pluginindex = ((FragmentOhaWebCtrl) fragments.get(i)).pageId;
					if (currentPageIndex == ((FragmentOhaWebCtrl) fragments.get(i)).pageId && !switchPage) {
						return true;
					}
				}
			}
		}
		if (pluginindex == -1) {
			for (int i = 0; i < nPluginPageCount; i++) {
				if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
					FragmentOhaWebCtrl baseFragment = (FragmentOhaWebCtrl) fragments.get(i);
					String softUrl = baseFragment.softUrl;
					String configUrl = baseFragment.configUrl;
					String pageKey = baseFragment.pageKey;
					PageManager manager = homeManager;
					if (PageManager.matchesPage(softUrl, configUrl, pageKey, manager.pageTag, manager.pageDir, manager.pageUrl)) {
						pluginindex = ((FragmentOhaWebCtrl) fragments.get(i)).pageId;
						if (currentPageIndex == ((FragmentOhaWebCtrl) fragments.get(i)).pageId && !switchPage) {
							return true;
						}
					}
				}
			}
		}
		if (switchPage && pluginindex != -1) {
			mainHandler.post(new PageTask(pluginindex) {
				@Override
				public void run() {
					// Read when this task runs, not when it was posted, so it is the page shown
					// just before the switch.
					int nRestorePagePos = Home.this.currentPageIndex;
					AppLog.log("Home.ChkIsCurPageWasPlugInDev currentIndex cp0=" + Home.this.currentPageIndex);
					if (AppConfig.verboseLogging) {
						Toast.makeText(Home.this.context, "ChkIsCurPageWasPlugInDev start page:" + pageIndex, Toast.LENGTH_SHORT).show();
					}
					Home.this.switchPage(pageIndex);
					if (AppConfig.verboseLogging) {
						Toast.makeText(Home.this.context,
								"ChkIsCurPageWasPlugInDev switch done page:" + pageIndex + ";return to page:" + nRestorePagePos, Toast.LENGTH_SHORT).show();
					}
					// Posted again so the return to the earlier page runs after the first switch
					// has been handled on the main queue. The matched page is visited briefly and
					// then left.
					Home.this.mainHandler.post(new PageTask(nRestorePagePos) {
						@Override
						public void run() {
							AppLog.log("Home.ChkIsCurPageWasPlugInDev currentIndex cp1=" + pageIndex);
							Home.this.switchPage(pageIndex);
							if (AppConfig.verboseLogging) {
								Toast.makeText(Home.this.context, "ChkIsCurPageWasPlugInDev switch all done page:" + pageIndex, Toast.LENGTH_SHORT)
										.show();
							}
							AppLog.log("Home.ChkIsCurPageWasPlugInDev currentIndex cp2=" + pageIndex);
						}
					});
				}
			});
		}
		return false;
	}

	/**
	 * Returns false for an index past the end or for a page that is not a FragmentOhaWebCtrl.
	 */
	boolean performTargetPage(int mnJobPageIndex, boolean isPostEvent, String sendURL, String softUrl, int nJumpPageIndex) {
		if (mnJobPageIndex >= fragments.size()) {
			return false;
		}
		if (!fragments.get(mnJobPageIndex).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
			return false;
		}
		return ((FragmentOhaWebCtrl) fragments.get(mnJobPageIndex)).performTargetPageComplete(isPostEvent, sendURL, softUrl, nJumpPageIndex);
	}

	public void startAppContext() {
		AppContext.init(mainHandler, context);
	}

	public void setHaveBtDevScan() {
		AppLog.log("Home SetHaveBtDevScan cp1 currentIndex" + currentPageIndex);
		SettingsStore.setShowBlueFloatingBtn(0);
		// The Bluetooth button is shown only while page 1 is current.
		if (currentPageIndex == 1) {
			setBlueFloatButtonVisibility(View.VISIBLE);
		}
	}

	public void BtClickEvent(View view) {
		AppLog.log("Home mbtFloatActionButton.OnClickListener");
	}

	public void onDevManagerClick() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The public transport plugin page, when shown at a valid page, shifts the first
				// plugin page from index 1 to 2. The plugin info of the current tab is recorded
				// before leaving it.
				int firstPluginPage = AppPreferences.omassProOwned && AppPreferences.tabOmassProIndex != -1 ? 2 : 1;
				if (currentPage > firstPluginPage && currentPage < fragments.size()) {
					String softUrl = ((FragmentOhaWebCtrl) fragments.get(currentPage)).softUrl;
					String configUrl = ((FragmentOhaWebCtrl) fragments.get(currentPage)).configUrl;
					String PlugInfo = ((FragmentOhaWebCtrl) fragments.get(currentPage)).pageKey;
					homeManager.updatePluginInfo(PlugInfo, configUrl, softUrl);
				}
				// Last-page mode always returns to the last dev page. Otherwise this toggles: from
				// page 0 it goes to the last dev page, from any other page to 0.
				if (AppConfig.DEV_LAST_PAGE_MODE) {
					if (AppConfig.verboseLogging) {
						Log.d("TENS", "setPageListent : DevManagerClick : mnDevLastPage" + pageCount);
					}
					switchPage(pageCount);
				} else {
					if (currentPageIndex < 1) {
						int targetpos = pageCount;
						if (AppConfig.verboseLogging) {
							Log.d("TENS",
									"setPageListent : DevManagerClick : nPageIndex" + targetpos + ";mnDevLastPage="
									+ pageCount);
						}
						switchPage(targetpos);
						return;
					}
					switchPage(0);
				}
			}
		});
	}

	/**
	 * Posted to the main looper so the views change on the main thread. Hiding also stops the
	 * service unless KEEP_SERVICE_ENABLED is set.
	 */
	void setInfoView(boolean infoEnabled) {
		mainHandler.post(new PageTask(infoEnabled) {
			@Override
			public void run() {
				if (flag) {
					infoFragment.onResume();
					setHintVisible(false);
					infoLayout.setVisibility(View.VISIBLE);
					hideButtonsForMode();
				} else {
					infoLayout.setVisibility(View.INVISIBLE);
					infoFragment.onPause();
					setHintVisible(true);
					AppLog.log("home.SetInfoView cp0");
					if (!AppConfig.useLogoIcon) {
						setServiceEnabled(false);
					}
				}
			}
		});
	}

	boolean isDevManagerNull() {
		return devManagerFragment == null;
	}

	protected void setDevManagerPaused(boolean enabled) {
		if (devManagerFragment != null) {
			devManagerFragment.setSwitchEnabled(true);
		}
	}

	public void refreshDevManager() {
		if (devManagerFragment != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					devManagerFragment.refreshPages();
				}
			});
		}
	}

	void setPagePosition(int targetPageIndex) {
		AppLog.log("setPageListent : SetPagePos : " + targetPageIndex);
		// currentPageIndex is the adapter position of the target page, which can differ from
		// targetPageIndex.
		int pageIndex = currentPageIndex = fragmentAdapter.getMapId(targetPageIndex);
		// The last dev page is remembered only for dev pages: targets at or above DEV_PAGE_START
		// in last-page mode, any nonzero target otherwise. The stored value ends up as
		// targetPageIndex.
		if (AppConfig.DEV_LAST_PAGE_MODE ? targetPageIndex >= AppConfig.DEV_PAGE_START : targetPageIndex != 0) {
			pageCount = pageIndex;
			pageCount = targetPageIndex;
		}
		AppLog.log("setPageListent : SetPagePos : " + targetPageIndex + ";currentIndex=" + currentPageIndex + "mnDevLastPage" + pageCount);
		currentPage = fragmentAdapter.getMapId(targetPageIndex);
		// Single-page mode pins both indices to 0 whatever was found above.
		if (AppConfig.singleCtrlPage && !AppConfig.multiPageEnabled) {
			currentPage = 0;
			currentPageIndex = 0;
		}
		// Tab and toolbar refresh are posted to the main thread. Their exceptions are only logged.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					setTabsValue();
					hideSearch();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		if (currentPageIndex != 1) {
			fra_user_manual_main webPageLayoutRoot = userManualFragment;
			if (webPageLayoutRoot != null) {
				webPageLayoutRoot.cancelFloatingAction();
			}
		}
		// On a matching plugin page a manual brightness stage in progress is reapplied; every
		// other page goes back to automatic brightness.
		if (checkCurPagePlugIn(false)) {
			if (callbackHandler.inAdjust) {
				callbackHandler.setBrightnessLevel(callbackHandler.stage);
			}
		} else {
			callbackHandler.setAutoBrightness();
		}
		if (currentPageIndex == AppConfig.HOME_PAGE_INDEX && AppConfig.bleButtonEnabled) {
			if (AppConfig.BT_BUTTON_USE_SETTING) {
				floatActionButton.setVisibility(SettingsStore.showBlueFloatingBtn);
			} else {
				setBlueFloatButtonVisibility(View.VISIBLE);
			}
		} else {
			setBlueFloatButtonVisibility(View.GONE);
		}
		if (currentPageIndex == AppConfig.HOME_PAGE_INDEX && userManualFragment != null && userManualFragment.isHomePageUrl()) {
			floatHomeButton.setSearchViewAllowed(false);
		} else {
			floatHomeButton.setSearchViewAllowed(true);
			fra_user_manual_main webPageLayoutRoot = userManualFragment;
			if (webPageLayoutRoot != null) {
				webPageLayoutRoot.resetSearchFocus();
			}
		}
	}

	boolean isDevManagerActive() {
		if (devManagerFragment != null) {
			return devManagerFragment.isRunning();
		}
		return false;
	}

	public void onEmptyPageEvent(int _mnTargetPage, int nTabIndex) {}

	/**
	 * Reacquires the lock now. While wakeLockHeld is set, it repeats every 60000 ms (one
	 * minute) through wakeLockTimeoutTask.
	 */
	protected void scheduleWakeLockRefresh() {
		acquireWakeLock();
		if (wakeLockHeld) {
			mainHandler.postDelayed(wakeLockTimeoutTask, 60000L);
		}
	}

	public void onDevManagerRefresh() {
		AppLog.log("Home OnSelect DevManagerRefresh start");
		if (devManagerFragment != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					AppLog.log("Home OnSelect DevManagerRefresh.post start");
					devManagerFragment.refreshList();
				}
			});
		}
	}

	void setupListeners() {
		searchView.setOnQueryTextListener(this);
		searchView.setSubmitButtonEnabled(false);
		// Clearing focus is posted so it runs after the view is laid out and the keyboard does not
		// open at start.
		searchView.post(new Runnable() {
			@Override
			public void run() {
				searchView.clearFocus();
			}
		});
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A position missing from the suggestions list is only logged.
				try {
					String data = homePrefs.suggestions.get(position);
					performSearch(data);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		clearSearchFocus();
	}

	/**
	 * Releases any lock held before, so at most one lock is held through the static field.
	 * Acquired without a timeout, it stays held until released.
	 */
	protected void acquireWakeLock() {
		if (wakeLock != null) {
			releaseWakeLock();
		}
		AppLog.log("Home.acquireWakeLockFun :(App_Settings.mbIsSleepMode=" + AppPreferences.sleepMode);
		String strBrand = Build.MANUFACTURER;
		// Case-sensitive: only these two spellings of the manufacturer skip the lock.
		if (!strBrand.contains("OPPO") && !strBrand.contains("oppo")) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			int LOCK_TYPE;
			// Sleep mode keeps only the CPU awake; otherwise the screen stays on, dimmed.
			if (AppPreferences.sleepMode) {
				AppLog.log("acquireWakeLock:PARTIAL_WAKE_LOCK");
				LOCK_TYPE = PowerManager.PARTIAL_WAKE_LOCK;
			} else {
				AppLog.log("acquireWakeLock:SCREEN_DIM_WAKE_LOCK");
				LOCK_TYPE = PowerManager.SCREEN_DIM_WAKE_LOCK;
			}
			wakeLock = powerManager.newWakeLock(LOCK_TYPE, "OHA:WakeLock");
			wakeLock.acquire();
			return;
		}
		AppLog.log("Home.acquireWakeLock: skip strManufacturer=" + strBrand);
	}

	void setDevManagerVisible(boolean visible) {
		if (devManagerFragment != null) {
			devManagerFragment.setAutoMode(visible);
		}
	}

	/**
	 * With animation enabled, the bar animates only on a real change: it fades when leaving
	 * VISIBLE and slides when leaving INVISIBLE, with no animation from GONE. Without it, the
	 * floating home button is toggled instead.
	 */
	public void setShowActionBar(int visible) {
		AppLog.log("Home.SetShowActionBar=" + visible);
		if (AppConfig.actionBarMode) {
			mainHandler.post(new PageTask(visible) {
				@Override
				public void run() {
					int newVisible = pageIndex;
					int oldVisible = searchLayout.getVisibility();
					if (oldVisible != newVisible) {
						if (oldVisible == View.VISIBLE) {
							PopupUtil.applyAnimation(searchLayout, PopupUtil.AnimationType.Alpha);
							AppLog.log("Home.SetShowHomeIcon View.VISIBLE" + searchLayout.getHeight());
						} else if (oldVisible == View.INVISIBLE) {
							PopupUtil.applyAnimation(searchLayout, PopupUtil.AnimationType.TranslateTB);
							AppLog.log("Home.SetShowHomeIcon View.INVISIBLE");
						}
						searchLayout.setVisibility(newVisible);
					}
					if (newVisible == View.VISIBLE) {
						searchLayout.bringToFront();
					}
				}
			});
		} else {
			setShowHomeIcon(visible);
		}
	}

	/**
	 * The first web page whose ohaPageIndex matches decides the result. -1 never matches, and no
	 * match gives false.
	 */
	boolean isPageLoaded(int _nOhaPageIndex) {
		int nPluginPageCount = fragments.size();
		boolean bIsLoaded = false;
		for (int i = 0; i < nPluginPageCount; i++) {
			if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
				FragmentOhaWebCtrl baseFragment = (FragmentOhaWebCtrl) fragments.get(i);
				int ohaPageIndex = baseFragment.pageId2;
				if (_nOhaPageIndex == ohaPageIndex && ohaPageIndex != -1) {
					return baseFragment.isWebPageFinished();
				}
			}
		}
		return bIsLoaded;
	}

	void setShowDevManager(boolean visible) {
		setDevManagerMode(visible, false);
	}

	/**
	 * Same rules as the action bar. Leaving VISIBLE also hides the button's search view.
	 */
	public void setShowHomeIcon(int visible) {
		mainHandler.post(new PageTask(visible) {
			@Override
			public void run() {
				int newVisible = pageIndex;
				int oldVisible = floatHomeButton.getVisibility();
				if (oldVisible != newVisible) {
					if (oldVisible == View.VISIBLE) {
						PopupUtil.applyAnimation(floatHomeButton, PopupUtil.AnimationType.Alpha);
						AppLog.log("Home.SetShowHomeIcon View.VISIBLE");
						floatHomeButton.setSearchViewVisibility(View.GONE);
					} else if (oldVisible == View.INVISIBLE) {
						AppLog.log("Home.SetShowHomeIcon View.INVISIBLE");
					}
					floatHomeButton.setVisibility(newVisible);
					if (!AppConfig.DEV_LAST_PAGE_MODE) {
						floatHomeButton.setVisibility(newVisible);
					}
				}
				if (newVisible == View.VISIBLE) {
					floatHomeButton.bringToFront();
				}
			}
		});
	}

	/**
	 * Same matching as isPageLoaded, but reports whether the initial load is done.
	 */
	boolean isPagePost(int _nOhaPageIndex) {
		AppLog.log("Home.LoadPage start _nOhaPageIndex=" + _nOhaPageIndex);
		int nPluginPageCount = fragments.size();
		boolean bIsPost = false;
		for (int i = 0; i < nPluginPageCount; i++) {
			if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
				FragmentOhaWebCtrl baseFragment = (FragmentOhaWebCtrl) fragments.get(i);
				int ohaPageIndex = baseFragment.pageId2;
				if (_nOhaPageIndex == ohaPageIndex && ohaPageIndex != -1) {
					bIsPost = baseFragment.isInitLoadDone;
					break;
				}
			}
		}
		AppLog.log(bIsPost ? "Home.LoadPage bIsPost= true" : "Home.LoadPage bIsPost= false");
		return bIsPost;
	}

	void setDevManagerMode(boolean focus, boolean pinVisible) {
		if (devManagerFragment != null) {
			devManagerFragment.setBarVisible(pinVisible);
		}
	}

	public void refreshPageState() {
		int refreshPeriod = SettingsStore.refreshPeriod;
		// A period of 0 falls back to 10.
		int nRefreshPeriod = refreshPeriod == 0 ? 10 : refreshPeriod;
		homeManager.notifyDisplayChange(0, nRefreshPeriod);
		if (infoLayout.getVisibility() == View.VISIBLE) {
			setInfoView(false);
		}
		homeManager.prepareOmassData();
	}

	/**
	 * Returns false only when the current page's key starts with "&" and it was given nURL and
	 * searchText. It returns true when the feature is off or there is no current page.
	 */
	boolean handleAmpersandUrl(String nURL) {
		boolean ampersandSearch = AppConfig.AMPERSAND_SEARCH_ENABLED;
		boolean retval = true;
		if (ampersandSearch) {
			FragmentOhaWebCtrl topCtrl = fragmentAdapter.getCurrentWebCtrl();
			if (topCtrl != null && topCtrl.pageKey.indexOf("&") == 0) {
				topCtrl.loadUrlOnMain(nURL, searchText);
				retval = false;
			}
		}
		return retval;
	}

	/**
	 * Per-page failures are caught, so the remaining pages are still restored.
	 */
	public void clearWebCtrls(boolean closingAll, boolean keepAutoMode) {
		int i = 0;
		if (closingAll) {
			setDevManagerVisible(keepAutoMode);
		} else {
			setDevManagerMode(true, false);
		}
		refreshDevManager();
		overlayLayout.removeAllViews();
		int nPluginPageCount = fragments.size();
		// An empty list, or a null last entry, skips the restore loop.
		if (nPluginPageCount > 0 && fragments.get(nPluginPageCount - 1) != null) {
			for (; i < nPluginPageCount; i++) {
				if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
					FragmentOhaWebCtrl baseFragment = (FragmentOhaWebCtrl) fragments.get(i);
					try {
						baseFragment.restoreWebView();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	void updatePageTitle(int _Index, String mPageTitles) {
		homeManager.updateTitle(_Index, mPageTitles);
		homeManager.refreshTitles();
	}

	/**
	 * From API 23 on, opens the overlay settings for this package. The result returns with
	 * systemUiFlags. When the permission is already granted, the float window is shown. Below
	 * API 23 nothing happens.
	 */
	public void requestOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(context)) {
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + context.getPackageName())), systemUiFlags);
			} else {
				FloatWindowManager.show(getApplicationContext());
			}
		}
	}

    /**
     * Called when a device is plugged in or out. It closes any open dialog first, so no dialog
     * stays up over the new state. Plugged in switches the device list to auto mode. Unplugged
     * shows its bar and closes the OTG dialogs.
     */
    public void onDevPluginChanged(boolean pluggedIn, String devId, String devInfo, int pageIndex) {
        com.syvimex.OHA.log.AppLog.log("home.DevPlugin()");
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        if (pluggedIn) {
            if (devManagerFragment != null) {
                devManagerFragment.setAutoMode(true);
            }
        } else {
            if (devManagerFragment != null) {
                devManagerFragment.setBarVisible(true);
            }
            // The gray dialog is closed here only while the helper reports it busy.
            // dismissDialog() below runs either way.
            if (homeActions.isDialogBusy && homeActions.grayDialog != null && homeActions.grayDialog.isShowing()) {
                homeActions.grayDialog.dismiss();
            }
            homeActions.dismissDialog();
        }
        if (homeActions != null && homeActions.initDialog != null && homeActions.initDialog.isShowing()) {
            homeActions.initDialog.dismissDialog();
        }
        // A non-null animation means the bluetooth button may still be blinking. The field is not
        // cleared here, so this branch runs on every later plug event too.
        if (bluetoothAnim != null) {
            SettingsStore.setClickBlueBtnOnce(true);
            bluetoothAnim.stop();
            floatActionButton.setImageResource(com.oha.happydoit.R.drawable.bluetooth_btn);
        }
        // onBackPressed() is called only when the help view is shown. The panel closes only if
        // that call returns true.
        if (devListAdapter != null && devListAdapter.shown && devListAdapter.onBackPressed()) {
            if (!AppConfig.useLogoIcon) {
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
        // fragments.size(), and devManagerFragment is used without a null check.
        if (pageIndex > 0) {
            com.syvimex.OHA.log.AppLog.log("Home.DevPlugin:nSelId=" + fragmentAdapter.getMapId(pageIndex) + ";nCurPageId=" + currentPage);
            if (AppConfig.mapModeEnabled) {
                if (pageIndex < fragments.size()) {
                    devManagerFragment.updatePageTitle(pageIndex, HomeManager.deviceUuid);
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
        homeManager.setTitleAndSubtitle(index, title, subtitle);
        homeManager.updateDisplay();
    }

    /**
     * Returns true only when the device reports the USB host feature. It returns false at once
     * until the initial terms are agreed or while the check is disabled.
     */
    public boolean checkUsbHost(boolean force, boolean supressDialog) {
        if (!com.syvimex.oha_api.bluetooth.AppPreferences.initialTermsAgreed) {
            return false;
        }
        if (!AppConfig.usbCheckEnabled) {
            return false;
        }
        // After the first launch, with a non-zero OTG status and no dialog suppression, it hides
        // the device manager and skips the feature check.
        if (!supressDialog && !firstStart && com.syvimex.oha_api.bluetooth.AppPreferences.usbOtgStatus != 0) {
            setShowDevManager(false);
            return false;
        } else if (context.getPackageManager().hasSystemFeature("android.hardware.usb.host")) {
            if (!homeManager.hasPage()) {
                homeActions.showInitDialog();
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
                homeManager.omassCtrl.setOmassEnabled(false);
            }
            if (firstStart && com.syvimex.oha_api.bluetooth.AppPreferences.usbOtgStatus != 1 && !homeManager.hasPage()) {
                homeActions.showOtgUnknownDialog(force);
            }
            return true;
        } else {
            setShowDevManager(false);
            if (AppConfig.verboseLogging) {
                Log.d("TENS", "usb host check = nok");
            }
            // isPending keeps at most one OTG warning on screen. Confirm and cancel clear it. It
            // is set right after show() on the same thread, before any button callback can run.
            if (!homeActions.isPending) {
                new app.dialog.MsgDialog(context, false, com.oha.happydoit.R.drawable.otg_warning_red).show(new app.dialog.MsgDialog.MsgDialogListener() {
                    @Override
                    public void onCheckChanged(boolean checked) {
                    }

                    @Override
                    public void onConfirm(boolean checked) {
                        Home.this.homeActions.isPending = false;
                    }

                    @Override
                    public void onCancel3() {
                        Home.this.homeActions.isPending = false;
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
                homeActions.isPending = true;
            }
            return false;
        }
    }

    /**
     * floatUiButton is only ever shown here, never hidden. Posting makes the change run on the main
     * thread whichever thread calls this.
     */
    public void setPageVisible(boolean isHorizontal, int pageIndex) {
        if (viewPager != null) {
            viewPager.setFixBottomView(isHorizontal, pageIndex);
        }
        if (floatUiButton != null && isHorizontal) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Home.this.floatUiButton.setVisibility(View.VISIBLE);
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
                    Home.this.selectedTab = Home.this.bannerLayout.getHeight();
                }
            });
            mainHandler.postDelayed(hideAnimTask, 3000);
        }
    }

    /**
     * Returns the list fragment only if it is at currentPageIndex. The class name must match exactly,
     * so a subclass is not found. Returns null otherwise.
     */
    public DevManagerFragment getCurrentMainListPage() {
        String strGetCurClassName;
        int nOhaPageSize = fragments.size();
        com.syvimex.OHA.log.AppLog.log("Home.GetCurDisplayMainListPage cp0 currentIndex=" + currentPageIndex + ";nOhaPageSize=" + nOhaPageSize + ";mnLastIndex=" + currentPage);
        for (int sub = 0; sub < nOhaPageSize; sub++) {
            strGetCurClassName = fragments.get(sub).getClass().getName();
            com.syvimex.OHA.log.AppLog.log("Home.GetCurDisplayMainListPage cp1 currentIndex=" + currentPageIndex + ";sub=" + sub + ";mnLastIndex=" + currentPage + ";strGetCurClassName=" + strGetCurClassName);
            if (strGetCurClassName.equals("app.devlist.DevManagerFragment")) {
                com.syvimex.OHA.log.AppLog.log("Home.GetCurDisplayMainListPage cp3 currentIndex=" + currentPageIndex + ";sub=" + sub + ";mnLastIndex=" + currentPage);
                if (currentPageIndex == sub) {
                    com.syvimex.OHA.log.AppLog.log("Home.GetCurDisplayMainListPage cp4 currentIndex=" + currentPageIndex + ";sub=" + sub + ";mnLastIndex=" + currentPage);
                    return (DevManagerFragment) fragments.get(sub);
                }
            }
        }
        return null;
    }

    public void applyDisplaySettings(boolean omassMode, boolean omassVariant) {
        infoFragment.omassMode = omassMode;
        infoFragment.omassVariant = omassVariant;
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
        if (devListAdapter != null) {
            hideButtonsForMode();
            otgHelpLayout.setVisibility(View.VISIBLE);
            otgHelpLayout.bringToFront();
            devListAdapter.show(otgHelpLayout, getString(com.oha.happydoit.R.string.otg_fix_problem_title));
        }
    }

    public NetworkManager getWebCtrl() {
        return networkManager;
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
                searchPreviewView.show(manualPanel, devices, pageIndex);
            }
        });
    }

    public int getOhaPageIndex(String name, String index, String deviceType) {
        return homeManager.findOhaId(name, index, deviceType);
    }

    /**
     * Returns the manual fragment only while it is the current page, otherwise null.
     */
    public fra_user_manual_main getManualFragment() {
        int nOhaPageSize = fragments.size();
        for (int i = 0; i < nOhaPageSize; i++) {
            if (fragments.get(i).getClass().getName().equals("com.syvimex.usermanual.fra_user_manual_main") && currentPageIndex == i) {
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
        if (AppConfig.actionBarMode) {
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
     * Mode 1: a manual panel shows a search result, so the search box gives up its focus and the
     * suggestion list (or preview panel) makes way for the panel.
     */
    public void setSearchMode(int mode) {
        if (mode != 1) {
            return;
        }
        clearSearchFocus();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.usePreviewSearch) {
                    if (manualPanel != null) manualPanel.setVisibility(View.INVISIBLE);
                } else if (searchListView != null) {
                    searchListView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Opens the manual page on the named acupoint (page link "acuGo"), as a picked search item.
     */
    public void showAcupoint(final String name) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (userManualFragment != null && userManualFragment.selectSearchItem(name)) {
                    viewPager.setCurrentItem(1);
                }
            }
        });
    }

    /**
     * Makes the app's folder on external storage (/OHA) that the updater downloads into.
     */
    public void prepareStorage() {
        File dir = new File(Environment.getExternalStorageDirectory() + "/OHA");
        if (!dir.exists()) {
            dir.mkdirs();
        }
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
        return null;
    }

    void showMessage(final String msg) {
        mainHandler.post(new PageTask(msg) {
            @Override
            public void run() {
                bottomLayout.removeAllViews();
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout.bringToFront();
                searchWebPanel.show6(bottomLayout, text, "");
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
        searchBackIcon = (ImageView) findViewById(com.oha.happydoit.R.id.iv_HomeButton);
        searchClearIcon = (ImageView) findViewById(com.oha.happydoit.R.id.iv_DevMagButton);
        searchBackIcon.setVisibility(View.INVISIBLE);
        searchClearIcon.setVisibility(View.INVISIBLE);
        if (AppConfig.actionBarMode) {
            return;
        }
        searchBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.this.onHomeButtonClick();
            }
        });
        searchBackIcon.bringToFront();
        if (AppConfig.devManagerHidden) {
            searchClearIcon.setVisibility(View.INVISIBLE);
        } else {
            searchClearIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Home.this.onDevManagerClick();
                }
            });
            searchClearIcon.bringToFront();
        }
        // floatHomeButton must already be set when homeButtonOnly is false, or this line fails.
        View hiddenButton = AppConfig.homeButtonOnly ? searchBackIcon : floatHomeButton;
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
            if (soundPlayer != null) {
                soundPlayer.setVolumePercent(-2);
                soundPlayer.playIfAllowed();
            }
        }
        // Hour and minute are zero-padded, e.g. 7 and 5 give "07:05".
        showStopConfirm(homeManager.deviceTitle, String.format("%02d:%02d", new Object[]{Integer.valueOf(homeManager.homeFragment.savedHour), Integer.valueOf(homeManager.homeFragment.savedMin)}));
    }

    void restartDevice() {
        homeManager.setupOhaListeners();
    }

    public void onHomeButtonClick() {
        // nCurPageId is only logged. The checks below use currentPage.
        int nCurPageId = currentPage;
        if (AppConfig.mapModeEnabled) {
            nCurPageId = fragmentAdapter.getMapIndex(nCurPageId);
        }
        com.syvimex.OHA.log.AppLog.log("HomeButtonClick :" + currentPage + ";" + nCurPageId);
        // The manual fragment handles the press first, if its back navigation or home reload
        // consumes it.
        if (currentPage == AppConfig.defaultMode && userManualFragment != null) {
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
            if (AppConfig.actionBarMode) {
                userManualFragment.reloadHomePage(false);
                userManualFragment.handleBackPress();
                return;
            } else if (!AppConfig.devManagerHidden) {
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
                    // firstResume.
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            com.syvimex.OHA.log.AppLog.log("Home.HomeButtonClick cp0 mbIsHomeButtonClick2DevManager=" + Home.this.firstResume);
                            if (!Home.this.homeManager.checkRunningDevice(false)) {
                                Home.this.firstResume = true;
                            }
                            if (Home.this.firstResume) {
                                Home.this.viewPager.setCurrentItem(0);
                                Home.this.firstResume = false;
                                return;
                            }
                            Home.this.firstResume = true;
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
                com.syvimex.OHA.log.AppLog.log("HomeButtonClick :cp3.0:" + AppConfig.defaultMode);
                Home.this.viewPager.setCurrentItem(AppConfig.defaultMode);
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
        if (AppConfig.verboseLogging) {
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
                            homeManager.logEvent("A_EX", "Home.SubDevPlugOut.Exception:" + e.toString() + "," + subConfigUrl + "," + ohaId + "," + fragmentOhaWebCtrlTemp.pageId + "," + currentPageIndex, true);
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
            Fragment lastFrag = fragments.get(nCount - 1);
            if (lastFrag != null) {
                for (int i = 0; i < nCount; ++i) {
                    Fragment frag = fragments.get(i);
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
        // Page data is set up on first use, so homeManager.allPages is filled before the scan.
        if (!isInitDone) initData();
        AppLog.info("Home.SwitchUrlPage cp1");
        int nSize = homeManager.allPages.size();
        AppLog.info("Home.SwitchUrlPage cp2 nSize=" + nSize);
        boolean isFound = false;
        for (int i = 0; i < nSize; ++i) {
            PageManager.PageInfo pageInfo = homeManager.allPages.get(i);
            int nIndex = pageInfo.ohaPageIndex;
            int nPageIndex = pageInfo.ohaListIndex;
            String _mstrModelName = pageInfo.modelName;
            String _mstrSoftUrl = homeManager.pageProvider.getSoftwareUrl(nIndex);
            String _mstrConfigUrl = homeManager.pageProvider.getConfigUrl(nIndex);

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
            AppContext.showAlert(mainHandler, context, "", pendingUrl, context.getString(R.string.OK));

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
        FragmentOhaWebCtrl webCtrl = findCurrentWebCtrl();
        // Without a web control nothing can be loading, so the page counts as idle.
        if (webCtrl == null)
            return false; // not busy if null
        boolean _isPageBusy = (webCtrl.isFinishedFlag() == false);
        return _isPageBusy;
    }

    //----------------------------------- OHA for UnitTest ----------------------------------------
    public void applyTestMode(String strTestModeMsg) {
        Log.i("tst", "Home TestMode" + SettingsStore.testUrlApp);
        // The flags are set before AppConfig.applyApiSettings() so the refresh sees the test-mode values.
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
        AppConfig.applyApiSettings();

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
        boolean bIsEnableApiUi = homeManager.pageProvider.getIsEnableApiUi(iOhaIdx);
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
            if (!homeManager.pageProvider.getbIsShowApiView(iOhaIdx)) {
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
                pageSwitched = false;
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
        AppContext.showQuitDialog(mainHandler, context, context.getString(R.string.USBErrorTitle), context.getString(R.string.USBErrorMsg), context.getString(R.string.quitMsg));
    }

    void initUserManual() {
        userManualFragment = fra_user_manual_main.newInstance(this, homeManager.pageProvider);
        userManualFragment.setPictureLoadListener(new PictureLoadListener() {
            @Override
            public void onPictureReady(String pictureName, String strWebUrl, Bitmap tempBg) {
                // The burn dialog is created and given its device interface on the first picture
                // only, then reused for later pictures.
                if (burnHelper == null) {
                    burnHelper = new OhaBurnDialog(context);
                    burnHelper.setDeviceIo(homeManager.pageProvider.getOhaBurnIntf());
                }
                String filePath = burnHelper.startUpdate(null, pictureName);
                updatePageBySoftUrl(homeManager.pluginUrl, filePath, pictureName, strWebUrl);
            }
        });
        userManualFragment.setStateListener(new fra_user_manual_main.StateListener() {
            @Override
            public void onStateChanged(boolean isRun, int error) {
            }
        });
        userManualFragment.setCloseListener(new fra_user_manual_main.CloseListener() {
            @Override
            public void onClose() {
                // The device status is saved before the home view is shown again.
                HomeManager.omassStatus = homeManager.omassCtrl.getFirmwareVersionText();
                setHintVisible(true);
            }
        });
    }

    protected void updateOldPage(int ohaId, boolean readOnly, boolean loadWithPage) {
        if (AppConfig.verboseLogging) {
            Log.d("TENS", "HOME :mOhaCtrl: UpdateOldPage : _ohaId=" + ohaId);
        }
        if (!isPagePost(ohaId)) {
            // wait for the page to be ready, at most until the timeout runnable releases it
            mainHandler.postDelayed(loadTimeoutTask, 10000L);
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
            mainHandler.removeCallbacks(loadTimeoutTask);
        }
        try {
            int pageIdx = homeManager.pageProvider.getPageIdxByPageId(ohaId);
            // The page's model name (held in checksum) is its API prefix.
            String apiPrefix = homeManager.pageProvider.getPageList().get(pageIdx).checksum;
            boolean isEnableApiUi = homeManager.pageProvider.getIsEnableApiUi(ohaId);
            String softwareUrl;
            // A prefix starting with "&" or an enabled API UI sends the page through the API
            // controller path. Any other page loads its stored software URL as is.
            if (!apiPrefix.startsWith("&") && !isEnableApiUi) {
                softwareUrl = homeManager.pageProvider.getSoftwareUrl(ohaId);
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
                        softwareUrl = NetLoader.toNetworkUrl(softwareUrl);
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
                        homeManager.logEvent("A_Debug", "home.UpdateOldPage=" + softwareUrl + "," + ohaId + ",", true);
                    }
                    if (attempt == 0 && loadWithPage) {
                        openPage(softwareUrl, true, ohaId);
                    } else {
                        runUrlLoadNetwork(softwareUrl);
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
                    retry = loadPageAgain(ohaId, softwareUrl, "UpdatePage:" + e.toString());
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
        homeManager.reloadPages();
        String pageName = homeManager.getPageName(ohaId);
        String loadUrl = homeManager.getLoadUrl(ohaId);
        int pageIdx = homeManager.pageProvider.getPageIdxByPageId(ohaId);
        // pageIdx from the page list is reused to index deviceInfoList, so both lists must stay in
        // the same order.
        String softwareUrl = homeManager.allPages.get(pageIdx).strSoftwareUrl;
        homeManager.updatePage(ohaId);
        String eventMsg = "UpdatePage done(" + homeManager.pageProvider.getTitle(ohaId) + "," + homeManager.pageProvider.getSubtitle(ohaId) + "," + homeManager.pageProvider.getPageVersion(ohaId)
                + ")" + loadUrl + ";" + softwareUrl;
        if (AppConfig.verboseLogging) {
            for (int i = 0; i < homeManager.allPages.size(); i++) {
                com.syvimex.OHA.log.AppLog.log("\nHome.after UpdateOldPage cp0 fraDevManager.mListDeviceInfo_" + i + ";title="
                        + homeManager.allPages.get(i).title + ";subtitle=" + homeManager.allPages.get(i).subtitle + ";strSoftwareUrl=" + homeManager.allPages.get(i).strSoftwareUrl);
            }
            // The same dump is repeated 2000 ms later to show the list after queued main-thread
            // work has run.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < Home.this.homeManager.allPages.size(); i++) {
                        com.syvimex.OHA.log.AppLog.log("\nHome.after UpdateOldPage cp1 fraDevManager.mListDeviceInfo_" + i
                                + ";title=" + Home.this.homeManager.allPages.get(i).title + ";subtitle=" + Home.this.homeManager.allPages.get(i).subtitle
                                + ";strSoftwareUrl=" + Home.this.homeManager.allPages.get(i).strSoftwareUrl);
                    }
                }
            }, 2000L);
        }
        homeManager.logEventEx("A_EVEN", eventMsg, true, false);
        // Page selection and the fragment state change run on the main thread. Only the first web
        // control fragment with this page id has isUpdating cleared.
        mainHandler.post(new PageTask(ohaId) {
            @Override
            public void run() {
                int id = pageIndex;
                Home.this.homeManager.pageProvider.getModelName(id);
                Home.this.homeManager.selectPage(id);
                Home.this.homeManager.getPageName(id);
                int size = Home.this.fragments.size();
                for (int i = 0; i < size; i++) {
                    Fragment fragment = Home.this.fragments.get(i);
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
        (devListAdapter = new OtgHelpView(context)).setListener(new OtgHelpView.OtgHelpListener() {
            @Override
            public void onClosed() {
                // In branded mode cancelling leaves the service running. 8 hides the help layout
                // (GONE), and 0 shows the float button again.
                if (!AppConfig.useLogoIcon) {
                    Home.this.setServiceEnabled(false);
                }
                Home.this.otgHelpLayout.setVisibility(8);
                Home.this.setBlueFloatButtonVisibility(0);
            }

            @Override
            public void onCheckUsbHost() {
                Home.this.homeActions.showOtgCheckDialog();
            }
        });
    }

    public void onPageLoadError(String url, boolean success, Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Home.this.devManagerFragment != null) {
                    Home.this.devManagerFragment.stopLoading();
                }
            }
        });
        // The notice dialog appears only for a failed load while isCalledByService is set. The loading view
        // stops in every case.
        if (!success && isCalledByService) {
            com.syvimex.OHA.utility.AppContext.showAlert(mainHandler, context, getString(com.oha.happydoit.R.string.AddPage),
                    getString(com.oha.happydoit.R.string.AddPageError), context.getString(com.oha.happydoit.R.string.backMsg));
        }
    }

    boolean updatePageBySoftUrl(String oldSoftwareUrl, String newUrl, String pageInfo, String pageData) {
        if (AppConfig.verboseLogging) {
            Log.d("TENS", "HOME : UpdatePageBySoftUrl  strNewUrl=" + newUrl);
        }
        HomeManager manager = homeManager;
        // -1 means no page matches the old software URL. That is the only case that returns false.
        int pageIndex = manager.pageProvider.isDeviceExist(manager.modelName, oldSoftwareUrl, manager.configUrl);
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
        int pageId = homeManager.pageProvider.getPageIdByList(pageIndex);
        FragmentOhaWebCtrl ctrl = getWebCtrlByOhaId(pageId);
        String currentUrl = AppPreferences.getDevLastUrl(pageId);
        if (!currentUrl.equals("api://bg/DM.html") && !currentUrl.equals(AppPreferences.getDevOrgUrl(pageId))) {
            String savedUrl = homeManager.getSavedUrl(pageId);
            if (savedUrl != null) {
                AppPreferences.setDevLastUrl(pageId, savedUrl);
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
                        if (pageIndex != ((FragmentOhaWebCtrl) fragments.get(i)).pageId) {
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
                    com.syvimex.OHA.utility.PopupUtil.dismissProgress();
                }
            });
        }
        if (!AppConfig.silentUpdate) {
            // pageIndex reaches the task as number. After an exception it is still the index found
            // before the update.
            mainHandler.post(new com.syvimex.OHA.OhaTaskBase(pageIndex) {
                @Override
                public void run() {
                    Home.this.switchPage(number);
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
        // Android 12+ wants the mutability stated; nothing fills these intents in.
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent exBroadcast = PendingIntent.getBroadcast(this, 0, exIntent, flags);
        Intent checkboxIntent = new Intent("com.Notifycation_checkbox");
        checkboxIntent.setClass(context, NotifycationBroadcastReceiver.class);
        PendingIntent checkboxBroadcast = PendingIntent.getBroadcast(this, 0, checkboxIntent, flags);
        RemoteViews views = new RemoteViews(getPackageName(), com.oha.happydoit.R.layout.notification);
        RemoteViews bigViews = new RemoteViews(getPackageName(), com.oha.happydoit.R.layout.notification_bigview);
        views.setOnClickPendingIntent(com.oha.happydoit.R.id.ivAutoWakeup_ex, exBroadcast);
        views.setOnClickPendingIntent(com.oha.happydoit.R.id.ivAutoWakeup, checkboxBroadcast);
        bigViews.setOnClickPendingIntent(com.oha.happydoit.R.id.ivAutoWakeup, checkboxBroadcast);
        bigViews.setOnClickPendingIntent(com.oha.happydoit.R.id.ivAutoWakeup_ex, exBroadcast);
        int checkIcon;
        // The checkbox image mirrors SettingsStore.autoGo2Foreground each time the notification is
        // rebuilt.
        if (SettingsStore.autoGo2Foreground) {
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
        popupCount = 0;
        com.syvimex.OHA.log.AppLog.log("OHA mbNotificationBigView : " + isPaused);
        int smallIcon = com.oha.happydoit.R.drawable.notify_icon;
        if (AppConfig.useLogoIcon) {
            smallIcon = com.oha.happydoit.R.drawable.logo;
        }
        NotificationCompat.Builder builder;
        if (!isPaused) {
            builder = new NotificationCompat.Builder(this, "OHA Notification");
            builder.setSmallIcon(smallIcon);
            builder.setDefaults(8);
            builder.setVibrate(new long[]{0L});
            builder.setSound(null);
            builder.setCustomContentView(views);
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            builder.setCustomBigContentView(views);
            builder.setContent(views);
            builder.setPriority(popupCount);
        } else {
            builder = new NotificationCompat.Builder(this, "OHA Notification");
            builder.setSmallIcon(smallIcon);
            builder.setDefaults(8);
            builder.setVibrate(new long[]{0L});
            builder.setSound(null);
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            builder.setCustomContentView(bigViews);
            builder.setCustomBigContentView(bigViews);
            builder.setContent(bigViews);
            builder.setPriority(popupCount);
        }
        Intent launchIntent = new Intent(this, Home.class);
        launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.addCategory("android.intent.category.LAUNCHER");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);
        PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, 134217728 | flags);
        builder.setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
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
        manager.notify(101, builder.build());
    }

    void initLoadingView() {
        (devManagerFragment = DevManagerFragment.newInstance(this, homeManager)).setListener(new HomeListener(this));
    }

    /**
     * Marks the screen active and tells BluetoothLink so. A showing OTG error dialog is closed
     * only when alerts are enabled.
     */
    public void resumeForeground() {
        firstStart = true;
        AppPreferences.setUsbOtgHostOk(true);
        OtgAlertManager alert = homeActions;
        if (alert.isDialogBusy) {
            app.dialog.OtgErrorAltDialog dialog = alert.grayDialog;
            if (dialog != null && dialog.isShowing()) {
                homeActions.grayDialog.dismiss();
            }
        }
        // An open, ready scan panel turns the service off unless branded mode or serviceAlwaysOn
        // applies. The panel is restored unless keepPanel is set.
        if (devListAdapter != null && devListAdapter.shown && devListAdapter.onBackPressed() && !AppConfig.useLogoIcon && !AppConfig.serviceAlwaysOn) {
            setServiceEnabled(false);
            if (!AppConfig.keepPanel) {
                dismissPanel();
            }
        }
    }

    void initInfoList() {
        infoFragment = new InfoFragment();
        // commit() only schedules the transaction, so the listener below is set before the
        // fragment is attached.
        getFragmentManager().beginTransaction().add(com.oha.happydoit.R.id.rlinfo, infoFragment, "Info List").commit();
        if (infoFragment != null) {
            infoFragment.setSettingListener(new InfoFragment.SettingListener() {
                @Override
                public void onSoundChanged() {
                    if (Home.this.soundPlayer != null) {
                        Home.this.soundPlayer.updateRingerState(false);
                    }
                }

                @Override
                public void onOutputModeChanged(int mode) {
                    // The mode is kept in the Pro screen's pulse width word (bit 8) and goes to
                    // the oMass device as its "dual" command (on without the bit, off with it).
                    fraHome_Pro.pulseWidth = mode;
                    Home.this.homeManager.changePulseWidth(mode);
                    Home.this.homeManager.runWebCommand(Home.this.homeManager.omassDeviceId, -1,
                            mode >= 256 ? "omass://dual_off" : "omass://dual_on");
                }
            });
        }
    }

    void showLowMemoryNotification() {
        int notifyId = retryLimit;
        Intent intent = getIntent();
        // retryLimit serves as both request code and notification id. 268435456 is
        // FLAG_CANCEL_CURRENT, so the pending intent is rebuilt from the current launch intent
        // each time.
        PendingIntent activity = PendingIntent.getActivity(getApplicationContext(), notifyId, intent, 268435456 | PendingIntent.FLAG_IMMUTABLE);
        // Fetched once and cached for later warnings.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        if (AppConfig.verboseLogging) {
            Log.i("home",
                    " memoryInfo. mNotificationManage.notify(mnLowMemNotifyID, notification)_0 ????????????????? ");
        }
        if (Build.VERSION.SDK_INT >= 26 && notificationManager.getNotificationChannel("OHA Notification") == null) {
            // The status notification's channel, made the same way when that one has not run yet.
            NotificationChannel channel = new NotificationChannel("OHA Notification", "OHA Notification", 3);
            channel.setDescription("OHA Notification");
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "OHA Notification");
        builder.setContentTitle(getString(com.oha.happydoit.R.string.low_mem_warning_title));
        builder.setContentText(getString(com.oha.happydoit.R.string.low_mem_warning_msg));
        builder.setSmallIcon(com.oha.happydoit.R.drawable.warning);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), com.oha.happydoit.R.drawable.logo));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(getString(com.oha.happydoit.R.string.low_mem_warning_msg));
        style.setBigContentTitle(getString(com.oha.happydoit.R.string.low_mem_warning_title));
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setContentIntent(activity);
        Notification notification = builder.build();
        if (AppConfig.verboseLogging) {
            Log.i("home",
                    " memoryInfo. mNotificationManage.notify(mnLowMemNotifyID, notification)_1 ????????????????? ");
        }
        // The same id is used each time, so repeated warnings replace one another instead of
        // stacking.
        notificationManager.notify(retryLimit, notification);
        if (AppConfig.verboseLogging) {
            Log.i("home",
                    " memoryInfo. mNotificationManage.notify(mnLowMemNotifyID, notification)_2 ????????????????? ");
        }
    }

    void initManualHelper() {
        (searchPreviewView = new SearchPreviewView(context)).setListener(new SearchPreviewView.SearchPreviewListener() {
            @Override
            public void onPreviewHidden() {
                // 4 is View.INVISIBLE, so the panel keeps its layout space.
                Home.this.manualPanel.setVisibility(4);
            }

            @Override
            public void onWordSelected(String selText, boolean isOnSearch) {
                com.syvimex.OHA.log.AppLog.log("Home.NewSearchPreview _strSelText=" + selText + ";bIsOnSearch=" + isOnSearch);
                if (isOnSearch) {
                    try {
                        // A failed search is only logged, so the panel or list still hides.
                        Home.this.performSearch(selText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (AppConfig.usePreviewSearch) {
                        Home.this.manualPanel.setVisibility(4);
                    } else {
                        Home.this.searchListView.setVisibility(4);
                    }
                } else {
                    // Without a search, the text only fills the search box. setQuery with false
                    // does not submit it.
                    Home home = Home.this;
                    home.searchText = selText;
                    home.searchView.setQuery(selText, false);
                }
            }
        });
    }

    public void updateBluetoothState() {
        // State -1 deactivates the BLE controller before the alerts are updated.
        if (AppPreferences.usbOtgStatus == -1) {
            homeManager.omassCtrl.setOmassEnabled(false);
        }
        // In the background any open prompt dialog is closed and the state is rechecked. In the
        // foreground, state 1 counts as connected and every other value as disconnected.
        if (!firstStart) {
            OtgAlertManager alert = homeActions;
            if (alert != null) {
                app.dialog.InitDialog dialog = alert.initDialog;
                if (dialog != null && dialog.isShowing()) {
                    homeActions.initDialog.dismissDialog();
                }
            }
            homeActions.showHostError(true, true);
        } else if (AppPreferences.usbOtgStatus == 1) {
            homeActions.showOtgOkDialog();
        } else {
            homeActions.showOtgUnknownDialog(false);
        }
    }

    void initWebCtrl() {
        (searchWebPanel = new SearchWebPanel(context)).setCloseListener(new SearchWebPanel.CloseListener() {
            @Override
            public void onClose() {
                Home.this.bottomLayout.setVisibility(4);
            }
        });
    }

    /**
     * firstStart simply takes the support flag. When supported, storage is set up only if
     * usbOtgStatus is not already 1, and a storage failure is logged, not thrown.
     */
    public void setUsbHostApiSupported(boolean bIsSupported) {
        firstStart = bIsSupported;
        if (bIsSupported) {
            if (AppPreferences.usbOtgStatus != 1) {
                AppPreferences.setUsbOtgHostOk(bIsSupported);
                AppLog.write("onUsbHostApiSuppor .SentOkDeviceInfo ");
                try {
                    DataLogManager.initStorage(context);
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
                    if (homeActions != null && homeActions.initDialog != null && homeActions.initDialog.isShowing()) {
                        homeActions.initDialog.dismissDialog();
                    }
                    homeActions.showHostError(true, false);
                }
            });
            AppPreferences.usbOtgStatus = -1;
        }
    }

    /**
     * The pending timeout is removed only while wakeLockHeld is set. Otherwise it can still run
     * after the lock has been released here.
     */
    public void cancelWakeLockTimeout() {
        AppLog.write("Home.releaseWakeLock()");
        if (wakeLockHeld) {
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
        // The tab icon changes only while currentPageIndex > 1. It is posted because it touches a
        // view, and this method may be called off the main thread.
        if (AppConfig.devIconEnabled) {
            if (hasNoTitle) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentPageIndex > 1 && searchIcon != null) {
                            try {
                                searchIcon.setImageResource(R.drawable.ic_dev_manager_new);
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
                        if (currentPageIndex > 1) {
                            try {
                                searchIcon.setImageResource(R.drawable.ic_dev_manager_max);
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
        screenOn = controlled;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            try {
                // A missing coarse or fine permission triggers a request for both location
                // permissions plus a toast, and no scan is started on this call.
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_LOCATION_REQUEST_CODE);
                    ok = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, getString(R.string.ble_permission_msg), Toast.LENGTH_LONG).show();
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
                            // A scan with screenOn false runs even without location
                            // permission. The exception path below still starts the scan.
                            if (PermissionUtil.hasLocationPermission(context) || !screenOn) {
                                AppLog.write("Home startBtScan cp0");
                                homeManager.startBtScan(screenOn);
                            } else {
                                showLocationDialog();
                            }
                        } else {
                            AppLog.write("Home startBtScan cp1");
                            homeManager.startBtScan(screenOn);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.write("Home startBtScan Exception:" + e.toString());
                        homeManager.startBtScan(screenOn);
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
            if (AppConfig.useLogoIcon && AppConfig.useModelName) {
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
                            if (AppConfig.useLogoIcon && AppConfig.useModelName) {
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
        if (userManualFragment != null) {
            AppLog.write("HOME runJavaCmd mfra_user_manual_main.mIsSupportOhaUi=" + userManualFragment.isOhaUiSupported);
            if (userManualFragment.isOhaUiSupported)
                userManualFragment.runJavaCmd(strCmd, astrArr);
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
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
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
            // Released by subDevTimeoutTask if nothing else releases it first
            mainHandler.postDelayed(subDevTimeoutTask, 2000);
            // A fresh zero-permit semaphore for each wait, so acquire blocks until a release
            // arrives and no leftover permit from an earlier wait can let it through early.
            subDevLoadSemaphore = new Semaphore(0);
            try {
                // An interrupt is logged and the method carries on as if the wait had ended
                // normally.
                subDevLoadSemaphore.acquire(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (AppConfig.verboseLogging) {
                Log.d("TENS", "HOME :runSubDevUrl : mohaLoadSemaphore 1_2 wait done");
            }
            // Cancels the pending timeout once the wait ends, so it does not fire later and leave
            // a stray permit.
            mainHandler.removeCallbacks(subDevTimeoutTask);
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
                            homeManager.logEvent("A_EX", "Home.runSubDevUrl.Exception:" + e.toString() + _strSubConfigUrl + "," + nSubOhaID + "," + mFraWebCtrl.pageId + "," + currentPageIndex, true);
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
            tabIcons.get(currentPage).setImageResource(R.drawable.circle_activity);
            if (currentPage == 0 && devManagerFragment != null) {
                if (!AppConfig.useLogoIcon) {
                    AppLog.write("Home PageChangeSetting cp0.1");
                    devManagerFragment.showActionBar();
                }
            } else if (currentPage == 1 && userManualFragment != null) {
                if (!AppConfig.useLogoIcon)
                    userManualFragment.showActionBar();
            }
        } else {
            if (!AppConfig.useLogoIcon) {
                AppLog.write("Home PageChangeSetting cp1");
                setServiceEnabled(false);
            }
        }
        int now_index = currentPage;

        setPageVisible(false, 0);
        for (int sub = 0; sub < homeManager.allPages.size(); sub++) {
            if (homeManager.allPages.get(sub).ohaListIndex == now_index) {
                // Stops early if there is no indicator for this page.
                if (tabIcons.size() <= now_index) {
                    return;
                }
                AppLog.write("setTab circle_activity mFragmentAdapter.GetMapIndex(_lastIndex-2)+2=" + fragmentAdapter.getMapIndex(now_index - 2) + "2");
                if (AppConfig.mapModeEnabled) {
                    int nAdapterIndex = 0;
                    if (now_index >= 2) {
                        nAdapterIndex = fragmentAdapter.getMapIndex(now_index - 2) + 2;
                    }
                    if (nAdapterIndex < tabIcons.size())
                        tabIcons.get(nAdapterIndex).setImageResource(R.drawable.circle_activity);
                } else {
                    tabIcons.get(currentPage).setImageResource(R.drawable.circle_activity);
                }

                int mnPageIdx_oha = homeManager.allPages.get(sub).ohaPageIndex;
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
                byte infoTye = homeManager.allPages.get(sub).pageType;
                // Type 0 with flag 0 turns the service off outside OHA mode. Type 2 highlights the
                // indicator only for the active OHA page.
                if (infoTye == 0) {
                    if (homeManager.allPages.get(sub).pageMode.byteValue() == 0) {
                        if (!AppConfig.useLogoIcon) {
                            AppLog.write("Home PageChangeSetting cp2");
                            setServiceEnabled(false);
                        }
                    }
                } else if (infoTye == 2) {
                    AppLog.write("setTab circle_activity mHomeManager.mListDeviceInfo.get(sub).nOhaPageIndex =" + homeManager.allPages.get(sub).ohaPageIndex + ";mHomeManager.mnOhaPageID=" + homeManager.ohaPageId);
                    if (homeManager.allPages.get(sub).ohaPageIndex == homeManager.ohaPageId) {
                        if (AppConfig.mapModeEnabled) {
                            int nAdapterIndex = fragmentAdapter.getMapIndex(now_index - 2) + 2;
                            tabIcons.get(nAdapterIndex).setImageResource(R.drawable.circle_activity);
                        } else {
                            tabIcons.get(currentPage).setImageResource(R.drawable.circle_activity);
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
                        if ((mFraWebCtrl.pageKey.equals(homeManager.modelName)) && (mFraWebCtrl.pageId2 == nOhaID) ^ same) {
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
        if (addPageSemaphore != null) {
            if (AppConfig.verboseLogging) {
                Log.d("TENS", "Home.AddNewWebPage ProViewResume : mohaAddProoMassSemaphore.release ");
            }
            addPageSemaphore.release();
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
                            if (AppConfig.useModelName && !homeManager.modelName.equals("")) {
                                FragmentOhaWebCtrlTemp.pageKey = homeManager.modelName;
                                FragmentOhaWebCtrlTemp.appIdBackup = homeManager.modelName;
                            }
                            if (AppConfig.useDeviceIdOnly) {
                                // In this mode the device id is set on a case-insensitive
                                // model-name match alone, and the URL is not compared.
                                if (homeManager.modelName.equalsIgnoreCase(FragmentOhaWebCtrlTemp.pageKey))
                                    FragmentOhaWebCtrlTemp.setDeviceId(homeManager.currentDeviceId);
                            } else {
                                AppLog.write("Home.runUrlLoadLocal:" + FragmentOhaWebCtrlTemp.softUrl + ";" + homeManager.currentSoftUrl);
                                AppLog.write("Home.runUrlLoadLocal:" + NetLoader.getWebLoadUrlLastSlash(FragmentOhaWebCtrlTemp.softUrl) + ";" + NetLoader.getWebLoadUrlLastSlash(homeManager.currentSoftUrl));
                                if (homeManager.modelName.equalsIgnoreCase(FragmentOhaWebCtrlTemp.pageKey)
                                        && NetLoader.isSameUrl(FragmentOhaWebCtrlTemp.softUrl, homeManager.currentSoftUrl)) {
                                    AppLog.write("Home.runUrlLoadLocal: set mDeviceId=" + homeManager.currentDeviceId);
                                    FragmentOhaWebCtrlTemp.setDeviceId(homeManager.currentDeviceId);
                                } else {
                                    AppLog.write("Home.runUrlLoadLocal: non set mDeviceId");
                                }

                                AppLog.write("Home.runUrlLoadLocal:" + AppConfig.useLogoIcon);
                                if (AppConfig.useLogoIcon && FragmentOhaWebCtrlTemp.softUrl.indexOf("file:///android_asset/html/default/") == 0) {
                                    FragmentOhaWebCtrlTemp.setDeviceId(homeManager.currentDeviceId);
                                }

                                if (AppConfig.useLogoIcon) {
                                    FragmentOhaWebCtrlTemp.setDeviceId(homeManager.currentDeviceId);
                                    if (AppConfig.modelNameOverride && AppConfig.useModelName) {
                                        FragmentOhaWebCtrlTemp.pageKey = homeManager.modelName;
                                        FragmentOhaWebCtrlTemp.appIdBackup = homeManager.modelName;
                                        AppLog.write("Home.runUrlLoadLocal: mstrModelName" + homeManager.modelName);
                                    }
                                }
                            }

                            // Both flags get the same value from the API provider for this page
                            // id.
                            FragmentOhaWebCtrlTemp.isOhaControllerOn = FragmentOhaWebCtrlTemp.bgEnabled = homeManager.pageProvider.getIsEnableApiUi(mnPage_ID);
                            FragmentOhaWebCtrlTemp.runUrlLoadLocal(strUrl, bReLoad);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Logged with the page and index for context, then rethrown to the
                            // caller.
                            homeManager.logEvent("A_EX", "Home.runUrlLoadLocal.Exception:" + e.toString() + strUrl + "," + mnPage_ID + "," + FragmentOhaWebCtrlTemp.pageId + "," + currentPageIndex, true);
                            throw e;
                        }
                    }
                }
            }

        }
        PopupUtil.dismissProgress();
        AppLog.write("Home.runUrlLoadLocal end");
    }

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
                    if(AppConfig.useDeviceIdOnly){
                        if (homeManager.currentModelName.equalsIgnoreCase(fragOhaWebCtrl.pageKey)  ) {
                            fragOhaWebCtrl.setDeviceId(homeManager.currentDeviceId);

                        }
                    }else {
                        if (homeManager.currentModelName.equalsIgnoreCase(fragOhaWebCtrl.pageKey) && NetLoader.isSameUrl( fragOhaWebCtrl.softUrl ,  homeManager.currentSoftUrl)) {
                            fragOhaWebCtrl.setDeviceId(homeManager.currentDeviceId);
                        }

                        AppLog.log("Home.runUrlLoadNetwork:" + AppConfig.useLogoIcon);
                        if (AppConfig.useLogoIcon && fragOhaWebCtrl.softUrl.indexOf("file:///android_asset/html/default/") == 0) {
                            fragOhaWebCtrl.setDeviceId(homeManager.currentDeviceId);
                        }
                        AppLog.log("Home.runUrlLoadLocal:" + AppConfig.useLogoIcon);
                        if (AppConfig.useLogoIcon && fragOhaWebCtrl.softUrl.indexOf("file:///android_asset/html/default/") == 0) {
                            fragOhaWebCtrl.setDeviceId(homeManager.currentDeviceId);
                        }
                        // In local mode the device id is set on every web control, whether or not
                        // its model or URL matched.
                        if (AppConfig.useLogoIcon) {
                            fragOhaWebCtrl.setDeviceId(homeManager.currentDeviceId);
                            if (AppConfig.modelNameOverride && AppConfig.useModelName) {
                                fragOhaWebCtrl.pageKey = homeManager.currentModelName;
                                fragOhaWebCtrl.appIdBackup = fragOhaWebCtrl.pageKey;
                                AppLog.log("Home.runUrlLoadLocal: mstrModelName" + homeManager.currentModelName);
                            }
                        }
                    }
                    int nPageId = fragOhaWebCtrl.pageId2;
                    if (nPageId == homeManager.selectedPageId) {
                        removeIt =true;
                        fragOhaWebCtrl.bgEnabled = fragOhaWebCtrl.isOhaControllerOn = homeManager.pageProvider.getIsEnableApiUi(nPageId);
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
        lastPageIndex = pageId;
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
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

        if (this.devManagerFragment != null) {
            fragments.add(this.devManagerFragment);
        }
        if (this.userManualFragment != null) {
            AppLog.log("Home ReSetFra mfra_user_manual_main != null....");
            fragments.add(this.userManualFragment);
        }

        // Clearing the reference here makes the block below build a fresh adapter and attach it to
        // viewPager.
        fragmentAdapter =null;


        int nDeviceInfoSize  = homeManager.allPages.size();
        AppLog.log("Home ReSetFra nDeviceInfoSize...."+nDeviceInfoSize);
        for (int k = 0; k < nDeviceInfoSize; ++k) {
            PageManager.PageInfo page = homeManager.allPages.get(k);
            AppLog.log("Home ReSetFra sub...."+k);
            if (page.pageType == 0) {
                //oMass Device
                AppLog.log("Home ReSetFra sub....cp1"+k+";DeviceType_oMass");
                // An oMass page is shown only in mode 0 and only when it has a list index.
                if (page.pageMode == 0 && page.ohaListIndex != -1) {
                    fragments.add(homeManager.homeFragment);
                }

            } else if (homeManager.allPages.get(k).pageType == 2) {//DeviceType_oha
                //oha Device

                int nPageIndex = page.ohaListIndex;
                int nOhaPageIndex = page.ohaPageIndex;
                // The indices are saved before the -1 check, so pages skipped below are still
                // stored.
                AppPreferences.savePageIndexWithSub(page.modelName, page.strSoftwareUrl, nOhaPageIndex,nPageIndex);
                AppLog.log("Home ReSetFra sub....cp2"+k+";nPageIndex"+nPageIndex+";nOhaPageIndex="+nOhaPageIndex);

                // A page without a list index is skipped, except with local mode and cache on,
                // where it is forced to index 0.
                if (nPageIndex == -1) {
                    if (AppConfig.useLogoIcon && AppConfig.useModelName)
                        page.ohaListIndex = 0;
                    else
                        continue;
                }

                homeManager.allPages.get(k).ohaPageIndex = nOhaPageIndex;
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
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppLog.log("onActivityResult requestCode=" + requestCode);
        // FragmentActivity packs the index of a requesting fragment into the upper 16 bits of the
        // request code, so a file chooser started from a fragment arrives as, for example, 0x10003
        // (65539) and masks back down to 3. Both forms are accepted below.
        int maskedCode = requestCode & 0x0000ffff;
        AppLog.log("onActivityResult requestCode 2=" + maskedCode);
        if (requestCode == systemUiFlags  && AppConfig.floatWindowEnabled ) {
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
                    if(lastPageIndex == -3){
                        userManualFragment.sendQrCodeResult(strQrCode);
                    }else {
                        AppLog.log("onActivityResult mnQrCodeScanPageId" + lastPageIndex);
                        FragmentOhaWebCtrl fraOha = getWebCtrlByPageId(lastPageIndex);
                        if (fraOha != null) {
                            AppLog.log("onActivityResult FragmentOhaWebCtrl ok mnQrCodeScanPageId" + lastPageIndex);
                            fraOha.sentQrCodeResult(strQrCode);
                        }else {
                            userManualFragment.sendQrCodeResult(strQrCode);
                        }
                    }
                    // The id goes back to -1 only after a scan returns contents. A cancelled scan
                    // leaves it as it was.
                    lastPageIndex = -1; //reset until the next qr scan request.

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
            if(searchWebPanel.onBack()==false )
                return;
            bottomLayout.setVisibility(View.INVISIBLE);
        }
        if(manualPanel.getVisibility() ==View.VISIBLE) {
            if(searchPreviewView.handleBack()==false )
                return;
            manualPanel.setVisibility(View.INVISIBLE);
        }

        // On the first page, an active device manager takes the press.
        if(currentPageIndex==0) {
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
        if (devListAdapter !=null && devListAdapter.shown) {
            if (devListAdapter.onBackPressed()) {

                // In local mode the panel is dismissed only with keep-alive on or the cache off.
                // Otherwise the service is also disabled first.
                if (AppConfig.useLogoIcon ) {
                    if (AppConfig.keepAliveMode || !AppConfig.useModelName){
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

        FragmentOhaWebCtrl fraOha = findCurrentWebCtrl();
        if (fraOha != null) {
            AppLog.log("onBackPressed cp2");
            if (fraOha.handleBackPress()) {
                return;
            }
        }
        // Each press removes one character from the search. The last one closes the result list.
        if (searchListView !=null && searchListView.getVisibility() == View.VISIBLE && searchText.length() > 0) {
            if(searchText.length()>1 ) {
                searchText = searchText.substring(0,searchText.length()-1);
                searchView.setQuery(searchText,false);
            } else {
                searchView.setQuery("",false);
                searchText = "";
                searchListView.setVisibility(View.INVISIBLE);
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
        // The lock is refreshed every minute while the run goes; terminate() cancels it.
        if (HomeManager.lockState.running) {
            wakeLockHeld = true;
            scheduleWakeLockRefresh();
        }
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
           if(getCurrentProFragment() ==null)
               homeManager.homeFragment.resetView(false);
           else
               homeManager.homeFragment.resetView(true);
       }

        if(userManualFragment !=null) {
            userManualFragment.hideAllPanels();
        }



    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (AppConfig.verboseLogging)
            Log.i("home", "home onCreate");

        AppConfig.applyApiSettings();
        setContentView(R.layout.home);

        com.syvimex.oha_api.bluetooth.AppPreferences.loadPreferences(getApplicationContext());
        SettingsStore.loadSettings(getApplicationContext());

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

        if (AppConfig.moveToBackEnabled && SettingsStore.autoGo2Foreground){
			try {
                AppLog.log("Home.OnCreat");
				Intent intent = getIntent();
				Bundle bundle = intent.getExtras();
				// If the launch intent carries no extras, getExtras returns null. The catch then
				// leaves both flags false.
				animRunning = bundle.getBoolean("IsCallByService");
				popupShown = bundle.getBoolean("bIsPowerOnNeedMoveTaskToBack");
				// 取出後移除
				intent.removeExtra("IsCallByService");
				intent.removeExtra("bIsPowerOnNeedMoveTaskToBack");
				AppLog.log("Home.mbIsResumeNeedMoveTaskToBack=" + animRunning);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

        orientationListener = new HomeOrientationListener(this, 3);
        homeManager = new HomeManager(this);

		if (com.syvimex.oha_api.oMass.Flags.debugEnabled) {
			DroidShellCtrl.loadLib(this, "tens");
		}

		// 載入設定檔
		OhaConfig appGenConfig = new OhaConfig(this,"app_gen","Config.json");

        AppLog.log("HomeManager.init, networkManager is initialized");

        networkManager = new NetworkManager( context );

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
                        if (devListAdapter==null || !devListAdapter.shown) {
                                if (!PageManager.sIsFirstLaunch ) {
                                    homeActions.showHostErrorDialog(true, true, context.getString(R.string.otg_Linux_error), false);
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
            if(AppConfig.enableBleFloatIcon && SettingsStore.showBlueFloatingBtn == View.VISIBLE) {
                SettingsStore.setShowBlueFloatingBtn(View.VISIBLE);
            } else {
                SettingsStore.setShowBlueFloatingBtn(View.GONE);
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
				Log.i(AppConfig.logTag, "app_gen : mStrDefaultWebPagePath=" + AppConfig.defaultPageUrl);
				Log.i(AppConfig.logTag, "app_gen : mStrLocalWebPagePath=" + AppConfig.localPageUrl);
				Log.i(AppConfig.logTag, "app_gen : AppGenWebPagePath=" + AppConfig.mapNamespaceUrl);
				Log.i(AppConfig.logTag, "app_gen : AppGen_IsOnlyLoadByAss=" + AppConfig.onlyLoadByAss);
			}

			// applyApiSettings runs on both the success and the exception path. Settings read
			// before a failing key still take effect.
			AppConfig.applyApiSettings();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(AppConfig.logTag, "OhaConfig error:" + ex.getMessage());
			AppConfig.applyApiSettings();
		}

        // currentPage and currentPageIndex are always set to the same value. Under AppGen control the
        // page is 0 and the terms are marked agreed. defaultMode changes only if a home page
        // exists. Otherwise page 1 is used only when both a home page and a device manager are
        // configured.
        if (AppConfig.controlByAppGen) {
			if ( AppConfig.haveHomePage) {
				AppConfig.defaultMode = 0;
			}
            currentPage = 0;
            currentPageIndex = 0;
            com.syvimex.oha_api.bluetooth.AppPreferences.setInitialTermsAgreed(true);
        } else {
			currentPage = 1;
			currentPageIndex = 1;
			if (AppConfig.haveHomePage && AppConfig.haveDevManager) {
				AppConfig.defaultMode = 1;
				currentPage = 1;
				currentPageIndex = 1;
			} else {
				AppConfig.defaultMode = 0;
				currentPage = 0;
				currentPageIndex = 0;
			}
        }
        applyTestMode("@oha_url_test");
        dataHelper = new IpLocator.IpInfo();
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

        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        soundPlayer = new SoundPlayer( this );

        displayMetrics = new DisplayMetrics();
        // App appearance on different screen size
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        displayMetrics = dm;
        // Screen width in dp divided by 480. For example, 1080 px at density 3.0 is 360 dp, which
        // gives 0.75.
        alertOffset = (float)displayMetrics.widthPixels / (480 * displayMetrics.density);

		HandlerThread thread = new HandlerThread("TENS");
		thread.start();
		looperThread = thread;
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
            SettingsStore.setInitialized(false);
			com.syvimex.oha_api.bluetooth.AppPreferences.setAppVersionCode(versionCode);
		} 

		boolean isOtgZeroAtBoot = false;
		// firstStart is false only when the stored OTG status is -1.
		if (com.syvimex.oha_api.bluetooth.AppPreferences.usbOtgStatus == -1)	isOtgZeroAtBoot = true;
		firstStart = !isOtgZeroAtBoot;
		oMassageApp.getInstance().registerActivity(this);
		((oMassageApp) context.getApplicationContext()).initContext(this);
		ContentResolver resolver = context.getContentResolver();

		try {
			// If the brightness mode setting is missing, the exception also skips the level read.
			// The level read itself falls back to -1.
			callbackHandler.brightnessMode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
			callbackHandler.level = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1);
		}
		catch (Settings.SettingNotFoundException exception) {
			exception.printStackTrace();
		}
        AppLog.log("home onCreate cp0 ");

		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// 僅在 api 版本 >= 21 才需要下列檢查動作
					if (Build.VERSION.SDK_INT >= 21) {
						ActivityManager am = (ActivityManager) Home.this.context.getSystemService(Context.ACTIVITY_SERVICE);
						ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
						Debug.MemoryInfo dmi = new Debug.MemoryInfo();

						if (notificationManager == null) {
							notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
						}
						if (notificationManager != null) {
							notificationManager.cancel(retryLimit);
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
								if (threadRunning == false) {
									threadRunning = true;
									// totalMem, availMem and threshold are in bytes and are shown
									// divided by 1024, so 524288000 bytes of availMem prints as
									// 512000. getTotalPss is printed as returned.
									String strN = String.format("System lowMemory(totalMem:%d,availMem:%d,threshold:%d,App:%d)",
										mi.totalMem / 1024, mi.availMem / 1024, mi.threshold / 1024, dmi.getTotalPss());
									homeManager.logEventEx("A_WARN", strN, true, true);

									if (PageManager.sIsFirstLaunch || PageManager.sIsUpdating ) {
										showLowMemoryNotification();
									} else {
										if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ?????????_1 non device connect");
										if (notificationManager != null) {
											if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ?????????_2 non device connect");
											notificationManager.cancel(retryLimit);
											if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ?????????_3 non device connect");
										}
									}
								} else {
									// 如果在初始化或updating, 再留通知
									if (PageManager.sIsFirstLaunch || PageManager.sIsUpdating ) {
										showLowMemoryNotification();
									} else {
										if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ?????????_4 non device connect");
										if (notificationManager != null) {
											if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ?????????_5 non device connect");
											notificationManager.cancel(retryLimit);
											if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ?????????_6 non device connect");
										}
									}
								}
							} else {
								if (threadRunning) {
									if (notificationManager == null) {
										notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									}

									if (notificationManager != null) {
										notificationManager.cancel(retryLimit);
										if (AppConfig.verboseLogging) Log.i("home", " memoryInfo. mNotificationManage.cancel(mnLowMemNotifyID); ????????? ");
									}
								}
								threadRunning = false;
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
		workerThread.start();
        AppLog.log("home onCreate cp1 ");

		powerReceiver = new PowerChangedReceiver();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(powerReceiver, intentFilter);
		powerReceiver.setonPowerStatus(new PowerChangedReceiver.onPowerStatus() {
			@Override
			public void onPowerStatus(boolean bIsScreanOn) {
				AppLog.log("Home.onPowerStatus bIsScreanOn="+bIsScreanOn+";HomeManager._af._isOnPause="+ HomeManager.lockState.paused+";isApplicationInForeground="+Home.isApplicationInForeground(context));
				if( bIsScreanOn ) {
					// A screen-on while the activity is not resumed clears isInForeground, so
					// foreground state is re-evaluated.
					if (Home.activityResumed == false) {
						Home.isInForeground = false; // force to reset
					}

					if (AppConfig.moveToBackEnabled && popupShown && SettingsStore.autoGo2Foreground) {
						if ( isScreenOn2() ) {
							// The flag is cleared before posting, so the task is moved to the back
							// at most once per launch that asked for it. A delay of 0 runs the
							// task on the next main-loop pass.
							popupShown = false;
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
                                            FloatWindowView floatWindow = FloatWindowManager.floatWindow;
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

        // Battery level (%) and temperature (°C) feed the battery alarm.
        batteryReceiver = new BatteryChangedReceiver();
        batteryReceiver.listener = new BatteryChangedReceiver.BatteryListener() {
            @Override
            public void onBatteryChanged(int nSoc, float nTemperature) {
                maxProgress = nSoc;
                textSizeSp = nTemperature;
                HomeManager.batteryInfo.available = true;
                checkBatteryAlarm();
            }
        };
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        notificationReceiver = new NotifycationBroadcastReceiver();
        IntentFilter intentFilterNB = new IntentFilter("com.Notifycation_ok");
        intentFilterNB.addAction("com.Notifycation_cancel");
        intentFilterNB.addAction("com.Notifycation_checkbox");
        // the app's own broadcasts: Android 14 wants receivers of them registered as not exported
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(notificationReceiver, intentFilterNB, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, intentFilterNB);
        }
        // The action and extras follow the sender's names as they stand. Each
        // "com.Notifycation_checkbox" broadcast flips the stored auto-foreground setting. Each
        // "com.Notifycation_ex" broadcast flips bWaitExit.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLog.log("Home.onNotifycationBroadcastReceiverChk");
                // equals is called directly on the "data" extra, so senders must always include
                // it.
                String T_Show = intent.getStringExtra("data");

                AppLog.log("Home.onNotifycationBroadcastReceiverChk :" + T_Show);
                if (T_Show.equals("com.Notifycation_checkbox")) {
                    popupCount = 2;
                    SettingsStore.setAutoGo2Foreground(!SettingsStore.autoGo2Foreground);
                    showStatusNotification(true);
                }
                else if(T_Show.equals("com.Notifycation_ex"))
                {
                    isPaused =  !isPaused;
                    showStatusNotification(true);
                }
            }
        };
        IntentFilter filter = new IntentFilter("android.intent.NotifycationReceiver");
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(broadcastReceiver, filter);
        }

        // registerActivityLifecycleCallbacks exists only from API 14 onward.
        if (Build.VERSION.SDK_INT >= 14 ) {
            lifecycleCallbacks = new HomeLifecycleCallbacks(this);
            ((Home)context).getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        checkOtgSetting();

		// READ_PHONE_STATE is requested with its own request code only on API 28 and above, and only
		// when the config asks for it.
		if ( AppConfig.readPhoneStateNeeded && Build.VERSION.SDK_INT >= 28) {
			if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_PHONE_STATE_REQUEST_CODE);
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

        callbackHandler.setAutoBrightness();

        if (null != soundPlayer) {
            soundPlayer.releasePlayer();
            soundPlayer = null;
        }

        cancelWakeLockTimeout();
		// The interrupt is what ends the 3-second memory loop.
		if (workerThread.isAlive()) {
			workerThread.interrupt();
		}
		if (looperThread != null) {
			looperThread.quit();
		}
		if (lifecycleCallbacks != null) {
			getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		}

        // Each receiver registered in onCreate is unregistered here. The null checks cover an
        // onCreate that stopped before registering them.
        if (powerReceiver != null) {
            context.unregisterReceiver(powerReceiver);
        }
        if (batteryReceiver != null) {
            context.unregisterReceiver(batteryReceiver);
        }
        if (notificationReceiver != null) {
            context.unregisterReceiver(notificationReceiver);
        }
        if (broadcastReceiver != null)
        {
            context.unregisterReceiver(broadcastReceiver);
        }
        // These shared flags are reset last, after every other cleanup step has finished.
        destroyed = true;
		HomeManager.lockState.active = false;
        PageManager.sIsFirstLaunch = false;
        if ( bleControl!=null)
            bleControl.cancelNoticeCheck();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && finishing) {

			// An open info panel takes priority: it is closed along with the search, and nothing
			// else runs for this press.
			if(infoLayout.getVisibility()== View.VISIBLE){
				setInfoView(false);
				hideSearch();
				setBlueFloatButtonVisibility(View.VISIBLE);

				return false;
			}

			// On page 0, a back press is swallowed while devManagerFragment exists but is not running.
			if(currentPageIndex==0)
				if(devManagerFragment!=null) {
					if(!devManagerFragment.isRunning()) {
						return false;
					}
				}

			if(userManualFragment!=null && ! userManualFragment.handleBackPress()){
				return false;
			}

			if(devListAdapter!=null && devListAdapter.shown){
				// The scanner view stays open when it does not accept the back press. The press is
				// consumed either way.
				if(devListAdapter.onBackPressed()){
					// The service stays on only when keepServiceOnBack is set. In that case the
					// panel is closed unless it is pinned, and forcePanelDismiss closes even a
					// pinned panel.
					if(AppConfig.useLogoIcon) {
						if(AppConfig.keepAliveMode || !AppConfig.panelPinned)
							dismissPanel();
					}
					else{
						setServiceEnabled(false);
						dismissPanel();
					}
					setBlueFloatButtonVisibility(View.VISIBLE);
				}

				return false;
			}

			// This bounds check avoids an index error when currentPageIndex points past the fragment
			// list.
			if (fragments.size() > currentPageIndex) {
				Fragment userFragment = fragments.get(currentPageIndex);
				// This is an exact class match, so subclasses of FragmentOhaWebCtrl are not asked.
				if (userFragment.getClass() == FragmentOhaWebCtrl.class) {
					if (((FragmentOhaWebCtrl) userFragment).handleBackPress()) {
						return false;
					}
				}
			}

			// each back press removes the last character of the search text
			if(searchListView!=null && (searchListView.getVisibility()==View.VISIBLE) && searchText.length()>0){

				// For example, "abc" becomes "ab". A single remaining character clears the query
				// and hides the list instead.
				if(searchText.length()>1){
					searchText = searchText.substring(0,searchText.length()-1);
					searchView.setQuery(searchText,false);
				}
				else {
					searchView.setQuery("", false);
					searchText = "";
					searchListView.setVisibility(View.INVISIBLE);
					setBlueFloatButtonVisibility(View.VISIBLE);
				}
				return false;
			}

			// a second back press within 3 seconds quits the app
			if (! backPressArmed && ! AppConfig.skipQuitConfirm) {

				backPressArmed = true;
				Toast.makeText(this, context.getString(R.string.QuitNote), Toast.LENGTH_SHORT).show();

				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						backPressArmed = false;
					}
				}, 3000);
			}else{
				// The second press stops work before leaving, and it still reaches super.onKeyDown
				// afterwards.
				homeManager.stopOmass(true);
				if(!AppPreferences.initialDone)
					finish();
				super.onBackPressed();
			}
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// This makes later getIntent() calls return the newest intent rather than the launching
		// one.
		setIntent(intent);


	}


	@Override
	public void onPause() {

		super.onPause();

		if(AppConfig.verboseLogging)
			Log.i("home", "home App onPause");

		// Exceptions here are logged and swallowed, so the running-device check below still runs.
		try{
			homeManager.onPause();

			callbackHandler.stopSensor();
		if(orientationListener!=null && orientationListener.canDetectOrientation()) orientationListener.disable();

		ohaManager.stop();

		int i, size=fragments.size();

		// The loop only runs when the last entry is non-null.
		if(size>0 && fragments.get(size-1)!=null)
		for(i=0;i<size;i++) {
			if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
				{
					FragmentOhaWebCtrl wCtrl = (((FragmentOhaWebCtrl) fragments.get(i)));
					// Each reload has its own try, so one failing fragment does not stop the rest.
					try{
						wCtrl.scheduleBgReload();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		}catch (Exception e){
			e.printStackTrace();
		}
		AppLog.write("Home.onPause notifBackgroundNotification");
		if(homeManager.checkRunningDevice(false)){
			AppLog.write("Home.onPause notifBackgroundNotification cp1");
			showStatusNotification(false);
			// Foreground and lock state are read when this fires, 30 s later, not at pause time.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					AppLog.write("Home.onPause notifBackgroundNotification cp3:"+isApplicationInForeground(context));

					if(HomeManager.lockState.locked || !isApplicationInForeground(context)) startBackgroundService(true);

				}
			},30000);

		}

		AppLog.write("Home.onPause notifBackgroundNotification cp2");
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		if(AppConfig.floatButtonEnabled) floatHomeButton.resetTopPosition();

		searchText = newText;

		// usePreviewSearch decides whether the preview panel or the list view shows the results.
		if (TextUtils.isEmpty(newText)) {

			if(AppConfig.usePreviewSearch) manualPanel.setVisibility(View.INVISIBLE); else
			searchListView.setVisibility(View.INVISIBLE);
		} else {

			searchText=newText;

			if(AppConfig.usePreviewSearch) showSearchPreview(homePrefs.getSuggestions(newText,true),homePrefs.resultCount);
			else {
				setListItems(homePrefs.getSuggestionArray(newText,true));
				searchListView.bringToFront();
				searchListView.setVisibility(View.VISIBLE);
				setBlueFloatButtonVisibility(View.INVISIBLE);
			}
		}
		// Returning false leaves the SearchView's default behaviour in place.
		return false;

	}

	@Override
	public boolean onQueryTextSubmit(String newText) {

		searchText = newText;

		webSearch(newText);

		homeManager.recordSubDevInfo(newText);

		if(userManualFragment!=null)
			if(userManualFragment.searchHistory!=null)  userManualFragment.searchHistory.addSearchText(newText);
		return false;

	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result means the request was interrupted, so nothing is granted or denied.
		if (grantResults == null || grantResults.length == 0) {
			return;
		}
		switch (requestCode) {
			// Request 1 is the coarse location request used before a Bluetooth scan.
			case 1:
				if(grantResults[0]==PackageManager.PERMISSION_GRANTED){

					mainHandler.post(new Runnable() {
						@Override
						public void run() {

							// Below API 23 the scan starts directly. From 23 on, it waits until
							// location services are enabled.
							if (Build.VERSION.SDK_INT < 23) {
								AppLog.write("Home startBtScan cp1.1");
							} else {

								boolean locationEnabled = PermissionUtil.isLocationEnabled(context);
								if(!locationEnabled){
									showLocationDialog();
									return;
								}
								AppLog.write("Home startBtScan cp1.0");
							}

							homeManager.startBtScan(screenOn);

						}
					});
				}else if(grantResults[0]==PackageManager.PERMISSION_DENIED){
					new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.app_name))
							.setMessage(context.getString(R.string.ble_permission_msg))
							.setNegativeButton(context.getString(R.string.Retry), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (Build.VERSION.SDK_INT >= 23) {

										// For Android < Android M, self permissions are always granted.
										if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
											requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
										}

										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(context, getString(R.string.ble_permission_msg),Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							})
							.setNeutralButton(context.getString(R.string.action_settings), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));

									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, getString(R.string.ble_permission_msg),Toast.LENGTH_LONG).show();
										}
									});

								}
							})
							.setPositiveButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
								}
							}).create().show();
				}
				break;
			case 2:
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						// Only a grant at index 0 opens an image chooser. The web fragment is
						// tried before the manual fragment.
						if (i == 0) {
							AppLog.write("PERMISSION_REQUEST_CAMERA");
							FragmentOhaWebCtrl wCtrl= findCurrentWebCtrl();
							if(wCtrl!=null) {
								AppLog.write("PERMISSION_REQUEST_CAMERA cp0");
								wCtrl.openImageChooser(wCtrl.imageMimeType);
								// Returning here stops the loop, so later permissions in this
								// result are not checked.
								return;
							}

							AppLog.write("PERMISSION_REQUEST_CAMERA cp1");
							fra_user_manual_main manualFragment=getManualFragment();
							if(manualFragment!=null) {
								AppLog.write("PERMISSION_REQUEST_CAMERA cp2");
								manualFragment.openImageChooser(manualFragment.imageMimeType);
								return;
							}
						}
					}
					else Toast.makeText(this,"权限"+permissions[i]+"申请失败", Toast.LENGTH_SHORT).show();
				}
				// No chooser opened: the page's file input gets no file, as when the chooser is cancelled.
				if (fileChooserCallback != null) {
					fileChooserCallback.onReceiveValue(null);
					fileChooserCallback = null;
				}

				break;

			default:
				break;
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

        AppLog.info("Home.onResume.mbIsResumeNeedMoveTaskToBack=" + animRunning + "app_oha_Settings.mAutoGo2Foreground" + SettingsStore.autoGo2Foreground);
        boolean bIsScreanOn = isScreenOn2();
        boolean bIsForeground = isApplicationInForeground(this.context);
        AppLog.info("Home.onResume bIsScreanOn=" + true + ";HomeManager._af._isOnPause=" + HomeManager.lockState.paused + ";isApplicationInForeground=" + bIsForeground);
        if (AppConfig.moveToBackEnabled && this.animRunning && SettingsStore.autoGo2Foreground && bIsScreanOn) {
            // The flag is cleared before posting, so each service launch sends the task to the
            // back at most once. A later resume takes the normal path.
            this.animRunning = false;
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
                            FloatWindowView floatWindow = FloatWindowManager.floatWindow;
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
                if (this.callbackHandler.inAdjust) {
                    this.callbackHandler.setBrightnessLevel(this.callbackHandler.stage);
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
                    AppLog.info("home onResume bIsHaveDevice=" + homeManager.pageProvider.bIsHaveDevice());
                    // Pages are auto-loaded only when no device is attached and no page table
                    // exists yet.
                    if (!homeManager.hasDevice() && homeManager.pageProvider.GetPageTable() == null) {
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
                                if (!PopupUtil.assetExists(context, strCheckpath)) {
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
                        AppLog.info("Home.onResume show _dialog_app_gen mHomeManager.mOhaCtrl.bIsHaveDevice() cp0=" + Home.this.homeManager.pageProvider.bIsHaveDevice());
                        // With the dialog enabled, loading waits for the user's answer. Otherwise
                        // the URLs computed above are loaded at once.
                        if (AppConfig.showAppGenDialog) {
                            AppLog.info("Home.onResume show _dialog_app_gen mHomeManager.mOhaCtrl.bIsHaveDevice()=" + Home.this.homeManager.pageProvider.bIsHaveDevice());
                            SerialDialog _appGenDailog = new SerialDialog(context, (View) viewPager.getParent(), "", "");
                            _appGenDailog.showEditDialog(new SerialDialog.SerialListener() {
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
                                                        if (!PopupUtil.assetExists(context, strCheckpath)) {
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
                                                homeManager.pageProvider.loadPageByPlugIn(strDevUrl, _strConfigUrl, _strSoftUrl);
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
                                    homeManager.pageProvider.loadPageByPlugIn(strDevUrl, _strConfigUrl, _strSoftUrl);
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
                        if (pageSwitched) {
                            try {
                                if (fragmentAdapter != null) {
                                    AppLog.info("Home.onResume() .notifyDataSetChanged()");
                                    relayToManager("A_EVEN", "HOME :: onDevPlugIn : ScreenOn()onResume()  mFragmentAdapter.notifyDataSetChanged()", true);
                                    fragmentAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The flag is set again on failure, so a later resume retries the
                                // adapter refresh.
                                pageSwitched = true;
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
        if (!HomeManager.lockState.running && homeManager.lastDeviceTag.equals("") && infoLayout.getVisibility() == View.INVISIBLE) {
            refreshPageState();
        }

        if (infoLayout.getVisibility() == View.VISIBLE) {
            infoFragment.onResume();
            setHintVisible(false);
            hideButtonsForMode();
        }

        // The paused state is cleared only after the checks above, so they still see the state
        // from before the resume.
        HomeManager.lockState.paused = false;

        if (AppConfig.notificationPending && NotificationActivity.s_bAlarmState) {
            NotificationActivity.s_bAlarmState = false;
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
        ohaManager.start();
        // Only the first FragmentOhaWebCtrl gets handleAppResume. The loop is skipped entirely
        // when the last list entry is null. The class name is compared exactly, so a subclass does
        // not match.
        int fragmentCount = fragments.size();
        if (fragmentCount>0){
            if(fragments.get(fragmentCount-1)!=null) {

                for (int fragment_index = 0; fragment_index < fragmentCount; fragment_index++) {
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


    @Override
    protected void onStart() {
        super.onStart();
        if (AppConfig.verboseLogging) {
            Log.i("home", "home App onStart");
        }
        //----------
        if (AppConfig.moveToBackEnabled && SettingsStore.autoGo2Foreground) {
            try {
                AppLog.info("Home.onStart");
                Intent intent = getIntent();
                Bundle bundle = intent.getExtras();
                this.animRunning = bundle.getBoolean("IsCallByService");
                this.popupShown = bundle.getBoolean("bIsPowerOnNeedMoveTaskToBack");
                intent.removeExtra("IsCallByService");
                intent.removeExtra("bIsPowerOnNeedMoveTaskToBack");
                AppLog.info("Home.onStart.intent.mbIsPowerOnNeedMoveTaskToBack=" + popupShown);
                AppLog.info("Home.onStart.intent.mbIsResumeNeedMoveTaskToBack=" + animRunning);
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
        this.isCalledByService = true;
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
        this.isCalledByService = false;
    }

    /**
     * Saves the page indices of the plug-in devices and applies them
     * to the matching web control fragments.
     */
    protected void resetPageIds() {
        FragmentOhaWebCtrl pluginFragment = null;
        int nDeviceInfoSize = homeManager.allPages.size();
        AppLog.info("Home ReSetFraPageId DevManagerWebView nDeviceInfoSize=" + nDeviceInfoSize);
        for (int nDeviceIndex = 0; nDeviceIndex < nDeviceInfoSize; nDeviceIndex++) {
            PageManager.PageInfo DeviceInfoTemp = this.homeManager.allPages.get(nDeviceIndex);
            AppLog.info("Home ReSetFraPageId DevManagerWebView sub=" + nDeviceIndex + ";DeviceInfoTemp.byDeviceType=" + DeviceInfoTemp.pageType);
            // Type 0 entries change nothing. Only type 2 entries are saved and applied.
            if (DeviceInfoTemp.pageType.byteValue() == 0) {
                if (DeviceInfoTemp.pageMode.byteValue() == 0) {
                    int nPageIndex = DeviceInfoTemp.ohaListIndex;
                }

            } else if (this.homeManager.allPages.get(nDeviceIndex).pageType.byteValue() == 2) {

                int nPageIndex = DeviceInfoTemp.ohaListIndex;
                int nOhaPageIndex = DeviceInfoTemp.ohaPageIndex;
                // The indices are saved before the -1 check, so an unlisted page is stored as
                // well.
                AppPreferences.savePageIndexWithSub(DeviceInfoTemp.modelName, DeviceInfoTemp.strSoftwareUrl, nOhaPageIndex, nPageIndex);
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
        Drawable pageIcon = this.homeManager.pageProvider.getIconDrawable(this.homeManager.ohaPageId);
        Drawable tabIconActive = this.homeManager.pageProvider.getTabIconActDrawable(this.homeManager.ohaPageId);
        Drawable tabIconInactive = this.homeManager.pageProvider.getTabIconInactDrawable(this.homeManager.ohaPageId);
        String pageName = this.homeManager.pageProvider.getTitle(this.homeManager.ohaPageId);
        String pageHint = this.homeManager.pageProvider.getSubtitle(this.homeManager.ohaPageId);
        String pageUrl = this.homeManager.pageProvider.getPageName(this.homeManager.ohaPageId);
        String modelName = this.homeManager.pageProvider.getModelName(this.homeManager.ohaPageId);
        // Add the new page
        this.addNewWebPage(this.homeManager.ohaPageId, modelName, pageUrl, pageName, pageHint,
                pageIcon, tabIconActive, tabIconInactive, this.homeManager.isOnline);
    }

	private abstract class ActionTask implements Runnable {
		
		public int pageIndex = 0;	
		public String modelName;
		public String title;

		public String pageName;
		String softwareUrl;

		public String copilotName;
		public ActionTask(int nIndex, String strModelName, String strPageName, String strTitle, String strCoPilotName,
                          Drawable bgImage, Drawable bgImage1, Drawable bbgImage, boolean v5main, String _softwareUrl)
		{
			this.pageIndex = nIndex;
			this.modelName = strModelName;
			this.pageName = strPageName;
			this.title = strTitle;
			this.copilotName = strCoPilotName;
			softwareUrl = _softwareUrl;
		}
	}

	public void relayToManager(String componentName,String ver,boolean downloadNow)
	{
		homeManager.logEvent(componentName,ver,downloadNow);
	}

	// Returns the tab index of the web control fragment showing the given OHA page, or -1
	int findTabIndex(int nOhaIndex) {
		int nIndex = 0;
		for (int i = 0, k = fragments.size(); i < k; i++) {
			String stClassName = fragments.get(i).getClass().getName();
			if (stClassName.equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
				FragmentOhaWebCtrl fragment = (FragmentOhaWebCtrl) fragments.get(i);
				if(fragment.pageId2 == nOhaIndex) {
					nIndex = nOhaIndex;
					homeManager.ohaPageId = nIndex;
					if(fragment.pageId != -1)
					{
						return fragment.pageId;
					}
				}
			}
		}
		return -1;
	}


	/**
	 * Adds a page in three stages: a posted check that may reload pages or return early, a posted
	 * build of the PageInfo, then loading the page URL once both waits end. The calling thread
	 * sleeps for up to about 10 s at each wait loop.
	 */
	protected void addNewWebPage (int nPageIndex, String strModelName, String strPageName, String strTitle, String strCoPilotName,
								  Drawable bgImage, Drawable bgImage1, Drawable bbgImage, boolean v5main)
	{
		// Decided here, before anything is posted, so the calling thread knows whether to run the
		// longer add-page wait below.
		homeManager.selectedOhaIndex = nPageIndex;	
		mbIsLoadingFlagged=false;
		try {
			if (!AppPreferences.omassProOwned)
				if (homeManager.isOmassMode())
					mbIsLoadingFlagged=true;
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
		mbIsAddPageDone = false;
		mainHandler.post(new ActionTask(nPageIndex, strModelName, strPageName, strTitle, strCoPilotName, bgImage, bgImage1, bbgImage, v5main,homeManager.softwareUrl) {
			
			@Override
			public void run() {
				boolean bIsOmass = false;
				try {
					bIsOmass = homeManager.isOmassMode ();
				}
				catch (Exception e)
				{
					e.printStackTrace ();
				}
				boolean isSelectList = true;
				// Applies only the first time oMass mode is seen without the pro flag; setting the
				// flag first keeps this branch from running again.
				if (!AppConfig.testPlugMode && !AppConfig.testProMode && !AppPreferences.omassProOwned && bIsOmass) {

					AppPreferences.setOmassProOwned (true);
					homeManager.reloadPages ();

					// True only when softwareUrl starts with "NA".
					if(softwareUrl.indexOf("NA") == 0)
					{
							// The device map data is cleared unless a temporary page with id -2
							// already exists.
							PageManager.PageInfo _DeviceInfoTemp = homeManager.getPageInfoByOhaId (-2);
							if(_DeviceInfoTemp == null || !_DeviceInfoTemp.isTemp)
							{
									mbIsLoadingFlagged = true;
									String _store = "";
									SettingsStore.setDevManagerMapData(_store);
							}
                            isSelectList = false;

					}
					else if(pageName.compareTo("Official") == 0 && modelName.equals("oMass"))
					{
                            PageManager.PageInfo _DeviceInfoTemp = homeManager.getPageInfoByOhaId(-2);
                            if (_DeviceInfoTemp == null || !_DeviceInfoTemp.isTemp) {
                                    mbIsLoadingFlagged = true;
                                    String _store="";
                                    SettingsStore.setDevManagerMapData(_store);
                            }
                            if(!AppConfig.mapModeEnabled) {
                                AppLog.info("Home.SelectListItem CP5 ");
                                selectWebPage(0, false);
                                // addDefaultPage returns false when the page is already there; the
                                // add then stops.
                                boolean bIsAlready = !homeManager.addDefaultPage((byte) currentPage);
                                if (bIsAlready) {
                                    if (AppConfig.verboseLogging)
                                        Log.d("TENS", "mHome.AddNewWebPage return already had this page??");


                                    return;
                                }
                            }
                            else
                            {
                                homeManager.resetFragment();
                                refreshFragList(false);
                            }
					}
                    else if (modelName.equals("&oMass")) {

                                PageManager.PageInfo _DeviceInfoTemp = homeManager.getPageInfoByOhaId(-2);
                                AppLog.info("Home.AddNewWebPage CP0");
                                if (_DeviceInfoTemp == null || !_DeviceInfoTemp.isTemp) {
                                        AppLog.info("Home.AddNewWebPage CP1");
                                        mbIsLoadingFlagged = true;

                                        String _store = "";
                                        SettingsStore.setDevManagerMapData(_store);
                                }

                                if(!AppConfig.mapModeEnabled) {
                                    AppLog.info("Home.SelectListItem CP6 ");
                                    selectWebPage(0, false);
                                }
                                else
                                {
                                    homeManager.resetFragment();
                                    refreshFragList(false);
                                }
                    }


				    	int iSize = homeManager.allPages.size ();
				    	if (AppConfig.verboseLogging) {
				            Log.i("getTag()", "Home.AddNewWebPage :before ResetMapData size=" + iSize);
				            for (int i = 0; i < iSize; i++) {
				                Log.i("getTag()", "Home.AddNewWebPage :before ResetMapData index=" + i + (homeManager.allPages.get(i)).modelName);
				            }
                        }
	        		} else if (AppConfig.mapModeEnabled) {

							// In map mode the new page goes after the existing fragments;
							// otherwise at currentPage.
							boolean added =  homeManager.addDefaultPage ((byte) fragments.size ());

							if (!added) {
								homeManager.logEvent ("A_EX","mHomeManager.AddPage return already had this page",true);
								if (AppConfig.verboseLogging) Log.e("TENS", "Home.AddNewWebPage return already had this pag");
								return;
							}
					}
					else
					{
							boolean added = homeManager.addDefaultPage ((byte) currentPage);
							if (!added)
							{
								homeManager.logEvent ("A_EX","mHomeManager.AddPage return already had this page",true);
								if (AppConfig.verboseLogging) Log.e("TENS", "Home.AddNewWebPage return already had this page");
								return;
							}
	        		}
					if (modelName != null) {
						if (modelName.equals("oMass") || modelName.equals("&oMass")) {
							HomeManager.omassStatus = homeManager.omassCtrl.getFirmwareVersionText();
							// Any version other than "N/A" must parse as a decimal. With "0.9"
							// page 0 is selected; with "1.0" it is not.
							if (PageManager.sIsFirstLaunch) {
								if (HomeManager.omassStatus.equals("N/A")) {
									isSelectList= false;
								} else {
									double dValue = Double.parseDouble(HomeManager.omassStatus);
									if (dValue < 0.95) {
										isSelectList= false;
									}
								}
							}
						}
					}
					if(isSelectList == false) {
						selectWebPage(0, false);
					}
			}
			
		});

		if(mbIsLoadingFlagged) {
            // Posted before the semaphore exists but runs a second later, so it finds the
            // semaphore and ends the wait after about one second.
            mainHandler.postDelayed(addPageTimeout,1000);
			addPageSemaphore = new Semaphore(0);
			if (AppConfig.verboseLogging) Log.d("TENS", "Home.AddNewWebPage : mohaAddProoMassSemaphore 1_1_0 start wait ");
			try {
				addPageSemaphore.acquire (1);
			} catch (InterruptedException ex) {
				ex.printStackTrace ();
			}
            if (AppConfig.verboseLogging) Log.d("TENS",
					"Home.AddNewWebPage : mohaLoadSemaphore 1_1_0 done wait");
			try {
				AppLog.info("Home.AddNewWebPage pro omass newpage ..IsWebCtrlReady wait="+0+";DevManagerWebView.IsWebCtrlReady.mbIsWebViewInitDone:"+devManagerFragment.isListReady() );
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}
			int num = 0;
			AppLog.info("Home.AddNewWebPage pro omass newpage ..IsWebCtrlReady start wait ="+num+";DevManagerWebView.IsWebCtrlReady.mbIsWebViewInitDone:"+(devManagerFragment != null && devManagerFragment.isListReady())+";bIsProViewInitialDone" + SettingsStore.initialized );
			// wait until the device manager view and the pro view are ready, at most 100 rounds
			while (devManagerFragment != null && (!devManagerFragment.isListReady() || !SettingsStore.initialized)) {

				if (num < 100) {
					num++;
					try {
						Thread.sleep(100);
						AppLog.info("Home.AddNewWebPage pro omass newpage ..IsWebCtrlReady wait="+num+";DevManagerWebView.IsWebCtrlReady.mbIsWebViewInitDone:"+devManagerFragment.isListReady() );
					} catch (Exception ex) {
						ex.printStackTrace ();
					}
				} else
					break;
			}
		}
		// A new semaphore each call; loadTimeoutTask releases it after 500 ms, which bounds the acquire
		// below.
		loadSemaphore = new Semaphore (0);
		mainHandler.postDelayed (loadTimeoutTask, 500);
		if(!mbIsLoadingFlagged) {
			mainHandler.postDelayed (new ActionTask(nPageIndex, strModelName, strPageName, strTitle, strCoPilotName, bgImage, bgImage1, bbgImage, v5main,homeManager.softwareUrl) {

				@Override
				public void run() {
			
					PageManager.PageInfo info = new PageManager.PageInfo ();		
					// The new page goes at the end of the list, after the current fragments.
					info.ohaListIndex = fragments.size();
					info.pageType = (byte) 2;
					info.ohaPageIndex = pageIndex;
					info.modelName = modelName;
					info.pageName = pageName;
					info.title = title;
					info.subtitle = copilotName;
					info.strSoftwareUrl = softwareUrl;
					info.strConfigUrl = homeManager.pageProvider.getConfigUrl(pageIndex);
					// Only model names starting with "&" also get a long URL; a null name skips
					// this.
					if(null != modelName && modelName.indexOf("&") == 0)
					{
						info.longUrl =homeManager.pageProvider.getLongUrl(pageIndex);
					}					
					info.iconPath = homeManager.getIconPath(pageIndex);
					if(!info.isTemp && null != devManagerFragment) {
						devManagerFragment.connectDevice(info.title,info.strSoftwareUrl, info.title, info.subtitle, homeManager.pageProvider.getPageVersion(pageIndex),info.iconPath,info.createdAt,pageIndex);
					}
					AppLog.info ("Home.AddNewWebPage CP2.0 nNewPageIndex=");
					int nNewPageIndex = moveToNewPage (info,mbIsLoadingFlagged);
					AppLog.info ("Home.AddNewWebPage CP2 nNewPageIndex="+nNewPageIndex);
					AppPreferences.savePageIndexWithSub (modelName, softwareUrl, pageIndex, nNewPageIndex);
					if(info.strSoftwareUrl.equals("api://bg/DM.html") )
					{
						// The original URL is stored only while the saved value is the text
						// "null", so an existing one is kept.
						if(AppPreferences.getDevOrgUrl(pageIndex).equals("null"))
							AppPreferences.setDevOrgUrl(pageIndex,"api://bg/DM.html");
					}
					try {
						findTabIndex (pageIndex);
						homeManager.reloadPages ();
						resetPageIds ();
					} catch (Exception ex) {
						ex.printStackTrace ();
						// Also set on failure so the caller stops waiting instead of spending the
						// full 10 s.
						mbIsAddPageDone=true;
					}
					mbIsAddPageDone=true;
				}
			}, 0);
			AppLog.info ("Home.AddNewWebPage : mohaLoadSemaphore 1_1 start wait");
		}
		else
		{
			refreshFragList(true);
                    mainHandler.post(new Runnable() {
				@Override
				public void run() {
					startBackgroundService(true);
					mbIsAddPageDone = true;
				}
			});
		}
		try {
			loadSemaphore.acquire(1);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		// wait for the posted add-page work to finish, at most 100 rounds
		for (int nWaitCount = 0; !mbIsAddPageDone && nWaitCount < 100; nWaitCount++) {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			AppLog.info("Home.AddNewWebPage : wait mbIsAddPageDone WaitCount=" + nWaitCount);
		}

		AppLog.info ("Home.AddNewWebPage : mohaLoadSemaphore 1_2  wait done");

		// Removed so a pending timeout cannot release the semaphore the next call creates in the
		// same field.
		mainHandler.removeCallbacks (loadTimeoutTask);
		boolean enableApiUi = homeManager.pageProvider.getIsEnableApiUi (nPageIndex);
		try {
		try {
			if (strModelName.startsWith("&") || enableApiUi) {
				String uiConfigUrl = homeManager.pageProvider.getUiConfigUrl (nPageIndex);
				// Keeps the directory of the UI config URL: ".../pages/ui.json" becomes
				// ".../pages/default.html". With no separator, lastIndexOf gives -1 and the result
				// is plain "default.html".
				String dmConfig = uiConfigUrl.substring (0, uiConfigUrl.lastIndexOf (File.separator) + 1) + "default.html";
				AppLog.info ("Home.AddNewWebPage, _configUrl=" + uiConfigUrl + ", _softUrl=" + dmConfig);
				// Online pages are opened with OHA_RO=true.
				if (homeManager.isOnline) dmConfig += "?OHA_RO=true";
				if (OhaOptions.showEnabled && enableApiUi) {
					AppLog.info ("Home.AddNewWebPage,cp01 runUrlLoadLocal");
					// Only the part of modelName before the first ':' is used.
					openPage (homeManager.modelName.split (":")[0] + ";" + dmConfig, true, nPageIndex);
				}
				else {
					String strLoadUrl = homeManager.modelName + ";" + dmConfig;
					if (!enableApiUi) {
						strLoadUrl = homeManager.getSoftwareUrl (nPageIndex);
						AppLog.info ("Home.AddNewWebPage,cp01.0" + " strLoadUrl=" + strLoadUrl);
						if (!AppConfig.keepRawUrl) {
							strLoadUrl = NetLoader.ensureTrailingSlash (strLoadUrl);
							AppLog.info ("Home.AddNewWebPage,cp01.1" + " strLoadUrl=" + strLoadUrl);
						}
					}
					AppLog.info ("Home.AddNewWebPage,cp02 strLoadUrl=" + strLoadUrl);
					runUrlLoadNetwork (strLoadUrl);
				}
			}
			else {
				String software = homeManager.pageProvider.getSoftwareUrl (nPageIndex);
				runUrlLoadNetwork (software);
			}
			// Cleared once the URL load is started; the adapter's failure listener sets it again.
			pageSwitched = false;

            if(AppConfig.mapModeEnabled) {
                if (AppConfig.devManagerMode) {
                    onDevManagerRefresh();
                } else {
					PageManager.PageInfo info = homeManager.getPageInfoByOhaId(nPageIndex);
					AppLog.info("Home addnewpage mbIsAddPro" + mbIsLoadingFlagged + ";DevManagerWebView");
					if (mbIsLoadingFlagged) {
						mainHandler.post(new PageTask(nPageIndex) {
							@Override
							public void run() {
								AppLog.info("Home addnewpage cp1.."+pageIndex+";DevManagerWebView");
							}
						});
					}

					else
					{
						if (info != null && devManagerFragment != null)
							devManagerFragment.updatePageTitle(info.ohaListIndex,HomeManager.deviceUuid);
					}
					String _str;
					if(info != null) {
						_str = "Home addnewpage ..cp0 _DeviceInfoTemp.nPageIndex=" + info.ohaListIndex + "_nOhaPageIndex=" + nPageIndex + ";DevManagerWebView";
					}
					else {
						_str = "Home addnewpage ..cp0 _DeviceInfoTemp = null;_nOhaPageIndex=" + nPageIndex + "DevManagerWebView ";
					}
					AppLog.info(_str);

					// Waits for the device list on its own thread so the UI thread stays free,
					// then posts the title update back 100 ms later.
					new Thread(new PageTask(nPageIndex) {
						@Override
						public void run() {
							int num = 0;
							// wait until the device manager view is ready, at most 100 rounds
							while (devManagerFragment != null && !devManagerFragment.isListReady()) {
								if (num < 100) {
									num++;
									try {
										Thread.sleep(100);
										AppLog.info("Home addnewpage ..IsWebCtrlReady wait="+num+";DevManagerWebView.IsWebCtrlReady:"+devManagerFragment.isListReady());
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								} else
									break;
							}
								mainHandler.postDelayed(new PageTask(pageIndex) {
									@Override
									public void run() {
										// The only place the loading flag is cleared after a
										// flagged add.
										if (mbIsLoadingFlagged) {
											AppLog.info("Home addnewpage .._nOhaPageIndex=" + pageIndex + ";DevManagerWebView");
											PageManager.PageInfo _DeviceInfoTemp = homeManager.getPageInfoByOhaId(pageIndex);
											mbIsLoadingFlagged = false;
											AppLog.info("Home addnewpage ..cp1_DeviceInfoTemp.nPageIndex" + (_DeviceInfoTemp != null ? String.valueOf(_DeviceInfoTemp.ohaListIndex) : "null") + "_nOhaPageIndex " + pageIndex + "DevManagerWebView ");
											if (_DeviceInfoTemp != null) {
												devManagerFragment.updatePageTitle(_DeviceInfoTemp.ohaListIndex, HomeManager.deviceUuid);
											}
										}
									}
									}, 100);
						}

					}).start();
				}

			}
		} catch (InterruptedException ex) {
			ex.printStackTrace ();
			if (AppConfig.verboseLogging) Log.d("TENS","setDeviceReady by home...runUrlLoadNetwork exception :" + ex.toString());			
			homeManager.logEvent ("A_EX","Home AddNew PAGE fail cp0 Execption = " + ex.toString(),true);
			if (devManagerFragment != null) devManagerFragment.refreshPages ();
			// Rethrown so the outer handler also logs, rolls back the page and shows the failure
			// alert.
			throw ex;
		}
		}
		catch (Exception ex) {
			ex.printStackTrace ();
			homeManager.logEvent ("A_EX","Home AddNew PAGE fail Execption = "+ex.toString(),true);
			AppLog.error("Home AddNew PAGE fail Execption = "+ex.toString());

			 mainHandler.post( new Runnable() {
                @Override
                    public void run() {
                            // Rolls back by removing the last page, which is where the new page
                            // was put.
                            homeManager.removePageAt (homeManager.allPages.size () - 1);
                            AppLog.info("ome AddNew PAGE  ReSetFra");
                            resetFragments ();
                            refreshFragList (true);
							AppContext.showAlert (mainHandler,context, context.getString (R.string.NewPageFail), context.getString (R.string.NewPageFail_Msg), context.getString (R.string.backMsg));
                        }
                    });
			if (devManagerFragment != null) devManagerFragment.refreshPages ();
		}
	}
	/**
	 * Runs on the UI thread; tabCount is taken from fragments at that moment, not at call time.
	 */
	public void refreshFragList(boolean bIsHaveDevManager)
	{	
		AppLog.info("Home.RefreshFragList bIsHaveDevManager=" +  bIsHaveDevManager );
		mainHandler.post(new PageTask(bIsHaveDevManager) {
			@Override
			public void run() {
				try
				{
					AppLog.info("Home.RefreshFragList.post bIsHaveDevManager=" +  flag );
					boolean bIsHaveDevManager = flag;
					tabCount = fragments.size();
					AppLog.info("Home.RefreshFragList.post mTabCount=" +  tabCount );
					resizeTabLine();
					_setPageListent();					
					if(bIsHaveDevManager)
						onDevManagerRefresh ();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

    /**
     * Does nothing until the adapter exists. A failed fragment instantiation only marks the
     * adapter stale.
     */
    void _setPageListent ()
    {
        try {
            if (fragmentAdapter == null) {
                AppLog.info("setPageListent : fail :mFragmentAdapter=null ");
                return;
            }
            AppLog.info("setPageListent :start currentIndex=" + currentPageIndex + "mnDevLastPage" + pageCount);
            fragmentAdapter.setFailureListener(new FragmentViewPagerAdapter.FailureListener() {
                @Override
                public void onInstantiateFailed(int position) {
                    AppLog.error("Home llegalStateException :  " + position);
                    pageSwitched = true;
                }
            });
            fragmentAdapter.setPageChangeListener(new FragmentViewPagerAdapter.PageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int position) {
                    AppLog.info("setPageListent : onExtraPageScrollStateChanged : " + position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                    AppLog.info("setPageListent : onExtraPageScrolled : " + position);
                }

                @Override
                public void onPageSelected(int position) {
                    AppLog.info("setPageListent : onExtraPageSelected : " + position);

                    setPagePosition(position);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
	/**
	 * Keeps at most one view in the overlay; passing null just clears it.
	 */
	public void addTopWebView(WebView v) {
		AppLog.info("HomeManager AddTopWebView");		
		overlayLayout.removeAllViews();
		AppLog.info("HomeManager AddTopWebView cp2");		
		// A view can have only one parent, and adding one that still has a parent throws, so it is
		// detached first.
		if(v != null && v.getParent() != null)
		{
			AppLog.info("HomeManager AddTopWebView cp3");		
			((ViewGroup)v.getParent()).removeView(v);
		}
		AppLog.info("HomeManager AddTopWebView cp4");	
		if(v == null)
		{
			AppLog.info("HomeManager AddTopWebView cp4.0 _WebView=null");
		}
		else
			overlayLayout.addView(v);
		AppLog.info("HomeManager AddTopWebView cp5");
	}
	
	/**
	 * In map mode the page is removed at once on the calling thread; otherwise on the UI thread.
	 * An index past the end of the page list is ignored.
	 */
	void removePageByListIndex(int nSelIndex, final boolean bIsSelect) {
		
		if(AppConfig.mapModeEnabled) {
			if( nSelIndex >= homeManager.allPages.size()) return;
			int nOhaIndex = homeManager.allPages.get(nSelIndex).ohaPageIndex;
			AppLog.info("RemovePageByListIndex nSelIndex="+nSelIndex+";nOhaIndex="+nOhaIndex);
			removePage(nSelIndex, nOhaIndex,bIsSelect);

		}
		else
		{
			mainHandler.post(new OhaTaskBase(bIsSelect, nSelIndex) {
				@Override
				public void run() {
					int nSelIndex = number;
					// Checked again when the task runs, because the page list can change after
					// posting.
					if( nSelIndex >= homeManager.allPages.size()) return;
					int nOhaIndex = homeManager.allPages.get(nSelIndex).ohaPageIndex;
					AppLog.info("RemovePageByListIndex nOhaIndex=" + nOhaIndex);
					removePage(nSelIndex, nOhaIndex, flagOne);
				}
			});

		}
	}

    /**
     * Rebuilds the tab bar from scratch with one inflated circle per page, so it can be called
     * again after pages change.
     */
    void setTabsValue() {

        // With one page or none the bar is hidden, but its single circle is still built so
        // tabIcons stays in step with the pages.
        if (tabCount > 1) {
            dismissPanel();
        } else {
            bannerLayout.setVisibility(View.GONE);
        }
        // Both are cleared so that repeated calls do not leave extra circles; afterwards
        // tabIcons.get(n) is the icon of tab n.
        bannerLayout.removeAllViews();
        tabIcons.clear();
        for (int n = 0, i = 0; n < tabCount; n++, i++) {
            View scanner = LayoutInflater.from(this).inflate(R.layout.clom_top_tab, null);
            LinearLayout ll = (LinearLayout) scanner.findViewById(R.id.ll);
            bottomBar= (LinearLayout) ll.findViewById(R.id.id_tab_main_ll);
            iconImage = (ImageView) ll.findViewById(R.id.ivIcon);
            bottomBar.setId(i);
            bannerLayout.addView(scanner);

            // Converts the tab position into the page id that currentPageIndex is compared with, so
            // the active circle follows the adapter mapping rather than the raw position.
            int nCurIndex=   fragmentAdapter.getMapId(n);

            LinearLayout.LayoutParams parmsLine = (LinearLayout.LayoutParams) ll
                    .getLayoutParams();
            AppLog.error("setTab circle_activity n="+n+"; mnLastIndex="+ currentPage+";nCurIndex="+nCurIndex+";currentIndex="+currentPageIndex);
            if (currentPageIndex == nCurIndex) {
                AppLog.error("setTab circle_activity");
                iconImage.setImageResource(R.drawable.circle_activity);
            } else {
                AppLog.error("setTab circle_non_activity cp0");
                iconImage.setImageResource(R.drawable.circle_non_activity);
            }
            ll.setLayoutParams(parmsLine);

            // With more than one page the first tab is always drawn inactive, even when it matched
            // currentPageIndex just above.
            if(n==0 && tabCount>1)
            {
                AppLog.error("setTab circle_non_activity cp1");
                iconImage.setImageResource(R.drawable.circle_non_activity);
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomBar
                    .getLayoutParams();
            final int w=params.width;
            // shrink the circles so that all of them fit into the tab bar
            if(w*tabCount> screenWidthPx)
            {
                // Integer division, for example screenWidthPx 100 and tabCount 3 gives 33 by 33
                // circles, and 40 wide circles for 4 tabs in a height of 120 become 30 by 30.
                params.width=screenWidthPx/tabCount;
                params.height=screenWidthPx/tabCount;
                bottomBar.setLayoutParams(params);
            }
            // Outside map mode, any tab whose position equals a device page index is forced
            // inactive, overriding the active choice above.
            if(!AppConfig.mapModeEnabled) {
                int size=homeManager.allPages.size();
                for (int sub = 0; sub < size; sub++) {
                    AppLog.error("setTab circle_non_activity mHomeManager.mListDeviceInfo.get(sub).nPageIndex="+homeManager.allPages.get(sub).ohaListIndex+";n="+n);
                    if (homeManager.allPages.get(sub).ohaListIndex == n ) {
                        AppLog.error("setTab circle_non_activity cp2");
                        iconImage.setImageResource(R.drawable.circle_non_activity);
                    }
                }
            }
            tabIcons.add(iconImage);
        }
    }

    /**
     * Tries to switch to the page of the plugged-in device; returns true only if a matching page
     * was found.
     */
    boolean startBackgroundService( boolean isClcikHome)
    {
        AppLog.error("HOME :   AutoSwitchPluginPage cp0 ");
        if (AppConfig.verboseLogging) {
            homeManager.logEvent("A_Debug", "Home.AutoSwitchPluginPage.loadPageByPlugIn=", true);
        }
        boolean bIsSwitch = false;
        try {
            bIsSwitch = switchPageForPlugIn(isClcikHome,homeManager.pluginDevName,
                    homeManager.pluginConfigUrl,
                    homeManager.pluginSoftwareUrl);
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
            homeManager.rootHome=null;
        AppLog.error("RemovePageByOhaIndex cp0;nSelIndex"+nSelIndex);
        homeManager.deletePageByOhaIndex(nSelIndex, nOhaIndex);
        AppLog.error("RemovePageByOhaIndex cp1");
        // Outside map mode the fragment list is rebuilt later on the UI thread; in map mode the
        // fragment is removed now, at nSelIndex + 2, because the first two slots are not counted
        // by nSelIndex (nSelIndex 0 removes fragments[2]).
        if(!AppConfig.mapModeEnabled)
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                resetFragments();
            }
        });
        else
            fragments.remove(nSelIndex + 2);
        // A full reload only happens in map mode with isReload and reloadOnRemove set; map mode
        // without isReload falls through to refreshFragList(true).
        if(AppConfig.mapModeEnabled && isReload) {

                if(AppConfig.reloadOnRemove) {
                    try {
                        AppLog.error("RemovePageByOhaIndex cp2");
                        // Data must be reloaded before page ids are reset and the list is
                        // refreshed, since both read the reloaded device list.
                        homeManager.onDataLoad();
                        resetPageIds();
                        refreshFragList(false);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AppLog.error("RemovePageByOhaIndex cp2.0");
                                    fragmentAdapter.notifyDataSetChanged();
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
        AppPreferences.setDevOrgUrl(nOhaIndex,"null");
        AppPreferences.setDevLastUrl(nOhaIndex,"null");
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
        bannerLayout.setBackgroundDrawable(colorDrawable);
        searchListView = (ListView) findViewById(R.id.ActionBarSearchList);
        searchListView.setVisibility(View.INVISIBLE);
        actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        // While the scanner is showing, only its image is updated and the title bar is left as it
        // was.
        if (devListAdapter != null && devListAdapter.shown) {
            devListAdapter.setupHeaderButtons();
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
        if (searchLayout == null) {
            searchLayout = (RelativeLayout) Home.this.findViewById(R.id.rl_action_bar);
            searchLayout.addView(scanner);
        }
        searchView = (SearchView) Home.this.findViewById(R.id.searchView_actionbar2);
        searchView.setVisibility(View.GONE);

        // In full screen with the title bar hidden, this returns before any click listeners are
        // set.
        if(AppConfig.fullScreen && AppConfig.hideTitleBar) {
            setShowHomeIcon(View.GONE);
            searchLayout.setVisibility(View.GONE);
            return;
        }
        else {
            searchLayout.setVisibility(View.VISIBLE);
        }

        if (AppConfig.actionBarMode) {

            setShowHomeIcon(View.GONE);
            tabIcon = (ImageView) Home.this.findViewById(R.id.action_home);
            searchIcon = (ImageView) Home.this.findViewById(R.id.iv_dev_manager);

            // The size check keeps get() within range when currentPage is past the last fragment.
            if(fragments.size()>currentPage&&  fragments.get(currentPage).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl"))
            {
                FragmentOhaWebCtrl webPage=(FragmentOhaWebCtrl)fragments.get(currentPage);
                boolean isSubdev=false;
                try {
                    isSubdev= homeManager.isSubDevActive(webPage.pageId2,webPage.pageKey,webPage.softUrl);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if(AppConfig.devIconEnabled && bEnable && !isSubdev) {

                    // The new-device icon is only set past the first two pages; otherwise the
                    // current image is left unchanged.
                    if(currentPageIndex>1)
                        searchIcon.setImageResource(R.drawable.ic_dev_manager_new);

                } else {
                    searchIcon.setImageResource(R.drawable.ic_dev_manager_max);
                }
            }
            else {
                if(AppConfig.devIconEnabled && bEnable) {
                    if(currentPageIndex>1)
                        searchIcon.setImageResource(R.drawable.ic_dev_manager_new);
                } else {

                    searchIcon.setImageResource(R.drawable.ic_dev_manager_max);
                }
            }

            searchView = (SearchView) Home.this.findViewById(R.id.searchView_actionbar);
            if (AppConfig.actionBarSearch) {
                try {
                    initSearchBar();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            else
                searchView.setVisibility(View.INVISIBLE);


            tabIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean mapMode = AppConfig.mapModeEnabled;
                    onHomeButtonClick();

                }
            });


            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppConfig.verboseLogging) {
                        for(int n=0;n<homeManager.allPages.size();n++)
                        {
                            AppLog.error("\nHome.after fraMainList.mListDeviceInfo_cp0_"+n+";title="+homeManager.allPages.get(n).title+";subtitle="+
                                    homeManager.allPages.get(n).subtitle+";strSoftwareUrl="+homeManager.allPages.get(n).strSoftwareUrl);
                        }
                    }


                    if(fragments.get(currentPage).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl"))
                    {
                        String strSoftwareUrl=((FragmentOhaWebCtrl)fragments.get(currentPage)).softUrl;
                        String strConfigUrl=((FragmentOhaWebCtrl)fragments.get(currentPage)).configUrl;
                        String strModelName= ((FragmentOhaWebCtrl)fragments.get(currentPage)).pageKey;
                        homeManager.updatePluginInfo( strModelName,strConfigUrl,strSoftwareUrl);
                    }
                    // Runs after the click returns. On the first two pages it first tries the
                    // plug-in page and stops if that switched; otherwise it goes to page 0.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentPageIndex >1) {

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

                    if (AppConfig.verboseLogging){
                        // Two seconds later, so the dump reflects the list after the posted switch
                        // above has run.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (int n = 0; n < homeManager.allPages.size(); n++) {
                                    AppLog
                                            .error("\nHome.after fraMainList.mListDeviceInfo_" + n + ";title=" + homeManager.allPages.get(n).title + ";subtitle=" +
                                                    homeManager.allPages.get(n).subtitle + ";strSoftwareUrl=" + homeManager.allPages.get(n).strSoftwareUrl);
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
            if (searchLayout != null)
                searchLayout.setVisibility(View.GONE);

            AppLog.error("Home.showActionBar cp2");
            setShowHomeIcon(View.VISIBLE);
            if (AppConfig.floatSearch) {
                searchView = (SearchView) Home.this.findViewById(R.id.searchView_actionbar2);
                try {
                    initSearchBar();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Needs floatHomeButton to be set before floatSearch mode is used.
                floatHomeButton.bindSearchView(searchView);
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
        if(!isInitDone)
        {
            initData();
        }

        // While the manager is busy, nothing is switched or loaded.
        if(homeManager.isBusy()){
            return false;
        }
        AppLog.error("Home.AutoSwitchPluginPage cp1");
        boolean bIsTabPage=false;
        if(devListAdapter!=null && devListAdapter.shown){
            devListAdapter.hide();
            if(AppConfig.fullScreen==false)
                setServiceEnabled(false);
            dismissPanel();
        }

        int n=0;
        int size = homeManager.allPages.size();
        AppLog.error("Home.AutoSwitchPluginPage cp2 nSize="+size);
        int nOhaIndex=0,nPageIndex=0;
        int nSelId=0;
        PageManager.PageInfo pageInfo=null;
        bIsTabPage=false;
        // In full screen or with the title hidden no page is matched, mnCurrentPageIndex is left
        // unchanged, and only the plug-in load below can happen.
        if(AppConfig.fullScreen || AppConfig.hideTitleBar){
            bIsTabPage=false;
        }
        else {
            // First pass uses the stricter plug-in page check, and the second pass falls back to
            // isMatch; entries with nOhaIndex -1 are always skipped, and after a break n and
            // pageInfo hold the match.
            for (; n < size; n++) {
                pageInfo = homeManager.allPages.get(n);
                nOhaIndex = pageInfo.ohaPageIndex;
                nPageIndex = pageInfo.ohaListIndex;
                String strModeNameString = pageInfo.modelName;
                String strSoftwareUrl = homeManager.pageProvider.getSoftwareUrl(nOhaIndex);
                String strConfigUrl =  homeManager.pageProvider.getConfigUrl(nOhaIndex);
                if (AppConfig.verboseLogging) {
                    Log.i("onDevPlugIn", "Home.onDevPlugIn strConfigUrl" + strMultiConfigUrl);
                    AppLog.error("Home.AutoSwitchPluginPage cp2_1 nPageIndex=" + nPageIndex + ";nOhaIndex=" + nOhaIndex);
                    AppLog.error("Home.AutoSwitchPluginPage cp2_1 _strSoftwareUrl=" + strMultiSoftwareUrl+";strSoftwareUrl="+strSoftwareUrl);
                    AppLog.error("Home.AutoSwitchPluginPage cp2_1 _strConfigUrl=" + strMultiConfigUrl+";strConfigUrl="+strConfigUrl);
                    AppLog.error("Home.AutoSwitchPluginPage cp2_1 _strModelName=" + strPlugInDevNameString+";strModeNameString="+strModeNameString);
                }
                if (nOhaIndex==-1 || !PageManager.matchesPageStrict(strMultiSoftwareUrl, strMultiConfigUrl, strPlugInDevNameString, strSoftwareUrl, strConfigUrl, strModeNameString,false)) {
                    continue;
                }
                else {
                    bIsTabPage = true;

                    if (AppConfig.verboseLogging) {
                        Log.i("onDevPlugIn", "Home.mstrPlugInDevNameString: " + homeManager.pluginDevName+"mstrSoftwareUrl: "+strMultiSoftwareUrl+"strConfigUrl"+
                                strMultiConfigUrl);
                    }
                    if (AppConfig.verboseLogging) {
                        Log.i("onDevPlugIn", "Home.onDevPlugIn,  SwitchPage pageindex: " + nPageIndex);
                    }
                    break;
                }
            }
            if(bIsTabPage==false) {
                for (n = 0; n < size; n++) {
                    pageInfo = homeManager.allPages.get(n);
                    nOhaIndex = pageInfo.ohaPageIndex;
                    nPageIndex = pageInfo.ohaListIndex;
                    String strModeNameString = pageInfo.modelName;
                    String strSoftwareUrl = homeManager.pageProvider.getSoftwareUrl(nOhaIndex);
                    String strConfigUrl =  homeManager.pageProvider.getConfigUrl(nOhaIndex);
                    if (AppConfig.verboseLogging) {
                        Log.i("onDevPlugIn", "Home.onDevPlugIn strConfigUrl" + strMultiConfigUrl);
                        AppLog.error("Home.AutoSwitchPluginPage cp2_1 nPageIndex=" + nPageIndex + ";nOhaIndex=" + nOhaIndex);
                        AppLog.error("Home.AutoSwitchPluginPage cp2_1 _strSoftwareUrl=" + strMultiSoftwareUrl+";strSoftwareUrl="+strSoftwareUrl);
                        AppLog.error("Home.AutoSwitchPluginPage cp2_1 _strConfigUrl=" + strMultiConfigUrl+";strConfigUrl="+strConfigUrl);
                        AppLog.error("Home.AutoSwitchPluginPage cp2_1 _strModelName=" + strPlugInDevNameString+";strModeNameString="+strModeNameString);
                    }
                    if (nOhaIndex==-1 || !PageManager.matchesPage(strMultiSoftwareUrl, strMultiConfigUrl, strPlugInDevNameString, strSoftwareUrl, strConfigUrl, strModeNameString)) {
                        continue;
                    }
                    else {
                        bIsTabPage = true;

                        if (AppConfig.verboseLogging) {
                            Log.i("onDevPlugIn", "Home.mstrPlugInDevNameString: " + homeManager.pluginDevName+"mstrSoftwareUrl: "+strMultiSoftwareUrl+"strConfigUrl"+
                                    strMultiConfigUrl);
                        }
                        if (AppConfig.verboseLogging) {
                            Log.i("onDevPlugIn", "Home.onDevPlugIn,  SwitchPage pageindex: " + nPageIndex);
                        }
                        break;
                    }
                }
            }

            if(bIsTabPage){
                homeManager.currentOhaIndex=nOhaIndex;
                homeManager.mnCurrentPageIndex=nPageIndex;
                homeManager.currentTitle=pageInfo.title;
                homeManager.currentSubtitle=pageInfo.subtitle;
                int nIndex=0;
                if(isClcikHome) {
                    AppLog.error("Home.AutoSwitchPluginPage cp3_1 nPageIndex="+nPageIndex);
                    // A page index of zero or less means the device is shown as a list item, which
                    // is selected by its position n outside map mode.
                    if (nPageIndex <= 0)
                    {
                        if(!AppConfig.mapModeEnabled) {
                            AppLog.error("Home.SelectListItem CP0 ");
                            selectWebPage(n, false);
                        }
                    }
                    else {
                        int nDelay=100;
                        if(AppConfig.mapModeEnabled) {
                            // In map mode the page index is mapped through the adapter, which
                            // counts pages from slot 2: page 5 becomes getCurrentIndex(3) + 2, or
                            // 2 with fixedFirstPage. Both map branches switch with no delay, while
                            // other modes wait 100 ms.
                            nSelId = nPageIndex - AppConfig.mapIndexOffset;
                            fragmentAdapter.pluginChangeMapId(nSelId);
                            AppLog.error("Home.AutoSwitchPluginPage cp3_1_1 nSelId="+nSelId);
                            nPageIndex=fragmentAdapter.getMapIndex(nPageIndex - 2)+2;
                            if(AppConfig.fixedFirstPage) {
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
                        mainHandler.postDelayed(new OhaTaskBase(nIndex) {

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
                homeManager.mnCurrentPageIndex=fragments.size();
            }
        }
        AppLog.error("Home.AutoSwitchPluginPage cp4 mHomeManager.mbIsHavePlugInNoLoadPage="+homeManager.hasPlugInNoLoadPage);
        // The pending flag is cleared before loading, so later calls do not load the same page
        // again, even when the load fails.
        if (PageManager.sIsFirstLaunch && isScreenOn2() && homeManager.hasPlugInNoLoadPage) {
            if (AppConfig.verboseLogging) {
                Log.d("TENS", "Home.HOME :AutoSwitchPluginPage: onDevPlugIn : isScreenOn() loadPageByPlugIn start");
            }
            homeManager.hasPlugInNoLoadPage = false;

            // The threaded load reads the plug-in fields of homeManager, while the direct load
            // uses this method's arguments.
            if (AppConfig.loadInThread) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            homeManager.loadPageByPlugIn(homeManager.pluginDevName,homeManager.pluginConfigUrl,homeManager.pluginSoftwareUrl);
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
                    if (AppConfig.verboseLogging)
                        homeManager.logEvent("A_Debug", "AutoSwitchPluginPage.loadPageByPlugIn=" +strPlugInDevNameString + "," + strMultiConfigUrl + "," + strMultiSoftwareUrl, true);
                    homeManager.loadPageByPlugIn(strPlugInDevNameString, strMultiConfigUrl, strMultiSoftwareUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (AppConfig.verboseLogging) {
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
        // No brightness dialog is shown while the manager is busy.
        if (!homeManager.isBusy()) {
            homeManager.showBrightnessDialog(isPlugIn,alertOffset,homeManager.mbAutoBrightness);
        }
    }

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

            if (maxProgress <= AppPreferences.batteryAlarm) {
                pendingUrl = context.getString(R.string.BatteryLowPowAlarm) + "\n";
                batteryAlarm = true;
            }

            if (textSizeSp >= AppPreferences.batteryTemperatureAlarm) {
                pendingUrl += context.getString(R.string.BatteryTemperatureAlarm);
                batteryAlarm = true;
            }
            // handleDeviceOff runs on every check that passes the guard, whether or not an alarm
            // was raised.
            handleDeviceOff();
        }

        return batteryAlarm;
    }

    /**
     * Parses searchText as an admin command, checks it against the signed-in account and token,
     * then starts a burn whose result either offers an app restart or shows an error. All dialogs
     * are posted to mainHandler.
     */
    public void runAdminCommand(String searchText) {
        AppLog.debug("Home SearchBarAdminCmd :" + searchText);

        if (burnHelper == null) {
            burnHelper = new OhaBurnDialog(context);
            burnHelper.setDeviceIo(homeManager.pageProvider.getOhaBurnIntf());
        }
        // The listener is replaced on every call while burnHelper is created only once, so results
        // are routed to the listener of the latest call.
        burnHelper.setBurnListener(new OhaBurnDialog.BurnResultListener() {
            @Override
            public void onBurnResult(boolean ok, final String errCode, String errMsg, String fileName, String wrapperModel) {
                if (ok) {
                    AppLog.debug("Home.onUrlUpdate.onBurnDoneStatus(ok) :" + errCode + "," + errMsg);
                    homeManager.logEvent("AdminCmdOK", "AdminCmdOK :" + errCode + "," + errMsg, false);
                    // adminConfigLoader is read when the result arrives, so a later runAdminCommand call
                    // that replaces the field changes the message shown here.
                    Home.this.mainHandler.post(new PageTask(Home.this.adminConfigLoader.message) {
                        @Override
                        public void run() {
                            MsgDialog msliDialog = new MsgDialog(context, false, R.drawable.logo);
                            msliDialog.show(new MsgDialog.MsgDialogListener() {
                                @Override
                                public void onCancel3() {
                                }

                                @Override
                                public void onConfirm(boolean pressYes) {
                                    homeManager.logEventEx("A_EVEN", "AdminCmdOK :restart app", true, true);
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
                                public void onCheckChanged(boolean isChecked) {
                                }
                            }, text, context.getString(R.string.AdminBurnRestartMsg), "");
                        }
                    });
                } else {
                    AppLog.debug("Home.onUrlUpdate.onBurnDoneStatus(fail) :" + errCode + "," + errMsg);
                    homeManager.logEvent("A_EVEN", "AdminCmdFail : Admin cmd (fail)=" + errCode + "," + errMsg, true);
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
            adminConfigLoader = new AdminConfigLoader(context, searchText);

            // A command for another model or URL than the plugged-in device's shows the loader's errorMessage, logs it and returns
            // without starting a burn.
            if (!adminConfigLoader.judgeAdminBurn(homeManager.currentModelName, homeManager.currentSoftUrl)) {
                mainHandler.post(new PageTask(adminConfigLoader.errorMessage) {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(context).setCancelable(true).setMessage(text)
                                .setPositiveButton(context.getString(R.string.OK), null).create()
                                .show();
                    }
                });
                homeManager.logEvent("A_EVEN", "AdminCmdFail : Admin cmd (fail) = " + adminConfigLoader.errorMessage, true);
                return;
            }

            // The burn result arrives through the listener set above, which is why the listener is
            // attached before this call.
            burnHelper.startUpdate(adminConfigLoader.wrModel, adminConfigLoader.wrUrl);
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

            homeManager.logEvent("A_EVEN", "AdminCmdFail : Admin cmd (fail) : " + msgString, true);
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

        if (AppConfig.fixedBleButton && !AppConfig.bleButtonEnabled) {
            floatActionButton.setVisibility(View.INVISIBLE);
        }
        if (AppConfig.checkBleScanResult && AppPreferences.showBleFloatButton) {
            AppLog.debug("Home.findById.isBleFloatIconShowByScanResult.start" + SettingsStore.showBlueFloatingBtn);
            if ((SettingsStore.showBlueFloatingBtn == View.INVISIBLE) && (!homeManager.hasScanResult())) {
                startBtScan(false);
                return;
            }
        }

        floatActionButton.setVisibility(SettingsStore.showBlueFloatingBtn);
    }

    /**
     * For the two search-engine labels, the label is applied but the previous searchText is what
     * gets recorded and cached. Any other text either selects a user-manual item and moves to page
     * 1, or is applied as a search; both paths then clear the query and focus.
     */
    public void performSearch(String text) {
        if ((text.equals(getString(R.string.baidu_search))) || (text.equals(getString(R.string.google_search)))) {
            webSearch(text);
            homeManager.recordSubDevInfo(searchText);
            if ((userManualFragment != null) && (userManualFragment.searchHistory != null)) {
                userManualFragment.searchHistory.addSearchText(searchText);
            }
        } else {
            // This branch uses userManualFragment without a null check, so it must be set before
            // free text is searched.
            if (userManualFragment.selectSearchItem(text)) {
                viewPager.setCurrentItem(1);
            } else {
                searchText = text;
                webSearch(text);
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
        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_expandable_list_item_1, objs);
        this.searchListView.setAdapter(adapter);
    }

    /**
     * Shows the OTG note and animation only while no device is listed, outside first launch and
     * outside an update; the view lookups happen once.
     */
    public void checkOtgSetting() {
        AppLog.debug("Home CheckOtgSetting");

        if(popupLayout == null) {
            popupLayout = (RelativeLayout)findViewById(R.id.rl_app_note);
            popupText = (TextView)findViewById(R.id.tvAppNote);
            popupButton = (Button)findViewById(R.id.btnOtgInfo);
        }

        if(popupImage == null) {
            popupImage = (ImageView) findViewById(R.id.ivPowerSaver);
            popupImage.setClickable(true);
            popupImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One tap dismisses the note and turns off whichever message applies: the OTG
                    // message when no devices are listed, otherwise the power-saving message.
                    popupLayout.setVisibility(View.GONE);
                    int pageCount = homeManager.allPages.size();
                    if (SettingsStore.showOtgSwitchChkMsg && pageCount == 0) {
                        SettingsStore.setShowOtgSwitchChkMsg(false);
                    } else {
                        if (SettingsStore.showPowerSavingMsg) {
                            SettingsStore.setShowPowerSavingMsg(false);
                        }
                    }
                }
            });
        }

        int pageCount = homeManager.allPages.size();
        if (SettingsStore.showOtgSwitchChkMsg && pageCount == 0 && !PageManager.sIsFirstLaunch && !PageManager.sIsUpdating) {
            String otgNote = AppContext.getOtgNote(context);
            // An empty note text leaves the overlay untouched.
            if (otgNote.length() > 0) {
                popupText.setText(otgNote);
                // The container is raised before the note so the note ends up above everything
                // else.
                findViewById(R.id.rl_app_note_G).bringToFront();
                popupLayout.bringToFront();
                popupLayout.setVisibility(View.VISIBLE);

                if(AppConfig.otgPrimaryEnabled && AppContext.isOppo()){
                    popupButton.setVisibility(View.VISIBLE);
                    popupButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            searchText="http://www.vendor.example/Support/OTG/OPPO/";
                            showMessage("http://www.vendor.example/Support/OTG/OPPO/");
                        }
                    });
                }else if(AppConfig.otgSecondaryEnabled && AppContext.isVivo()){
                    popupButton.setVisibility(View.VISIBLE);
                    popupButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            searchText="http://www.vendor.example/Support/OTG/Vivo/";
                            showMessage("http://www.vendor.example/Support/OTG/Vivo/");
                        }
                    });
                }else{
                    popupButton.setVisibility(View.GONE);
                }
            }
        } else {
            popupLayout.setVisibility(View.GONE);
        }

        AppLog.debug("Home CheckOtgSetting nSize="+pageCount);

        if (AppConfig.otgAnimationEnabled && pageCount == 0 && !PageManager.sIsFirstLaunch && !PageManager.sIsUpdating) {
            AppLog.debug("Home CheckOtgSetting CP1");
            ImageView otgAnimationView = (ImageView) findViewById(R.id.ivOtgAnimation);
            otgAnimationView.setVisibility(View.VISIBLE);
            otgAnimationView.bringToFront();
            otgAnimationView.setImageResource(R.drawable.animation_otg);
            frameAnim1 = ((AnimationDrawable)otgAnimationView.getDrawable());
            frameAnim1.start();
        } else {
            AppLog.debug("Home CheckOtgSetting CP2");
            // A null frameAnim1 means the animation never started, so there is nothing to stop or
            // hide.
            if (frameAnim1 != null) {
                AppLog.debug("Home CheckOtgSetting CP3");
                frameAnim1.setVisible(false, false);
                frameAnim1.stop();
                ImageView otgAnimationView = (ImageView) findViewById(R.id.ivOtgAnimation);
                otgAnimationView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An index past the end of deviceList is ignored; a -1 from selectListItem also aborts before
     * any page change.
     */
    void selectWebPage(int selIndex, boolean isLocalUrl) {
        if(selIndex >= homeManager.allPages.size()) {
            return;
        }

        int nSelIndex = selIndex;

        if(AppConfig.groupedPagesEnabled) {
            nSelIndex = fragmentAdapter.getMapIndex(selIndex);

            AppLog.debug("Home.AddNewWebPage OnSelect GetMapIndex org index =" + selIndex + ";nSelIndex=" + nSelIndex);
        }

        int nSetPage = homeManager.selectListItem(nSelIndex, isLocalUrl, currentPage);

        AppLog.debug("Home.AddNewWebPage OnSelect nSetPage _nSelIndex =" + selIndex + ";nSetPage=" + nSetPage);

        if (nSetPage == -1) return;
        if (AppConfig.groupedPagesEnabled) {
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
     * The tap listener is attached here only when popupLayout was still null, so if
     * checkOtgSetting ran first, its listener stays in place.
     */
    public void checkPowerSaverSetting() {
        if(popupLayout == null) {
            popupLayout = (RelativeLayout)findViewById(R.id.rl_app_note);
            popupText = (TextView)findViewById(R.id.tvAppNote);
            popupButton = (Button)findViewById(R.id.btnOtgInfo);
            if(popupImage == null) {
                popupImage = (ImageView)findViewById(R.id.ivPowerSaver);
                popupImage.setClickable(true);
                popupImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupLayout.setVisibility(View.GONE);
                        int pageCount = homeManager.allPages.size();
                        if (SettingsStore.showOtgSwitchChkMsg && pageCount == 0 && !PageManager.sIsFirstLaunch && !PageManager.sIsUpdating) {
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
            String powerSaverNote = AppContext.getPowerSaverNote(context);
            if (powerSaverNote.length() > 0) {

                if(AppConfig.otgPrimaryEnabled && AppContext.isOppo()){
                    popupButton.setVisibility(View.VISIBLE);
                    popupButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            searchText="http://www.vendor.example/Support/PowerSaveing/oppo/";
                            showMessage("http://www.vendor.example/Support/PowerSaveing/oppo/");
                        }
                    });
                }else if(AppConfig.otgSecondaryEnabled && AppContext.isVivo()){
                    popupButton.setVisibility(View.VISIBLE);
                    popupButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            searchText="http://www.vendor.example/Support/PowerSaveing/Vivo/index.html";
                            showMessage("http://www.vendor.example/Support/PowerSaveing/Vivo/index.html");
                        }
                    });
                }else{
                    popupButton.setVisibility(View.GONE);
                }

                popupText.setText(powerSaverNote);

                findViewById(R.id.rl_app_note_G).bringToFront();
                popupLayout.bringToFront();
                popupLayout.setVisibility(View.VISIBLE);
            } else {
                popupLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles the floating Bluetooth button. A stored visibility other than View.VISIBLE (0) turns
     * it on, otherwise off; the choice is saved in both stores.
     */
    public void updateBlueFloatButton() {
        if(floatActionButton == null || AppConfig.fixedBleButton) {
            return;
        }
        if(SettingsStore.showBlueFloatingBtn != 0 && AppConfig.bleButtonEnabled) {
            SettingsStore.setShowBlueFloatingBtn(0);
            // Turned on, the button is only made visible while page index 1 is current.
            if(currentPageIndex == 1) {
                floatActionButton.setVisibility(View.VISIBLE);
            }
            AppPreferences.setShowBleFloatButton(true);

        } else {
            SettingsStore.setShowBlueFloatingBtn(View.GONE);
            floatActionButton.setVisibility(View.GONE);
            AppPreferences.setShowBleFloatButton(false);
        }

    }

    /**
     * Acts only while the stored visibility is View.VISIBLE (0) and the button is not fixed.
     */
    public void setBlueFloatButtonVisibility(int visibility) {
        if(SettingsStore.showBlueFloatingBtn != 0) {
            return;
        }
        if(floatActionButton == null || AppConfig.fixedBleButton) {
            return;
        }
        AppLog.debug("Home SetBlueFloatButtonVisibility cp1 currentIndex" + currentPageIndex+ ";nVisibility="+ visibility);
        // Parsed as (currentPageIndex != 1 && visibility == VISIBLE) || !bleButtonEnabled, so the
        // button can only be shown on page index 1, and is forced INVISIBLE whenever the feature
        // is off.
        if (currentPageIndex != 1 && visibility == View.VISIBLE || !AppConfig.bleButtonEnabled) {
            floatActionButton.setVisibility(View.INVISIBLE);
            return;
        }

        if (floatActionButton.getVisibility() != visibility) {
            floatActionButton.setVisibility(visibility);
        }

        if (visibility == View.VISIBLE) {
            int nSize = homeManager.allPages.size();
            AppLog.debug("Home SetBlueFloatButtonVisibility cp2 currentIndex" + currentPageIndex+ ";nVisibility="+ visibility);
            // The hint animation plays only with no devices listed and before the button was ever
            // clicked; once devices appear it stops and the static icon returns.
            if (AppConfig.bleAnimationEnabled && nSize == 0 && !SettingsStore.clickBlueBtnOnce) {

                DragFloatActionButton localFloatingActionButton = (DragFloatActionButton)findViewById(R.id.btFloatActionButton);
                localFloatingActionButton.setVisibility(View.VISIBLE);
                localFloatingActionButton.bringToFront();
                localFloatingActionButton.setImageResource(R.drawable.animation_ble);
                bluetoothAnim = ((AnimationDrawable)localFloatingActionButton.getDrawable());
                bluetoothAnim.start();
            } else if (nSize > 0 && bluetoothAnim != null) {
                AppLog.debug("Home SetBlueFloatButtonVisibility cp3 currentIndex" + currentPageIndex+ ";nVisibility="+ visibility);
                bluetoothAnim.stop();
                floatActionButton.setImageResource(R.drawable.bluetooth_btn);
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
            if (updateChecker == null) {
                updateChecker = new ApkUpdater(this);
            }

            AppLog.debug("Home0CheckUpdate begine cp1");
            updateChecker.checkUpdate(ok, mainHandler);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
