package util;

import com.syvimex.oha_api.API.OhaOptions;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Short links: expands a short URL (e.g. goo.gl) to the long one it redirects to, and shortens
 * a URL that is too long for a device to store.
 */
public class StringHash {

    /**
     * Asks the short-link server where url redirects to, without following it. Returns the long
     * URL (the Location header), or the text "null" when there is no redirect or the request
     * fails. Server URLs go to the local server when OhaOptions.useLocalServer is set.
     */
    public static String expandUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(OhaOptions.serverUrl(url)).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && location.length() > 0) {
                return location;
            }
            return "null";
        } catch (Exception e) {
            e.printStackTrace();
            return "null";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The short-link service the app used (goo.gl's API) is shut down and no other is
     * configured, so every call fails; the caller then stores no URL.
     */
    public static String shorten(String url) throws Exception {
        throw new Exception("no URL shortening service for " + url.length() + " characters");
    }
}
