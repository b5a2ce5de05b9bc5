/*
 * Configures a given WebView for the app: it enables JavaScript, zoom and form saving, installs a
 * shared WebViewClient and extends the user agent with locale, country and version fields. The
 * client forwards page start, page finish and load errors to three listeners set through the
 * setter methods, and logs resource requests when verbose logging is on. The constructor runs the
 * setup at once, so the listeners are set afterwards. Each listener must be set before its event
 * first fires, since the client calls them without null checks.
 */
package com.syvimex.webctrl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvimex.OHA.utility.LanguageManager;
import com.syvimex.home.AppConfig;

public class WebViewController {
	Context mContext;
	public WebView _webView = null;
	boolean isWebLoading ;
	
	public interface WebFinishListener {
		void onWebFinish(String url);
	}
	
	private WebFinishListener listener;

	public void setonWebFinishClick(WebFinishListener listener) {
		this.listener = listener;
	}
	
	public interface WebStartListener {
		void onPageStarted3(String url);
	}
	
	private WebStartListener listener_webStart;
	public void setonWebStart(WebStartListener listener_webStart) {
		this.listener_webStart = listener_webStart;
	}
	
	public interface UrlLoadingListener {
		void onReceivedError3(WebView view, int errorCode, String description, String failingUrl);
	}
	
	private UrlLoadingListener listener_UrlLoading;
	public void setonWebUrlLoading(UrlLoadingListener listener_UrlLoading) {
		this.listener_UrlLoading = listener_UrlLoading;
	}

    WebViewClient webViewClient = new WebViewClient()
    {
    	@Override
        public void doUpdateVisitedHistory (WebView view,String url, boolean isReload){
            super.doUpdateVisitedHistory(view, url, isReload);
        }
        @Override
        public void onLoadResource (WebView view, String url){
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	listener.onWebFinish(url);
        	
        }
			
        @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			listener_webStart.onPageStarted3(url);
		}
			
        // Only this overload, with an int error code, is overridden and forwarded.
        @Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			listener_UrlLoading.onReceivedError3(view, errorCode, description, failingUrl);
		}
        
        @SuppressLint("NewApi")
    	@Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if(AppConfig.verboseLogging) Log.d("webview", String.format("HomePageWebView.shouldInterceptRequest:request url=%s", request.getUrl().toString()) );
            
            String url = request.getUrl().toString();
            // Case-insensitive match on one bundled stylesheet; returning null lets the WebView
            // load it from assets as usual.
            if(url.equalsIgnoreCase("file:///android_asset/html/home_page/jquery.fullPage.css"))
            {
            	if(AppConfig.verboseLogging) Log.d("webview", String.format("HomePageWebView.shouldInterceptRequest:request url=%s return null;", request.getUrl().toString()) );
            	return null;
            }
            // Any other URL falls through to the default handling.
            return super.shouldInterceptRequest(view, request);
        }

        // Older string-based overload; it only logs and defers to the default.
        @Deprecated
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    		if(AppConfig.verboseLogging) Log.d("webview", "HomePageWebView.shouldInterceptRequest:url=" + url);
    		return super.shouldInterceptRequest(view, url);
   		}
    };
	
    /**
     * Constructor
     */
    public WebViewController(WebView webView, Context ctx) {
        _webView = webView;
        mContext = ctx;
        isWebLoading = false;
        // Setup runs here, so the settings and client are in place before the caller loads
        // anything through this controller.
        webAccessInit();
    }

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    public void webAccessInit() {
        _webView.getSettings().setJavaScriptEnabled(true);

        WebSettings webSet = _webView.getSettings();

        webSet.setSaveFormData(true);
        webSet.setSupportZoom(true);
        webSet.setDisplayZoomControls(true);
        webSet.setBuiltInZoomControls(true);
        _webView.setWebViewClient(webViewClient);
        
        // Universal file access from file URLs can only be set from Jelly Bean on, so older
        // versions keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        
    	int appVerCode = 1;
    	// %02d pads the fixed code 1 to "01" for the oVer field.
    	String ohaVersion = String.format("%02d", appVerCode);
	    String countryCode = LanguageManager.getCountryCode(mContext);
		String ohaUserAgent = ";oLangN:";
		ohaUserAgent = ohaUserAgent  + LanguageManager.getLocaleTag(mContext);
		ohaUserAgent += ";oLang:" + countryCode;
		ohaUserAgent += ";oVer:" + ohaVersion;
		ohaUserAgent += ";oPlateform:Android";
	    // A value of -1 marks that the package version could not be read, and the appVer field is
	    // then left out.
	    int appVer = -1;
	    
	    try {
	    	appVer = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    }
	    
	    if( appVer != -1 )
	    	ohaUserAgent += ";appVer:" + appVer;
		
		String realUserAgent = _webView.getSettings().getUserAgentString();
		// Appending keeps the platform's agent string intact, so the suffix reads like
		// ";oLangN:<locale tag>;oLang:<country>;oVer:01;oPlateform:Android;appVer:<versionCode>".
		// Calling webAccessInit again appends the fields a second time, since it reads the already
		// extended string.
		_webView.getSettings().setUserAgentString(realUserAgent + ohaUserAgent); //append the OHA fields to the user agent
		if(AppConfig.verboseLogging) Log.d("mass web", "ohaUserAgent: "+ ohaUserAgent);
    }

}
