package com.syvimex.OHA.WebCtrl;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.AssetUtils;
import com.syvimex.OHA.utility.MultiSwipeRefreshLayout;
import com.syvimex.home.Home;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.PictureLoadListener;

import java.io.File;
import java.util.concurrent.Semaphore;

public class FragmentOhaWebCtrl extends android.support.v4.app.e implements
		SwipeRefreshLayout.OnRefreshListener {

	public HomeListScrollWebView mainWebView = null;
	private HomeListScrollWebView bgWebView = null;
	TextView loadDoneText;
	private RelativeLayout rlLinetop = null;

	boolean isActive = true;
	MultiSwipeRefreshLayout swipeRefresh = null;
	private Handler handler = null;

	public String pageKey = null;
	public String titleName = null;
	public String softUrl = null;
	public String configUrl = null;

	public boolean bgEnabled = true;
	public int pageId2 = -1;

	public boolean isTimedOut = false;
	public boolean isInitLoadDone = false;
	boolean burnPending = false;
	public boolean finishedFlag = false;
	public int captureCount = 0;

	public String appOverrideUrl = null;
	public String subDevSoftUrl = null;

	public Context context;
	boolean isUiReady = false;
	String currentUrl2 = "";
	String pendingUrl2 = "";
	int loadStep = 0;

	OhaWebViewCtrl webViewCtrl = null;
	OhaWebViewCtrl bgWebCtrl = null;

	Object lock = new Object();
	Thread bgThread = null;

	/**
	 * Ends the page refresh if it is not removed from the handler before its delay runs out.
	 */
	Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			AppLog.error("fragmentohawebctrl _timeOutLoadBgPage");
			finishPageRefresh();
		}
	};

	public PageCallback pageListener;

	private Semaphore loadSemaphore = null;
	private Semaphore ctrlWebViewSemaphore = null;

	private AlertDialog alertDialog = null;

	private PictureLoadListener pictureListener = new PictureLoadListener() {
		@Override
		public void onPictureLoaded(String key, String url, Bitmap bitmap) {
		}
	};

	private OhaMiniWebLoader downloader = null;

	public interface PageCallback2 {
		public void onProgress(int pageId, int newProgress);

		public void onReload();

		public void onCapture(int pageId, Bitmap bitmap2);

		public void onSubtitleChanged(int pageId, String subTitle);

		public void onTitleUpdate(int pageId, String title, String url);

		public void onSaveData(int coreCmd, byte[] data);

		public String buildCommand(int pageId, byte infoAttr, byte toNodeType,
								   int toNodeId);

		public void onShowMessage(String command, String params, boolean bAttr);

		public String getSetting(int coreCmd, int pageId, String url);

		public void onClose(int nFromId);

		public void onWebFinish(String command);

		public void onLoadUrl(String url);

	}

	/**
	 * Carries parameters into an anonymous run(); each constructor sets only some fields, the rest
	 * keep url null, silent false, flagged false and index -1.
	 */
	public abstract class BackgroundLoadTask implements Runnable {

		protected String url = null;
		protected boolean silent = false;
		protected boolean flagged = false;
		protected int index = -1;

		public BackgroundLoadTask(int index) {
			this.index = index;
		}

		public BackgroundLoadTask(String url) {
			this.url = url;
		}

		public BackgroundLoadTask(boolean flag, String url) {
			this.url = url;
			this.flagged = flag;
		}

		public BackgroundLoadTask(String url, boolean silent) {
			this.url = url;
			this.silent = silent;
		}

		public BackgroundLoadTask(boolean silent) {
			this.silent = silent;
		}
	}


	void setSwipeLayoutStatus2(int _nWebViewScrollPosY,
							   int _nscrollViewScrollPosY) {
		try {
			boolean bIsEnableReload = true;
			if (bgWebView.noScrollChange) {
				AppLog.debug("SetSwipeLayoutStatusb bIsEnableReload = false bgWebView.mbIsNoScrollChangeWeb="
						+ bgWebView.noScrollChange);
				return;
			}
			if (swipeRefresh == null) {return;}
			String urlString = "";
			try {
				if (bgWebView != null) {
					urlString = bgWebView.getUrl();
				}
				// pages from the login server must not be reloaded by swiping
				if (urlString != null && urlString.indexOf("http://203.0.113.10")==0) {
					bIsEnableReload = false;
					AppLog.debug("bIsEnableReload = false :"+urlString);
				}
				else {
					AppLog.debug("bIsEnableReload = true :"+urlString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			AppLog.debug("bIsEnableReload mbIsShowSwipeLayout = "
					+ isActive
					+ ";isSwipeLayoutControlBySelf="
					+ com.syvimex.home.AppConfig.swipeControlBySelf
			);
			AppLog.debug("bIsEnableReload = bIsEnableReload :"
					+ bIsEnableReload + ";_nWebViewScrollPosY="
					+ _nWebViewScrollPosY + ";_nscrollViewScrollPosY="
					+ _nscrollViewScrollPosY);
			// Reload by swipe is allowed only when both views are within 10 px of the top and the
			// page is not from the login server.
			if (_nWebViewScrollPosY < 10 && _nscrollViewScrollPosY < 10
					&& bIsEnableReload) {
				AppLog.debug("bIsEnableReload cp1= bIsEnableReload :"
						+ bIsEnableReload + ";_nWebViewScrollPosY="
						+ _nWebViewScrollPosY + ";_nscrollViewScrollPosY="
						+ _nscrollViewScrollPosY);
				// When inactive, returns without touching the enabled state.
				if (isActive == false) {
					return;}
				// When swipeControlBySelf is true, this method never changes the swipe state.
				if (com.syvimex.home.AppConfig.swipeControlBySelf == false) {
					AppLog.debug("bIsEnableReload mSwipeLayout.SetEnable(true) ");
					swipeRefresh.setEnabled(true);
				}
			} else {
				if (com.syvimex.home.AppConfig.swipeControlBySelf == false) {
					swipeRefresh.setEnabled(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void loadMiniWebAppBg() {
		OhaMiniWebLoader miniWebLoader = new OhaMiniWebLoader(context);
		downloader = miniWebLoader;
		miniWebLoader.setListener(new OhaMiniWebLoader.LoadListener() {
			@Override
			public void onStatus(String status, String detail) {
				AppLog.error("downLoadFail:" + status + ";" + detail);
				finishPageRefresh();
			}

			@Override
			public void onError(int code, String message) {
			}

			@Override
			public void onPageReady(String htmlContent, ItemRecord record) {
				try {
					AppLog.debug("FragmentOhaWebCtrl.ohaLoadMiniWebAppBg downLoadOK");
					// The cache is backed up before it is updated for the same page id.
					backUpCache(pageId2);

					updatePageCache(pageId2);
					if (mainWebView.getVisibility() == View.VISIBLE) {
						webViewCtrl.CurrentUrl = "";
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Falls back to currentUrl2 when the view has no url yet.
								String bgUrl = currentUrl2;
								if (mainWebView != null
										&& mainWebView.getUrl() != null) {
									bgUrl = mainWebView.getUrl();
								}
								if (com.syvimex.home.AppConfig.verboseLogging)
									showToast("ohaLoadMiniWebAppBg downLoadOK");
								// Removing first keeps only one pending timeout, so
								// finishPageRefresh runs 2000 ms after the latest ready.
								handler.removeCallbacks(timeoutRunnable);
								handler.postDelayed(timeoutRunnable, 2000);
								new Thread(new BackgroundLoadTask(bgUrl) {
									@Override
									public void run() {
										try {
											// Loads off the main thread; triggerDevReady still
											// runs if this throws.
											runUrlLoadLocal(url, true);
										} catch (Exception e) {
											e.printStackTrace();
										}
										triggerDevReady();
										String bgRunning = SettingsStore
												.getMiniAppBgUrlFlag(url);
										if (bgRunning.length() > 0
												&& bgRunning.startsWith("http")) {
											// The visibility change is posted to the main looper
											// because views are touched only there.
											handler.post(new Runnable() {
												@Override
												public void run() {
													bgWebView
															.setVisibility(View.VISIBLE);
												}
											});
										}
									}
								}).start();
							}
						});

						AppLog.debug("FragmentOhaWebCtrl DownloadIconNew start");
						((Home) context).homeManager.downloadIconNew(
								pageId2, configUrl,
								true);
						AppLog.debug("FragmentOhaWebCtrl DownloadIconNew end");
					} else {

						bgWebCtrl.CurrentUrl = "";
						handler.post(new Runnable() {
							@Override
							public void run() {
								String bgUrl = currentUrl2;
								if (bgWebView != null
										&& bgWebView.getUrl() != null) {
									bgUrl = bgWebView.getUrl();
								}
								if (com.syvimex.home.AppConfig.verboseLogging)
									showToast("ohaLoadMiniWebAppBg downLoadOK");
								handler.removeCallbacks(timeoutRunnable);
								handler.postDelayed(timeoutRunnable, 2000);
								loadUrl("", bgUrl, false);
							}
						});

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	public void subDevPlugIn(String subModeName, String strSubDevSoftUrl,
							 String strSubConfigUrl) throws InterruptedException {
		if (subModeName==null) {return;}
		String[] subModeAry = subModeName.split(";");
		int modeAryLength = subModeAry.length;
		// A popup path is taken for the multi-device page, for more than one ';'-separated mode,
		// or when background loading is off; otherwise a single sub device is loaded in place.
		boolean needPopup = (pageKey.compareToIgnoreCase(OhaOptions.multiDevPageKey) == 0)
				|| (modeAryLength > 1)
				|| (bgEnabled==false);
		if (!needPopup){
			// While a sub device is already set, a second single plug-in is ignored.
			if (subDevSoftUrl == null || appOverrideUrl == null) {
				appOverrideUrl = subModeName;
				subDevSoftUrl = strSubDevSoftUrl;
				AppLog.debug("FragmentOhaWebCtrl.SubDevPlugIn,cp1 isUiReady="
						+ isUiReady + ";SubModeName=" + appOverrideUrl
						+ ";mstrSubDevSoftUrl=" + strSubDevSoftUrl
						+ ";_strSubConfigUrl:" + strSubConfigUrl);
				// a config url with a prefix carries the real url after ';'
				String cacheUrl = (!strSubConfigUrl.startsWith("&")
						&& strSubConfigUrl.indexOf(";http://") <= 0
						&& strSubConfigUrl.indexOf(";file:///") <= 0) ? strSubConfigUrl
						: strSubConfigUrl.split(";")[1];
				if (!webViewCtrl.existInCache(cacheUrl)) {
					String modeName = appOverrideUrl;
					// Keeps only the part before ':' when the colon is not the first character.
					if (modeName.indexOf(":") > 0) {
						modeName = modeName.split(":")[0];
					}
					String baseUrl;
					if (OhaOptions.localMassApi && modeName.contains("oMass")) {
						baseUrl = "file:///android_asset/ohaApi/oMass" + File.separator;
					} else {
						// substring(1) drops the first character of the mode name, e.g. "xAbc"
						// gives the "Abc/" folder.
						baseUrl = "file:///android_asset/ohaApi/" + modeName.substring(1) + "/";
					}
					String configAsset = baseUrl.replace("file:///android_asset/", "") + "Config.html";
					// fall back to the online API when the page is not bundled as asset
					if (!AssetUtils.assetExists(context, configAsset)) {
						if (OhaOptions.localMassApi && modeName.contains("oMass")) {
							baseUrl = "http://www.vendor.example/OHA/OHA_API/oMass" + File.separator;
						} else {
							baseUrl = "http://www.vendor.example/OHA/OHA_API/" + modeName.substring(1) + "/";
						}
					}
					// The url is rebuilt only when the computed cache url is not already cached.
					strSubConfigUrl = baseUrl + "default.html";
				}
				AppLog.debug("FragmentOhaWebCtrl.SubDevPlugIn,cp2 isUiReady="
						+ isUiReady + ";SubModeName=" + appOverrideUrl
						+ ";mstrSubDevSoftUrl=" + strSubDevSoftUrl
						+ ";_strSubConfigUrl" + strSubConfigUrl);
				try {
					runSubDevUrlLoadLocal(subModeName, strSubDevSoftUrl,
							strSubConfigUrl, true);
				} catch (Exception e) {
					e.printStackTrace();
					// Both fields are reset before rethrowing so a later plug-in is not ignored.
					subDevSoftUrl = null;
					appOverrideUrl = null;
					throw e;
				}
			}
			return;
		}
		appOverrideUrl = subModeName;
		subDevSoftUrl = strSubDevSoftUrl;
		for (int i = 0; i < modeAryLength; i++) {
			// "" comes first, so this concatenates rather than adds: availdevCount 3 gives keys
			// "30", "31", and so on.
			String myKey = "" + ((Home) context).homeManager.availdevCount + i;
			sendSubDevReady(myKey, subModeAry[i]);
		}

	}

	public void subDevPlugOut(String subModeName, String strSubDevSoftUrl,
							  String strSubConfigUrl) throws InterruptedException {
		AppLog.debug("FragmentOhaWebCtrl.SubDevPlugOut cp0, isUiReady="
				+ isUiReady + ";SubModeName=" + appOverrideUrl
				+ ";mstrSubDevSoftUrl=" + subDevSoftUrl);

		// Splits the stored appOverrideUrl, not the argument, so the mode count matches what was
		// plugged in.
		String[] subModeAry = appOverrideUrl.split(";");
		int modeAryLength = subModeAry.length;
		boolean needPopup = (pageKey.compareToIgnoreCase(OhaOptions.multiDevPageKey) == 0)
				|| (bgEnabled==false)
				|| (modeAryLength > 1);
		if (!needPopup){
			// wake the thread waiting for the sub device UI
			synchronized (lock) {
				AppLog.debug("FragmentOhaWebCtrl SubDevPlugOut subUiSync.notify cp6");
				// notify wakes at most one waiting thread.
				lock.notify();
				AppLog.debug("FragmentOhaWebCtrl SubDevPlugOut subUiSync.notify cp7");
			}
			// Cleared before the reload so the fields are null even if runSubDevUrlLoadLocal
			// throws.
			appOverrideUrl = null;
			subDevSoftUrl = null;
			AppLog.debug("FragmentOhaWebCtrl.SubDevPlugOut cp1, isUiReady="
					+ isUiReady + ";SubModeName=" + appOverrideUrl
					+ ";mstrSubDevSoftUrl=" + subDevSoftUrl);
			try {
				runSubDevUrlLoadLocal(subModeName, strSubDevSoftUrl,
						strSubConfigUrl, false);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			return;
		}

		for (int i = 0; i < subModeAry.length; i++) {
			// Keys are built the same way as in subDevPlugIn, so each off matches a ready sent
			// earlier only while availdevCount is unchanged.
			String myKey = "" + ((Home) context).homeManager.availdevCount + i;
			sendSubDevOff(myKey);
		}
		appOverrideUrl = null;
		subDevSoftUrl = null;

	}

	public void hideLoadDone() {
		burnPending = true;
		// burnPending is set on the caller's thread; the view changes run later on the main
		// looper.
		handler.post(new Runnable() {
			@Override
			public void run() {

				setApiWebViewVisibility (View.GONE);

				((Home) context).setPageVisible(true, -1);
				((Home) context).setShowActionBar(View.GONE);

			}
		});

	}

	/**
	 * Returns false only when mainWebView is null; zero display size still returns true and
	 * retries every 500 ms until both sizes are nonzero.
	 */
	public boolean initLoadPage() {
		if (mainWebView == null) {
			if (com.syvimex.home.AppConfig.verboseLogging)
				Log.d("webview", "initLoadpage webview null return; ");
			isInitLoadDone = false;
			return false;
		}
		isInitLoadDone = true;

		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		if (com.syvimex.home.AppConfig.verboseLogging)
			Log.d("webview", "init oha web initLoadpage title name" + titleName + " ; mstrConfigUrl=" + configUrl+" ; " + softUrl + ",width=" + width + ",height=" + height);
		if (width != 0 && height != 0) {
			isInitLoadDone = true;
			// After a timeout the page count is not reported.
			if (!isTimedOut) {
				if (com.syvimex.home.AppConfig.verboseLogging)
					Log.d("webview",
							"oha web initLoadpage title name" + titleName + "_2");

				pageListener.onPageCount(pageId2);
				if (com.syvimex.home.AppConfig.verboseLogging)
					Log.d("webview", "oha web ,onResume onWebViewPost");
			}
		} else {
			if (com.syvimex.home.AppConfig.verboseLogging)
				Log.e("webview",
					"init oha web initLoadpage title name" + titleName + " : " +  softUrl + ",width=" + width
							+ ",height=" + height);

			// the view has no size yet, try again later
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (com.syvimex.home.AppConfig.verboseLogging)
						Log.d("webview",
                        "oha web initLoadpage title name" + titleName + "_1");
					initLoadPage();
				}
			}, 500);
		}
		return true;
	}

	protected void setupViews() {

		if (context == null) {
			return;
		}
		// Created before anything below can post to it, on the main looper so posted work may
		// touch views.
		if (handler==null){
			handler = new Handler(Looper.getMainLooper());
		}
		// Swipe refresh is wired only for an active fragment; otherwise swipeRefresh stays null
		// and setSwipeLayoutStatus2 returns early.
		if (isActive) {
			swipeRefresh = ((MultiSwipeRefreshLayout) F()
					.findViewById(R.id.laySwipe));
			swipeRefresh.setOnRefreshListener(this);
			swipeRefresh.setColorSchemeColors(Color.BLUE);
			// Swipe starts disabled here and is turned on by setSwipeLayoutStatus2 when the page
			// is scrolled to the top.
			if (com.syvimex.home.AppConfig.swipeControlBySelf == false){
				swipeRefresh.setSwipeEnabled(false);
			}

			swipeRefresh.setSwipeableChildren(R.id.uiWebViewX);
			swipeRefresh.setSwipeableChildren(R.id.webView_ctrl);

		}

		setUpViews();

		initBgWebView();

		if (com.syvimex.home.AppConfig.webViewEnabled) {
			initWebView();
		}

		loadDoneText = (TextView) F().findViewById(R.id.tvLoadDone);
		loadDoneText.setVisibility(View.GONE);

		rlLinetop = (RelativeLayout) F().findViewById(R.id.rlLinetop);
		if (com.syvimex.home.AppConfig.showTopLine) {
			rlLinetop.setVisibility(View.VISIBLE);
		}

		// Runs last because its callbacks use handler and the web views and controllers set up
		// above.
		loadMiniWebAppBg();
		ImageView ivScrollView = (ImageView) F().findViewById(R.id.ivScrollView);

	}

}
