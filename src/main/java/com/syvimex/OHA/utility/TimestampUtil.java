/*
 * Formats the current local time as a twelve-digit year-month-day-hour-minute string with 24-hour
 * hours.
 */
package com.syvimex.OHA.utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimestampUtil {
    public static String getTimestamp() {
        Calendar c = Calendar.getInstance();
        // HH is 24-hour, so 2:07 PM ends in "1407". A new formatter per call means no
        // SimpleDateFormat instance is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        return sdf.format(c.getTime());
    }
}
