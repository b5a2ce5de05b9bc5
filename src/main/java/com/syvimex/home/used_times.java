/*
 * Displays stored usage time for one week, one month or one year, switching modes when the title
 * is tapped and stepping down from a year row to a month or from a month row to a week. A shared
 * Calendar and the year, month, day and week fields mark the period shown. updateTitle sets the
 * row count for the mode, then refreshData runs fillData, which walks the period entry by entry.
 * For each entry it asks the usage database for the total seconds between a start and an end date
 * and, in week mode, also loads each day's individual records. The results land in shared arrays
 * and lists read by two adapters: the expandable list shows day groups with their records as
 * children, and the plain list shows week or month rows, each scored against a daily 2400-second
 * target. When AppConfig.unlocked is true and the intent sets bIsUserTimmeCharge, a remaining-time
 * panel is shown and colored by the seconds left.
 */
package com.syvimex.home;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oha.happydoit.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Shows the used time by week, month and year.
 */


public class used_times extends Activity {

    /**
     * The three display modes. viewMode holds one of them, and updateTitle, fillData and both
     * adapters branch on it.
     */
    private static final int MODE_WEEK = 1;
    private static final int MODE_MONTH = 2;
    private static final int MODE_YEAR = 3;

    ImageView forwardButton;
    ImageView backButton;
    TextView titleView;
    TextView remainView;
    /**
     * Panel holding the remaining-time text. setBuyLayout shows or hides it and changes how the
     * two lists anchor to the bottom.
     */
    RelativeLayout buyView;
    private ExpandableListView expandableList;
    private ListView listView = null;
    private ActionBar actionBar;
    /**
     * Starts in week mode. The title click cycles week, month, year and back to week, and a
     * list-row click steps from year to month or from month to week.
     */
    private int viewMode = MODE_WEEK;
    /**
     * Number of rows or groups for the current mode. updateTitle sets it to 7, 6 or 12, and
     * fillData may lower it in month mode to the number of weeks the month actually spans.
     * PeriodListAdapter reports it as its count.
     */
    private int dayCount = 7;
    private UserBehaviorDb usageDatabase;
    /**
     * Year, zero-based month, day of month and day of week (1 for Sunday) of the reference date.
     * fillData derives week and month boundaries from them, the list click resets them, and the
     * arrow buttons change the year.
     */
    private int year;
    private int month;
    private int dayOfMonth;
    /**
     * Holds Calendar.WEEK_OF_MONTH counted with Sunday as the first day, not a week of the year.
     * It appears in the week title and is compared with today's week of month when highlighting.
     */
    private int weekOfYear;
    private int dayOfWeek;
    private int maxDayOfMonth;
    /**
     * Zero fraction digits, so counts, levels and percentages are formatted as whole numbers.
     */
    private int decimalDigits = 0;
    /**
     * One total in seconds per entry: up to 7 days, 6 weeks or 12 months, so 12 slots cover every
     * mode. In week mode, index 0 is the first day actually queried, which is the group right
     * after any leading blank days.
     */
    double[] usedSeconds = new double[12];
    /**
     * Record count per queried day, filled only in week mode. fillExpandableList uses it to decide
     * how many children each group gets.
     */
    int[] usedCounts = new int[12];
    /**
     * Parallel per-day lists of formatted strings for week mode. A day gets an inner list in each
     * of them only if it has at least one record. Inner list j therefore belongs to the j-th day
     * that has records, not to the j-th day of the week.
     */
    ArrayList<ArrayList<String>> dates = new ArrayList<ArrayList<String>>();
    ArrayList<ArrayList<String>> durations = new ArrayList<ArrayList<String>>();
    ArrayList<ArrayList<String>> frequencies = new ArrayList<ArrayList<String>>();
    ArrayList<ArrayList<String>> strengths = new ArrayList<ArrayList<String>>();
    ArrayList<ArrayList<String>> strengthWidths = new ArrayList<ArrayList<String>>();
    ArrayList<ArrayList<String>> notes = new ArrayList<ArrayList<String>>();
    /**
     * Labels from string arrays: day names indexed by group position with Sunday first, month
     * names by zero-based month, and week labels by row position in month mode.
     */
    String[] weekNames;
    String[] monthNames;
    String[] weekIndexNames;
    /**
     * Shared date cursor. fillData moves it while building each entry and restores year and month
     * afterwards. The click handlers position it before a refresh.
     */
    private Calendar calendar;
    /**
     * Days at the start of the first row that fall before the month's 1st. In week mode they
     * become skipped groups; in month mode they shorten the first row's target.
     */
    int leadingBlankDays = 0;
    /**
     * Days at the end of the last row that fall after the month's last day.
     */
    int trailingBlankDays = 0;
    /**
     * Daily target in seconds that counts as 100%. 2400 seconds is 40 minutes, and row targets are
     * multiples of it.
     */
    double dailyNeedSeconds = 2400.0;
    /**
     * True only when the intent asks for it and AppConfig.unlocked is set. It decides whether the
     * remaining-time panel appears.
     */
    private boolean showBuy = false;
    String logTag = "_Used Time_";

