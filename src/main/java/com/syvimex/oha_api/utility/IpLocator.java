/*
 * Finds the device's approximate location from its public IP by calling web services, and reports
 * the result through a listener. locateCityName starts locateByGeoPlugin on a background thread. A
 * non-200 reply or any exception there starts locateByIpApi, which first scrapes a text value with
 * fetchCityName and appends it to the ip-api.com URL. Both parsers fill the shared ipInfo by plain
 * string searches and store an in-China flag in AppPreferences. When both coordinates are found
 * they store those too, and then they call the listener on the background thread, so a listener
 * must already be set.
 */
package com.syvimex.oha_api.utility;

import android.net.Uri;
import android.util.Log;

import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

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

public class IpLocator {

    /**
     * The empty text and "0" defaults stay when a parser cannot find a field; "0" coordinates mean
     * no location was found.
     */
    public static class IpInfo {
        public String country = "";
        public String city = "";

        public String latitude = "0";
        public String longitude = "0";
    }

    /**
     * Page read by fetchCityName; because it is public and static, one assignment changes the
     * source for every instance.
     */
    public static String ipApiUrl = "http://www.cz88.net/ip/viewip778.aspx";

    /**
     * Reused across lookups, and each parser overwrites only the fields it finds, so values from
     * an earlier reply can remain.
     */
    IpInfo ipInfo = new IpInfo();

    /**
     * Static cache of the last value extracted, returned when a later fetch fails or finds no
     * marker; it starts empty.
     */
    static String cityName = "";

    public interface IpInfoListener {
        void onIpInfo(IpInfo ipInfo);
    }

    IpInfoListener listener;

    public void setListener(IpInfoListener listener) {
        this.listener = listener;
    }

    public void init() {
    }

    /**
     * Sets the listener, then starts the lookup (locateByGeoPlugin, falling back to ip-api).
     */
    public void locateCityName(IpInfoListener listener) {
        setListener(listener);
        locateByGeoPlugin();
    }

