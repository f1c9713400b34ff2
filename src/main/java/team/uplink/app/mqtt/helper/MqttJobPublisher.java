package team.uplink.app.mqtt.helper;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import java.io.File;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.MessageToken;
import team.uplink.app.mqtt.impl.MqttConnectOptions;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttFilePersistence;
import team.uplink.app.mqtt.impl.paho.PahoMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;

/**
 * Connects and publishes on a short-lived client owned by a job or a service, as the jobs do with
 * their own client; MqttService publishes through it as well.
 */
public class MqttJobPublisher {

    /**
     * A chat message goes to the server under this prefix and its group topic; the server assigns
     * its id and hands it on to the group topic.
     */
    private static final String CHAT_PUBLISH_TOPIC = "t/m/v1/message/";

    /**
     * Returns null when creating the client fails, or, after marking the user logged out, when no
     * credentials are stored.
     */
    public static IMqttClient initMqttClient(IMqttCallback callback) {
        if (!MyUserManager.getInstance().doCredentialsExist()) {
            MyUserManager.getInstance().setLoggedIn(false);
            return null;
        }
        try {
            File dir = MyApplication.getContext().getDir("MqttConnection", Context.MODE_PRIVATE);
            IMqttClient mqttClient = new PahoMqttClientFactory().create(MyCompanyManager.getInstance().getBrokerHostName(),
                    CompanySettings.BROKER_PORT_NUMBER, MyUserManager.getInstance().getClientId(), new MqttFilePersistence(dir.getAbsolutePath()));
            mqttClient.setCallback(callback);
            return mqttClient;
        } catch (MqttException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Connects with a persistent session of the user; false when that fails or no credentials are
     * stored.
     */
    public static boolean connectToBroker(IMqttClient mqttClient, IMqttCallback callback) {
        if (!MyUserManager.getInstance().doCredentialsExist()) {
            return false;
        }
        mqttClient.setCallback(callback);
        try {
            mqttClient.connect(createConnectOptions());
            return true;
        } catch (MqttException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static IMqttConnectOptions createConnectOptions() {
        IMqttConnectOptions options = new MqttConnectOptions();
        options.setKeepAliveInterval(60);
        options.setCleanSession(false);
        options.setUserName(MyUserManager.getInstance().getUserId());
        options.setPassword(MyUserManager.getInstance().getToken().toCharArray());
        return options;
    }

    public static boolean isOnline() {
        return ConnectionDetector.isConnected();
    }

    /**
     * Disconnects the client if it is connected and closes it, so that it lets go of its store.
     */
    public static void disconnectFromBroker(IMqttClient mqttClient) {
        Log.i("mqtt", "disconnectFromBroker");
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.disconnect();
            }
            if (mqttClient != null) {
                mqttClient.close();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public static void publish(IMqttClient mqttClient, String topic, byte[] payload, boolean retained, int qos) {
        try {
            mqttClient.publish(topic, payload, qos, retained);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes a chat message at QoS 1 and records the delivery token's id in the message's token,
     * so that deliveryComplete can seal the message. A message whose token holds an id already was
     * published since it was queued (MqttService sends the PENDING ones on connecting) and is not
     * published twice.
     */
    public static void publishCommMessage(IMqttClient mqttClient, String topic, byte[] payload, String messageId) {
        // Holding the client keeps its deliveryComplete waiting until the token id is stored.
        synchronized (mqttClient) {
            try {
                MessageToken messageToken = DbManager.getInstance().getMessageTokenWithMessageId(messageId);
                if (messageToken != null && messageToken.getTokenId() != -1) {
                    return;
                }
                IMqttDeliveryToken token = mqttClient.publish(CHAT_PUBLISH_TOPIC + topic, payload, 1, false);
                if (messageToken != null) {
                    messageToken.setTokenId(token.getMessageId());
                    DbManager.getInstance().insertMessageToken(messageToken);
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }
}
