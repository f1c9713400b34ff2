/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is passed to
 * MyMessageManager.sendFCMToken when a user is logged in. A push received while the app is in the
 * background schedules the default-message job with the push's "ty" data value, plus the sync job.
 */
package team.uplink.app.mqtt.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.MqttDefaultMessageJob;
import team.uplink.app.mqtt.MqttSyncJob;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // A null token or a logged-out user means nothing is sent and only the parent call runs.
        // The first sendFCMToken argument is passed as null.
        if(token != null && MyUserManager.getInstance().isLoggedIn()) {
            Log.i("service uplink fcm", "token: " + token);
            MyMessageManager.getInstance().sendFCMToken(null, token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i("FCM message", "message received: " + message.getData().get("ty"));
        // Pushes that arrive while the app is in the foreground are only logged and nothing is
        // scheduled. If the data map lacks "ty", null is passed to schedule.
        if(!MyApplication.isInForeground()) {
            Log.i("FCM message", "app NOT in foreground");
            MqttDefaultMessageJob.schedule(message.getData().get("ty"));
            MqttSyncJob.scheduleJob();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