    public used_times() {
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Toast.makeText(used_times.this, "PostFileComplete", Toast.LENGTH_SHORT).show();
            }
        };
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.used_times);
        // Clears the totals before the first fill; fillData clears them again on every run.
        Arrays.fill(usedSeconds, 0);
        Arrays.fill(usedCounts, 0);

        // getExtras returns null when the intent carries no extras. The resulting exception is
        // caught, and showBuy stays false.
        try {
            Bundle arg = getIntent().getExtras();
            showBuy = arg.getBoolean("bIsUserTimmeCharge");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Settled before bindViews, because bindViews sets the panel's visibility from showBuy.
        if (!AppConfig.unlocked) showBuy = false;
        bindViews();
        // initActionBar
        setupActionBar();
        // set the actionbar cancel button
        ImageView imageButtonCancel = (ImageView) findViewById(R.id.action_cancel);
        // bringToFront raises the cancel image above its siblings so it gets the tap. Clicking it
        // finishes the activity.
        imageButtonCancel.setClickable(true);
        imageButtonCancel.bringToFront();
        imageButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(logTag, "close used time view");
                used_times.this.finish();
            }
        });
        // used data base
        usageDatabase = new UserBehaviorDb(used_times.this);
        // Opened here and closed in onDestroy, and refreshData may close and reopen it after a
        // failed fill. It must be open before onResume runs the first refresh.
        usageDatabase.open();
        // Date initial
        calendar = Calendar.getInstance();
        // The reference date starts as today, so the first view is the week containing today.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // Sunday must be set as the first day before WEEK_OF_MONTH is read, because week numbering
        // depends on it. fillData and the adapters set the same value.
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        weekOfYear = calendar.get(Calendar.WEEK_OF_MONTH);
        // Length of the current month, from 28 to 31 days. fillData recomputes it for whichever
        // month the calendar holds.
        maxDayOfMonth = calendar
                .getActualMaximum(Calendar.DAY_OF_MONTH);
        // Day,Month,Week Array Name initial
        weekNames = getResources().getStringArray(R.array.WeekArray);
        // Loaded once. Their lengths must cover 7 day groups, 12 months and the row positions used
        // in month mode.
        monthNames = getResources().getStringArray(R.array.MonthkArray);
        weekIndexNames = getResources().getStringArray(R.array.WeekIndexArray);
        // set up backbutton,forwardbutton,titleButton onclick listener
        setupClickListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // All three views are disabled while the title and data are rebuilt, and enabled again at
        // the end of onResume.
        titleView.setEnabled(false);
        listView.setEnabled(false);
        expandableList.setEnabled(false);

        Log.i(logTag, "onResume...");
        // updateTitle must run before refreshData, because it resets dayCount for the mode and
        // fillData loops over dayCount.
        updateTitle();
        refreshData();
        // The panel logic runs only when AppConfig.unlocked is true; otherwise the panel keeps the
        // visibility bindViews gave it.
        if (AppConfig.unlocked) {
            if (showBuy) {
                Resources r = getResources();
                // Remaining seconds, traced through the checks below. 3000 shows the panel in
                // yellow, 1800 or exactly 2400 shows it in red, and 9000 or exactly 7200 hides it.
                int nRemianTime = usageDatabase.getRemainTimes();

                // Yellow below two hours, red at 2400 seconds or less
                if (nRemianTime < 2 /* hours */ * 60 /* minutes */ *
                        60 /* seconds */
                        && nRemianTime > 2400) {
                    setBuyLayout(true);
                    buyView.setBackgroundDrawable(r
                            .getDrawable(R.drawable.bg_yellow)); // yellow
                } else {
                    if (nRemianTime > 2400)
                        setBuyLayout(false);
                    else {
                        setBuyLayout(true);
                        buyView.setBackgroundDrawable(r
                                .getDrawable(R.drawable.bg_red)); // red
                    }

                }

                // Splits the seconds into hours, minutes and seconds. For example, 3725 gives 1, 2
                // and 5, displayed as 01Hour : 02Min : 05Sec.
                int nHour = nRemianTime / 3600;
                int nMin = (nRemianTime / 60) % 60;
                int nSec = nRemianTime % 60;
                String szMessageFormat = getString(R.string.Remaintimes)
                        + "\n"
                        + String.format("%02dHour : %02dMin : %02dSec ", nHour,
                        nMin, nSec);

                remainView.setText(szMessageFormat);
            } else {
                setBuyLayout(false);
            }
        }

        titleView.setEnabled(true);
        listView.setEnabled(true);
        expandableList.setEnabled(true);

    }


    @Override
    protected void onDestroy() {
        // Releases the usage database opened in onCreate.
        if (usageDatabase != null) usageDatabase.close();
        super.onDestroy();
    }

    /**
     * Gives the plain list a new adapter on each call, so rows are rebuilt from the current
     * arrays, and installs the drill-down click handler. fillData calls this only outside week
     * mode.
     */
    private void setupListView() {

        PeriodListAdapter adapter = new PeriodListAdapter(used_times.this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long idx) {

                // The views stay disabled while the click triggers a rebuild, and are enabled
                // again below.
                listView.setEnabled(false);
                titleView.setEnabled(false);
                expandableList.setEnabled(false);

                // Week rows have no finer level, so only month and year rows change the view.
                if (viewMode == MODE_WEEK) {
                    // skip click event in week mode
                } else {
                    if (viewMode == MODE_MONTH) {
                        viewMode = MODE_WEEK;
                        // Reading a field makes the lenient Calendar resolve earlier changes
                        // before the following sets are applied.
                        calendar.get(Calendar.WEEK_OF_MONTH);
                        // Month row p is week p+1 of the month. Row 0 moves to the 1st, which may
                        // fall mid-week; later rows move to that week's Sunday. fillData's week
                        // start, dayOfMonth - dayOfWeek + 1, then lands on that same Sunday.
                        calendar.set(Calendar.WEEK_OF_MONTH, position + 1);
                        if (position != 0)
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                        else
                            calendar.set(Calendar.DAY_OF_MONTH, 1);

                    } else if (viewMode == MODE_YEAR) {
                        viewMode = MODE_MONTH;
                        // A year row's position is the zero-based month, and the view moves to the
                        // 1st of that month.
                        calendar.set(Calendar.MONTH, position);
                        month = position;
                        calendar.set(Calendar.DAY_OF_MONTH, 1);

                    }
                    // 以上操作一定會換成上一個mode
                    month = calendar.get(Calendar.MONTH);
                    // Copies the new position back into the fields that fillData and the titles
                    // read. weekOfYear again receives WEEK_OF_MONTH.
                    dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    weekOfYear = calendar.get(Calendar.WEEK_OF_MONTH);
                    updateTitle();
                    refreshData();
                }

                listView.setEnabled(true);
                expandableList.setEnabled(true);
                titleView.setEnabled(true);
            }
        });
    }

    /**
     * Wires the title, which cycles the modes, and the two arrows, which change the year.
     * updateTitle makes the arrows visible only in year mode.
     */
    private void setupClickListeners() {

        // When the titleView is pressed, we switch to the next mode
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                expandableList.setEnabled(false);
                listView.setEnabled(false);
                titleView.setEnabled(false);
                // Changing the mode leaves the calendar and date fields untouched. The new mode
                // therefore covers the week, month or year already selected.
                if (viewMode == MODE_WEEK) {
                    viewMode = MODE_MONTH;

                } else if (viewMode == MODE_MONTH) {
                    viewMode = MODE_YEAR;
                } else if (viewMode == MODE_YEAR) {
                    viewMode = MODE_WEEK;
                }
                // 以上操作一定會換成下一個mode
                updateTitle();
                refreshData();

                expandableList.setEnabled(true);
                listView.setEnabled(true);
                titleView.setEnabled(true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps back one year. The calendar's year is set along with the field because
                // fillData restores the calendar from these fields after each entry.
                if (viewMode == MODE_YEAR) {
                    year--;
                    calendar.set(Calendar.YEAR, year);
                }
                updateTitle();
                refreshData();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps forward one year, keeping the calendar and the field in step the same way.
                year++;
                calendar.set(Calendar.YEAR, year);
                updateTitle();
                refreshData();
            }
        });
    }

    /**
     * Sets the row count for the mode before a fill, writes the period into the title, and shows
     * the arrows only in year mode. The month is shown one-based, so a month field of 0 displays
     * as Month 1.
     */
    private void updateTitle() {
        if (viewMode == MODE_WEEK) {
            dayCount = 7;
            titleView.setText("Year "
                    + Integer.toString(year) + "- Month "
                    + Integer.toString(month + 1) + "- Week "
                    + Integer.toString(weekOfYear));
            backButton.setVisibility(View.INVISIBLE);
            forwardButton.setVisibility(View.INVISIBLE);

        } else if (viewMode == MODE_MONTH) {
            // Six rows is the most weeks a month can touch. fillData lowers dayCount once it
            // reaches the month's end.
            dayCount = 6;
            titleView.setText("Year "
                    + Integer.toString(year) + "- Month "
                    + Integer.toString(month + 1));
            backButton.setVisibility(View.INVISIBLE);
            forwardButton.setVisibility(View.INVISIBLE);

        } else if (viewMode == MODE_YEAR) {
            dayCount = 12;
            titleView.setText("Year " + Integer.toString(year));
            backButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);

        }
    }

    // region Binding view from xml
    private void bindViews() {
        // Must run after setContentView, since it looks up views inflated from that layout.
        expandableList = (ExpandableListView) findViewById(R.id.expandableListView);
        this.listView = (ListView) findViewById(R.id.ListView);
        titleView = (TextView) findViewById(R.id.tvListTaitle);
        remainView = (TextView) findViewById(R.id.tvRemaintimes);
        buyView = (RelativeLayout) findViewById(R.id.RelBuyView);
        backButton = (ImageView) findViewById(R.id.imageBack);
        forwardButton = (ImageView) findViewById(R.id.imageForward);

        if (!AppConfig.unlocked) {
            remainView.setVisibility(View.INVISIBLE);
        }

        // Initial visibility only; onResume may change it again through setBuyLayout.
        buyView.setVisibility((showBuy) ? View.VISIBLE : View.INVISIBLE);
    }

    // endregion

    @SuppressLint("DefaultLocale")
    private boolean fillData() {
        // Rebuilds the totals and, in week mode, the record lists for the current mode, then shows
        // the matching list. It returns false if any database read threw, and refreshData uses
        // that to retry.
        Log.i(logTag, "fill data");
        Arrays.fill(usedSeconds, 0);
        Arrays.fill(usedCounts, 0);

        int iDay = 0;// 目前是周幾
        int iChangeCalDay;
        // The per-day lists are appended during the loop, so they must start empty for the index
        // matching in fillExpandableList to hold.
        dates.clear();
        durations.clear();
        frequencies.clear();
        strengths.clear();
        strengthWidths.clear();
        notes.clear();
        // Keeps the WEEK_OF_MONTH sets and reads below consistent with onCreate and the adapters.
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Recomputed for the month the calendar now holds. The week and month branches use it to
        // detect the month's end.
        maxDayOfMonth = calendar
                .getActualMaximum(Calendar.DAY_OF_MONTH);
        leadingBlankDays = 0;
        trailingBlankDays = 0;

        // The shown week contains the 1st when its weekday number exceeds its day of month. The
        // calendar jumps to the 1st, and the days before it become leading blanks. If the 1st is a
        // Tuesday (3), leadingBlankDays is 3 - 1 = 2. This also overwrites the dayOfWeek field,
        // and later reads keep the new value.
        if (viewMode == MODE_WEEK && dayOfMonth < dayOfWeek) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.WEEK_OF_MONTH, 1);
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            iChangeCalDay = calendar.get(Calendar.DAY_OF_MONTH);
            // days of the first week that belong to the previous month
            leadingBlankDays = dayOfWeek
                    - iChangeCalDay;
            Log.i(logTag, "mnFirstWeekNonJudgeDays = "
                    + String.format("%d", leadingBlankDays));
        } else {
            iChangeCalDay = 0;
        }

        Arrays.fill(usedSeconds, 0);
        Arrays.fill(usedCounts, 0);

        // passedMonthEnd ends the month loop after its last row. success turns false on any failed
        // read, but the loop still runs to the end.
        boolean passedMonthEnd = false;
        boolean success = true;
        for (int i = 0; i < dayCount; i++) {

            // In the first-week case, only the days from the 1st to Saturday are queried. With 2
            // leading blanks, the loop stops at i = 5 after five days.
            if (viewMode == MODE_WEEK && i + leadingBlankDays >= dayCount) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                Log.i(logTag, "mnFirstWeekNonJudgeDays = "
                        + String.format("%d", leadingBlankDays));
                break;
            }

            if (viewMode == MODE_MONTH && passedMonthEnd)
                break;

            // move the calendar to the start of this entry
            if (viewMode == MODE_WEEK) {
                // The week starts on the Sunday on or before the reference day, offset by i. For
                // example, the 15th on a Wednesday (4) starts on the 12th, so the loop covers the
                // 12th through the 18th. In the first-week case the days are simply the 1st, the
                // 2nd and so on.
                if (dayOfMonth >= dayOfWeek)
                    iChangeCalDay = dayOfMonth - dayOfWeek + 1 + i;
                else
                    iChangeCalDay = i + 1;
                calendar.set(Calendar.DAY_OF_MONTH, iChangeCalDay);
            } else if (viewMode == MODE_MONTH) {
                // The first row starts on day 1; each later row starts where the one before ended.
                if (i == 0)
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                // Later month rows start on the day the previous row ended, which the calendar
                // still holds because only year and month are restored after each entry.
                iChangeCalDay = calendar
                        .get(Calendar.DAY_OF_MONTH);
            } else if (viewMode == MODE_YEAR) {
                // Each year entry is a whole month starting on the 1st.
                calendar.set(Calendar.MONTH, i);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
            }
            // Weekday of the entry's start (1 for Sunday), used by the month branch to find the
            // next Sunday.
            iDay = calendar.get(Calendar.DAY_OF_WEEK);

            // The start date is formatted as yyyy-MM-dd, the form both database queries receive.
            String szDateStart = simpleDateFormat.format(calendar.getTime());
            String szDateEnd;

            // move the calendar to the end of this entry
            // region viewmodeweek
            if (viewMode == MODE_WEEK) {

                    // A day entry ends on the next day. Past the month's last day, the end becomes
                    // the 1st of the next month; for December, month + 1 is 12, which the lenient
                    // Calendar rolls into January. trailingBlankDays is recorded once, for example
                    // 7 - 3 - 1 = 3 when i is 3.
                    iChangeCalDay = (iChangeCalDay + 1);
                    if (iChangeCalDay > maxDayOfMonth) {
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.MONTH, month + 1);
                        if (trailingBlankDays == 0) {
                            // On MODE_WEEK and MODE_MONTH,
                            // some last weeks will be non-total-week.
                            // Make a number here to omit some unnecessary data
                            // retrieve.
                            trailingBlankDays = dayCount
                                    - i - 1;
                        }
                        passedMonthEnd = true;
                    } else
                        calendar.set(Calendar.DAY_OF_MONTH, iChangeCalDay);
                

            } // endregion viewmodeweek

            // region viewmodemonth
            else if (viewMode == MODE_MONTH) {
                // Month rows run from Sunday to the next Sunday. Take a 30-day month whose 1st is
                // a Wednesday (4): row 0 runs from the 1st to the 5th with 3 leading blanks, then
                // the rows run from the 5th to the 12th, the 12th to the 19th, and the 19th to the
                // 26th.
                int iDayOfMonth = calendar
                        .get(Calendar.DAY_OF_MONTH);

                // A row starting on day d is the last one when d + 7 exceeds the month length. In
                // the example, the row from the 26th ends on the 1st of the next month.
                // trailingBlankDays becomes 7 - (30 - 26 + 1) = 2, and dayCount becomes 5, so the
                // list shows five rows.
                if (iDayOfMonth + 7 > maxDayOfMonth) {
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.MONTH, month + 1);
                    // On MODE_WEEK and MODE_MONTH,
                    // some last weeks will be non-total-week.
                    // Make a number here to omit some unnecessary data
                    // retrieve.
                    trailingBlankDays = 7
                            - (maxDayOfMonth - iDayOfMonth + 1);

                    dayCount = i + 1;
                    Log.i("TENS Used Time",
                            "mnLastWeekNonJudgeDays = "
                                    + String.format("%d", trailingBlankDays));
                    passedMonthEnd = true;
                } else {
                    // start of the next week
                    calendar.set(Calendar.DAY_OF_MONTH,
                            7 - iDay + iDayOfMonth+ 1);

                    // Only the first row can start after Sunday, and its weekday minus one gives
                    // the leading blanks.
                    if (i == 0) {
                        leadingBlankDays =
                                iDay - 1;
                    }
                }

            } // endregion viewmodemonth

            // region viewmodeyear
            else if (viewMode == MODE_YEAR) {
                // Each month ends on the 1st of the next. December's end is moved explicitly to
                // January of the following year.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, i + 1);
                if (i == 11) {
                    calendar.set(Calendar.YEAR, year + 1);
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);

                }
            } // endregion viewmodeyear

            // After the end date is taken, year and month are restored so the next entry is
            // computed from the shown period. Week mode also returns to the 1st, since its day is
            // set absolutely for each entry.
            szDateEnd = simpleDateFormat.format(calendar.getTime());
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            if (viewMode == MODE_WEEK) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);

            }

            Log.i(logTag, "StartData : " + szDateStart);
            Log.i(logTag, "DateEnd : " + szDateEnd);
            // Total use_period from the start to the end date. An empty cursor or a thrown read
            // gives 0, and a thrown read also marks the fill as failed.
            @SuppressWarnings("deprecation")
            Cursor c = usageDatabase.sumUsagePeriod(szDateStart,
                    szDateEnd);

            int nPeriod = 0;
            try {

                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        nPeriod = c.getInt(c.getColumnIndex("use_period"));
                        c.close();
                    } else {
                        nPeriod = 0;
                    }
                } else
                    nPeriod = 0;

            } catch (Exception e) {
                Log.i(logTag, "CursorSum is null ");
                nPeriod = 0;
                success = false;
            } finally {
                if (c != null) c.close();
            }

            // Stored at position i, which is the index the adapters read for the same row or day.
            usedSeconds[i] = nPeriod;
            Log.i(logTag, String
                    .format("dUsedSecOfDay [%d]=%f", i, usedSeconds[i]));

            // Only week mode loads individual records, which become the children of the day
            // groups.
            if (viewMode == MODE_WEEK) {

                Cursor c_listUsage = null;
                try {
                    c_listUsage = usageDatabase
                            .queryUsageByDateRange(szDateStart, szDateEnd);
                    NumberFormat nfDecimal = NumberFormat.getInstance();
                    nfDecimal.setMinimumFractionDigits(decimalDigits);
                    nfDecimal.setMaximumFractionDigits(decimalDigits);
                    ArrayList<String> listDate = new ArrayList<>();
                    ArrayList<String> listDuration = new ArrayList<>();
                    ArrayList<String> listFrequency = new ArrayList<>();
                    ArrayList<String> listStrength = new ArrayList<>();
                    ArrayList<String> listStrengthWidth = new ArrayList<>();
                    ArrayList<String> listNotes = new ArrayList<>();
                    // The inner lists are appended only inside this branch, after at least one row
                    // has been read. Days without records add nothing.
                    if (c_listUsage != null && c_listUsage.moveToFirst()) {
                        do {
                            String szDateValue = c_listUsage
                                    .getString(c_listUsage
                                            .getColumnIndex("use_start_date"));
                            // Drops everything up to and including the first '-', so a value that
                            // starts with yyyy-MM-dd is shown from the month onward.
                            szDateValue = szDateValue.substring(szDateValue
                                            .indexOf("-") + 1,
                                    szDateValue.length());

                            int nCount = c_listUsage.getInt(c_listUsage
                                    .getColumnIndex("use_frequency"));
                            // Frequency and strength are displayed one higher than stored, so a
                            // stored 0 shows as 1.
                            nCount++;

                            int nLevel = c_listUsage.getInt(c_listUsage
                                    .getColumnIndex("use_strength"));
                            nLevel++;

                            int nTotalSec = c_listUsage.getInt(c_listUsage
                                    .getColumnIndex("use_period"));

                            int nStrengthWidth = c_listUsage.getInt(c_listUsage
                                    .getColumnIndex("use_strength_width"));
                            String note = c_listUsage.getString(c_listUsage
                                    .getColumnIndex("use_description"));
                            // Duration is shown as minutes:seconds. For example, 125 seconds gives
                            // 02:05 and 6005 seconds gives 100:05.
                            int nSec = nTotalSec % 60;
                            listDate.add(szDateValue);
                            int totalMinutes = nTotalSec / 60;
                            if (totalMinutes > 99)
                                listDuration.add(String.format("%d:%02d", totalMinutes, nSec));
                            else
                                listDuration.add(String.format("%02d:%02d", totalMinutes, nSec));

                            listFrequency.add(nfDecimal.format(nCount));
                            listStrength.add(nfDecimal.format(nLevel));
                            String szStrengthWidth = nfDecimal.format(nStrengthWidth);
                            listStrengthWidth.add(szStrengthWidth);

                            listNotes.add(note);

                            Log.i("TENS Used Time", "listOfDayDate = "
                                    + szDateValue);
                            Log.i("TENS Used Time", "listOfDayValue = "
                                    + szStrengthWidth);

                            // Counts the records for day i; fillExpandableList creates this many
                            // children for the matching group.
                            usedCounts[i]++;
                        } while (c_listUsage.moveToNext());
                        c_listUsage.close();

                        dates.add(listDate);
                        durations.add(listDuration);
                        frequencies.add(listFrequency);
                        strengths.add(listStrength);
                        strengthWidths.add(listStrengthWidth);
                        notes.add(listNotes);

                        Log.i(logTag, String.format("nUsedCountOfDay [ %d ]=%d",
                                i, usedCounts[i]));

                    }

                } catch (Exception e) {
                    Log.i(logTag, "CursorSum is null ");
                    success = false;
                } finally {
                    if (c_listUsage != null) c_listUsage.close();
                }
            }

        }

        // Only one list is visible at a time, and week mode uses the expandable one.
        if (viewMode == MODE_WEEK) {
            Log.i("TENS Used Time", "week mode");
            expandableList.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);

            fillExpandableList();
        } else {
            Log.i("TENS Used Time", "out of week mode");
            expandableList.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);

            setupListView();
        }

        return success;
    }

    // region expandable listview
    private void fillExpandableList() {
        // Builds dayCount groups, seven in week mode, plus their children. Leading blank groups
        // get an empty child list. Each later group i reads day i - leadingBlankDays, while j
        // advances only over days with records, matching the order in which fillData appended the
        // per-day lists.
        Log.i(logTag, "FillExpandableList...Begin...");
        // Define lists to hold the groups and children values...
        // Notice the children List is a List<List<MAP<String, String>>>
        // rather than a List<MAP<String, String>>. This is because
        // we will have to associate a list of children per element
        // in our group list.
        List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

        // Create a loop to populate the group data...
        int j = 0, i_Blank = leadingBlankDays;
        for (int i = 0; i < dayCount; i++) {

            Map<String, String> group = new HashMap<String, String>();
            group.put("group", "group");
            groupData.add(group);

            // Create a list of MAP objects that will be associated with
            // each group element...
            List<Map<String, String>> groupChildList = new ArrayList<Map<String, String>>();

            if (i_Blank != 0) {
                // days before the month start get no children
                i_Blank--;
                childData.add(groupChildList);
                continue;
            }

            // The size checks skip a group whose lists were never appended, for example when a
            // record read threw after usedCounts was incremented.
            if (usedCounts[i - leadingBlankDays] > 0 &&
                    dates.size() > j &&
                    durations.size() > j &&
                    frequencies.size() > j &&
                    strengths.size() > j &&
                    strengthWidths.size() > j &&
                    notes.size() > j) {


                ArrayList<String> listDate = dates.get(j);
                ArrayList<String> listDuration = durations.get(j);
                ArrayList<String> listFrequency = frequencies.get(j);
                ArrayList<String> listStrength = strengths.get(j);
                ArrayList<String> listStrengthWidth = strengthWidths.get(j);
                ArrayList<String> listNotes = notes.get(j);
                j++;


                // Any entry missing from a shorter inner list shows the literal text null.
                for (int k = 0; k < usedCounts[i - leadingBlankDays]; k++) {

                    Map<String, String> curChildMap = new HashMap<String, String>();
                    if (listDate.size() > k)
                        curChildMap.put("child1", listDate.get(k));
                    else
                        curChildMap.put("child1", "null");
                    if (listDuration.size() > k)
                        curChildMap.put("child2", listDuration.get(k));
                    else
                        curChildMap.put("child2", "null");
                    if (listFrequency.size() > k)
                        curChildMap.put("child3", listFrequency.get(k));
                    else
                        curChildMap.put("child3", "null");
                    if (listStrength.size() > k)
                        curChildMap.put("child4", listStrength.get(k));
                    else
                        curChildMap.put("child4", "null");
                    if (listStrengthWidth.size() > k)
                        curChildMap.put("child5", listStrengthWidth.get(k));
                    else
                        curChildMap.put("child5", "null");
                    if (listNotes.size() > k)
                        curChildMap.put("child6", listNotes.get(k));
                    else
                        curChildMap.put("child6", "null");

                    groupChildList.add(curChildMap);
                }
            }

            // Add the List of child elements associated with
            // the current group...
            childData.add(groupChildList);
        }
        Log.i(logTag, "FillExpandableList...End...");
        // Create our custom adapter that will provide Android with both
        // the group data and child data
        DayExpandableAdapter adapter = new DayExpandableAdapter(used_times.this,
                groupData, childData);

        // A new adapter is created on each fill, so the groups reflect the freshly built data.
        expandableList.setAdapter(adapter);
        Log.i(logTag, "FillExpandableList...SetAdapterDone...");

    }

    // endregion

    // region 指派動作開始
    // retries with a reopened database while filling fails
    public void refreshData() {
        // fillData runs before the counter check. A fill that keeps failing is therefore tried
        // four times, with the database closed and reopened after each of the first three
        // failures.
        for (int i = 0; !fillData() && i < 3; i++) {
            usageDatabase.close();
            usageDatabase.open();
        }

    }

    // endregion

    static class ViewHolder {
        /**
         * Holds references to one row's views. getView builds a fresh holder on every call and
         * does not attach it to the row.
         */
        TextView usedTimesText = null;
        ProgressBar progressBar = null;
        TextView dayText = null;
        TextView percentText = null;
        ImageView groupImage = null;
    }


    private void setupActionBar() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        actionBar = getActionBar();
        // Mask -1 with value 0 turns off every standard display option, leaving only the custom
        // title view enabled below.
        actionBar.setDisplayOptions(0, -1);
        actionBar.setCustomView(R.layout.used_times_title);
        actionBar.setDisplayShowCustomEnabled(true);
        ColorDrawable colorDrawable = new ColorDrawable();
        // Opaque ARGB color for the bar background.
        colorDrawable.setColor(0xff2ea7e0);
        actionBar.setBackgroundDrawable(colorDrawable);

    }

    void setBuyLayout(boolean _bShow) {
        int nVerb;
        // Passing 0 to addRule removes ALIGN_PARENT_BOTTOM from both lists while the panel is
        // visible. Passing TRUE sets the rule when the panel is hidden, so each list reaches the
        // parent's bottom edge.
        if (_bShow) {
            buyView.setVisibility(View.VISIBLE);
            nVerb = 0;
        } else {
            buyView.setVisibility(View.INVISIBLE);
            nVerb = RelativeLayout.TRUE;
        }

        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) expandableList
                .getLayoutParams();
        layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, nVerb);
        expandableList.setLayoutParams(layout);

        layout = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, nVerb);
        listView.setLayoutParams(layout);
    }

