package com.syvimex.usermanual;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import acupuncture.image.ImageListView;
import com.oha.happydoit.R;
import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.WebCtrl.CommandHandler;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.WebCtrl.OhaMiniWebLoader;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.OHA.WebCtrl.ShareHelper;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.LanguageManager;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.HomeManager;
import com.syvimex.home.PageManager;
import com.syvimex.home.SettingsStore;
import com.syvimex.home.oMassageApp;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.utility.DeviceUtils;

import overlay.ConfigCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class fra_user_manual_main extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener {

	static boolean isOnlineMode = true;
	boolean isRedirectPending;
	String lastFinishedUrl;
	Context context;
	private SharedPreferences settingsPrefs;
	HomeListScrollWebView homeWebView, bgWebView;
	ProgressBar progressBar;
	RelativeLayout overlayLayout, topLineLayout;

	public ManualWebView webPanel;

	private CloseListener closeListener;
	int bgPageId = 10002;
	int mainPageId = AppConfig.listenPort;
	int tempPageId = 10003;
	SwipeRefreshLayout swipeRefresh = null;
	Handler mainHandler = new Handler(Looper.getMainLooper());
	OhaWebViewCtrl mainWebCtrl = null;
	OhaWebViewCtrl bgWebCtrl = null;
	private RelativeLayout errorLayout = null;
	String errorUrl = "";
	private TextView settingButton = null;
	private TextView reloadButton = null;

	ArrayList<CachedDrawable> imageItems = new ArrayList<CachedDrawable>();

	public UserManualDao userManualDao = null;
	public SavedItemStore searchHistory = null;

	private ManualDbHandle pendingTask = null;

	ImageListView accPanel = null;
	UserManualPanel dictPanel = null;
	PointView infoPanel = null;
	private StateListener loadListener = null;
	boolean isWebViewEnabled = true;
	boolean isRefreshEnabled = true;
	boolean isActionPending = false;

	private Semaphore mLoadWebViewSemaphore = null;
	Thread hideBlocksThread = null;
	int errorRetryCount = 0;
	boolean isGoingBack = false;
	boolean isBlankOnError = false;
	public String imageMimeType = "image/*";
	boolean isBgPageFinished = false;
	int bgLoadProgress = 0;
	String bgErrorUrl = "";
	Thread bgDownloadThread = null;
	boolean isBgLoadFailed = false;
	Thread netLoadThread = null;
	boolean isLoadFromCache = true;
	boolean isNetLoadDone = false;
	public boolean isSearchFocused = false;
	public boolean isViewInitialized = false;
	boolean isResumed = false;
	boolean isControlPageReady = false;
	int controlProgress = 0;
	String mstrSearchText = "";
	int deviceId = -1;
	String modelName = "";
	public boolean isOhaUiSupported = false;
	private CommandHandler jsBridge = new CommandHandler() {
		@Override
		public String runCommand(String cmd) {
			return null;
		}

		@Override
		public void swift() {
		}

		@Override
		public void writeBytes(int nIndex, byte[] values) {
		}

		@Override
		public String readValue(int nIndex, byte addr1, byte addr2, int len) {
			return null;
		}

		@Override
		public void sendTest(String cmd) {
		}

		@Override
		public void stopPolling() {
		}
	};
	boolean isNewBgDownload = true;
	private OhaMiniWebLoader bgDownloader = null;

	public fra_user_manual_main() {

	}

	public static fra_user_manual_main newInstance(Context context, OhaCtrl oha) {
		fra_user_manual_main fragment = new fra_user_manual_main();
		fragment.init(context, oha);
		return fragment;
	}

	public void init(Context context, OhaCtrl oha) {
		this.context = context;
		if (context == null) {
			Log.e("fra_user_manual_main",
					"fra_user_manual_main:context = null");
		}

		try {
			initDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
					  Bundle savedInstanceState) {
		if (context == null) {
			Log.e("fra_user_manual_main",
					"fra_user_manual_main.onCreateView:context = null");
			SettingsStore.setInitUiFailed(true);
		} else {
			if (AppConfig.verboseLogging) {
                Log.e("user manaul",
						"!=NULL _context null (user manaul)onCreateView");
            }
		}

		View rootView = inflater.inflate(R.layout.user_manual_main_view,
				container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (context == null) {
			Log.e("fra_user_manual_main",
					"fra_user_manual_main.onActivityCreated:context = null");
		} else {
			if (AppConfig.verboseLogging) {
                Log.e("user manaul",
						"!=NULL _context null (user manaul)onActivityCreated");
            }

		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStart() {

		super.onStart();
		if (context == null) {
			Log.e("fra_user_manual_main",
					"fra_user_manual_main.onStart:context = null");
		} else {
			if (AppConfig.verboseLogging) {
                Log.e("user manaul",
						"!=NULL _context null (fra_user_manual_main)onStart");
            }
		}
		if (AppConfig.verboseLogging) {
            Log.i("gridview", "fra_user_maniual_main onStart  cp1");
        }
		if (!isViewInitialized) {
            if (AppConfig.verboseLogging) {
                Log.i("gridview", "fra_user_maniual_main onStart  init");
            }
			initViews();
		}

		if (!isOnlineMode) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (loadListener != null) {
						loadListener.onStateChanged(false, 0);
					}
				}
			});
		}

	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (context == null) {
			Log.e("user manaul",
					"_context null (user manaul)onStopLoading");
			return;
		}

		if (hideBlocksThread != null && hideBlocksThread.isAlive()) {
			hideBlocksThread.interrupt();
		}

		if (mLoadWebViewSemaphore != null) {
			mLoadWebViewSemaphore.release();
		}

		if (netLoadThread != null && netLoadThread.isAlive()) {
			netLoadThread.interrupt();
			netLoadThread = null;
		}

		if (mainWebCtrl != null) {
			try {
				mainWebCtrl.onStopLoading();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		stopBgDownload();

		mainHandler.removeCallbacks(_timeOutLoadHomePage);
		mainHandler.removeCallbacks(_timeOutLoadHomePageLocal);
		mainHandler.removeCallbacks(homeLoadRetryTask);
		if (infoPanel != null && infoPanel.attached) {
			return;
		}
		if (dictPanel != null && dictPanel.isShowing) {
			return;
		}
		if (webPanel != null && webPanel.shown) {
			return;
		}

		if (AppConfig.verboseLogging) {
            Log.d("webview", "fra_user_maniual_main onStopLoading ");
        }
		if (AppConfig.verboseLogging) {
            Log.d("webview", "fra_user_maniual_main onPause set null");
        }
		isViewInitialized = false;
		accPanel.release();
		infoPanel.release();
		dictPanel.hide();

		accPanel = null;
		infoPanel = null;
		dictPanel = null;
		webPanel = null;

		if (userManualDao != null) {
			userManualDao.close();
			userManualDao = null;
		}

        if (searchHistory != null) {
            searchHistory.close();
        }

		if (pendingTask != null) {
			pendingTask.close();
		}

        int size = imageItems.size();

        for (int i = 0; i < size; i++) {
            CachedDrawable item = imageItems.get(i);
            Drawable draw = item.drawable;
            if (draw instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) draw;
				bd.getBitmap().recycle();
			}
		}
		System.gc();
	}

	private static final int HOME_LOAD_TIMEOUT_MILLI_SECONDS_LOCAL = 5000;
	Runnable _timeOutLoadHomePage = new Runnable() {
		@Override
		public void run() {
			homeWebView.getSettings().setCacheMode(
					WebSettings.LOAD_CACHE_ELSE_NETWORK);
			if (AppConfig.verboseLogging) {
                Log.e("user manaul", "HomePageWebView :_timeOutLoadHomePage");
            }
			mainHandler.removeCallbacks(_timeOutLoadHomePageLocal);
			mainHandler.postDelayed(_timeOutLoadHomePageLocal,
					HOME_LOAD_TIMEOUT_MILLI_SECONDS_LOCAL);
			if (AppConfig.verboseLogging) {
                Log.i("user manaul", "HomePageWebView :_timeOutLoadHomePage "
						+ getHomePageUrl());
            }

			homeWebView.getSettings().setCacheMode(
					WebSettings.LOAD_CACHE_ELSE_NETWORK);
			homeWebView.loadUrl(getHomePageUrl());
		}

	};
	Runnable _timeOutLoadHomePageLocal = new Runnable() {
		@Override
		public void run() {

			if (homeWebView.getUrl()
					.equals("file:///android_asset/html/home_page/index.html")) {
				if (AppConfig.verboseLogging) {
					Log.e("user manaul",
							"HomePageWebView :_timeOutLoadHomePageLocal return");
				}
				return;
			}
			homeWebView.getSettings().setCacheMode(
					WebSettings.LOAD_CACHE_ELSE_NETWORK);
			homeWebView.clearHistory();
			if (AppConfig.verboseLogging) {
                Log.e("user manaul",
						"HomePageWebView :_timeOutLoadHomePageLocal");
            }
			homeWebView.loadUrl(getHomePageUrl());
		}

	};
	boolean isDelayedLoadPending = false;
	// Waits until the control page is done or the page is displayed, then loads the home page once
	Runnable homeLoadRetryTask = new Runnable() {
		@Override
		public void run() {
			boolean bIsHaveDevConnect = ((Home) context).homeManager.checkRunningDevice(false);
			if (AppConfig.verboseLogging) {
                Log.i("user manaul",
						"HomePageWebView initHomeWebUrl:_LoadHomePage cp1");
            }
			boolean bIsDisplay = ((Home) context).getManualFragment() != null && isResumed;
			if (AppConfig.verboseLogging) {
				if(((Home) context).getManualFragment() == null){
					Log.i("user manaul",
							"HomePageWebView initHomeWebUrl:GetCurDisplayUserManualPage =null");
				}
				if (AppConfig.verboseLogging) {
                    Log.i("user manaul",
							"HomePageWebView initHomeWebUrl:mbOnResume ="
									+ isResumed);
                }
			}
			if (AppConfig.verboseLogging) {
                Log.i("user manaul",
						"HomePageWebView initHomeWebUrl:_LoadHomePage cp2.0 mControlWevViewProgress="
								+ controlProgress + ";bIsHaveDevConnect="
								+ bIsHaveDevConnect + ";bIsDisplay="
								+ bIsDisplay);
            }
			if (isNetLoadDone) {
				return;
			}
			if (controlProgress != 100 && bIsDisplay && !isDelayedLoadPending) {
				isDelayedLoadPending = true;
				if (AppConfig.verboseLogging) {
                    Log.i("user manaul",
							"HomePageWebView initHomeWebUrl:_LoadHomePage cp2.1 mbIsWaitOnce="
									+ isDelayedLoadPending);
                }
				mainHandler.postDelayed(this, 1000);
				if (AppConfig.verboseLogging) {
                    Log.i("user manaul",
							"HomePageWebView initHomeWebUrl:_LoadHomePage cp4 mControlWevViewProgress="
									+ controlProgress);
                }
				return;
			}
			if (controlProgress == 100 || bIsDisplay) {
				if (AppConfig.verboseLogging) {
                    Log.i("user manaul",
							"HomePageWebView initHomeWebUrl:_LoadHomePage cp2 mControlWevViewProgress="
									+ controlProgress
									+ ";bIsHaveDevConnect=true;bIsDisplay="
									+ bIsDisplay);
                }
				initHomeWebUrl(false, true);
				if (AppConfig.verboseLogging) {
                    Log.i("user manaul",
							"HomePageWebView initHomeWebUrl:_LoadHomePage cp3");
                }
			} else {
				mainHandler.postDelayed(this, 1000);
				if (AppConfig.verboseLogging) {
                    Log.i("user manaul",
							"HomePageWebView initHomeWebUrl:_LoadHomePage cp4 mControlWevViewProgress="
									+ controlProgress);
                }
			}
		}
	};

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (context == null) {
			Log.e("user manaul",
					"HomePageWebView._context null (user manaul)onPause");
			return;
		}
		isResumed = false;
		if (AppConfig.verboseLogging) {
            Log.i("user manaul",
					"HomePageWebView.user manaul onPause initHomeWebUrl mbOnResume = "
							+ isResumed);
        }
		if (webPanel != null && webPanel.shown)
			webPanel.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (context == null) {
			Log.e("user manaul",
					"HomePageWebView._context null (user manaul)onResume");
			return;
		} else {
            if (AppConfig.verboseLogging) {
                Log.e("user manaul",
						"HomePageWebView.!=NULL _context null (user manaul)onResume");
            }
		}

		isResumed = true;

        if (AppConfig.verboseLogging) {
            Log.i("user manaul",
					"HomePageWebView.!=NULL _context null (user manaul)onResume mbOnResume="
							+ isResumed);
        }
		isActionPending = false;
		showActionBar();
		if (AppConfig.showLoadingOverlay) {
			overlayLayout.setVisibility(View.VISIBLE);
			ConfigCache ocm = new ConfigCache(
					context);
			ocm.show(overlayLayout);
			overlayLayout.setVisibility(View.VISIBLE);
			overlayLayout.bringToFront();
		}

		if (webPanel != null && webPanel.shown) {
			webPanel.resume();
		}

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Home home_activity = (Home) context;
                int orientation = home_activity.getRequestedOrientation();
                int systemDisplayMode = home_activity.displayMode;
				if (orientation != systemDisplayMode) {
					home_activity.setRequestedOrientation(systemDisplayMode);
					if (home_activity.fragmentAdapter != null) {
						AppLog.info( "fra_user_manual_main.onResume() cp1 .notifyDataSetChanged()");
                        ((Home)context).relayToManager("A_EVEN","fra_user_manual_main.onResume()  .notifyDataSetChanged()",true);

						home_activity.fragmentAdapter.notifyDataSetChanged();
                    }

				}
			}
		});


	}

	void initViews() {
		if (context == null) {
			return;
		}

		RelativeLayout rlBg = (RelativeLayout) getView().findViewById(
				R.id.rlBg);
		initHomeWebView();

		startBgDownload();

		if (isRefreshEnabled) {
            swipeRefresh = (SwipeRefreshLayout) getView().findViewById(
                    R.id.laySwipe);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeColors(Color.BLUE);

        }

		if (AppConfig.skipWhenUrlEmpty && AppConfig.updateInfoUrl.length() == 0) {
			swipeRefresh.setEnabled(false);
		}
		if (AppConfig.showTopLine) {
            topLineLayout = (RelativeLayout) getView().findViewById(
                    R.id.rlLinetop);
            topLineLayout.setVisibility(View.VISIBLE);
        }
		overlayLayout = (RelativeLayout) getView().findViewById(
				R.id.rRelativeLayout_us);
		overlayLayout.setVisibility(View.INVISIBLE);

		accPanel = new ImageListView(this.context);
		dictPanel = new UserManualPanel(this.context);
		infoPanel = new PointView(this.context);
		webPanel = new ManualWebView(this.context);
		webPanel.setWebCallback(new FragmentOhaWebCtrl.PageCallback2() {

			@Override
			public void onLoadUrl(String strUrl) {

			}

			@Override
			public void onReload() {

			}

			@Override
			public void onSaveData(int PageId, byte[] Data) {

			}

			@Override
			public String buildCommand(int PageId, byte devIdHigh, byte devId, int info) {
				return null;
			}

			@Override
			public String getSetting(int PageId, int arg1, String arg2) {
				((Home)context).homeManager.runWebCommand(PageId, arg1, arg2);
				return null;
			}

			@Override
			public void onShowMessage(String msg, String appname, boolean autoFinish) {

			}

			@Override
			public void onProgress(int PageId, int progress) {

			}

			@Override
			public void onClose(int PageId) {

			}

			@Override
			public void onCapture(int PageId, Bitmap bitmap) {

			}

			@Override
			public void onTitleChanged(int PageId, String title, String subTitle) {

			}

			@Override
			public void onSubtitleChanged(int PageId, String subTitle) {

			}

			@Override
			public void onWebFinish(String arg0) {

			}
		});

		webPanel.setHandlerCallback(new PictureLoadListener() {

			@Override
			public void onPictureReady(String path, final String strUrl,
									   final Bitmap bitmap) {
			}
		});

		webPanel.setJsListener(new CommandHandler() {

			@Override
			public String runCommand(String cmd) {
				return null;
			}

			@Override
			public void swift() {
				jsBridge.swift();
			}

			@Override
			public void writeBytes(int nIndex, byte[] values) {

			}

			@Override
			public String readValue(int nIndex, byte addr1, byte addr2, int len) {
				return null;
			}

			@Override
			public void sendTest(String cmd) {

			}

			@Override
			public void stopPolling() {

			}
		});

		dictPanel
				.setCloseListener(new UserManualPanel.OnManualClosedListener() {
					@Override
					public void onClosed() {
						overlayLayout.setVisibility(View.INVISIBLE);

						((Home) context)
								.setBlueFloatButtonVisibility(View.VISIBLE);
						showActionBar();
					}
				});

		infoPanel.setCloseListener(new PointView.CloseListener() {
			@Override
			public void onClose() {
				overlayLayout.setVisibility(View.INVISIBLE);

				((Home) context)
						.setBlueFloatButtonVisibility(View.VISIBLE);
				showActionBar();
			}
		});

		webPanel.setCloseListener(new ManualWebView.CloseListener() {
			@Override
			public void onClose() {
				overlayLayout.setVisibility(View.INVISIBLE);
				showActionBar();

				((Home) context)
						.setBlueFloatButtonVisibility(View.VISIBLE);

			}
		});

		isViewInitialized = true;
	}

	public void initDatabase() {
		if (context == null) {
			return;
		}

		Activity activity = (Home) context;
		((oMassageApp) activity.getApplication()).userManualDao = new UserManualDao(
				context);
		userManualDao = ((oMassageApp) activity.getApplication()).userManualDao;
		copyDatabases(false);
		settingsPrefs = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
		settingsPrefs.edit();
		userManualDao.open();
		userManualDao.getVersion();

		if (userManualDao.needsUpgrade()) {
			userManualDao.close();
			copyDatabases(true);
			userManualDao.open();
		}

		context.getResources().getConfiguration();

		searchHistory = new SavedItemStore(context);
		searchHistory.open();
	}

	public void openDatabase() {
		if (context != null) {
			if (userManualDao != null) {
				userManualDao.open();
			}
		}
	}

	void initHomeWebView() {
		if (!isWebViewEnabled)
			return;
		homeWebView = (HomeListScrollWebView) getView().findViewById(
				R.id.webView_ctrl);
		progressBar = (ProgressBar) getView().findViewById(
				R.id.progressbar_Horizontal);
		errorLayout = (RelativeLayout) getView().findViewById(
				R.id.rlErrorLayout);

		settingButton = (TextView) getView().findViewById(R.id.tvweb_setting);
		reloadButton = (TextView) getView().findViewById(R.id.tvweb_reload);
		errorLayout.setVisibility(View.INVISIBLE);

		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Home) context).startActivityForResult(
						new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
			}
		});

		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (errorUrl != null && errorUrl.startsWith("http")) {
					homeWebView.loadUrl(errorUrl);
				}
			}
		});
		homeWebView.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) errorLayout.getLayoutParams();
				params.height = homeWebView.getHeight() / 10;
				errorLayout.setLayoutParams(params);
				errorLayout.setVisibility(View.INVISIBLE);
				int settingWidth = settingButton.getWidth();
				int reloadWidth = reloadButton.getWidth();
				if (settingWidth > reloadWidth) {
					reloadButton.setWidth(settingWidth);
				} else {
					settingButton.setWidth(reloadWidth);
				}
			}
		});

		homeWebView.setWebViewClient(new WebViewClient());

		homeWebView.setSaveEnabled(true);

		mainWebCtrl = new OhaWebViewCtrl(context, homeWebView, null,
				mainPageId);
		mainWebCtrl.setJsInterface(new CommandHandler() {

			@Override
			public String runCommand(String cmd) {
				return null;
			}

			@Override
			public void swift() {
				jsBridge.swift();
			}

			@Override
			public void writeBytes(int nIndex, byte[] values) {

			}

			@Override
			public String readValue(int nIndex, byte addr1, byte addr2, int len) {
				return null;
			}

			@Override
			public void sendTest(String cmd) {

			}

			@Override
			public void stopPolling() {

			}
		});


		mainWebCtrl.setonWebCtrl(new OhaWebViewCtrl.OnWebControlListener() {

			@Override
			public void onWebFinish(String strUrl) {
				lastFinishedUrl = strUrl;
				if (strUrl.indexOf("http://203.0.113.10") == 0) {
					AppLog.info("onWebFinish bIsEnableReload = false :" + strUrl);
				} else {
					AppLog.info("onWebFinish bIsEnableReload = true :" + strUrl);
				}
				updateRefreshEnabled(homeWebView.getScrollY(), 0);

				if ((strUrl
						.compareToIgnoreCase(AppConfig.updateInfoUrl) == 0 || strUrl
						.indexOf("file:///android_asset/html/home_page/index") == 0)
						&& mainWebCtrl.isPageFinished()) {
					if (AppConfig.verboseLogging) {
						Log.d("webview",
								String.format("HomePageWebView.onWebFinish:removeCallbacks"));
					}
					mainHandler.removeCallbacks(_timeOutLoadHomePage);
					mainHandler.removeCallbacks(_timeOutLoadHomePageLocal);
					if (mLoadWebViewSemaphore != null) {
						mLoadWebViewSemaphore.release();
					}

					if(strUrl
							.compareToIgnoreCase(AppConfig.updateInfoUrl)==0&&mainWebCtrl.isPageFinished()&&(strUrl.indexOf(errorUrl)==-1||(errorUrl.length()==0))) {
						AppPreferences.setHomePageNetLoadDone(true);
					}
				}

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						String strCurFolder = homeWebView.getUrl();
						if (AppConfig.verboseLogging) {
							Log.d("webview",
									"HomePageWebView.onWebFinish:url="
											+ strCurFolder);
						}
						if(isGoingBack) {
							if (strCurFolder.equals("about:blank")) {
								if (homeWebView.canGoBack()) {
									homeWebView.goBack();
								}
							}else{
								isGoingBack = false;
							}
						}

					}
				});
				if (isBlankOnError) {
					if (errorLayout.getVisibility() == View.VISIBLE
							&& strUrl.indexOf("about:blank") != 0) {
						errorLayout.setVisibility(View.INVISIBLE);
					}
				} else {
					if (AppConfig.verboseLogging) {
						Log.d("webview",
								"HomePageWebView.onWebFinish:url="
										+ strUrl
										+ ";mstrErrUrl=" + errorUrl);
					}
					if ((strUrl.indexOf("about:blank") != 0 && strUrl.indexOf(errorUrl) == -1)
							|| errorUrl.length() == 0)
					{
						mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (AppConfig.verboseLogging) {
                                    Log.d("webview",
											"HomePageWebView.onWebFinish:mrlErrorLayout set.INVISIBLE mstrErrUrl="
													+ errorUrl);
                                }
								errorLayout.setVisibility(View.INVISIBLE);
							}
						}, 500);
					}
				}

				if(errorUrl != null && errorUrl.length() == 0){
					errorRetryCount = 0;
				}
				mainWebCtrl.SetIsSaveCache(false);
			}

			@Override
			public void onMailto(String url) {
				Intent intent;
				if (url.indexOf("http://") == 0
						|| url.indexOf("https://") == 0) {
					Uri content_url = Uri.parse(url);
					intent = new Intent(Intent.ACTION_VIEW, content_url);

				} else if (url.indexOf("mailto:") == 0) {
					Uri uri = Uri.parse(url);
					intent = new Intent(Intent.ACTION_SENDTO, uri);

				} else {
					return;
				}
				startActivity(intent);
			}

			@Override
			public void onError(String error, String strCurUrl,
								boolean bIsUiThread) {
				((Home) context).relayToManager("A_EX",strCurUrl,bIsUiThread);
			}


			@Override
			public void onPageStarted2(String url) {
				if (AppConfig.verboseLogging) {
                    Log.d("webview",
							"HomePageWebView.onWebStart:url = " + url);
                }
				isSearchFocused = false;
				isOhaUiSupported = false;
				homeWebView.reset();

				if (url.indexOf("http://203.0.113.10") == 0) {
					AppLog.info("onWebStart bIsEnableReload = false :" + url);
					if (swipeRefresh == null)
						return;
					swipeRefresh.setEnabled(false);
				} else {
					AppLog.info("onWebStart bIsEnableReload = true :" + url);
					updateRefreshEnabled(homeWebView.getScrollY(), 0);
				}

				if (isLoadFromCache || AppConfig.mapModeEnabled) {
					if (url.compareToIgnoreCase(AppConfig.updateInfoUrl) == 0
							|| url.indexOf("file:///android_asset/html/home_page/index") == 0) {
						((Home) context)
								.setBlueFloatButtonVisibility(View.VISIBLE);
						errorUrl = "";
					} else {
						((Home) context)
								.setBlueFloatButtonVisibility(View.INVISIBLE);
						isRedirectPending = true;
						mainWebCtrl.SetIsSaveCache(false);
						homeWebView.getSettings().setCacheMode(
								WebSettings.LOAD_NO_CACHE);
					}

				}

			}

			@Override
			public String onJsCommand(int PageId, String cmd, String param, String url) {
				if (AppConfig.verboseLogging) { Log.i(OhaOptions.logTag,"bg FragmentOhaWebCtrl.onWebClick :" + url); }
				try {
					return onWebClick(false, PageId, cmd, param, url);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			public void onDownloadFail() {
				if (AppConfig.verboseLogging) {
                    Log.e("webview",
							"HomePageWebView.onWebDownloadError:");
                }
			}

			@Override
			public void onCancel() {
			}

		});

		mainWebCtrl
				.setonWebUrlLoading(new OhaWebViewCtrl.OnUrlLoadingListener() {

					@Override
					public void onReceivedError2(WebView view, int errorCode,
												 String description, String failingUrl) {
						if (AppConfig.verboseLogging) {
                            Log.e("webview",
									"HomePageWebView.onReceivedError:("
											+ errorCode + ")description="
											+ description + ";failingUrl="
											+ failingUrl);
                        }
						if(isGoingBack&&view.getUrl().equals("about:blank")){
							if (view.canGoBack()) {
								view.goBack();
							}
							return;
						}

						try {
							showWebError(failingUrl, view);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

		ViewGroup.LayoutParams webViewLayoutParams = homeWebView.getLayoutParams();
		if (isOnlineMode) {
            webViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            webViewLayoutParams.height = AppPreferences.homeWebViewHeight;
        }

		homeWebView.setLayoutParams(webViewLayoutParams);
		homeWebView.requestFocus();
		homeWebView.requestFocusFromTouch();

		WebSettings webset = homeWebView.getSettings();

		webset.setAppCacheMaxSize(10 * 1024 * 1024);
		webset.setJavaScriptEnabled(true);
		webset.setJavaScriptCanOpenWindowsAutomatically(true);

		webset.setAllowFileAccess(true);
		webset.setPluginState(WebSettings.PluginState.ON);
		webset.setSupportZoom(true);
		webset.setDisplayZoomControls(false);
		webset.setBuiltInZoomControls(true);


		webset.setUseWideViewPort(true);
		webset.setLoadWithOverviewMode(true);

		webset.setRenderPriority(WebSettings.RenderPriority.HIGH);

		webset.setEnableSmoothTransition(true);

		webset.setDatabaseEnabled(true);
		webset.setDomStorageEnabled(true);
		String cacheDirPath = context.getDir("databases", 0).getPath();
		webset.setDatabasePath(cacheDirPath);

		webset.setSaveFormData(true);
		webset.setDomStorageEnabled(true);

		webset.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		homeWebView.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);

		boolean bIsHaveDevConnect = ((Home) context).homeManager
				.checkRunningDevice(false);
		if (AppConfig.verboseLogging) {
            Log.i("user manaul",
					"HomePageWebView initWebView: mbIsHaveCtrlPageDone="
							+ isControlPageReady + ";bIsHaveDevConnect="
							+ bIsHaveDevConnect);
			if (AppConfig.skipInit) {
				return;
			}
        }

		mainHandler.postDelayed(homeLoadRetryTask, 0);

		homeWebView
				.setOnScrollChangedCallback(new FragmentOhaWebCtrl.LayoutListener() {

					@Override
					public void onVisibilityChanged(boolean isVisible) {
						if (homeWebView.noScrollChange) {
							swipeRefresh.setEnabled(false);
						}
					}

					@Override
					public void onScrollChanged(int l, int t, int oldl, int oldt) {
						if (AppConfig.verboseLogging) { Log.d("onScroll",
								String.format("onScroll:%d,%d,%d,%d,%d,%d",
										homeWebView
												.getContentHeight(), l,  t,  oldl,  oldt, homeWebView.getHeight())); }

						float density = context.getResources().getDisplayMetrics().density;
						float bottom = homeWebView.getContentHeight() * density - homeWebView.getHeight();

                        if (AppConfig.verboseLogging) { Log.d("onScroll",
                                String.format("onScroll:%f,%d,%d,%d,%d,%d",
                                    bottom, l,  t,  oldl,  oldt, homeWebView.getHeight())); }
                        if (Math.abs(t - bottom) <= 5.0F) {
							if (!isOnlineMode) {
								homeWebView.atBottom = true;
							}
						} else {
							homeWebView.atBottom = false;
						}
                        if (AppConfig.verboseLogging) { Log.d("onScroll",
                                String.format("onScroll:%f,%d",
                                        homeWebView.getY(), homeWebView.getBottom())); }
						updateRefreshEnabled(t, 0);
					}
				});

		homeWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				if (newProgress > 0 && progressBar.getVisibility() != View.VISIBLE)
					progressBar.setVisibility(View.VISIBLE);

				progressBar.setProgress(newProgress);
				progressBar.postInvalidate();

				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
					if (isOnlineMode) {
                        finishRefresh();
                    }
				}
				((Home)context).setWebProgress(-1 , newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				((Home)context).fileChooserCallback = filePathCallback;

				String acceptType = fileChooserParams.getAcceptTypes()[0];
				AppLog.info("onShowFileChooser cp0 VacceptType\uff1a"+acceptType);

				checkPermissionAndChoose(acceptType);
				AppLog.info("onShowFileChooser cp1");

				return true;
			}

		});

		homeWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
										String mimetype, long contentLength) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);

			}
		});

		homeWebView.requestFocus();
		homeWebView.requestFocusFromTouch();
	}

	void initBgWebView() {
		if (!isWebViewEnabled)
			return;
		bgWebView = (HomeListScrollWebView) getView().findViewById(
				R.id.webView_ctrl_bg);

		bgWebView.setWebViewClient(new WebViewClient());

		bgWebView.setSaveEnabled(true);

		bgWebCtrl = new OhaWebViewCtrl(context, bgWebView, null, bgPageId);

		bgWebCtrl.setJsInterface(new CommandHandler() {
			@Override
			public String runCommand(String input) {
				return null;
			}

			@Override
			public void swift() {

			}

			@Override
			public void writeBytes(int id, byte[] bytes) {

			}

			@Override
			public String readValue(int id, byte addr1, byte addr2, int len) {
				return null;
			}

			@Override
			public void sendTest(String data) {

			}

			@Override
			public void stopPolling() {

			}
		});


		bgWebCtrl.setonWebCtrl(new OhaWebViewCtrl.OnWebControlListener() {

			@Override
			public void onWebFinish(String strUrl) {
				if (AppConfig.verboseLogging) { Log.d(getTag(),
						String.format("HomePageWebView _WebViewController_bg Load finish ,Progress "
								+ bgLoadProgress)); }
				if (bgWebCtrl.isPageFinished()) {
					isBgPageFinished = true;

					finishRefresh();

				}
				if (strUrl
						.compareToIgnoreCase(AppConfig.updateInfoUrl) == 0) {
					if (bgWebCtrl.isPageFinished() && bgErrorUrl.length() == 0&&!isBgLoadFailed) {
                        if (AppConfig.verboseLogging) { Log.d(getTag(),
                                String.format("HomePageWebView _WebViewController_bg Load finish ,setIsHomePageNetLoadDone =true ")); }
						AppPreferences.setHomePageNetLoadDone(true);

					} else {
						File oldFile = new File(context.getFilesDir(), "OhaPage_"
								+ bgPageId);
						if (oldFile.exists()) {
							deleteRecursive(oldFile);
						}
					}
				} else {
					File oldFile = new File(context.getFilesDir(), "OhaPage_"
							+ bgPageId);
					if (oldFile.exists()) {
						deleteRecursive(oldFile);
					}
				}
			}

			@Override
			public void onMailto(String url) {

			}

			@Override
			public void onError(String error, String strCurUrl,
								boolean bIsUiThread) {

			}

			@Override
			public void onPageStarted2(String strUrl) {
				if (AppConfig.verboseLogging) {
                    Log.d("webview",
							"HomePageWebView_WebViewController_bg.onWebStart:url="
									+ strUrl);
                }
				bgWebView.reset();
				bgWebCtrl.ResetPageFinished();
				isBgPageFinished = false;
				bgLoadProgress = 0;
				bgErrorUrl = "";
				isBgLoadFailed = false;

			}

			@Override
			public void onDownloadFail() {
				isBgLoadFailed = true;
				if (AppConfig.verboseLogging) {
                    Log.d("webview",
							"HomePageWebView _WebViewController_bg.onWebDownloadError");
                }
				finishRefresh();

			}

			@Override
			public void onCancel() {
				isBgLoadFailed = true;
				if (AppConfig.verboseLogging) {
                    Log.d("webview",
							"HomePageWebView _WebViewController_bg.onWebLoadCancel");
                }
				finishRefresh();
			}

			@Override
			public String onJsCommand(int PageId, String cmd, String param, String url) {
				return null;
			}


		});

		bgWebCtrl
				.setonWebUrlLoading(new OhaWebViewCtrl.OnUrlLoadingListener() {

					@Override
					public void onReceivedError2(WebView view, int errorCode,
												 String description, String failingUrl) {

						isBgLoadFailed = true;
						bgErrorUrl = failingUrl;
						if (AppConfig.verboseLogging) {
                            Log.d("webview",
									"HomePageWebView _WebViewController_bg.onReceivedError");
                        }
						finishRefresh();
					}
				});

		WebSettings webSettings = bgWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setAllowFileAccess(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setSupportZoom(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setBuiltInZoomControls(true);


		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		webSettings.setEnableSmoothTransition(true);

		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		String bgCacheDirPath = context.getDir("databases", 0).getPath();
		webSettings.setDatabasePath(bgCacheDirPath);

		webSettings.setSaveFormData(true);
		webSettings.setDomStorageEnabled(true);

		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		if (AppConfig.skipWhenUrlEmpty && AppConfig.updateInfoUrl.length()==0) {

			return;
		}
		bgWebView
				.setOnScrollChangedCallback(new FragmentOhaWebCtrl.LayoutListener() {

                    @Override
                    public void onVisibilityChanged(boolean isVisible) {


                    }

                    @Override
                    public void onScrollChanged(int l, int t, int oldl, int oldt) {

                    }
                });


		bgWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (AppConfig.verboseLogging) { Log.d(getTag(),
						String.format("Home _WebViewController_bg load progress: " + newProgress)); }
				bgLoadProgress = newProgress;

			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

		});

	}

	String getErrorPageUrl() {
		String languageCode = LanguageManager.getLocaleTag(context);
		String strErrorPage = "file:///android_asset/html/error_page/";
        if (languageCode.indexOf(Locale.TAIWAN.getCountry()) != -1) {
			strErrorPage += "default" + "_tw";
		} else if (languageCode.indexOf(Locale.CHINA.getCountry()) != -1) {
			strErrorPage += "default" + "_cn";
		}else {
			strErrorPage += "default" + "_en";
		}
		strErrorPage += ".html";
		return strErrorPage;
	}

	String getHomePageUrl() {
		LanguageManager.getLocaleTag(context);

		String strHomePage = "file:///android_asset/html/home_page/";
		strHomePage += "index";
		strHomePage += ".html";
		return strHomePage;
	}

	void stopBgDownload() {
		if (AppConfig.verboseLogging) { Log.i("user manaul",
				"HomePageWebView.StopBackGroundDownload cp1:"+ controlProgress);}

		if (bgDownloadThread != null
				&& bgDownloadThread.isAlive()) {
			bgDownloadThread.interrupt();
			bgDownloadThread = null;
		}
		if (bgWebView == null)
			return;
		bgWebView.stopLoading();
		bgWebView.onPause();
		bgWebCtrl.onStopLoading();
		if (!bgWebCtrl.isPageFinished()) {
			try {
                File oldFile = new File(context.getFilesDir(), "OhaPage_"
						+ bgPageId);
                if (oldFile.exists()) {
                    if (AppConfig.verboseLogging) {
                        Log.i("user manaul", "removeDir2(_pageNewFile);");
                    }
                    deleteRecursive(oldFile);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
		}

		bgWebView.destroy();
		bgWebView = null;
	}

	void startBgDownload() {

		if (!isNewBgDownload) {
            initBgWebView();
            bgWebCtrl.SetIsSaveCache(true);
        }
		bgDownloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (AppConfig.verboseLogging) { Log.i("user manaul",
							"HomePageWebView initHomeWebUrl_bg:_LoadHomePage cp1"); }
					Thread.sleep(10 * 1000);
					boolean bIsHaveDevConnect = ((Home) context).homeManager
							.checkRunningDevice(false);
					((Home) context).homeManager.hasDevice();
					boolean bIsDisplay = ((Home) context).getManualFragment() != null
							&& isResumed;

					// waits until the page has been idle in the background for several rounds
					int nCount = 0;
					while (nCount <= 3 || !mainWebCtrl.isPageFinished()
							|| bIsDisplay || bIsHaveDevConnect || !HomeManager.lockState.paused) {
						Thread.sleep(5 * 1000);
						bIsHaveDevConnect = ((Home) context).homeManager
								.checkRunningDevice(false);
						bIsDisplay = ((Home) context).getManualFragment() != null&&isResumed;
						if (mainWebCtrl.isPageFinished() && !bIsDisplay && !bIsHaveDevConnect && HomeManager.lockState.paused) {
							nCount++;
						}
					}

					if (AppConfig.verboseLogging) { Log.i("user manaul",
							"HomePageWebView initHomeWebUrl_bg:_LoadHomePage cp3"
									+" start HomeManager._af._isOnPause="+HomeManager.lockState.paused); }

					if (AppConfig.checkDns) {
                        try {
                            URL updateUrl = new URL(AppConfig.updateInfoUrl);

                            boolean bReachable = OhaConfig.isHostReachable(updateUrl.getHost());
                            if (!bReachable) {
                                if (AppConfig.verboseLogging) {
                                    mainHandler.post(new OhaTaskBase("") {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    context,
                                                    "HomePageWebView background download cannot get dns host"
                                                            + firstText, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                                if (AppConfig.verboseLogging) {
                                    Log.e("user manaul",
                                            "HomePageWebView initHomeWebUrl_bg:background download cannot get dns host="
                                                    + updateUrl.getHost());
                                }
                                if (!AppConfig.retryOnDnsFail) {
                                    return;
                                }
                            } else {
                                if (AppConfig.verboseLogging) {
                                    mainHandler.post(new OhaTaskBase("") {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    context,
                                                    "Home page background download get dns host ok"
                                                            + firstText, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (AppConfig.verboseLogging) {
                                Log.e("user manaul",
                                        "HomePageWebView initHomeWebUrl_bg:background download cannot get dns host exection="
                                                + e.toString());
                            }
                            if (!AppConfig.retryOnDnsFail) {
                                return;
                            }
                        }
                    }
					if (AppConfig.verboseLogging) { Log.i("user manaul",
							"HomePageWebView initHomeWebUrl_bg:_LoadHomePage cp4 mbNewBgDownload="
									+ isNewBgDownload); }
					if (isNewBgDownload){
						if (AppConfig.verboseLogging) { Log.i("user manaul",
								"HomePageWebView initHomeWebUrl_bg:_LoadHomePage cp5 mbNewBgDownload="
										+ isNewBgDownload); }
						runBgDownloadNow();
						return;
					} else {
						if (AppConfig.verboseLogging) { Log.i("user manaul",
								"HomePageWebView initHomeWebUrl_bg:_LoadHomePage cp6 mbNewBgDownload="
										+ isNewBgDownload); }
					}
					try {
                        File oldFile = new File(context.getFilesDir(), "OhaPage_"
								+ bgPageId);
                        if (oldFile.exists()) {
                            deleteRecursive(oldFile);
                        }
                        bgWebCtrl.runUrlLoadNetwork(AppConfig.updateInfoUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                        File oldFile = new File(context.getFilesDir(), "OhaPage_"
								+ bgPageId);
                        if (oldFile.exists()) {
							deleteRecursive(oldFile);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (!isNewBgDownload) {
                        File oldFile = new File(context.getFilesDir(), "OhaPage_"
								+ bgPageId);
                        if (oldFile.exists()) {
                            deleteRecursive(oldFile);

                        }
                    }
				}
			}
		});
		bgDownloadThread.start();
	}

	void copyDatabases(boolean restore) {
		if (userManualDao == null||context==null)
			return;
		Home home = (Home) context;
		home.getResources().getConfiguration();

		String languageCode = LanguageManager.getLocaleTag(context);
		String dbLanguage = "ja";

		int zhIndex = languageCode.indexOf("zh");
		if (zhIndex == -1) {
			int enIndex = languageCode.indexOf("en");
			if (enIndex == -1) {
				int koIndex = languageCode.indexOf("ko");
				if (koIndex == -1) {
					int jaIndex = languageCode.indexOf("ja");
					if (jaIndex == -1) {
						dbLanguage = "en";
					}
				}else{
					if(AppPreferences.appVersion.equals("Beta_1.0.68")&&PageManager.sIsFirstLaunch ){
						restore=true;
					}
					dbLanguage = "kr";
				}
			} else {
				dbLanguage = "en";
			}
		} else {
			dbLanguage = languageCode.indexOf("CN") == -1 ? "cht" : "chs";
		}
        UserManualDao.dbName = "UserManual_" + dbLanguage + ".db";

		File dbDir = home.getDatabasePath(UserManualDao.dbName).getParentFile();
		dbDir.mkdirs();
		String dbPath = dbDir.getPath() + "/";
		String manualDb = UserManualDao.dbName;

		try
		{

			File dbFile = new File(dbPath + manualDb);
			if (!dbFile.exists() || restore) {
				Log.v("TENS", "restore_db:" + "File Not Exist :" + dbPath + manualDb);
				InputStream is = home.getAssets()
						.open("db/" + manualDb);
				try {
					OutputStream os = new FileOutputStream(dbPath + manualDb);
					try {
						byte[] buffer = new byte[1024];
						int length;

						while ((length = is.read(buffer)) > 0) {
							os.write(buffer, 0, length);
						}
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}

			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException ioe) {
			Log.v("TENS", "restore_db:" + "ioexeption");
			ioe.printStackTrace();
		}

		try
		{

			File dbFile = new File(dbPath + "UserSavedItems.db");
			if (!dbFile.exists()) {
				Log.v("TENS", "restore_db:" + "File Not Exist :" + dbPath + "UserSavedItems.db");
				InputStream is = home.getAssets()
						.open("db/UserSavedItems.db");
				try {
					OutputStream os = new FileOutputStream(dbPath + "UserSavedItems.db");
					try {
						byte[] buffer = new byte[1024];
						int length;

						while ((length = is.read(buffer)) > 0) {
							os.write(buffer, 0, length);
						}
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException ioe) {
			Log.v("TENS", "restore_db:" + "ioexeption");
			ioe.printStackTrace();
		}
	}

	public boolean isCureAvailable(String pinyin) {
		boolean hasPosition = false;
		Cursor cursor = userManualDao.queryFlag1SickCure(pinyin);
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			String cureId = cursor.getString(cursor
					.getColumnIndex("unit_id"));
			Cursor cursorVsPosition = userManualDao
					.querySickCureVsPositionByCure(cureId);
			if (cursorVsPosition != null && cursorVsPosition.getCount() > 0
					&& cursorVsPosition.moveToFirst()) {
				do {
					String positionId = cursorVsPosition
							.getString(cursorVsPosition
									.getColumnIndex("sick_position_id"));
					boolean hasData = userManualDao.hasPictureCoordinate(positionId);
					if (hasData) {
						hasPosition = true;
						break;
					}
				} while (cursorVsPosition.moveToNext());
			}
			if (cursorVsPosition != null) {
				cursorVsPosition.close();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return hasPosition;
	}

	public void hideAllPanels() {

		((Home) context).setBlueFloatButtonVisibility(View.VISIBLE);

		PointView infoPage = infoPanel;
		UserManualPanel dictPage = dictPanel;
		ManualWebView webPage = webPanel;
		ImageListView accPage = accPanel;

		if (infoPage != null && infoPage.attached) {
			infoPage.release();

			overlayLayout.setVisibility(View.INVISIBLE);
		}
		if (dictPage != null && dictPage.isShowing && dictPage.handleBack()) {
			dictPage.hide();

			overlayLayout.setVisibility(View.INVISIBLE);
		}
		if (webPage != null && webPage.shown && webPage.goBack()) {
			webPage.close();

			overlayLayout.setVisibility(View.INVISIBLE);
		}
		if (accPage != null && accPage.shown && accPage.handleBack()) {
			accPage.hide();

			overlayLayout.setVisibility(View.INVISIBLE);

			showActionBar();
		}

	}

	public void showActionBar() {
			if (context == null) {
				return;
			}

			Home home_activity = (Home) context;

			AppLog.info("fra_user_manual_main.showActionBar home_activity.mnLastIndex="+ home_activity.currentPage);
			if (!home_activity.searchText.equals("")) {
				return;
			}

			if (home_activity.currentPage != AppConfig.defaultMode) {
				return;
			}

			AppLog.info( "fra_user_manual_main.showActionBar cp2  home_activity.mnLastIndex="+ home_activity.currentPage);

			if (infoPanel != null && infoPanel.attached) {
				infoPanel.setupActionBar();
				return;
			}
			if (dictPanel != null && dictPanel.isShowing) {
				dictPanel.refreshTitleBar();
				return;
			}
			if (webPanel != null && webPanel.shown) {
				webPanel.setupViews();
				return;
			}
			if(AppConfig.skipWhenUrlEmpty) {
				return;
			}
			home_activity.setServiceEnabled(false);
		}

	public boolean isHomePageShowing() {

			if (homeWebView == null || homeWebView.getUrl() == null) {
				return true;
			}

			String strUrlTemp;

			if (homeWebView != null) {
                strUrlTemp = homeWebView.getUrl();
            } else {
                return false;
            }

			AppLog.info("HomePageWebView.IsShowSearchBarByHomePage mwebView_ctrl strUrlTemp="
					+ strUrlTemp + ";mbIsFocusSearchBar="
					+ isSearchFocused);

			if (strUrlTemp != null && (strUrlTemp.indexOf(AppConfig.updateInfoUrl) ==0
					|| strUrlTemp
					.indexOf("file:///android_asset/html/home_page/index") == 0)
					&& !isSearchFocused) {
				return true;
			}

			return false;
		}

	public boolean isHomePageUrl() {

			if (homeWebView == null || homeWebView.getUrl() == null) {
				return true;
			}

			String strUrlTemp;

			if (homeWebView != null) {
                strUrlTemp = homeWebView.getUrl();
            } else {
                return false;
            }

			AppLog.info("HomePageWebView.IsShowSearchBarByHomePage mwebView_ctrl strUrlTemp="
					+ strUrlTemp + ";mbIsFocusSearchBar="
					+ isSearchFocused);

			if (strUrlTemp != null && (strUrlTemp.indexOf(AppConfig.updateInfoUrl) ==0
					|| strUrlTemp
					.indexOf("file:///android_asset/html/home_page/index") == 0)) {
				return true;
			}

			return false;
		}

	void reloadWebData() {
		if(isNewBgDownload){
            runBgDownloadNow();
            return;
        }
		if (bgDownloadThread != null
				&& bgDownloadThread.isAlive()) {
			bgDownloadThread.interrupt();
			bgDownloadThread = null;
		}
		bgWebCtrl.SetIsSaveCache(true);
		bgDownloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File oldFile = new File(context.getFilesDir(), "OhaPage_"
							+ bgPageId);
					if (oldFile.exists()) {
                        deleteRecursive(oldFile);
                    }
					AppLog.info("ReloadWebData.start  : " + AppConfig.updateInfoUrl);
					bgWebCtrl.runUrlLoadNetwork(AppConfig.updateInfoUrl);
					AppLog.info("ReloadWebData.1  : " + AppConfig.updateInfoUrl);
					if (bgErrorUrl.length() != 0 || isBgLoadFailed) {
						AppLog.info("ReloadWebData.1.0  : "
								+ AppConfig.updateInfoUrl);
                        if (oldFile.exists()) {
                            deleteRecursive(oldFile);
                        }

                        if (AppConfig.verboseLogging) {
                            mainHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "ReloadWebData FAIL cp1",
											Toast.LENGTH_LONG).show();
								}
							});
                        }
						if (AppConfig.verboseLogging) { Log.i("user manaul",
								"HomePageWebView ReloadWebData:  ReloadWebData FAIL cp1.0"); }
						if (!isNetLoadDone) {
							if (AppConfig.verboseLogging) { Log.i("user manaul",
									"HomePageWebView ReloadWebData:  ReloadWebData FAIL cp1.1"); }

							initHomeWebUrl(false, true);
						}
						if (AppConfig.verboseLogging) { Log.i("user manaul",
								"HomePageWebView ReloadWebData:  ReloadWebData FAIL cp1.3"); }
						return;
					}
					try {
						Thread.sleep(100);
						int nCount = 0;
						while (!bgWebCtrl.isPageFinished()
								|| bgLoadProgress < 100
								&& bgLoadProgress != 0) {
							Thread.sleep(100);

							nCount++;
							AppLog.info("ReloadWebData.wait cp1 nCount  : "
									+ nCount);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (moveBgCache()) {
                        AppLog.info("ReloadWebData.runUrlLoadLoca  : "
                                + AppConfig.updateInfoUrl);
                        mainWebCtrl.runUrlLoadLocal(
                                AppConfig.updateInfoUrl, true);
                    }
					AppLog.info("ReloadWebData.2  : "
							+ AppConfig.updateInfoUrl);
				} catch (Exception e) {
					e.printStackTrace();
					File oldFile = new File(context.getFilesDir(), "OhaPage_"
							+ bgPageId);
					if (oldFile.exists()) {
						deleteRecursive(oldFile);
					}
					if (AppConfig.verboseLogging) {
                        mainHandler.post(new OhaTaskBase(e.toString()) {
							@Override
							public void run() {

								Toast.makeText(
										context,
										"ReloadWebData FAIL cp2"
												+ ":+mbIsHaveCtrlPageDone"
												+ isControlPageReady, Toast.LENGTH_LONG)
										.show();

							}
						});
                    }
					if (!isNetLoadDone) {
						initHomeWebUrl(false, true);
					}
				}

			}
		});
		bgDownloadThread.start();

	}


	boolean handleFunClick(String strId ,  String strAdditional) {
		boolean returnValue = true;

		if (strId.equals("OneA2OneS")) {
            if (!dictPanel.isShowing) {
                overlayLayout.removeAllViews();
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.bringToFront();

                dictPanel.show3(overlayLayout, 2, strAdditional);
            }
        } else if (strId.equals("Worker")) {
            if (!dictPanel.isShowing) {
                overlayLayout.removeAllViews();
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.bringToFront();

                dictPanel.show3(overlayLayout, 3, strAdditional);
            }
        } else if (strId.equals("Student")) {
            if (!dictPanel.isShowing) {
                overlayLayout.removeAllViews();
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.bringToFront();

                dictPanel.show3(overlayLayout, 4, strAdditional);

            }
        } else if (strId.equals("Man")) {
            if (!dictPanel.isShowing) {
                overlayLayout.removeAllViews();
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.bringToFront();

                dictPanel.show3(overlayLayout, 5, strAdditional);
            }
        } else if (strId.equals("Women")) {
            if (!dictPanel.isShowing) {
                overlayLayout.removeAllViews();
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.bringToFront();

                dictPanel.show3(overlayLayout, 6, strAdditional);
            }
        } else if (strId.equals("Beauty")) {
            if (!dictPanel.isShowing) {
                overlayLayout.removeAllViews();
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.bringToFront();

                dictPanel.show3(overlayLayout, 7, strAdditional);
            }
        } else if (strId.equals("DetailMap")) {
            if (!dictPanel.isShowing) {
                overlayLayout.removeAllViews();
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.bringToFront();

                dictPanel.show3(overlayLayout, 1, strAdditional);

            }
        } else if (strId.equals("ReflectMap")) {
            if (!dictPanel.isShowing) {
                overlayLayout.removeAllViews();
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.bringToFront();

                dictPanel.show3(overlayLayout, 8, strAdditional);
            }
        } else if (strId.equals("AccMap")) {
            if (!dictPanel.isShowing) {

                overlayLayout.removeAllViews();
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.bringToFront();

                dictPanel.show3(overlayLayout, 9, strAdditional);

            }

        } else if (strId.equals("AllAccMap")) {
            if (!accPanel.shown) {
                overlayLayout.removeAllViews();
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.bringToFront();

                accPanel.show(overlayLayout);
            }

        } else if (strId.equals("Collection")) {
            if (!dictPanel.isShowing) {

                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.bringToFront();

                dictPanel.show3(overlayLayout, 10, strAdditional);

            }

        } else if (strId.equals("Config")) {

            overlayLayout.removeAllViews();

            closeListener.onClose();

        }else if (strId.equals("UserLoc")) {
            if (isOnlineMode) {
                homeWebView.getSettings().setCacheMode(
                        WebSettings.LOAD_DEFAULT);
                try {

                    Thread netLoadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                mainWebCtrl
                                        .runUrlLoadNetwork(
                                                "http://203.0.113.10/statistic/OHAStatistic.html",
                                                true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    netLoadThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (!webPanel.shown) {

                    overlayLayout.removeAllViews();
                    webPanel.show(overlayLayout,
                            "http://203.0.113.10/statistic/OHAStatistic.html",
                            "");

                }
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.bringToFront();
            }


		} else if (strId.equals("TermOfUsage")) {
			String msg = context.getString(R.string.open_alert_title);
			PopupUtil.showTermsDialog(context, msg, ((Home) getActivity()).alertOffset, true);
		} else if (strId.equals("Feedback")) {

            if (isActionPending) {
                return false;
            }
            isActionPending = true;
            String userVersion;
            try {
                userVersion = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                userVersion = "ver..";
            }
            String strSerialNumber = DeviceUtils.getSerialNumber(context);

            String strMath = "Manufacturer: " + android.os.Build.MANUFACTURER
                    + "\nProduct Model: " + android.os.Build.MODEL + "\nSDK: "
                    + android.os.Build.VERSION.SDK + "\nVer: "
                    + android.os.Build.VERSION.RELEASE+"\n";

            if(strSerialNumber!=null) {
                strMath+="Serial: "+strSerialNumber;
            }
            if(AppConfig.verboseLogging) {
                String strStatusInfo = ((Home) context).homeManager.configUrl;
                if (strStatusInfo.length() > 0) {
                    strMath += "DeviceInfo: " + strStatusInfo;
                }
            }
            final String strInfo = strMath + "\n" + getString(R.string.Version)
                    + userVersion+"\n";

            Uri uri = Uri.parse("mailto:" + AppConfig.supportEmail);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra(Intent.EXTRA_TEXT, "System: Android\n"
                    + strInfo + "\n");
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.app_name) + " " + getString(R.string.mail_sujject));
            startActivity(intent);
            returnValue = false;

        } else if (strId.equals("UsageStatus")) {
            String MANUFACTURER = Build.MANUFACTURER;
            String MODEL = Build.MODEL;
            String RELEASE = Build.VERSION.RELEASE;

            String strStatusInfo = "http://203.0.113.10/oMass/AndroidDeviceOKList.php?Manufacturer="
                    + MANUFACTURER + "&ModelName=" + MODEL;
            webPanel.show(overlayLayout, strStatusInfo,
                    "");
            overlayLayout.setVisibility(View.VISIBLE);
            overlayLayout.bringToFront();

        } else if (strId.equals("Share")) {

            if (isActionPending) {
                return false;
            }
            isActionPending = true;
            shareApp();
        } else if (strId.equals("Otg_Troubleshoot")||strId.equals("Otg-Troubleshoot")) {
            ((Home)context).showOtgHint();
        }else if (strId.equals("Android_Chk_Update")||strId.equals("Android-Chk-Update")) {
            AppLog.info("CheckUpdate begine :+strId");
           ((Home)getActivity()).checkUpdate();
        } else {
            returnValue =false;
        }

		if (AppConfig.verboseLogging) {
            Log.d("scrobar",
					String.format("ScrollWebView.onScrollChanged :%d ",
							homeWebView.getScrollY()));
        }
		updateRefreshEnabled(homeWebView.getScrollY(),0);
        if(returnValue){

			((Home) context).setBlueFloatButtonVisibility(View.INVISIBLE);
		}

        return returnValue;
    }

	void shareApp() {
		new ShareHelper(context).shareAppLink();
	}

	void updateRefreshEnabled(int t, int buttom) {
		try {
			if (homeWebView.noScrollChange && !isOnlineMode) {
				return;
			}
			if (swipeRefresh == null) {
				return;
			}

			boolean bIsEnableReload;
			String strUrlTemp = "";
            try {
                if (homeWebView != null) {
                    strUrlTemp = homeWebView.getUrl();
                }
                if (strUrlTemp.indexOf("http://203.0.113.10") == 0) {
					AppLog.info("bIsEnableReload = false :" + strUrlTemp);
					bIsEnableReload = false;
				}else{
					AppLog.info("bIsEnableReload = true :" + strUrlTemp);
					bIsEnableReload = true;
				}
            } catch (Exception e) {
                e.printStackTrace();
                bIsEnableReload = true;
            }
			if (t < 10 && buttom < 10&&bIsEnableReload) {
				if(!isRefreshEnabled) {
					return;
				}
				if ((infoPanel != null && infoPanel.attached)
						|| (dictPanel != null && dictPanel.isShowing)
						|| (webPanel != null && webPanel.shown)
						|| (accPanel != null && accPanel.shown)) {
					swipeRefresh.setEnabled(false);
					return;
				}
				if(!(AppConfig.skipWhenUrlEmpty && AppConfig.updateInfoUrl.length()==0)) {
					if(isOnlineMode) {
						swipeRefresh.setEnabled(true);
						return;
					}
				}
			}
			swipeRefresh.setEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    void showWebError(String strUrl, WebView view) {
        if (AppConfig.verboseLogging) {
            Log.i("TENS", "HomePageWebView SetWebErrorView: start failingUrl="
                    + strUrl);
        }
        if (AppConfig.verboseLogging) {
            Log.i("TENS",
                    "HomePageWebView SetWebErrorView: _mstrOhaOfficialUrl="
                            + AppConfig.updateInfoUrl);
        }
        if (strUrl.compareToIgnoreCase(AppConfig.updateInfoUrl) == 0) {
            if (AppConfig.verboseLogging) {
                Log.i("TENS",
                        "HomePageWebView SetWebErrorView: start cp1 mbIsLoadByOhaCache="
                                + isLoadFromCache);
            }
            if (!view.getUrl().equals("about:blank")) {
                view.loadUrl("about:blank");

            }

            if (isLoadFromCache && errorRetryCount == 0) {
                File oldFile = new File(context.getFilesDir(), "OhaPage_"
						+ mainPageId);

                File _pageNewFile = new File(
                        context.getFilesDir(),
                        "OhaPage_"
								+ tempPageId);
                if (_pageNewFile.exists()) {

                    if (oldFile.exists()) {
                        deleteRecursive(oldFile);
                    }
                    _pageNewFile.renameTo(oldFile);

                    reloadHomePage(false);
                    if (AppConfig.verboseLogging) {
                        Log.i("TENS",
                                "HomePageWebView SetWebErrorView: initHomeWebUrl(false)");
                    }
                } else {

                    if (AppConfig.verboseLogging) {
                        Log.i("TENS",
                                "HomePageWebView SetWebErrorView :"
                                        + errorRetryCount);
                    }
                    AppPreferences.setHomePageNetLoadDone(false);
                    String strHomePageUrl = getHomePageUrl();
                    AppLog.info("HomePageWebView SetWebErrorView strGetHomePageLocalUrl : "+ strHomePageUrl);
                    if (PopupUtil.assetExists(context, strHomePageUrl)) {
                        AppLog.info("HomePageWebView SetWebErrorView l_2_2 : " + strHomePageUrl);
                        view.loadUrl(strHomePageUrl);
                    } else {
                        AppLog.info("HomePageWebView SetWebErrorView l_2_3 : " + getErrorPageUrl());
                        showErrorLayout(strUrl, view);
                    }
                }
            } else {
                if (AppConfig.verboseLogging) {
                    Log.i("TENS", "SetWebErrorView cp2:" + errorRetryCount);
                }
                AppPreferences.setHomePageNetLoadDone(false);
                String strHomePageUrl = getHomePageUrl();
                if (PopupUtil.assetExists(context, strHomePageUrl)) {
                    AppLog.info("HomePageWebView SetWebErrorView 2_2_2 : " + strHomePageUrl);
                    view.loadUrl(strHomePageUrl);
                } else {
                    AppLog.info("HomePageWebView SetWebErrorView 2_2_3 : " + getErrorPageUrl());
                    showErrorLayout(strUrl, view);
                }
                AppPreferences.setHomePageNetLoadDone(false);
            }
            errorRetryCount++;
            errorUrl = strUrl;
        } else {
            showErrorLayout(strUrl, view);
        }
    }

	void showErrorLayout(String strUrl, WebView view) {
		if (isBlankOnError && !view.getUrl().equals("about:blank")) {
			view.loadUrl("about:blank");
		}
		errorUrl = strUrl;
		errorLayout.setVisibility(View.VISIBLE);
	}

	public void setSearchText(String text) {
		Home activity = (Home) context;
		mstrSearchText = text;
		activity.searchText = text;
		selectSearchItem(text);
	}

	private boolean promotePageCache(int pageIndex) {
		try {
			AppLog.info("FragmentOhaWebCtrl.UpdatePageCache start :");
			File updatedFile = new File(context.getFilesDir(), "OhaPage_"
					+ pageIndex + OhaOptions.newDirName);
			if (!updatedFile.exists()) {
				return false;
			}
			File newFile = new File(context.getFilesDir(), "OhaPage_"
					+ pageIndex + OhaOptions.curDirName);

			if (newFile.exists()) {
				deleteRecursive(newFile);
				newFile = new File(context.getFilesDir(), "OhaPage_"
						+ pageIndex + OhaOptions.curDirName);
			}

			updatedFile.renameTo(newFile);
			AppLog.info("FragmentOhaWebCtrl.UpdatePageCache end :"+ updatedFile.getPath());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.error("FragmentOhaWebCtrl.UpdatePageCache:Exception=" + e.toString());
			return false;
		}
	}

	private void backUpCache(int pageIndex) {
		try {
            File oldFile = new File(context.getFilesDir(), "OhaPage_"
                    + pageIndex + OhaOptions.curDirName);
			if (!oldFile.exists()) {
				return;
			}

            File _pageOldFile = new File(context.getFilesDir(), "OhaPage_"
					+ pageIndex + OhaOptions.prevDirName);
			if (_pageOldFile.exists()) {
				deleteRecursive(_pageOldFile);
				_pageOldFile = new File(context.getFilesDir(), "OhaPage_"
						+ pageIndex + OhaOptions.prevDirName);
			}

			oldFile.renameTo(_pageOldFile);

			AppLog.info("FragmentOhaWebCtrl.BackUpCache:"+ _pageOldFile.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean restoreCache(int pageIndex) {
		try {
            File backupFile = new File(context.getFilesDir(), "OhaPage_"
                    + pageIndex + OhaOptions.prevDirName);
			if (!backupFile.exists()) {
				return false;
			}
			File oldFile = new File(context.getFilesDir(), "OhaPage_"
					+ pageIndex + OhaOptions.curDirName);

			if (oldFile.exists()) {
				deleteRecursive(oldFile);
				oldFile = new File(context.getFilesDir(), "OhaPage_"
						+ pageIndex + OhaOptions.curDirName);
			}

			backupFile.renameTo(oldFile);

			AppLog.info("FragmentOhaWebCtrl.RestoreCache:"+ backupFile.getPath());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void deleteRecursive(File file) {
		try {
			if (!file.exists()) {
				return;
			}
			if (file.isDirectory()) {
				File[] children = file.listFiles();
				for (File child : children) {
					deleteRecursive(child);
				}
			}
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int countFiles(File file) {
		File[] fileList = file.listFiles();
		if (fileList == null) {
            return 0;
        }
		int fileCount = 0;
		for (File child : fileList) {
			if (child.isDirectory()) {
                fileCount += countFiles(child);
            } else {
                fileCount++;
            }
		}
		return fileCount;
	}

	// Swaps the downloaded background page into the main page slot, keeping the old one as backup
	boolean moveBgCache() {
		File bgFile = new File(context.getFilesDir(), "OhaPage_" + bgPageId);
		if (AppPreferences.homePageNetLoadDone && bgFile.exists()) {
			File mainFile = new File(context.getFilesDir(), "OhaPage_" + mainPageId);
			File tempFile = new File(context.getFilesDir(), "OhaPage_" + tempPageId);
			int fileCount;
			try {
				fileCount = countFiles(bgFile);
			} catch (Exception e) {
				e.printStackTrace();
				fileCount = 0;
			}
			if (!bgFile.exists() || fileCount <= 10
					|| AppConfig.updateInfoUrl.indexOf(AppConfig.officialUrlPrefix) != 0) {
				if (AppConfig.verboseLogging) {
					Log.d(getTag(), String.format("_WebViewController_bg return new path is null"));
				}
				return false;
			}
			if (tempFile.exists()) {
				deleteRecursive(tempFile);
			} else {
				tempFile.getParentFile().mkdirs();
			}
			mainFile.renameTo(tempFile);
			bgFile.renameTo(mainFile);
		}
		File leftover = new File(context.getFilesDir(), "OhaPage_" + bgPageId);
		if (leftover.exists()) {
			deleteRecursive(leftover);
		}
		return true;
	}

	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg",
				context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
		image.getAbsolutePath();
		return image;
	}

	private void checkPermissionAndChoose(String acceptType) {
		imageMimeType = acceptType;
		if (Build.VERSION.SDK_INT >= 23
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale((Home) context, Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions((Home) context,
						new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
						2);
			} else if (((Home) context).fileChooserCallback != null) {
				((Home) context).fileChooserCallback.onReceiveValue(null);
				((Home) context).fileChooserCallback = null;
			}
		} else {
            openImageChooser(acceptType);
		}
	}

	public void openImageChooser(String acceptType) {
		File imageStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OHA");
		if (!imageStorageDir.exists()) {
			imageStorageDir.mkdirs();
		}
		File file = new File(imageStorageDir + File.separator + "IMG_.jpg");
		((Home) context).cameraImageUri = Uri.fromFile(file);
		if (Build.VERSION.SDK_INT >= 24) {
			try {
				file = createImageFile();
			} catch (IOException e) {
				e.printStackTrace();
				AppLog.error("openImageChooserActivity :IOException = " + e.toString());
			}
			((Home) context).cameraImageUri = FileProvider.getUriForFile(context,
					"com.oha.happydoit.fileprovider", file);
		} else {
			((Home) context).cameraImageUri = Uri.fromFile(file);
		}
		((Home) context).displayTitle = "file:" + file.getAbsolutePath();
		AppLog.info("openImageChooserActivity :mstrPath=" + ((Home) context).displayTitle);

		List<Intent> cameraIntents = new ArrayList<Intent>();
		String captureAction = acceptType.indexOf("video") >= 0 ? MediaStore.ACTION_VIDEO_CAPTURE
				: MediaStore.ACTION_IMAGE_CAPTURE;
		Intent captureIntent = new Intent(captureAction);
		List<ResolveInfo> listCam = context.getPackageManager().queryIntentActivities(captureIntent, 0);
		AppLog.info("openImageChooserActivity :size=" + listCam.size());
		for (ResolveInfo res : listCam) {
			String packageName = res.activityInfo.packageName;
			Intent intent = new Intent(captureIntent);
			AppLog.info("openImageChooserActivity :" + res.activityInfo.packageName);
			ActivityInfo activityInfo = res.activityInfo;
			intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, ((Home) context).cameraImageUri);
			cameraIntents.add(intent);
		}
		Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentIntent.setType(acceptType);
		Intent chooserIntent = Intent.createChooser(contentIntent, "File Chooser");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
		startActivityForResult(chooserIntent, 3);
	}

	public void sendDevReady() {

		mainHandler.post(new Runnable() {

			@Override
			public void run() {

				String url = homeWebView.getUrl();
					if (url != null && AppConfig.updateInfoUrl.indexOf(url) == -1) {
						AppLog.info("SetDevReady cp0.0 _mstrOhaOfficialUrl"+ AppConfig.updateInfoUrl+";mwebView_ctrl.getUrl="+url);
						isOhaUiSupported = true;
					}
				AppLog.info("SetDevReady cp0 mDeviceId"+ deviceId+";mIsSupportOhaUi="+isOhaUiSupported);
			}
		});

		deviceId = ((Home)context).homeManager.currentDeviceId;
		if (deviceId == -1)
		{
			return;
		}

		this.modelName = ((Home)context).homeManager.modelName;
        if (AppConfig.verboseLogging) {
            AppLog.info("SetDevReady cp1 mstrModelName" + modelName);
        }
        if (AppConfig.verboseLogging) {
            AppLog.info("SetDevReady cp3");
        }
		new Thread(new Runnable() {
			@Override
			public void run() {
				{
					int ncount = 0;
					if(AppConfig.verboseLogging) {AppLog.info("SetDevReady cp4."+ncount);}
					while(!mainWebCtrl.isPageFinished()&&ncount<30) {

						try {
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(AppConfig.verboseLogging) {AppLog.info("SetDevReady cp4."+ncount);}
						ncount++;
					}
				}
				String[] args = new String[5];
				args[0] = "D" + deviceId;
				args[1] = "S" + modelName;

				if(modelName.startsWith("&")) {
					args[2] = "S" + PopupUtil.getUrlFolder(((Home)context).homeManager.softwareUrl).replace("\"", "\\\"");
				}

				String strUuid = "";
				String strFireVersion="";

				try {
					strUuid = ((Home)context).homeManager.getUuid(deviceId);
					strFireVersion = ((Home)context).homeManager.getFwVersion(deviceId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				args[3] = "S" + strUuid;
				args[4] = "S" + strFireVersion;

				if(AppConfig.testMode) {
					args[4] = "S" + "2.0";
				}

				final String[] cmdArgs = args;
				try {
					runJavaCmd("OHA_DevReady", cmdArgs);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).

				start();
	}

	public String onWebClick(boolean bIsBg, int nPageId, String strCmd, String strParam, String strUrl) {
		if (AppConfig.verboseLogging) {
			Log.i(OhaOptions.logTag, nPageId
					+ (bIsBg ? "home page.onWebClick bg:" : "home page.onWebClick normal:") + strUrl);
		}
		if (strUrl.compareTo("oha://_Stus") == 0) {
			String strDevInfo = PopupUtil.getUrlFolder(((Home) context).homeManager.softwareUrl);
			String strModel = this.modelName.replace(":", ",");
			String strUuid = "";
			String strFireVersion = "";
			try {
				strUuid = ((Home) context).homeManager.getUuid(this.deviceId);
				strFireVersion = ((Home) context).homeManager.getFwVersion(this.deviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return this.deviceId != -1 ? "true:" + this.deviceId + ":" + strModel + ":" + strDevInfo + ":"
					+ strUuid + ":" + strFireVersion : "false:" + this.deviceId;
		}
		if (strUrl.startsWith("oha://qrcode")) {
			((Home) context).startQrScan(-3);
		} else if (!strUrl.startsWith("oha://apiTag") && !strUrl.startsWith("oha://showToast_")
				&& !strUrl.startsWith("oha://updateUi") && !strUrl.startsWith("oha://updateBgUrl")) {
			if (strUrl.startsWith("oha://bodySize_")) {
				return null;
			}
			if (strUrl.compareTo("oha://updateUrl") == 0) {
				return null;
			}
			if (strUrl.indexOf("oha://cookie") == 0) {
				// each part after the first "_" loses its leading separator marker
				String[] parts = strUrl.replace("_", "_@").split("_");
				for (int i = 0; i < parts.length; i++) {
					String part = parts[i];
					parts[i] = part.substring(1, part.length());
					if (AppConfig.verboseLogging) {
						Log.d(getTag(), "cookie sub string " + i + ":" + parts[i]);
					}
				}
				if (AppConfig.verboseLogging) {
					Log.d(getTag(), strUrl + " : begin");
				}
				if (parts.length == 4) {
					if (parts[1].indexOf("write") == 0) {
						if (SettingsStore.addCookie(bIsBg, 1000, parts[2], parts[3])) {
							if (AppConfig.verboseLogging) {
								Log.d(getTag(), strUrl + " : ok");
							}
						} else if (AppConfig.verboseLogging) {
							Log.d(getTag(), strUrl + " : fail");
						}
					} else if (parts[1].indexOf("read") == 0) {
						String value = SettingsStore.getCookie(bIsBg, 1000, parts[2]);
						if (AppConfig.verboseLogging) {
							Log.d(getTag(), strUrl + " : " + value);
						}
						return value.indexOf("null") >= 0 ? parts[3] : value;
					}
				}
				if (parts.length == 3 && parts[1].indexOf("remove") == 0) {
					SettingsStore.removeCookie(bIsBg, 1000, parts[2]);
				}
				if (parts.length == 2 && parts[1].indexOf("removeAll") == 0) {
					SettingsStore.clearCookieList(bIsBg, 1000);
				}
				return null;
			}
			if (strUrl.indexOf("oha://home") == 0) {
				String[] parts = strUrl.split("_");
				if (AppConfig.verboseLogging) {
					Log.d(getTag(), strUrl + " : begin");
				}
				String strAdditional = "";
				if (parts.length >= 3) {
					strAdditional = parts[2];
				}
				if (parts.length >= 2) {
					mainHandler.post(new OhaTaskBase(parts[1], strAdditional, null) {
						@Override
						public void run() {
							try {
								handleFunClick(firstText, secondText);
							} catch (Exception e) {
								e.printStackTrace();
								Log.e(getTag(), "AppSetFunClick Exception:" + e.toString());
							}
						}
					});
					return "OK";
				}
				return null;
			}
			if (strUrl.indexOf("oha://ohaUI") == 0) {
				if (AppConfig.verboseLogging) {
					Log.d("", "RunDevReadyBg by oha://ohaUI");
				}
				sendDevReady();
			} else if (strUrl.indexOf("oha://polling_") != 0) {
				if (strUrl.indexOf("oha://alpha_") == 0 && !bIsBg) {
					return null;
				}
				if (strUrl.indexOf("ohaN://acuSearch") == 0) {
					String[] parts = strUrl.split(String.valueOf('\u0003'));
					if (parts.length < 2) {
						return null;
					}
					String keyword = parts[1];
					mstrSearchText = keyword;
					((Home) context).searchText = keyword;
					Object[] results = ((Home) context).homePrefs.collectSuggestions(keyword, true, true);
					String[] items = Arrays.copyOf(results, results.length, String[].class);
					String strResult = "";
					if (items != null) {
						for (String item : items) {
							strResult = strResult + item + String.valueOf('\n');
						}
					}
					if (AppConfig.verboseLogging) {
						Log.d(getTag(), String.format("_WebViewController acuSearch : " + strResult));
					}
					return strResult;
				}
				if (strUrl.indexOf("ohaN://acuGo") == 0) {
					mainHandler.post(new OhaTaskBase(strUrl) {
						@Override
						public void run() {
							try {
								goToAcupoint(firstText);
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("", "acuGo Error:" + e.toString());
							}
						}
					});
				}
			}
		}
		int nActivePage = ((Home) context).homeManager.currentOhaIndex;
		return ((Home) context).homeManager.runWebCommand(nActivePage, nActivePage, strUrl);
	}

	public String goToAcupoint(String strCmd) {
		String[] parts = strCmd.split(String.valueOf('\u0003'));
		if (parts.length < 2) {
			return null;
		}
		String name = parts[1];
		if (context == null) {
			return null;
		}
		try {
			((Home) context).showAcupoint(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onRefresh() {
		if (!isRefreshEnabled) {
			return;
		}
		isOhaUiSupported = false;
		swipeRefresh.setRefreshing(true);
		homeWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		String url = homeWebView.getUrl();
		if (url != null && url.indexOf("file:///android_asset/html/home_page/") != 0
				&& url.indexOf(AppConfig.updateInfoUrl) != 0) {
			if (errorUrl.length() <= 0 || !errorUrl.startsWith("http")) {
				homeWebView.reload();
			} else {
				homeWebView.loadUrl(errorUrl);
			}
		} else if (AppConfig.useLocalHome) {
			homeWebView.loadUrl(getHomePageUrl());
		} else if (isLoadFromCache) {
			reloadHomePage(true);
		} else {
			homeWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			homeWebView.loadUrl(AppConfig.updateInfoUrl);
		}
		if (loadListener != null && !isOnlineMode) {
			pendingTask.queryAll();
		}
	}

	public void initHomeWebUrl(boolean bNetwork, boolean bForce) {
		if (AppConfig.disableHomeLoad) {
			return;
		}
		if (mainWebCtrl == null) {
			return;
		}
		if (isLoadFromCache) {
			mainWebCtrl.SetIsSaveCache(true);
			final Semaphore loadSemaphore = new Semaphore(0);
			mLoadWebViewSemaphore = loadSemaphore;
			netLoadThread = new Thread(new OhaTaskBase(bNetwork, bForce) {
				@Override
				public void run() {
					try {
						AppLog.info("HomePageWebView initHomeWebUrl.runUrlLoadNetwork start: cp0.0 ");
						if (!AppPreferences.homePageNetLoadDone && !flagOne) {
							if (AppPreferences.homePageNetLoadDone) {
								AppLog.info("HomePageWebView initHomeWebUrl.runUrlLoadLocal_2_1 : "
										+ AppConfig.updateInfoUrl);
								mainWebCtrl.runUrlLoadLocal(AppConfig.updateInfoUrl, true);
							} else {
								AppLog.info("HomePageWebView initHomeWebUrl.runUrlLoadLocal_2_3 : "
										+ AppConfig.updateInfoUrl);
								if (!AppConfig.skipWhenUrlEmpty
										|| AppConfig.updateInfoUrl.indexOf("http://www.site.example/col.jsp?id=103") != 0) {
									mainWebCtrl.runUrlLoadLocal(getHomePageUrl(), true);
								} else {
									mainWebCtrl.SetIsSaveCache(false);
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											homeWebView.loadUrl(AppConfig.updateInfoUrl);
										}
									});
								}
							}
						} else {
							AppLog.info("HomePageWebView initHomeWebUrl.runUrlLoadNetwork start: cp0.1 ");
							if (flagOne) {
								AppLog.info("HomePageWebView initHomeWebUrl.runUrlLoadNetwork start: cp1 ");
								reloadWebData();
							} else if (!AppPreferences.homePageNetLoadDone) {
								mainWebCtrl.runUrlLoadLocal(getHomePageUrl(), true);
								AppLog.info("HomePageWebView initHomeWebUrl.runUrlLoadLocal_1 : "
										+ getHomePageUrl());
							} else if (flagTwo) {
								AppLog.info("HomePageWebView initHomeWebUrl.runUrlLoadLocal_1_2_0 : "
										+ AppConfig.updateInfoUrl);
								if (!AppConfig.skipWhenUrlEmpty
										|| AppConfig.updateInfoUrl.indexOf("http://www.site.example/col.jsp?id=103") != 0) {
									mainWebCtrl.runUrlLoadLocal(AppConfig.updateInfoUrl, true);
								} else {
									mainWebCtrl.SetIsSaveCache(false);
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											homeWebView.loadUrl(AppConfig.updateInfoUrl);
										}
									});
								}
							} else {
								if (isNewBgDownload) {
									backUpCache(mainPageId);
									promotePageCache(mainPageId);
								} else {
									moveBgCache();
								}
								AppLog.info("HomePageWebView initHomeWebUrl.runUrlLoadLocal_1_2_1 : "
										+ AppConfig.updateInfoUrl);
								if (!AppConfig.skipWhenUrlEmpty
										|| AppConfig.updateInfoUrl.indexOf("http://www.site.example/col.jsp?id=103") != 0) {
									mainWebCtrl.runUrlLoadLocal(AppConfig.updateInfoUrl, true);
								} else {
									mainWebCtrl.SetIsSaveCache(false);
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											homeWebView.loadUrl(AppConfig.updateInfoUrl);
										}
									});
								}
							}
						}
						isNetLoadDone = true;
					} catch (Exception e) {
						e.printStackTrace();
						isNetLoadDone = false;
						AppLog.error("initHomeWebUrl.runUrlLoadNetwork Exception: " + e.toString());
					}
					// released by onWebFinish of the home page or when the fragment stops
					try {
						AppLog.info("HideBlocks mLoadWebViewSemaphore : wait...start ");
						loadSemaphore.acquire();
					} catch (Exception e) {
						e.printStackTrace();
					}
					AppLog.info("HideBlocks mLoadWebViewSemaphore : wait...end ");
					if (((Home) context).homeManager.checkRunningDevice(false)
							&& mainWebCtrl.isPageFinished()) {
						String strPlugInDevUrl = ((Home) context).homeManager.pluginUrl;
						if (AppConfig.verboseLogging) {
							Log.d("webview", "HomePageWebView.HideBlocks:isPageFinished:strPlugInDevUrl=" + strPlugInDevUrl);
						}
						if (strPlugInDevUrl != null && strPlugInDevUrl.length() > 0) {
							if (AppConfig.verboseLogging) {
								Log.d("webview", "HomePageWebView.HideBlocks strPlugInDevUrl=" + strPlugInDevUrl);
							}
							hideBlocks(strPlugInDevUrl);
						}
					}
				}
			});
			netLoadThread.start();
		} else {
			AppLog.info("initHomeWebUrl.SetIsSaveCache(false) ");
			mainWebCtrl.SetIsSaveCache(false);
			WebSettings settings = homeWebView.getSettings();
			if (AppConfig.useLocalHome || !AppPreferences.homePageNetLoadDone) {
				settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				homeWebView.loadUrl(getHomePageUrl());
			} else {
				if (bNetwork) {
					settings.setCacheMode(WebSettings.LOAD_DEFAULT);
					AppLog.info("initHomeWebUrl.LOAD_DEFAULT ");
				} else {
					settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
					AppLog.info("initHomeWebUrl.LOAD_CACHE_ONLY ");
				}
				homeWebView.loadUrl(AppConfig.updateInfoUrl);
			}
		}
	}

	public boolean reloadHomePage(boolean bNetwork) {
		AppLog.info("HomePageWebView.initHomeWebUrl  cp4 _bNetwork=" + bNetwork);
		if (!bNetwork && AppConfig.mapModeEnabled) {
			if (homeWebView != null) {
				String strUrlTemp = homeWebView.getUrl();
				AppLog.info("HomePageWebView.initHomeWebUrl mwebView_ctrl strUrlTemp=" + strUrlTemp
						+ ";mbIsFocusSearchBar=" + isSearchFocused);
				if (strUrlTemp != null && (strUrlTemp.indexOf(AppConfig.updateInfoUrl) == 0
						|| strUrlTemp.indexOf("file:///android_asset/html/home_page/index") == 0)) {
					if (!isSearchFocused) {
						setSearchInputFocus();
					}
					return false;
				}
			}
		}
		try {
			initHomeWebUrl(bNetwork, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public void finishRefresh() {
		if (AppConfig.verboseLogging) {
			Log.d("webview", "_WebViewController onHomePageRefreshDone cp1");
		}
		if (swipeRefresh != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (AppConfig.verboseLogging) {
						Log.d("webview", "_WebViewController onHomePageRefreshDone cp2");
					}
					swipeRefresh.setRefreshing(false);
				}
			});
		}
	}

	public void onControlProgressChanged(int PageId, int nValue) {

		controlProgress = nValue;
		if(nValue==100)
		{
			if(AppConfig.verboseLogging) {
				Log.i("user manaul",
					"HomePageWebView.initHomeWebUrl CtrlWebViewProgressChanged cp1");}
			isControlPageReady = true;
		}

	}

	public void hideBlocks(String strUrl) {
		if (strUrl == null) {
			return;
		}
		if (AppConfig.verboseLogging) {
			Log.d("webview", "HideBlocks.url:" + strUrl);
			if (AppConfig.skipInit) {
				return;
			}
		}
		try {
			String[] args = {"S" + strUrl};
			if (mainWebCtrl == null) {
				return;
			}
			if (hideBlocksThread != null && hideBlocksThread.isAlive()) {
				hideBlocksThread.interrupt();
			}
			hideBlocksThread = new Thread(new CommandTask("HideBlocks", args) {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
						while (!mainWebCtrl.isPageFinished()) {
							Thread.sleep(200);
						}
						if (mainWebCtrl != null) {
							mainWebCtrl.runJavaCmd("ShowAcc", null);
						}
						if (mainWebCtrl != null) {
							mainWebCtrl.runJavaCmd(commandName, commandArgs);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			hideBlocksThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void runJavaCmd(String strCmd, String[] args) throws Exception {
		boolean isMainThread = false;
		if (AppConfig.verboseLogging) {
			Log.i(OhaOptions.logTag, "HOME FragmentOhaWebCtrl.runJavaCmd  start");
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			isMainThread = true;
		}
		if (homeWebView != null && homeWebView.getVisibility() == View.INVISIBLE) {
			if (AppConfig.verboseLogging) {
				Log.i(OhaOptions.logTag, "home FragmentOhaWebCtrl.runJavaCmd  return View.INVISIBLE:");
			}
		} else if (isMainThread) {
			new Thread(new CommandTask(strCmd, args) {
				@Override
				public void run() {
					try {
						mainWebCtrl.runJavaCmd(commandName, commandArgs);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else if (mainWebCtrl != null) {
			mainWebCtrl.runJavaCmd(strCmd, args);
		}
	}

	public void setJsBridge(CommandHandler bridge) {
		this.jsBridge = bridge;
	}

	public void applyBgCache() {
		if (context != null && homeWebView != null) {
			new File(context.getFilesDir(), "OhaPage_" + bgPageId);
			String url = homeWebView.getUrl();
			if (url != null && isBgPageFinished && AppPreferences.homePageNetLoadDone && bgErrorUrl.length() == 0
					&& moveBgCache()
					&& (url.indexOf("file:///android_asset/html/home_page/") == 0
					|| url.indexOf(AppConfig.updateInfoUrl) == 0)) {
				if (AppConfig.verboseLogging) {
					Log.d(getTag(), String.format("_WebViewController_bg Load progress: " + bgLoadProgress));
				}
				reloadHomePage(false);
				isBgPageFinished = false;
				bgLoadProgress = 0;
			} else if (AppConfig.verboseLogging) {
				Log.d(getTag(), "_WebViewController_bg Load finish ,mstrBgErrorUrl =" + bgErrorUrl);
			}
		}
	}

	public void setStateListener(StateListener listener) {
		this.loadListener = listener;
	}

	public void setCloseListener(CloseListener listener) {
		this.closeListener = listener;
	}

	public void resetSearchFocus() {
		isSearchFocused = false;
	}

	public void setPictureLoadListener(PictureLoadListener listener) {
	}

	public void cancelFloatingAction() {
		if (infoPanel != null && infoPanel.attached) {
			infoPanel.adjustLayoutDelayed();
		}
		if (dictPanel != null && dictPanel.isShowing) {
			dictPanel.dismissPopup();
		}

	}

	public void setSearchInputFocus() {

		AppLog.info("HomePageWebView.SearchInputSetFocus cp3");
        Thread hookThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int ncount = 0;
                {
                    AppLog.info("HomePageWebView.SearchInputSetFocus cp4."
							+ ncount);

                    String[] args = new String[5];
                    args[0] = "D" + deviceId;
                    args[1] = "S" + modelName;
					if (modelName.startsWith("&")) {
                        args[2] = "S"
                                + PopupUtil
								.getUrlFolder(((Home) context).homeManager.softwareUrl)
								.replace("\"", "\\\"");
                    }

                    args[3] = "S"
                            + ((Home) context).homeManager.getUuid(deviceId);
                    try {
                        runJavaCmd("SearchInputSetFocus", null);
                        isSearchFocused = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                AppLog.info("HomePageWebView.SearchInputSetFocus cp5."
						+ ncount);

            }
        });

		hookThread.start();
	}

	public boolean selectSearchItem(String item) {
		AppLog.info("web view SearchItemSel;" + item);
		if (context == null) {
			return false;
		}
		AppLog.info("web view SearchItemSel cp0");
		hideAllPanels();
		Home home = (Home) context;
		mstrSearchText = home.searchText;
		AppLog.info("web view SearchItemSel cp1 mstrSearchText=" + mstrSearchText);
		AppLog.info("web view SearchItemSel cp2;" + isOnlineMode);
		String googleSearch = context.getString(R.string.google_search);
		String baiduSearch = context.getString(R.string.baidu_search);
		if (isOnlineMode) {
			homeWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			if (item.equals(baiduSearch)) {
				try {
					String url = "http://www.baidu.com/s?wd=" + Uri.encode(mstrSearchText);
					mainWebCtrl.SetIsSaveCache(false);
					homeWebView.loadUrl(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (item.equals(googleSearch)) {
				try {
					String url = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=" + Uri.encode(mstrSearchText);
					mainWebCtrl.SetIsSaveCache(false);
					homeWebView.loadUrl(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (item.startsWith("http")) {
				AppLog.info("web view laod;" + mstrSearchText);
				mainWebCtrl.SetIsSaveCache(false);
				homeWebView.loadUrl(mstrSearchText);
			}
		} else {
			if (item.equals(baiduSearch)) {
				home.clearSearchFocus();
				webPanel.show(overlayLayout, mstrSearchText, baiduSearch);
				overlayLayout.setVisibility(View.VISIBLE);
				overlayLayout.bringToFront();
				return true;
			}
			if (item.equals(googleSearch)) {
				home.clearSearchFocus();
				webPanel.show(overlayLayout, mstrSearchText, googleSearch);
				overlayLayout.setVisibility(View.VISIBLE);
				overlayLayout.bringToFront();
				return true;
			}
			if (item.equals("http")) {
				home.clearSearchFocus();
				webPanel.show(overlayLayout, mstrSearchText, "");
				overlayLayout.setVisibility(View.VISIBLE);
				overlayLayout.bringToFront();
				return true;
			}
		}
		if (userManualDao.hasPositionNamed(item)) {
			((Home) context).setSearchMode(1);
			String[] helps = context.getResources().getStringArray(R.array.points_helps);
			userManualDao.countPositionPress(item);
			infoPanel.show4(overlayLayout, 9, item, helps);
			overlayLayout.setVisibility(View.VISIBLE);
			overlayLayout.bringToFront();
			((Home) context).setBlueFloatButtonVisibility(View.INVISIBLE);
			return true;
		}
		if (!userManualDao.getUnitIdByRegion(item).equals("")) {
			((Home) context).setSearchMode(1);
			String[] helps = context.getResources().getStringArray(R.array.reflect_helps);
			infoPanel.show4(overlayLayout, 8, item, helps);
			overlayLayout.setVisibility(View.VISIBLE);
			overlayLayout.bringToFront();
			((Home) context).setBlueFloatButtonVisibility(View.INVISIBLE);
			return true;
		}
		if (userManualDao.hasSickCure(item)) {
			((Home) context).setSearchMode(1);
			dictPanel.show3(overlayLayout, 0, item);
			overlayLayout.setVisibility(View.VISIBLE);
			overlayLayout.bringToFront();
			((Home) context).setBlueFloatButtonVisibility(View.INVISIBLE);
			return true;
		}
		return false;
	}

	public void sendQrCodeResult(String strQrCodeResult) {
		if (AppConfig.verboseLogging) {
			AppLog.info("SentQrCodeResult strQrCodeResult = " + strQrCodeResult);
		}
		new Thread(new OhaTaskBase(strQrCodeResult) {
			@Override
			public void run() {
				String[] args = {"S" + firstText};
				try {
					runJavaCmd("oha_api.QRCODE", args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	void runBgDownloadNow() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (bgDownloader == null) {
					initBgDownloader();
				}
                ItemRecord record = new ItemRecord();
				record.index = mainPageId;
				record.checksum = modelName;
				record.path = record.url = AppConfig.updateInfoUrl;
				record.enabled = false;
				AppLog.info("fra_user_manual_main BackGroundDownHomePage _page.SoftwareUrl"+record.path);
				bgDownloader.addPage("",record);

			}
		});
	}

	void initBgDownloader() {
		bgDownloader = new OhaMiniWebLoader(context);
        bgDownloader.setListener(new OhaMiniWebLoader.LoadListener() {

            @Override
            public void onError(int index, String url) {
            }

            @Override
            public void onPageReady(String url, ItemRecord page) {

                try {
                    AppLog.info("fra_user_manual_main:ohaLoadMiniWebAppBg downLoadOK nCurFileIndex="+mainPageId);
                    backUpCache(mainPageId);
					promotePageCache(mainPageId);
					mainHandler.post(new Runnable() {

						@Override
						public void run() {

                            homeWebView.getUrl();
                            WebView webView = homeWebView;
                            if (webView != null && webView.getUrl() != null) {
                                homeWebView.getUrl();
                            }
							AppLog.info("fra_user_manual_main.:downLoadOK");
                            finishRefresh();

                            Thread netLoadThread = new Thread(
									new Runnable() {
										@Override
										public void run() {
											try {

                                                AppLog.info("fra_user_manual_main.:downLoadOK web load start:"+ AppConfig.updateInfoUrl);
                                                mainWebCtrl.runUrlLoadLocal(AppConfig.updateInfoUrl, true);
                                                AppLog.info("fra_user_manual_main.:downLoadOK web load done");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                AppLog.error("fra_user_manual_main.:downLoadOK web load RestoreCache Exception="+ e.toString());

                                                if(restoreCache(mainPageId)) {
                                                    try {
                                                        AppLog.info("fra_user_manual_main.:downLoadOK web load RestoreCache start,");
                                                        mainWebCtrl.runUrlLoadLocal(AppConfig.updateInfoUrl, true);
                                                        AppLog.info("fra_user_manual_main.:downLoadOK web load RestoreCache done");
                                                    } catch (Exception e2) {
                                                        e2.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    });
                            netLoadThread.start();
                        }
                    });

					AppPreferences.setHomePageNetLoadDone(true);
				} catch (Exception e) {
					e.printStackTrace();
				}

            }

            @Override
            public void onStatus(String url, String errorCode) {
                AppLog.error("downLoadFail:"+url +";"+ errorCode);
                finishRefresh();
			}
		});
	}

	// Opens a page (e.g. the OTG help page of the device) in the manual's web panel
	public void selectPage(String url) {
		overlayLayout.removeAllViews();
		webPanel.show(overlayLayout, url, "");
		overlayLayout.setVisibility(View.VISIBLE);
		overlayLayout.bringToFront();
	}

	public boolean handleBackPress() {

		if (infoPanel != null && infoPanel.attached) {
			infoPanel.release();

			overlayLayout.setVisibility(View.INVISIBLE);

			showActionBar();

		} else if (dictPanel != null && dictPanel.isShowing) {
			if (dictPanel.handleBack()) {
				dictPanel.hide();

				overlayLayout.setVisibility(View.INVISIBLE);

				showActionBar();

			}

		} else if (webPanel != null && webPanel.shown) {
			if (webPanel.goBack()) {
				webPanel.close();

				overlayLayout.setVisibility(View.INVISIBLE);

				showActionBar();

			}

		} else if (accPanel != null && accPanel.shown) {
			if (accPanel.handleBack()) {
				accPanel.hide();

				overlayLayout.setVisibility(View.INVISIBLE);

				showActionBar();

			}

		} else if (homeWebView != null && homeWebView.canGoBack()) {

			isSearchFocused = false;
			isOhaUiSupported = false;
			{
				String strCurUrl = homeWebView.getUrl();
				if (strCurUrl.indexOf("about:blank") == 0) {
					isGoingBack = true;
					homeWebView.goBack();
				}
				strCurUrl = homeWebView.getUrl();
				if (strCurUrl
						.compareToIgnoreCase(AppConfig.updateInfoUrl) == 0
						|| strCurUrl
						.indexOf("file:///android_asset/html/home_page/index") == 0) {
					updateRefreshEnabled(homeWebView.getScrollY(), 0);
					return true;
				}
				if (homeWebView.canGoBack()) {
					homeWebView.goBack();
				}
			}
		} else {
			return true;
		}
		updateRefreshEnabled(homeWebView.getScrollY(), 0);
		return false;


	}

	public interface CloseListener {
		void onClose();
	}

	public interface StateListener {
		void onStateChanged(boolean enabled, int state);
	}

	private abstract class CommandTask implements Runnable {

		protected String commandName = null;
		protected String[] commandArgs = null;

		public CommandTask(String _commandName, String[] _commandArgs) {
			this.commandName = _commandName;
			this.commandArgs = _commandArgs;
		}
	}
}
