/*
 * Handles intents fired from chat notifications on a worker thread. When the intent carries inline
 * reply text, it builds a text message for the topic. If the app is in the background, it opens
 * its own MQTT connection to publish that message, then calls setGroupNotification with 0 and
 * cancels the topic's notification. Without reply input, it opens the chat screen matching the
 * group type. The service is also its own MQTT callback: messages arriving while connected go to
 * the message manager, and delivery completion closes the connection it opened.
 */
package team.uplink.app.mqtt.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.helper.MqttJobPublisher;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttMessage;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;

public class NotificationReplyService extends IntentService implements IMqttCallback {

    /**
     * Action string for intents addressed to this service. onHandleIntent never compares the
     * intent's action against it, so every intent is handled the same way.
     */
    public static final String ACTION_RESPOND = "action_reply";
    /**
     * Client opened by sendTextMessage and read by the callbacks. It is reset to null after
     * disconnecting, so a later deliveryComplete does not disconnect it again.
     */
    IMqttClient mMqttClient;

    public NotificationReplyService() {
        super("NotificationReplyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
        // Null when the intent holds no inline-reply results; that case takes the open-screen
        // branch below.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        String topic = intent.getStringExtra("not_reply_topic");
        // A default of -1 marks a missing group type. With it, or with no topic, the intent is
        // ignored entirely and no notification is cancelled.
        int groupType = intent.getIntExtra("not_reply_grouptype", -1);
        if(groupType >= 0 && topic != null) {
            if (remoteInput != null) {
                CharSequence reply = remoteInput.getCharSequence("not_reply_msg");
                // A missing reply value skips the send, but the group reset and the per-topic
                // cancel below still run.
                if(reply != null) {
                    sendTextMessage(CommMessageHelper.createNewTextMessage(reply.toString(), topic));
                }
                NotificationsManager.getInstance().setGroupNotification(topic, 0);
            } else {
                Intent activityIntent = null;
                // A group type other than the three listed leaves activityIntent null. Control
                // then falls through to cancel the topic's notification without opening a screen.
                switch (GroupType.fromInteger(groupType)) {
                    case TAG:
                        activityIntent = new Intent(MyApplication.getContext(), TagGroupMessagingActivity.class);
                        break;
                    case USER:
                        activityIntent = new Intent(MyApplication.getContext(), UserGroupMessagingActivity.class);
                        break;
                    case ONE_ON_ONE:
                        activityIntent = new Intent(MyApplication.getContext(), OneOnOneMessagingActivity.class);
                        break;
                }

                if (activityIntent != null) {
                    activityIntent.putExtra("topic", topic);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // service context rather than from an activity.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // When a screen opens, notification id 1 is cancelled and the method returns
                    // before the per-topic cancel. The topic.hashCode() notification is therefore
                    // left in place in this path.
                    notificationManager.cancel(1);
                    startActivity(activityIntent);
                    return;
                }
            }
            // Per-topic notifications use the topic's hashCode as their id. For example, after a
            // reply this removes that chat's notification.
            notificationManager.cancel(topic.hashCode());
        }
    }

    private void sendTextMessage(CommMessage message) {
        // In the foreground the method does nothing, so the reply built by the caller is not
        // published from here.
        if(!MyApplication.isInForeground()) {
            // A new client is created for each reply and stored in the field before connecting, so
            // messageArrived and deliveryComplete can use it. A null client ends the send
            // silently.
            IMqttClient mqttClient = MqttJobPublisher.initMqttClient(this);
            mMqttClient = mqttClient;
            if(mqttClient != null) {
                // Sends only if the connection succeeds, the device is online and the client
                // reports it is connected. Otherwise nothing is sent, no retry happens here and a
                // connection made is closed, as no delivery will close it.
                if(MqttJobPublisher.connectToBroker(mqttClient, this)) {
                    if(MqttJobPublisher.isOnline() && mMqttClient.isConnected()) {
                        // The connection is left open after publishing; deliveryComplete closes it
                        // once the broker confirms delivery.
                        ChatMessageManager.sendTextMessage(mMqttClient, message);
                    } else {
                        MqttJobPublisher.disconnectFromBroker(mqttClient);
                        mMqttClient = null;
                    }
                }
            }
        }
    }

    @Override
    public void messageArrived(String topic, IMqttMessage message) {
        //callback for topic messages
        try {
            // Payload bytes are decoded with the platform default charset. An MqttException from
            // handling is only printed, and the callback returns normally.
            MyMessageManager.getInstance().handleMessage(mMqttClient, topic, new String(message.getPayload()));
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Delivery is reported to ChatMessageManager before the connection opened by
        // sendTextMessage is closed. With the field already null, nothing is disconnected.
        ChatMessageManager.deliveryComplete(token);
        if(mMqttClient != null) {
            MqttJobPublisher.disconnectFromBroker(mMqttClient);
            mMqttClient = null;
        }
    }

    @Override
    public void connectionLost(Throwable cause) {

    }
}
