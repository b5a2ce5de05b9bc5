/*
 * Loads mini web app pages in the background through an off-screen WebView, one page at a time.
 * addPage queues requests, drops duplicates and starts a worker thread. The worker preloads
 * config.js, posts the WebView load to the main thread, then blocks on syncObj until a load-state
 * callback sets loadDone. If the load succeeded, it unpacks the downloaded zip into the app's
 * files directory and reports through the LoadListener. waitQueue and loaderThread are guarded by
 * the loader's own monitor, while loadDone and the wake-up go through syncObj.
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
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OhaMiniWebLoader {

	Context context = null;

	/**
	 * Pages waiting to load. The worker takes the newest (last) entry first and removes it only
	 * after its load ends, so addPage's duplicate check still sees a page while it is loading.
	 */
	private ArrayList<PendingPage> waitQueue = new ArrayList<PendingPage>();
	OhaWebViewClient pageClient = null;
	private WebView webView = null;
	/**
	 * Zero-length array used only as a monitor, pairing loadDone with wait/notify between the
	 * worker thread and the WebView callbacks.
	 */
	private byte[] syncObj = {};
	private WebSettings settings = null;
	private Handler handler;
	private Thread loaderThread = null;
	/**
	 * Size in bytes of the unzip copy buffer and of both stream buffers.
	 */
	private static int BUFFER_SIZE = 128;
	private Long lastProgressTime;
	private Timer timer;
	/**
	 * Set by the load-state callbacks; after waking, the worker reads it to decide whether to
	 * unzip and report the page.
	 */
	boolean pageLoaded = false;
	/**
	 * The worker clears this before each load, and any callback that ends the wait sets it;
	 * testing it in a loop keeps the worker waiting until a load has actually ended.
	 */
	private boolean loadDone = false;

	//interface for definition of status change event listener   
	public interface LoadListener {
		/**
		 * Called on the worker thread after a page loads, once its zip is unpacked or, when it has
		 * no zip URL, after onError.
		 */
		public void onPageReady(String _pageId, ItemRecord _holder);

		/**
		 * Receives the page index and its path when a loaded page has no zip URL.
		 */
		public void onError(int _line, String _description);
		/**
		 * Receives the cancel notice and the text of exceptions caught by the worker.
		 */
		public void onStatus(String title, String content);
	}   


	/**
	 * The handler targets the main looper so the worker thread can post WebView calls there; the
	 * WebView itself is created in the constructor's thread.
	 */
	public OhaMiniWebLoader(Context context_) {
		this.context = context_;
		handler = new Handler(Looper.getMainLooper());
		initWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		this.webView = new WebView(this.context);
		this.settings = this.webView.getSettings();
		this.settings.setJavaScriptEnabled(true);
		this.settings.setSaveFormData(true);
		this.settings.setSupportZoom(true);
		this.settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		String langStr = LanguageManager.getCountryCode(this.context);
		String langStrN = LanguageManager.getLocaleTag(this.context);
		int ver = OhaCtrl.OhaApiVersion;
		// Version 0 replaces the user agent with the country code alone. Version 1 appends the
		// locale tag, the country code and the version padded to two characters (1 gives "oVer:
		// 1"). Any other value keeps the WebView default.
		switch (ver) {
		case 0:
			this.settings.setUserAgentString(langStr);
			break;
		case 1:
			this.settings.setUserAgentString(this.settings.getUserAgentString() + ";oLangN:" + langStrN + ";oLang:" + langStr + ";oVer:" + 
					String.format("%2d", ver));
			break;
		}
		this.pageClient  = new MiniPageWebViewClient(this, this.context, this.webView, this.settings);
		// Each callback that ends a load sets loadDone and notifies syncObj, so the worker blocked
		// in LoadRunnable.run resumes. onLoadStopped only clears pageLoaded and does not wake the
		// worker.
		this.pageClient.setLoadStateListener(new LoadStateListener() {
			@Override
			public void onBgDownloadDone() {   //bgDownload is done successfully,  notify parent that it is done 
				pageLoaded = true;
				AppLog.info("OhaLoadMiniWebAppBg DownloadOK");
				synchronized (syncObj) {
					loadDone = true;
					syncObj.notify();	
				}
			}

			@Override
			public void onDownloadFailed() {	
				pageLoaded = false;
				AppLog.warn("OhaLoadMiniWebAppBg DownloadFail");
				synchronized (syncObj) {
					loadDone = true;
					syncObj.notify();	
				}
			}

			@Override
			public void onLoadStopped(boolean bCancelled) {	
				pageLoaded  = false;
			}


			@Override
			public void onLoadCancelled() {	
				pageLoaded = false;
				LoadListener  listener_inner  = listener;
				listener_inner.onStatus("CancelLoading", "");
				AppLog.warn("OhaLoadMiniWebAppBg CancelLoading");
				synchronized (syncObj) {
					loadDone = true;
					syncObj.notify();	
				}
			}
		});
		this.pageClient.setLoadingMode(OhaWebViewClient.LOAD_MODE_BG);
		this.webView.setWebViewClient(this.pageClient);
		this.webView.setWebChromeClient(chromeClient);
		CookieManager.getInstance();
		AppLog.info("OhaLoadPageBg.initWebView end");
	}

	

	/**
	 * Pairs the caller's page id with its record; the id is handed back unchanged in onPageReady.
	 */
	private class PendingPage {
		public String pageId = null;
		public ItemRecord page = null;	

		public PendingPage(String _pageId,	ItemRecord _page) {
			this.pageId = _pageId;
			this.page = _page;
		}}

	private WebChromeClient chromeClient = new WebChromeClient() {  	

		public void onProgressChanged(WebView view, int progress){  
			super.onProgressChanged(view, progress);
			lastProgressTime = System.currentTimeMillis();
		} 
		
	};  



	/**
	 * Extracts a zip into the directory that holds it, overwriting existing files, but skips an
	 * entry named exactly config.js (a config.js inside a subfolder is still written). Entries
	 * that resolve outside that directory are skipped. For example, with the zip in /d/c, entry
	 * "../x" becomes canonical /d/x, which lacks the prefix /d/c/. Errors are printed and
	 * rethrown.
	 */
	public void unzip(File zipfile) throws IOException {
		InputStream is;
		ZipInputStream zis;
		byte[] buffer = new byte[BUFFER_SIZE];
		AppLog.info("OhaLoadPageBg.Unzip(" + zipfile.getAbsolutePath() + ") start");
		try {
			String filename;
			is = new FileInputStream(zipfile);  
			zis = new ZipInputStream(new BufferedInputStream(is, BUFFER_SIZE));  
			ZipEntry ze;
			int count;
			try {
				while ((ze = zis.getNextEntry()) != null) {
					filename = ze.getName();
					if (filename.compareTo("config.js") == 0) {  //do not overwrite config.js
						AppLog.info("OhaLoadPageBg.Unzip, ignore file config.js");
						continue;
					}
					filename = zipfile.getParent() + "/" + filename;
					File f = new File(filename);
					// skip entries that would be written outside the target directory
					String targetDir = new File(String.valueOf(zipfile.getParent())).getCanonicalPath() + File.separator;
					if (!f.getCanonicalPath().startsWith(targetDir)) {
						continue;
					}
					// Create the directory if it does not exist
					if (ze.isDirectory()) {
						if (!f.isDirectory()) {
							f.mkdirs();
						}
						continue;
					}

					// See if the directory exists, if not create it
					File parent = f.getParentFile();
					if (parent != null && !parent.isDirectory()) {
						parent.mkdirs();
					}
					// Opening with append false truncates any existing file of that name.
					FileOutputStream fout = new FileOutputStream(f, false);
					BufferedOutputStream bufout = new BufferedOutputStream(fout, BUFFER_SIZE);
					try {
						// read returns -1 at the end of the current entry, not of the whole
						// archive.
						while ((count = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
							bufout.write(buffer, 0, count);
						}
						zis.closeEntry();
					} finally {
						bufout.flush();
						bufout.close();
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

	/**
	 * adds a page to the waitQueue and fire up a new thread if required.
	 * 
	 * @param _pageId
	 * @param _pageHolder
	 */
	public synchronized void addPage(String _pageId, ItemRecord _pageHolder) {
		AppLog.info("OhaLoadPageBg.addPage start: PageId = " + _pageHolder.index +";" + "waitQueue.size()=" + waitQueue.size());
		if (AppConfig.verboseLogging) {
			handler.post(new OhaTaskBase(_pageId, _pageHolder.note) {
				@Override
				public void run() {
					Toast.makeText(context, "OhaLoadPageBg(" + this.firstText + ": " + this.secondText + ")", Toast.LENGTH_LONG).show();
				}
			});
		}

		//an isOhaControllerOn page is not queued again if one is already waiting
		boolean _isNewApi = (_pageHolder.checksum.startsWith("&") && _pageHolder.enabled);  //oha_controller_on

		// A page counts as controller-on when its checksum starts with "&" and it is enabled. Such
		// a page is dropped when any queued page has an "&" checksum, enabled or not. Any other
		// page is dropped only when a queued page has the same url and checksum.
		for (int i = 0; i < waitQueue.size(); i++) {
			PendingPage pg = waitQueue.get(i);
			ItemRecord holder = pg.page;
			if (_isNewApi == true) {
				if (holder.checksum.startsWith("&") == true) {  //only need one opened isOhaControllerOn page
					return;
				}
			} else {
				if ((holder.url.compareTo(_pageHolder.url) == 0) && (holder.checksum.compareTo(_pageHolder.checksum) == 0)) { 
					AppLog.warn("OhaLoadPageBg.addPage return cp1=" + _pageHolder.url + ";" + _pageHolder.checksum);
					return;
				}
			}
		}
		String _BgUrlStr = _pageHolder.path;
		AppLog.info("OhaLoadPageBg.addPage _isNewApi=" + _isNewApi);
		AppLog.info("OhaLoadPageBg.addPage ConfigUrl=" + _BgUrlStr);
		AppLog.info("OhaLoadPageBg.addPage SoftwareUrl=" + _pageHolder.url);

		PendingPage pg = new PendingPage(_pageId, _pageHolder);
		waitQueue.add(pg);
		// A worker is started only when none is running; a running worker picks up the new entry
		// on its next pass.
		if (loaderThread == null) {
			loaderThread = new Thread(new LoadRunnable());
			loaderThread.start();
		}
	}

	private class LoadRunnable implements Runnable {
		/**
		 * The empty check and the clearing of loaderThread happen under the same lock as addPage.
		 * A page added concurrently is therefore either seen by this loop or finds loaderThread
		 * null and starts a new thread.
		 */
		private boolean hasPendingPage() {
			synchronized (OhaMiniWebLoader.this) {
				if (waitQueue.isEmpty()) {
					loaderThread = null;
					return false;
				}
				return true;
			}
		}

		public void run() {
			while (hasPendingPage()) {
				PendingPage pg;
				synchronized (OhaMiniWebLoader.this) {
					// Takes the most recently queued page, so newer requests are loaded before
					// older ones still waiting.
					pg = waitQueue.get(waitQueue.size() - 1);
				}
				final ItemRecord _page = pg.page;
				pageClient.setPageId(_page.index);
				timer = new Timer() ;

				try {
					//prepare to preload config.js 

					String jsUrlStr = _page.path;
					AppLog.info("OhaLoadPageBg.loadRunnable,  config URL=" + jsUrlStr);

					jsUrlStr = jsUrlStr.substring(0, jsUrlStr.lastIndexOf("/") + 1);
					jsUrlStr = jsUrlStr + "config.js";
					AppLog.info("OhaLoadPageBg.loadRunnable, Json config URL=" + jsUrlStr);

					// checkFileExist throws on the main thread, so it runs here on the worker. The
					// second argument to fetchResource is true only for controller-on pages, and
					// any failure is logged and loading continues.
					if (checkFileExist(jsUrlStr)) {
						AppLog.info("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork start(" + jsUrlStr +")");
						if (_page.checksum.startsWith("&") && _page.enabled) {  //oha_controller_on
							pageClient.cache.fetchResource(jsUrlStr, true);
						} else {
							pageClient.cache.fetchResource(jsUrlStr, false);
						}
						AppLog.info("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork end(" + jsUrlStr +")");
					}
				} catch (Exception e) {
					String error = e.getMessage();
					AppLog.warn("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork exception(" + error + ")");
					e.printStackTrace();				//just ignore the error and continue loading
				}  



				// loadDone is cleared before the load is posted, so a callback that arrives
				// quickly still sets the flag and the wait loop below sees it.
				synchronized (syncObj) {
					loadDone = false;
				}
				handler.post(new PageRunnable(_page) {
					public void run() {

						webView.clearCache(false);  //keep disk files such as the preloaded config.js
						String loadUrl;
						pageClient.setCancelled(false);
						AppLog.info("OhaLoadPageBg. holder.bIsoha_controller_on=" + _page.enabled);
						// A controller-on page loads the zip URL in summary, or default.html
						// beside path when there is none. It also marks the client cancelled,
						// which later selects the shared cache directory for unzipping, and it
						// returns before the slash handling below.
						if ((_page.checksum.startsWith("&")) && _page.enabled) {  //oha_controller_on
							if (_page.summary != null) {
								loadUrl = _page.summary;
								AppLog.info("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file exists, loadUrl=" + loadUrl);
							} else {
								loadUrl = _page.path;
								loadUrl = loadUrl.substring(0, loadUrl.lastIndexOf("/") + 1);
								loadUrl = loadUrl + "default.html";
								AppLog.info("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file does not exist, loadUrl=" + loadUrl);
							}
							pageClient.setCancelled(true);
							pageClient.downloadFailed = false;
							webView.loadUrl(loadUrl);

							if (AppConfig.verboseLogging) {
								handler.post(new OhaTaskBase(loadUrl) {
									@Override
									public void run() {
										Toast.makeText(context, "OhaLoadPageBg(" + this.firstText + ")", Toast.LENGTH_SHORT).show();
									}
								});
							}
							return;
						} else {  //normally, load the remote page for software update
							pageLoaded = false;
							loadUrl = _page.url;
						}
						AppLog.info("OhaLoadPageBg.loadRunnable, cp loadUrl(" + loadUrl + ")");


						// When enabled, the adjusted URL is written back into the record, so
						// onPageReady sees it; on failure the original URL is kept.
						if(AppConfig.appendSlashToUrl) {
							try {
								loadUrl = NetLoader.appendSlashIfNoFile(loadUrl);
								_page.url = loadUrl;
								AppLog.info("OhaLoadPageBg.loadRunnable, cp 2 _urlStr=" + loadUrl);
							} catch (Exception e) {
								e.printStackTrace();  //just ignore it and continue
							}
						}
						pageClient.downloadFailed = false;
						webView.loadUrl(loadUrl);


						if (AppConfig.verboseLogging) {
							handler.post(new OhaTaskBase(loadUrl) {
								@Override
								public void run() {
									Toast.makeText(context, "OhaLoadPageBg(" + this.firstText + ")", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});					

				synchronized (syncObj) {
					try {     	
						// On interrupt the page is not removed from the queue, so a later pass
						// tries it again.
						while (!loadDone) {
							syncObj.wait();
						}
						synchronized (OhaMiniWebLoader.this) {
							waitQueue.remove(pg);
						}
						if (AppConfig.verboseLogging) {
							Log.i("TENS", "loadRunnable after _syncObj.wait(" + 0 + "), URL=" + "(" + _page.url + ")");		   
						}	
					} catch (InterruptedException e) {
						e.printStackTrace();
						LoadListener  listener_t = listener;
						listener_t.onStatus(e.toString(), "");
					}
				}
				timer.cancel();

				//unzip  files
				if (pageLoaded) {
					try {
						if (_page.summary != null) {
							String outPath;
							if (pageClient.isCancelled()) {
								outPath = context.getFilesDir().getPath() + OhaOptions.cacheDirName; 
							} else {
								outPath = context.getFilesDir().getPath() + File.separator + "OhaPage_" + _page.index; 
							}
							String newCache = outPath + OhaOptions.newCacheDir;
							URL url = new URL(_page.summary);
							String file = url.getFile();
							// When testUrlApp is set and the load was controller-on, the segment
							// OHA/OHA_API/Test is mapped to OHA/OHA_API before the file is
							// located.
							if (SettingsStore.testUrlApp	&& pageClient.isCancelled()) {
								file = file.replace("OHA/OHA_API/Test", "OHA/OHA_API");
							}
							String host = url.getHost();
							File cache = new File(newCache + "/" + host + file);
							try {
								unzip(cache);
							} finally {
								cache.delete();
							}
						} else {
							// Without a zip URL there is nothing to unpack, so onError reports the
							// index and path and onPageReady still follows.
							try {
								LoadListener  listener_t = listener;
								listener_t.onError(_page.index, _page.path);	
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Any exception in this block, including an unzip failure, skips
						// onPageReady and is reported through onStatus instead.
						LoadListener  listener_t = listener;
						listener_t.onPageReady(pg.pageId, _page);
						if (AppConfig.verboseLogging) {
							handler.post(new PageRunnable(pg.pageId, _page) {
								public void run() {
									Toast.makeText(context, "Page DownLoad OK(V" + this.label + "," + this.page.checksum + ", " + this.page.path + ")", Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (Exception e) {
						 e.printStackTrace();
						 LoadListener  listener_t = listener;
						 listener_t.onStatus(e.toString(), "");
					}
				}
			}
			return;
		}
	}

	/**
	 * Throws when called on the main thread; the context must be a Home for the cast to succeed.
	 */
	public boolean checkFileExist(final String urlStr) throws Exception {
		AppLog.info("OhaLoadPageBg.checkFileExist(" + urlStr + ") start");
		if (Looper.myLooper() == Looper.getMainLooper()) {    //UI thread
			throw new Exception("checkFileExist can't be run at UI thread");
		} else { //Worker thread
			return ((Home)context).getWebCtrl().exists(urlStr);
		}	
	}

	//register a listener for event notification.
	LoadListener listener  = new LoadListener() {
		//Nothing to do now
		public void onPageReady(String _pageId, ItemRecord _holder) {;}
		public void onError(int _line, String _description){;}
		public void onStatus(String _description, String _modality) {;}   }; 


	/**
	 * The default listener ignores every event, so events raised before this call are dropped.
	 */
	public void setListener(LoadListener _listener) {
		this.listener = _listener;
	}

	public abstract class PageLoadTask implements Runnable {
		String url = null;

		public PageLoadTask(String url, WebView view) {
			this.url = url;
		}		
	}

	/**
	 * Main-thread task carrying a page record and, optionally, a label shown in verbose toasts.
	 */
	private abstract class PageRunnable implements Runnable {
		protected ItemRecord page = null;
		protected String label = "NA";

		PageRunnable(ItemRecord page) {
			this.page = page;
		}
		PageRunnable(String label, ItemRecord page) {
			this.label = label;
			this.page = page;
		}
	}


}
