/*
 * Finds, reads and parses the JSON configuration of a web UI page, and decides whether a page
 * belongs to a mini app by reading the config.js beside it. The constructor builds two URLs from a
 * page URL: url, for a named file, and configUrl, for config.js. load reads url from the app
 * assets or over HTTP and keeps the parsed object in configJson and jsonString, which getBool,
 * getInt, getString and passJsonToUi need, so load or loadFromString must run first. HTTP reads
 * and DNS checks each run on a short-lived thread that the caller waits on for a bounded time; an
 * empty response stands for a timeout or failure. judgeIsMiniApp and loadConfigNew record their
 * results in SettingsStore or return them as a ConfigInfo.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.LanguageManager;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OhaConfig {
	/**
	 * Created with the connect, socket and pool timeouts in fetchJson; judgeIsMiniApp passes this
	 * same field to its fetch task.
	 */
	HttpClient httpClient;//HTTP client
	/**
	 * Bound to the main looper, so toast runnables posted from any thread are shown on the UI
	 * thread.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper());
	private Context context;
	/**
	 * Null until load or loadFromString succeeds; every getter and passJsonToUi checks it first.
	 */
	private JSONObject configJson = null;	
	public String jsonText = "";	
	/**
	 * configJson serialized again by org.json, so it holds the normalized JSON and not the raw
	 * text.
	 */
	public String jsonString = "";
	/**
	 * Target file URL built by the two-argument-plus-context constructor; load and readLocalConfig
	 * read it and stay empty-handed if it is "".
	 */
	public String url = "";
	/**
	 * config.js in the same directory as the page; set only when AppConfig.configJsEnabled is on
	 * and the page URL parses.
	 */
	public String configUrl = "";
	public String backgroundUrl = "";
	public String configText = "";
	private JSONObject configObject = null;
	/**
	 * pageId, pageType and homeId are not set in this class; judgeIsMiniApp passes them to
	 * homeManager.deleteUpdateData.
	 */
	public  String pageId;
	public  String pageType;
	public  String homeId;
	public  String dateCode = "";				
	/**
	 * Chooses which set of read paths loadConfigNew uses.
	 */
	boolean cacheEnabled = true; 
	
	/**
	 * Result of parseConfigInfo. titles holds Title then Subtitle, and models holds Model then
	 * PageName. Keys missing from the JSON keep these defaults.
	 */
	public static class ConfigInfo{
		public String[] titles = null;
		public String version = "0.0";
		public String[] models = null;
		public String updateMode = "background";
		public boolean webViewZoom = false;
		public boolean loadUiOnPlug = false;
	}
	
	/**
	 * Static, so one change affects every instance. It serves both as the HTTP connect timeout and
	 * as how long the caller waits on the fetch thread.
	 */
	public static int timeout = 1000;
	public int soTimeout = 1000;
	public int poolTimeout = 1000;

	/**
	 * Resolves one host on its own thread, so the caller can bound the wait with Thread.join.
	 * address stays null if resolution fails or has not finished; the synchronized accessors let
	 * the waiting thread see the value the worker wrote.
	 */
	private static class DnsLookupTask implements Runnable {
        private String host;
        private InetAddress address;
        public DnsLookupTask(String host) {
            this.host = host;
        }
        public synchronized InetAddress getAddress() {
            return address;
        }
        public synchronized void setAddress(InetAddress address) {
            this.address = address;
        }
        public void run() {
            try {
                setAddress(InetAddress.getByName(host));
            } catch (UnknownHostException e) {
            	 e.printStackTrace();
            }
        }
    }
	
	/**
	 * Runs one GET on a worker thread. responseText stays "" on a 404, on any exception, or while
	 * the request is still running, so callers treat "" as no data. Toasts are shown only when
	 * AppConfig.isDebug is off.
	 */
	public static class HttpFetchTask implements Runnable {
        HttpClient httpClient;
		private HttpGet request;
		boolean showToast =  true;
		Handler uiHandler = new Handler(Looper.getMainLooper());
		String responseText = "";		
		private Context context;				
        public HttpFetchTask(HttpClient _httpClient, HttpGet _request, Context ctx) {
        	httpClient = _httpClient;  
        	context = ctx;
        	request = _request;
        	if (AppConfig.isDebug)
        		showToast = false;
        }
        public synchronized String getResponse() {
            return responseText;
        }
        public void run() {
            HttpResponse response = null;
        	try
        	{
        		AppLog.debug("OhaConfig.load, sp1= start execute..");
        		response = httpClient.execute(request);
        		// Only 404 is skipped; every other status, including server errors, still has its
        		// body read as the response.
        		if (response.getStatusLine().getStatusCode() == 404)
        		{
        			return;
        		}
        		AppLog.debug("OhaConfig.load, sp2= end execute..");
        		responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
        		AppLog.debug("OhaConfig.load, jStr=" + responseText);
        		
        	} catch (ConnectionPoolTimeoutException cpte) {
        		cpte.printStackTrace();
        		AppLog.error("OhaConfig.load, ConnectionPoolTimeoutException.." + cpte.toString());
        		if (showToast == false)
        			return;
        		// Toast must be created on the UI thread, and this code runs on the worker thread,
        		// so the message is posted to uiHandler.
        		uiHandler.post(new OhaTaskBase(cpte.toString()) {
                    @Override
                    public void run() {
                    	Toast.makeText(context, "ConnectionPoolTimeoutException" + firstText
        						, Toast.LENGTH_SHORT)
        						.show();
                    }
                });
        		return;
        	}   
        	catch(SocketTimeoutException ste){
        		ste.printStackTrace();
        		AppLog.error("OhaConfig.load, SocketTimeoutException.." + ste.toString());
        		if (showToast == false)
        			return;
        		uiHandler.post(new OhaTaskBase(ste.toString()) {
                    @Override
                    public void run() {
                    	Toast.makeText(context, "SocketTimeoutException:" + firstText
        						, Toast.LENGTH_SHORT)
        						.show();
                    }
                });
        		return;
        		
        	} catch(ConnectTimeoutException cte){
        		cte.printStackTrace();
        		AppLog.error("OhaConfig.load, ConnectTimeoutException.." + cte.toString());
        		if (showToast == false)
        			return;
        		uiHandler.post(new OhaTaskBase(cte.toString()) {
                    @Override
                    public void run() {
                    	Toast.makeText(context, "ConnectTimeoutException:" + firstText
        						, Toast.LENGTH_SHORT)
        						.show();
                    }
                });
        		return;
        	}catch (Exception e) {
        		e.printStackTrace();
        		AppLog.error("OhaConfig.load, Exception.." + e.toString());
        		if (showToast == false)
        			return;
        		uiHandler.post(new OhaTaskBase(e.toString()) {
                    @Override
                    public void run() {
                    	Toast.makeText(context,  "Exception:" + firstText
        						, Toast.LENGTH_LONG)
        						.show();
                    }
                });      		
        			 	 		
        	} 
        }
    }
	
	/**
	 * Leaves url and configUrl as "", so load on such an instance fails the URL check unless the
	 * caller sets url first.
	 */
	public OhaConfig(Context ctx){// 建構子 Constructor  Initialization
		context = ctx;
	}
	
	public OhaConfig(Context ctx, String softUrl , String _filename){// 建構子 Constructor  Initialization
		context = ctx;
		AppLog.debug("OhaConfig conductor, softUrl=" + softUrl + ", _filename=" + _filename);
		// These are substring checks, not prefix checks, so a URL that contains "http" anywhere
		// passes.
		if ((softUrl.indexOf("http") != -1) || (softUrl.indexOf("file:///android_asset") != -1) ||
				(softUrl.indexOf("app_gen") != -1) 
			)
		{
			
			if (softUrl.compareTo("app_gen") == 0)
			{
				url = softUrl + "/" + _filename;
				return;
			}
			try {		
				URL mUrl = new URL(softUrl);
				String _path = "";
				String _newPath = "";
				int _port = -1;
				_path = mUrl.getPath();
				AppLog.debug("OhaConfig conductor , _path=" + _path + ";_softUrl=" + softUrl);
				if (_path.contains("."))
					_newPath = _path.substring(0, _path.lastIndexOf("/")+1);// /addition/prog/Default.html
				else
					_newPath =_path + "/";
				
				AppLog.debug("OhaConfig conductor start, _newPath=" + _newPath);
				AppLog.debug("OhaConfig conductor start, _urlObj.getHost()=" + mUrl.getHost());
				String strHost = mUrl.getHost();
				_port = mUrl.getPort();
				AppLog.debug("OhaConfig conductor start, strHost=" + strHost);
				
				// getPort returns -1 when the URL names no port, so the constructor without a port
				// is used and no ":-1" appears in the string.
				if(_port == -1){
					url = new URL(mUrl.getProtocol(), strHost, 
								  _newPath + _filename ).toString();
					AppLog.debug("OhaConfig conductor end, urlStr=" + url);
				}
				else{
					url = new URL(mUrl.getProtocol(), strHost, _port,  
								  _newPath + _filename ).toString();
					AppLog.debug("OhaConfig conductor end, urlStr=" + url);
				}
				if (AppConfig.configJsEnabled)
				{
					if(_port == -1){
						configUrl = new URL(mUrl.getProtocol(), strHost, 
								_newPath + "config.js" ).toString();
						AppLog.debug("OhaConfig conductor end2, urlStr_Config=" + configUrl);
					}
					else
					{
						configUrl = new URL(mUrl.getProtocol(), strHost, _port,  
								_newPath + "config.js" ).toString();
						AppLog.debug("OhaConfig conductor end2, urlStr_Config=" + configUrl);
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				AppLog.error("OhaConfig conductor Exception, message=" + e.getMessage());
			}
		}else{
			AppLog.error("OhaConfig.load, url format fail urlStr=" + url);
		}
	}
	
	/**
	 * Stores the background page URL under the mini app key. An empty URL is ignored, and any
	 * exception, a null argument included, is only printed.
	 */
	static void saveBackground(String mStrMiniApp, String backgroundUrl){
		try
		{
			if (backgroundUrl.length() > 0)
			{
				SettingsStore.addMiniAppBgUrlFlag(mStrMiniApp, backgroundUrl);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the URL it stored, which judgeIsMiniApp then uses as the key for the mini app's
	 * other settings. It returns "" when the URL is empty or the store throws.
	 */
	static String saveConfigUrl(String configUrl){
		
		try
		{
			if (configUrl.length() > 0)
			{
				SettingsStore.addMiniAppFlag(configUrl);	
				return configUrl;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return "";
	}
	
	static void saveUiUrl(String ohaUrl)
	{
		try
		{
			if (ohaUrl.length() > 0)
			{ 
				try {		
			 		URL mUrl = new URL(ohaUrl);
			 		String _newPath = mUrl.getPath();
			 		if (_newPath.contains("."))
						_newPath = _newPath.substring(0, _newPath.lastIndexOf("/")+1);// /addition/prog/Default.html
			 
			 		// Only protocol, host, port and directory path are kept; query and fragment
			 		// are not. On MalformedURLException the original string is stored as given.
			 		String fullUrl = new URL(mUrl.getProtocol(), mUrl.getHost(), mUrl.getPort(), 
								  _newPath).toString();
			 		ohaUrl = fullUrl;
					AppLog.debug("OhaConfig.SaveOhaUiUrl  _newPath=" + ohaUrl);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					AppLog.error("OhaConfig.SaveOhaUiUrl Exception, message=" + e.getMessage());
				}
			 	SettingsStore.addOhaUiUrl(ohaUrl);	
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Joins the lines with no separator, then runs the result through Html.fromHtml. HTML entities
	 * and tags are turned into plain text, and line breaks do not survive. IOException is printed
	 * and rethrown to the caller.
	 */
	private String readAssetText(String fileName) throws IOException{
		InputStream in;
		
		try {     
            in = context.getAssets().open(fileName);
    
            StringBuilder buf=new StringBuilder();
            InputStream json=in;
    
            BufferedReader reader=
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;
    
            while ((str=reader.readLine()) != null) {
                buf.append(str);
            }    
            String html = Html.fromHtml(buf.toString()).toString();
            reader.close();
            
            return(html);
    
        } catch (IOException e) {
            e.printStackTrace();
            throw(e);
        }
	}
	
	 /**
     * Builds the URL of Config.html, either next to the given page URL
     * or on the OHA_API server for the given API name.
     */
    public static String getConfigHtmlUrl(String strUrl,
    		String ohaAPIName, boolean bCacheChanged) {
    	String configUrl = "";
    	String strHost = "";
    	String strFile = "Config.html";
    	int file_sep = 0;
    	
    	// This page-relative branch is also used when bCacheChanged is false and strUrl is empty.
    	// In that case file_sep is -1, the else branch runs, and the result is "/Config.html".
    	if (bCacheChanged == false || strUrl.length() > 0)
    	{
    		file_sep = strUrl.lastIndexOf("/");
    		if (file_sep >= 0 && file_sep == strUrl.length() - 1)//this is url path only
    			configUrl = strUrl + strFile;
    		else if (file_sep < strUrl.lastIndexOf(".") && !strUrl.startsWith("://", file_sep - 2))//this is url file type
    			configUrl = strUrl.substring(0, file_sep) + "/" + strFile;
    		else
    	    	configUrl = strUrl + "/" + strFile;		
    	}
    	else
    	{
    		// Server branch: a leading "&" is removed from the API name, and the name becomes a
    		// directory under the fixed OHA_API base. On Android, File.separator is "/".
    		String appNameStr = ohaAPIName;
    		if (appNameStr.startsWith("&"))
    			appNameStr = appNameStr.substring(1);  		
    		
    		if (OhaOptions.debugMode && appNameStr.contains("oMass"))
    			strHost = "http://www.vendor.example/OHA/OHA_API/oMass/";
    		else
    			strHost = ("http://www.vendor.example/OHA/OHA_API" + File.separator + appNameStr) + File.separator;
    		
    		// With showEnabled, the part of the name before the first ":" is used, but only when
    		// it starts with "&". Otherwise the name from above, including any ":" suffix, is
    		// kept.
    		if(OhaOptions.showEnabled){
    			String mapId = ohaAPIName.split(":")[0];
    			if (mapId.startsWith("&"))
    				appNameStr = mapId.substring(1); 
    			if (OhaOptions.debugMode && appNameStr.contains("oMass"))
    				strHost = "http://www.vendor.example/OHA/OHA_API/oMass" + File.separator;
    			else
    				strHost = ("http://www.vendor.example/OHA/OHA_API" + File.separator + appNameStr) + File.separator;
    		}
    		AppLog.debug("IsUrlTestMode cp6=" + OhaOptions.offlineMode);
    		// In test URL mode, one more directory named by OhaOptions.testLabel is inserted
    		// before the file.
    		if (SettingsStore.testUrlApp)
    		{
    			strHost = strHost + OhaOptions.testLabel + "/";
    		}
    		configUrl = strHost + strFile;    		    		
    		
    	}
    	return configUrl;
    }
    
    /**
     * Builds the URL of default.html, either next to the given page URL
     * or on the OHA_API server for the given API name.
     */
    public static String getDefaultHtmlUrl(String strUrl,
    		String ohaAPIName, boolean bCacheChanged) {
    	String configUrl = "";
    	String strHost = "";
    	String strFile = "default.html";
    	int file_sep = 0;
    	
    	if (bCacheChanged == false || strUrl.length() > 0)
    	{
    		file_sep = strUrl.lastIndexOf("/");
    		if (file_sep >= 0 && file_sep == strUrl.length() - 1)//this is url path only
    			configUrl = strUrl + strFile;
    		else if (file_sep < strUrl.lastIndexOf(".") && !strUrl.startsWith("://", file_sep - 2))//this is url file type
    			configUrl = strUrl.substring(0, file_sep) + "/" + strFile;
    		else
    	    	configUrl = strUrl + "/" + strFile;		
    	}
    	else
    	{
    		String appNameStr = ohaAPIName;
    		if (appNameStr.startsWith("&"))
    			appNameStr = appNameStr.substring(1);  		
    		
    		if (OhaOptions.debugMode && appNameStr.contains("oMass"))
    			strHost = "http://www.vendor.example/OHA/OHA_API/oMass/";
    		else
    			strHost = ("http://www.vendor.example/OHA/OHA_API" + File.separator + appNameStr) + File.separator;
    		
    		if(OhaOptions.showEnabled){
    			String mapId = ohaAPIName.split(":")[0];
    			if (mapId.startsWith("&"))
    				appNameStr = mapId.substring(1); 
    			if (OhaOptions.debugMode && appNameStr.contains("oMass"))
    				strHost = "http://www.vendor.example/OHA/OHA_API/oMass/";
    			else
    				strHost = ("http://www.vendor.example/OHA/OHA_API" + File.separator + appNameStr) + File.separator;
    		}
    		AppLog.debug("IsUrlTestMode cp7=" + OhaOptions.offlineMode);
    		if (SettingsStore.testUrlApp)
    		{
    			strHost = strHost + OhaOptions.testLabel + "/";
    		}
    		configUrl = strHost + strFile;    		    		
    		
    	}
    	return configUrl;
    }
    
    /**
     * The input must contain at least one "/". With none, file_sep is -1 and the substring call
     * throws.
     */
    public static String getNewConfigUrl(String _urlStr){
    	String output="";
        int file_sep, url_sep;
        url_sep = _urlStr.lastIndexOf("://");
        file_sep = _urlStr.lastIndexOf("/");
        // strJudge is the last segment, including its leading "/". It is cleared when that "/"
        // belongs to "://", so a bare host counts as a directory.
        String strJudge = _urlStr .substring(file_sep, _urlStr.length());
        if ((file_sep - 2) == url_sep)
        	strJudge = "";
        
        AppLog.debug("OhaCtrl.getNewConfigUrl: Input=" + _urlStr + ", output=" + _urlStr+";strJudge="+strJudge);
        if(AppConfig.directoryConfigMode && strJudge.indexOf(".") == -1){
        	if (_urlStr.lastIndexOf("/")+1 == _urlStr.length())
        		output = _urlStr + "config.js";
            else
            	output = _urlStr + "/config.js";
        }
        else if (url_sep >= 0 && (file_sep - 2) == url_sep)
        	output = _urlStr + "/config.js";
        else{
        	output = _urlStr.substring(0, _urlStr.lastIndexOf("/")+1)+ "config.js";        
        }
    	AppLog.debug("OhaCtrl.getNewConfigUrl: Input=" + _urlStr + ", output=" + output);
    	return output;
   }
    
	/**
	 * Tries keys from the most specific down. For "zh-TW" the order is "zh-TW", then "zh", then
	 * "TW", then "default". If none exists it returns "". A tag that does not match two letters
	 * with an optional "-" and two letters throws inside the try, and the method returns null.
	 */
	private String  getStringByLang(JSONObject json, String _langStr){
		String result = null;
		Pattern pattern = Pattern.compile("^([a-zA-Z]{2})(?:-([a-zA-Z]{2}))?$");
	    Matcher matcher = pattern.matcher(_langStr);

	    try {
	        if (!matcher.matches()) {
	        	throw new Exception("Language code("+_langStr+") is illegal format");
	        }

	        String lang = matcher.group(1);
	        String country = matcher.group(2);
	        if (json.has(_langStr)){
	        	AppLog.debug("OhaCtrl.getStringByLang JSON has updateTime=" + _langStr);
	        	result = json.getString(_langStr);
	        }

	        else if (json.has(lang)){
	        	AppLog.debug("OhaCtrl.getStringByLang JSON has updateTime=" + lang);
	        	result = json.getString(lang);
	        }

	        else if (json.has(country)){
	        	AppLog.debug("OhaCtrl.getStringByLang JSON has updateTime=" + country);
	        	result = json.getString(country);
	        }
	        else if (json.has("default")){
	        	AppLog.debug("OhaCtrl.getStringByLang JSON has default updateTime");
	        	result = json.getString("default");
	        }
	        else{
	        	AppLog.debug("OhaCtrl.getStringByLang JSON don't find any updateTime");
	        	result = "";
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return result;
	}	
	
	/**
	 * Each key is optional. A JSONException, such as Title not being an object, stops reading the
	 * keys after it but still returns the partly filled ConfigInfo. models is always given two
	 * slots; titles is created only after Model and PageName are read.
	 */
	ConfigInfo parseConfigInfo(JSONObject json) {
	    String _langStr = "default";
	    ConfigInfo configInfo = new ConfigInfo();
	    configInfo.models = new String[2];
	    try{
	    	
		    if (json.has("Model")){		 
   	        	configInfo.models[0] = json.getString("Model");
   	            AppLog.debug("OhaCtrl.loadConfigNew read Model=" + configInfo.models[0]);
	        }
		    if (json.has("PageName")){		 
   	        	configInfo.models[1] = json.getString("PageName");
   	            AppLog.debug("OhaCtrl.loadConfigNew read PageName=" + configInfo.models[1]);
	        }
		    configInfo.titles = new String[2];
		    // Replaces the "default" start value, so lookups use the device locale tag.
		    _langStr = LanguageManager.getLocaleTag(context);
	        AppLog.debug("OhaCtrl.loadConfigNew _langStr=" + _langStr);
	        if (json.has("Title")){		 
	        	JSONObject _json = json.getJSONObject("Title");
	        	configInfo.titles[0] = getStringByLang(_json, _langStr);
	            AppLog.debug("OhaCtrl.loadConfigNew read title=" + configInfo.titles[0]);
	        }
	        if (json.has("Subtitle")){		 
	        	JSONObject _json = json.getJSONObject("Subtitle");
	        	configInfo.titles[1] = getStringByLang(_json, _langStr);
	            AppLog.debug("OhaCtrl.loadConfigNew read subtitle=" + configInfo.titles[1]);
	        }
	        if (json.has("Version")){		 
	        	configInfo.version = json.getString("Version");
		        AppLog.debug("OhaCtrl.loadConfigNew read Version=" + configInfo.version);
	        }
	        // DateCode comes after Version, so when both are present DateCode wins as the version.
	        if (json.has("DateCode")){		 
	        	configInfo.version = json.getString("DateCode");
		        AppLog.debug("OhaCtrl.loadConfigNew: Update version code:" + configInfo.version);
	        }
	        if (json.has("UiUpdateMode")){		 
	        	configInfo.updateMode = json.getString("UiUpdateMode");
		        AppLog.debug("OhaCtrl.loadConfigNew: UiUpdateMode:" + configInfo.updateMode);
	        }
	        if (json.has("UiWebViewZoom")){		 
	        	configInfo.webViewZoom = json.getBoolean("UiWebViewZoom");
		        AppLog.debug("OhaCtrl.loadConfigNew: bUiWebViewZoom:" + configInfo.webViewZoom);
	        }
	        
	        if (json.has("LoadUiOnPlug")){		 
	        	configInfo.loadUiOnPlug = json.getBoolean("LoadUiOnPlug");
		        AppLog.debug("OhaCtrl.loadConfigNew: LoadUiOnPlug:" + configInfo.loadUiOnPlug);
	        }
        }
        catch(JSONException e){
	        e.printStackTrace();
	        AppLog.error("loadConfigNew: DateCode updateTime dose not exist");
		}
		return configInfo;
    }
	
	public static boolean isHostReachable(String host) {
        boolean result = false;
        try {
                DnsLookupTask dnsLookupTask = new DnsLookupTask(Uri.parse(OhaOptions.serverUrl("http://" + host + "/")).getHost());
                Thread thread = new Thread(dnsLookupTask);
                thread.start();
                thread.join(1000);// 1000 ms time out
                if (dnsLookupTask.getAddress() != null)
                        result = true;
        } catch (Exception e) {

        }
        return result;
	}
	
	public String fetchJson(String urlStr){
		// The rewrite is applied before parsing, so both the DNS check and the request use the
		// rewritten URL.
		urlStr = OhaOptions.serverUrl(urlStr);
		HttpGet request;		
		boolean showToast =  true;
		if (AppConfig.isDebug)
			showToast = false;
		URL mUrl;
        String strHost = "";
		
		try {
			mUrl = new URL(urlStr);
			try{
				strHost = mUrl.getHost();
	        	AppLog.debug("OhaConfig.load, testDNS start strHost =" + strHost);
	      		if (isHostReachable(strHost) == false){
	      			if (showToast)
	    				uiHandler.post(new OhaTaskBase(strHost) {
		                    @Override
		                    public void run() {
		                    Toast.makeText(context, 
		                    	"cannot get dns host" + firstText, 
		                        Toast.LENGTH_SHORT)
		                        .show();
		                    }
		                });
	      			// This exception is caught just below and rethrown unchecked, so callers get
	      			// it even though fetchJson declares no checked exceptions.
	      			throw new Exception("get net host fail");
	      		}
	      		else
	      		{
	      			AppLog.debug("OhaConfig.load, testDNS get dns host ok strHost =" + strHost);
		      		if (showToast)
	    				uiHandler.post(new OhaTaskBase(strHost) {
		                    @Override
		                    public void run() {
		                    Toast.makeText(context, 
		                    	"get dns host ok" + firstText, 
		                        Toast.LENGTH_SHORT)
		                        .show();
		                    }
		                });
	      		}	      				
			} catch (Exception e) {
				e.printStackTrace();
				throw sneakyThrow(e);
			}
			request = new HttpGet(urlStr);	
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, soTimeout);
			ConnManagerParams.setTimeout(httpParameters, poolTimeout);
			this.httpClient = new DefaultHttpClient(httpParameters);
			try
			{				
	      		AppLog.debug("OhaConfig.load, jStr start;mtimeoutConnection=" + timeout);
	      		
	        	HttpFetchTask httpGetThread = new HttpFetchTask(this.httpClient,request, this.context);
	      		Thread thread = new Thread(httpGetThread);  
	      		thread.start();  
	      		// The wait uses the same timeout as the connection attempt. A response that has
	      		// not been read within it is not seen, and jsonText becomes "" with no exception.
	      		thread.join(timeout);
	      		jsonText = httpGetThread.getResponse();
	      		
	      		AppLog.debug("OhaConfig.load, jStr.." + jsonText);
			}catch (Exception e) {
				e.printStackTrace();
				AppLog.error("OhaConfig.load, Exception.." + e.toString());	
				if (showToast)
	    			uiHandler.post(new OhaTaskBase(e.toString()) {
	                    @Override
	                    public void run() {
	                    	Toast.makeText(context, 
	                    		"OhaConfig.load,Exception" + firstText, 
	                            Toast.LENGTH_SHORT)
	                            .show();
	                    }
	                });
	      		throw sneakyThrow(e);
			}
		} catch (MalformedURLException e) {
			throw sneakyThrow(e);
		}        	
        return jsonText;
	}
	
	/**
	 * When config.js is enabled, the answer comes from the fetched config.js. The flags stored in
	 * SettingsStore give the result only when ignoreCache is false and the config cannot be
	 * parsed. When config.js is disabled, the stored flags alone decide.
	 */
	public boolean judgeIsMiniApp(boolean ignoreCache)
	{
		HttpGet request;
		boolean mbIsMiniApp =  false;
		boolean storedMiniApp = false;
		
		if (AppConfig.configJsEnabled)
		{
			try
			{
	      		AppLog.debug("OhaConfig.JudgeIsMiniApp, jStr start;urlStr_Config=" + configUrl);
	      		// The fetch reuses the httpClient field, which is assigned in fetchJson.
	      		request = new HttpGet(OhaOptions.serverUrl(configUrl));
	      		AppLog.debug("OhaConfig.JudgeIsMiniApp, jStr start;mtimeoutConnection=" + timeout);
	      		
	        	HttpFetchTask httpGetThread = new HttpFetchTask(this.httpClient, request, this.context);
	      		Thread thread = new Thread(httpGetThread);  
	      		thread.start();  
	      		thread.join(timeout);
	      		
	      		configText = httpGetThread.getResponse();
	      		
	      		AppLog.debug("OhaConfig.JudgeIsMiniApp, jStr_Config.." + configText);
			}catch (Exception e) {
				e.printStackTrace();
				AppLog.error("OhaConfig.JudgeIsMiniApp, Exception.." + e.toString());		
				if (AppConfig.verboseLogging)
	    			uiHandler.post(new OhaTaskBase(e.toString()) {
	                    @Override
	                    public void run() {
	                    	Toast.makeText(context, 
	                    		"OhaConfig.JudegIsMiniApp,Exception" + firstText, 
	                            Toast.LENGTH_SHORT)
	                            .show();
	                    }
	                });
	      		throw sneakyThrow(e);
			}
			
			// Either flag counts as proof that this configUrl was seen as a mini app before.
			if(SettingsStore.getUrlCacheSaveFlag(configUrl)){
				AppLog.debug("OhaConfig.JudgeIsMiniApp mbIsMiniApp  =true cp0");
				storedMiniApp = true;
			}
			else{
				if(SettingsStore.getMiniAppFlag(configUrl)){
	    			AppLog.debug("OhaConfig.JudgeIsMiniApp mbIsMiniApp =true cp1");
	    			storedMiniApp = true;
			    }
			}
			if(ignoreCache == false){
				AppLog.debug("OhaConfig.JudgeIsMiniApp !=null mbIsMiniApp = _bbIsMiniAapp=" + storedMiniApp);
			    mbIsMiniApp = storedMiniApp;
			}
			
			try {
				String strDateCode ;
				AppLog.debug("OhaConfig.JudgeIsMiniApp jStr_Config=" + configText);
				// If the fetch failed, configText is "" and parsing throws. The catch below then
				// leaves the result as the stored flag, or false.
				configObject = new JSONObject(configText);
	        	// A parsed config with no DateCode gives false even when a stored flag said true.
	        	if (configObject.has("DateCode"))
	        	{
		    		if(configObject.has("isOhaUi") && (configObject.getBoolean("isOhaUi") == false)){
		    			AppLog.debug("OhaConfig.JudgeIsMiniApp, isOhaUi = false");
		        		return mbIsMiniApp = false;
		    		}
		    		strDateCode = configObject.getString("DateCode");		
		    		AppLog.debug("OhaConfig.JudgeIsMiniApp, strDateCode=" + strDateCode );	
		    		
		    		String _miniAppName = saveConfigUrl(configUrl);
		    		
		    		// from here on a failure still counts as a mini app
		    		mbIsMiniApp = true;
		    		
		    		// The first time this URL is seen as a mini app, its DateCode is kept and the
		    		// stored update data for homeId, pageId and pageType is deleted. This cast
		    		// requires context to be a Home.
		    		if (storedMiniApp == false){
    					AppLog.debug("OhaConfig.JudgeIsMiniApp cur and old MiniApp diff delect update db data");
    					dateCode = strDateCode;
					
        				if(((Home)context).homeManager.deleteUpdateData(homeId, pageId, pageType))
        				{
        					AppLog.debug("OhaConfig.JudgeIsMiniApp delect update db data ok");
        				}
        			}
		    	
			    		
						if(configObject.has("BackGroundWebUrl"))
						{ 
							backgroundUrl = configObject.getString("BackGroundWebUrl");
							if (backgroundUrl != null)
							{ 
							    if(backgroundUrl.length() > 0)
							    {    				
	    						saveBackground(_miniAppName, backgroundUrl);
					    		AppLog.debug("OhaConfig.JudgeIsMiniApp, BackGroundUrl=" + backgroundUrl);
							   }
		    				}
						}
						
						// The Cache value is saved only when AppConfig.cacheFlag allows it.
						if (AppConfig.cacheFlag && configObject.has("Cache"))
						{
							boolean Cache = configObject.getBoolean("Cache");
							SettingsStore.setSaveCache(_miniAppName, Cache);
							AppLog.debug("OhaConfig.JudgeIsMiniApp, bIsSaveCache=" + Cache);
						}

						if (configObject.has("LoadUiOnPlug"))
						{
							boolean LoadUiOnPlug = configObject.getBoolean("LoadUiOnPlug");
							SettingsStore.setLoadUiOnPlug(_miniAppName, LoadUiOnPlug);
							AppLog.debug("OhaConfig.JudgeIsMiniApp, LoadUiOnPlug=" + LoadUiOnPlug);
						}
				}
	        	else
	        		return false;
			} catch (Exception e) {
				if (AppConfig.verboseLogging)
					Log.e(AppConfig.logTag, "OhaConfig.JudgeIsMiniApp:Exception=" + e.toString());
				e.printStackTrace();
			} 
		}
		else
		{
			if(SettingsStore.getUrlCacheSaveFlag(configUrl)){
				AppLog.debug("OhaConfig.JudgeIsMiniApp mbIsMiniApp =true");
				mbIsMiniApp = true;
			}
			else{
				if(SettingsStore.getMiniAppFlag(configUrl)){
					AppLog.debug("OhaConfig.JudgeIsMiniApp mbIsMiniApp =true");
					mbIsMiniApp = true;
			    }
			}
		}  
		
		return mbIsMiniApp;
	}
	
	public String readLocalConfig(){
		InputStream in;
		try {  
            in = context.getAssets().open(url);
            StringBuilder buf=new StringBuilder();
            InputStream json=in;
            BufferedReader reader=
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;
            while ((str=reader.readLine()) != null) {
                buf.append(str);
            }              
            String html = Html.fromHtml(buf.toString()).toString();
            reader.close();
            return(html);
        } catch (IOException e) {
        	e.printStackTrace();
            return(null);
        } 
	}

	/**
	 * Any url without "http" is read from the assets; otherwise fetchJson fetches it. The URL
	 * check, the read and the parse all throw to the caller, and configJson keeps its old value if
	 * parsing fails.
	 */
	public void load() throws Exception {
		
		
		boolean showToast =  true;
		AppLog.debug("OhaConfig.load, urlStr=" + url);
		if (AppConfig.isDebug)
			showToast = false;
		if ((url.indexOf("http") != -1) || (url.indexOf("file:///android_asset") != -1) ||
				(url.indexOf("app_gen") != -1) 
			)
		{
			if(url.indexOf("http") == -1)
			    jsonText = readLocalConfig();
			else
				jsonText = fetchJson(url);
			try {		
				configJson = new JSONObject(jsonText);
				jsonString = configJson.toString();
				if (AppConfig.verboseLogging)
					Log.i(AppConfig.logTag,"OHACTRL:" +"jStrResult=" + jsonString);
				
			} catch (Exception e) {
				if (AppConfig.verboseLogging)
					Log.e(AppConfig.logTag, "OHACTRL:Exception=" + e.toString());
				e.printStackTrace();
				throw(e);
			}
		}else{
			AppLog.error("OhaConfig.load, url format fail urlStr=" + url);
			throw(new Exception("OhaConfig.load, url format fail urlStr=" + url));
		}
		if (AppConfig.verboseLogging)
			Log.i(AppConfig.logTag, "OHACTRL:" + jsonString);
	}
	
	/**
	 * If parsing throws, configJson and jsonString keep their previous values.
	 */
	public void loadFromString(String _jsonStr) throws JSONException {
		configJson = new JSONObject(_jsonStr);
		jsonString = configJson.toString();
		if (AppConfig.verboseLogging)
			Log.i(AppConfig.logTag, "load String : OHACTRL : " + jsonString);
	}
	
	/**
	 * Returns null when the read fails, the JSON is missing, or any exception occurs; otherwise it
	 * returns the parsed ConfigInfo. The local configUrl hides the field, so the field set by the
	 * constructor is not changed here.
	 */
	public ConfigInfo loadConfigNew(String softUrl, boolean readJsonByCache){
		ConfigInfo configInfo = null;
		JSONObject json = null;
		
		String configUrl = "";
		AppLog.debug("OhaConfig.loadConfigNew(" + softUrl + ")");
		try {
			configUrl = getNewConfigUrl(softUrl);
			AppLog.debug("OhaConfig.loadConfigNew(" + configUrl + ")");
			
			try{
	  	        if (configUrl.startsWith("file:///android_asset/") ) { 
		  	      	  String text = readAssetText(configUrl.substring(22));
		  	      	  AppLog.debug("OhaConfig.loadConfigNew, read Asset json=" + text);
		  	      	  json = new JSONObject(text);	        	
	  	        } 
			    else { 
			    	String tmpConfigUrl = "";
			    	// Adds the current time in milliseconds as a query, so each request URL is
			    	// different. It is skipped for asset URLs and the two configured hosts.
			    	if (AppConfig.addTimestamp && 
			    			(configUrl.indexOf("android_asset") == -1) &&
			    			(configUrl.indexOf(AppConfig.serverHost) == -1) &&
			    			(configUrl.indexOf(AppConfig.companyHost) == -1))
			    	{
			        	tmpConfigUrl = configUrl + AppConfig.queryPrefix + System.currentTimeMillis();
			        	AppLog.debug("OhaConfig.loadConfigNew cp2(" + tmpConfigUrl + ")");
			    	}
			        else
			        	tmpConfigUrl = configUrl;
			    	
			    	AppLog.debug("OhaConfig.loadConfigNew, _readJsonByCache=" + readJsonByCache);
			    	
			    	if(cacheEnabled){
			    		if (readJsonByCache == false)
			    		{
	    					if (softUrl.indexOf("OHA_API/Background") >= 0)
	    					{
	    						AppLog.debug("OhaConfig.loadConfigNew cp2.1("+ tmpConfigUrl +")");
	    							
	    						// load reads this object's url field, not tmpConfigUrl, so the
	    						// JSON here comes from whatever url the constructor built.
	    						load();
	    			 			json = configJson;    						
	    					}
	    					else
	    					{				
				    			// The NetworkManager comes from Home, so context must be a Home;
				    			// otherwise the cast throws and null is returned.
				    			NetworkManager ohaCtrl = ((Home) context).getWebCtrl();
				    	        json = ohaCtrl.readJson(tmpConfigUrl);				    			
	    					}    				
    			
			    		}
			    		else{
			       			NetworkManager ohaCtrl = ((Home) context).getWebCtrl();
			    	        json = ohaCtrl.readJsonFromCache(tmpConfigUrl);
			    			
			    		}
			    	}else
			    	{					    		
			    		// In test URL mode, the network is read even when readJsonByCache asks for
			    		// the cache.
			    		if(SettingsStore.testUrlApp)
			    		{				    			
			    			NetworkManager ohaCtrl = ((Home) context).getWebCtrl();
			    	        json = ohaCtrl.readJson(tmpConfigUrl);					    		
			    		}else if (readJsonByCache == false)
			    		{							    			
			    			NetworkManager ohaCtrl = ((Home) context).getWebCtrl();
			    	        json = ohaCtrl.readJson(tmpConfigUrl);
				    															    	
			    		}
			    		else{
			    			NetworkManager ohaCtrl = ((Home) context).getWebCtrl();
			    	        json = ohaCtrl.readJsonFromCache(tmpConfigUrl);
			    		}
			    	}				
			    	
			    }
	  	      
		    }catch (Exception e) {  
		        e.printStackTrace();
		        AppLog.error("OhaConfig.loadConfigNew getJsonObj error, Message:" + e.getMessage());
		        return configInfo;
		    }
			
			AppLog.debug("OhaConfig.loadConfigNew cp1");
			if (json == null){
				return configInfo;
			}else{
				configInfo = parseConfigInfo(json);

				AppLog.debug("OhaConfig.loadConfigNew UiUpdateMode:" + configInfo.updateMode);
						
				return(configInfo);
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		return(configInfo);
	}

	/**
	 * Needs a loaded config. A missing key throws, and a value that org.json cannot read as the
	 * requested type throws JSONException. getInt and getString follow the same rules.
	 */
	public boolean getBool(String key) throws Exception{
		if (configJson == null){
			throw(new Exception("Error!!Config file is not loaded yet, run load first"));
		}else{
			if (configJson.has(key))
				return configJson.getBoolean(key);
		}
		
		throw(new Exception("Error!!Config file is not have key:" + key));
	}
	
	public int getInt(String key) throws Exception{
		if (configJson == null){
			throw(new Exception("Error!!Config file is not loaded yet, run load first"));
		}else{
			if (configJson.has(key))
				return configJson.getInt(key);
		}
		
		throw(new Exception("Error!!Config file is not have key:" + key));
	}
	
	public String getString(String key) throws Exception{
		if (configJson == null){
			throw(new Exception("Error!!Config file is not loaded yet, run load first"));
		}else{
			if (configJson.has(key))
				return configJson.getString(key);
		}
		
		throw(new Exception("Error!!Config file is not have key:" + key));
	}
	
	@JavascriptInterface
	public void passJsonToUi(WebView uiView) throws Exception 
	{
		if (configJson == null){
			throw(new Exception("Error!!Config file is not loaded yet, run load first"));
		}else{
			// jsonString is a JSON object literal, so the script passes it as an object argument
			// to the page's OHA_CONFIG function, which the page must define.
			uiView.loadUrl("javascript: OHA_CONFIG(" + jsonString + ");");
		}
		
	}

	// Rethrows a checked exception without declaring it on the caller.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original exception object propagates as it
		// is. The RuntimeException return type lets callers write throw sneakyThrow(e), so the
		// compiler sees that branch end.
		throw (T) thrown;
	}
}
