/*
 * Posts a summary notification of pending chat messages, opinions and news when a broadcast
 * arrives during the user's configured office hours. onReceive checks the office-time preference,
 * then currentlyInOfficeTime, which requires today's weekday to be in the chosen set and the clock
 * to fall inside the from/to window. createOfficeStartNotification builds the text from three
 * NotificationsManager indexes and passes it to notifyWrapper. notifyWrapper applies the sound,
 * light and vibration preferences and posts the notification. Settings are read from the default
 * shared preferences on every broadcast, so changes take effect on the next one.
 */
package team.uplink.app.model.bcreceiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.GregorianCalendar;
import java.util.Set;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.objects.views.TimePreference;

public class OfficeNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
    {
		// Office-time summaries are off unless this preference has been set, because a missing
		// value reads as false.
		boolean officeTimeEnabled = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.pref_office_time), false);
		
		if (officeTimeEnabled)
		{
			boolean currentlyInOfficeTime = currentlyInOfficeTime(PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()));
			
			if (currentlyInOfficeTime)
			{
				createOfficeStartNotification();
			}
		}
	}

	private void createOfficeStartNotification()
    {
		// Tracks whether any part is already in the text, so ", " is only placed between parts and
		// never before the first one.
		boolean somethingAppended = false;
		
		StringBuilder notificationText = new StringBuilder();
		
		// Each section is added only when its index has notifications. For example, values 3 for
		// groups and 2 for news with no opinions give "3 <chat_messages>, 2 <news> <received>",
		// using the localized strings.
		if (NotificationsManager.getInstance().doNotificationsExist(NotificationsManager.GROUPS_INDEX))
		{
			notificationText.append(NotificationsManager.getInstance().getNotifications(NotificationsManager.GROUPS_INDEX)).append(" ").append(MyApplication.getContext().getString(R.string.chat_messages));
			somethingAppended = true;
		}
		
		if (NotificationsManager.getInstance().doNotificationsExist(NotificationsManager.OPINIONS_INDEX))
		{
			if (somethingAppended)
			{
				notificationText.append(", ");
			}
			
			notificationText.append(NotificationsManager.getInstance().getNotifications(NotificationsManager.OPINIONS_INDEX)).append(" ").append(MyApplication.getContext().getString(R.string.opinions));
			somethingAppended = true;
		}
		
		if (NotificationsManager.getInstance().doNotificationsExist(NotificationsManager.NEWS_INDEX))
		{
			if (somethingAppended)
			{
				notificationText.append(", ");
			}
			
			notificationText.append(NotificationsManager.getInstance().getNotifications(NotificationsManager.NEWS_INDEX)).append(" ").append(MyApplication.getContext().getString(R.string.news));
			somethingAppended = true;
		}
		
		// When no index has notifications, nothing is posted.
		if (somethingAppended)
		{
			notificationText.append(" ").append(MyApplication.getContext().getString(R.string.received));
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
			
			notifyWrapper(notificationText.toString(), sharedPreferences);
		}
	}
	
	private void notifyWrapper(String text, SharedPreferences sharedPreferences)
	{
		//Intent
		Intent intent = new Intent(MyApplication.getContext(), MainActivity.class);
        
        String title = MyApplication.getContext().getString(R.string.summary);
        
        //Notification
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(MyApplication.getContext(), "uplink_chat_messages_id")
                .setSmallIcon(R.drawable.ic_status_bar)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setAutoCancel(true);

        // Sound, light and vibration each default to on when their preference has never been
        // stored.
        if (sharedPreferences.getBoolean(MyApplication.getContext().getString(R.string.prefs_sound), true))
        {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (sharedPreferences.getBoolean(MyApplication.getContext().getString(R.string.pref_flash_light), true))
        {
            // The light is green, on for 500 ms and off for 2000 ms.
            builder.setLights(Color.GREEN, 500, 2000);
        }

        if (sharedPreferences.getBoolean(MyApplication.getContext().getString(R.string.pref_vibrate), true))
        {
            // The pattern starts at once, vibrates 100 ms, pauses 10 ms, then vibrates 50 ms.
            long[] pattern = {0,100,10,50};

            builder.setVibrate(pattern);
        }
        
        //Intent pending
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.getContext());
        // Building through TaskStackBuilder gives MainActivity a synthesized back stack when the
        // notification is tapped.
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent with the
        // same request code, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pIntent);
        
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
        // The fixed id 0 makes each new summary replace the previous one instead of stacking.
        notificationManager.notify(0, builder.build());
	}
	
	private boolean currentlyInOfficeTime(SharedPreferences sharedPreferences)
    {
		boolean inOfficeTime = false;
		
		if (isOfficeWeekday(sharedPreferences))
		{
			// The window defaults to 08:00 to 18:00 when nothing is stored. Both bounds are
			// compared with System.currentTimeMillis, so getMillisOfCurrentDay must return values
			// on the same epoch-millisecond scale.
			long timeFrom = TimePreference.getMillisOfCurrentDay(sharedPreferences.getString(MyApplication.getContext().getString(R.string.pref_office_time_from), "08:00"));

			long timeTo = TimePreference.getMillisOfCurrentDay(sharedPreferences.getString(MyApplication.getContext().getString(R.string.pref_office_time_to), "18:00"));
		
			long currentTime = System.currentTimeMillis();
		
			// The window includes its start and excludes its end, so at exactly 18:00 with the
			// defaults the result is false. A window whose end is not after its start, such as
			// 22:00 to 06:00, never matches.
			if (currentTime >= timeFrom && currentTime < timeTo)
			{
				inOfficeTime = true;
			}
		}
		
		return inOfficeTime;
	}
	
	private boolean isOfficeWeekday(SharedPreferences sharedPreferences)
    {
		boolean isOfficeWeekday = false;
		
		// If no weekday set is stored, no day counts as an office day and the whole check is
		// false. An empty set behaves the same way.
		Set<String> weekdays = sharedPreferences.getStringSet(MyApplication.getContext().getString(R.string.pref_office_time_weekdays), null);
		
		if (weekdays != null)
		{
			String currentWeekday = null;
			
			GregorianCalendar gregorianCalendar = new GregorianCalendar();
			
			int day = gregorianCalendar.get(GregorianCalendar.DAY_OF_WEEK);
			
			// Maps the calendar day to a resource value string that must equal an entry in the
			// stored weekday set exactly, because entries are compared with equals.
			switch (day)
			{
				case GregorianCalendar.MONDAY:
				{
					currentWeekday = MyApplication.getContext().getString(R.string.monday_value);
					break;
				}
				case GregorianCalendar.TUESDAY:
				{
					currentWeekday = MyApplication.getContext().getString(R.string.tuesday_value);
					break;
				}
				case GregorianCalendar.WEDNESDAY:
				{
					currentWeekday = MyApplication.getContext().getString(R.string.wednesday_value);
					break;
				}
				case GregorianCalendar.THURSDAY:
				{
					currentWeekday = MyApplication.getContext().getString(R.string.thursday_value);
					break;
				}
				case GregorianCalendar.FRIDAY:
				{
					currentWeekday = MyApplication.getContext().getString(R.string.friday_value);
					break;
				}
				case GregorianCalendar.SATURDAY:
				{
					currentWeekday = MyApplication.getContext().getString(R.string.saturday_value);
					break;
				}
				case GregorianCalendar.SUNDAY:
				{
					currentWeekday = MyApplication.getContext().getString(R.string.sunday_value);
					break;
				}
			}
			
			if (currentWeekday != null)
			{
				for (String weekday : weekdays)
				{
					if (weekday.equals(currentWeekday))
                    {
						isOfficeWeekday = true;
					
						break;
					}
				}
			}
		}
		
		return isOfficeWeekday;
	}
}
