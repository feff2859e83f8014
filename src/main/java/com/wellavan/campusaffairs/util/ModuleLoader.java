/*
 * Builds three notification ranges from local midnight and formats notification times by range
 * type, where 2 is the earlier range.
 */
package com.wellavan.campusaffairs.util;

import android.content.Context;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.model.TimeRangeQuery;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The time ranges that group the notifications list: today, yesterday and earlier, in epoch
 * seconds.
 */
public class ModuleLoader {

    /**
     * New query objects on every call, since each one records whether its header was placed
     */
    public static ArrayList<TimeRangeQuery> loadQueries(Context context) {
        Calendar day = Calendar.getInstance();
        // Clearing the hour down to the millisecond gives the start of today in the device's time
        // zone.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long today = day.getTimeInMillis() / 1000;
        // Calendar.add keeps calendar days, so across a daylight-saving change yesterday starts 23
        // or 25 hours before today.
        day.add(Calendar.DATE, -1);
        long yesterday = day.getTimeInMillis() / 1000;

        ArrayList<TimeRangeQuery> queries = new ArrayList<>();
        queries.add(new TimeRangeQuery(0, context.getString(R.string.notifs_today), today, -1));
        // Yesterday ends one second before today starts: with today at T, the range runs from T -
        // 86400 to T - 1 on an ordinary day.
        queries.add(new TimeRangeQuery(1, context.getString(R.string.notifs_yesterday), yesterday, today - 1));
        queries.add(new TimeRangeQuery(2, context.getString(R.string.notifs_earlier), -1, yesterday));
        return queries;
    }

    /**
     * Today's and yesterday's notifications show their time, older ones their date
     */
    public static String formatNotification(int rangeType, long timestamp) {
        return AppConfig.formatDate(timestamp, rangeType == 2 ? "MMM d, yyyy" : "h:mm a");
    }
}
