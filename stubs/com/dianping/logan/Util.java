/*
 * Stand-in for Logan's Util (com.dianping.logan): the day files are named by the start of their
 * day.
 */
package com.dianping.logan;

import java.util.Calendar;

public class Util {

    /**
     * The start of today, local time, in milliseconds.
     */
    public static long getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
