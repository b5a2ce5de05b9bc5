/*
 * Sends the app's log lines to Android's Log under one tag, and only while a static switch is on;
 * that switch starts off in production builds. Logger lets code hold an object that forwards to
 * the static methods, and the remaining methods are aliases for info, debug or warn.
 */
package com.syvimex.OHA.log;

import android.util.Log;

import com.syvimex.oha_api.API.Defaults;

/**
 * The app's one logger: every part of the tree logs through these static methods.
 */
public class AppLog {
	private static final String TAG = "OHA";
	/**
	 * Starts as the opposite of Defaults.productionBuild, and setEnabled can change it at runtime
	 * for every caller.
	 */
	private static boolean enabled = !Defaults.productionBuild;
	public static final Logger logger = new Logger();

	public static class Logger {
		public void debug(String message) {
			AppLog.debug(message);
		}

		public void error(String message) {
			AppLog.error(message);
		}
	}

	public static void setEnabled(boolean enable) {
		enabled = enable;
	}

	public static void info(String message) {
		if (enabled) {
			// String.valueOf turns a null message into the text "null", so Log always gets a
			// string.
			Log.i(TAG, String.valueOf(message));
		}
	}

	public static void debug(String message) {
		if (enabled) {
			Log.d(TAG, String.valueOf(message));
		}
	}

	public static void warn(String message) {
		if (enabled) {
			Log.w(TAG, String.valueOf(message));
		}
	}

	public static void error(String message) {
		if (enabled) {
			Log.e(TAG, String.valueOf(message));
		}
	}

	/**
	 * log, write and logInfo map to info; trace and checkpoint map to debug; logWarning maps to
	 * warn.
	 */
	public static void log(String message) {
		info(message);
	}

	public static void write(String message) {
		info(message);
	}

	public static void trace(String message) {
		debug(message);
	}

	public static void logInfo(String message) {
		info(message);
	}

	public static void logWarning(String message) {
		warn(message);
	}

	public static void checkpoint(String message) {
		debug(message);
	}
}
