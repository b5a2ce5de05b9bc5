/*
 * Finds the device's approximate location from public IP-geolocation services on background
 * threads and reports it through a listener. startGeoPluginLookup queries one JSON service and, on
 * a non-200 status or any exception, falls back to startIpApiLookup, which first scrapes a text
 * with fetchCityName and appends it to the second service's path. Both responses are parsed by
 * plain string searches into one shared IpInfo, whose fields keep earlier or default values when a
 * key is not found. setListener must be called before a lookup completes, because both parsers
 * call the listener directly.
 */
package com.syvimex.OHA.utility;

import android.net.Uri;
import android.util.Log;

import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class IpLocator {
	public static String ipLookupUrl = "http://www.cz88.net/ip/viewip778.aspx";
	/**
	 * Shared by both parsers; a lookup only overwrites the fields it finds, so values from an
	 * earlier lookup can remain.
	 */
	IpInfo ipInfo = new IpInfo();
	IpInfoListener listener;
	/**
	 * Static, so the last scraped text is shared by all instances and returned again whenever a
	 * later fetch fails or finds nothing.
	 */
	static String cityName = "";
	public interface IpInfoListener {
	    void onIpInfo(IpInfo ipInfo);
	}

	public static class IpInfo {

	    public String country = "";
	    public String city = "";
	    public String latitude = "0";
	    public String longitude = "0";
	}

	public void setListener(IpInfoListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the in-China preference by whether "China" appears anywhere in the raw text, then
	 * extracts each field by searching for its key.
	 */
	void parseIpApiResponse(String strIpData){
	    if(!strIpData.contains("China")){
	        AppPreferences.setInChina(false);
	    }else{
	        AppPreferences.setInChina(true);
	    }

	    String strCity = "city\":";
		String strCountry = "country\":";
		String strLat = "\"lat\":";
		String strLon = "\"lon\":";

		int tmp = 0;

		// When the key is absent, indexOf gives -1 and tmp ends one below the key length, which
		// the check below rejects; for "city":"Paris", tmp lands on the opening quote, the +1
		// skips it, and the value ends before the next quote-comma, giving Paris.
		tmp = strIpData.indexOf(strCity) + strCity.length();
	    int lastTmp = strIpData.indexOf("\",", tmp);

	    if (tmp >= strCity.length() && lastTmp > 0) {
	    	ipInfo.city = strIpData.substring(tmp + 1, lastTmp);
	    }

	    tmp = strIpData.indexOf(strCountry) + strCountry.length();
	    lastTmp = strIpData.indexOf("\",", tmp);

	    if (tmp >= strCountry.length() && lastTmp > 0) {
	    	ipInfo.country = strIpData.substring(tmp + 1, lastTmp);
	    }

		// Coordinates are unquoted numbers here, so the value runs from tmp to the next comma with
		// no quote to skip, e.g. "lat":48.85, gives 48.85.
		tmp = strIpData.indexOf(strLat) + strLat.length();
	    lastTmp = strIpData.indexOf(",", tmp);

	    if (tmp >= strLat.length() && lastTmp > 0) {
			ipInfo.latitude = strIpData.substring(tmp, lastTmp);
	    }

		tmp = strIpData.indexOf(strLon) + strLon.length();
		lastTmp = strIpData.indexOf(",", tmp);

		if (tmp >= strLon.length() && lastTmp > 0) {
			ipInfo.longitude = strIpData.substring(tmp, lastTmp);
		}

		if(Defaults.debugLog) {
			Log.d(Defaults.logTag, "ip address : " + ipInfo.city + "," + ipInfo.country + "," + ipInfo.latitude + "," + ipInfo.longitude);
		}

		// Coordinates reach preferences only when both differ from the "0" default, so a response
		// missing either leaves the stored location unchanged.
		if(!ipInfo.longitude.equals("0") && !ipInfo.latitude.equals("0")){
			AppPreferences.setLon(ipInfo.longitude);
			AppPreferences.setLat(ipInfo.latitude);
		}

	    listener.onIpInfo(ipInfo);
	}

	/**
	 * Same search as parseIpApiResponse, but these keys already include the opening quote and the
	 * coordinates are quoted, so each value runs from tmp to the next quote-comma.
	 */
	void parseGeoPluginResponse(String strIpData){
        if(!strIpData.contains("China")){
            AppPreferences.setInChina(false);
        }else{
            AppPreferences.setInChina(true);
        }

        com.syvimex.oha_api.utility.DebugLog.logInfo("SetIpInfoSecoundSource: " + false);

        String  strCity = "\"geoplugin_city\":\"",
                strCountry = "\"geoplugin_countryName\":\"",
                strLat = "\"geoplugin_latitude\":\"",
                strLon = "\"geoplugin_longitude\":\"";

        int tmp = 0, lastTmp;

        tmp = strIpData.indexOf(strCity) + strCity.length();
        lastTmp = strIpData.indexOf("\",", tmp);
        // lastTmp - tmp > 1 demands at least two characters, so an empty or one-character value
        // keeps the previous field.
        if (tmp >= strCity.length() && lastTmp > 0 && lastTmp - tmp > 1) {
            ipInfo.city = strIpData.substring(tmp, lastTmp);
        }

        tmp = strIpData.indexOf(strCountry) + strCountry.length();
        lastTmp = strIpData.indexOf("\",", tmp);
        if (tmp >= strCountry.length() && lastTmp > 0 && lastTmp - tmp > 1) {
            ipInfo.country = strIpData.substring(tmp, lastTmp);
        }

        tmp = strIpData.indexOf(strLat) + strLat.length();
        lastTmp = strIpData.indexOf("\",", tmp);
        if (tmp >= strLat.length() && lastTmp > 0 && lastTmp - tmp > 1) {
            ipInfo.latitude = strIpData.substring(tmp, lastTmp);
        }

        tmp = strIpData.indexOf(strLon) + strLon.length();
        lastTmp = strIpData.indexOf("\",", tmp);
        if (tmp >= strLon.length() && lastTmp > 0 && lastTmp - tmp > 1) {
            ipInfo.longitude = strIpData.substring(tmp, lastTmp);
        }

        // Unlike parseIpApiResponse, this path never stores coordinates in preferences.
        if(Defaults.debugLog) {
            Log.d(Defaults.logTag, "ip address_2 : " + ipInfo.city + "," + ipInfo.country + "," + ipInfo.latitude + "," + ipInfo.longitude);
        }

        listener.onIpInfo(ipInfo);
    }

	/**
	 * Blocking network read, so it must run off the main thread; returns the static cityName
	 * unchanged when the page is under five characters, lacks the IPMessage marker, or any
	 * exception occurs.
	 */
	public String fetchCityName(){
		try {
			URL url = new URL(OhaOptions.serverUrl(ipLookupUrl));
			// The whole page is read line by line; the finally block closes the reader even if a
			// read fails.
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String str = "";

			StringBuffer totalStr = new StringBuffer("");
			try {
				while ((str = in.readLine()) != null){
					totalStr.append(str + "\r\n");
				}
			} finally {
				in.close();
			}
			String strAddr = totalStr.toString();
			if (strAddr.length() < 5) {
				return cityName;
			}

			int i = strAddr.indexOf("IPMessage");
			if (i < 0) {
				return cityName;
			}
			// Skips the marker's nine characters plus two more, then takes text up to the next
			// closing span tag; if that tag is missing, j is -1, substring throws and the catch
			// keeps the old value.
			i += 9 + 2;
			int j = strAddr.indexOf("</span>", i);
			cityName =  strAddr.substring(i, j);
			if(Defaults.debugLog){
				Log.d("ip", "cityName ip= " + cityName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cityName;
	}

	/**
	 * Waits 1 s, then appends the scraped text, encoded, to the ip-api path. Connect timeout is
	 * 2 s and read timeout is 1 s. A non-200 status or any exception ends the lookup without
	 * calling the listener.
	 */
	public void startIpApiLookup(){
		new Thread() {
			public void run() {
				HttpClient httpClient = null;
				try {
	                Thread.sleep(1000);
					String cityName = fetchCityName();

					if(Defaults.debugLog){
						Log.d("ip", "cityName ip= " + cityName);
					}

					HttpParams timeoutParams = new BasicHttpParams();
					timeoutParams.setParameter("charset", "UTF-8");

					int connectionTimeoutMillis = 2000;
					int socketTimeoutMillis = 1000;

					HttpConnectionParams.setConnectionTimeout(timeoutParams, connectionTimeoutMillis);
					HttpConnectionParams.setSoTimeout(timeoutParams, socketTimeoutMillis);

					httpClient = new DefaultHttpClient(timeoutParams);

					// Uri.encode escapes the scraped text so spaces or non-ASCII characters form a
					// valid path segment.
					String uri = "http://ip-api.com/json/" + Uri.encode(cityName);

					HttpGet httpGet = new HttpGet(OhaOptions.serverUrl(uri));
					HttpResponse response = httpClient.execute(httpGet);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 200) {

						HttpEntity entity = response.getEntity();
						String strIpData = EntityUtils.toString(entity);
						if(Defaults.debugLog){
							Log.d("ip", "strIpData_1 = " + strIpData);
						}
						parseIpApiResponse(strIpData);
					}
				}
				catch (ClientProtocolException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					// Shutting down the connection manager frees the client's connections whether
					// the request succeeded, failed or was never sent.
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Waits 1 s, then queries the first JSON source with a 2 s connect and 1 s read timeout; a 200
	 * response goes to parseGeoPluginResponse.
	 */
	public void startGeoPluginLookup(){
		new Thread() {
			public void run() {
				HttpClient httpClient = null;
		   		try {
	                Thread.sleep(1000);
	                if(Defaults.debugLog){
						Log.d("TAG", "locateCityName_2 Thread start ");
					}

					String url = "http://www.geoplugin.net/json.gp";
					HttpGet httpRequest = new HttpGet(OhaOptions.serverUrl(url));
					HttpParams httpParameters = new BasicHttpParams();
					httpParameters.setParameter("charset", "UTF-8");
					int timeoutConnection = 2000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 1000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					httpClient = new DefaultHttpClient(httpParameters);
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					if(statusCode == HttpStatus.SC_OK){
						HttpEntity entity = httpResponse.getEntity();
						String strIpData = EntityUtils.toString(entity);
						
						if(Defaults.debugLog) {
							Log.d("ip", "strIpData_2 = " + strIpData);
						}

						if(Defaults.debugLog){
							Log.d("TAG", "locateCityName_2 Thread HTTP_OK " + strIpData);
						}
						parseGeoPluginResponse(strIpData);
					}else{
	                    // A failed first source starts the second lookup on its own new thread,
	                    // which adds its own 1 s delay.
	                    startIpApiLookup();
						if(Defaults.debugLog){
							Log.d("TAG", "locateCityName_2 Thread HTTP_NOKOK: " + statusCode);
						}
					}
				}
		   		catch (Exception e) {
		   			e.printStackTrace();
	                // Any exception, including a timeout or an interrupted sleep, also falls back
	                // to the second source.
	                startIpApiLookup();
					if(Defaults.debugLog){
						Log.d("TAG", "locateCityName_2 Thread Exception " + e.toString());
					}
				}
				finally {
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		}.start();
	}
}
