/*
 * Runs a delayed follow-up to a page finish for PageWebViewClient; the qualified super call binds
 * it to that client's PageLoader.
 */
package com.syvimex.OHA.WebCtrl;

import android.webkit.WebView;

import com.syvimex.OHA.log.AppLog;

class PageFinishedTask extends PageLoader.LoadTask {
    final PageWebViewClient webViewClient;

    PageFinishedTask(final PageWebViewClient webViewClient, String url, WebView webView) {
        webViewClient.pageLoader.super(url, webView);
        this.webViewClient = webViewClient;
    }

    @Override
    public void run() {
        AppLog.info("OhaLoadPageBg.onPageFinished cp1 pageLoadCntr(" + webViewClient.pageLoadCount + ";net:"+ NetworkManager.isNetworkAvailable(webViewClient.pageLoader.context));
        // A count still at 1 means the load count was unchanged during the delay; only then, and
        // with the network up, does the background download start.
        if(webViewClient.pageLoadCount == 1) {
            boolean netWorkOn = NetworkManager.isNetworkAvailable(webViewClient.pageLoader.context);
            if (netWorkOn) {
                AppLog.info("OhaLoadPageBg.onPageFinished cp2 pageLoadCntr(" + webViewClient.pageLoadCount + ";net:"+ NetworkManager.isNetworkAvailable(webViewClient.pageLoader.context));
                webViewClient.pageLoader.pageClient.startBgDownload(url);
            }
        }
    }
}
