package team.uplink.app.model.helper;

import android.text.format.DateUtils;

import java.util.Calendar;

import team.uplink.app.MyApplication;

/**
 * Timestamps are microseconds since the epoch.
 */
public class DateHelper {

    public static boolean isSameDate(long firstMicros, long secondMicros) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(firstMicros / 1000);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(secondMicros / 1000);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * "Today", "Yesterday", "3 days ago" or, beyond a week, the date.
     */
    public static String getRelativeDateString(long micros) {
        return DateUtils.getRelativeTimeSpanString(micros / 1000, System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS).toString();
    }

    public static String getTimeOnlyFormattedFromMicros(long micros) {
        return DateUtils.formatDateTime(MyApplication.getContext(), micros / 1000, DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * The date of a timestamp in microseconds, as every timestamp of the app (news items' too).
     */
    public static String getDateFormattedFromMicros(Long micros) {
        return DateUtils.formatDateTime(MyApplication.getContext(), micros / 1000,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }
}
