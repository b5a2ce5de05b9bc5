/*
 * Queues page records and loads them one at a time on a single background thread, using an
 * off-screen WebView whose calls are posted to the main looper. addPage drops duplicates, probes
 * for a sibling UI.zip and starts the loader thread when none is running. The loader fetches the
 * entry's sibling config.js, posts either a zip download or a page load, then blocks on syncLock
 * until the client's load-state listener sets loadDone. On success it unpacks the downloaded zip
 * beside itself or reports through WebCallback, and on failure or when there is nothing to load it
 * calls onClose.
 */
package com.syvimex.OHA.WebCtrl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.LanguageManager;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 后台下载帮助工具类
 */
public class PageLoader {
	private Timer timer;

	private Long isItOrlee;
	Context context = null;
	/**
	 * Guarded by its own monitor, since addPage and the loader thread both touch it; the loader
	 * always takes the last element, so the newest entry is served first.
	 */
	private ArrayList<PageEntry> waitQueue = new ArrayList<PageEntry>();
	OhaWebViewClient pageClient = null;
	private WebView webView = null;
	/**
	 * Zero-length array used only as a monitor: loadDone is set and waited on under it so the
	 * listener's notify cannot be lost between the check and the wait.
	 */
	private byte[] syncLock = new byte[0];
	private WebSettings webSettings = null;
	private Handler handler;
	private Thread loadThread = null;

	/**
	 * Written by the load-state listener and read by the loader after its wait; true only when the
	 * background download has reported success.
	 */
	boolean pageFinished = false;
	private boolean pageError = false;
	private boolean loadDone = false;
	private static int bufferSize = 128;

	/**************************************************************************************************
	 * 构造方法
	 **************************************************************************************************/
	public PageLoader(Context context) {
		this.context = context;
		// Bound to the main looper because WebView calls and Toasts must run there, while the
		// loader works on its own thread.
		handler = new Handler(Looper.getMainLooper());
		initWebView();
	}

	/**************************************************************************************************
	 * 初始化WebView
	 **************************************************************************************************/
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = new WebView(context);
		webSettings = webView.getSettings();

		// Settings...
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(true);
		webSettings.setSupportZoom(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		String tmpUserAgent = webSettings.getUserAgentString();
		String tmpCountryCode = LanguageManager.getCountryCode(context);
		String tmpLangTag = LanguageManager.getLocaleTag(context);
		// Version 0 replaces the whole user agent with the country code, version 1 appends tags to
		// the stock one, and any other version keeps the stock string.
		switch (OhaCtrl.OhaApiVersion) {
		case 0:
			webSettings.setUserAgentString(tmpCountryCode);
			break;
		case 1:
			tmpUserAgent += ";oLangN:" + tmpLangTag;
			tmpUserAgent += ";oLang:" + tmpCountryCode;
			// "%2d" pads to width two, so version 1 yields ";oVer: 1".
			tmpUserAgent += ";oVer:" + String.format("%2d", OhaCtrl.OhaApiVersion);
			webSettings.setUserAgentString(tmpUserAgent);
			break;
		default:
			break;
		}
		

		pageClient = new PageWebViewClient(PageLoader.this, context, webView, webSettings);
		pageClient.setLoadStateListener(new LoadStateListener() {

			@Override
			public void onLoadCancelled() {
				// Cancel and stop only clear the flag and do not notify, so a waiting loader is
				// released solely by the two callbacks below.
				pageFinished = false;
			}

			@Override
			public void onLoadStopped(boolean downloadOK) {
				pageFinished = false;
			}

			@Override
			public void onBgDownloadDone() {
				// pageFinished is set before the notify so the loader sees success once it wakes.
				pageFinished = true;
				AppLog.info("webViewClient.DownloadOK:isPageFinished=true _syncObj.notify");
				synchronized (syncLock) {
					loadDone = true;
					syncLock.notify();
				}
			}

			@Override
			public void onDownloadFailed() {
				pageFinished = false;
				// pageError is kept for logging; the loader decides by pageFinished, which stays
				// false here, leading to onClose.
				pageError = true;
				AppLog.info("webViewClient.DownloadOK:isPageFinished=false " + " _syncObj.notify ;isPageError=" + pageError);
				synchronized (syncLock) {
					loadDone = true;
					syncLock.notify();
				}
			}
		});
		// Background mode makes the client report through the listener above rather than display
		// the page.
		pageClient.setLoadingMode(OhaWebViewClient.LOAD_MODE_BG);

		webView.setWebViewClient(pageClient);
		webView.setWebChromeClient(chromeClient);
		CookieManager.getInstance();
		AppLog.info("OhaLoadPageBg.initWebView end");
	}

