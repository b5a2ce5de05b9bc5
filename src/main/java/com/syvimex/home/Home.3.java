package com.syvimex.home;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvimex.Notifaction.NotifycationBroadcastReceiver;
import com.syvimex.OHA.OhaBurnDialog;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.AppContext;
import com.syvimex.OHA.utility.DragFloatActionButton;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.widget.WidgetController;
import com.syvimex.oha_api.API.ApiConfig;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.utility.DroidShellCtrl;
import com.syvimex.usermanual.fra_user_manual_main;
import com.syvimex.webctrl.WebCtrlManager;
import oha.app.base.AppModule;
import app.devlist.DevManagerFragment;
import app.dialog.InfoFragment;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Home extends FragmentActivity implements SearchView.OnQueryTextListener {
	/**
	 * Static, so one lock is shared by every instance of this activity.
	 */
	public static PowerManager.WakeLock wakeLock;
	private DroidShellCtrl droidShellCtrl;
	protected DisplayMetrics displayMetrics;
	private RelativeLayout mainLayout;
	WidgetController widgetController;
	private Vibrator vibrator;
	public OHAViewPager mViewPager;
	private RelativeLayout infoContainer;
	public int nMassBannerHeight;
	public Uri imageUri;
	private int currentIndex;
	private NetworkManager networkManager;
	public HomeManager homeManager;
	DragFloatActionButton mbtFloatActionButton;
	DragFloatActionButton mFloatActionButton;
	private boolean firstLaunch = true;
	private OhaBurnDialog mBurnDialog = null;
	public Handler mainHandler = new Handler(Looper.getMainLooper());
	RelativeLayout mActionBar_Layout = null;
	ImageView backwebPage = null;
	SearchView search_view = null;
	ImageView backDevBar = null;
	ImageView tabSecure = null;
	ListView listview = null;
	Context mContext = this;
	private InfoFragment mainFragment = null;
	private WebCtrlManager webCtrlManager = null;
	public fra_user_manual_main mWebPageLayoutRoot = null;
	public DevManagerFragment mDevManagerPage = null;
	List<Fragment> Fragments = new ArrayList<>();
	public FragmentViewPagerAdapter mViewPageradapter = null;
	public int tabIndex = 1;
	BrightnessController mAdjustLightSensor = new BrightnessController(this, mainHandler);
	public SearchSuggestions mDevListProvider = new SearchSuggestions(mContext);
	private PowerChangedReceiver powerChangedReceiver = null;
	private NotifycationBroadcastReceiver notifycationBroadcastReceiver = null;
	boolean isCalledByService = false;
	FragmentOhaWebCtrl currentWebCtrl = null;
	RelativeLayout tipLayout = null;
	ImageView tipImage = null;
	TextView tipText = null;
	Button tipButton = null;
	private AnimationDrawable tipAnimation = null;
	private AnimationDrawable scanAnimation = null;
	boolean tipShown = false;
	boolean tipAnimating = false;
	int tipCount = 0;
	boolean tipPending = false;
	public RelativeLayout otgHelpLayout = null;
	int otgHelpState = 0;
	NotificationManager notificationManager = null;
	/**
	 * Request code for the overlay settings screen. Result handling must use the same value.
	 */
	private int overlayRequestCode = 5376;
	AppModule appModule = null;
	boolean showSplash = true;
	int mnDevLastPage = 1;
	Runnable _timeOutacquireWakeLockFun = new Runnable() {
		@Override
		public void run() {
			AppLog.log("Home._timeOutacquireWakeLockFun()");
			Home.this.scheduleWakeLockRefresh();
		}
	};
	boolean _isShowAlertDialog = false;
	boolean isActive = true;
	boolean isRequestClose = false;
	/**
	 * Hides the progress and releases addPageSemaphore, so a waiting add-page step does not block
	 * forever.
	 */
	Runnable _timeOutRAddPage = new Runnable() {
		@Override
		public void run() {
			if (Home.this.addPageSemaphore != null) {
				PopupUtil.hideProgress();
				if (AppConfig.DEBUG) {
					Log.d("TENS", "Home.AddNewWebPage._timeOutRAddPage : mohaAddProoMassSemaphore.release ");
				}
				Home.this.addPageSemaphore.release();
			}
		}
	};
	// fades out and hides the splash layout
	Runnable hideSplashTask = new Runnable() {
		@Override
		public void run() {
			if (Home.this.splashLayout != null) {
				AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
				animation.setDuration(1000L);
				Home.this.splashLayout.startAnimation(animation);
				Home.this.splashLayout.setVisibility(View.GONE);
			}
		}
	};
	public String searchText = "";

	/**
	 * Runnable that carries one argument fixed at post time. Only the field set by the chosen
	 * constructor is meaningful; the others keep 0, null or false.
	 */
	abstract class PageTask implements Runnable {
		protected int nIndex = 0;
		protected String nStrIndex = null;
		protected boolean nBoolIndex = false;
		ArrayList<String> page;

		public PageTask(int nIndex) {
			this.nIndex = nIndex;
		}

		public PageTask(String nStrIndex) {
			this.nStrIndex = nStrIndex;
		}

		public PageTask(ArrayList<String> nPageList, int nIndex) {
			this.page = nPageList;
			this.nIndex = nIndex;
		}

		public PageTask(boolean nBoolIndex) {
			this.nBoolIndex = nBoolIndex;
		}
	}

	private void webSearch(String query) {
		search_view.clearFocus();
		AppLog.log("webSearch :" + query);
		if (query.indexOf("@R") != 0 && query.indexOf("@X") != 0 && query.indexOf("@L") != 0) {
			if (searchText.indexOf("@oha_url_test") == 0) {
				if (SettingsStore.urlTestMode) {
					SettingsStore.setUrlTestMode(false);
				} else {
					SettingsStore.setUrlTestMode(true);
				}
				showHint("@oha_url_test");
				reloadPages();
				return;
			}
			if (searchText.indexOf("@adm:") == 0) {
				handleAdminCommand(searchText);
				return;
			}
			if (searchText.indexOf("@ohait_") == 0) {
				String timeoutText = searchText.replace("@ohait_", "");
				// "@ohait_" with nothing after it is not consumed and falls through to URL
				// handling.
				if (timeoutText.length() > 0) {
					try {
						ProViewPluginService.timeoutMillis = Integer.parseInt(timeoutText);
						// Integer division, so 1500 ms shows as "1sec".
						searchText = ProViewPluginService.timeoutMillis / 1000 + "sec";
						search_view.setQuery(searchText, false);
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
				listview.setVisibility(View.INVISIBLE);
				return;
			}
			try {
				if (searchText.contains("www") && searchText.indexOf("http") == -1 && searchText.indexOf("oha") != 0) {
					searchText = "http://" + searchText;
				}
				// throws when the text is not a URL, which turns it into a search engine query
				new URL(searchText);
				if (isWebPageMode()) {
					openWebSearch("");
				} else {
					mViewPager.setCurrentItem(1);
					mWebPageLayoutRoot.openSearch("http");
				}
				searchText = "";
				search_view.setQuery("", false);
				clearSearchFocus();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				String engineName = getString(com.oha.happydoit.R.string.google_search);
				String baiduName = getString(com.oha.happydoit.R.string.baidu_search);
				Configuration configuration = mContext.getResources().getConfiguration();
				boolean isBaidu = query.equals(baiduName);
				String searchUrl = "http://www.baidu.com/s?wd=";
				if (isBaidu) {
					engineName = baiduName;
				} else if (query.equals(engineName)
						|| !configuration.locale.equals(Locale.CHINA) && !AppPreferences.IS_IN_CHINA) {
					searchUrl = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=";
				} else {
					engineName = getString(com.oha.happydoit.R.string.baidu_search);
				}
				// In web page mode the search URL is used; otherwise only the engine label is
				// passed on.
				if (isWebPageMode()) {
					openWebSearch(searchUrl);
				} else {
					mViewPager.setCurrentItem(1);
					mWebPageLayoutRoot.openSearch(engineName);
				}
				searchText = "";
				search_view.setQuery("", false);
				clearSearchFocus();
			}
			return;
		}
		// Drops only the "@", so "@R5" stores "R5".
		ApiConfig.commandTag = query.substring(1);
		homeManager.apiSettings.commandTag = query.substring(1);
		AppLog.log("webSearch cp1:" + homeManager.apiSettings.commandTag);
		searchText = "";
		search_view.setQuery("", false);
	}

	/**
	 * Two passes look for the page matching the saved tag, dir and URL: strict matching first,
	 * loose matching only if the strict pass found nothing. The pageId of the last match wins.
	 * Returns true only when switchPage is false and the current page is a match. With switchPage
	 * true it always returns false, even when a switch is posted.
	 */
	public boolean checkCurPagePlugIn(boolean switchPage) {
		int nPluginPageCount = Fragments.size();
		int pluginindex = -1;
		for (int i = 0; i < nPluginPageCount; i++) {
			// Compares the exact class name, so a subclass of FragmentOhaWebCtrl does not count as
			// a web page here.
			if (Fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
				FragmentOhaWebCtrl baseFragment = (FragmentOhaWebCtrl) Fragments.get(i);
				String softUrl = baseFragment.softUrl;
				String configUrl = baseFragment.configUrl;
				String pageKey = baseFragment.pageKey;
				BaseHomeManager manager = homeManager;
				if (BaseHomeManager.matchesPageStrict(softUrl, configUrl, pageKey, manager.savedPageTag, manager.savedPageCpDir, manager.savedPageUrl, false)) {
					pluginindex = ((FragmentOhaWebCtrl) Fragments.get(i)).pageId;
					if (currentIndex == ((FragmentOhaWebCtrl) Fragments.get(i)).pageId && !switchPage) {
						return true;
					}
				}
			}
		}
		if (pluginindex == -1) {
			for (int i = 0; i < nPluginPageCount; i++) {
				if (Fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
					FragmentOhaWebCtrl baseFragment = (FragmentOhaWebCtrl) Fragments.get(i);
					String softUrl = baseFragment.softUrl;
					String configUrl = baseFragment.configUrl;
					String pageKey = baseFragment.pageKey;
					BaseHomeManager manager = homeManager;
					if (BaseHomeManager.matchesPage(softUrl, configUrl, pageKey, manager.savedPageTag, manager.savedPageCpDir, manager.savedPageUrl)) {
						pluginindex = ((FragmentOhaWebCtrl) Fragments.get(i)).pageId;
						if (currentIndex == ((FragmentOhaWebCtrl) Fragments.get(i)).pageId && !switchPage) {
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
					int nRestorePagePos = Home.this.currentIndex;
					AppLog.log("Home.ChkIsCurPageWasPlugInDev currentIndex cp0=" + Home.this.currentIndex);
					if (AppConfig.DEBUG) {
						Toast.makeText(Home.this.mContext, "ChkIsCurPageWasPlugInDev start page:" + nIndex, Toast.LENGTH_SHORT).show();
					}
					Home.this.switchToPage(nIndex);
					if (AppConfig.DEBUG) {
						Toast.makeText(Home.this.mContext,
								"ChkIsCurPageWasPlugInDev switch done page:" + nIndex + ";return to page:" + nRestorePagePos, Toast.LENGTH_SHORT).show();
					}
					// Posted again so the return to the earlier page runs after the first switch
					// has been handled on the main queue. The matched page is visited briefly and
					// then left.
					Home.this.mainHandler.post(new PageTask(nRestorePagePos) {
						@Override
						public void run() {
							AppLog.log("Home.ChkIsCurPageWasPlugInDev currentIndex cp1=" + nIndex);
							Home.this.switchToPage(nIndex);
							if (AppConfig.DEBUG) {
								Toast.makeText(Home.this.mContext, "ChkIsCurPageWasPlugInDev switch all done page:" + nIndex, Toast.LENGTH_SHORT)
										.show();
							}
							AppLog.log("Home.ChkIsCurPageWasPlugInDev currentIndex cp2=" + nIndex);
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
		if (mnJobPageIndex >= Fragments.size()) {
			return false;
		}
		if (!Fragments.get(mnJobPageIndex).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
			return false;
		}
		return ((FragmentOhaWebCtrl) Fragments.get(mnJobPageIndex)).performTargetPageComplete(isPostEvent, sendURL, softUrl, nJumpPageIndex);
	}

	public void startAppContext() {
		AppContext.init(mainHandler, mContext);
	}

	public void setHaveBtDevScan() {
		AppLog.log("Home SetHaveBtDevScan cp1 currentIndex" + currentIndex);
		SettingsStore.setBtDevScanState(0);
		// The Bluetooth button is shown only while page 1 is current.
		if (currentIndex == 1) {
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
				int firstPluginPage = AppPreferences.IS_SHOW_PUBLIC_TRANS_PLUGIN && AppPreferences.PUBLIC_TRANS_PLUGIN_PAGE != -1 ? 2 : 1;
				if (tabIndex > firstPluginPage && tabIndex < Fragments.size()) {
					String softUrl = ((FragmentOhaWebCtrl) Fragments.get(tabIndex)).softUrl;
					String configUrl = ((FragmentOhaWebCtrl) Fragments.get(tabIndex)).configUrl;
					String PlugInfo = ((FragmentOhaWebCtrl) Fragments.get(tabIndex)).configUrl;
					homeManager.updatePluginInfo(PlugInfo, configUrl, softUrl);
				}
				// Last-page mode always returns to the last dev page. Otherwise this toggles: from
				// page 0 it goes to the last dev page, from any other page to 0.
				if (AppConfig.DEV_LAST_PAGE_MODE) {
					if (AppConfig.DEBUG) {
						Log.d("TENS", "setPageListent : DevManagerClick : mnDevLastPage" + mnDevLastPage);
					}
					switchToPage(mnDevLastPage);
				} else {
					if (currentIndex < 1) {
						mViewPageradapter.selectPage(mnDevLastPage);
						int targetpos = mnDevLastPage;
						if (AppConfig.DEBUG) {
							Log.d("TENS",
									"setPageListent : DevManagerClick : nPageIndex" + targetpos + ";mnDevLastPage="
									+ mnDevLastPage);
						}
						switchToPage(targetpos);
						return;
					}
					switchToPage(0);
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
				if (nBoolIndex) {
					mainFragment.onResume();
					setHintVisible(false);
					infoContainer.setVisibility(View.VISIBLE);
					updateInfoView();
				} else {
					infoContainer.setVisibility(View.INVISIBLE);
					mainFragment.onPause();
					setHintVisible(true);
					AppLog.log("home.SetInfoView cp0");
					if (!AppConfig.KEEP_SERVICE_ENABLED) {
						setServiceEnabled(false);
					}
				}
			}
		});
	}

	boolean isDevManagerNull() {
		return mDevManagerPage == null;
	}

	protected void setDevManagerPaused(boolean enabled) {
		if (mDevManagerPage != null) {
			mDevManagerPage.setSwitchEnabled(true);
		}
	}

	public void refreshDevManager() {
		if (mDevManagerPage != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					mDevManagerPage.refreshPages();
				}
			});
		}
	}

	void setPagePosition(int targetPageIndex) {
		AppLog.log("setPageListent : SetPagePos : " + targetPageIndex);
		// currentIndex is the adapter position of the target page, which can differ from
		// targetPageIndex.
		int pageIndex = currentIndex = mViewPageradapter.findPageIndex(targetPageIndex);
		// The last dev page is remembered only for dev pages: targets at or above DEV_PAGE_START
		// in last-page mode, any nonzero target otherwise. The stored value ends up as
		// targetPageIndex.
		if (AppConfig.DEV_LAST_PAGE_MODE ? targetPageIndex >= AppConfig.DEV_PAGE_START : targetPageIndex != 0) {
			mnDevLastPage = pageIndex;
			mnDevLastPage = targetPageIndex;
		}
		AppLog.log("setPageListent : SetPagePos : " + targetPageIndex + ";currentIndex=" + currentIndex + "mnDevLastPage" + mnDevLastPage);
		tabIndex = mViewPageradapter.findPageIndex(targetPageIndex);
		// Single-page mode pins both indices to 0 whatever was found above.
		if (AppConfig.SINGLE_PAGE_MODE && !AppConfig.MULTI_PAGE_ENABLED) {
			tabIndex = 0;
			currentIndex = 0;
		}
		// Tab and toolbar refresh are posted to the main thread. Their exceptions are only logged.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					setupTabs();
					refreshToolBarView();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		if (currentIndex != 1) {
			fra_user_manual_main webPageLayoutRoot = mWebPageLayoutRoot;
			if (webPageLayoutRoot != null) {
				webPageLayoutRoot.onPageHidden();
			}
		}
		// On a matching plugin page a manual brightness stage in progress is reapplied; every
		// other page goes back to automatic brightness.
		if (checkCurPagePlugIn(false)) {
			BrightnessController lightSensor = mAdjustLightSensor;
			if (lightSensor.inAdjust) {
				lightSensor.setBrightnessLevel(lightSensor.stage);
			}
		} else {
			mAdjustLightSensor.setAutoBrightness();
		}
		if (currentIndex == AppConfig.HOME_PAGE_INDEX && AppConfig.BT_FLOAT_BUTTON_ENABLED) {
			if (AppConfig.BT_BUTTON_USE_SETTING) {
				mbtFloatActionButton.setVisibility(SettingsStore.btButtonVisibility);
			} else {
				setBlueFloatButtonVisibility(View.VISIBLE);
			}
		} else {
			setBlueFloatButtonVisibility(View.GONE);
		}
		if (currentIndex == AppConfig.HOME_PAGE_INDEX && mWebPageLayoutRoot.isHomeUrlShown()) {
			mFloatActionButton.setSearchViewAllowed(false);
		} else {
			mFloatActionButton.setSearchViewAllowed(true);
			fra_user_manual_main webPageLayoutRoot = mWebPageLayoutRoot;
			if (webPageLayoutRoot != null) {
				webPageLayoutRoot.resetSearchFocus();
			}
		}
	}

	boolean isDevManagerActive() {
		DevManagerFragment devManagerPage = mDevManagerPage;
		if (devManagerPage != null) {
			return devManagerPage.isRunning();
		}
		return false;
	}

	public void onEmptyPageEvent(int _mnTargetPage, int nTabIndex) {}

	/**
	 * Reacquires the lock now. While _isShowAlertDialog is set, it repeats every 60000 ms (one
	 * minute) through _timeOutacquireWakeLockFun.
	 */
	protected void scheduleWakeLockRefresh() {
		acquireWakeLock();
		if (_isShowAlertDialog) {
			mainHandler.postDelayed(_timeOutacquireWakeLockFun, 60000L);
		}
	}

	public void onDevManagerRefresh() {
		AppLog.log("Home OnSelect DevManagerRefresh start");
		if (mDevManagerPage != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					AppLog.log("Home OnSelect DevManagerRefresh.post start");
					mDevManagerPage.refreshList();
				}
			});
		}
	}

	void setupListeners() {
		search_view.setOnQueryTextListener(this);
		search_view.setSubmitButtonEnabled(false);
		// Clearing focus is posted so it runs after the view is laid out and the keyboard does not
		// open at start.
		search_view.post(new Runnable() {
			@Override
			public void run() {
				search_view.clearFocus();
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A position missing from the suggestions list is only logged.
				try {
					String data = mDevListProvider.suggestions.get(position);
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
		AppLog.log("Home.acquireWakeLockFun :(App_Settings.mbIsSleepMode=" + AppPreferences.IS_SLEEP_MODE);
		String strBrand = Build.MANUFACTURER;
		// Case-sensitive: only these two spellings of the manufacturer skip the lock.
		if (!strBrand.contains("OPPO") && !strBrand.contains("oppo")) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			int LOCK_TYPE;
			// Sleep mode keeps only the CPU awake; otherwise the screen stays on, dimmed.
			if (AppPreferences.IS_SLEEP_MODE) {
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
		DevManagerFragment devManagerPage = mDevManagerPage;
		if (devManagerPage != null) {
			devManagerPage.setAutoMode(visible);
		}
	}

	/**
	 * With animation enabled, the bar animates only on a real change: it fades when leaving
	 * VISIBLE and slides when leaving INVISIBLE, with no animation from GONE. Without it, the
	 * floating home button is toggled instead.
	 */
	public void setShowActionBar(int visible) {
		AppLog.log("Home.SetShowActionBar=" + visible);
		if (AppConfig.ANIMATE_ACTION_BAR) {
			mainHandler.post(new PageTask(visible) {
				@Override
				public void run() {
					int newVisible = nIndex;
					int oldVisible = mActionBar_Layout.getVisibility();
					if (oldVisible != newVisible) {
						if (oldVisible == View.VISIBLE) {
							PopupUtil.applyAnimation(mActionBar_Layout, PopupUtil.Type.Alpha);
							AppLog.log("Home.SetShowHomeIcon View.VISIBLE" + mActionBar_Layout.getHeight());
						} else if (oldVisible == View.INVISIBLE) {
							PopupUtil.applyAnimation(mActionBar_Layout, PopupUtil.Type.TranslateTB);
							AppLog.log("Home.SetShowHomeIcon View.INVISIBLE");
						}
						mActionBar_Layout.setVisibility(newVisible);
					}
					if (newVisible == View.VISIBLE) {
						mActionBar_Layout.bringToFront();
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
		int nPluginPageCount = Fragments.size();
		boolean bIsLoaded = false;
		for (int i = 0; i < nPluginPageCount; i++) {
			if (Fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
				FragmentOhaWebCtrl baseFragment = (FragmentOhaWebCtrl) Fragments.get(i);
				int ohaPageIndex = baseFragment.ohaPageIndex;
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
				int newVisible = nIndex;
				int oldVisible = mFloatActionButton.getVisibility();
				if (oldVisible != newVisible) {
					if (oldVisible == View.VISIBLE) {
						PopupUtil.applyAnimation(mFloatActionButton, PopupUtil.Type.Alpha);
						AppLog.log("Home.SetShowHomeIcon View.VISIBLE");
						mFloatActionButton.setSearchViewVisibility(View.GONE);
					} else if (oldVisible == View.INVISIBLE) {
						AppLog.log("Home.SetShowHomeIcon View.INVISIBLE");
					}
					mFloatActionButton.setVisibility(newVisible);
					if (!AppConfig.DEV_LAST_PAGE_MODE) {
						mFloatActionButton.setVisibility(newVisible);
					}
				}
				if (newVisible == View.VISIBLE) {
					mFloatActionButton.bringToFront();
				}
			}
		});
	}

	/**
	 * Same matching as isPageLoaded, but reports whether the initial load is done.
	 */
	boolean isPagePost(int _nOhaPageIndex) {
		AppLog.log("Home.LoadPage start _nOhaPageIndex=" + _nOhaPageIndex);
		int nPluginPageCount = Fragments.size();
		boolean bIsPost = false;
		for (int i = 0; i < nPluginPageCount; i++) {
			if (Fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
				FragmentOhaWebCtrl baseFragment = (FragmentOhaWebCtrl) Fragments.get(i);
				int ohaPageIndex = baseFragment.ohaPageIndex;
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
		DevManagerFragment devManagerPage = mDevManagerPage;
		if (devManagerPage != null) {
			devManagerPage.setBarVisible(pinVisible);
		}
	}

	public void refreshPageNav() {
		int refreshPeriod = SettingsStore.refreshPeriod;
		// A period of 0 falls back to 10.
		int nRefreshPeriod = refreshPeriod == 0 ? 10 : refreshPeriod;
		homeManager.notifyDisplayChange(0, nRefreshPeriod);
		if (infoContainer.getVisibility() == View.VISIBLE) {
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
			FragmentOhaWebCtrl topCtrl = mViewPageradapter.getCurrentWebCtrl();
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
		otgHelpLayout.removeAllViews();
		int nPluginPageCount = Fragments.size();
		// An empty list, or a null last entry, skips the restore loop.
		if (nPluginPageCount > 0 && Fragments.get(nPluginPageCount - 1) != null) {
			for (; i < nPluginPageCount; i++) {
				if (Fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
					FragmentOhaWebCtrl baseFragment = (FragmentOhaWebCtrl) Fragments.get(i);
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
	 * overlayRequestCode. When the permission is already granted, the float window is shown. Below
	 * API 23 nothing happens.
	 */
	public void requestOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(mContext)) {
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + mContext.getPackageName())), overlayRequestCode);
			} else {
				FloatWindowManager.show(getApplicationContext());
			}
		}
	}
}
