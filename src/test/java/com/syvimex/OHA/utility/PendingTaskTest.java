/*
 * Drives PendingTask through its guide dialogs and records each listener callback as a string, so
 * a test can assert the exact order. Work the task posts to the main thread runs only when the
 * test idles the main looper, so each step that should fire callbacks is followed by an idle.
 */
package com.syvimex.OHA.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The burn-URL guide: the page the user browses to, the pick between new and old URL, the end of the burn. */
@RunWith(RobolectricTestRunner.class)
public class PendingTaskTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty event list.
     */
    final List<String> events = new ArrayList<>();

    /**
     * Builds a task with the old and new URLs and calls update with the new URL, a key and the old
     * URL. It then attaches the recording listener and idles, so the first guide dialog is up when
     * this returns.
     */
    PendingTask start(Context context) {
        PendingTask task = new PendingTask(context, 3, "http://127.0.0.1/old/", "http://127.0.0.1/new/");
        task.update("http://127.0.0.1/new/", "&Key", "http://127.0.0.1/old/");
        task.setListener(new PendingTask.Listener() {
            @Override public void onUrlChanged(String url) { events.add("url " + url); }
            @Override public void onHandlingChanged(boolean isHandling) { events.add("handling " + isHandling); }
            @Override public void onFinished(boolean silent, String url) { events.add("finished " + silent + " " + url); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    @Test
    public void browsedPageIsOfferedAndTheChosenUrlIsBurnt() {
        // An AlertDialog needs an activity's window, so the task gets a started activity rather
        // than the application.
        Context activity = Robolectric.setupActivity(android.app.Activity.class);
        PendingTask task = start(activity);
        assertTrue(task.isRunning());
        assertTrue(task.isBusy());

        // The user browses on in the background view; that page becomes the new URL.
        task.handleUrl("http://127.0.0.1/other/");
        ShadowAlertDialog guide = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        // The first item of the pick dialog is the page just browsed to; item 1 is the old URL.
        assertEquals("http://127.0.0.1/other/", guide.getItems()[0].toString());

        // Picking the old URL shows it; OK reports it as the URL to burn.
        guide.clickOnItem(1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The order matters: handling starts, the chosen URL is announced, then finished reports
        // silent true with that URL. The task stays running until the burn result arrives.
        assertEquals("[handling true, url http://127.0.0.1/old/, finished true http://127.0.0.1/old/]", events.toString());
        assertTrue(task.isRunning());

        // The burn result ends the task once.
        assertTrue(task.handleEvent(true, "http://127.0.0.1/old/", "&Key"));
        // A second identical result is refused, so the task ends only once.
        assertFalse(task.handleEvent(true, "http://127.0.0.1/old/", "&Key"));
        assertEquals("handling false", events.get(events.size() - 1));
    }

    @Test
    public void cancelEndsTheGuideWithoutABurn() {
        Context activity = Robolectric.setupActivity(android.app.Activity.class);
        PendingTask task = start(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(task.isRunning());
        // Cancelling reports finished with silent false and the new URL, and no handling or URL
        // event at all.
        assertEquals("[finished false http://127.0.0.1/new/]", events.toString());
    }
}
