/*
 * Public static, non-final settings for USB host logging, plus the preference file name and its
 * keys.
 */
package app.usb;

import com.syvimex.oha_api.oMass.Flags;

public class UsbHostConfig {
    /**
     * Copied once at class initialization.
     */
    public static boolean enabled = Flags.verboseLog;
    public static String tag = "UsbHostCtrl";

    // Preference.
    public static String prefName = "UsbHostPref";
    public static String hostApiOkKey = "HostApiOK";
    public static String attachedOkKey = "AttachedOK";
}
