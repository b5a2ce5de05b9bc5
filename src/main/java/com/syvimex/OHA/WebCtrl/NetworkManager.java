/*
 * Chooses one of three content hosts by racing TCP connects, rewrites vendor URLs to that host's
 * path layout, and fetches streams, existence checks and JSON through the Aliyun OSS client (host
 * id 1) or plain HTTP. getHostId is the hub: it reuses the cached hostId while a fresh connect to
 * it still succeeds, else starts one HostConnectTask thread per host and waits on a semaphore for
 * the first success or for every failure. readJson falls back from the rewritten URL to the
 * original URL over HTTP, then to a file cache under the app's files directory. getHostId throws
 * on the main thread, so host-routed calls must run on a worker thread.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.WebCtrl.OhaConfig.HttpFetchTask;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import org.json.JSONObject;

public class NetworkManager {

	/**
	 * Parallel to ports; an entry's index is the host id that getHostId returns and getUrlByServer
	 * and the callers switch on, and index 1 is the host served by the OSS client.
	 */
	private static String[] hosts = new String[] {
		"www.vendor.example",
		"oss-cn-beijing.aliyuncs.com",
		"203.0.113.10"
	};
	private static final int[] ports = new int[] {
		80,
		80,
		80
	};
	/**
	 * Id of the chosen host, or -1 while none is chosen; the probe threads write it under hostLock
	 * and getHostId reuses it on later calls.
	 */
	private int hostId = -1;
	/**
	 * Per-host connect duration in milliseconds, written by each successful HostConnectTask; -1
	 * means never measured.
	 */
	private long[] connectTimes = new long[]{-1,-1,-1};
	/**
	 * Holds no hosts; its only role is as the monitor that makes the first successful probe alone
	 * claim hostId.
	 */
	private String[] hostLock = new String[]{};
	private Context context = null;
	private AliyunUiOssCtrl aliyunCtrl;
	private Handler mainHandler;
	private ConnectivityManager connectivityManager;
	public static boolean isTestServer = false;
	/**
	 * Host id forced in test-server mode; -1 until the first test-mode lookup sets it to
	 * defaultServer.
	 */
	private int serverChoice = -1;
	/**
	 * When set in test-server mode, the next getHostId skips reusing hostId and moves serverChoice
	 * to the next host in its cycle.
	 */
	private boolean doChangeServer = false;
	private int defaultServer = 1;
	/**
	 * Milliseconds used for the socket probe and for the connect and read timeouts of
	 * getInputStreamByHttp.
	 */
	private int connectTimeout = 8000;
	/**
	 * Milliseconds used by readJsonByHttp for the connect timeout, the socket timeout and the wait
	 * on its fetch thread.
	 */
	private int soTimeout = 2000;
	
	public NetworkManager(Context context) {
		this(context, 8000);		
	}
	
	public NetworkManager(Context context, int timeout) {
		this.context = context;
		this.connectTimeout = timeout;
		try {
			aliyunCtrl = new AliyunUiOssCtrl(context);
		} catch (UnsatisfiedLinkError e) {
			// Without the SecurityNew library there is no OSS client, and the Aliyun host is not probed.
			AppLog.error("NetworkManager: AliyunUiOssCtrl unavailable, " + e.getMessage());
		}
		// Handler on the main looper so getHostId, which runs on worker threads, can still show
		// its Toast.
		mainHandler = new Handler(Looper.getMainLooper());
		hostId = -1;
		connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public InputStream getInputStream(String url) throws Exception {
		InputStream is = null;
		// Only URLs that start with the vendor API prefix and contain no "Test" are routed by
		// host; any other URL is fetched over HTTP exactly as given.
		if (url.indexOf("http://www.vendor.example/OHA/OHA_API") == 0 && url.indexOf("Test") == -1) {
			// getUrlByServer already resolves the host once, and getHostId below resolves it
			// again; when the cached host still answers, both calls return the same id.
			String newUrl = getUrlByServer(url);
			AppLog.debug("NetworkManager.getInputStream start, " + "url=" + url + ", new url=" + newUrl);
			try {
				int hID = getHostId();
	       	 	switch (hID) {
	            case 1:
	            	AppLog.debug("NetworkManager.getInputStream case aliyunServer");
	            	is = aliyunCtrl.getInputStream(newUrl);
	            	break;
	            default:
	            	AppLog.debug("NetworkManager.getInputStream case default");
	                is = getInputStreamByHttp(newUrl);
	     	       	break;
	        	}
	       	 	AppLog.debug("NetworkManager.getInputStream end, " + "url=" + url + ", new url=" + newUrl);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			
			return is;
		}
		else {
			try {
				AppLog.debug("NetworkManager.getInputStream start, " + "url=" + url);
				is = getInputStreamByHttp(url);
				AppLog.debug("NetworkManager.getInputStream end, " + "url=" + url);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			return is;
		}
	}
	
	/**
	 * Checks the host-rewritten URL first and, if that reports missing, the original URL over
	 * HTTP, so true means either location holds the object.
	 */
	public boolean exists(String url) throws Exception {	
		AppLog.debug("NetworkManager.exists(" + url+ ") start");
		// Rejected up front because getHostId and the HTTP HEAD request would block the UI thread.
		if (Looper.myLooper()==Looper.getMainLooper()) {
			throw new Exception("NetworkManager.exists can't be run at UI thread");
		}
		String newUrl = getUrlByServer(url);
		boolean isExist = false;
		int nHostId = getHostId();
       	switch (nHostId) {
            case 1:
           		isExist = aliyunCtrl.isUrlObjectExist(newUrl);
            	break;
            default:
           		isExist = isExistByHttp(newUrl);
                break;
       	}	
       	((Home)context).relayToManager("A_EVEN", "NewWorkManager.isExist _nHostId=" + nHostId+ ";_isExist=" + isExist, true);
       	if (isExist) {
       		return true;
       	}
       	else {
       		return isExistByHttp(url);
       	}
	}
	
	//To get jStr through this function
	public JSONObject readJson(String url) throws IOException, JSONException {		
		
		// With no connected network the cache is the only source; this returns null when no cache
		// file is found.
		if(!isNetworkConnected()) {
			return readJsonFromCache(url);
		}
		
		AppLog.debug("NetworkManager.readJson () start " + "_url=" + url);
		String strJSON = null;
						
		String strNewUrl = getUrlByServer(url);
		
		AppLog.debug("NetworkManager.readJson () _newUrl=" + strNewUrl);
		int nHostId;
		// Fallback chain: the rewritten URL through the chosen host, then on any failure the
		// original URL over HTTP, then the cached copy; a null result also triggers the HTTP and
		// cache retry below.
		try {
			
			nHostId = getHostId();
       	 	switch (nHostId) {
            	case 1:
            		strJSON = readJsonByAliyun(strNewUrl);
                	break;
            	default:
            		strJSON = readJsonByHttp(strNewUrl);
                    break;
        	}
			
		} catch (Exception e) {
			e.printStackTrace();
			((Home)context).relayToManager("A_EX", "NewWorkManager.readJson Exception=" + e.toString(), true);
			try {
				strJSON = readJsonByHttp(url);
			} catch (Exception e2) {
				((Home)context).relayToManager("A_EX", "NewWorkManager.readJson Exception2=" + e2.toString(), true);			
				if(readJsonFromCache(url)!=null){
					strJSON = readJsonFromCache(url).toString();
				}
			}
		}

		//嘗試用不同方式取得jStr
		if (strJSON == null) {
			try {
				((Home)context).relayToManager("A_EX", "NewWorkManager.readJson _jsonStr=null", true);
				strJSON = readJsonByHttp(url);
			} catch (Exception e) {
				((Home)context).relayToManager("A_EX", "NewWorkManager.readJson _jsonStr=null Exception=" + e.toString(), true);			
				if(readJsonFromCache(url)!=null){
					strJSON = readJsonFromCache(url).toString();
				}
			}
		}
		
		try {
			JSONObject jobject = new JSONObject(strJSON);
			return jobject;
		} catch (JSONException e) {
			e.printStackTrace();
			((Home)context).relayToManager("A_EX", "NewWorkManager.readJson JSONException Exception=" + e.toString(), true);			
			throw e;
		} 
	}
	
	/**
	 * Reads the cached file in 1024-byte chunks and parses it whole; returns null when the file
	 * cannot be found, while read or parse errors propagate to the caller.
	 */
	public JSONObject readJsonFromCache(String url) throws IOException, JSONException{	
		FileInputStream fis;
		int len = 1024;
		byte[] b = new byte[len];
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			fis = new FileInputStream(getCacheFile(url));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}
		
		JSONObject fileJO;
		try {
			while ((len = fis.read(b)) > 0) {
				result.write(b, 0, len);
			}
			fileJO = new JSONObject(result.toString());
		} finally {
			fis.close();
		}
		return fileJO;		
	}
	
	/**
	 * Needs a fully connected network, unlike isNetworkAvailable, which also accepts a network
	 * that is still connecting.
	 */
	private boolean isNetworkConnected() {
		NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
		
		boolean result = false;
		if(nInfo!=null && nInfo.isConnected()){			
			result = true;
		}
		AppLog.debug("checkNetwork start, return=" + result);
		return result;
	}
	
	private String getUrlByServer(String _url) {
		if(AppConfig.testLabel) {
			// The test label overrides host choice entirely and skips getHostId, so no probing
			// happens in that mode.
			return _url.replace("www.vendor.example", "www.vendor.example/OHA/test");
			
		} else {
			String strNewUrl = _url;
			try {
				int nHostId = getHostId();	
				switch (nHostId) {
					case 1:
						break;
					case 2:
						strNewUrl = _url.replace("www.vendor.example", "www.mirror.example/OHAUI/sync");
						break;
					default:
						strNewUrl = _url.replace("www.vendor.example", "www.vendor.example/sync");
						break;
				}
				AppLog.debug("NetworkManager.getUrlByServer, input:" + _url + ", output:" + strNewUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return strNewUrl;
		} 
	}
	
	private InputStream getInputStreamByHttp(String _url) throws Exception{
		AppLog.debug("NetworkManager.getInputStreamByHttp start, _url=" + _url);
		URL url = null;
		//use https if enabled
		if(AppConfig.useHttps) { 
				_url = _url.replace("http://", "https://");
			}
			_url = OhaOptions.serverUrl(_url);
			HttpURLConnection urlConnection = null;
			try {
				url = new URL(_url);
				// Rebuilding through the multi-argument URI constructor quotes characters that are
				// illegal in a URL, such as spaces in the path, before the connection is opened.
				urlConnection = (HttpURLConnection) (new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
		                url.getPath(), url.getQuery(), url.getRef())).
				        toURL().
				        openConnection();
				urlConnection.setRequestProperty("Accept-Language", "*");
		       	} catch (MalformedURLException e1) {
		    		e1.printStackTrace();    
		    		AppLog.error("NetworkManager.getInputStreamByHttp() Exception(" + e1.getMessage());
		    		throw new Exception("The UI page contains invalid URL:" + _url);    		
		       	} catch (IOException e2) {		       		 
		       		e2.printStackTrace();
		       		AppLog.error("NetworkManager.getInputStreamByHttp() Exception(" + e2.getMessage());
		    		throw e2;
		       	} catch (URISyntaxException e3) {
		       		 e3.printStackTrace();
		       		AppLog.error("NetworkManager.getInputStreamByHttp() Exception (" + e3.getMessage());
					throw e3;
		       	}
			//Do not follow redirects. For coping with redirect error code such as Error code:307, etc..
			urlConnection.setInstanceFollowRedirects(false);		
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setReadTimeout(connectTimeout);
			if (urlConnection != null) {
		   		int nResponseCode = urlConnection.getResponseCode();
		   		if(nResponseCode >= 300 && nResponseCode < 400){
		   			AppLog.error("NetworkManager.getInputStreamByHttp getResponseCode (" + urlConnection.getResponseCode());
		   			urlConnection.disconnect();
		   			throw new FileNotFoundException("getInputStreamByHttp, Exception." + "nResponsecode=" + nResponseCode);
		   		} else {
		   			AppLog.debug("NetworkManager.getInputStreamByHttp getResponseCode (" + urlConnection.getResponseCode());
		   		}
			}
			try {
				AppLog.debug("NetworkManager.getInputStreamByHttp before urlConnection.getInputStream()");
				// For status codes of 400 and above HttpURLConnection throws here, so only 2xx and
				// other non-3xx responses yield a stream.
				InputStream in = urlConnection.getInputStream();
				AppLog.debug("NetworkManager.getInputStreamByHttp after urlConnection.getInputStream()");
				return in;
			}
			catch (IOException e) {
				AppLog.error("NetworkManager.getInputStreamByHttp exception, message=" + e.getMessage());
				e.printStackTrace();
				throw e;
			}
		 }
	
	public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Accepts a network that is still connecting, so getHostId may start probes before the
        // link is fully up.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
	//Connects to one host and records it as the host id if no other host answered first
	private class HostConnectTask implements Runnable{
		private String hostName;
		private int port;
		private int serverIndex = -1;
		private final Semaphore sem;
		public HostConnectTask(int index, Semaphore sem) {
			serverIndex = index;
			this.sem = sem;
			this.hostName = hosts[index];			
			this.port = ports[index];			
		}
		@Override
		public void run() {
			try {		
					long startTime = System.currentTimeMillis();
					// Without an OSS client the Aliyun host is reported as failed, so it can never
					// win the race.
					if (serverIndex == 1 && aliyunCtrl == null) throw new Exception("no OSS client");
					socketConnect(hostName, port);
					long endTime = System.currentTimeMillis();
					// Several probes may succeed; the lock plus the hostId < 0 check lets only the
					// first one set the id.
					synchronized(hostLock) {
						if(hostId < 0) {
							hostId = serverIndex;
						}
					}
					// With three hosts a success releases 2 permits here and 1 more after the
					// catch, 3 in total, which alone satisfies getHostId's acquire of 3.
					sem.release(hosts.length - 1);
				
				AppLog.debug("NetworkManager.connectRunnable hostName=" + hostName + ", socketConnect running time=" + (endTime - startTime) + "ms");
				connectTimes[serverIndex] = endTime - startTime;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A success has already released the rest of the permits, so the wait ends on the
			// first reachable host or once every task has failed.
			sem.release();
		}
	}
	/**
	 * Returns a reachable host id. A cached id is kept only if a new socket connect to it
	 * succeeds; otherwise every host is probed in parallel and the first to connect wins. In
	 * test-server mode the id is instead forced to serverChoice. Throws on the main thread, when
	 * no network is available, or when no host connected.
	 */
	private int getHostId() throws Exception {
		if (Looper.myLooper()==Looper.getMainLooper()) {
			throw new Exception("Error!!");
		}
		if (hostId >= 0) {
			// In test-server mode with a change pending, the cached id is not reused so the cycle
			// below can run.
			if (!isTestServer || !doChangeServer) {
				try {
					socketConnect(hosts[hostId], ports[hostId]);
					AppLog.debug("getHostId (cp1), hostname=" + hosts[hostId]);
					return hostId;
				} catch (Exception e) {
					e.printStackTrace();
					hostId = -1;
				}
			}
		}		
		if (!isNetworkAvailable(context)) {
			hostId = -1;
			throw new Exception("Network is fail");
		}
		ArrayList<Thread> threadList = new ArrayList<Thread>();
		Semaphore connectSemaphore = new Semaphore(0);
		// Every thread is created before any starts so that the list indexes match host ids for
		// the interrupt loop below.
		for (int i = 0; i < hosts.length; ++i) {
			threadList.add(new Thread(new HostConnectTask(i, connectSemaphore)));
		}
		for (int i = 0; i < hosts.length; ++i) {
			threadList.get(i).start();
		}		
		// This returns on the first successful connect, or after every task has failed; then
		// hostId is still -1 and the check below turns that into an exception.
		connectSemaphore.acquire(hosts.length);
		AppLog.debug("getHostId cp2, isTestServer=" + isTestServer);
		//判斷是否選用預設server或是切換測試用的Server
		if(isTestServer) {
			if(serverChoice == -1) {
				serverChoice = defaultServer;
			}
			AppLog.debug("getHostId cp2a, doChangeServer=" + doChangeServer);
			if(doChangeServer) {
				String serverMsg = "";
				// Each change moves serverChoice from 1 to 0, from 0 to 2, and from 2 back to 1;
				// any other value falls to the default case and becomes 0.
				switch(serverChoice) {
					case 0:
						serverChoice = 2;
						serverMsg = "Amazon";
						break;
					default:
						serverChoice = 0;
						serverMsg = "Vendor";
						break;
					case 2:
						serverChoice = 1;
						serverMsg = "Aliyun";
						break;
				}
				doChangeServer = false;
				//更換server成功後再mainthread上顯示dialog
				mainHandler.post(new OhaTaskBase(serverMsg) {				
					@Override
					public void run() {
						Toast.makeText(context, "Server is set as:" + firstText, Toast.LENGTH_SHORT).show();						
					}
				});
				AppLog.debug("getHostId cp2b, Server is set as=" + serverMsg);
			}
			// Because serverChoice is never negative by this point, test mode always yields a host
			// id even when no probe succeeded.
			hostId = serverChoice;
		}
		// Interrupts the probe threads that may still be running; their late releases only add
		// permits to this call's own local semaphore.
		for (int i = 0; i < hosts.length; ++i) {
			threadList.get(i).interrupt();
		}
		if (hostId < 0) {
			throw new Exception("Network is fail");
		}		
		AppLog.debug("getHostId is OK(cp3), hostname=" + hosts[hostId]);
		return hostId;
	}
	/**
	 * Checks reachability only: it resolves the name, opens a TCP connection within connectTimeout
	 * and closes it at once, throwing if either step fails.
	 */
	private void socketConnect(String hostName, int port) throws IOException {
		if (OhaOptions.useLocalServer) {
			// every host is probed at the local stand-in
			Uri local = Uri.parse(OhaOptions.baseUrl);
			hostName = local.getHost();
			// Uri.getPort returns -1 when the base URL names no port, so 80 is used then.
			port = local.getPort() < 0 ? 80 : local.getPort();
		}
		try{
			InetAddress inetAddress = InetAddress.getByName(hostName);
			String ipString = inetAddress.getHostAddress();
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(ipString, port), connectTimeout);
			} finally {
				s.close();
			}
		} catch (UnknownHostException e1){
			e1.printStackTrace();
			throw e1;
		} catch (IOException e2){
			e2.printStackTrace();
			throw e2;
		}
	}
		
	/**
	 * Sends a HEAD request and counts only status 200 as existing; any other code, including a
	 * redirect, yields false.
	 */
	private boolean isExistByHttp(String strUrl) throws IOException{
		AppLog.debug("NetworkManager.isExistByHttp(" + strUrl + ") start");
		if(AppConfig.useHttps) {
			strUrl = strUrl.replace("http://", "https://");
		}
		strUrl = OhaOptions.serverUrl(strUrl);
		// This static setting changes the redirect default for HttpURLConnection instances created
		// afterwards in the process, not just this one.
		HttpURLConnection.setFollowRedirects(false);
		HttpURLConnection urlConnection = (HttpURLConnection)(new URL(strUrl).openConnection());
		urlConnection.setRequestProperty("Connection", "close");
		urlConnection.setRequestMethod("HEAD");
		
		int responseCode = urlConnection.getResponseCode();
		AppLog.debug("NetworkManager.isExistByHttp: response code=" + responseCode);
		return (responseCode == 200);
			
	}
	
	/**
	 * Reads the OSS stream to its end in 1024-byte chunks and decodes the bytes as UTF-8.
	 */
	private String readJsonByAliyun(String _url) throws ClientException, ServiceException, IOException {
		InputStream is = aliyunCtrl.getInputStream(_url);
		int len = 1024;
		byte[] b = new byte[len];
		ByteArrayOutputStream jsonBytes = new ByteArrayOutputStream();
		while ((len = is.read(b)) > 0) {
			jsonBytes.write(b, 0, len);
		}
	    is.close();
	    return jsonBytes.toString("UTF-8");
		
	}
	
	/**
	 * Runs the GET on a separate HttpFetchTask thread and waits at most soTimeout milliseconds for
	 * it, then takes whatever response the task holds; an empty response is raised as an
	 * exception.
	 */
	private String readJsonByHttp(String _url) throws Exception {
		String jStr = null;
		AppLog.debug("NetworkManager.readJsonByHttp, _url=" + _url);
		HttpGet request;
		request = new HttpGet(OhaOptions.serverUrl(_url));
		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter("charset", "UTF-8");
		HttpConnectionParams.setConnectionTimeout(httpParameters, soTimeout);
		HttpConnectionParams.setSoTimeout(httpParameters, soTimeout);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			AppLog.debug("readJsonByHttp;mtimeoutConnection=" + soTimeout);
			HttpFetchTask runnable = new HttpFetchTask(httpClient, request, context);
			Thread fetchThread = new Thread(runnable);
			//This is used for implementing sync.
			fetchThread.start();
			fetchThread.join(soTimeout);
			jStr = runnable.getResponse();
			AppLog.debug("readJsonByHttp, jStr.." + jStr);
			if (jStr.length() <= 0) {
				throw new Exception("readJsonByHttp, Exception." + "null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.error("readJsonByHttp, Exception.." + e.toString());
			throw e;
		} finally {
			// Shuts down the client's connection manager on every path, after success or failure.
			httpClient.getConnectionManager().shutdown();
		}
		return jStr;
	}
	
	/**
	 * A URL already containing the files directory path is used directly as the file path.
	 * Otherwise the URL is decoded and mapped to files/<cacheDirName><curCacheDir>/<host><path>,
	 * with Background API URLs going through getCurCachePath instead, and null is returned when
	 * the path contains a semicolon.
	 */
	private File getCacheFile(String _url) throws UnsupportedEncodingException {
		AppLog.debug("NetworkManager.getCacheFile, "+ _url);
		File file;
		if (_url.contains(context.getFilesDir().toString())) {
			AppLog.debug("NetworkManager.getCacheFile cp0");
			file = new File(_url);
		} else {
			// A literal '+' is escaped to %2B first because URLDecoder would otherwise turn it
			// into a space.
			Uri uri = Uri.parse(URLDecoder.decode(_url.replace("+", "%2B"), "UTF-8"));
			String path = uri.getEncodedPath();
			if (path.contains(";")) {
				return null;
			} 
			String host = uri.getHost();
			if(_url.indexOf("OHA_API/Background")>=0){
				//Background cache case
				file = new File(getCurCachePath(_url, true)); 
			} else {			
				file = new File(context.getFilesDir(), OhaOptions.cacheDirName + OhaOptions.curCacheDir + File.separator
						+ host + path);
			}
		}
		AppLog.debug("NetworkManager.getCacheFile, " + file.getPath());
		return file;
	}
	
	//To get current cache path
	String getCurCachePath(String _urlString, boolean _cachePath) {
		String strCachePath = "";
		if(_cachePath){
			strCachePath = context.getFilesDir() + File.separator;
		}
		String urlString = _urlString.replace("http://", "").replace("https://", "");
		if (urlString.toLowerCase().indexOf("omass") >= 0) {
			strCachePath += "BgCache/omass" + OhaOptions.curCacheDir + File.separator	+ urlString;
		} else if (urlString.toLowerCase().indexOf("opower") >= 0) {
			strCachePath += "BgCache/opower" + OhaOptions.curCacheDir + File.separator + urlString;
		} else if (urlString.toLowerCase().indexOf("osensor") >= 0) {
			strCachePath += "BgCache/osensor" + OhaOptions.curCacheDir + File.separator + urlString;
		}
		AppLog.debug("NetworkManager.strGetCurCachePath, " + strCachePath);
		return strCachePath;
	}
}