    /**
     * Runs on a new thread and sleeps 1000 ms first. The city name from fetchCityName is encoded
     * into the ip-api.com JSON URL, and a 200 reply is passed to parseFirstSource. Any failure is
     * only printed, and the listener is not called.
     */
    public void locateByIpApi() {
        new Thread() {
            @Override
            public void run() {

                HttpClient client = null;
                try {
                    Thread.sleep(1000);
                    String cityName = fetchCityName();

                    if (Defaults.debugLog)
                        Log.d("ip", "cityName ip= " + cityName);

                    HttpParams httpParameters = new BasicHttpParams();
                    httpParameters.setParameter("charset", "UTF-8");
                    // Connect timeout of 2000 ms and read timeout of 1000 ms, so a slow service
                    // fails quickly into the catch blocks.
                    int timeoutConnection = 2000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters,
                            timeoutConnection);
                    int timeoutSocket = 1000;
                    HttpConnectionParams.setSoTimeout(httpParameters,
                            timeoutSocket);
                    client = new DefaultHttpClient(httpParameters);
                    String strUrl = "http://ip-api.com/json/" + Uri.encode(cityName);
                    HttpGet request = new HttpGet(OhaOptions.serverUrl(strUrl));
                    HttpResponse response = client.execute(request);

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        String strIpData = EntityUtils.toString(entity);
                        if (Defaults.debugLog)
                            Log.d("ip", "strIpData_1 = " + strIpData);
                        parseFirstSource(strIpData);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Shutting down releases the client's connections whether the request
                    // succeeded, failed or threw.
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }

            }
        }.start();
    }

    /**
     * On a background thread, waits 1000 ms, then queries geoplugin.net with a 2000 ms connect and
     * 1000 ms read timeout, and passes a 200 reply to parseSecondSource. Any other status, or any
     * exception (including one thrown inside parseSecondSource or the listener), starts
     * locateByIpApi on another thread.
     */
    public void locateByGeoPlugin() {
        new Thread() {
            @Override
            public void run() {
                HttpClient client = null;
                try {
                    Thread.sleep(1000);
                    if (Defaults.debugLog)
                        Log.d("TAG", "locateCityName_2 Thread start ");
                    String strUrl = "http://www.geoplugin.net/json.gp";
                    HttpGet request = new HttpGet(OhaOptions.serverUrl(strUrl));
                    HttpParams httpParameters = new BasicHttpParams();
                    httpParameters.setParameter("charset", "UTF-8");
                    int timeoutConnection = 2000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters,
                            timeoutConnection);
                    int timeoutSocket = 1000;
                    HttpConnectionParams.setSoTimeout(httpParameters,
                            timeoutSocket);

                    client = new DefaultHttpClient(httpParameters);
                    HttpResponse response = client.execute(request);

                    int resCode = response.getStatusLine().getStatusCode();

                    if (resCode == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        String strIpData = EntityUtils.toString(entity);
                        if (Defaults.debugLog) {
                            Log.d("ip", "strIpData_2 = " + strIpData);
                            Log.d("TAG", "locateCityName_2 Thread HTTP_OK " + strIpData);
                        }
                        parseSecondSource(strIpData);
                    } else {
                        // The fallback runs on its own new thread, so this thread goes straight on
                        // to finally and shuts down its client.
                        locateByIpApi();
                        if (Defaults.debugLog)
                            Log.d("TAG", "locateCityName_2 Thread HTTP_NOKOK: " + resCode);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    locateByIpApi();
                    if (Defaults.debugLog)
                        Log.e("TAG", "locateCityName_2 Thread Exception " + e.toString());
                } finally {
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        }.start();
    }

    /**
     * Reads the whole page, joining lines with "\r\n", and returns the text that starts 9 + 2
     * characters after the index of "IPMessage" and runs to the next "</span>". For example, a
     * marker at index 100 gives a start of 111. A page shorter than 5 characters or one without
     * the marker returns the previous cityName. So does a missing "</span>", because substring
     * then throws and the catch returns the cached value.
     */
    public String fetchCityName() {
        try {
            URL url = new URL(OhaOptions.serverUrl(ipApiUrl));
            InputStream inputStream = url.openStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream));
            StringBuffer stringBuffer = new StringBuffer("");
            String cxLine;
            try {
                while ((cxLine = reader.readLine()) != null) {
                    stringBuffer.append(cxLine + "\r\n");
                }
            } finally {
                reader.close();
            }
            String RetSrc = stringBuffer.toString();
            if (RetSrc.length() < 5) {
                return cityName;
            }
            int start = RetSrc.indexOf("IPMessage");
            if (start < 0) {
                return cityName;
            }
            start += 9 + 2;
            int end = RetSrc.indexOf("</span>", start);
            cityName = RetSrc.substring(start, end);
            if (Defaults.debugLog)
                Log.d("ip", "cityName ip= " + cityName);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cityName;
    }

    /**
     * In-China is set true when "China" appears anywhere in the reply, not only in the country
     * field. When a key is missing, indexOf returns -1, so pos ends up at the key length minus 1
     * and the pos >= length check skips that field.
     */
    void parseFirstSource(String strIpData) {

        int pos = 0;
        if (strIpData.contains("China") == false) {
            AppPreferences.setInChina(false);
            DebugLog.logInfo("ip address : SetIpInfoFirstSource: false");
        } else {
            AppPreferences.setInChina(true);
            DebugLog.logInfo("ip address : SetIpInfoFirstSource: true");
        }

        final String city = "city\":";
        // For '"city":"Paris",' pos lands on the opening quote, so substring(pos + 1, eIdx) yields
        // "Paris".
        pos = strIpData.indexOf(city) + city.length();
        int eIdx = strIpData.indexOf("\",", pos);
        if (pos >= city.length() && eIdx > 0) {
            ipInfo.city = strIpData.substring(pos + 1, eIdx);
        }

        final String country = "country\":";
        pos = strIpData.indexOf(country) + country.length();
        eIdx = strIpData.indexOf("\",", pos);
        if (pos >= country.length() && eIdx > 0) {
            ipInfo.country = strIpData.substring(pos + 1, eIdx);
        }

        // Numbers are unquoted and end at the next comma, so '"lat":48.85,' yields "48.85".
        final String lat = "\"lat\":";
        pos = strIpData.indexOf(lat) + lat.length();
        eIdx = strIpData.indexOf(",", pos);
        if (pos >= lat.length() && eIdx > 0) {
            ipInfo.latitude = strIpData.substring(pos, eIdx);
        }

        final String lon = "\"lon\":";
        pos = strIpData.indexOf(lon) + lon.length();
        eIdx = strIpData.indexOf(",", pos);
        if (pos >= lon.length() && eIdx > 0) {
            ipInfo.longitude = strIpData.substring(pos, eIdx);
        }

        if (Defaults.debugLog)
            Log.d(Defaults.logTag, "ip address : " + ipInfo.city + "," + ipInfo.country
                    + "," + ipInfo.latitude + "," + ipInfo.longitude);
        // Coordinates are stored only when both differ from "0"; the listener is called in either
        // case.
        if (!ipInfo.longitude.equals("0") && !ipInfo.latitude.equals("0")) {// if latitude==0 -->
            // it's not founded
            // location
            AppPreferences.setLon(ipInfo.longitude);
            AppPreferences.setLat(ipInfo.latitude);
        }
        listener.onIpInfo(ipInfo);
    }

    /**
     * Follows the same flow as parseFirstSource for the geoplugin reply, but each key includes the
     * opening quote, so the value starts at pos, and coordinates are quoted strings that end at
     * "\",".
     */
    void parseSecondSource(String strIpData) {

        int pos = 0;
        if (strIpData.contains("China") == false) {
            AppPreferences.setInChina(false);
            DebugLog.logInfo("ip address : SetIpInfoSecoundSource: false");
        } else {
            AppPreferences.setInChina(true);
            DebugLog.logInfo("ip address : SetIpInfoSecoundSource: true");
        }

        final String city = "\"geoplugin_city\":\"";
        pos = strIpData.indexOf(city) + city.length();
        int eIdx = strIpData.indexOf("\",", pos);
        // eIdx - pos > 1 keeps only values of two or more characters, so an empty or one-character
        // field leaves the earlier value; '"geoplugin_city":"Rome",' gives "Rome".
        if (pos >= city.length() && eIdx > 0 && eIdx - pos > 1) {
            ipInfo.city = strIpData.substring(pos, eIdx);
        }

        final String country = "\"geoplugin_countryName\":\"";
        pos = strIpData.indexOf(country) + country.length();
        eIdx = strIpData.indexOf("\",", pos);
        if (pos >= country.length() && eIdx > 0 && eIdx - pos > 1) {
            ipInfo.country = strIpData.substring(pos, eIdx);
        }

        final String lat = "\"geoplugin_latitude\":\"";
        pos = strIpData.indexOf(lat) + lat.length();
        eIdx = strIpData.indexOf("\",", pos);
        if (pos >= lat.length() && eIdx > 0 && eIdx - pos > 1) {
            ipInfo.latitude = strIpData.substring(pos, eIdx);
        }

        final String lon = "\"geoplugin_longitude\":\"";
        pos = strIpData.indexOf(lon) + lon.length();
        eIdx = strIpData.indexOf("\",", pos);
        if (pos >= lon.length() && eIdx > 0 && eIdx - pos > 1) {
            ipInfo.longitude = strIpData.substring(pos, eIdx);
        }

        if (Defaults.debugLog)
            Log.d(Defaults.logTag, "ip address_2 : " + ipInfo.city + "," + ipInfo.country
                    + "," + ipInfo.latitude + "," + ipInfo.longitude);

        if (Defaults.debugLog)
            Log.d(Defaults.logTag, "ip address : " + ipInfo.city + "," + ipInfo.country
                    + "," + ipInfo.latitude + "," + ipInfo.longitude);
        if (!ipInfo.longitude.equals("0") && !ipInfo.latitude.equals("0")) {// if latitude==0 -->
            // it's not founded
            // location
            AppPreferences.setLon(ipInfo.longitude);
            AppPreferences.setLat(ipInfo.latitude);
        }
        listener.onIpInfo(ipInfo);
    }


}
