/*
 * Fetches an admin configuration file from a server and checks the device model, the current URL
 * and today's date against it. The constructor turns a command such as "@adm:x" into a file URL
 * and calls load. load checks that the host resolves, builds the shared HTTP client with the three
 * timeouts, downloads the body on a worker thread and parses it as JSON for passJsonToUi.
 * judgeAdminBurn downloads the same URL again with that client, reads its entries into public
 * fields, then runs the model, URL and expiry checks. Failures come back either as false with
 * errorMessage set or as exceptions rethrown unchecked.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.OhaOptions;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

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
import org.json.JSONObject;

/**
 * webサーバーから管理用設定JSONデータを読み込む
 * URLはコンストラクタで組み立て、loadで実際の読み込みを行う(コンストラクタからも呼び出される)
 * judgeAdminBurnで設定のモデル名・URL・有効期限を確認する
 */
public class AdminConfigLoader{

	private Context context = null;
	private JSONObject loadedJson = null;
	public String responseText="";
	public String configString = "";
	public String url ="";
	public String configUrl ="";
	public String configText ="";
	private JSONObject configJson = null;
	/**
	 * Timeouts are in milliseconds; connectTimeout also bounds how long load and judgeAdminBurn
	 * wait for the fetch thread.
	 */
	public int connectTimeout = 10000;
	public int socketTimeout = 10000;
	public int poolTimeout = 10000;
	/**
	 * Toasts are posted through this handler so they run on the main thread, whatever thread load
	 * runs on.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());
	HttpClient httpClient;
	/**
	 * JSON keys read by judgeAdminBurn: wrUrl, wrModel and msg sit at the top level, and the other
	 * three sit inside the check object.
	 */
	String wrUrlKey = "wrUrl";
	String wrModelKey = "wrModel";
	String msgKey = "msg";
	String checkKey = "check";
	String validDateKey = "validDate";
	String modelKey = "model";
	String urlKey = "url";
	public String errorMessage;
	public String message;
	/**
	 * Assigned by judgeAdminBurn only when the key exists, so a value from an earlier call stays
	 * if a later response lacks that key.
	 */
	public String wrUrl=null;
	public String wrModel=null;
	public String validDate=null;
	public String model=null;
	public String url2=null;

