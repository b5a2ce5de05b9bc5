package com.syvimex.home;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import app.main.devlist.DevListAdapter;
import app.devlist.DevManagerFragment;
import app.dialog.InfoFragment;
import app.update.ApkUpdater;
import com.oha.happydoit.R;
import com.syvimex.Notifaction.NotifycationBroadcastReceiver;
import com.syvimex.OHA.OhaBurnDialog;
import com.syvimex.OHA.WebCtrl.AdminConfigLoader;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.AppGenDialog;
import com.syvimex.OHA.utility.DragFloatActionButton;
import com.syvimex.OHA.utility.IpLocator;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.SerialDialog;
import com.syvimex.OHA.utility.SoundPlayer;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.utility.DroidShellCtrl;
import com.syvimex.usermanual.SearchPreviewView;
import com.syvimex.usermanual.fra_user_manual_main;
import com.syvimex.webctrl.SearchWebPanel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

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
private static boolean activityResumed;
private DroidShellCtrl shellCtrl;
protected DisplayMetrics displayMetrics;
private RelativeLayout otgHelpLayout;
  IpLocator.IpInfo dataHelper;
private Vibrator vibrator;
HomeLifecycleCallbacks lifecycleCallbacks;
public OHAViewPager viewPager;
private LinearLayout bannerLayout;
private RelativeLayout overlayLayout2;
public float displayScale;
private RelativeLayout infoLayout;
private RelativeLayout bottomLayout;
private RelativeLayout manualPanel;
ImageView iconImage ;
private ImageView backIcon2;//tab_line
LinearLayout bottomBar;
public int selectedTab;
ImageView tabIcon;
public ValueCallback<Uri[]> filePathCallback;
public Uri captureUri;
private int currentPageIndex;
private int lastOhaIndex;
private AdminConfigLoader adminConfigLoader;
BroadcastReceiver broadcastReceiver;
private AppGenDialog appGenDialog;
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
private DevManagerFragment devManagerFragment = null;
private SearchWebPanel searchWebPanel = null;
private SearchPreviewView searchPreviewView = null;
public fra_user_manual_main userManualFragment = null;
public InfoFragment infoFragment = null;
int progressStatus = 0;
List<Fragment> fragments = new ArrayList<>();
public HomeFragmentAdapter fragmentAdapter = null;
DevListAdapter devListAdapter = null;
/**
 * The page shown first by initData.
 */
public int fragmentIndex = 1;
/**
 * Field initializers run in declaration order. mainHandler is declared above this line, so it is
 * already set when it is passed here.
 */
HomeCallbackHandler callbackHandler = new HomeCallbackHandler(this, mainHandler);
HomeActions homeActions = new HomeActions(this);
public HomePrefs homePrefs = new HomePrefs(context);
	private PowerChangedReceiver powerReceiver = null;
