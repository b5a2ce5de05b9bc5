package com.syvimex.oha_api.utility;

import android.content.Context;

/**
 * Loads the app's native libraries (lib<name>.so from the APK's native library folder).
 */
public class DroidShellCtrl {

    Context context;

    public DroidShellCtrl(Context context) {
        this.context = context;
    }

    /**
     * Loads lib<name>.so; throws UnsatisfiedLinkError when it is not there.
     */
    public void loadLibrary(String name) {
        System.loadLibrary(name);
        DebugLog.logInfo("DroidShellCtrl.loadLibrary(" + name + ") done");
    }
}
