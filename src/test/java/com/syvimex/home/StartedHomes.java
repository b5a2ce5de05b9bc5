package com.syvimex.home;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts Home as the tests need it and ends every Home started, so that its threads (USB attach
 * watch, polling, page loads) don't run on into the next test.
 */
public final class StartedHomes {
    private static final List<ActivityController<Home>> started = new ArrayList<>();

    private StartedHomes() {
    }

    public static Home start() {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        started.add(controller);
        return controller.get();
    }

    public static void destroyAll() {
        for (ActivityController<Home> controller : started) {
            try {
                controller.pause().stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        started.clear();
    }
}
