package com.syvimex.home;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import com.oha.happydoit.R;
import com.syvimex.OHA.OhaBurnDialog;
import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.AppContext;
import com.syvimex.OHA.utility.DragFloatActionButton;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.webctrl.SearchWebPanel;
import app.devlist.DevManagerFragment;
import app.update.ApkUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Activity that hosts the page tabs. addNewWebPage blocks its caller while work posted to
 * mainHandler finishes, so it has to be called off the main thread; on the main thread nothing
 * posted could run.
 */
public class Home extends FragmentActivity implements SearchView.OnQueryTextListener{

	private Vibrator vibrator;
	public OHAViewPager viewPager;
	private RelativeLayout contentLayout;
	private NetworkManager networkCtrl;
	public HomeManager homeManager;
	private int currentIndex;
	OrientationListener orientationListener;
	DragFloatActionButton floatButton;
	ApkUpdater bleControl = null;
	private Semaphore mohaLoadSemaphore=null;
	private Semaphore mohaAddPageSemaphore=null;
	private Semaphore mohaSubDevLoadSemaphore=null;
	private boolean isFirstStart = true;
	private OhaBurnDialog burnDialog = null;
    /**
     * Bound to the main looper, so everything posted here runs on the UI thread whichever thread
     * posts it.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
	private ActionBar actionBar = null;
	ListView listView = null;
	Context context = this;
	public DevManagerFragment bleManager = null;
	int selectedPosition = 0;
	List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
	public FragmentViewPagerAdapter mFragmentAdapter = null;
	public int m_nCurrPage = 1;
    /**
     * Field initializers run in declaration order, so mainHandler is already set when this is
     * built.
     */
    BrightnessController controller = new BrightnessController(this, mainHandler);
	HomeHelper homeHelper = new HomeHelper(this);
    /**
     * Declared after context, so it receives this activity, not null.
     */
    public SearchSuggestions devListManager = new SearchSuggestions(context);
	boolean isStarted = false;
	String mstDefaultUrl="";
	int maxProgress = 100;
	float fontSize = 20.0F;
	Thread workerThread = null;
	private AnimationDrawable loadingAnimation = null;
	private AnimationDrawable scanAnimation = null;
	boolean isExiting = false;
	public RelativeLayout overlayLayout = null;
	NotificationManager notificationManager = null;
	boolean isAdapterStale = false;
	boolean isFirstLoad = true;
	int mnDevLastPage = 1;
	boolean isFirstResume = true;
	boolean mbIsLoadingFlagged = false;
	boolean mbIsAddPageDone = false;
	AlertDialog alertDialog = null;

	/**
	 * Dismisses the progress popup and releases the add-page wait one second after addNewWebPage
	 * posts it, so that wait always ends.
	 */
	Runnable mimppochangeTimeout = () -> {
        if(mohaAddPageSemaphore!=null){
            PopupUtil.dismissProgress();
            if (AppConfig.verboseLogging) Log.d("TENS", "Home.AddNewWebPage._timeOutRAddPage : mohaAddProoMassSemaphore.release ");
            mohaAddPageSemaphore.release();
        }
    };

	// Fades out and hides the banner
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

	/**
	 * Each constructor fills one field; the others stay at 0, null or false.
	 */
	abstract class PageTask implements Runnable {
		protected int pageIndex = 0;
		protected String text = null;
		protected boolean flag = false;
		ArrayList<String> items;

		public PageTask(int nIndex) {
			pageIndex = nIndex;
		}

		public PageTask(String strText) {
			text = strText;
		}

		public PageTask(ArrayList<String> list, int nIndex) {
			items = list;
			pageIndex = nIndex;
		}

