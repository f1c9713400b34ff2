/*
 * Receives broker events from an IMqttClient: arriving messages, a lost connection and completed
 * deliveries.
 */
package team.uplink.app.mqtt.interfaces;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

public interface IMqttCallback {

    void messageArrived(String topic, IMqttMessage message);

    void connectionLost(Throwable cause);

    void deliveryComplete(IMqttDeliveryToken token);
}
