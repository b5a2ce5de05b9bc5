/*
 * Keeps Home's static flags activityResumed and isInForeground in step with activity lifecycle
 * events. A resume sets both true, and a pause clears both, except that a pause while the screen
 * is off leaves isInForeground true. The activity argument is ignored, so any activity of the
 * application moves the flags.
 */
package com.syvimex.home;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.syvimex.OHA.log.AppLog;

/**
 * Tracks whether Home's task is in the foreground: registered by Home.onCreate on the application.
 */
public class HomeLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final Home home;

    public HomeLifecycleCallbacks(Home home) {
        this.home = home;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        boolean screenOn = false;
        Home.activityResumed = false;
        Home.isInForeground = false;
        AppLog.debug("Home SimpleActivityLifecycle onActivityPaused :" + Home.activityResumed);
        PowerManager powerManager = (PowerManager) home.context.getSystemService(Activity.POWER_SERVICE);
        // Reads as (API 20 or later and interactive) or (below API 20 and screen on), because
        // isInteractive takes the place of isScreenOn from API 20.
        if ((Build.VERSION.SDK_INT >= 20) && (powerManager.isInteractive()) || (Build.VERSION.SDK_INT <
                20) && (powerManager.isScreenOn())) {
            screenOn = true;
        }

        AppLog.debug("Home SimpleActivityLifecycle onActivityPaused :isScreenOn =" + screenOn);

        // A pause that happens with the screen off still counts as foreground for Home.
        if (screenOn == false) {
            Home.isInForeground = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AppLog.debug("Home SimpleActivityLifecycle onActivityStarted");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Home.activityResumed = true;
        Home.isInForeground = true;
        AppLog.debug("Home SimpleActivityLifecycle onActivityResumed :" + Home.activityResumed);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }
}
