package team.uplink.app.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import java.util.concurrent.TimeUnit;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.PublishedNotificationReceiver;
import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;
import team.uplink.app.mqtt.helper.MqttJobPublisher;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttMessage;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.MainActivity;

/**
 * Run once for a push that announced a message of the given type while the app was in the
 * background: connects like the other jobs, so that the messages queued for the session arrive,
 * and disconnects after a while.
 */
public class MqttDefaultMessageJob extends Job implements IMqttCallback {

    public static final String TAG = "MqttDefaultMessageJob";

    private IMqttClient mMqttClient;

    /**
     * A later push replaces a request that has not run yet.
     */
    public static void schedule(String typeCode) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("ty", typeCode);
        new JobRequest.Builder(TAG)
                .setExtras(extras)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setExecutionWindow(10, TimeUnit.DAYS.toMillis(1))
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    /**
     * Posts the default-message notification in office time, unless a screen is visible. The
     * connection is skipped in the foreground, where MqttService holds it, and while another job
     * holds the mutex, unless its runtime has expired.
     */
    @Override
    protected Result onRunJob(Params params) {
        String type = params.getExtras().getString("ty", null);
        Log.i(TAG, "type: " + type);
        if (MyApplication.isInForeground()) {
            return Result.SUCCESS;
        }
        if (OfficeTimeHelper.currentlyInOfficeTime()) {
            notifyDefaultMessage(MessageType.fromString(type));
        }
        if (!(ConnectMutexChecker.sRunning.compareAndSet(false, true) || ConnectMutexChecker.isRuntimeExpired())) {
            return Result.SUCCESS;
        }
        ConnectMutexChecker.setRunTimestamp();
        try {
            mMqttClient = MqttJobPublisher.initMqttClient(this);
            if (mMqttClient != null && MqttJobPublisher.connectToBroker(mMqttClient, this)) {
                ConnectMutexChecker.setLastSyncTimestamp();
                // Keeps the connection open so the queued messages reach messageArrived.
                SystemClock.sleep(4000);
            }
        } finally {
            MqttJobPublisher.disconnectFromBroker(mMqttClient);
            mMqttClient = null;
            ConnectMutexChecker.sRunning.set(false);
        }
        return Result.SUCCESS;
    }

    /**
     * Id 10, on the channel of the announced kind: "news received", "opinions received", or "chat
     * messages received" for any other type. A tap opens MainActivity.
     */
    private static void notifyDefaultMessage(MessageType type) {
        Context context = MyApplication.getContext();
        boolean news = type == MessageType.NEWS_TEXT || type == MessageType.NEWS_PDF || type == MessageType.NEWS_LINK;
        String channel = news ? "uplink_news_id" : type == MessageType.OPINION ? "uplink_opinions_id" : "uplink_chat_messages_id";
        int kind = news ? R.string.news : type == MessageType.OPINION ? R.string.opinions : R.string.chat_messages;
        PublishedNotificationReceiver.post(context, 10, channel, context.getString(R.string.app_name),
                context.getString(kind) + " " + context.getString(R.string.received), new Intent(context, MainActivity.class));
    }

    @Override
    public void messageArrived(String topic, IMqttMessage message) {
        try {
            MyMessageManager.getInstance().handleMessage(mMqttClient, topic, new String(message.getPayload()));
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        ChatMessageManager.deliveryComplete(token);
    }
}
