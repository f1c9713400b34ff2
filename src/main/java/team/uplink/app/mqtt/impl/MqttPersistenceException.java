package team.uplink.app.mqtt.impl;

/**
 * Wraps a Paho MqttPersistenceException: the client's message store failed.
 */
public class MqttPersistenceException extends MqttException {

    public MqttPersistenceException(Throwable cause) {
        super(cause);
    }
}
