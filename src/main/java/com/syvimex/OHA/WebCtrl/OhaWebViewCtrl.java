/*
 * Loads pages into an Android WebView from a worker thread and blocks that thread until the page
 * finishes, is cancelled or is stopped. runUrlLoadNetwork and runUrlLoadLocal pick a cache mode
 * and call runLoadPage. runLoadPage posts a LoadUrlRunnable to the main-thread handler and waits
 * on _semaphore. The inner client's delayed onPageFinished counts down redirects and calls
 * finishPage, which releases that wait; the cancel button, stop and cancel paths release it too. A
 * one-shot network-flow timer reads cache statistics to tune the loading popup. runJavaCmd posts
 * scripts to the page, and a WebBridge registered as "OhaJsInterface" sends page commands to the
 * listeners.
 */
package com.syvimex.OHA.WebCtrl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.LanguageManager;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class OhaWebViewCtrl {

	ArrayList<Object> urlDbObj;
	/**
	 * Holds the last script built by runJavaCmd. Each call overwrites it before passing it to the
	 * posted OhaTaskBase, which reads it back as firstText.
	 */
	protected String scriptJSString;
	/**
	 * Counts commands that begin with OHA_INTR, but only in debug builds.
	 */
	int mnCount = 0;

	// //////////////////////////////////
	// Event for WebControlNotification
	// //////////////////////////////////
	private OnWebControlListener listener_onWebControl = new OnWebControlListener() {
		@Override
		public void onWebFinish(String url) {
		}

		@Override
		// event is for MailTo
		public void onMailto(String url) {
		}

		@Override
		public void onPageStarted2(String url) {
		}

		@Override
		public void onError(String errorCode, String string, boolean isTofile) {
		}

		@Override
		public void onDownloadFail() {
		}

		@Override
		public String onJsCommand(int pageId, String command, String offset,
				String url) {
			return null;
		}

		@Override
		public void onCancel() {
		}
	};

	protected long curTime = -1;

	/**
	 * Stays null until setWebUi is called. It must be set before any script returns a result
	 * containing "isUiAlive".
	 */
	private OnWebUiListener listener_onWebUi;

	/**
	 * Set by the five-argument constructor only after the four-argument constructor, and with it
	 * webAccessInit, has returned.
	 */
	private boolean isBgWebView = false;
	private OhaWebViewClient webViewClient = null;
	private WebSettings webSettings;
	/**
	 * While true, runLoadPage schedules the progress-popup timer and onLoadStopped shows the
	 * popup. When false, onLoadStopped returns without showing it.
	 */
	private boolean isNoDialog = true;
	/**
	 * Passed to the web view client and to every onJsCommand call. shouldOverrideUrlLoading
	 * compares it with AppConfig.appGenPageId.
	 */
	private int pageId = -1;

	/**
	 * Serialises synchronous network loads and local loads. A second caller waits here until the
	 * first one's semaphore wait has ended.
	 */
	private Object syncObj = new Object();
	private Object waitObj = new Object();

	/**
	 * When set, the next doUpdateVisitedHistory clears the WebView history and resets the flag, so
	 * each set clears the history once.
	 */
	public boolean mbneedClearHistory = false;
	boolean isWebLoading;

	/**
	 * The url that loadBgPageTimeout passes to finishPage when the redirect timeout fires.
	 */
	String mstrPageFinishUrl = "";
	/**
	 * True for network loads and false for local or cache-only loads. onPageFinished reads it to
	 * decide whether to arm the redirect timeout while offline.
	 */
	boolean mbIsRunByNetWork = true;

	/**
	 * Runnable that carries the finished url into the task that onPageFinished posts with a delay.
	 */
	public abstract class UrlTask implements Runnable {
		String url = null;

		public UrlTask(String url, WebView webView) {
			this.url = url;
		}

	}

	/**
	 * Kept so onStopLoading can remove the load task from the handler if the main thread has not
	 * run it yet.
	 */
	LoadUrlRunnable mLoadUrlRunnable = null;

	/**
	 * Runs on the main thread. It starts the WebView load, then starts the network-flow check that
	 * can end the caller's semaphore wait.
	 */
	private class LoadUrlRunnable implements Runnable {

		private String url = null;

		public LoadUrlRunnable(String url) {
			AppLog.info("OhaWebViewCtrl.LoadUrlRunnable() start:" + url);

			// "id;url" form: keep only the url part
			if (url.startsWith("&") || (url.indexOf(";http://") > 0)
					|| (url.indexOf(";file:///") > 0)) {
				AppLog.info("OhaWebViewCtrl.LoadUrlRunnable() CP0");

				String strParts[] = url.split(";");
				String owtId = strParts[0];
				this.url = strParts[1];
				return;

			}
			AppLog.info("OhaWebViewCtrl.LoadUrlRunnable() CP1");

			this.url = url;
		}

		@Override
		public void run() {
			AppLog.info("OhaWebViewCtrl.LoadUrlRunnable(" + this.url
					+ ") start");

			webViewClient.onUrlLoaded(url);

			if (url == null) {
				_webView.reload();
			} else {
				// Passing true also clears the WebView's disk cache, so each load starts from an
				// empty WebView cache.
				_webView.clearCache(true);
				_webView.loadUrl(url);
				if (AppConfig.isDebug) {
					Toast.makeText(context, "OhaWebViewCtrl(" + url + ")",
							Toast.LENGTH_SHORT).show();
				}
			}
			webViewClient.endCacheSession();

			// Starts a fresh sample list for this load, so netFlowCheck never averages samples
			// from an earlier page.
			_speedList = new ArrayList<SpeedSample>();
			// When the client is not saving cache, no network-flow timer starts. The waiting
			// loader then depends on finishPage, the cancel button or onStopLoading.
			if (!webViewClient.saveCache) {
				AppLog.info("OhaWebViewCtrl.LoadUrlRunnable(" + url
						+ ") end: webViewClient.mbIsSaveCache=false");
				listener_onWebControl.onError("Web_EVEN",
						"OhaWebViewCtrl.LoadUrlRunnable(" + url
								+ ") end: webViewClient.mbIsSaveCache=false",
						true);
				return;

			}

			netFlowCheck(url);
			AppLog.info("OhaWebViewCtrl.LoadUrlRunnable(" + url + ") end");

		}
	}

	private int pageRedirectCnt = 0;
	private boolean isPageStart = false;

	private boolean isPageFinished = false;
	String tag = "_WebAccess_";
	/**
	 * Listener that does nothing. finishPage and the timer call onStatus, and onReceivedError
	 * calls onProgress.
	 */
	private CacheStatusListener webLoadListener = new CacheStatusListener() {

		@Override
		public void onStatus(String url) {
		}

		@Override
		public void onProgress(String url, int progress, String status) {
		}
	};

	private Context context;

	/**
	 * runLoadPage replaces it with a fresh Semaphore(0) for every load. Finish, cancel and stop
	 * paths release it to wake the blocked caller.
	 */
	private Semaphore _semaphore = new Semaphore(0);
	private Handler _handler = new Handler(Looper.getMainLooper());

	private Timer netFlowTimer = null;
	private WebView _webView;
	private LoadingPopup progressBarCtrl = null;

	/**
	 * Schedules a single run, 2000 ms later, because Timer.schedule is given a delay but no
	 * period. That run records one speed sample, may end the wait, and adjusts the popup.
	 */
	private void netFlowCheck(final String uri) {
		netFlowTimer = new Timer();
		netFlowTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				// stats[0] is used as the byte count. stats[1], scaled down by 1,000,000, is
				// stored in the sample's speed field and summed as elapsed time below.
				long[] stats = webViewClient.getCacheStats();
				float timeSec = stats[1] / 1000000.0F;
				SpeedSample speedSample = new SpeedSample();
				speedSample.bytes = (int) stats[0];
				speedSample.speed = timeSec;
				_speedList.add(speedSample);
				// Keeps a sliding window of at most five samples by dropping the oldest.
				if (_speedList.size() > 5) {
					_speedList.remove(0);
				}
				int bytes = 0;
				float totalTime = 0;
				for (int i = 0; i < _speedList.size(); i++) {
					bytes += _speedList.get(i).bytes;
					totalTime += _speedList.get(i).speed;
				}

				if (_speedList.size() > 2 && isPageFinished) { // 已完成且穩定後
					// Cancels and clears the timer before releasing, so onDismiss and
					// onStopLoading do not find it and release again.
					if (netFlowTimer != null) {
						netFlowTimer.cancel();
						netFlowTimer.purge();
						netFlowTimer = null;
					}

					_semaphore.release();
					progressBarCtrl.dismiss();
					listener_onWebControl.onWebFinish(uri);
					webLoadListener.onStatus(uri);
				}

				int time = -1;
				String str = context.getString(R.string.loadingStr);

				// time is the rounded ratio of bytes to time across the window, and stays -1 when
				// the total time is 0. For example, 600 bytes over 4 gives 150, which selects the
				// 2000 ms duration. A value of 30 or less, including -1, gives 10000 ms and the
				// NetworkSlow message.
				if (totalTime != 0) {
					time = Math.round(bytes / totalTime);
				}

				// slower transfer rates get a longer progress duration
				if (time > 200)
				{
					progressBarCtrl.setDuration2(1000);

				} else if (time > 100) {
					progressBarCtrl.setDuration2(2000);
				} else if (time > 50) {
					progressBarCtrl.setDuration2(3000);

				} else if (time > 30) {
					progressBarCtrl.setDuration2(6000);
				} else {
					progressBarCtrl.setDuration2(10000);
					str = context.getString(R.string.NetworkSlow);
				}
				// The message is set for every value except exactly 0, so -1 still shows the
				// slow-network text.
				if (time != 0) {
					progressBarCtrl.setMessage(str);
				}
				if (AppConfig.isDebug) {
					Log.i(AppConfig.logTag, str);
				}
			}

		}, 2000);

	}

	private boolean pingIp(String ip) {
		String regex = "^[0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(ip);
		if (!matcher.matches()) {
			AppLog.warn("OhaWebViewCtrl.pingIp error, "
					+ ip + " is not a correct");
			return false;
		}
		System.out.println(" pingIp  begin");
		Process p = null;
		Runtime runtime = Runtime.getRuntime();
		try {
			// ping 1 次，超時一秒
			p = runtime.exec("/system/bin/ping -c 1 -W 1 " + ip);
			int mExitValue = p.waitFor();
			System.out.println(" mExitValue " + mExitValue);
			if (mExitValue == 0) {
				return true;
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Writes a PNG at quality 100 to files/OhaPage_<pageId>/bg.png. The folder is not created
	 * here, so if it is missing the FileNotFoundException is printed and nothing is saved.
	 */
	private void savePageScreenShot(Context context, int pageId, Bitmap bitmap) {
		File filesDir = this.context.getFilesDir();
		File file = new File(filesDir, "OhaPage_" + pageId + File.separator
				+ "bg.png");
		try {
			FileOutputStream stream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.flush();
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * speed holds the scaled elapsed-time value, not a rate. netFlowCheck divides the summed bytes
	 * by the summed speed values.
	 */
	private class SpeedSample {
		private float speed = 0;
		private int bytes = 0;

	}

	/**
	 * Null until the first LoadUrlRunnable runs. It is written on the main thread and read by the
	 * Timer thread.
	 */
	private ArrayList<SpeedSample> _speedList;

	/**
	 * context and _webView must be assigned before webAccessInit runs. The popup, conMgr and the
	 * cookie manager are created afterwards, so the listeners registered in webAccessInit may only
	 * use them once events arrive.
	 */
	public OhaWebViewCtrl(Context context, WebView _webView,
			View layout_progress_outer, int pageId) {
		super();
		if (AppConfig.isDebug) {
			Log.i("TENS", "OhaWebViewCtrl conductor");
		}

		this.context = context;

		this._webView = _webView;
		this.pageId = pageId;
		_handler = new Handler(Looper.getMainLooper());

		isWebLoading = false;

		/* initial webView */
		webAccessInit();

		/* initial progress bar control */
		progressBarCtrl = new LoadingPopup(this.context);
		// onConfirm handles the popup's cancel button. It releases the wait while isPageFinished
		// is still false, so runLoadPage reports the load as not completed.
		progressBarCtrl.setListener(new DismissListener() {
			@Override
			public void onConfirm() {
				if (netFlowTimer != null) {
					netFlowTimer.cancel();
					netFlowTimer.purge();
					netFlowTimer = null;
				}
				webViewClient.startCacheSession();
				_webView.stopLoading();

				if (!isPageFinished && AppConfig.isDebug) {
					Log.d("YM_TEST", "YM_TEST onCanceled");
				}
				_semaphore.release();

				listener_onWebControl.onCancel();
			}

			@Override
			public void onDismiss() {
				if (AppConfig.isDebug) {
					Log.i("TENS", "progressBarCtrl onDismiss");
				}
				// Releases the wait only while a network-flow timer exists. Dismissals after
				// finishPage find the field null and do nothing.
				if (netFlowTimer != null) {
					netFlowTimer.cancel();
					netFlowTimer.purge();
					_semaphore.release();
				}

			}
		});

		conMgr = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mcookieManager = CookieManager.getInstance();
	}

	/**
	 * Sets isBgWebView after the four-argument constructor has already built the web view client.
	 */
	public OhaWebViewCtrl(Context context, WebView _webView,
			View layout_progress_outer, int pageId, boolean isBgWebView) {
		this(context, _webView, layout_progress_outer, pageId);
		this.isBgWebView = isBgWebView;
	}

	/**
	 * The last requested url. A non-forced request for the same url is skipped. Failures and
	 * onStopLoading reset it to "" so the same url can load again.
	 */
	public String CurrentUrl = "";

	/**
	 * When true, network loads turn cookies off, and finishPage and onStopLoading turn them back
	 * on.
	 */
	Boolean bEnableAcceptCookieSwitch = false;
	private ConnectivityManager conMgr;
	CookieManager mcookieManager;

	public boolean CheckOgjectMove(String strUrl) {
		if (AppConfig.isDebug) {
			Log.i("TENS", "OhaWebViewCtrl.CheckOgjectMove (" + strUrl
					+ "), start0");
		}
		if (webViewClient.checkObjectMoved(strUrl)) {
			if (AppConfig.isDebug) {
				Log.i("TENS", "OhaWebViewCtrl.CheckOgjectMove (" + strUrl
						+ "), cp0");
			}
			new Thread(new OhaTaskBase(strUrl) {
				@Override
				public void run() {
					if (AppConfig.isDebug) {
						Log.i("TENS", "OhaWebViewCtrl.CheckOgjectMove ("
								+ firstText + "), cp1");
					}
					String strNewUrl = firstText.replace("/_oha_default.html",
							"/");
					if (AppConfig.isDebug) {
						Log.i("TENS", "OhaWebViewCtrl.CheckOgjectMove strUrl=("
								+ strNewUrl + "), cp2");
					}
					try {
						runUrlLoadNetwork(strNewUrl, false, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (AppConfig.isDebug) {
						Log.i("TENS", "OhaWebViewCtrl.CheckOgjectMove ("
								+ firstText + "), cp3");
					}
				}
			}).start();
			return true;
		}
		return false;
	}

	/**
	 * Resets the redirect count and finished flag, then makes a forced, synchronous load.
	 */
	public void runUrlLoadNetwork(String _url) throws Exception {
		AppLog.info("OhaWebViewCtrl.runUrlLoadNetwork start cp1 webViewClient.mbIsSaveCache="
				+ webViewClient.saveCache);
		AppLog.info("OhaWebViewCtrl.runUrlLoadNetwork start cp2 _url=" + _url);

		ResetPageFinished();
		runUrlLoadNetwork(_url, true, true);
	}

	/**
	 * Same as the one-argument form, except the caller chooses whether the load holds syncObj.
	 */
	public void runUrlLoadNetwork(String _url, boolean _bSyncLoad)
			throws Exception {
		AppLog.info("OhaWebViewCtrl.runUrlLoadNetwork start cp0");
		ResetPageFinished();
		runUrlLoadNetwork(_url, _bSyncLoad, true);
	}

	/**
	 * Returns false only for a non-forced request whose url equals CurrentUrl. Otherwise it blocks
	 * until runLoadPage returns and then returns true. With a connection, the cache mode is
	 * LOAD_CACHE_ELSE_NETWORK; without one it is LOAD_CACHE_ONLY. LOAD_DEFAULT is restored only
	 * when runLoadPage returns normally.
	 */
	@SuppressLint("NewApi")
	public boolean runUrlLoadNetwork(String _url, boolean _bSyncLoad,
			boolean _isForced) throws Exception {

		mbIsRunByNetWork = true;
		if (bEnableAcceptCookieSwitch) {
			mcookieManager.setAcceptCookie(false);
		}
		AppLog.info("OhaWebViewCtrl.runUrlLoadNetwork start _url=" + _url);

		if (!_isForced) {
			if (_url.compareTo(this.CurrentUrl) == 0) {
				Log.i("TENS",
						"OhaWebViewCtrl.runUrlLoadNetwork !_isForced return :"
								+ this.CurrentUrl);
				return false;
			} else {
				Log.i("TENS",
						"OhaWebViewCtrl.runUrlLoadNetwork _isForced  :"
								+ this.CurrentUrl + ":" + _url);
			}
		}

		// CurrentUrl is set before waiting, so a concurrent non-forced call for the same url
		// returns false straight away.
		this.CurrentUrl = _url;
		if (_bSyncLoad) {
			synchronized (syncObj) {
				if (AppConfig.isDebug) {
					Log.i("TENS", "runUrlLoadNetwork(" + _url + "), start0");
				}
				// isPageStart lets the first onPageStarted of this load reset the redirect count
				// and finished flag a second time.
				isPageStart = true;
				pageRedirectCnt = 0;
				isPageFinished = false;

				if (this.checkNetwork()) {
					webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

				} else {
					webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
				}

				runLoadPage(_url, false, _isForced);
				webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

			}
		} else {
			if (AppConfig.isDebug) {
				Log.i("TENS", "runUrlLoadNetwork(" + _url + "), start0");
			}
			isPageStart = true;
			pageRedirectCnt = 0;
			isPageFinished = false;

			if (this.checkNetwork()) {
				webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

			} else {
				webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
			}

			runLoadPage(_url, false, _isForced);
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}

		AppLog.info("OhaWebViewCtrl.runUrlLoadNetwork end");
		return true;
	}

	public void runUrlLoadLocal(String _url) throws Exception {
		runUrlLoadLocal(_url, false);

		return;
	}

	/**
	 * Uses LOAD_CACHE_ELSE_NETWORK whatever the connectivity, and marks the load as not
	 * network-driven for the redirect-timeout check.
	 */
	public boolean runUrlLoadLocal(String _url, boolean _isForced)
			throws Exception {

		AppLog.info("OhaWebViewCtrl.runUrlLoadLocal(" + _url + ") start");
		mbIsRunByNetWork = false;
		if (!_isForced && _url.compareTo(this.CurrentUrl) == 0) {
			if (AppConfig.isDebug) {
				((Home) context).relayToManager("A_Debug",
						"webohactrl.runUrlLoadLocal:CurrentUrl is same", true);
			}
			return false;
		}
		AppLog.info("OhaWebViewCtrl.runUrlLoadLocal(" + _url + ") start cp2");
		this.CurrentUrl = _url;
		synchronized (syncObj) {
			AppLog.info("OhaWebViewCtrl.runUrlLoadLocal(" + _url + ") start cp3");
			isPageStart = true;
			pageRedirectCnt = 0;
			isPageFinished = false;

			if (AppConfig.isDebug) {
				Log.i("TENS", "runUrlLoadLocal(" + _url + "), start0");
			}
			if (AppConfig.trimUrlSlash) {

				String PathStr = null;
				// drop the trailing "/" of a path without a file name
				String urlDecode;

				try {
					urlDecode = URLDecoder.decode(_url, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					urlDecode = _url;
					e1.printStackTrace();
				}
				if (urlDecode != null) {
					Uri inputUri = Uri.parse(urlDecode);
					PathStr = inputUri.getEncodedPath();
					if (PathStr != null) {
						if (!PathStr.contains(".")
								&& ((PathStr.lastIndexOf("/") + 1) == PathStr
										.length())) {

							AppLog.info("OhaWebViewCtrl.runUrlLoadLocal _path cp0 ="
									+ PathStr);
							PathStr = PathStr.substring(0,
									PathStr.lastIndexOf("/"));
							_url = _url.substring(0, _url.lastIndexOf("/"));
							AppLog.info("OhaWebViewCtrl.runUrlLoadLocal _path cp1 ="
									+ PathStr);

						}
					}

				}

			}

			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

			// Only InterruptedException is reported here. runLoadPage reports other exceptions
			// itself, and they pass through unchanged.
			try {
				runLoadPage(_url, false, _isForced);
			} catch (InterruptedException e) {
				if (AppConfig.isDebug) {
					Log.e("TENS", "OhaWebViewCtrl.runUrlLoadLocal Exception:"
							+ e.toString());
				}

				e.printStackTrace();
				listener_onWebControl.onError("A_EX",
						"OhaWebViewCtrl.runUrlLoadLocalException:"
								+ e.toString(), true);
				this.CurrentUrl = "";
				throw e;
			}

			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		}
		if (AppConfig.isDebug) {
			Log.i("TENS", "runUrlLoadLocal(" + _url + "), quit");
		}

		return true;
	}

	/**
	 * Must be called off the main thread. Parameters starting with D are inserted as-is, those
	 * starting with S are wrapped in quotes without escaping, and null becomes "". For example,
	 * cmd "setVal" with {"D12","Sabc",null} gives setVal(12, "abc", ""). A parameter with any
	 * other first letter is logged, but its comma separator is still added.
	 */
	@JavascriptInterface
	public void runJavaCmd(String cmd, String[] strPara) throws Exception {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new Exception(
					"OhaWebViewCtrl.runJavaCmd can't be run by UI thread!!");

		}

		// "!" prefix: raw script; otherwise build cmd(params) from typed parameters
		if (cmd.startsWith("!")) {
			// A "!" prefix sends the rest as raw script. For example, "!go()" becomes "javascript:
			// go()".
			scriptJSString = "javascript: " + cmd.substring(1);

		} else {
			String strCmd = "";
			if (strPara != null) {
				for (int nI = 0; nI < strPara.length; nI++) {
					if (strPara[nI] != null) {
						switch (strPara[nI].charAt(0)) {
						case 'D':
							strCmd += strPara[nI].substring(1);
							break;
						case 'S':
							strCmd += ("\"" + strPara[nI].substring(1) + "\"");
							break;
						default:
							Log.e(tag, "WebViewController.runJavaCmd fail, Cmd name:"
									+ cmd
									+ ", Parameter "
									+ nI
									+ " is not correct!!" + strPara[nI]);
						}
					} else {
						strCmd += ("\"\""); // a null parameter is passed as an empty string
					}
					if (nI < (strPara.length - 1)) {
						strCmd += ", ";
					}

				}
			}
			AppLog.info("OhaWebViewCtrl.runJavaCmd cpX, (" + "javascript: "
					+ cmd + "(" + strCmd + ");");
			String strUrl = "javascript: " + cmd + "(" + strCmd + ");";

			// From API 19 the script goes through evaluateJavascript, so the "javascript:" prefix
			// and trailing semicolon are dropped. Older versions load the prefixed form with
			// loadUrl.
			if (Build.VERSION.SDK_INT >= 19) {
				strUrl = cmd + "(" + strCmd + ")";

			}

			if (AppConfig.isDebug) {
				Log.i("TENS", "runJavaCmd:" + strUrl);
			}
			scriptJSString = strUrl;

		}
		_handler.post(new OhaTaskBase(scriptJSString) {
			@Override
			public void run() {
				// Setting isPageStart means that, if the script starts a navigation, the next
				// onPageStarted resets the redirect count and finished flag.
				isPageStart = true;
				if (AppConfig.isDebug) {
					Log.i("TENS",
							"runJavaCmd in Post0("
									+ firstText
									+ "), MainThread="
									+ (Looper.getMainLooper() == Looper.myLooper()));
				}
				if (Build.VERSION.SDK_INT >= 19) {
					AppLog.info("OhaWebViewCtrl. start" + " cmd=" + firstText);
					try {
						if (AppConfig.isDebug) {
							if (firstText.indexOf("OHA_INTR") == 0) {
								mnCount++;
							}
						}
						// The callback runs on the main thread with the script's result as a JSON
						// string. Any result containing "isUiAlive" notifies the UI listener.
						_webView.evaluateJavascript(firstText,
								new ValueCallback<String>() {
									@Override
									public void onReceiveValue(String result) {
										AppLog.info("OhaWebViewCtrl.runJavaCmd.evaluateJavascript.onReceiveValue = "
												+ result);
										if (result.indexOf("isUiAlive") >= 0) {
											listener_onWebUi.onUiAlive(true);
										}
									}
								});

						AppLog.info("OhaWebViewCtrl. end" + " cmd= " + firstText);
						return;
					} catch (Exception e) {
						e.printStackTrace();
						AppLog.warn("OhaWebViewCtrl.runJavaCmd.evaluateJavascript.Exception = "
								+ e.toString());
					}
				} else {
					try {
						if (_webView != null) {
							_webView.loadUrl(firstText);
						}
					} catch (Exception e) {
						e.printStackTrace();
						AppLog.warn("OhaWebViewCtrl.runJavaCmd.Exception = "
								+ e.toString());
					}
				}

			}
		});

	}

	/**
	 * Only logs the value. The id is not used.
	 */
	@JavascriptInterface
	public void processReturnValue(int id, String value) {
		AppLog.info("processReturnValue=" + value);
	}

	/**
	 * Returns true only when there is an active network and it reports itself as connected.
	 */
	public boolean checkNetwork() {

		NetworkInfo info = (NetworkInfo) conMgr.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Runs the page's detecting() function by loading a javascript: url. The format string has no
	 * placeholders. The next four methods do the same for their own fixed functions.
	 */
	@JavascriptInterface
	public void Dection() {
		final String strUrl = String.format("javascript: detecting();");
		if (AppConfig.isDebug) {
			Log.d("mass web", "mass web Dection() " + strUrl);
		}
		_webView.loadUrl(strUrl);
	}

	@JavascriptInterface
	public void detectok() {
		final String strUrl = String.format("javascript: detectok();");
		if (AppConfig.isDebug) {
			Log.d("mass web", "mass web detectok() " + strUrl);
		}
		_webView.loadUrl(strUrl);
	}

	@JavascriptInterface
	public void omassgo() {
		final String strUrl = String.format("javascript: omassgo();");
		if (AppConfig.isDebug) {
			Log.d("mass web", "mass web omassgo() " + strUrl);
		}
		_webView.loadUrl(strUrl);

	}

	@JavascriptInterface
	public void omassbreak() {
		final String strUrl = String.format("javascript: omassbreak();");
		if (AppConfig.isDebug) {
			Log.d("mass web", "mass web omassbreak() " + strUrl);
		}
		_webView.loadUrl(strUrl);
	}

	@JavascriptInterface
	public void plugout() {
		final String strUrl = String.format("javascript: plugout();");
		if (AppConfig.isDebug) {
			Log.d("mass web", "mass web USBDetach " + strUrl);
		}
		_webView.loadUrl(strUrl);
	}

	/**
	 * For example, webResize(320, 480) loads "javascript: webReSize(320,480);".
	 */
	@JavascriptInterface
	public void webResize(int actualWidth, int actualHeight) {
		final String strUrl = String.format("javascript: webReSize(%d,%d);",
				actualWidth, actualHeight);
		if (AppConfig.isDebug) {
			Log.d("mass web", "mass web detectok() " + strUrl);
		}
		_webView.loadUrl(strUrl);

	}

	boolean existInCache(String url) {
		// Reads the field once, so the null check and the call use the same client.
		OhaWebViewClient webViewClient = this.webViewClient;
		if (webViewClient == null) {
			return false;
		}
		return webViewClient.isCached(url);
	}

	public boolean isPageFinished() {
		return isPageFinished;
	}

	public void ResetPage() {
		this.CurrentUrl = "";
	}

	/**
	 * Unlike ResetPage, this leaves CurrentUrl unchanged and clears only the redirect and
	 * completion state.
	 */
	public void ResetPageFinished() {
		pageRedirectCnt = 0;
		isPageFinished = false;
	}

	public void onStopLoading() {
		onStopLoading(null);
	}

	/**
	 * Does nothing when uri equals CurrentUrl, or when AppConfig.keepLoadingOnStop is set.
	 * Otherwise it releases any waiting loader, drops a pending load task, stops the timer and the
	 * WebView, and clears CurrentUrl. Permits released when no loader is waiting are discarded,
	 * because the next runLoadPage creates a new semaphore.
	 */
	public void onStopLoading(String uri) {
		if (AppConfig.isDebug) {
			Log.i("TENS", "OhaWebViewCtrl onStopLoading");
		}
		if (_webView != null && uri != null && CurrentUrl != null) {
			if (uri.compareTo(CurrentUrl) == 0) {
				// not interrupt when url is same
				if (AppConfig.isDebug) {
					Log.i("TENS", "OhaWebViewCtrl onStopLoading url is same :"
							+ uri);
				}
				return;
			}
		}

		if (AppConfig.keepLoadingOnStop) {
			return;
		}

		if (_semaphore != null) {
			_semaphore.release();
		}

		if (mLoadUrlRunnable != null) {
			_handler.removeCallbacks(mLoadUrlRunnable);
		}

		if (netFlowTimer != null) {
			netFlowTimer.cancel();
			netFlowTimer.purge();
			_semaphore.release();
		}

		if (!AppConfig.keepLoadingOnStop) {
			webViewClient.startCacheSession();
			_webView.stopLoading();
		}
		this.CurrentUrl = "";
		if (AppConfig.isDebug) {
			Log.i("TENS", "OhaWebViewCtrl onStopLoading end");
		}

		// Nothing waits on syncObj; taking it here (on the main thread) would wait for a load in
		// flight, and that load needs the main thread to finish.

		if (bEnableAcceptCookieSwitch) {
			mcookieManager.setAcceptCookie(true);
		}
	}

	/**
	 * Replaces the default listener, whose methods do nothing and whose onJsCommand returns null.
	 */
	public void setonWebCtrl(OnWebControlListener listener_onWebControl) {
		this.listener_onWebControl = listener_onWebControl;
	}

	/**
	 * Null until setonWebUrlLoading is called. onReceivedError calls it without a check, so it
	 * must be set before any load can fail.
	 */
	private OnUrlLoadingListener listener_UrlLoading;

	public void setonWebUrlLoading(OnUrlLoadingListener listener_UrlLoading) {
		this.listener_UrlLoading = listener_UrlLoading;

	}

	public void setWebUi(OnWebUiListener listener_onWebUi) {
		this.listener_onWebUi = listener_onWebUi;
	}

	int nCount = 0;
	/**
	 * Created the first time runLoadPage runs. WebCancelLoading and onDownloadFailed call it, so
	 * they rely on at least one runLoadPage having run first.
	 */
	WebCacheManager mOfficialBgUrl = null;
	/**
	 * The last official url passed to runLoadPage. Only debug builds use it to fill an empty
	 * CurrentUrl in WebCancelLoading.
	 */
	String mStrOfficialUrl = "";

	/**
	 * Posts to the main thread: wake the loader, notify onCancel, then, for an official url, run
	 * ChkOfficialBgURL with no delay to try the previous cached copy.
	 */
	void WebCancelLoading() {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				if (!isPageFinished && AppConfig.isDebug) {
					Log.d("YM_TEST", "YM_TEST CancelLoading");
				}
				_semaphore.release();
				listener_onWebControl.onCancel();

				if (AppConfig.isDebug) {
					Log.d("YM_TEST", "YM_TEST CancelLoading CurrentUrl="
							+ CurrentUrl);

					if (CurrentUrl.length() == 0) {
						CurrentUrl = mStrOfficialUrl;
						Log.d("YM_TEST", "YM_TEST CancelLoading cp2 CurrentUrl="
								+ CurrentUrl);
					}
				}

				if (mOfficialBgUrl.isOfficialUrl(CurrentUrl)) {
					ChkOfficialBgURL(CurrentUrl, 0);

				}

			}
		});

	}

	/**
	 * After _ndelay ms on the main thread, if the page has still not finished, it switches to
	 * cache mode and asks the cache manager to restore the previous copy. If that succeeds, it
	 * reloads cache-only and forced on a new thread, because runLoadPage rejects the main thread.
	 */
	void ChkOfficialBgURL(final String strUrl, int _ndelay) {
		AppLog.info("OhaWebViewCtrl.ChkOfficialBgURL(" + strUrl
				+ ") start;isPageFinished=" + isPageFinished);
		_handler.postDelayed(new OhaTaskBase(strUrl) {
			@Override
			public void run() {

				AppLog.info("OhaWebViewCtrl.ChkOfficialBgURL(" + firstText
						+ ") wait done;isPageFinished=" + isPageFinished);

				if (!isPageFinished) {
					mbIsRunByNetWork = false;
					webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

					try {
						if (mOfficialBgUrl.restoreFromPrev(firstText)) {
							AppLog.info("OhaWebViewCtrl.ChkOfficialBgURL("
									+ firstText + ") RestoreFromPrev= true");
							new Thread(new OhaTaskBase(firstText) {

								@Override
								public void run() {
									AppLog.info("OhaWebViewCtrl.ChkOfficialBgURL("
											+ firstText + ") start reload");
									try {
										runLoadPage(firstText, true, true);
									} catch (Exception e) {
										e.printStackTrace();
									}
									AppLog.info("OhaWebViewCtrl.ChkOfficialBgURL("
											+ firstText + ")  reload done");
								}
							}).start();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}, _ndelay);

	}

	/**
	 * Blocks the calling worker thread until finishPage, a cancel, a stop or the network-flow
	 * timer releases _semaphore. It assumes the context is a Home activity. Every failure clears
	 * CurrentUrl, dismisses the popup and is passed to onError before it is rethrown.
	 */
	private void runLoadPage(final String strOfficialBgURL, boolean _bCacheOnly,
			boolean _isForced) throws Exception {

		AppLog.info("OhaWebViewCtrl.runLoadPage(" + strOfficialBgURL
				+ ") start" + " _isForced=" + _isForced);
		if (Looper.getMainLooper() == Looper.myLooper()) {
			AppLog.error("OhaWebViewCtrl.runLoadPage(" + strOfficialBgURL
					+ ") exception:"
					+ "runLoadPage cannot be executed at main thread!!");
			this.CurrentUrl = "";
			listener_onWebControl
					.onError(
							"A_EX",
							"OhaWebViewCtrl.runUrlLoadLocal:runLoadPage cannot be executed at main thread!!",
							true);
			throw new Exception("runLoadPage cannot be executed at main thread!!");
		}

		if (mOfficialBgUrl == null) {
			mOfficialBgUrl = new WebCacheManager(context);
		}
		AppLog.info("runLoadPage cp0");
		// For an official url, the cache folder is switched and saving is enabled. With a cache
		// and a connection, the version is checked. Without a cache, the source is copied in
		// first, and the version is checked only when online and not cache-only. A failed version
		// check counts as true.
		if (mOfficialBgUrl.isOfficialUrl(strOfficialBgURL)) {
			mStrOfficialUrl = strOfficialBgURL;
			AppLog.info("runLoadPage cp1");
			webViewClient.setCacheFolder(mOfficialBgUrl.getBgCacheDir(
					strOfficialBgURL, false));
			SetIsSaveCache(true);
			if (mOfficialBgUrl.hasCache(strOfficialBgURL)) {
				AppLog.info("runLoadPage cp2" + " _bCacheOnly=" + _bCacheOnly
						+ ";checkNetwork()=" + checkNetwork());
				if (!_bCacheOnly && checkNetwork()) {
					boolean bChk = true;
					try {
						bChk = mOfficialBgUrl.checkVersion(strOfficialBgURL);
					} catch (Exception e) {
						AppLog.warn("runLoadPage cp2.0 ChkSameVersion Exception="
								+ e.toString());
						e.printStackTrace();

						mbIsRunByNetWork = false;
						webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
						bChk = true;

					}

					// A forced load whose version check holds backs up the current cache as the
					// previous copy. Otherwise a fallback check runs after 10000 ms and restores
					// that copy if the page has not finished.
					if (_isForced && bChk) {
						webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
						mOfficialBgUrl.backupToPrev(strOfficialBgURL);
					} else {
						ChkOfficialBgURL(strOfficialBgURL, 10000);
					}

				}

			} else {
				AppLog.info("runLoadPage cp3" + " _bCacheOnly=" + _bCacheOnly);

				mOfficialBgUrl.copySourceToCache(strOfficialBgURL);
				if (_bCacheOnly || !checkNetwork()) {
					AppLog.info("runLoadPage cp5");
					mbIsRunByNetWork = false;
					webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				} else {
					AppLog.info("runLoadPage cp4");
					boolean bChk = true;
					try {
						bChk = mOfficialBgUrl.checkVersion(strOfficialBgURL);

					} catch (Exception e) {
						e.printStackTrace();

						mbIsRunByNetWork = false;
						webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
						bChk = true;

					}

					if (!bChk) {
						ChkOfficialBgURL(strOfficialBgURL, 10000);
					}

				}
			}

		}

		// After 1500 ms this clears the popup text and hides its button. If the page is still
		// loading in LOAD_NO_CACHE mode, the button reappears on the main thread 7000 ms later.
		Timer timerProgress = new Timer();
		if (isNoDialog) {
			timerProgress.schedule(new TimerTask() {

				@Override
				public void run() {
					progressBarCtrl.setMessage(null);
					progressBarCtrl.setButtonVisible(false);
					if (!isPageFinished) {
						if (webSettings.getCacheMode() == WebSettings.LOAD_NO_CACHE) {
							Timer timer = new Timer();
							timer.schedule(new TimerTask() {

								@Override
								public void run() {
									_handler.post(new Runnable() {

										@Override
										public void run() {
											progressBarCtrl
													.setButtonVisible(true);

											if (AppConfig.isDebug) {
												Toast.makeText(
														context,
														"progress bar set Cancel on",
														Toast.LENGTH_SHORT)
														.show();

											}

										}
									});

								}
							}, 7000);
						}

					}
				}
			}, 1500);

		}
		AppLog.info("runLoadPage  start0(" + strOfficialBgURL);
		try {
			// A fresh semaphore means permits released for an earlier load cannot end this wait
			// early.
			_semaphore = new Semaphore(0);

			mLoadUrlRunnable = new LoadUrlRunnable(strOfficialBgURL);
			_handler.post(mLoadUrlRunnable);

			if (AppConfig.isDebug) {
				Log.i("TENS", "setDeviceReady debug  runLoadPage(" + strOfficialBgURL
						+ "), before semaphore(" + _semaphore.availablePermits()
						+ ")");
			}
			AppLog.info("OhaWebViewCtrl.runLoadPage _semaphore.acquire("
					+ strOfficialBgURL + ") before");
			// wait until the page finishes, is cancelled or stopped
			_semaphore.acquire();
			AppLog.info("OhaWebViewCtrl.runLoadPage _semaphore.acquire("
					+ strOfficialBgURL + ") after");
			if (isNoDialog) {
				timerProgress.cancel();
				timerProgress.purge();
			}
			if (AppConfig.isDebug) {
				Log.i("TENS", "runLoadPage(" + strOfficialBgURL + "), after semaphore("
						+ _semaphore.availablePermits() + ")");
			}

			progressBarCtrl.dismiss();

			// A release without isPageFinished means the load was cancelled, stopped or ended by
			// the timer. The thrown exception also reaches the catch below, which reports a second
			// onError. Nothing is thrown while the activity is finishing.
			if (!isPageFinished) {
				this.CurrentUrl = "";

				listener_onWebControl
						.onError(
								"A_EX",
								"OhaWebViewCtrl.runUrlLoadLocal:Page Loading is not completed",
								true);

				if (!((Home) context).isFinishing()) {
					throw new Exception("Page Loading is not completed");
				}

			}
			AppLog.info("OhaWebViewCtrl.runLoadPage(" + strOfficialBgURL
					+ ") end");

		} catch (Exception throwaction) {
			listener_onWebControl.onError("A_EX", "OhaWebViewCtrl.runLoadPage("
					+ strOfficialBgURL + ") Exception!!" + throwaction.toString(),
					true);
			AppLog.error("OhaWebViewCtrl.runLoadPage(" + strOfficialBgURL
					+ ") Exception!!");
			this.CurrentUrl = "";
			progressBarCtrl.dismiss();

			throw throwaction;
		}
	}

	/**
	 * LoadUrlRunnable reads this flag to decide whether to start the network-flow check.
	 */
	public void SetIsSaveCache(boolean bDo) {
		AppLog.info("OhaWebViewCtrl.SetIsSaveCache(" + bDo + ")");
		webViewClient.saveCache = bDo;
	}

	/**
	 * apiVer 0 replaces the whole user agent with the country code. Any other value appends
	 * another suffix, so the one from webAccessInit remains. "%2d" pads to two characters, so 3
	 * becomes ";oVer: 3".
	 */
	public void setApiVer(int apiVer) {
		String strLang = LanguageManager.getCountryCode(context);
		String strLangN = LanguageManager.getLocaleTag(context);
		if (apiVer == 0) {
			webSettings.setUserAgentString(strLang);
		} else {
			webSettings.setUserAgentString(webSettings.getUserAgentString()
					+ ";oLangN:" + strLangN + ";oLang:" + strLang + ";oVer:"
					+ String.format("%2d", apiVer) + ";oPlateform:Android");
		}
	}

	private WebBridge ohaJsObj;

	/**
	 * Configures the settings, adds the app's fields to the user agent, and installs the client,
	 * its load-state listener and the JS bridge. Runs inside the constructor, before conMgr and
	 * the popup exist.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void webAccessInit() {
		_webView.getSettings().setJavaScriptEnabled(true);
		webSettings = _webView.getSettings();

		webSettings.setSaveFormData(true);

		if (Build.VERSION.SDK_INT >= 16) {
			_webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

		}

		webSettings.setSupportZoom(true);

		webSettings.setTextZoom(100);
		webSettings.setTextSize(WebSettings.TextSize.NORMAL);

		if (Build.VERSION.SDK_INT >= 17) {
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}

		String strLang = LanguageManager.getCountryCode(context);
		// The suffix looks like ";oLangN:<tag>;oLang:<code>;oVer: 1;oPlateform:Android", followed
		// by ";appVer:<versionCode>" when the package info is found.
		String strOhaUserAgent = ";oLangN:" + LanguageManager.getLocaleTag(context)
				+ ";oLang:" + strLang + ";oVer:"
				+ String.format("%2d", 1) + ";oPlateform:Android";

		// -1 means the package info was not found, and the appVer field is then left out.
		int _appVer = -1;
		try {
			_appVer = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;

		} catch (PackageManager.NameNotFoundException e2) {
			_appVer = -1;
			e2.printStackTrace();

		}
		if (_appVer != -1) {
			strOhaUserAgent += ";appVer:" + _appVer;
		}

		if (AppConfig.isDebug) {
			Log.i(AppConfig.logTag, "OhaWebViewCtrl _ohaUserAgent=" + strOhaUserAgent);
		}

		webSettings.setUserAgentString(webSettings.getUserAgentString()
				+ strOhaUserAgent);

		if (isBgWebView) {
			webViewClient = new OhaWebViewClientN(context, _webView,
					webSettings);
		} else {
			webViewClient = new OhaWebViewClientN(context, _webView,
					webSettings, pageId);
		}

		// onLoadCancelled posts stopLoading first and then WebCancelLoading posts its own task.
		// Both go to the same main-thread handler in that order, so the WebView stops before the
		// loader is woken.
		webViewClient.setLoadStateListener(new LoadStateListener() {
			@Override
			public void onLoadCancelled() {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						_webView.stopLoading();

					}

				});

				WebCancelLoading();

			}

			@Override
			public void onLoadStopped(boolean fromTimeout) {

				// A timeout only dismisses the popup. A finished page, or a control with the
				// dialog turned off, returns with nothing shown.
				if (fromTimeout) {
					_handler.post(new Runnable() {
						public void run() {
							progressBarCtrl.dismiss();
						}

					});

					return;
				} else if (isPageFinished) {
					return;
				} else if (!isNoDialog) {
					return;
				}

				_handler.post(new Runnable() {
					public void run() {
						progressBarCtrl.setMessage(null);
						progressBarCtrl.setButtonVisible(false);
						progressBarCtrl.showDefault();

						// show the cancel button if the page is still loading after 10s
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {

							@Override
							public void run() {
								if (!isPageFinished) {
									_handler.post(new Runnable() {
										public void run() {

											progressBarCtrl
													.setMessage(context
															.getString(R.string.NetworkSlow_wait));
											progressBarCtrl
													.setButtonVisible(true);

										}

									});
								}
							}
						}, 10000);
					}

				});

			}

			// Tells the listener first, and cancels the load only when CurrentUrl is an official
			// url.
			@Override
			public void onDownloadFailed() {
				if (AppConfig.isDebug) {
					Log.e("oha", "OhaWebViewCtrl DownloadFail");
				}
				listener_onWebControl.onDownloadFail();
				if (mOfficialBgUrl.isOfficialUrl(CurrentUrl)) {
					WebCancelLoading();
				}

			}

			@Override
			public void onBgDownloadDone() {

			}
		});

		webViewClient.setLoadingMode(OhaWebViewClient.LOAD_MODE_NORMAL);
		_webView.setWebViewClient(webViewClient);

		// Page commands reach this handler. Port reads, writes, polling and the remaining calls go
		// to jsIntf; runCommand handles two url forms itself and sends everything else to
		// onJsCommand.
		ohaJsObj = new WebBridge(context);
		ohaJsObj.setHandler(new CommandHandler() {

			@Override
			public void writeBytes(int port, byte[] data) {
				jsIntf.writeBytes(port, data);
			}

			@Override
			public String runCommand(final String command) {
				if (command.startsWith("oha://loopback_")) {
					String strParts[] = command.split("_");
					try {
						runJavaCmd("OHA_TEST", new String[] { "D"
								+ JSONObject.quote(strParts[1]) });
					} catch (Exception e) {
						e.printStackTrace();
					}
					return strParts[1];
				}

				// Opens the system Wi-Fi settings from the Home activity with request code 0 and
				// returns "OK".
				if (command.startsWith("oha://androidSetting")) {
					((Home) context).startActivityForResult(new Intent(
							android.provider.Settings.ACTION_WIFI_SETTINGS), 0);
					return "OK";
				}

				// Whatever the listener returns goes back to the page. The default listener
				// returns null.
				return listener_onWebControl.onJsCommand(pageId, "", "",
						command);

			}

			@Override
			public String readValue(int port, byte cmd, byte addr, int length) {
				return jsIntf.readValue(port, cmd, addr, length);
			}

			@Override
			public void sendTest(String data) {

				Log.i(AppConfig.logTag, "OhaJsInterface_OHA_TEST(" + data + ")");
				try {
					runJavaCmd("OHA_TEST", new String[] { "D" + JSONObject.quote(data) });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void stopPolling() {
				jsIntf.stopPolling();
			}

			@Override
			public void swift() {
				jsIntf.swift();
			}

		});
		// Page scripts reach the bridge under the global name OhaJsInterface.
		_webView.addJavascriptInterface(ohaJsObj,
				"OhaJsInterface");

	}

	// JavaScript Interface Functions
	private CommandHandler jsIntf = new CommandHandler() {
		// Default handler that does nothing and returns null, used until setJsInterface replaces
		// it.
		@Override
		public void writeBytes(int port, byte[] data) {
		}

		@Override
		public String runCommand(String command) {
			return null;
		}

		@Override
		public String readValue(int port, byte mode, byte addr, int expLen) {
			return null;
		}

		@Override
		public void sendTest(String data) {
		}

		@Override
		public void stopPolling() {
		}

		@Override
		public void swift() {
		}
	};

	/**
	 * The bridge handler reads this field on every call, so a replacement applies even after
	 * webAccessInit has run.
	 */
	public void setJsInterface(CommandHandler jsIntf) {
		this.jsIntf = jsIntf;
	}

	public void onProgressChanged(int _newProgress) {
	}

	// Interface for WebControl
	public interface OnWebControlListener {
		public void onPageStarted2(String url);

		public void onWebFinish(String uri);

		// event is for send email
		public void onMailto(String url);

		/**
		 * Receives the page id and the raw command url; the two middle arguments are passed as ""
		 * by this class. From runCommand the result goes back to the page, but the thread used for
		 * custom-scheme urls discards it.
		 */
		String onJsCommand(int pageId, String cmd, String offset, String strPara);

		public void onError(String errorCode, String string, boolean isTofile);

		public void onDownloadFail();

		public void onCancel();
	}

	// Interface for UI alive notification
	public interface OnWebUiListener {
		public void onUiAlive(boolean isAlive);
	}

	// Interface for WebLoading event
	public interface OnUrlLoadingListener {
		public void onReceivedError2(WebView view, int errorCode,
				String description, String failingUrl);
	}

	/**
	 * Web view client that tracks redirects and page completion
	 */
	private class OhaWebViewClientN extends OhaWebViewClient {

		/**
		 * Used when the view belongs to a page. The three-argument form omits the page id.
		 */
		public OhaWebViewClientN(Context context, WebView view, WebSettings webSettings,
				int pageId) {
			super(context, view, webSettings, pageId);
		}

		public OhaWebViewClientN(Context context, WebView view, WebSettings webSettings) {
			super(context, view, webSettings);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			// The history is cleared after the superclass records the entry, so the new page
			// remains as the only entry.
			super.doUpdateVisitedHistory(view, url, isReload);

			if (mbneedClearHistory) {
				mbneedClearHistory = false;
				view.clearHistory();
			}

		}

		/**
		 * Fires 3000 ms after a finish that still had a redirect counted, unless a new redirect
		 * removes it first. It then finishes the page.
		 */
		Runnable loadBgPageTimeout = new Runnable() {
			@Override
			public void run() {
				AppLog.info("fragmentohawebctrl _timeOutLoadBgPage:"
						+ mstrPageFinishUrl);
				finishPage(mstrPageFinishUrl);
			}
		};

		/**
		 * Waits 500 ms before deciding. A count above zero is decremented, and when it drops to 0
		 * or 1 (with redirect timeouts on, and the load local or online) the 3 s timeout is
		 * re-armed. A count of zero finishes at once. For example, one redirect gives count 1,
		 * then 0 after decrementing, and finishPage runs 3 s later.
		 */
		@Override
		public void onPageFinished(WebView view, final String url) {
			AppLog.info("OhaWebViewCtrl.webViewClient.onPageFinished(" + url
					+ ") start");

			if (AppConfig.isDebug) {
				Log.i("TENS", "OhaWebViewCtrl onPageFinished: " + url);
			}

			AppLog.info("OhaWebViewCtrl.webViewClient.onPageFinished Delay("
					+ url + ") start cp0");

			_handler.postDelayed(new UrlTask(url, view) {
				@Override
				public void run() {

					AppLog.info("OhaWebViewCtrl.webViewClient.onPageFinished Delay("
							+ url + ") start, (" + pageRedirectCnt + ")");
					if (pageRedirectCnt > 0) {
						pageRedirectCnt--;

						if (AppConfig.isDebug) {
							Log.i(AppConfig.logTag,
									"OhaWebViewCtrl.webViewClient.onPageFinished onPageDelayFinished: "
											+ url + ", pageRedirectCnt--("
											+ pageRedirectCnt + ")");
						}
						if (AppConfig.checkRedirectTimeout) {
							AppLog.info("OhaWebViewCtrl.webViewClient.onPageFinished pageRedirectCnt("
									+ pageRedirectCnt
									+ ");checkNetwork("
									+ checkNetwork()
									+ ") "
									+ webViewClient.saveCache
									+ ";existInCache="
									+ webViewClient.isCached(url)
									+ ";mbIsRunByNetWork:"
									+ mbIsRunByNetWork);

							if (pageRedirectCnt == 0 || pageRedirectCnt == 1) {
								if (

								!mbIsRunByNetWork || checkNetwork()) {

									mainHandler
											.removeCallbacks(loadBgPageTimeout);
									mainHandler.postDelayed(loadBgPageTimeout,
											3000);

								}

							}
						}

					} else {

						mainHandler.removeCallbacks(loadBgPageTimeout);
						finishPage(url);

					}
				}
			}, 500);

			AppLog.info("OhaWebViewCtrl.webViewClient.onPageFinished(" + url
					+ ") end");

		}

		/**
		 * isPageFinished is set before the semaphore is released, so the woken runLoadPage sees
		 * the page as done and does not throw. The timer is cancelled and cleared first, so
		 * onDismiss does not release a second time.
		 */
		void finishPage(final String url) {
			isPageFinished = true;
			AppLog.info("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp1) , ("
					+ pageRedirectCnt + ")");
			if (AppConfig.isDebug) {
				webViewClient.getCacheStats();
			}
			AppLog.info("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp2) , ("
					+ pageRedirectCnt + ")");

			if (netFlowTimer != null) {
				netFlowTimer.cancel();
				netFlowTimer.purge();
				netFlowTimer = null;
			}

			AppLog.info("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp3) , ("
					+ pageRedirectCnt + ")");
			_semaphore.release();
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			progressBarCtrl.dismiss();

			AppLog.info("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp4) , ("
					+ pageRedirectCnt + ")");
			listener_onWebControl.onWebFinish(url);

			AppLog.info("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp5) , ("
					+ pageRedirectCnt + ")");
			webLoadListener.onStatus(url);

			if (bEnableAcceptCookieSwitch) {
				mcookieManager.setAcceptCookie(true);

			}

		}

		/**
		 * Passes every error to the loading listener and the status listener. Neither one ends the
		 * wait.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (AppConfig.isDebug) {
				Log.i(AppConfig.logTag, "OhaWebViewCtrl.onReceivedError (" + errorCode
						+ "):" + "description=" + description + ";failingUrl="
						+ failingUrl);
			}

			listener_UrlLoading.onReceivedError2(view, errorCode, description,
					failingUrl);

			webLoadListener.onProgress(failingUrl, errorCode, description);

		}

		@Override
		public void onPageStarted(WebView view, String strUrl,
				android.graphics.Bitmap favicon) {
			AppLog.info("OhaWebViewCtrl.webViewClient.onPageStarted(" + strUrl
					+ ") start");
			if (AppConfig.isDebug) {
				Log.i(AppConfig.logTag, "OhaWebViewCtrl.onPageStarted:" + strUrl
						+ ":" + "isPageStart=" + isPageStart);
			}

			// Only the first start after a new request resets the counters. Later starts from
			// redirects leave the count as it is.
			if (isPageStart) {
				pageRedirectCnt = 0;
				isPageFinished = false;
				isPageStart = false;
			}

			listener_onWebControl.onPageStarted2(strUrl);
			AppLog.info("OhaWebViewCtrl.webViewClient.onPageStarted(" + strUrl
					+ ") end");

		}

		// a redirect is counted only when the url names a file
		boolean needsRedirectCount(String url) {

			boolean bNeedRedirectCnt = false;

			{

				URL urlObj = null;
				String strFileName = "";

				try {
					if ((pageRedirectCnt == 0)
							&& ((CurrentUrl + "/").equals(url))) {
						if (AppConfig.isDebug) {
							Log.i(AppConfig.logTag,
									"OhaWebViewCtrl.webViewClient CheckIsNeedAddRedirectCnt return false");
						}
						return false;

					}

					urlObj = new URL(url);
					strFileName = urlObj.getFile();
					if (AppConfig.isDebug) {
						Log.i(AppConfig.logTag, "OhaWebViewCtrl.webViewClient: _strUrl"
								+ url + ", strFileName (" + strFileName + ")");
						Log.i(AppConfig.logTag, "OhaWebViewCtrl.webViewClient: _strUrl"
								+ url + ", _urlObj.getPath() ("
								+ urlObj.getPath() + ")");
					}

				} catch (MalformedURLException e1) {
					e1.printStackTrace();
					AppLog.warn("OhaConfig conductor Exception, " + "message="
							+ e1.getMessage());
					return false;
				}

				int nInt = strFileName.indexOf(".");

				if (nInt != -1) {
					bNeedRedirectCnt = true;
				}

			}
			return bNeedRedirectCnt;

		}

		/**
		 * Returns false only when the WebView should load the url itself. That happens for a local
		 * url, or any url before the page has finished. Loopback, app schemes, AppGen page
		 * switches and external urls are handled here and return true.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {

			if (AppConfig.isDebug) {
				Log.i(AppConfig.logTag,
						"OhaWebViewCtrl.shouldOverrideUrlLoading("
								+ pageRedirectCnt + "):" + strUrl);
			}

			// echo test: append a timestamp parameter
			if (AppConfig.isEchoTest) {
				if ((strUrl.indexOf("http") == 0)
						&& (strUrl.indexOf(AppConfig.ECHO_EXCLUDE) == -1)
						&& (strUrl.indexOf(AppConfig.ECHO_EXCLUDE_ALT) == -1)) {
					if ((strUrl.indexOf("?") > 0) && (strUrl.indexOf("=") > 0)) {
						strUrl = strUrl + "&";
					}
					strUrl += (AppConfig.ECHO_PARAM + System
							.currentTimeMillis());
					if (AppConfig.isDebug) {
						Log.i(AppConfig.logTag,
								"OhaWebViewCtrl.shouldOverrideUrlLoading cp2("
										+ pageRedirectCnt + "):" + strUrl);
					}
				}
			}

			// AppGen page control
			if (AppConfig.controlByAppGen
					&& (pageId == AppConfig.appGenPageId)
					&& ((Home) context).switchUrlPage("", "",
							strUrl)) {

				// The AppGen page switcher accepted this url, so the WebView does not load it.
				if (AppConfig.isDebug) {
					Log.e(AppConfig.logTag,
							"OhaWebViewCtrl.shouldOverrideUrlLoading(AppGen_IsControlByAppGen return):"
									+ strUrl);
				}
				return true;
			}

			Thread backThread;
			if (strUrl.startsWith("oha://loopback_")) {

				class WebViewRunnable implements Runnable {

					protected String _strUrl;

					public WebViewRunnable(String strUrl) {
						_strUrl = strUrl;
					}

					@Override
					public void run() {

						// runJavaCmd refuses the main thread, so the loopback reply is sent from
						// the thread started below.
						String strParts[] = _strUrl.split("_");

						try {
							runJavaCmd("OHA_TEST", new String[] { "D"
									+ JSONObject.quote(strParts[1]) });
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}
				backThread = new Thread(new WebViewRunnable(strUrl));
			} else
			{
				boolean _isLocalUrl = true;
				String _strParaRemoveRedirect = strUrl;
				int _index = strUrl.indexOf("?");
				if (_index > 0) {
					// rebuild the query without OHA_Local and echo parameters
					_strParaRemoveRedirect = strUrl.substring(0, _index);
					String _strOperation = strUrl.substring(_index + 1);
					String[] orgParas = _strOperation.split("&");

					for (int i = 0, nOffset = 0; i < orgParas.length; i++) {
						String[] _strName = orgParas[i].split("=");

						if ((_strName.length > 0)
								&& (_strName[0].trim()
										.compareTo("OHA_Local") == 0)) {
							if ((_strName.length > 1)
									&& (_strName[1].trim()
											.compareToIgnoreCase("false") == 0)) {
								_isLocalUrl = false;
							}
							continue;

						}

						if (orgParas[i].indexOf(AppConfig.ECHO_PARAM) == 0) {
							continue;
						}
						if (nOffset == 0) {
							_strParaRemoveRedirect = _strParaRemoveRedirect
									+ "?" + orgParas[i];

						} else if (i != (orgParas.length)) {
							_strParaRemoveRedirect = _strParaRemoveRedirect
									+ "&" + orgParas[i];

						}
						nOffset++;

					}

				}

				// mailto urls, and anything that is neither http nor an Android asset, are treated
				// as external whatever OHA_Local says.
				if ((strUrl.indexOf("mailto:") == 0)
						|| ((strUrl.indexOf("http") != 0)
								&& (strUrl.indexOf("file:///android_asse") != 0))) {
					AppLog.info("OhaWebViewCtrl.shouldOverrideUrlLoading _isLocalUrl =false;isPageFinished="
							+ isPageFinished);
					_isLocalUrl = false;
				}

				// App-scheme urls can record the command time. They then fall through to the
				// thread below, which passes them to onJsCommand.
				if (strUrl.startsWith("omass://")
						|| strUrl.startsWith("oha://")
						|| strUrl.startsWith("ohadm://")
						|| strUrl.startsWith("ohaN://")) {

					if (OhaOptions.isRecordCmdTime) {
						OhaOptions.cmdTime = String
								.valueOf(new Date().getTime());
					}

				} else if ((!_isLocalUrl) && isPageFinished) {
					// External urls that arrive after the page has finished are handled here.
					// mailto and http urls go to onMailto, assets are ignored, and other schemes
					// are opened as intents.
					AppLog.info("OhaWebViewCtrl.shouldOverrideUrlLoading cp0;"
							+ isPageFinished);

					if (strUrl.startsWith("mailto:")
							|| strUrl.startsWith("http")) {

						if (AppConfig.isDebug) {
							mainHandler
									.post(new OhaTaskBase(strUrl) {
										public void run() {
											Toast.makeText(
													context,
													"mail to : "
															+ firstText,
													Toast.LENGTH_LONG).show();
										}
									});
						}

						{
							listener_onWebControl
									.onError(
											"Web_EVEN",
											"OhaWebViewCtrl.shouldOverrideUrlLoading mailto URL="
													+ strUrl, true);
						}

						listener_onWebControl.onMailto(_strParaRemoveRedirect);

					} else if (strUrl.startsWith("file:///android_asset")) {

					} else {
						// other schemes are handed to the system

						if (AppConfig.isDebug) {
							mainHandler
									.post(new OhaTaskBase(strUrl) {
										public void run() {
											Toast.makeText(
													context,
													"scheme url : "
															+ firstText,
													Toast.LENGTH_LONG).show();
										}
									});
						}

						{
							listener_onWebControl
									.onError(
											"Web_EVEN",
											"OhaWebViewCtrl.shouldOverrideUrlLoading scheme URL="
													+ strUrl, true);
						}

						AppLog.info("shouldOverrideUrlLoading scheme-->"
								+ strUrl);

						try {
							// Component and selector are cleared, so the activity is chosen from
							// the intent's own data and action. Parse or start failures are
							// printed and ignored.
							Intent intent = Intent.parseUri(strUrl, 0);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							if (Build.VERSION.SDK_INT >= 15) {
								intent.setSelector(null);
							}
							context.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					return true;
				} else {

					// A local url, or an external one before the page has finished, counts as a
					// redirect when it names a file. Counting one cancels any pending timeout so
					// the page does not finish early.
					AppLog.info("OhaWebViewCtrl.webViewClient.shouldOverrideUrlLoading cp1;"
							+ isPageFinished + ";pageRedirectCnt=" + pageRedirectCnt);
					if (needsRedirectCount(strUrl)) {
						pageRedirectCnt++;
						if (AppConfig.isDebug) {
							Log.i(AppConfig.logTag,
									"OhaWebViewCtrl.webViewClient.shouldOverrideUrlLoading: "
											+ strUrl
											+ ", pageRedirectCnt++("
											+ pageRedirectCnt + ")");

						}
						mainHandler.removeCallbacks(loadBgPageTimeout);

					} else if (AppConfig.isDebug) {
						Log.i(AppConfig.logTag,
								"OhaWebViewCtrl.webViewClient.shouldOverrideUrlLoading: "
										+ strUrl
										+ ", pageRedirectCnt++(is not have file name)"
										+ pageRedirectCnt);
					}
					return false;

				}

				// Sends the scheme url to onJsCommand on a worker thread. The returned value is
				// discarded.
				class WebViewRunnable implements Runnable {
					protected String _strUrl;

					public WebViewRunnable(String strUrl) {
						_strUrl = strUrl;
					}

					@Override
					public void run() {
						AppLog.info("OhaWebViewCtrl.OhaWebViewClientN.shouldOverridUrlLoading.WebViewRunnable.run, pageId="
								+ pageId);

						listener_onWebControl.onJsCommand(pageId, "", "",
								_strUrl);

					}

				}
				if (AppConfig.isDebug) {
					Log.i(AppConfig.logTag,
							"oha webview ctrl :listener_onWebControl (" + strUrl
									+ "), " + "MainThread="
									+ (Looper.myLooper() == Looper
											.getMainLooper()));
				}

				backThread = new Thread(new WebViewRunnable(strUrl));
			}

			// The url has been handed to the worker thread, so returning true stops the WebView
			// from loading it.
			backThread.start();
			return true;

		}

	}

}
