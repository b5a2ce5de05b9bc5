/*
 * Makes Home follow the physical rotation of the device. Each sensor angle is snapped to 0, 90,
 * 180 or 270, and only a change from the last snapped value sets Home.displayMode and requests
 * that orientation. Readings are dropped while Home cannot close or its page is busy.
 */
package com.syvimex.home;

import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;
import android.widget.Toast;

public class HomeOrientationListener extends OrientationEventListener {
    int lastOrientation = 0;
    private final Home home;

    public HomeOrientationListener(Home paramContext, int paramInt) {
        super(paramContext, paramInt);
        home = paramContext;
    }

    @Override
    public void onOrientationChanged(int delay) {
        if (!home.canClose()) {
            return;
        }

        if (home.isPageBusy()) {
            return;
        }

        if (delay == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }

        // Snap the sensor angle to a quarter turn; angles outside the snap ranges are ignored.
        int ori;
        // Example: 355 or 5 falls outside 10..350 and gives 0, 95 gives 90, and 45 lies between
        // the snap ranges, so it returns with no change.
        if (((delay <= 350) && (delay >= 10))) {
            ori = 0;
            if ((delay > 80) && (delay < 100)) {
                ori = 90;
            } else if ((delay > 170) && (delay < 190)) {
                ori = 180;
            }  else if ((delay > 260) && (delay < 280)) {
                ori = 270;
            } else {
                return;
            }
        } else {
            ori = 0;
        }

        // lastOrientation starts at 0, so a first upright reading requests nothing.
        if (lastOrientation == ori) {
            return;
        }

        if (AppConfig.debugOrientation) {
            Toast.makeText(home.context, "onOrientationChanged : " + delay + " ori : " + ori, Toast.LENGTH_SHORT).show();
        }

        lastOrientation = ori;

        if (ori == 0) {
            home.displayMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (ori == 90) {
            home.displayMode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }  else if (ori == 180) {
            home.displayMode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else {
            if (ori == 270) {
                home.displayMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }

        home.setRequestedOrientation(home.displayMode);
    }
}
