package com.syvimex.home;

import android.content.Context;

import com.syvimex.oha_api.bluetooth.AppPreferences;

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
}
