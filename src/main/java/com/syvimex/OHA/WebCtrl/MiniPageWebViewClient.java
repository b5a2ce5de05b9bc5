/*
 * Tracks how many page loads of the mini web app are still running: onPageStarted sets the count
 * to 1, each followed link in shouldOverrideUrlLoading adds one and each onPageFinished takes one
 * off. The base finish handling runs only when the count reaches 0, and with
 * AppConfig.delayedPageCheck a MiniPageFinishedTask is posted when one load remains. Load errors
 * go to the loader's listener.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.home.AppConfig;

class MiniPageWebViewClient extends OhaWebViewClient {
	final OhaMiniWebLoader loader;

	MiniPageWebViewClient(OhaMiniWebLoader loader, Context context, WebView webview, WebSettings settings) {
		super(context, webview, settings);
		this.loader = loader;
	}

	public void onPageFinished(WebView view, String url) {
		Log.i(AppConfig.logTag, "OhaLoadMiniWebAppBg.onPageFinished("  + this.pageLoadCount + "):" + url);
		this.pageLoadCount--;

		// Only the last outstanding load reaches the base handling, so redirects and followed
		// links do not finish the page early.
		if (this.pageLoadCount == 0) {
			super.onPageFinished(view, url);
		}
		// With one load still counted, the background download check is scheduled 2000 ms later.
		// MiniPageFinishedTask rechecks the count then, so a load started in the meantime skips it.
		if (AppConfig.delayedPageCheck &&(this.pageLoadCount == 1)) {
			int loadCount_inner = this.pageLoadCount;
			NetworkManager networkMgr_inner = this.cache.loader;
			boolean netAvailable_inner  = networkMgr_inner.isNetworkAvailable(this.loader.context);
			AppLog.info("OhaLoadMiniWebAppBg.onPageFinished cp" + "0" + " pageLoadCntr(" + loadCount_inner + ";net:" + netAvailable_inner);
			MiniPageFinishedTask task = new MiniPageFinishedTask(this, url, view);
			this.mainHandler.postDelayed(task, 2000);  //activate bgDownload after page loaded 	
		}
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		this.loader.pageLoaded = false;
		// A new navigation replaces any earlier count rather than adding to it.
		this.pageLoadCount = 1;
	}	   


	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.e(AppConfig.logTag, "OhaLoadMiniWebAppBg.onReceivedError(" + description + "), URL=" + failingUrl + ")");
		OhaMiniWebLoader.LoadListener listener_t = this.loader.listener;
		listener_t.onStatus(description, failingUrl);
	}


	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Log.i(AppConfig.logTag, "OhaLoadMiniWebAppBg.shouldOverrideUrlLoading(" + this.pageLoadCount + "), URL=" + url + ")");
		if(url.startsWith("omass://") || url.startsWith("oha://"))
		{
			return true;
		} else {
			this.pageLoadCount++;    //count the additional page load
			return false;
		}
	}



}
