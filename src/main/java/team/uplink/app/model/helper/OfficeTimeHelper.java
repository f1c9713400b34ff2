/*
 * Decides whether the current moment falls inside the user's office hours, read from default
 * SharedPreferences as a set of chosen weekdays plus from and to times. currentlyInOfficeTime
 * checks the weekday first and then the time window. Whenever the answer is false, it also cancels
 * the default-message notification and all jobs tagged MqttDefaultMessageJob, so a call made
 * outside office time has that side effect.
 */
package team.uplink.app.model.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;

import com.evernote.android.job.JobManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.mqtt.MqttDefaultMessageJob;
import team.uplink.app.ui.objects.views.TimePreference;

public class OfficeTimeHelper {

    public static boolean currentlyInOfficeTime() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());

        boolean inOfficeTime = false;

        if (isOfficeWeekday()) {
            // Defaults of 08:00 and 18:00 apply when no preference is stored.
            String stringOfficeTimeFrom = sharedPreferences.getString(MyApplication.getContext().getString(R.string.pref_office_time_from), "08:00");
            String stringOfficeTimeTo = sharedPreferences.getString(MyApplication.getContext().getString(R.string.pref_office_time_to), "18:00");

            long officeTimeFrom = TimePreference.getMillisOfCurrentDay(stringOfficeTimeFrom);
            long officeTimeTo = TimePreference.getMillisOfCurrentDay(stringOfficeTimeTo);

            long currentTime = System.currentTimeMillis();

            // The start is inclusive and the end exclusive: with 08:00 to 18:00, exactly 18:00
            // falls outside. With both times taken on the current day, a window whose end is not
            // after its start never matches.
            if (currentTime >= officeTimeFrom && currentTime < officeTimeTo) {
                inOfficeTime = true;
            }
        }

        // This runs on every false result, including the case where no weekdays are configured.
        if (!inOfficeTime) {
            cancelDefaultMessageNotification();
        }

        return inOfficeTime;
    }

    /**
     * Returns true only when the stored weekday set holds the string resource value for today's
     * day of the week. A missing set means no office days, so the result is false.
     */
    private static boolean isOfficeWeekday() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());

        String dayString = null;

        Set<String> days = sharedPreferences.getStringSet(MyApplication.getContext().getString(R.string.pref_office_time_weekdays), null);

        if (days != null) {
            // Today's day of the week comes from the default time zone and locale.
            Calendar calendar = new GregorianCalendar();
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    dayString = MyApplication.getContext().getString(R.string.sunday_value);
                    break;
                case Calendar.MONDAY:
                    dayString = MyApplication.getContext().getString(R.string.monday_value);
                    break;
                case Calendar.TUESDAY:
                    dayString = MyApplication.getContext().getString(R.string.tuesday_value);
                    break;
                case Calendar.WEDNESDAY:
                    dayString = MyApplication.getContext().getString(R.string.wednesday_value);
                    break;
                case Calendar.THURSDAY:
                    dayString = MyApplication.getContext().getString(R.string.thursday_value);
                    break;
                case Calendar.FRIDAY:
                    dayString = MyApplication.getContext().getString(R.string.friday_value);
                    break;
                case Calendar.SATURDAY:
                    dayString = MyApplication.getContext().getString(R.string.saturday_value);
                    break;
            }

            if (dayString != null) {
                // Stored days are matched by exact string equality.
                for (String day : days) {
                    if (day.equals(dayString)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static void cancelDefaultMessageNotification() {
        // Cancelling the notification and every job tagged MqttDefaultMessageJob.TAG happens only
        // when the notification service is available.
        if (MyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE) != null) {
            // Gets an instance of the NotificationManager service
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
            notificationManager.cancel(10);

            JobManager.instance().cancelAllForTag(MqttDefaultMessageJob.TAG);
        }
    }

}
