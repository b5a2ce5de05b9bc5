package com.syvimex.home;

import android.content.Context;

import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.osc.othe.ohaAliyunOssCtrl;
import com.syvimex.oha_api.osc.othe.ohaAliyunOssCtrlNew;

import java.lang.reflect.Field;

/**
 * AppPreferences and SettingsStore load once per process and keep the first test's preference
 * files; this binds them to the current test's application (fresh, empty preferences).
 */
public final class FreshStores {
    private FreshStores() {
    }

    public static void load(Context context) throws Exception {
        for (Class<?> store : new Class<?>[]{AppPreferences.class, SettingsStore.class}) {
            Field prefs = store.getDeclaredField("prefs");
            prefs.setAccessible(true);
            prefs.set(null, null);
        }
        AppPreferences.loadPreferences(context);
        SettingsStore.loadSettings(context);
    }

    /**
     * The OSS client is built once per process with the storage stand-in of that moment: this has
     * the next upload build it again. An upload left over from the last test (the OTG report, or
     * the log files sent on pause) may still be building it with that test's server, so it ends
     * first.
     */
    public static void newStorageClient() throws Exception {
        for (long t = 0; t < 20000 && uploading(); t += 50) Thread.sleep(50);
        Field client = ohaAliyunOssCtrlNew.class.getDeclaredField("ossClient");
        client.setAccessible(true);
        client.set(null, null);
    }

    private static boolean uploading() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().startsWith(ohaAliyunOssCtrl.class.getName())) return true;
        return false;
    }
}
