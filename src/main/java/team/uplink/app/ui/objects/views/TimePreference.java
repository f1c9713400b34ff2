/*
 * Stores a time of day as an "HH:mm" string and shows it as the preference summary. When the
 * dialog opens, onCreateDialogView builds a fresh 24 hour TimePicker and onBindDialogView loads it
 * from the stored string. On OK, the picked hour and minute are formatted back, the change
 * listener may veto them, and setTime persists the result. The static helpers reuse the same
 * parser to turn a stored string into epoch millis for today or tomorrow.
 */
package team.uplink.app.ui.objects.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Preference holding a time of day as "HH:mm", chosen in a 24 hour time picker.
 */
public class TimePreference extends DialogPreference {

    /**
     * The value last set; it is also the fallback for getPersistedString and the source the picker
     * is loaded from.
     */
    private String mTime;
    /**
     * A new picker is made for each dialog, so this always refers to the picker of the dialog
     * currently open.
     */
    private TimePicker mTimePicker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected View onCreateDialogView() {
        mTimePicker = new TimePicker(getContext());
        // In 24 hour mode the picker's hours 0–23 map straight onto HOUR_OF_DAY, with no AM/PM to
        // convert.
        mTimePicker.setIs24HourView(true);
        return mTimePicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Only the hour and minute of this calendar are used; its date part is today's and does
        // not matter here.
        Calendar calendar = getCalendarOfCurrentDay(mTime);
        mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Locale.US keeps the digits ASCII so Integer.parseInt can read them back, and %02d
            // pads them, e.g. 7 and 5 give "07:05".
            String time = String.format(Locale.US, "%02d:%02d", mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
            // If the listener returns false, the stored value and the summary stay as they were.
            if (callChangeListener(time)) {
                setTime(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the stored string wins and mTime is only its fallback; otherwise the XML
        // default is applied and persisted.
        setTime(restorePersistedValue ? getPersistedString(mTime) : (String) defaultValue);
    }

    /**
     * Keeps the field, the stored preference and the summary in step; every accepted change goes
     * through here.
     */
    private void setTime(String time) {
        mTime = time;
        persistString(time);
        setSummary(time);
    }

    /**
     * Epoch millis of today at the given "HH:mm", in the device's time zone.
     */
    public static long getMillisOfCurrentDay(String time) {
        return getCalendarOfCurrentDay(time).getTimeInMillis();
    }

    /**
     * Epoch millis of tomorrow at the given "HH:mm".
     */
    public static long getMillisOfNextDay(String time) {
        Calendar calendar = getCalendarOfCurrentDay(time);
        // Adding to DAY_OF_MONTH rolls over month and year ends, e.g. 31 December 08:00 becomes 1
        // January 08:00.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    private static Calendar getCalendarOfCurrentDay(String time) {
        // Reads the hour from the first colon-separated part and the minute from the second, e.g.
        // "23:45" gives 23 and 45.
        String[] parts = time.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        // With seconds and millis zeroed, the same string on the same day always gives the same
        // millis.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
