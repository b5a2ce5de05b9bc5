/*
 * Holds process-wide mutable switches and a log tag as public static fields. tag and verboseLog
 * take their starting values from Defaults when the class loads.
 */
package com.syvimex.oha_api.oMass;

import com.syvimex.oha_api.API.Defaults;

public class Flags {
    public static boolean logEnabled = true;
    public static boolean debugEnabled = true;
    public static String tag = Defaults.logTag;
    public static boolean verboseLog = Defaults.debugLog;
    public static boolean forceFlag = false;

    public Flags() {
    }
}
