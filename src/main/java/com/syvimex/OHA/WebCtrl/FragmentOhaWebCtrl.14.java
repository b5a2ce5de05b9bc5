package com.syvimex.OHA.WebCtrl;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.MultiSwipeRefreshLayout;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.OHA.utility.PendingTask;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.SettingsStore;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.PictureLoadListener;

public class FragmentOhaWebCtrl extends android.support.v4.app.e implements SwipeRefreshLayout.j
{
	MultiSwipeRefreshLayout swipeRefresh = null;
	private Handler handler = null;

	private boolean resumed = false;
	private boolean allowScrollEvents = false;
	private boolean isBgCaptureRunning = false;
	private boolean defaultMargins = true;
	private boolean bodySizeReceived = false;

	public String pageKey = null;
	public String titleName = null;
	public String softUrl = null;
	public String softUrlLong = null;
	public String configUrl = null;
	public String subDevSoftUrl = null;
	public String appOverrideUrl = null;
	public boolean isOhaControllerOn = true;
	public boolean isOhaControllerOnMini = true;
	public int pageId = -1;
	public int pageId2 = -1;
	Context context;

	boolean hasPendingBack = false;
	Object lock = new Object();

	Thread bgThread = null;
	private LoadResultListener pageStateListener = new LoadResultListener() {
		@Override
		public void onResult(boolean success, int errorCode) {  }
	};

	boolean bgSwitch = false;
	public HomeListScrollWebView mainWebView = null;
	private HomeListScrollWebView bgWebView = null;
	private ScrollWebView localWebView = null;
	private ImageView bgImageView = null;
	private RelativeLayout errorLayout = null;

	OhaWebViewCtrl webViewCtrl = null;

	int bodyLeft = 0;
	int bodyTop = 0;
	int bodyWidth = 0;
	int bodyHeight = 0;
	int bodyHeightPx;
	int bodyBottom = 0;
	ViewGroup.MarginLayoutParams currentMargins = null;

	boolean isInitLoadFailed;

	String pendingUrl2 = "";
	boolean burnPending = false;
	Thread workerThread = null;
	boolean isDestroyed = false;
	boolean isLoadBgPage = false;
	String lastBgUrl = "";
	public interface LayoutListener {
		void onVisibilityChanged(boolean visible);
		void onScrollChanged(int scrollXPercentage, int scrollYPercentage, int webViewWidth, int webViewHeight);
	}

	public interface PageCallback {
		void onPageCount(int count);
		void onPageIndex(int index);
	}

	public boolean handleBackPress() {
		finishPageRefresh();
		if (bgLoader != null && bgLoader.isRunning()) {
			bgLoader.cancel();
		}
		AppLog.info( "BackPress mbIsoha_controller_on"+isOhaControllerOn+
				";mwebView_ctrl.getVisibility()="+mainWebView.getVisibility()+
				";mbIsoha_controller_on_mini="+isOhaControllerOnMini );
		if (resumed) {
			if( mainWebView.getVisibility() != View.VISIBLE && (isOhaControllerOn || isOhaControllerOnMini) ) {
				AppLog.info("BackPress cp0 bgWebView.getUrl():" + bgWebView.getUrl() +
						";mstrSoftUrl=" + softUrl +
						";mbIsoha_controller_on_mini=" + isOhaControllerOnMini);
				if (goBackInBgWebView()) {
					AppLog.info("BackPress cp1 bgWebView.getUrl():" + bgWebView.getUrl() +
							";mstrSoftUrl=" + softUrl +
							";mbIsoha_controller_on_mini=" + isOhaControllerOnMini);
					AppLog.info("BackPress cp2 mwebView_ctrl.getVisibility():" + mainWebView.getVisibility() +
							";bgWebView.canGoBack()=" + bgWebView.canGoBack());
					// The background view is at its first history entry while the main view is
					// hidden. If it sits exactly on softUrl, false passes the back press to the
					// caller. Otherwise the main view is shown again.
					if( mainWebView.getVisibility() == View.INVISIBLE && !bgWebView.canGoBack() ) {
						AppLog.info("BackPress cp3 bgWebView.getUrl():" + bgWebView.getUrl() +
								";mstrSoftUrl=" + softUrl);
						if (softUrl.equals(bgWebView.getUrl())) {
							return false;
						} else {
							isLoadBgPage = false;
							isOhaControllerOnMini = true;
							setApiWebViewVisibility(View.VISIBLE);
						}
					}
					return true;
				} else {			//No back on bgWebview...
					if (mainWebView.getVisibility() != View.VISIBLE) {		//mainWebView を見せる。
						setApiWebViewVisibility(View.VISIBLE);
					}
					return goBackInTopWebView();
				}
			} else {
				if (goBackInBgWebView()) {
					AppLog.info("bgWebView.getUrl():" + bgWebView.getUrl() + ";strBgUrl=" + lastBgUrl);
					bgWebView.goBack();
					return true;
				}
				else {
					if (goBackInTopWebView())
						return true;
					if (bgWebView != null ) {
						String strUrl = bgWebView.getUrl();
						AppLog.info("bgWebView.getUrl():" + strUrl + ";strBgUrl=" + strBgUrl);
						// If the background URL starts with strBgUrl, the press goes to the
						// caller. An empty strBgUrl never matches here.
						if (strUrl != null && strBgUrl.length() > 0 ) {
							if (strUrl.indexOf(strBgUrl) == 0) {
								return false;
							}
						}
					}
					// The visibility swap is posted to the handler, so the goBack below runs
					// before the views change.
					applyPolling(true);
					handler.post( new Runnable() {
						@Override
						public void run()
						{
							if (bgWebView != null) {
								bgWebView.setVisibility(View.INVISIBLE);
							}
							if (mainWebView != null) {
								setApiWebViewVisibility(View.VISIBLE);
							}
						}
					});
					if (mainWebView != null) {
						if (mainWebView.canGoBack()) {
							if (hasPendingBack) {
								hasPendingBack = false;
							}
							mainWebView.goBack();
							return true;
						}
					}
					return false;
				}
			}
		}
		return false;
	}