		public PageTask(boolean bFlag) {
			flag = bFlag;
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
					homeManager.nOhaPageId = nIndex;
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
		mainHandler.post(new ActionTask(nPageIndex, strModelName, strPageName, strTitle, strCoPilotName, bgImage, bgImage1, bbgImage, v5main,homeManager.storage) {
			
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
                                boolean bIsAlready = !homeManager.addDefaultPage((byte) m_nCurrPage);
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
							// otherwise at m_nCurrPage.
							boolean status1 =  homeManager.addDefaultPage ((byte) fragments.size ());

							if (!status1) {
								homeManager.logEvent ("A_EX","mHomeManager.AddPage return already had this page",true);
								if (AppConfig.verboseLogging) Log.e("TENS", "Home.AddNewWebPage return already had this pag");
								return;
							}
					}
					else
					{
							boolean status1 = homeManager.addDefaultPage ((byte) m_nCurrPage);
							if (!status1)
							{
								homeManager.logEvent ("A_EX","mHomeManager.AddPage return already had this page",true);
								if (AppConfig.verboseLogging) Log.e("TENS", "Home.AddNewWebPage return already had this page");
								return;
							}
	        		}
					if (modelName != null) {
						if (modelName.equals("oMass") || modelName.equals("&oMass")) {
							HomeManager.omassStatus = homeManager.omassCtrl.getVersion();
							// Any version other than "N/A" must parse as a decimal. With "0.9"
							// page 0 is selected; with "1.0" it is not.
							if (PageManager.mbIsFirstLaunch) {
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
            mainHandler.postDelayed(mimppochangeTimeout,1000);
			mohaAddPageSemaphore = new Semaphore(0);
			if (AppConfig.verboseLogging) Log.d("TENS", "Home.AddNewWebPage : mohaAddProoMassSemaphore 1_1_0 start wait ");
			try {
				mohaAddPageSemaphore.acquire (1);
			} catch (InterruptedException ex) {
				ex.printStackTrace ();
			}
            if (AppConfig.verboseLogging) Log.d("TENS",
					"Home.AddNewWebPage : mohaLoadSemaphore 1_1_0 done wait");
			try {
				AppLog.info("Home.AddNewWebPage pro omass newpage ..IsWebCtrlReady wait="+0+";DevManagerWebView.IsWebCtrlReady.mbIsWebViewInitDone:"+bleManager.isListReady() );
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}
			int num = 0;
			AppLog.info("Home.AddNewWebPage pro omass newpage ..IsWebCtrlReady start wait ="+num+";DevManagerWebView.IsWebCtrlReady.mbIsWebViewInitDone:"+bleManager.isListReady()+";bIsProViewInitialDone" + SettingsStore.initialized );
			// wait until the device manager view and the pro view are ready, at most 100 rounds
			while (bleManager != null && (!bleManager.isListReady() || !SettingsStore.initialized)) {

				if (num < 100) {
					num++;
					try {
						Thread.sleep(100);
						AppLog.info("Home.AddNewWebPage pro omass newpage ..IsWebCtrlReady wait="+num+";DevManagerWebView.IsWebCtrlReady.mbIsWebViewInitDone:"+bleManager.isListReady() );
					} catch (Exception ex) {
						ex.printStackTrace ();
					}
				} else
					break;
			}
		}
		// A new semaphore each call; _timeOutR releases it after 500 ms, which bounds the acquire
		// below.
		mohaLoadSemaphore = new Semaphore (0);
		mainHandler.postDelayed (_timeOutR, 500);
		if(!mbIsLoadingFlagged) {
			mainHandler.postDelayed (new ActionTask(nPageIndex, strModelName, strPageName, strTitle, strCoPilotName, bgImage, bgImage1, bbgImage, v5main,homeManager.storage) {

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
					info.softwareUrl = softwareUrl;
					info.configUrl = homeManager.pageProvider.getConfigUrl(pageIndex);
					// Only model names starting with "&" also get a long URL; a null name skips
					// this.
					if(null != modelName && modelName.indexOf("&") == 0)
					{
						info.longUrl =homeManager.pageProvider.getLongUrl(pageIndex);
					}					
					info.iconPath = homeManager.getIconPath(pageIndex);
					if(!info.isTemp && null != bleManager) {
						bleManager.connectDevice(info.title,info.softwareUrl, info.title, info.subtitle, homeManager.pageProvider.getPageVersion(pageIndex),info.iconPath,info.createdAt,pageIndex);
					}
					AppLog.info ("Home.AddNewWebPage CP2.0 nNewPageIndex=");
					int nNewPageIndex = moveToNewPage (info,mbIsLoadingFlagged);
					AppLog.info ("Home.AddNewWebPage CP2 nNewPageIndex="+nNewPageIndex);
					AppPreferences.savePageIndexWithSub (modelName, softwareUrl, pageIndex, nNewPageIndex);
					if(info.softwareUrl.equals("api://bg/DM.html") )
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
			mohaLoadSemaphore.acquire(1);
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
		mainHandler.removeCallbacks (_timeOutR);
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
			isAdapterStale = false;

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
						if (info != null && bleManager != null)
							bleManager.updatePageTitle(info.ohaListIndex,HomeManager.deviceUuid);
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
							while (bleManager != null && !bleManager.isListReady()) {
								if (num < 100) {
									num++;
									try {
										Thread.sleep(100);
										AppLog.info("Home addnewpage ..IsWebCtrlReady wait="+num+";DevManagerWebView.IsWebCtrlReady:"+bleManager.isListReady());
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
												bleManager.updatePageTitle(_DeviceInfoTemp.ohaListIndex, HomeManager.deviceUuid);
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
			if (bleManager != null) bleManager.refreshPages ();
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
			if (bleManager != null) bleManager.refreshPages ();
		}
	}

	Runnable _timeOutR = new Runnable() {
		@Override
		public void run() {
			if (mohaLoadSemaphore != null) {
                PopupUtil.dismissProgress();
				AppLog.info ("HOME : mohaLoadSemaphore release(_timeOutR)");
				mohaLoadSemaphore.release();
			}
		}
	};
	
	int tabCount = 2;
	private SearchWebPanel previewView = null;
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
            if (mFragmentAdapter == null) {
                AppLog.info("setPageListent : fail :mFragmentAdapter=null ");
                return;
            }
            AppLog.info("setPageListent :start currentIndex=" + currentIndex + "mnDevLastPage" + mnDevLastPage);
            mFragmentAdapter.setFailureListener(new FragmentViewPagerAdapter.FailureListener() {
                @Override
                public void onInstantiateFailed(int position) {
                    AppLog.error("Home llegalStateException :  " + position);
                    isAdapterStale = true;
                }
            });
            mFragmentAdapter.setPageChangeListener(new FragmentViewPagerAdapter.PageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int position) {
                    super.onPageScrollStateChanged(position);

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
}
