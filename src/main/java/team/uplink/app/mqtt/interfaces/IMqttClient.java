package team.uplink.app.mqtt.interfaces;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.mqtt.impl.MqttException;

/**
 * A connection to the MQTT broker, made by PahoMqttClientFactory.
 */
public interface IMqttClient {

    String getClientId();

    boolean isConnected();

    void setCallback(IMqttCallback callback);

    void connect(IMqttConnectOptions options) throws MqttException;

    void disconnect() throws MqttException;

    /**
     * Releases the client and its store; a client still disconnecting is closed once it is done.
     */
    void close() throws MqttException;

    /**
     * Returns once the message is sent; the token's message id is what deliveryComplete reports.
     * deliveryComplete is called while holding this client's monitor, so a caller that publishes
     * within synchronized (client) has finished before it hears of the delivery.
     */
    IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException;

    void subscribe(String topic, int qos) throws MqttException;

    void unsubscribe(String topic) throws MqttException;
}
