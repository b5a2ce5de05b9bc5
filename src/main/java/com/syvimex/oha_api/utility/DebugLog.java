/*
 * Static wrappers around android.util.Log that write info, error and warning messages under one
 * fixed tag, and do nothing while logging is disabled.
 */
package com.syvimex.oha_api.utility;

import android.util.Log;

import com.syvimex.oha_api.API.Defaults;

import java.text.SimpleDateFormat;

public class DebugLog{

	/**
	 * Set once at class load from Defaults.productionBuild, so a production build drops every
	 * message sent through these methods.
	 */
	private static boolean enabled = !Defaults.productionBuild;

	private static String tag = "MyTag";

	private static SimpleDateFormat dateFormat=new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	public static void logInfo(String msg){
		if(enabled){
			Log.i(tag, msg);		
		}
	}
	public static void logError(String msg){
		if(enabled){
			Log.e(tag, msg);
		}	
	}

	public static void logWarning(String msg){
		if(enabled){
			Log.w(tag, msg);
		}	
	}
}