	public boolean runUrlLoadLocal( String _urlStr, boolean forceSave) throws Exception {
		subDevSoftUrl = null;
		appOverrideUrl = null;
		return runUrlLoadLocalFull(_urlStr, forceSave, false);
	}
	public boolean runUrlLoadLocalFull( String _urlStr, boolean forceSave, boolean isAppListLoad)throws Exception {
		AppLog.info("runUrlLoadLocal start");
		// With network loading on, a URL whose cache flag is off goes to runUrlLoadNetwork. True
		// is returned without waiting for that load's result.
		if( AppConfig.useNetworkLoad && !SettingsStore.getMiniAppIsSaveCache(_urlStr)) {		//rNetwork load
			runUrlLoadNetwork(_urlStr );
			return true;
		}
		// すでにアプリがロードされていたらロードしない。
		if( !SettingsStore.getMiniAppIsLoadUiOnPlug( _urlStr) ) {
			AppLog.info("FragmentOhaWebCtrl.runUrlLoadNetwork GetMiniAppIsLoadUiOnPlug cp0=" + _urlStr);
			if( webViewCtrl.CurrentUrl.length() > 0 ) {
				AppLog.info( "FragmentOhaWebCtrl.runUrlLoadNetwork  GetMiniAppIsLoadUiOnPlug cp1=" + _urlStr);
				return false;
			}
		}
		// A fixed URL replaces the argument and also overwrites softUrl.
		if( AppConfig.useFixedUrl ) {
			_urlStr = AppConfig.fixedSoftUrl;
			softUrl = _urlStr;
		}

		AppLog.info( "runUrlLoadLocal mstrSoftUrl="+softUrl);
		AppLog.info( "runUrlLoadLocal mstrSoftUrl_long="+softUrlLong);

        // With the controller hidden and caching flagged for softUrl, the main view is hidden and
        // the load is reported as done without loading.
        if (!AppConfig.showOhaController) {
            if (SettingsStore.getUrlCacheSaveFlag(softUrl) ){
				AppLog.info( "runUrlLoadLocal do not show ohacontroller");
				setApiWebViewVisibility(View.INVISIBLE);
                return true;
            }
        }

		try {
			// Wait until webViewCtrl is available.
			int nWaitCount = 0;
			while (webViewCtrl == null) {
				if( nWaitCount >=50 ) break;
				if( resumed ) break;
				if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl. mwebView_ctrl._WebViewController==null  nWaitCount ="+nWaitCount+";isResumeOK"+resumed );
				nWaitCount++;
				try {
					Thread.sleep(100);
					if( isDestroyed ) {
						if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl. mwebView_ctrl._WebViewController==null  mbIsDestroy ="+isDestroyed+";isResumeOK"+resumed );
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// An interrupt during the wait is rethrown as a generic load failure.
					throw new Exception("runUrlLoadLocal OHA load page fail!!");
				}
			}
			if( _urlStr.indexOf("api://bg")>=0 ) {
				throw new Exception("runUrlLoadLocal OHA load page fail!!"+_urlStr);
			}

			if (webViewCtrl == null) {
				logMessage("A_EX", "ohaFram.runUrlLoadLocal:_WebViewController=null", true);
				throw new Exception("runUrlLoadLocal OHA load page fail!!");
			}
			// The main view is shown on the handler thread before the load starts. The early
			// return below leaves that post in place.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (mainWebView != null) {
						if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl. mwebView_ctrl.setVisibility 2("+bodyLeft+","+bodyTop+","+bodyWidth+","+bodyHeight+")"+isLoadBgPage );
						setApiWebViewVisibility(View.VISIBLE);
						mainWebView.bringToFront();
					}
				}
			});

			bodySizeReceived = false;
			if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadLocal  mstrSubDevSoftUrl="+subDevSoftUrl );
			// runUrlLoadLocal clears subDevSoftUrl first, so only a direct runUrlLoadLocalFull
			// call with a sub-device URL, and not an app-list load, returns here.
			if (!isAppListLoad && subDevSoftUrl != null) {
				if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadLocal return mstrSubDevSoftUrl!=null" );
				return false;
			}
			mbIsCancelled = false;

			if( AppConfig.encodeUrl ) {
				try {
					AppLog.info("runUrlLoadLocal cp0 _urlStr=" + _urlStr);
					// A failure here is ignored and the URL stays as given.
					_urlStr = NetLoader.appendSlashIfNoFile(_urlStr);
					AppLog.info("runUrlLoadLocal cp1 _urlStr=" + _urlStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!webViewCtrl.runUrlLoadLocal(_urlStr, forceSave)) {
				if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadLocal return fail SetDevReady OHA_DevReady" );
				triggerDevReady();
				return false;
			}
		}
		catch (Exception e)
		{
			// Failures show a toast and are rethrown only for app-list loads or when no sub-device
			// URL is set. Otherwise false is returned and the exception is dropped.
			if( isAppListLoad || subDevSoftUrl == null)
			{
				logMessage("A_EX", "ohaFram.runUrlLoadLocal:" + e.toString(), true);
				mstrLastEx = e;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String strMsg1 = "OHA load page fail!!";
						if( AppConfig.verboseLogging ) {
							strMsg1 = "runUrlLoadLocal:OHA load page fail!!(" + mstrLastEx.getMessage() + ")";
						}
						Toast.makeText(context, strMsg1, Toast.LENGTH_LONG).show();
					}
				});
				throw e;
			}
			else {
				if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadLocal return mstrSubDevSoftUrl!=null Exception" );
				return false;
			}
		}
		if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadLocal mbIsoha_controller_on ="+ isOhaControllerOn);
		// pageKey must be non-null by this point. Keys starting with "&" hide the background views
		// when the controller is off.
		if ( !isOhaControllerOn && pageKey.startsWith("&") )  {
			if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadLocal mbIsoha_controller_on cp0");
			handler.post( new Runnable() {
				@Override
				public void run()
				{
					bgWebView.setVisibility( View.INVISIBLE);
					bgImageView.setVisibility( View.INVISIBLE);
				}
			});
		}
		return true;
	}
	public boolean goBackInBgWebView() {
		if( bgWebView == null ) {
			return false;
		}
		AppLog.info("BackPress.BgWebViewGoBack :isBrowserMode="+defaultMargins+";bgWebView.canGoBack()="+bgWebView.canGoBack() );
		// && binds tighter than ||, so a hidden main view allows this branch even when
		// defaultMargins is false.
		if (defaultMargins && bgWebView.canGoBack() || mainWebView.getVisibility() != View.VISIBLE) {
			String strUrl = bgWebView.getUrl();
			if( strUrl != null ) {
				// Error pages and about:blank entries get an extra goBack, so one back press moves
				// past them.
				if(strUrl.indexOf("file:///android_asset/html/error_page/default") == 0) {
					bgWebView.goBack();
				}
			}
			if( strUrl != null ) {
				if(strUrl.indexOf("about:blank") == 0) {
					bgWebView.goBack();
				}
			}
			// True only when a final goBack was actually issued. The extra goBacks above alone
			// give false.
			if (bgWebView != null && bgWebView.canGoBack()) {
				bgWebView.goBack();
				return true;
			}
		}
		return false;
	}
	String strBgUrl = "";
	boolean mbIsCancelled = false;
	private Exception mstrLastEx = null;
	public void runUrlLoadNetwork( String _urlStr) throws Exception
	{
		try
		{
			// すでにアプリがロードされていたらロードしない。
			if ( !SettingsStore.getMiniAppIsLoadUiOnPlug( _urlStr) ) {
				AppLog.info("FragmentOhaWebCtrl.runUrlLoadNetwork GetMiniAppIsLoadUiOnPlug cp0=" + _urlStr);
				if( webViewCtrl.CurrentUrl.length() > 0 ) {
					AppLog.info( "FragmentOhaWebCtrl.runUrlLoadNetwork  GetMiniAppIsLoadUiOnPlug cp1=" + _urlStr);
					return;
				}
			}
			AppLog.info( "FragmentOhaWebCtrl.runUrlLoadNetwork start _urlStr="+_urlStr);
			// This runs before the wait loop below, so webViewCtrl must already be set here.
			if (AppConfig.disableSaveCache) webViewCtrl.SetIsSaveCache(false);

			// Wait until webViewCtrl is available.
			int nWaitCount = 0;
			while (webViewCtrl == null) {
				if( nWaitCount >=50 ) break;
				if( resumed ) break;
				if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl. mwebView_ctrl._WebViewController==null  nWaitCount ="+nWaitCount );
				nWaitCount++;
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
					throw new Exception("runUrlLoadLocal OHA load page fail!!");
				}
			}

			hasPendingBack = false;
			if( webViewCtrl != null ) {
				bodySizeReceived = false;
				mbIsCancelled = false;

				try {
					AppLog.info("FragmentOhaWebCtrl.runUrlLoadNetwork cp0 _urlStr=" + _urlStr);
					// Unlike the local path, the trailing-slash step is applied whatever
					// AppConfig.encodeUrl says.
					_urlStr = NetLoader.appendSlashIfNoFile(_urlStr);
					AppLog.info("FragmentOhaWebCtrl.runUrlLoadNetwork cp1 _urlStr=" + _urlStr);
				} catch (Exception e) {
					e.printStackTrace();
				}

				webViewCtrl.runUrlLoadNetwork(_urlStr);

				setApiWebViewVisibility(View.VISIBLE);
			}
			AppLog.info( "FragmentOhaWebCtrl.runUrlLoadNetwork end");
		} catch (Exception e) {
			if( subDevSoftUrl == null ) {
				AppLog.error("FragmentOhaWebCtrl.runUrlLoadNetwork Exception!!");
				e.printStackTrace();
				mstrLastEx = e;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String strMsg1 = "OHA load page fail!!";
						if( AppConfig.verboseLogging ) {
							strMsg1 = "runUrlLoadNetwork:OHA load page fail!!(" + mstrLastEx.getMessage() + ")";
						}
						Toast.makeText(context, strMsg1, Toast.LENGTH_LONG).show();
					}
				});
				throw e;
			} else {
				if( AppConfig.verboseLogging ) Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runUrlLoadNetwork return mstrSubDevSoftUrl!=null Exception" );
				return;
			}

		}
	}

	PendingTask bgLoader = null;
	public boolean finishedFlag = false;
	@Override
	public void m0() {
		super.m0();
		// Cleared first, so the delayed tasks below can tell whether the fragment came back before
		// they ran.
		resumed = false;
		// The background view is paused only while it is visible.
		if (bgWebView != null && bgWebView.getVisibility() == View.VISIBLE) {
			bgWebView.onPause();
		}

		if( AppConfig.resumeTimersOnPause ) {
			// After 30 s the main view's timers are resumed. resumeTimersTask is then set to run
			// 60 s later. The removeCallbacks call keeps only one copy of it pending.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mainWebView != null) {
						mainWebView.resumeTimers();
					}
					handler.removeCallbacks(resumeTimersTask);
					handler.postDelayed(resumeTimersTask, 60000);
				}
			}, 30000);
		}

		if( AppConfig.addTopWebViewOnPause ) {
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				// After 60 s the main view is handed to addTopWebView, but only if the fragment is
				// still not resumed, mCurrentPageId equals pageId2 and currentPage is not pageId.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AppLog.info( "fragmentohawebctrl onPause :"+((Home)context).mapp.mCurrentPageId+","+pageId2+","+pageId+","+((Home)context).currentPage+")" );
						if ((resumed || (((Home)context).mapp.mCurrentPageId != pageId2 || ((Home)context).currentPage == pageId))) {
							AppLog.info( "fragmentohawebctrl onPause AddTopWebView cancel" );
						} else {
							AppLog.info( "fragmentohawebctrl onPause AddTopWebView start" );
							bgSwitch = true;
							((Home)context).addTopWebView(mainWebView);
							AppLog.info( "fragmentohawebctrl onPause AddTopWebView done" );
						}
					}
				}, 60000);
			}
		}
	}
	public boolean goBackInTopWebView() {
		// Error and about:blank entries are skipped, and any error layout is hidden, before the
		// real goBack.
		if( localWebView != null && localWebView.canGoBack()) {
			String strUrl = localWebView.getUrl();
			if(strUrl.indexOf("file:///android_asset/html/error_page/default") ==0) {
				localWebView.goBack();
			}
			strUrl = localWebView.getUrl();
			if(strUrl.indexOf("about:blank") ==0) {
				localWebView.goBack();
			}
			if (errorLayout.getVisibility() == View.VISIBLE) {
				errorLayout.setVisibility(View.INVISIBLE);
			}
			localWebView.goBack();
			return true;
		}
		return false;
	}
	/**
	 * Before finishedFlag is set, portrait is forced and the previous orientation is kept in
	 * displayMode. After that, displayMode is restored.
	 */
	void checkOrientation() {
		handler.post( new Runnable() {
			@Override
			public void run() {
				Home currentApp = (Home) context;
				int currentRequestedOrientation = currentApp.getRequestedOrientation();
				if (!finishedFlag) {
					// displayMode is written only when portrait actually has to be forced. Later
					// calls while already portrait keep the saved value.
					if (currentRequestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						currentApp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						if (currentApp.fragmentAdapter != null) {
							AppLog.info( "FragWebCtrl.CheckOrientation() cp1 .notifyDataSetChanged()");
							currentApp.fragmentAdapter.n();
						}
						currentApp.displayMode = currentRequestedOrientation;
					}
				} else {
					int finalOrientation = currentApp.displayMode;

					if (currentRequestedOrientation != finalOrientation) {
						currentApp.setRequestedOrientation(finalOrientation);
						if (currentApp.fragmentAdapter != null) {
							AppLog.info( "FragWebCtrl.CheckOrientation() cp2 .notifyDataSetChanged()");
							currentApp.fragmentAdapter.n();
						}
					}
				}
			}
		});
	}
	// Disable swipeRefresh when the WebView shows a local asset page.
	void updateRefreshEnabled(){
		if( mainWebView != null ) {
			String strCurUrl = mainWebView.getUrl();
			if( strCurUrl != null && strCurUrl.length() >0 ) {
				if (strCurUrl.indexOf("file:///android_asset/") == 0 ||
						( pageKey.startsWith("&") && isOhaControllerOn) ) {
					swipeRefresh.setSwipeEnabled(false);
				}
			}
		}
	}

	public void setCallback(WebViewCallback callback) {
		webViewListener = callback;
	}

	public void showMainWebView() {
		// Does nothing when F() returns null.
		if (F() == null)
			return;

		burnPending = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				((Home)context).setShowActionBar(View.VISIBLE);
				setApiWebViewVisibility(View.VISIBLE);
			}
		});
	}

	public void setStateListener(LoadResultListener listener) {
		pageStateListener = listener;
	}

	private  PictureLoadListener bitmapCallback = new PictureLoadListener() {
		@Override
		public void onPictureReady(String key, String valueStr, Bitmap bitmap) {
		}
	};

    private abstract class CommandTask implements Runnable {
        protected String url = null;
        protected String[] args = null;

        public CommandTask(String url, String[] args) {
            this.url = url;
            this.args = args;
        }
    }
}
