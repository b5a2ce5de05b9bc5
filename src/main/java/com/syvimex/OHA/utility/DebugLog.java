/*
 * Sends error and info messages to the Android log under one fixed tag, but only when the build is
 * not flagged as production; otherwise both calls return without logging.
 */
package com.syvimex.OHA.utility;

import android.util.Log;

import com.syvimex.oha_api.API.Defaults;

import java.text.SimpleDateFormat;

public class DebugLog {
    private static boolean enabled = !Defaults.productionBuild;
    private static String logTag = "MyTag";
	private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static void logError(String message){
        if(enabled){
			Log.e(logTag, message);
		}
    }

    public static void logInfo(String message){
		if(enabled) {
 			Log.i(logTag, message);
		}
    }
}
