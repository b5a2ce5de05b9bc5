/*
 * Counts nested page loads in a WebView client for PageLoader: onPageStarted resets the count to
 * 1, each followed link adds one, and each finish subtracts one.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.home.AppConfig;

class PageWebViewClient extends OhaWebViewClient {
    final PageLoader pageLoader;

    PageWebViewClient(PageLoader pageLoader, Context context, WebView webView, WebSettings webSetting) {
        super(context, webView, webSetting);
        this.pageLoader = pageLoader;
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        AppLog.info("OhaLoadPageBg.shouldOverrideUrlLoading(" + pageLoadCount + "), URL=" + url + ")");
        if (url.startsWith("omass://") || url.startsWith("oha://")) {
            return true;
        }
        pageLoadCount++;
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i(AppConfig.logTag, "OhaLoadPageBg." + "onPageFinished(" + pageLoadCount + "):" + url);
        // Only the finish that brings the count to 0 reaches the base handler. For example, a
        // start sets 1, a link raises it to 2, the first finish leaves 1 and may schedule the
        // delayed check, and the second reaches 0.
        pageLoadCount--;
        if (pageLoadCount == 0) {
            super.onPageFinished(view, url);
        }
        if (AppConfig.delayedPageCheck) {
            if (pageLoadCount == 1) {
                AppLog.info("OhaLoadPageBg.onPageFinished cp0 pageLoadCntr(" + pageLoadCount + ";net:" + NetworkManager.isNetworkAvailable(pageLoader.context));
                mainHandler.postDelayed(new PageFinishedTask(this, url, view), 10000L);
            }
        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.e(AppConfig.logTag, "OhaLoadPageBg." + "onReceivedError(" + description + "), URL=" + failingUrl + ")");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        AppLog.info("OhaLoadPageBg.onPageStarted(" + url + ")");
        super.onPageStarted(view, url, icon);
        pageLoader.pageFinished = false;
        pageLoadCount = 1;
    }




}