private NotifycationBroadcastReceiver notificationReceiver = null;
boolean hasPendingUrl = false;
String pendingUrl = "";
int maxProgress = 100;
float textSizeSp = 20.0F;
Thread workerThread = null;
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
public RelativeLayout tempWebViewLayout = null;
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
          	     boolean m= false;
          	  	Resources res1 = context.getResources();
          	  	Configuration config1 = res1.getConfiguration();
          		boolean btLangIsChinese = config1.locale.equals(Locale.CHINA);
          	  	try {
          	        bleControl = new ApkUpdater(Home.this);
      	            // A China locale or the inChina preference selects checkUpdateChina with true;
      	            // every other case uses checkUpdateNotice with false.
      	            if (btLangIsChinese || AppPreferences.inChina){
          	    	 m = true;
          	            bleControl.checkUpdateChina(m, mainHandler);
      	            }else {
      	                bleControl.checkUpdateNotice(m, mainHandler);  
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
     public boolean isDialogShown = false;
boolean isInitDone = false;
boolean pageSwitched = false;
public List<ImageView> tabIcons = new ArrayList<>();
boolean firstResume = true;
int pageCount = 1;
int lastPageIndex = -1;
public String currentUrl = "";
AlertDialog exitDialog = null;
private boolean autoStart = false;
boolean backPressed = false;
Runnable wakeLockTimeoutTask = new Runnable() {
	@Override
	public void run() {
		AppLog.log("Home._timeOutacquireWakeLockFun()");
		onWakeLockTimeout();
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
public int zoomLevel = 1;

private void initViews() {
	(floatActionButton = (DragFloatActionButton) findViewById(R.id.btFloatActionButton)).setAlpha(0.7F);
	floatActionButton.bringToFront();
	floatActionButton.setClickable(true);
	floatActionButton.setOnAction(new DragFloatActionButton.OnActionListener() {
		@Override
		public void onActionUp() {
			// The device panel is opened first. The animation flag is set before the animation is
			// stopped and the static icon is restored.
			toggleDevicePanel(true);
			AppLog.log("mbtFloatActionButton.onActionUp");
			if (bluetoothAnim != null) {
				HomeStatus.setAnimStopped(true);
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
	floatHomeButton.setOnAction(new DragFloatActionButton.OnActionListener() {
		@Override
		public void onActionUp() {
			AppLog.log("mbtFloatHomeButton.onActionUp cp0");
			goHome();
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
	floatUiButton.setOnAction(new DragFloatActionButton.OnActionListener() {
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
			setUiMode(false, 0);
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
	(tempWebViewLayout = (RelativeLayout) findViewById(R.id.rlTempWebView)).setVerticalGravity(4);
	setTabBarVisible(true);
	initTabViews();
	// Posted so that loadHomePage runs in a later main-loop message rather than inside initViews.
	// Its exceptions are logged and swallowed.
	mainHandler.post(new Runnable() {
		@Override
		public void run() {
			try {
				loadHomePage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});
	initSearchView();
	ProgressBar bar = (ProgressBar) findViewById(R.id.progressbar_Horizontal);
}

/**
 * Matches on the fragment's own pageIndex field, not on its position in fragments. Returns null
 * when nothing matches.
 */
private FragmentOhaWebCtrl getCurrentWebCtrl() {
	int size = fragments.size();
	for (int i = 0; i < size; i++) {
		if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")
				&& currentPageIndex == ((FragmentOhaWebCtrl) fragments.get(i)).pageIndex) {
			return (FragmentOhaWebCtrl) fragments.get(i);
		}
	}
	return null;
}

/**
 * Unlike getCurrentWebCtrl, this matches on list position: the fragment at currentPageIndex must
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
	homeManager.setPageListener(new PageData.PageListener() {
		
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
        initAuthHelper();
        }
        if (AppConfig.showOhaUi){
		 initUserManual();
		}
	     setServiceEnabled(false);
		 hideButtonsForMode();
	}else{
        if (AppConfig.autoCheckUpdate){
        initAuthHelper();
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
	AppLog.log("Home.initData() cp2");
	addInfoFragment();
	initWebCtrl();
	initUserManual2();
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
				switchPage(fragmentIndex);}}, 1000);
	else
	    switchPage(fragmentIndex);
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
	int sh = dm.widthPixels;
	// This stores the screen width in pixels, not a page index.
	lastOhaIndex = sh;
	
	RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) backIcon2.getLayoutParams();
	if (tabCount > 0) {laParams.width  = sh/tabCount ;}
	else {
		laParams.width  = sh ;
	}
	laParams.height = 0;
	backIcon2.setLayoutParams(laParams);
	setupTabs();
}

private void showStopConfirm(final String id, final String pageTitle) {
   // With showEndMessage off, no dialog is shown and no stop command is ever sent.
   if (!AppPreferences.showEndMessage) return;
      SerialDialog.DialogClickListener listener = new SerialDialog.DialogClickListener() {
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

private int moveToNewPage(PageData.PageItem pageItem, boolean fromInfo) {
	try {
		createWebPage(pageItem, true, true);
		AppLog.log("Home.moveToNewPage() .notifyDataSetChanged()");
		logEvent("A_EVEN", "Home.moveToNewPage  mFragmentAdapter.notifyDataSetChanged()", true);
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
			infoFragment.refreshPages();
		} else {
			fragmentAdapter.addGroupPage(newPageIndex);
		}
		// switch once the adapter has placed the new page
		mainHandler.postDelayed(new PageTask(newPageIndex) {
			@Override
			public void run() {
				AppLog.log("Home.moveToNewPage() .cp3 nNewPgeIdnex=" + pageIndex);
				// The page index is shifted down by 2 for the group lookup and back up by 2
				// afterwards. For example, newPageIndex 5 looks up group position 3; if that
				// returns 1, the pager switches to page 3.
				int groupPosition = fragmentAdapter.getGroupPosition(pageIndex - 2);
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

}
