/*
 * Runs 2000 ms after MiniPageWebViewClient saw one load left: logs the load count and network
 * state, then starts the loader's background download of the page URL only if exactly one load is
 * still counted and the network is available.
 */
package com.syvimex.OHA.WebCtrl;

import android.webkit.WebView;

import com.syvimex.OHA.log.AppLog;

class MiniPageFinishedTask extends OhaMiniWebLoader.PageLoadTask {

	final MiniPageWebViewClient client;

	MiniPageFinishedTask(MiniPageWebViewClient client, String url, WebView view) {
		// PageLoadTask is an inner class of OhaMiniWebLoader, so its constructor is bound to the
		// client's loader.
		client.loader.super(url, view);
		this.client = client;

	}

	@Override
	public void run() {
		int loadCount_inner = this.client.pageLoadCount;
		NetworkManager networkMgr_inner = this.client.cache.loader;
		boolean netAvailable_inner  = networkMgr_inner.isNetworkAvailable(this.client.loader.context);
		AppLog.info("OhaLoadMiniWebAppBg.onPageFinished cp" + "1" + " pageLoadCntr(" + loadCount_inner + ";net:" + netAvailable_inner);
		if ((this.client.pageLoadCount == 1) && this.client.cache.loader.isNetworkAvailable(this.client.loader.context)) {
			AppLog.info("OhaLoadMiniWebAppBg.onPageFinished cp" + "2" + " pageLoadCntr(" + this.client.pageLoadCount + ";net:" + this.client.cache.loader.isNetworkAvailable(this.client.loader.context));
			this.client.loader.pageClient.startBgDownload(url);
		}

	}

}