	public AdminConfigLoader(Context context,String strCmd) {
		this.context = context;
		AppLog.info("OhaSearchBarAdmin conductor, _strCmd ="+strCmd);
		String urlStr = OhaOptions.serverUrl("https://www.vendor.example/OHAUI/appadmin/adm_" + strCmd.replace("@adm:","") + ".js");
		try {
			URL urlVal = new URL(urlStr);
			// Rebuilding the URL from protocol, host, port and path drops any query string or
			// fragment, and a port of -1 keeps the scheme's default. If the URL is malformed, url
			// stays empty and load rejects it.
			url = new URL(urlVal.getProtocol(), urlVal.getHost(), urlVal.getPort(), urlVal.getPath()).toString();
			configUrl=url;
			AppLog.info("OhaSearchBarAdmin conductor end2, urlStr_Config="+configUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			AppLog.error("OhaSearchBarAdmin conductor Exception, message="+e.getMessage());
		}

		try {
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs one GET on a worker thread. result stays empty until the whole body has been read as
	 * UTF-8, so a caller whose join times out, or whose request fails, reads an empty string.
	 */
	private static class ConfigFetcher implements Runnable{
		boolean toastEnabled = true;
		HttpClient client;
		private Context context;
		private HttpGet request;
		String result = "";
		Handler mainHandler = new Handler(Looper.getMainLooper());

		public ConfigFetcher(HttpClient client, HttpGet request,Context context) {
			super();
			this.client = client;
			this.context=context;
			this.request = request;
			// In debug builds failures are only logged and no toast is shown.
			if(AppConfig.isDebug) this.toastEnabled = false;
		}

		public synchronized String getResult() {
			return result;
		}

		public void run() {
			try {
				AppLog.info("OhaConfig.load, sp1= start execute..");
				HttpResponse httpRes = this.client.execute(this.request);
				AppLog.info("OhaConfig.load, sp2= end execute..");
				result = EntityUtils.toString(httpRes.getEntity(), "UTF-8");
				AppLog.info("OhaConfig.load, sp3= end jStr.."+result);
			} catch (ConnectionPoolTimeoutException cpe) {
				cpe.printStackTrace();
				AppLog.info("OhaConfig.load, ConnectionPoolTimeoutException.."+cpe.toString());
				if(!toastEnabled) return;
				mainHandler.post(new OhaTaskBase(cpe.toString()) {
					public void run() {
						Toast.makeText(context, "ConnectionPoolTimeoutException" + firstText, Toast.LENGTH_SHORT).show();
					}
				});
			} catch (SocketTimeoutException ste) {
				ste.printStackTrace();
				AppLog.info("OhaConfig.load, SocketTimeoutException.."+ste.toString());
				if(!toastEnabled) return;
				mainHandler.post(new OhaTaskBase(ste.toString()) {
					public void run() {
						Toast.makeText(context, "SocketTimeoutException:" + firstText, Toast.LENGTH_SHORT).show();
					}
				});
			} catch (ConnectTimeoutException cte2) {
				cte2.printStackTrace();
				AppLog.info("OhaConfig.load, ConnectTimeoutException.."+cte2.toString());
				if(!toastEnabled) return;
				mainHandler.post(new OhaTaskBase(cte2.toString()) {
					public void run() {
						Toast.makeText(context, "ConnectTimeoutException:" + firstText, Toast.LENGTH_SHORT).show();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.info("OhaConfig.load, Exception.."+e.toString());
				if(!toastEnabled) return;
				mainHandler.post(new OhaTaskBase(e.toString()) {
					public void run() {
						Toast.makeText(context, "Exception:" + firstText, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Resolves a host name on its own thread so the caller can stop waiting after a timeout.
	 * address stays null if the name is unknown or the lookup has not finished.
	 */
	private static class DnsResolver implements Runnable{

		private String host;
		private InetAddress address;

		public DnsResolver(String host) {
			super();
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
				setAddress(InetAddress.getByName(this.host));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only checks that the name resolves within 1000 ms, not that a connection works. On timeout
	 * the lookup thread keeps running, but the address read here is still null, so false is
	 * returned; an interrupt while waiting also gives false.
	 */
	public static boolean isHostReachable(String host) {
		boolean isReachable  = false;
		try {
			DnsResolver resolver = new DnsResolver(host);
			Thread thread = new Thread(resolver);
			thread.start();
			thread.join(1000);

			isReachable = (resolver.getAddress() != null);
		} catch (Exception e) {
		}
		return isReachable;
	}

	/**
	 * Returns true when the check value is empty, when it equals the original name, or when one of
	 * its comma-separated entries matches. An entry matches when it equals the original, or, for
	 * an original with colon-separated parts, when every one of those parts appears among the
	 * entry's parts in any order. The entries are split from the model field, which judgeAdminBurn
	 * also passes in as _strCheckModelName.
	 */
	boolean checkModelName(String _strOrgModelName,String _strCheckModelName ) {
		if(_strCheckModelName.length() == 0)
			return true;

		if(_strOrgModelName.equals(_strCheckModelName))
			return true;

		String[] CheckModelAry = model.split(",");
		final int nLen = CheckModelAry.length;
		// A value made only of commas, such as ",,", splits into zero entries and is accepted.
		if(nLen == 0) return true;
		AppLog.info( "OhaSearchBarAdmin.CheckModelName start _strOrgModelName = " + _strOrgModelName);

		for (int i = 0; i < nLen; i++) {

			String strCheckModelTemp = CheckModelAry[i];
			AppLog.info( "OhaSearchBarAdmin.CheckModelName cp0 strCheckModelTemp = " + strCheckModelTemp);

			if ( strCheckModelTemp.equals(_strOrgModelName))
			{
				AppLog.info( "OhaSearchBarAdmin.CheckModelName OrgModelSub return true cp0 ");
				return true;
			}
			String[] OrgModelSub = _strOrgModelName.split(":");
			AppLog.info( "OhaSearchBarAdmin.CheckModelName OrgModelSub size = "+OrgModelSub.length);

			// An original without a colon can only match an entry exactly, and that case was
			// tested above.
			if (OrgModelSub.length == 1)
				continue;

			String[] CheckModelSub = strCheckModelTemp.split(":");
			int nSubLen = OrgModelSub.length;

			// A match needs every part of the original to occur in the entry. For example,
			// "X:Y" against "X:Y:Z" finds both of its 2 parts.
			int nFindCount = 0;
			for (int orgIdx = 0; orgIdx < nSubLen; orgIdx++) {
				AppLog.info( "OhaSearchBarAdmin.CheckModelName OrgModelSub[" + orgIdx + "]= "+OrgModelSub[orgIdx]);

				int nLen3 = CheckModelSub.length;
				AppLog.info( "OhaSearchBarAdmin.CheckModelName size = "	+ OrgModelSub.length);
				for (int checkIdx = 0; checkIdx < nLen3; checkIdx++) {
					AppLog.info( "OhaSearchBarAdmin.CheckModelName CheckModelSub["	+ checkIdx + "]= "+CheckModelSub[checkIdx]);
					if (OrgModelSub[orgIdx].equals(CheckModelSub[checkIdx])) {
						nFindCount++;
						break;
					}
				}
				AppLog.info( "OhaSearchBarAdmin.CheckModelName CheckModelSub.length =" + OrgModelSub.length + ";nFindCount="+nFindCount);
				if (nFindCount == OrgModelSub.length)
				{
					AppLog.info( "OhaSearchBarAdmin.CheckModelName OrgModelSub return true  ");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The DM.html page is treated as an empty URL, so it passes when the check URL is empty.
	 * Otherwise the two URLs must be equal as given, or equal after both pass through
	 * NetLoader.ensureTrailingSlash.
	 */
	boolean checkUrl(String _strOrgUrl,String _strCheckUrl ) {
		AppLog.info( "OhaSearchBarAdmin.CheckUrl start _strOrgUrl = " + _strOrgUrl);
		if(_strOrgUrl.equals("api://bg/DM.html"))
			_strOrgUrl = "";

		AppLog.info( "OhaSearchBarAdmin.CheckUrl start _strCheckUrl = " + _strCheckUrl);
		if(_strOrgUrl.equals(_strCheckUrl))
			return true;

		String _strOrgUrlTemp = NetLoader.ensureTrailingSlash(_strOrgUrl);
		String _strCheckUrlTemp = NetLoader.ensureTrailingSlash(_strCheckUrl);
		AppLog.info( "OhaSearchBarAdmin.CheckUrl cp1 _strOrgUrlTemp = " + _strOrgUrlTemp);
		AppLog.info( "OhaSearchBarAdmin.CheckUrl cp1 _strCheckUrlTemp = " + _strCheckUrlTemp);
		if (_strOrgUrlTemp.equals(_strCheckUrlTemp))
			return true;

		return false;
	}

	/**
	 * Downloads the config again and checks it. It returns false with errorMessage set when no
	 * text arrives within connectTimeout or when the model or URL check fails. It throws when
	 * setting up or waiting for the request fails, when the JSON cannot be read, or when the valid
	 * date has passed. It needs httpClient from load: if load stopped before creating it, the
	 * fetch thread fails, the result is empty and false is returned.
	 */
	public boolean judgeAdminBurn(String _strOrgModleName,String _strOrgUrl) {
		try {
			try {
				HttpGet request = new HttpGet(configUrl);
				AppLog.info( "OhaSearchBarAdmin.JudgeAdminBurn, jStr start;_strOrgModleName="+_strOrgModleName+";_strOrgUrl="+_strOrgUrl);

				ConfigFetcher configFetcher = new ConfigFetcher(httpClient, request, context);
				Thread configFetcherThread = new Thread(configFetcher);
				configFetcherThread.start();
				configFetcherThread.join(connectTimeout);

				configText = configFetcher.getResult();
				if (configText.length() == 0 ) {
					this.errorMessage = context.getString(R.string.AdminNull);
					return false;
				}
				else
					AppLog.info( "OhaSearchBarAdmin.JudgeAdminBurn, jStr_Config.." + configText );
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.error("OhaSearchBarAdmin.JudgeAdminBurn, Exception.."+e.toString());
				throw e;
			}

			try {

				// Text before the first brace is dropped, so a file that wraps the object in other
				// text, such as x = {"a":1}, is parsed from {"a":1}.
				int nega = configText.indexOf("{");
				if ( nega >= 0 ) {
					configText = configText.substring(configText.indexOf("{"), configText.length());
				}
				AppLog.info( "OhaSearchBarAdmin.JudgeAdminBurn, jStr_Config :" + configText );

				configJson = new JSONObject(configText);
				if ( configJson.has(wrUrlKey) )
					wrUrl = configJson.getString(wrUrlKey);
				if ( configJson.has(wrModelKey) )
					wrModel = configJson.getString(wrModelKey);
				if ( configJson.has(msgKey) )
					message = configJson.getString(msgKey);
				if ( configJson.has(checkKey ) ) {
					JSONObject checkJson = configJson.getJSONObject(checkKey);
					if (checkJson.has(validDateKey))
						validDate = checkJson.getString(validDateKey);
					if (checkJson.has(modelKey))
						model = checkJson.getString(modelKey);
					if (checkJson.has(urlKey))
						url2 = checkJson.getString(urlKey);
				}

				// Each check runs only when both its check value and the matching wr value are
				// present; the wr value serves here only as that switch.
				if ( model != null && wrModel != null ) {
					if ( !checkModelName(_strOrgModleName,model) ) {
						this.errorMessage = context.getString(R.string.AdminModelNameErr);
						return false;
					}
				}

				if ( url2 != null && wrUrl != null ) {
					if ( !checkUrl(_strOrgUrl,url2) ) {
						this.errorMessage = context.getString(R.string.AdminUrlErr);
						return false;
					}
				}

			} catch (Exception ex) {
				// Parse and check errors leave as a new Exception that carries the original
				// exception's text.
				if(AppConfig.verboseLogging) Log.e(AppConfig.logTag, "OhaSearchBarAdmin.JudgeAdminBurn:Exception="+ex.toString());
				ex.printStackTrace();
				throw new Exception("Jason format Execption:"+ex.toString());
			}

			// Both dates are compared as yyyyMMdd integers, which keeps calendar order because
			// year, month and day run from most to least significant. The valid day itself still
			// passes, and only a later day throws. A non-numeric validDate throws
			// NumberFormatException, which is not wrapped.
			if ( validDate != null && validDate.length() > 0 ) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				Date date = new Date();
				int nNowTime = Integer.parseInt(sdf.format(date));
				int nvalidDate = Integer.parseInt(validDate);
				if ( nNowTime > nvalidDate ) {
					if(AppConfig.verboseLogging) Log.e(AppConfig.logTag, "OhaSearchBarAdmin.JudgeAdminBurn:nNowTime="+nNowTime+";nvalidDate="+nvalidDate);
					throw new Exception( context.getString(R.string.AdminOutOfDate));
				}
			}

			return true;
		} catch (Throwable thrown) {
			// Checked exceptions go out unchanged without a throws clause. rethrow never returns;
			// writing throw in front of it means no return is needed after it.
			throw rethrow(thrown);
		}
	}
	public void load(){
		try {
			AppLog.info("OhaSearchBarAdmin.load, urlStr="+url);

			final boolean verboseLogging = AppConfig.verboseLogging;
			// Holds the negation of AppConfig.isDebug, so the toasts below are shown only when
			// debug is off, as in ConfigFetcher.
			boolean isDebug = !AppConfig.isDebug;
			if ( url.indexOf("http") == -1 && url.indexOf("file:///android_asset") == -1 && url.indexOf("app_gen") == -1 ) {
				AppLog.error("OhaSearchBarAdmin.load, url format fail urlStr="+url);
				throw new Exception("OhaSearchBarAdmin.load, url format fail urlStr="+url);
			}
			URL urlVal = new URL(url);
			try {
				String domain = urlVal.getHost();
				if ( !isHostReachable(domain)) {
					if(isDebug) {
						mainHandler.post(new OhaTaskBase(domain) {
							public void run() {
								Toast.makeText(context, "cannot get dns host" + firstText, Toast.LENGTH_SHORT).show();
							}
						});
					}
					throw new Exception("get net host fail");
				} else {
					if(isDebug) {
						mainHandler.post(new OhaTaskBase(domain) {
							public void run() {
								Toast.makeText(context, "get dns host ok" + firstText, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			}

			HttpGet request = new HttpGet(url);
			HttpParams params = new BasicHttpParams();

			// Connect timeout, socket read timeout and the wait for a pooled connection, all in
			// milliseconds.
			HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
			HttpConnectionParams.setSoTimeout(params, socketTimeout);
			ConnManagerParams.setTimeout(params, poolTimeout);

			httpClient = new DefaultHttpClient(params);
			try {
				AppLog.info("OhaSearchBarAdmin.load, jStr start;mtimeoutConnection="+connectTimeout);
				ConfigFetcher configFetcher = new ConfigFetcher(httpClient, request, context);
				Thread configFetcherThread = new Thread(configFetcher);
				configFetcherThread.start();
				configFetcherThread.join(connectTimeout);

				responseText = configFetcher.getResult();
				AppLog.info("OhaSearchBarAdmin.load, jStr:"+responseText);

			} catch (Exception ex) {
				ex.printStackTrace();
				AppLog.error("OhaSearchBarAdmin.load, Exception.."+ex.toString());
				if(isDebug) {
					mainHandler.post(new OhaTaskBase(ex.toString()){
						public void run() {
							Toast.makeText(context, "OhaSearchBarAdmin.load,Exception" + firstText, Toast.LENGTH_SHORT).show();
						}
					});
				}
				throw ex;
			}

			try {
				// The body must start as a JSON object; unlike judgeAdminBurn, load does not cut
				// text before the first brace.
				loadedJson = new JSONObject(responseText);
				configString = loadedJson.toString();
			} catch (Exception ex) {
				if(verboseLogging) Log.e(AppConfig.logTag, "OHACTRL:Exception="+ex.toString());
				ex.printStackTrace();
				throw ex;
			}
			if(verboseLogging) Log.i(AppConfig.logTag, "OHACTRL:" + configString);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Requires a successful load. It calls the page's OHA_CONFIG function with configString, which
	 * is the JSONObject's own serialization and therefore a valid JavaScript object literal.
	 */
	@JavascriptInterface
	public void passJsonToUi(WebView view) throws Exception {
		if(this.loadedJson == null) throw new Exception("Error!!Config file is not loaded yet, run load first");
		view.loadUrl("javascript: OHA_CONFIG(" + configString + ");");
	}

	/**
	 * Rethrows any throwable, checked ones included, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
