package com.syvimex.oha_api.utility;

import android.content.Context;

/**
 * Loads the app's native libraries (lib<name>.so from the APK's native library folder).
 */
public class DroidShellCtrl {

    /**
     * Loads lib<name>.so; throws UnsatisfiedLinkError when it is not there. A library that this
     * process already loaded through another class loader (several app class loaders share one
     * JVM on a test host) counts as loaded.
     */
    public static void loadLib(Context context, String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            if (e.getMessage() == null || !e.getMessage().contains("already loaded in another classloader")) {
                throw e;
            }
        }
        DebugLog.logInfo("DroidShellCtrl.loadLib(" + name + ") done");
    }
}
