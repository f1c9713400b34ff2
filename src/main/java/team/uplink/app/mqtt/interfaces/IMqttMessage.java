/*
 * A received message whose payload is read only when asked for.
 */
package team.uplink.app.mqtt.interfaces;

import team.uplink.app.mqtt.impl.MqttException;

public interface IMqttMessage {

    byte[] getPayload() throws MqttException;
}
