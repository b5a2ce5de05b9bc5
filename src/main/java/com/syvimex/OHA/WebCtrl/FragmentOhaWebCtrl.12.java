package com.syvimex.OHA.WebCtrl;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.UrlUtil;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.usermanual.HomeListScrollWebView;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Semaphore;

// This fragment hosts the web page and the OHA controller.
public class FragmentOhaWebCtrl extends android.support.v4.app.e implements SwipeRefreshLayout.j {
	OhaConfig config;
	Context context;

	private Handler handler = null;

	private boolean isBgCaptureRunning = false;
	private boolean isBgLoading = false;
	public String pageKey = null;
	public String titleName = null;
	public String softUrl = null;
	public boolean isOhaControllerOn = true;
	public int deviceIndex = -1;
	public int pageId2 = -1;

	public HomeListScrollWebView mainWebView = null;
	private HomeListScrollWebView bgWebView = null;
	private ImageView imageView = null;
	private ImageView bgImageView = null;
	private TextView titleText = null;

	OhaWebViewCtrl webViewCtrl = null;
	OhaWebViewCtrl fragmentOhaWebCtrl_bg = null;

	boolean fromCache = false;
	int bodyTop = 0;
	int bodyWidth = 0;
	String pendingUrl2 = "";
	boolean active = true;
	private Semaphore mohaLoadCtrlWebViewSemaphore = null;// use semaphore to
	// wait until webview
	// has loaded page
	// completely before
	// using.
	private WindowManager windowManager;

	boolean mbIsBgWebViewNeedSupOHAAPI = false;
	String strCurUrl = "";
	Thread bgWebviewLoadThread = null;
	boolean bIsSaveCache = false;
	boolean bIsNeedLoadAllUrl = true;
	boolean mbIsPageCancel = false;
	String strCruUrl = "";
	private AlertDialog alertDialogLoadingAll = null;

	public interface WebCtrlListener {
		void onStateChanged(boolean state);

		void onLayoutChanged(int left, int top, int right, int bottom);
	}

	/**
	 * Runnable that carries its parameters into anonymous subclasses. Each constructor sets only
	 * the fields it takes, so the rest stay null, false or -1.
	 */
	public abstract class BackgroundLoadTask implements Runnable {
		protected String url = null;
		protected boolean forceReload = false;
		protected boolean enabled = false;
		protected int index = -1;

		public BackgroundLoadTask(int index) {
			this.index = index;
		}

		public BackgroundLoadTask(String url) {
			this.url = url;
		}

		public BackgroundLoadTask(String url, boolean forceReload) {
			this.url = url;
			this.forceReload = forceReload;
		}

		public BackgroundLoadTask(boolean forceReload) {
			this.forceReload = forceReload;
		}

		public BackgroundLoadTask(boolean enabled, String url) {
			this.url = url;
			this.enabled = enabled;
		}
	}

