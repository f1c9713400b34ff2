package team.uplink.app.mqtt.service;

import android.content.Context;
import android.content.Intent;

/**
 * Hands commands to MqttService as start intents; the service carries them out in their order on
 * its own thread, waiting for the connection where they need one.
 */
public class MqttServiceDelegate {

    public static void startService(Context context) {
        context.startService(new Intent(context, MqttService.class));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, MqttService.class));
    }

    public static void disconnect(Context context) {
        context.startService(command(context, MqttService.ACTION_DISCONNECT, null));
    }

    public static void publish(Context context, String topic, byte[] payload, boolean retained, int qos) {
        context.startService(command(context, MqttService.ACTION_PUBLISH, topic)
                .putExtra(MqttService.EXTRA_PAYLOAD, payload)
                .putExtra(MqttService.EXTRA_RETAINED, retained)
                .putExtra(MqttService.EXTRA_QOS, qos));
    }

    /**
     * Publishes a chat message for the group topic and links its delivery to the message.
     */
    public static void publishCommMessage(Context context, String topic, byte[] payload, String messageId) {
        context.startService(command(context, MqttService.ACTION_PUBLISH_COMM_MESSAGE, topic)
                .putExtra(MqttService.EXTRA_PAYLOAD, payload)
                .putExtra(MqttService.EXTRA_MESSAGE_ID, messageId));
    }

    public static void subscribe(Context context, String topic) {
        context.startService(command(context, MqttService.ACTION_SUBSCRIBE, topic));
    }

    public static void unsubscribe(Context context, String topic) {
        context.startService(command(context, MqttService.ACTION_UNSUBSCRIBE, topic));
    }

    private static Intent command(Context context, String action, String topic) {
        return new Intent(context, MqttService.class).setAction(action).putExtra(MqttService.EXTRA_TOPIC, topic);
    }
}
