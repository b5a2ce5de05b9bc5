/*
 * Robolectric tests that insert runs or remaining time into UserBehaviorDb, open the used_times
 * activity and read the views it builds. start passes the charge-mode flag in the intent and idles
 * the main looper so the lists are filled before they are read. group and the ListView adapter
 * build rows directly, without a layout pass. AppConfig.unlocked is a static that the
 * remaining-time tests set and tearDown resets.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oha.happydoit.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Usage history: recorded runs summed per day (week view) and per week (month view), and the
 * remaining-time panel of the time-charge mode.
 */
@RunWith(RobolectricTestRunner.class)
public class UsedTimesTest {

    @After
    public void tearDown() {
        AppConfig.unlocked = false;
    }

    private static void recordRun(UserBehaviorDb db, Calendar day, long seconds) {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(day.getTime());
        // Calendar months count from 0, hence MONTH + 1. The week, weekday and day of month are
        // stored as Calendar reports them, and the remaining columns are fixed values shared by
        // every recorded run.
        db.insertUserBehavior(date, 0, 0, 3, 5, 200, seconds, day.get(Calendar.YEAR),
                day.get(Calendar.MONTH) + 1, day.get(Calendar.WEEK_OF_YEAR), day.get(Calendar.DAY_OF_WEEK),
                day.get(Calendar.DAY_OF_MONTH), "", "1.0", "", "", "", "", "", "", 0);
    }

    private static used_times start(boolean charge) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), used_times.class);
        intent.putExtra("bIsUserTimmeCharge", charge);
        ActivityController<used_times> controller = Robolectric.buildActivity(used_times.class, intent);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static View group(used_times activity, int pos) {
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        // The group view is built with no recycled view and a throwaway parent, so its text can be
        // read without the list laying it out.
        return list.getExpandableListAdapter().getGroupView(pos, false, null, new FrameLayout(activity));
    }

    @Test
    public void weekViewSumsTodaysRuns() {
        UserBehaviorDb db = new UserBehaviorDb(RuntimeEnvironment.getApplication()).open();
        Calendar now = Calendar.getInstance();
        recordRun(db, now, 600);
        recordRun(db, now, 1200);
        db.close();

        used_times activity = start(false);
        // Group positions start at Sunday, so DAY_OF_WEEK 1 (Sunday) maps to 0 and 4 (Wednesday)
        // maps to 3.
        View today = group(activity, now.get(Calendar.DAY_OF_WEEK) - 1);

        // The runs of 600 s and 1200 s add up to 1800 s, shown as 30 minutes and 0 seconds.
        assertEquals("30 min : 0 s", ((TextView) today.findViewById(R.id.tvUsedTimes)).getText().toString());
        assertEquals("75%", ((TextView) today.findViewById(R.id.tvPercent)).getText().toString());
    }

    @Test
    public void monthViewSumsTheWeek() {
        UserBehaviorDb db = new UserBehaviorDb(RuntimeEnvironment.getApplication()).open();
        Calendar now = Calendar.getInstance();
        recordRun(db, now, 1800);
        db.close();

        used_times activity = start(false);
        // the title cycles week -> month
        activity.findViewById(R.id.tvListTaitle).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // one row per (Sunday-first) week of the month; the run is in its week's row only
        ListView weeks = activity.findViewById(R.id.ListView);
        // With Sunday-first weeks and a one-day minimum, the 1st of the month always falls in week
        // 1. WEEK_OF_MONTH then numbers the rows from 1 to getActualMaximum.
        now.setFirstDayOfWeek(Calendar.SUNDAY);
        now.setMinimalDaysInFirstWeek(1);
        StringBuilder seen = new StringBuilder();
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < weeks.getAdapter().getCount(); i++) {
            View row = weeks.getAdapter().getView(i, null, new FrameLayout(activity));
            String used = ((TextView) row.findViewById(R.id.tvUsedTimes)).getText().toString();
            // Each row is reduced to "run" for the 30-minute total, "-" for zero, or its raw text
            // otherwise. A five-week month with the run in week 2 must read "-|run|-|-|-|".
            seen.append(used.startsWith("0 h : 30 min") ? "run" : used.startsWith("0 h : 0 min") ? "-" : used).append('|');
        }
        for (int i = 1; i <= now.getActualMaximum(Calendar.WEEK_OF_MONTH); i++)
            expected.append(i == now.get(Calendar.WEEK_OF_MONTH) ? "run" : "-").append('|');
        assertEquals(expected.toString(), seen.toString());
    }

    /**
     * Stores the remaining seconds, unlocks the app and opens the time-charge view. A hidden panel
     * yields 0; otherwise the result is the ARGB colour of the panel's GradientDrawable
     * background.
     */
    private static int remainColour(long remainSeconds) {
        UserBehaviorDb db = new UserBehaviorDb(RuntimeEnvironment.getApplication()).open();
        db.insertRemainTimes(remainSeconds);
        db.close();
        AppConfig.unlocked = true;
        used_times activity = start(true);
        View buy = activity.findViewById(R.id.RelBuyView);
        if (buy.getVisibility() != View.VISIBLE)
            return 0;
        return ((GradientDrawable) buy.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void remainingTimeBelowTwoHoursIsYellow() {
        assertEquals(0xFFFFD600, remainColour(3600));
    }

    @Test
    public void remainingTimeAtMost2400SecondsIsRed() {
        assertEquals(0xFFE02020, remainColour(2400));
    }

    @Test
    public void remainingTimeOfTwoHoursOrMoreIsHidden() {
        assertEquals(0, remainColour(7200));
    }
}