	/**
	 * Starts loading mainUrl + headUrl into the background web view and returns without waiting. A
	 * URL starting with "OHAPattern_" is passed to onWebClick instead. The controller script is
	 * fetched and waited for on a separate thread, never on the calling thread.
	 */
	public void runBgApiUrl(String mainUrl, String headUrl, boolean forceReset, boolean isCache) {

		if (AppConfig.verboseLogging)
			Log.i(AppConfig.logTag, "fragmentOhaWebCtrl._WebViewController_bg strSearchText=  " + headUrl);
		// Posted to the handler so the image view is changed on the handler's thread, whichever
		// thread calls this method.
		handler.post(new Runnable() {
			@Override
			public void run() {
				bgImageView.setVisibility(View.INVISIBLE);
			}
		});
		AppLog.info("FragmentOhaWebCtrl.runBgApiUrl start");
		String strResultUrl = mainUrl + headUrl;

		// Only a match at index 0 counts. The call returns here, so none of the loading below runs
		// for such URLs.
		if (headUrl.indexOf("OHAPattern_") == 0) {
			onWebClick(true, -1, "", "", "omass://" + headUrl);
			return;
		}

		headUrl.toLowerCase();

		bgWebView.setVisibility(View.VISIBLE);
		isBgLoading = true;


		fragmentOhaWebCtrl_bg.SetIsSaveCache(false);

		if (forceReset) {
			if (!isOhaControllerOn) {
				setApiWebViewVisibility(View.INVISIBLE);
			}
		}

		// indexOf("google") <= 0 holds both when "google" is absent and when the URL starts with
		// it. Any non-empty mainUrl goes to the direct loadUrl branch below.
		if (mainUrl.length() <= 0 && strResultUrl.indexOf("google") <= 0) {
			fragmentOhaWebCtrl_bg.SetIsSaveCache(false);
			if (AppConfig.alwaysForceReset)
				forceReset = true;
			AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.0= " + strResultUrl.lastIndexOf("/"));
			AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.1= " + strResultUrl.length());
			AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.2= " + strResultUrl);
			if (!bIsNeedLoadAllUrl) {
				try {
					final URL jumpUrl = new URL(strResultUrl);
					if (!jumpUrl.getPath().contains(".") && strResultUrl.lastIndexOf("/") + 1 != strResultUrl.length())
						strResultUrl += "/";
				} catch (final Exception ex) {
					ex.printStackTrace();
				}

			}
			AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.0 url=" + strResultUrl);

			bgWebviewLoadThread = new Thread(new BackgroundLoadTask(strResultUrl, forceReset) {
				@Override
				public void run() {
					boolean bForceReload = forceReload;

					try {
						fragmentOhaWebCtrl_bg.ResetPageFinished();
						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0 url=" + url);

						boolean bLoaded;
						if (url.indexOf("file:///android_asset") == 0) {
							mbIsBgWebViewNeedSupOHAAPI = false;
							bLoaded = fragmentOhaWebCtrl_bg.runUrlLoadLocal(url, false);
						} else {
							AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.1=" + url);
							strCurUrl = url;
							boolean bIsReload;
							if (bForceReload) {
								mbIsBgWebViewNeedSupOHAAPI = false;
								bIsReload = true;
							} else {
								String curUrl = fragmentOhaWebCtrl_bg.CurrentUrl;
								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.1.0 strCruUrl=" + curUrl);
								if (curUrl.length() > 0 && (url.compareTo(curUrl) != 0 && !SettingsStore.getUrlCacheSaveFlag(curUrl)))
									mbIsBgWebViewNeedSupOHAAPI = false;
								bIsReload = false;
							}

							// Loads from the network when the URL has no cache flag or a reload is
							// forced. A forced reload of a cached page first backs up and removes
							// the OhaPage_<pageId2> directory, then turns cache saving back on.
							if (!SettingsStore.getUrlCacheSaveFlag(url) || bForceReload) {
								if (SettingsStore.getUrlCacheSaveFlag(url)) {
									if (bForceReload) {
										String cachePath = context.getFilesDir() + File.separator + "OhaPage_" + pageId2;
										File appCacheDir = new File(cachePath);
										if (appCacheDir.exists()) {
											backUpCache(pageId2);
											deleteRecursively(appCacheDir);
											AppLog.info("FragmentOhaWebCtrl.remove:" + cachePath);
										}
									}
									fragmentOhaWebCtrl_bg.SetIsSaveCache(true);
								}

								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.2 url=" + url);
								try {
									url = UrlUtil.appendSlashIfNoFile(url);
								} catch (Exception e) {
									e.printStackTrace();
								}
								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.3 url=" + url);

								bLoaded = fragmentOhaWebCtrl_bg.runUrlLoadNetwork(url, false, bIsReload);
							} else {
								try {
									url = UrlUtil.appendSlashIfNoFile(url);
								} catch (Exception e) {
									e.printStackTrace();
								}
								fragmentOhaWebCtrl_bg.SetIsSaveCache(true);
								bLoaded = fragmentOhaWebCtrl_bg.runUrlLoadLocal(url, bIsReload);
							}
							if (!bLoaded && mbIsBgWebViewNeedSupOHAAPI)
								setApiWebViewVisibility(View.INVISIBLE);
							AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.1.1");
						}
						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.2");
						// The page-loaded callback runs only if the load succeeded, the fragment
						// is still active, and the page cache for pageId2 checks out.
						if (bLoaded && active && checkPageCache(context, pageId2))
							onBgPageLoaded();
					} catch (Exception err) {
						err.printStackTrace();
						AppLog.error("FragmentOhaWebCtrl.runBgApiUrl cp0.2 Exception : " + err.toString());
					}
					// The options file is fetched only for non-asset URLs on a forced reload.
					if (url.indexOf("file:///android_asset") == -1 && forceReload) {
						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp0.2 pStr:" + url);
						String strURL = url;
						int indexVss = strURL.lastIndexOf("/");
						int indexHb = strURL.lastIndexOf("://");
						if (indexVss > 0 && indexVss > (indexHb + 3)) {
							strURL = strURL.substring(0, strURL.lastIndexOf("/"));
						}
						String pageUrl = strURL;
						String ohaControllerUrl = "";
						boolean bIsOadOk = false;
						// Default used when the options file cannot be read. After a successful
						// load the value comes from the file instead.
						boolean ohaControllerOn = pageKey.startsWith("&");

						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp1 strURL = " + strURL);
						if (strURL.indexOf("http") != -1) {
							config = new OhaConfig(context, url, "oha_controller_options.txt");
							// OhaConfig.timeout is static, so this 10 s value applies beyond this
							// config instance.
							OhaConfig.timeout = 10 * 1000;
							config.soTimeout = 10 * 1000;
							config.poolTimeout = 10 * 1000;
							try {
								config.load();
								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp2   ");
								// 是否使用网站的oha-controller.js脚本。
								ohaControllerOn = config.getBool("oha_controller_on");
								// The options were read; a later failure still counts as loaded.
								bIsOadOk = true;
								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp2.1   bIsoha_controller_on=" + ohaControllerOn);
								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp2.2   ");
								if (AppConfig.autoStartScan) {
									// 获取oha-controller脚本的网址。
									ohaControllerUrl = config.getString("oha_controller_url");
									String defaultUrl = OhaConfig.getDefaultHtmlUrl(ohaControllerUrl, pageKey, ohaControllerOn);
									if (defaultUrl.length() > 0)
										ohaControllerUrl = defaultUrl;
								} else
									ohaControllerUrl = "";
								if (AppConfig.verboseLogging) {
									Log.i(AppConfig.logTag, "FragmentOhaWebCtrl.runBgApiUrl oha_controller_on=" + ohaControllerOn);
									Log.i(AppConfig.logTag, "FragmentOhaWebCtrl.runBgApiUrl oha_controller_URL=" + ohaControllerUrl);
								}
							} catch (Exception err) {
								err.printStackTrace();
								Log.e(AppConfig.logTag,
										"FragmentOhaWebCtrl.runBgApiUrl cp2 Exception"
												+ err.toString());
								// Falls back to the bundled script only when no script URL was
								// read before the failure.
								if (AppConfig.autoStartScan && ohaControllerOn && ohaControllerUrl.length() == 0)
								{// 加载自带的兼容脚本。
									ohaControllerUrl = OhaConfig.getDefaultHtmlUrl(ohaControllerUrl, pageKey, ohaControllerOn);
								}
							}
							if (config != null && config.jsonText.length() > 0 && !forceReload && bIsOadOk) {
								SettingsStore.setOhaCtrlOption(config.url, config.jsonText);
							}
						}
						// The options were read and the controller is off, so the main web view is
						// hidden on the handler's thread.
						if (bIsOadOk && !ohaControllerOn) {
							AppLog.info("FragmentOhaWebCtrl.runBgApiUrl mbIsBgWebViewNeedSupOHAAPI :" + mbIsBgWebViewNeedSupOHAAPI);
							mbIsBgWebViewNeedSupOHAAPI = true;
							handler.post(new BackgroundLoadTask(bForceReload) {
								@Override
								public void run() {
									AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp4.0  ");
									// 没有oha_controller脚本。不显示主webview。
									if (AppConfig.verboseLogging)
										Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.runBgApiUrl mwebView_ctrl.setVisibility(View.INVISIBLE); ");
									if (mainWebView != null)
										setApiWebViewVisibility(View.INVISIBLE);
									if (!forceReload)
										bgImageView.setVisibility(View.INVISIBLE);
								}
							});
						}
						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp3   ");
						if (bIsOadOk && (ohaControllerOn || (!ohaControllerOn && !bForceReload))) {
							if (config.jsonString.length() > 0
									&& ohaControllerUrl.length() > 0) {
								AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp3.1  bIsOadOk :" + bIsOadOk);
								if (ohaControllerOn)
									setApiWebViewVisibility(View.VISIBLE);

								// The 10 s timeout is posted and a semaphore with zero permits is
								// created before the load starts. The acquire below therefore
								// blocks this worker thread until a permit is released. The
								// timeout is removed once acquire returns.
								handler.postDelayed(loadCtrlTimeoutRunnable, 10000);
								mohaLoadCtrlWebViewSemaphore = new Semaphore(0);
								try {
									webViewCtrl.ResetPageFinished();
									mbIsPageCancel = false;
									webViewCtrl.runUrlLoadNetwork(ohaControllerUrl, false);
								} catch (Exception err) {
									err.printStackTrace();
									if (AppConfig.verboseLogging)
										Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._FragmentOhaWebCtrl.runBgApiUrl cp3.3 Exception" + err.toString());
									if (!ohaControllerOn && !bForceReload && bIsSaveCache) {
										String cachePath = context.getFilesDir() + File.separator + "OhaPage_" + pageId2;
										File cacheDir = new File(cachePath);
										if (cacheDir.exists()) {
											deleteRecursively(cacheDir);
										}
										if (AppConfig.verboseLogging)
											Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._FragmentOhaWebCtrl.runBgApiUrl cp3.2 remove cache:" + cachePath);
										SettingsStore.setOhaCtrlOption(config.url, "");
									}
								}
								if (ohaControllerOn) {

									try {
										if (AppConfig.verboseLogging)
											Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadCtrlWebViewSemaphore.acquire(1);before ");
										// 等待加载webfinish
										mohaLoadCtrlWebViewSemaphore.acquire(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// 加载完毕。
									handler.removeCallbacks(loadCtrlTimeoutRunnable);

									// Argument prefixes are "D" for the device index and "S" for
									// strings. args[2] stays null when sendPageUrlToDevice is set
									// and pageKey does not start with "&".
									if (((Home) context).homeManager.selectedDevice != -1) {
										String[] args = new String[5];
										args[0] = "D" + deviceIndex;
										args[1] = "S" + pageKey;
										if (AppConfig.sendPageUrlToDevice) {
											if (pageKey.startsWith("&")) {
												// Escapes double quotes, so a"b becomes a\"b.
												args[2] = "S" + pageUrl.replace("\"", "\\\"");
											}
										} else
											args[2] = "S" + config.jsonString.replace("\"", "\\\"");
										args[3] = "S" + ((Home) context).homeManager.getDeviceName(deviceIndex);
										args[4] = "S" + ((Home) context).homeManager.getDeviceVersion(deviceIndex);
										// Overrides the version read from the device with "S2.0".
										if (AppConfig.forceVersion2)
											args[4] = "S2.0";
										try {
											runJavaCmd2("OHA_DevReady", args);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp4  bIsoha_controller_on=" + ohaControllerOn);
						AppLog.info("FragmentOhaWebCtrl.runBgApiUrl cp4  bIsOadOk=" + bIsOadOk);
					}
				}
			});
			bgWebviewLoadThread.start();
		}
		else {
			fragmentOhaWebCtrl_bg.SetIsSaveCache(false);
			bgWebView.loadUrl(strResultUrl);
		}
		// Runs right after the load is started, while the worker thread is still going. The API
		// view is removed (GONE) only when the controller is off, a reset was forced, and softUrl
		// is neither cache-saved nor a mini app.
		if (!isOhaControllerOn && forceReset && !SettingsStore.getUrlCacheSaveFlag(softUrl) && !SettingsStore.getMiniAppFlag(softUrl)) {
			if (AppConfig.verboseLogging)
				Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.runBgApiUrl cp2 mwebView_ctrl.setVisibility(View.GONE); ");
			setApiWebViewVisibility(View.GONE);
		} else if (isBgCaptureRunning)
			setApiWebViewVisibility(View.VISIBLE);
		AppLog.info("FragmentOhaWebCtrl.runBgApiUrl end mbIsoha_controller_on=" + isOhaControllerOn);
	}

}
