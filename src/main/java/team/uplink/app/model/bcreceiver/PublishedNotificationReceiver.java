package team.uplink.app.model.bcreceiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;

import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.news.NewsPagerActivity;

/**
 * Hears the ordered NEWS_PUBLISHED and OPINION_PUBLISHED broadcasts below the screens, which stop
 * them: a new item no open screen took becomes the notification of its kind (id as
 * NotificationsManager numbers the kinds: news 2, which the news screens cancel, opinions 1), unless
 * the preferences switch it off. A tap opens the news item's screen, or MainActivity for an opinion.
 */
public class PublishedNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String newsTopic = intent.getStringExtra("NEWS_PUBLISHED_TOPIC");
        if (newsTopic != null) {
            News news = DbManager.getInstance().getNewsWithTopic(newsTopic);
            if (news != null && isOn(context, R.string.pref_notifications_news)) {
                post(context, NotificationsManager.NEWS_INDEX, "uplink_news_id", news.getTitle(), null,
                        MainActivity.newsScreen(context, newsTopic, news.getType(), NewsPagerActivity.CALLING_ACTIVITY_OTHER));
            }
        } else {
            Opinion opinion = DbManager.getInstance().getOpinionWithTopic(intent.getStringExtra("OPINION_PUBLISHED_ID"));
            if (opinion != null && isOn(context, R.string.pref_notifications_opinions)) {
                post(context, NotificationsManager.OPINIONS_INDEX, "uplink_opinions_id", opinion.getTitle(), null,
                        new Intent(context, MainActivity.class));
            }
        }
    }

    /**
     * The switch of all notifications and the kind's list preference ("On" or "Off"), both on
     * unless set.
     */
    private static boolean isOn(Context context, int kindKey) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_notifications), true)
                && "On".equals(preferences.getString(context.getString(kindKey), "On"));
    }

    /**
     * Posts the notification under the id, replacing the one before; a tap starts the screen.
     */
    public static void post(Context context, int id, String channel, String title, String text, Intent screen) {
        PendingIntent tap = PendingIntent.getActivity(context, id, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat.from(context).notify(id, ChatNotificationReceiver.builder(context, channel, title, text, tap).build());
    }
}
