/*
 * Hosts a JavaScript-enabled WebView that loads a fixed page and keeps all navigation inside that
 * view. Back closes an open navigation drawer before leaving the screen. onCreate looks up a
 * WebView in the inflated layout, then builds a new one, configures it and makes it the whole
 * content view. A stored file-chooser callback receives the picked content URI, or null, when an
 * activity result with the image request code returns.
 */
package com.syvimex.webctrl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oha.happydoit.R;

public class WebCameraActivity extends Activity {
	WebView webView;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == PICK_IMAGE) {
        if (filePathCallback == null) return;

        // A missing intent or any result other than RESULT_OK, such as a cancelled picker,
        // delivers null.
        Uri res = data == null || resultCode != RESULT_OK ? null : data.getData();
        filePathCallback.onReceiveValue(res);
        // Cleared after delivery so each callback gets exactly one value and later results with
        // this code are ignored.
        filePathCallback = null;
      }
    }
	
	@Override
    public void onBackPressed() {

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Without a drawer in the current content view, back behaves as usual.
        if (drawerLayout == null) {
            super.onBackPressed();
            return;
        }
        boolean menuOpen = drawerLayout.isDrawerOpen(Gravity.START);
        if (menuOpen) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        super.onBackPressed();
    }

	private ValueCallback<Uri> filePathCallback;
	private final static int PICK_IMAGE = 1;
	
	public class PageWebViewClient extends WebViewClient 
	{
    // Loads every URL in the current WebView
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{                   
			// Loading the URL in the same view and returning true keeps links from being handed to
			// another app.
			view.loadUrl(url); // Load URL
			return true; // Return true -> we have handled URL
		}
    
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
		} 
    
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
		}
    
	}

	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_camera_activity);
        	
        		webView = (WebView)findViewById(R.id.webView);
        
        		// Replaces the reference found above; this new view is the one configured and
        		// later set as the content view.
        		webView = new WebView(this);
        		webView.getSettings().setJavaScriptEnabled(true);
        		// File URLs get no cross-file or cross-origin access, while DOM storage and
        		// geolocation are enabled for the loaded page.
        		webView.getSettings().setAllowFileAccessFromFileURLs(false);
        		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        		webView.getSettings().setLoadWithOverviewMode(true);
        		webView.getSettings().setUseWideViewPort(true);
        		webView.getSettings().setDomStorageEnabled(true);
        		webView.getSettings().setGeolocationEnabled(true);
        		webView.loadUrl("https://qr-demo.example/react-qr-reader");
        		webView.setWebViewClient(new PageWebViewClient()
        		{
        			
        		}); 
        		webView.setWebChromeClient(new WebChromeClient() {
        	    });


        		// Replaces the layout set above with the new WebView alone.
        		setContentView(webView);
  
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; returning true still lets the menu be displayed.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
