package team.uplink.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.evernote.android.job.JobManager;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import net.gotev.uploadservice.UploadService;

import team.uplink.app.model.bcreceiver.ChatNotificationReceiver;
import team.uplink.app.model.bcreceiver.DataUploadedReceiver;
import team.uplink.app.model.bcreceiver.PublishedNotificationReceiver;
import team.uplink.app.model.bcreceiver.UploadNotificationActionReceiver;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.MqttJobCreator;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Holds the application context for code that runs outside a screen, tells whether a screen of
 * the app is visible, and wires the libraries at start.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static Context sContext;
    private static int sStartedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        sStartedActivities = 0;
        registerActivityLifecycleCallbacks(this);

        JobManager.create(this).addJobCreator(new MqttJobCreator());
        EmojiManager.install(new GoogleEmojiProvider());

        // The upload service's broadcasts are named after this namespace, and DataUploadedReceiver
        // hears them for as long as the process lives, since uploads finish in the background.
        UploadService.NAMESPACE = getPackageName();
        new DataUploadedReceiver().register(this);
        registerReceiver(new UploadNotificationActionReceiver(), new IntentFilter(MediaUtils.INTENT_ACTION));
        // below the chat screens, which stop the ordered broadcast of a new message
        registerReceiver(new ChatNotificationReceiver(), new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MSG_REC"),
                "team.uplink.app.test.RECEIVE_BROADCAST", null);
        // below the news and opinion screens, which stop the ordered broadcasts of a new item
        IntentFilter published = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_PUBLISHED_INTENT");
        published.addAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_PUBLISHED_INTENT");
        registerReceiver(new PublishedNotificationReceiver(), published, "team.uplink.app.test.RECEIVE_BROADCAST", null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel("uplink_chat_messages_id", getString(R.string.chat_messages), NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel("uplink_news_id", getString(R.string.news), NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel("uplink_opinions_id", getString(R.string.opinions), NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel("uplink_pinboards_id", "pinboards", NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel("uplink_applications_id", "applications", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isInForeground() {
        return sStartedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        sStartedActivities++;
    }

    /**
     * When the last screen leaves the foreground, MqttService lets go of the connection, which the
     * jobs and NotificationReplyService then open on their own; the next screen starts it again.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (--sStartedActivities == 0 && !activity.isChangingConfigurations()) {
            MqttServiceDelegate.disconnect(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
