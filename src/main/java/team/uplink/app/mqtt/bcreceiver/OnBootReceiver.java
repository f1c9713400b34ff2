/*
 * On any broadcast it receives, without checking the action, schedules the three MQTT jobs and
 * then a daily wake-up alarm that broadcasts to OfficeNotificationReceiver at the office start
 * time stored in preferences. getAlarmTime picks the first such time that has not yet passed.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.OfficeNotificationReceiver;
import team.uplink.app.mqtt.MqttDailyJob;
import team.uplink.app.mqtt.MqttPeriodicJob;
import team.uplink.app.mqtt.MqttSyncJob;
import team.uplink.app.ui.objects.views.TimePreference;

public class OnBootReceiver extends BroadcastReceiver
{
     @Override
     public void onReceive(Context context, Intent intent)
     {
        Log.i("OnBootReceiver", "received");
        MqttSyncJob.scheduleJob();
        MqttDailyJob.schedule();
        MqttPeriodicJob.schedule();

        scheduleOfficeStartAlarm();
     }

     private void scheduleOfficeStartAlarm() {
          AlarmManager manager = (AlarmManager)MyApplication.getContext().getSystemService(Context.ALARM_SERVICE);
          Intent alarmIntent = new Intent(MyApplication.getContext(), OfficeNotificationReceiver.class);

          // The fixed request code 9987 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
          // setRepeating with the same PendingIntent replaces any earlier alarm, so repeated calls
          // keep a single daily alarm.
          PendingIntent pendingIntent = PendingIntent.getBroadcast(
                  MyApplication.getContext(),
                  9987,
                  alarmIntent,
                  PendingIntent.FLAG_UPDATE_CURRENT);

          manager.setRepeating(AlarmManager.RTC_WAKEUP, getAlarmTime(), AlarmManager.INTERVAL_DAY, pendingIntent);
     }

     private static long getAlarmTime() {
          final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
          String officeTime = prefs.getString(MyApplication.getContext().getString(R.string.pref_office_time_from), "08:00");
          long todayAlarmTime = TimePreference.getMillisOfCurrentDay(officeTime);
          // Only a time strictly earlier than now moves to tomorrow: with "08:00", a call at 09:30
          // yields tomorrow at 08:00, and a call at 07:00 yields today at 08:00.
          if(System.currentTimeMillis() > todayAlarmTime) {
               return TimePreference.getMillisOfNextDay(officeTime);
          }

          return todayAlarmTime;
     }
}