	@SuppressWarnings("resource")
	public void unzip(File zipFile) throws IOException {
		byte data[] = new byte[bufferSize];
		AppLog.info("OhaLoadPageBg.Unzip(" + zipFile.getAbsolutePath() + ") start");
		ZipInputStream zis;
		try {
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), bufferSize));
			try {
				// 解压目标目录，条目不得写到其外
				String targetDir = new File(zipFile.getParent() + "/").getCanonicalPath() + File.separator;
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					// Skipped because config.js is fetched separately by the loader before each
					// load.
					if (entry.getName().compareTo("config.js") == 0) {
						// 略过config.js文件
						AppLog.info("OhaLoadPageBg.Unzip, ignore file config.js");
						continue;
					}
					String outPut = zipFile.getParent() + "/" + entry.getName();
					File file = new File(outPut);
					// Entries whose resolved path leaves the target directory, such as "../x", are
					// skipped rather than written.
					if (!file.getCanonicalPath().startsWith(targetDir)) {
						continue;
					}
					if (entry.isDirectory()) {
						if (!file.isDirectory()) {
							file.mkdirs();
						}
						continue;
					}
					File parent = file.getParentFile();
					if (parent != null && (!parent.isDirectory())) {
						parent.mkdirs();
					}
					// Existing files are overwritten, not appended to.
					FileOutputStream fos = new FileOutputStream(file, false);
					BufferedOutputStream bos = new BufferedOutputStream(fos, bufferSize);
					try {
						int count;
						while ((count = zis.read(data, 0, bufferSize)) != -1) {
							bos.write(data, 0, count);
						}
						// The entry is closed only after a full read; the finally still flushes
						// and closes the output if reading throws.
						zis.closeEntry();
					} finally {
						bos.flush();
						bos.close();
					}
				}
			} finally {
				zis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private WebChromeClient chromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Updated on every progress tick with the current time.
			isItOrlee = System.currentTimeMillis();

		}
	};

	/**
	 * Must be called off the main thread: checkFileExist throws there, the exception is swallowed,
	 * and the zip is then treated as absent.
	 */
	public void addPage(String pageId, ItemRecord holder) {
		AppLog.info("OhaLoadPageBg.addPage start");
		if (AppConfig.verboseLogging) {
			handler.post(new OhaTaskBase(pageId, holder.note) {
				@Override
				public void run() {
					Toast.makeText(context, "OhaLoadPageBg(" + firstText + ": " + secondText + ")", Toast.LENGTH_LONG).show();
				}
			});
		}

		// A checksum starting with "&" plus enabled marks a controller page; the loader uses the
		// same test to choose the zip branch.
		boolean isControllerView = holder.checksum.startsWith("&");
		isControllerView = isControllerView && holder.enabled;
		// 是否已经在
		AppLog.info("OhaLoadPageBg.addPage waitQueue size" + waitQueue.size());
		synchronized (waitQueue) {
			// Only one controller page may be queued at a time; other pages are duplicates when
			// both url and checksum match.
			for (int i = 0; i < waitQueue.size(); i++) {
				ItemRecord tmpHolder = waitQueue.get(i).entry;
				if (isControllerView) {
					if (tmpHolder.checksum.startsWith("&")) {
						return;
					}
				} else {
					if (tmpHolder.url.compareTo(holder.url) == 0 && tmpHolder.checksum.compareTo(holder.checksum) == 0) {
						return;
					}
				}
			}
		}

		boolean isZipExist = false;
		String configUrl = holder.path;
		AppLog.info("OhaLoadPageBg.addPage ConfigUrl=" + configUrl);
		String zipUrl;
		zipUrl = configUrl.substring(0, configUrl.lastIndexOf("/") + 1);
		zipUrl += "UI.zip";
		AppLog.info("OhaLoadPageBg.addPage, zipUrl=" + zipUrl);
		try {
			isZipExist = checkFileExist(zipUrl);
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.debug("checkFileExist, zipURL=" + zipUrl + " exception, message=" + e.getMessage());
		}

		AppLog.info("OhaLoadPageBg.addPage, isZipExist=" + isZipExist);
		if (isZipExist) {
			// The zip URL is stored in summary, which the loader later uses as the load URL and as
			// the source of the local zip path.
			holder.summary = zipUrl;
		}

		synchronized (waitQueue) {
			waitQueue.add(new PageEntry(pageId, holder));
			// Checked under the same lock that finishIfEmpty uses to clear loadThread, so a new
			// entry either finds a live loader or starts one.
			if (loadThread == null) {
				loadThread = new Thread(new LoadRunnable());
				loadThread.start();
			}
		}
	}

	public boolean checkFileExist(String urlStr) throws Exception {
		AppLog.info("OhaLoadPageBg.checkFileExist(" + urlStr + ") start");
		// Blocks on a network check, so the main thread is refused outright.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new Exception("checkFileExist can't be run at UI thread");
		}

		// The context must be a Home; the existence check is delegated to its web controller.
		return ((Home) context).getWebCtrl().exists(urlStr);
	}

	public void cancel() {
		pageClient.release();
	}

	/**
	 * Clears loadThread in the same critical section as the emptiness test, which lets addPage
	 * start a fresh thread after this one exits.
	 */
	private boolean finishIfEmpty() {
		synchronized (waitQueue) {
			if (waitQueue.isEmpty()) {
				loadThread = null;
				return true;
			}
			return false;
		}
	}

	/**
	 * No-op default, so the loader may report before setCallback is called.
	 */
	private WebCallback callback = new WebCallback() {
		@Override
		public void onResult(int index, String orgUrl) {

		}

		@Override
		public void onClose() {

		}

		@Override
		public void onCallback(String pageId, ItemRecord holder) {

		}
	};

	public void setCallback(WebCallback callback) {
		this.callback = callback;
	}

	public abstract class LoadTask implements Runnable {
		String url = null;

		public LoadTask(String url, WebView webView) {
			super();
			this.url = url;
		}

	}

	private class LoadRunnable implements Runnable {

		@Override
		public void run() {

			while (!finishIfEmpty()) {
				final PageEntry pageEntry;
				synchronized (waitQueue) {
					// Peeks without removing; the entry leaves the queue only after its load
					// completes.
					pageEntry = waitQueue.get(waitQueue.size() - 1);
				}
				final ItemRecord holder = pageEntry.entry;
				pageClient.setPageId(holder.index);
				timer = new Timer();
				final String configUrl = holder.path;
				AppLog.info("OhaLoadPageBg.loadRunnable, _configUrl =" + configUrl);
				String jsonConfigUrl;
				jsonConfigUrl = configUrl.substring(0, configUrl.lastIndexOf("/") + 1);
				jsonConfigUrl += "config.js";
				AppLog.info("OhaLoadPageBg.loadRunnable, Json config URL=" + jsonConfigUrl);
				try {
					boolean jsonConfigExist = checkFileExist(jsonConfigUrl);
					if (jsonConfigExist) {
						AppLog.info("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork start(" + jsonConfigUrl + ")");
						// Controller pages fetch config.js with the flag true, others with false.
						if (holder.checksum.startsWith("&") && holder.enabled) {
							pageClient.cache.fetchResource(jsonConfigUrl, true);
						} else {
							pageClient.cache.fetchResource(jsonConfigUrl, false);
						}
						AppLog.info("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork end(" + jsonConfigUrl + ")");
					}
				} catch (Exception e) {
					AppLog.error("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork exception(" + e.getMessage() + ")");
					e.printStackTrace();
				}

				// Reset before posting, so a completion left over from the previous entry cannot
				// end this wait early.
				synchronized (syncLock) {
					loadDone = false;
				}
				handler.post(new PageTask(holder) {
					@Override
					public void run() {
						String loadUrl = "";
						// false clears only the in-memory cache, not the disk files.
						webView.clearCache(false);
						pageClient.setCancelled(false);
						// 下载并且显示
						if (holder.checksum.startsWith("&") && holder.enabled) {
							loadUrl = configUrl;
							// 应该是除config.js文件之外的文件ZIP
							if (holder.summary != null) {
								loadUrl = holder.summary;
								AppLog.info("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file exists, loadUrl=" + loadUrl);
							} else {
								AppLog.info("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file does not exist");
								if (AppConfig.IGNORE_DEFAULT_HTML) {
									loadUrl = "";
								} else {
									loadUrl = loadUrl.substring(0, configUrl.lastIndexOf("/") + 1);
									loadUrl += "default.html";
									AppLog.info("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file does not exist, loadUrl=" + loadUrl);
								}
							}
							// This flag also picks the cache directory prefix when the loader
							// later locates the downloaded zip.
							pageClient.setCancelled(true);
							// Zip URLs go to the client's background downloader when enabled;
							// anything else non-empty is loaded in the WebView, and an empty URL
							// loads nothing.
							if (AppConfig.bgZipDownload && loadUrl.indexOf(".zip") != -1) {
								AppLog.info("OhaLoadPageBg.BackGroundDownload start:" + loadUrl);
								// 开始下载ZIP文件
								pageClient.addPendingUrl(loadUrl);
								pageClient.startBgDownload(loadUrl);
								AppLog.info("OhaLoadPageBg.BackGroundDownload end:" + loadUrl);
							} else if (loadUrl.length()>0){
								AppLog.info("OhaLoadPageBg.webView.loadUrl start:" + loadUrl);
								pageClient.downloadFailed = false;
								pageError = false;
								webView.loadUrl(loadUrl);
								AppLog.info("OhaLoadPageBg.webView.loadUrl end:" + loadUrl);
							}
							if (AppConfig.verboseLogging) {
								handler.post(new OhaTaskBase(loadUrl) {
									@Override
									public void run() {
										Toast.makeText(context, "OhaLoadPageBg(" + firstText + ")", Toast.LENGTH_SHORT).show();
									}
								});
							}
							return;
						}
						// 否则显示源网页
						pageFinished = false;
						AppLog.info("OhaLoadPageBg.loadRunnable, cp loadUrl(" + holder.url + ")");
						if (AppConfig.appendSlashToUrl) {
							try {
								holder.url = NetLoader.appendSlashIfNoFile(holder.url);
								AppLog.info("OhaLoadPageBg.loadRunnable, cp 2 _urlStr=" + holder.url);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						pageClient.downloadFailed = false;
						pageError = false;
						webView.loadUrl(holder.url);
						if (AppConfig.verboseLogging) {
							handler.post(new OhaTaskBase(holder.url) {
								@Override
								public void run() {
									Toast.makeText(context, "OhaLoadPageBg(" + firstText + ")", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
				AppLog.info("OhaLoadPageBg synchronized(_syncObj)start isPageFinished" + pageFinished);
				// Mirrors the case above where no load is started and no listener callback will
				// come, so waiting would block forever.
				final boolean nothingToLoad = holder.checksum.startsWith("&") && holder.enabled && holder.summary == null
						&& AppConfig.IGNORE_DEFAULT_HTML;
				synchronized (syncLock) {
					try {
						AppLog.info("OhaLoadPageBg._syncObj.wait() start");
						if (nothingToLoad) {
							pageFinished = false;
						} else {
							// Loop guards against spurious wakeups; only the listener sets
							// loadDone.
							while (!loadDone) {
								syncLock.wait();
							}
						}
						synchronized (waitQueue) {
							// Removed by identity, so an equal entry added meanwhile stays queued.
							waitQueue.remove(pageEntry);
						}

						if (AppConfig.verboseLogging) {
							Log.i("TENS", "OhaLoadPageBg.loadRunnable after _syncObj.wait(0), URL=(" + holder.url + ")");
						}

					}
					catch (InterruptedException e) {
						e.printStackTrace();
						AppLog.error("OhaLoadPageBg Exception:" + e.toString());
					}
				}
				timer.cancel();
				AppLog.info("OhaLoadPageBg.isPageFinished =" + pageFinished + ";_holder.bIsoha_controller_on=" + holder.enabled);
				boolean reported = false;
				if (pageFinished) {
					try {
						if (holder.summary != null && holder.enabled) {
							AppLog.info("OhaLoadPageBg._holder.ZipUrl!=null ");
							String tmpPrifix;
							// Directory prefix follows the client's cancelled flag, which the zip
							// branch set to true before loading.
							if (pageClient.isCancelled()) tmpPrifix = context.getFilesDir().getPath() + OhaOptions.cacheDirName;
							else tmpPrifix = context.getFilesDir().getPath() + File.separator + "OhaPage_" + holder.index;
							tmpPrifix += OhaOptions.newCacheDir;
							URL zipUrl = new URL(holder.summary);
							String zipUrlPath = zipUrl.getFile();
							if (SettingsStore.testUrlApp && pageClient.isCancelled()) {
								zipUrlPath = zipUrlPath.replace("OHA/OHA_API/Test", "OHA/OHA_API");
							}
							zipUrlPath = zipUrl.getHost() + zipUrlPath;
							File zipFile = new File(tmpPrifix + "/" + zipUrlPath);
							try {
								unzip(zipFile);
							}
							finally {
								// The archive is deleted whether or not extraction succeeds.
								zipFile.delete();
							}
						} else {
							AppLog.error("OhaLoadPageBg._holder.ZipUrl=null " + "_holder.ConfigUrl=" + holder.path + ";Ver=" + holder.title);
							try {
								// Without a zip, onResult receives the record index and config
								// URL; its exceptions are logged and do not stop the flow.
								callback.onResult(holder.index, holder.path);
							} catch (Exception e) {
								e.printStackTrace();
								AppLog.error("OhaLoadPageBg._intf.downLoadIcon: " + e.toString());
							}
						}
						AppLog.info("OhaLoadPageBg.intf.downLoadOK _bIsLoadOk=true" + ";isPageError=" + pageError);
						AppLog.info("OhaLoadPageBg.intf.downLoadOK start ConfigUrl=" + holder.path + ";Ver=" + holder.title + ";PageId="
								+ holder.index);
						// Set before onCallback so an exception thrown from it, or from the Toast
						// post, does not also trigger onClose.
						reported = true;
						callback.onCallback(pageEntry.pageId, holder);
						// 信息通知
						if (AppConfig.verboseLogging) {
							// The page id fills the pageVersion slot, so the Toast shows it after
							// "V".
							handler.post(new PageTask(pageEntry.pageId, holder) {
								@Override
								public void run() {
									Toast.makeText(context,
											"Page DownLoad OK" + "(V" + pageVersion + "," + holder.checksum + ", " + holder.path + ")",
											Toast.LENGTH_SHORT).show();
								}

							});
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (!reported) {
							// Reached when extraction or URL parsing fails before success was
							// reported.
							callback.onClose();
						}
					}
				} else {
					AppLog.info("OhaLoadPageBg.intf.downLoadFail cp2 start");
					// Covers a failed download and the nothing-to-load case.
					callback.onClose();
				}
			}
		}
	}

	private class PageEntry {
		public String pageId = null;
		public com.syvimex.oha_api.API.ItemRecord entry = null;

		public PageEntry(String pageId, com.syvimex.oha_api.API.ItemRecord entry) {
			this.pageId = pageId;
			this.entry = entry;
		}

	}

	/**
	 * Carries the record into main-thread Runnables; pageVersion defaults to "NA" when only the
	 * record is given.
	 */
	private abstract class PageTask implements Runnable {
		protected com.syvimex.oha_api.API.ItemRecord entry = null;
		protected String pageVersion = "NA";

		PageTask(com.syvimex.oha_api.API.ItemRecord entry) {
			this.entry = entry;
		}

		PageTask(String pageVersion, com.syvimex.oha_api.API.ItemRecord entry) {
			this.pageVersion = pageVersion;
			this.entry = entry;
		}

	}

}