// region dayexpandableadapter
    class DayExpandableAdapter extends BaseExpandableListAdapter {

        private Context context;
        List<Map<String, String>> groups;
        List<List<Map<String, String>>> children;

        /**
         * @param context
         * @param groups
         *            - This array will be used to hold the Group header text
         *            view
         * @param children
         *            - This array will be used to hold the Header details text
         *            view
         *
         */
        public DayExpandableAdapter(Context context,
                                    List<Map<String, String>> groups,
                                    List<List<Map<String, String>>> children) {
            // Keeps the lists it receives; fillExpandableList builds new ones for each adapter.
            this.groups = groups;
            this.children = children;

            this.context = context;
        }

        /**
         * Returns the child at the given position of the given group.
         */
        public Object getChild(int groupPosition, int childPosition) {
            // Each child is a map whose keys child1 to child6 hold the date, duration, frequency,
            // strength, strength width and note.
            return children.get(groupPosition).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public View getChildView(final int groupPosition,
                                 final int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            // The shared views are disabled while this row is built and enabled again before it is
            // returned.
            listView.setEnabled(false);
            expandableList.setEnabled(false);
            titleView.setEnabled(false);

            Log.i(logTag,
                    String.format("getChildView...Gropupositon[%d]:childPosition[%d]",
                            groupPosition, childPosition));

            // Setup the LAyout Inflater for the children..
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call; convertView is not reused.
            RelativeLayout childRow = (RelativeLayout) mInflater
                    .inflate(R.layout.clom__used_linebar_day, null);

            // Get data for each child view
            String szDay = (String) ((Map<?, ?>) getChild(groupPosition,
                    childPosition)).get("child1");
            String szDayValue = (String) ((Map<?, ?>) getChild(groupPosition,
                    childPosition)).get("child2");
            String szFreqValue = (String) ((Map<?, ?>) getChild(groupPosition,
                    childPosition)).get("child3");
            String szStrValue = (String) ((Map<?, ?>) getChild(groupPosition,
                    childPosition)).get("child4");
            String szWidValue = (String) ((Map<?, ?>) getChild(groupPosition,
                    childPosition)).get("child5");
            String szNoteValue = (String) ((Map<?, ?>) getChild(groupPosition,
                    childPosition)).get("child6");

            TextView textDayDate = (TextView) childRow
                    .findViewById(R.id.DayDate);
            TextView textDayValue = (TextView) childRow
                    .findViewById(R.id.DayValue);
            TextView textFreqValue = (TextView) childRow
                    .findViewById(R.id.tvFreq);
            TextView textStrValue = (TextView) childRow
                    .findViewById(R.id.tvStr);
            TextView textWidValue = (TextView) childRow
                    .findViewById(R.id.tvWidth);
            TextView textNoteValue = (TextView) childRow
                    .findViewById(R.id.tvNote);

            textDayDate.setText(szDay);
            textDayValue.setText(szDayValue);
            textFreqValue.setText(szFreqValue);
            textStrValue.setText(szStrValue);
            textWidValue.setText(szWidValue);
            // An empty note hides its text view as GONE, so it takes no space in the row.
            if (szNoteValue.length() > 0)
                textNoteValue.setText(szNoteValue);
            else
                textNoteValue.setVisibility(View.GONE);

            Log.i(logTag, String.format(
                    "getChildView...textDayDate[%s]:textDayDateValue[%s]",
                    szDay, szDayValue));

            listView.setEnabled(true);
            expandableList.setEnabled(true);
            titleView.setEnabled(true);
            // Backgrounds alternate: even child positions use bg_dark2 and odd ones use bg_white.
            childRow.setBackgroundDrawable(getBaseContext().getResources().getDrawable(childPosition % 2 == 0 ?
                    R.drawable.bg_dark2 : R.drawable.bg_white));
            return childRow;
        }

        /**
         * This function specifies the number of child entries under the group.
         */
        public int getChildrenCount(int groupPosition) {

            // Blank leading groups and days without records return 0 here, so they cannot expand
            // to any children.
            return children.get(groupPosition).size();
        }

        /**
         * Gets the group at the specified position.
         */
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        /**
         * Gets the size of the group
         */
        public int getGroupCount() {
            return groups.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(final int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            listView.setEnabled(false);
            expandableList.setEnabled(false);
            titleView.setEnabled(false);

            Log.i(logTag, String.format(
                    "getGroupView...groupPosition[%d] begin...", groupPosition));

            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout groupRow = (RelativeLayout) mInflater
                    .inflate(R.layout.clom__used_linebar, null);

            ImageView groupIcon = (ImageView) groupRow
                    .findViewById(R.id.groupimage);

            groupIcon.setImageResource(isExpanded ? R.drawable.expanded_yes
                    : R.drawable.expanded_no);

            ProgressBar groupProgress = (ProgressBar) groupRow
                    .findViewById(R.id.progressBar_eng);

            TextView groupDay = (TextView) groupRow
                    .findViewById(R.id.tvDay);
            TextView groupUsedTimes = (TextView) groupRow
                    .findViewById(R.id.tvUsedTimes);
            TextView groupPercent = (TextView) groupRow
                    .findViewById(R.id.tvPercent);

            double fraction;
            int minutes;
            int seconds;
            NumberFormat nfDecimal = NumberFormat.getInstance();
            nfDecimal.setMinimumFractionDigits(decimalDigits);
            nfDecimal.setMaximumFractionDigits(decimalDigits);
            // Groups before the 1st show zero. Every other group reads day groupPosition -
            // leadingBlankDays: 1800 seconds gives 30 min : 0 sec and 1800 / 2400 = 0.75, shown as
            // 75%.
            if (groupPosition < leadingBlankDays) {
                fraction = 0;
                seconds = minutes = 0;
            } else {
                fraction = usedSeconds[groupPosition - leadingBlankDays]
                        / dailyNeedSeconds;
                minutes = (int) (usedSeconds[groupPosition - leadingBlankDays] / 60);
                seconds = (int) (usedSeconds[groupPosition - leadingBlankDays] % 60);
            }
            groupUsedTimes.setText(String.format("%d %s : %d %s", minutes,
                    getString(R.string.Min), seconds, getString(R.string.Second)));
            // Group positions 0 to 6 index the day names with Sunday first, whichever days were
            // actually queried.
            groupDay.setText(weekNames[groupPosition]);
            groupPercent.setText(nfDecimal.format(fraction * 100) + "%");
            groupProgress.setProgress((int) (fraction * 100));

            Calendar today = Calendar.getInstance();
            today.setFirstDayOfWeek(Calendar.SUNDAY);
            int iWeekDay = today.get(Calendar.WEEK_OF_MONTH);
            int iMonth = today.get(Calendar.MONTH);
            int iDays = today.get(Calendar.DAY_OF_WEEK);
            int iYear = today.get(Calendar.YEAR);
            // Highlights today: the group whose position plus one equals today's DAY_OF_WEEK, but
            // only when the shown week of month, month and year are today's.
            if (groupPosition + 1 == iDays && iWeekDay == weekOfYear
                    && month == iMonth && year == iYear) {
                groupUsedTimes.setTextColor(getResources().getColor(
                        R.color.blue_NEW));
                groupDay.setTextColor(getResources().getColor(
                        R.color.blue_NEW));
                groupPercent.setTextColor(getResources().getColor(
                        R.color.blue_NEW));
            } else if (groupPosition + 1  == dayOfWeek  && dayOfMonth == 1) {
                groupUsedTimes.setTextColor(getResources().getColor(
                        R.color.blue));
                groupDay.setTextColor(getResources().getColor(
                        R.color.blue));
                groupPercent.setTextColor(getResources().getColor(
                        R.color.blue));
            } else if (groupPosition + trailingBlankDays + 1 == 7 &&
                    trailingBlankDays != 0) {
                groupUsedTimes.setTextColor(getResources().getColor(
                        R.color.red));
                groupDay.setTextColor(getResources().getColor(
                        R.color.red));
                groupPercent.setTextColor(getResources().getColor(
                        R.color.red));

            }

            // The progress bar and percent label are positioned but then hidden in group rows.
            groupProgress.setVisibility(View.INVISIBLE);

            int nParentWidth = ((RelativeLayout.LayoutParams) groupProgress
                    .getLayoutParams()).width;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) groupPercent
                    .getLayoutParams();
            // Clamped to 1, so the label's left margin is at most the bar width plus 38. For
            // example, a fraction of 0.5 with width 200 gives 138.
            fraction = fraction > 1 ? 1 : fraction;
            params.leftMargin = (int) (fraction * nParentWidth) + 38;

            groupPercent.setLayoutParams(params);
            groupPercent.setVisibility(View.INVISIBLE);

            Log.i(logTag, String.format(
                    "getGroupView...groupPosition[%d] end...", groupPosition));

            listView.setEnabled(true);
            expandableList.setEnabled(true);
            titleView.setEnabled(true);
            return groupRow;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

    }

    // endregion

    // region listview
    private class PeriodListAdapter extends BaseAdapter {
        private LayoutInflater inflator = null;

        public PeriodListAdapter(Context context) {
            inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // dayCount as fillData left it, for example 5 for the 30-day example month in month
            // mode.
            return dayCount;
        }

        @Override
        public Object getItem(int position) {

            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = new ViewHolder();
            Log.i(logTag, String.format("getView...%d", position));

            // setupListView is called only outside week mode; this branch returns the inflated row
            // without filling it.
            if (viewMode == MODE_WEEK) {
                convertView = inflator.inflate(R.layout.clom__used_linebar,
                        null);
                vh.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.progressBar_eng);
                vh.dayText = (TextView) convertView.findViewById(R.id.tvDay);
                vh.usedTimesText = (TextView) convertView
                        .findViewById(R.id.tvUsedTimes);
                vh.percentText = (TextView) convertView.findViewById(R.id.tvPercent);

                return convertView;

            } else if (viewMode == MODE_MONTH || viewMode == MODE_YEAR) {

                convertView = inflator.inflate(R.layout.clom__used_linebar,
                        null);
                vh.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.progressBar_eng);
                vh.dayText = (TextView) convertView.findViewById(R.id.tvDay);
                vh.usedTimesText = (TextView) convertView
                        .findViewById(R.id.tvUsedTimes);
                vh.percentText = (TextView) convertView.findViewById(R.id.tvPercent);
                vh.groupImage = (ImageView) convertView
                        .findViewById(R.id.groupimage);
                // Month and year rows have no expand state, so the group icon is hidden.
                vh.groupImage.setVisibility(View.INVISIBLE);
            }

            if (viewMode == MODE_MONTH) {
                // A full week's target is 7 × 2400 = 16800 seconds, and the first and last rows
                // count only the days inside the month. With 3 leading blanks, row 0 needs 4 ×
                // 2400 = 9600, so 4800 used seconds show 50%.
                double nMonthNeedUsedSec = dailyNeedSeconds * 7;
                if (position == 0)
                    nMonthNeedUsedSec = (7 - leadingBlankDays) * dailyNeedSeconds;
                else if (position == dayCount - 1)
                    nMonthNeedUsedSec = (7 - trailingBlankDays) * dailyNeedSeconds;

                double fraction = usedSeconds[position] / nMonthNeedUsedSec;
                // 5400 seconds give 1 hour and 30 minutes; leftover seconds are dropped.
                int nHour = (int) (usedSeconds[position] / 3600);
                int nMin = (int) (usedSeconds[position] % 3600 / 60);
                vh.usedTimesText.setText(String.format("%d %s : %d %s", nHour,
                        getString(R.string.Hour), nMin, getString(R.string.Min)));
                vh.dayText.setText(weekIndexNames[position]);
                vh.percentText.setText(String.format("%d %%", (int) (fraction * 100)));
                vh.progressBar.setProgress((int) (fraction * 100));

                // Highlights the row for today's week of month, counted Sunday-first, when the
                // shown month and year are today's.
                Calendar today = Calendar.getInstance();
                today.setFirstDayOfWeek(Calendar.SUNDAY);
                int iWeekIndex = today.get(Calendar.WEEK_OF_MONTH);
                int iMonth = today.get(Calendar.MONTH);
                int iYear = today.get(Calendar.YEAR);
                if (position + 1 == iWeekIndex && month == iMonth
                        && year == iYear) {
                    vh.usedTimesText.setTextColor(getResources().getColor(
                            R.color.blue_NEW));
                    vh.dayText.setTextColor(getResources().getColor(
                            R.color.blue_NEW));
                    vh.percentText.setTextColor(getResources().getColor(
                            R.color.blue_NEW));
                }

            } else if (viewMode == MODE_YEAR) {
                // Month length by zero-based position, with February fixed at 28 days. January's
                // target is 31 × 2400 = 74400 seconds.
                int nMonth = 30;
                if (position == 0
                        || position == 2
                        || position == 4
                        || position == 6
                        || position == 7
                        || position == 9
                        || position == 11) {
                    nMonth = 31;
                } else if (position == 1) {
                    nMonth = 28;
                }
                double nMonthNeedUsedSec = (dailyNeedSeconds * nMonth);


                double fraction = usedSeconds[position] / nMonthNeedUsedSec;
                Log.i(logTag, String
                        .format("MODE_YEAR :dPerecnt [%f];dUsedSecOfDay [%f];dMonthNeedUsedSec[%f];dMonthNeedUsedSec[%f]",
                                fraction, usedSeconds[position],
                                nMonthNeedUsedSec, nMonthNeedUsedSec));
                int nHour = (int) (usedSeconds[position] / 3600);
                int nMin = (int) (usedSeconds[position] % 3600 / 60);
                Log.i(logTag, String.format(
                        "MODE_YEAR : position [%d];nHour [%d];nMin[%d]",
                        position, nHour, nMin));
                vh.dayText.setText(monthNames[position]);
                vh.percentText.setText(String.format("%d %%", (int) (fraction * 100)));
                vh.progressBar.setProgress((int) (fraction * 100));
                vh.usedTimesText.setText(String.format("%d %s : %d %s", nHour,
                        getString(R.string.Hour), nMin, getString(R.string.Min)));

                Calendar today = Calendar.getInstance();
                int iMonth = today.get(Calendar.MONTH);
                int iYear = today.get(Calendar.YEAR);
                // Highlights the current month's row, but only in the current year.
                if (position == iMonth && year == iYear) {
                    vh.usedTimesText.setTextColor(getResources().getColor(
                            R.color.blue_NEW));
                    vh.dayText.setTextColor(getResources().getColor(
                            R.color.blue_NEW));
                    vh.percentText.setTextColor(getResources().getColor(
                            R.color.blue_NEW));
                }

            }

            // Progress bars are hidden in the plain list as well, so only the texts show.
            vh.progressBar.setVisibility(View.INVISIBLE);

            return convertView;
        }

    }

    // endregion
}
