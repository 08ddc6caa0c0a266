package com.velvatro.com.classnote.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 聊天时间标签
 */
public class HelpUtils {

    // Messages closer together than this share one time label.
    private static final long SHOW_TIME_INTERVAL = 5 * 60 * 1000L;

    public static long getCurrentMillisTime() {
        return System.currentTimeMillis();
    }

    /**
     * The label to show for time (milliseconds) when preTime is at least five minutes earlier,
     * or null when no label is needed. Today gives "HH:mm", yesterday "昨天 HH:mm", this year
     * "MM-dd HH:mm", otherwise "yyyy-MM-dd HH:mm".
     */
    public static String calculateShowTime(long time, long preTime) {
        // The absolute difference makes the order of the two times irrelevant. Times 4 min 59 s
        // apart give null, and 5 min apart give a label.
        if (Math.abs(time - preTime) < SHOW_TIME_INTERVAL) {
            return null;
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Date date = new Date(time);
        // A time in another calendar year always shows the full date, even 31 Dec seen on 1 Jan.
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
        }
        // Day-of-year difference within one year: now day 100 and then day 99 give 1, so "昨天". A
        // later day in the year gives a negative number and the "MM-dd" form.
        int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
        if (days == 0) {
            return new SimpleDateFormat("HH:mm").format(date);
        }
        if (days == 1) {
            return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
        }
        return new SimpleDateFormat("MM-dd HH:mm").format(date);
    }
}
