package com.syvimex.OHA.WebCtrl;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.usermanual.HomeListScrollWebView;
import java.util.concurrent.Semaphore;

/**
 * Holds the main, background and local web views for one page and routes page commands to their
 * controllers.
 */
public class FragmentOhaWebCtrl extends android.support.v4.app.e implements
        SwipeRefreshLayout.j {
	Context context;
	private Handler handler = null;
	public String pageKey = null;
	public String softUrl = null;
	public String configUrl = null;
	public String mstrSubDevSoftUrl = null;
	public boolean enabled = true;
	public boolean bgEnabled = true;
	public int pageId2 = -1;
	private Object bgSyncLock = new Object();
	boolean isUiReady = false;
	Object captureLock = new Object();
	Object subLoadSync = new Object();
	Object subUiSync = new Object();
	Object commandLock = new Object();
	Thread bgThread = null;
	int progress = 0;
	public HomeListScrollWebView mainWebView = null;
	private HomeListScrollWebView bgWebView = null;
	private ScrollWebView localWebView = null;
	String pendingUrl = "";
	OhaWebViewCtrl webViewCtrl = null;
	OhaWebViewCtrl bgWebCtrl = null;
	int loadCount = 0;
	String lastUrl = "";
	AudioHelper audioHelper = null;
	boolean active = true;
	private Semaphore mohaLoadSemaphore = null;
	private Semaphore mohaLoadCtrlWebViewSemaphore = null;
	boolean bgLoaded = false;
	Thread bgLoadThread = null;
	String pendingUrl2 = "";
	boolean destroyed2 = false;
	boolean cancelled = false;
	Thread subLoadThread = null;
	private AlertDialog alertDialog = null;


	/**
	 * Runnable that carries its inputs in fields so posted tasks need no captured locals. Argument
	 * order picks the field: (boolean) and (String, boolean) set silent, (boolean, String) sets
	 * flagged. Fields no constructor sets keep index -1, false and null.
	 */
	public abstract class BackgroundLoadTask implements Runnable {
		protected int index = -1;
		protected boolean flagged = false;
		protected String url = null;
		protected boolean silent = false;

		public BackgroundLoadTask(int index) {
			this.index = index;
		}

		public BackgroundLoadTask(String _url) {
			url = _url;
		};

		public BackgroundLoadTask(boolean _flaged) {
			silent = _flaged;
		};

		public BackgroundLoadTask(boolean _flaged, String _url) {
			url = _url;
			flagged = _flaged;
		};

		public BackgroundLoadTask(String _url, boolean _flaged) {
			url = _url;
			silent = _flaged;
		};

	};

	/**
	 * Joins rul and lastPathSegment, but when containsTestUrl accepts lastPathSegment it is used
	 * alone. The load itself runs on the handler's thread.
	 */
	public void loadUrlOnMain(final String rul, final String lastPathSegment) {
		String lstrTmp =   rul + lastPathSegment;
		if (containsTestUrl(lastPathSegment)) {
			lstrTmp = lastPathSegment;
		}
		handler.post(new BackgroundLoadTask(lstrTmp) {
			@Override
			public void run() {

				if (containsTestUrl(url)) { // test URLs are loaded over the network with their http/https scheme
					String lstrTemp = url.replace("oha_test:", "http:");
					lstrTemp = lstrTemp.replace("ohas_test:", "https:");
					// Appended only when "/default.html" appears nowhere in the URL, so a URL that
					// already names it is left as is.
					if (lstrTemp.indexOf("/default.html") == -1) {
						lstrTemp += "/default.html";
					}
					url = lstrTemp;

					// The network load and the 3 s pause run on their own thread, so the handler's
					// thread is not held. The refresh follows the pause even if the load threw.
					Thread lThread = new Thread(new BackgroundLoadTask(url) {
						@Override
						public void run() {
							try {
								webViewCtrl.ResetPageFinished();
								cancelled = false;
								webViewCtrl.runUrlLoadNetwork(url);

							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							try {
								((Home) context).homeManager.refresh();

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					lThread.start();

					((Home) context).applyTestMode(null);
					return;
				}

				bgWebView.loadUrl(url);

			}
		});
	}

	/**
	 * Synchronized, so commands for one fragment are handled one at a time. Throws when called on
	 * the main looper. Commands starting with "!" are URLs for the background view; all others go
	 * to the controllers.
	 */
	public synchronized void runJavaCmd2(String _cmd, String[] paraBuffer)
			throws Exception {
		if (Looper
				.myLooper() == Looper
				.getMainLooper()) {

			throw new Exception(
					"Error!! FragmentOhaWebCtrl.runJavaCmd() can't be run in main thread, _cmd="
							+ _cmd);

		}
		if (AppConfig.verboseLogging)
			Log.i("TENS", "FragmentOhaWebCtrl.runJavaCmd:runJavaCmd(" + _cmd
					+ ")");
		if (_cmd.startsWith("!")) {
			// "!!" loads with the default cache mode, "!" prefers the cache
			boolean lbMemoryCacheEnabled = true;

			// "!!" must be tested first because every "!!" command also starts with "!". Example:
			// "!!a.html" loads "a.html" with LOAD_DEFAULT, "!a.html" with LOAD_CACHE_ELSE_NETWORK.
			if (_cmd.startsWith("!!")) {
				_cmd = _cmd.substring(2);
			} else {
				lbMemoryCacheEnabled = false;
				_cmd = _cmd.substring(1);
			}
			pendingUrl2 = _cmd;
			final String lcmd = _cmd;

			handler.postDelayed(new BackgroundLoadTask(
					lbMemoryCacheEnabled, lcmd) {
				@Override
				public void run() {
					if (AppConfig.verboseLogging)
						Log.i("TENS",
								"FragmentOhaWebCtrl.runJavaCmd:" + flagged
										+ ";bgWebView.loadUrl(" + url + ")");

					if (webViewCtrl != null) {
						bgWebView.getSettings().setCacheMode(
								flagged ? WebSettings.LOAD_DEFAULT
										: WebSettings.LOAD_CACHE_ELSE_NETWORK);
						bgSyncLock = new Object();
						if (bgWebView != null) {

							bgWebView.clearCache(false);

							// While a sub device URL is set the background load is skipped, but
							// the cache mode and cache clearing above have already been applied.
							if (mstrSubDevSoftUrl != null) {
								if (AppConfig.verboseLogging)
									Log.i(AppConfig.logTag,
											"fragmentOhaWebCtrl.runBgApiUrl return mstrSubDevSoftUrl!=null");
								return;
							}
							runBgApiUrl("", url, false, false);

							try {
								if (AppConfig.localPageEnabled && AppConfig.localPageAllowed) {
									// The local page is shown only when this page is inactive or
									// has no background for pageId2.
									if (!(active && hasPageBackground(context, pageId2))) {
										String path = AppConfig.localPageUrl.replace(
												"file:///android_asset/", "");
										if (PopupUtil.assetExists(context, path)) {
											// show the bundled local page instead of the background page
											handler.post(new Runnable() {
												@Override
												public void run() {
													localWebView.clearCache(true);
													localWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
													String laloUrl = localWebView.getUrl();
													// Skips the reload when the local view already shows
													// the local page.
													if (laloUrl == null || ! laloUrl.equals(AppConfig.localPageUrl)) {
														localWebView.setVisibility(View.VISIBLE);
														localWebView.loadUrl(AppConfig.localPageUrl);
														bgWebView.setVisibility(View.INVISIBLE);
													}

												}
											});

										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				}
			}, 0);
		} else {

			// Pages whose key starts with "&" never take the OHA_DevReady wait path and forward it
			// like any other command.
			final boolean lbIsThisPageAlif = pageKey.startsWith("&");
			OhaWebViewCtrl temp_WebViewController =null;
			if (!lbIsThisPageAlif && _cmd.compareTo("OHA_DevReady") == 0 && !cancelled) {

				if (AppConfig.verboseLogging)
					Log.i(E(), " sent OHA_DevReady isPageFinished="
							+ webViewCtrl.isPageFinished() + ";mnProgress=" + progress + ";mbIsAlreadySentDevReady=" + cancelled);
				// Forwarded at once only after a ready was already sent, the page finished and
				// progress reached 100; otherwise a waiter thread sends it.
				if (webViewCtrl.isPageFinished()
						&& cancelled && progress == 100) {
					if (AppConfig.verboseLogging)
						Log.i(E(), " sent OHA_DevReady isPageFinished="
								+ webViewCtrl.isPageFinished() + ";mnProgress="
								+ progress + ";mbIsAlreadySentDevReady="
								+ cancelled);
					if (webViewCtrl != null) {
						temp_WebViewController = webViewCtrl ;
						temp_WebViewController.runJavaCmd(_cmd, paraBuffer);
					}
				} else {
					// start a thread that waits for the webview to finish loading
					if (bgThread != null && bgThread.isAlive()) {
						bgThread.interrupt();
					}
					// Polls up to 200 × 150 ms = 30 s for progress to reach 100, then sends the
					// ready even if it never did.
					final Runnable r = new Runnable() {
						@Override
						public void run() {

							int nCount = 0;
							while (progress < 100 && nCount < 200) {
								try {
									Thread.sleep(150);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (AppConfig.verboseLogging)
									Log.e(E(),
											" sent OHA_DevReady nCount="
													+ nCount + ";mnProgress="
													+ progress + ";url=" + softUrl);
								nCount++;
							}
							if (AppConfig.verboseLogging)
								Log.e(E(),
										" sent OHA_DevReady cp3 isPageFinished="
												+ webViewCtrl.isPageFinished()
												+ ";mnProgress="
												+ progress + ";url=" + softUrl);
							cancelled = true;
							if (AppConfig.verboseLogging)
								Log.i(E(), "SetDevReady start mbIsAlreadySentDevReady="
										+ cancelled);
							triggerDevReady();
						}
					};
					bgThread = new Thread(r);
					bgThread.start();

				}
			} else {
				if (mainWebView != null
						&& mainWebView.getVisibility() == View.INVISIBLE) {
					if (AppConfig.verboseLogging)
						Log.i(OhaOptions.logTag,
								"FragmentOhaWebCtrl.runJavaCmd  return View.INVISIBLE:");
				} else if (webViewCtrl != null) {
					if (AppConfig.verboseLogging)
						Log.i(OhaOptions.logTag,
								"FragmentOhaWebCtrl.runJavaCmd  _WebViewController.runJavaCmd start");

					temp_WebViewController = webViewCtrl ;
					temp_WebViewController.runJavaCmd(_cmd, paraBuffer);
				}
			}
			// The background controller gets the command only while its view is visible and
			// loaded. OHA_UiNew with the background disabled reloads the whole page instead.
			if (bgWebCtrl!= null && bgWebView.getVisibility() == View.VISIBLE && bgLoaded) {
				if (_cmd.indexOf("OHA_UiNew") == 0 && !bgEnabled && bgLoaded) {
					AppLog.error("BgWebView do not need support OHA_UiNew");
					((Home) context).homeManager.reloadPage(pageKey, configUrl, softUrl);
				}else{
					if (AppConfig.verboseLogging)
						Log.i(OhaOptions.logTag,
								"FragmentOhaWebCtrl.runJavaCmd  _WebViewController_bg.runJavaCmd start");

					bgWebCtrl.runJavaCmd(_cmd, paraBuffer);
				}

			}
			// Ready and off both switch the UI web view on the handler's thread; silent carries
			// true for ready and false for off.
			if (_cmd.compareTo("OHA_DevReady") == 0) {
				if (webViewCtrl.isPageFinished()) {
					if (AppConfig.verboseLogging)
						Log.e(E(), " sent OHA_DevReady cp 2 isPageFinished="
								+ webViewCtrl.isPageFinished() + ";mnProgress="
								+ progress);
				}

				handler.post(new BackgroundLoadTask(true) {
					@Override
					public void run() {
						setUiWebview(silent);
					}
				});

			} else if (_cmd.compareTo("OHA_DevOff") == 0) {
				isUiReady = false;

				if (bgThread != null && bgThread.isAlive()) {
					bgThread.interrupt();
				}
				handler.post(new BackgroundLoadTask(false) {
					@Override
					public void run() {
						setUiWebview(silent);
					}
				});
				if (AppConfig.audioHelperEnabled || AppConfig.audioHelperFallback) {
					audioHelper.onDestroy();
				}
			} else if (_cmd.compareTo("OHA_Lock") == 0) {
				// Lock and unlock only toggle destroyed2.
				destroyed2 = true;
			} else if (_cmd.compareTo("OHA_Unlock") == 0) {
				destroyed2 = false;
			}

		}
	}

	/**
	 * On the main looper the stops run inline, and only when silent; isUiReady is not set on that
	 * path. On other threads each stop is posted and the caller waits for it.
	 */
	public void runSubDevUrlLoadLocal(String softUrl, final String subDevSoftUrl, final String stopUrl, final boolean silent) throws InterruptedException {
		AppLog
				.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal, isUiReady="
						+ isUiReady);
		if (Looper
				.myLooper() == Looper
				.getMainLooper()) {
			if (silent) {
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,onStopLoading mainlooper");
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController.onStopLoading() cp1");
				webViewCtrl.onStopLoading(stopUrl);
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController.onStopLoading() cp1");
				restoreLayoutMargins();
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg.onStopLoading() cp1");
				bgWebCtrl.onStopLoading(getStartUrl());
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg.onStopLoading() cp2");
			}
		} else {
			AppLog.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,onStopLoading");

			// The lock is held while posting, so the posted task cannot notify before wait
			// releases the lock and the signal is not lost. Each wait is capped at 500 ms, so both
			// stops take about 1 s at most.
			synchronized (subUiSync) {
				handler.post(new BackgroundLoadTask(stopUrl) {
					@Override
					public void run() {

						AppLog
								.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,onStopLoading cp2");

						webViewCtrl.onStopLoading(url);

						synchronized (subUiSync) {
							AppLog
									.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subUiSync.notify cp2");
							subUiSync.notify();
							AppLog
									.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subUiSync.notify cp3");
						}
					};

				});
				handler.postDelayed(subUiTimeoutRunnable, 500);
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal, wait cp0");
				subUiSync.wait(500);
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal, wait cp1");

				handler.removeCallbacks(subUiTimeoutRunnable);

				isUiReady = true;
				restoreLayoutMargins();
				handler.post(new BackgroundLoadTask(getStartUrl()) {
					@Override
					public void run() {

						AppLog
								.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg.onStopLoading() cp1");
						bgWebCtrl.onStopLoading(url);
						synchronized (subUiSync) {
							AppLog
									.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg subUiSync.notify cp4");
							subUiSync.notify();
							AppLog
									.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg subUiSync.notify cp5");
						}

					}
				});
				handler.postDelayed(subUiTimeoutRunnable, 500);

				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController_bg wait cp2");
				subUiSync.wait(500);
				AppLog
						.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController_bg wait cp3");

				handler.removeCallbacks(subUiTimeoutRunnable);
			}
		}

		if (loadTimeoutRunnable != null) {
			handler.removeCallbacks(loadTimeoutRunnable);
		}
		if (loadCtrlTimeoutRunnable != null) {
			handler.removeCallbacks(loadCtrlTimeoutRunnable);
		}

		// Frees any thread blocked on an earlier load before the new sub load starts; the sub load
		// thread releases them again when it finishes.
		if (mohaLoadSemaphore != null) {
			if (AppConfig.verboseLogging) {
				Log.i(AppConfig.logTag,
						"FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub cpxx load mohaLoadSemaphore.release()");
			}
			mohaLoadSemaphore.release();
		}
		if (mohaLoadCtrlWebViewSemaphore != null) {
			if (AppConfig.verboseLogging)
				Log.i(AppConfig.logTag,
						"FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub cpxx load mohaLoadCtrlWebViewSemaphore.release()");

			mohaLoadCtrlWebViewSemaphore.release();
		}

		// Keeps a single sub load thread by interrupting the previous one first.
		if (subLoadThread != null && subLoadThread.isAlive()) {
			subLoadThread.interrupt();
		}
		subLoadThread = new Thread(new BackgroundLoadTask(stopUrl, silent) {
			@Override
			public void run() {
				try {
					// Serialises the local load and ready signal across sub load threads.
					synchronized (subLoadSync) {
						if (AppConfig.verboseLogging) {
							Log.i(AppConfig.logTag,
									"FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub cpxxx load mohaLoadSemaphore.release()");
						}

						try {
							webViewCtrl.ResetPageFinished();
							runUrlLoadLocalFull(url, false, true);


							synchronized (captureLock) {
								handler.postDelayed(subDevPlugTimeoutRunnable,
										1000);
								AppLog
										.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController subDevPlugLoadPage wait begin cp2");
								// Waits up to 1 s for the capture signal. On an exception
								// captureLock is notified so another waiter is not left hanging.
								captureLock.wait(1000);
								AppLog
										.debug("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController subDevPlugLoadPage wait end cp3");
								handler.removeCallbacks(subUiTimeoutRunnable);
							}
						} catch (Exception e) {
							e.printStackTrace();
							synchronized (captureLock) {
								AppLog
										.error("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subDevPlugLoadPage.notify cp2 Exception"
												+ e.toString());
								captureLock.notify();
							}
						}
						// The ready signal is sent only for non-silent loads.
						if (silent == false) {
							sendDevReady(silent);
						}
					}
					if (bgLoadThread != null && bgLoadThread.isAlive()) {
						bgLoadThread.interrupt();
					}
					if (loadTimeoutRunnable != null) {
						handler.removeCallbacks(loadTimeoutRunnable);
					}
					if (mohaLoadSemaphore != null) {
						if (AppConfig.verboseLogging) {
							Log.i(AppConfig.logTag,
									"FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub load mohaLoadSemaphore.release()");
						}

						mohaLoadSemaphore.release();
					}


					if (loadCtrlTimeoutRunnable != null) {
						handler.removeCallbacks(loadCtrlTimeoutRunnable);
					}
					if (mohaLoadCtrlWebViewSemaphore != null) {
						if (AppConfig.verboseLogging)
							Log.i(AppConfig.logTag,
									"FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub load mohaLoadCtrlWebViewSemaphore.release()");

						mohaLoadCtrlWebViewSemaphore.release();
					}

					// After the sub load the background view reloads: the resolved sub device URL
					// when silent, the start URL otherwise.
					String lstrStartUrl = silent ? resolveUrl(mstrSubDevSoftUrl)
							: getStartUrl();
					boolean silent1 = false;
					runBgApiUrl("", lstrStartUrl, silent1, true);

				} catch (Exception e) {
					e.printStackTrace();
					synchronized (commandLock) {
						AppLog
								.error("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subUiDoneSync.notify cp2 Exception"
										+ e.toString());
						commandLock.notify();
					}
				}
			}
		});
		subLoadThread.start();

	}
}
